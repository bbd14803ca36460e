/*
 * Plain holder of one recents row: its type, a date and the document it shows, all set by the
 * constructor.
 */
package dev.seltadex.apps.anexplorer.model;

/**
 * A row of the recents list: type 1 is a date header, type 2 a document.
 */
public class RecentItem {
    public int type;
    public long date;
    public DocumentInfo documentInfo;

    public RecentItem(int type, long date, DocumentInfo documentInfo) {
        this.type = type;
        this.date = date;
        this.documentInfo = documentInfo;
    }
}
