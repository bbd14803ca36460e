/*
 * A plain mutable record; the two empty nested subclasses tell images from videos only by their
 * type.
 */
package dev.seltadex.apps.anexplorer.common;

/**
 * A MediaStore row: its id and its file path.
 */
public class MediaFile {
    public long id;
    public String path;

    public static class MediaImage extends MediaFile {
    }

    public static class MediaVideo extends MediaFile {
    }
}
