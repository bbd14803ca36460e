/*
 * Carries the result of a folder creation: whether it worked and, only on success, the new folder;
 * a failure carries null.
 */
package dev.seltadex.apps.anexplorer.event;

import dev.seltadex.apps.anexplorer.model.DocumentInfo;

/**
 * Posted on the EventBus once a folder create finished; documentInfo is the new folder when
 * succeed.
 */
public class CreateDirectoryEvent {
    public boolean succeed;
    public DocumentInfo documentInfo;

    public CreateDirectoryEvent(boolean succeed, DocumentInfo documentInfo) {
        this.succeed = succeed;
        this.documentInfo = documentInfo;
    }
}
