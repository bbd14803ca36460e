/*
 * Reads one root row of a documents provider into a parcelable record and classifies it. Every
 * is... test compares the authority and, where one provider serves several kinds of root, the root
 * id against the constants declared here. The static forms add a null check, so callers can pass a
 * root that may be missing. Secondary storages and bookmarks are matched by prefix because their
 * ids carry a suffix. writeToParcel and CREATOR must list the fields in the same order.
 */
package dev.seltadex.apps.anexplorer.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A root of a documents provider, read from its roots cursor. The kind of root is told by its
 * provider's authority and its root id.
 */
public class RootInfo implements Parcelable {
    public static final String EXTERNAL_STORAGE_AUTHORITY = "es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents";
    public static final String MEDIA_AUTHORITY = "es.fileexplorer.filebrowser.ezfilemanager.media.documents";
    public static final String NON_MEDIA_AUTHORITY = "es.fileexplorer.filebrowser.ezfilemanager.nonmedia.documents";
    public static final String APPS_AUTHORITY = "es.fileexplorer.filebrowser.ezfilemanager.apps.documents";
    public static final String RECENTS_AUTHORITY = "es.fileexplorer.filebrowser.ezfilemanager.recents";
    public static final String ROOTED_STORAGE_AUTHORITY = "es.fileexplorer.filebrowser.ezfilemanager.rootedstorage.documents";
    public static final String USB_STORAGE_AUTHORITY = "es.fileexplorer.filebrowser.ezfilemanager.usbstorage.documents";
    public static final String NETWORK_STORAGE_AUTHORITY = "es.fileexplorer.filebrowser.ezfilemanager.networkstorage.documents";
    public static final String CLOUD_STORAGE_AUTHORITY = "es.fileexplorer.filebrowser.ezfilemanager.cloudstorage.documents";

    // Root ids of the external-storage provider.
    public static final String ROOT_ID_PRIMARY = "primary";
    /**
     * Prefix of every secondary-storage id; the external-storage provider appends the volume
     * folder name, so a volume folder named 1A2B-3C4D gets the id secondary1A2B-3C4D.
     */
    public static final String ROOT_ID_SECONDARY = "secondary";
    public static final String ROOT_ID_PHONE = "phone";
    public static final String ROOT_ID_HOME = "home";
    public static final String ROOT_ID_RECYCLE_BIN = "recycle_bin";
    public static final String ROOT_ID_APP_BACKUP = "AppBackup";
    /**
     * Prefix of bookmark root ids; the external-storage provider appends the bookmark's numeric
     * id, as in bookmark3.
     */
    public static final String ROOT_ID_BOOKMARK = "bookmark";
    // Root ids of the media, recents and network providers.
    public static final String ROOT_ID_IMAGES = "images_root";
    public static final String ROOT_ID_VIDEOS = "videos_root";
    public static final String ROOT_ID_RECENTS = "recents";
    public static final String ROOT_ID_CONNECTIONS = "connections";

    /**
     * Extra column that carries a root's or a document's absolute path; the app's providers fill
     * it, while other providers' cursors lack it, so it reads as null.
     */
    public static final String COLUMN_PATH = "path";

    public String authority;
    public String rootId;
    public int icon;
    public String title;
    public String summary;
    public String documentId;
    public String path;

    public RootInfo() {
    }

    /**
     * The literal names match DocumentsContract.Root's column names; a column the cursor lacks
     * reads as null or 0, so a partial projection still builds a root.
     */
    public static RootInfo fromRootsCursor(String authority, Cursor cursor) {
        final RootInfo root = new RootInfo();
        root.authority = authority;
        root.rootId = DocumentInfo.getCursorString(cursor, "root_id");
        root.icon = DocumentInfo.getCursorInt(cursor, "icon");
        root.title = DocumentInfo.getCursorString(cursor, "title");
        root.summary = DocumentInfo.getCursorString(cursor, "summary");
        root.documentId = DocumentInfo.getCursorString(cursor, "document_id");
        root.path = DocumentInfo.getCursorString(cursor, COLUMN_PATH);
        return root;
    }

    private boolean isExternalStorage() {
        return EXTERNAL_STORAGE_AUTHORITY.equals(authority);
    }

    /**
     * The constant comes first in equals, so a null rootId simply gives false.
     */
    private boolean isExternalStorage(String id) {
        return isExternalStorage() && id.equals(rootId);
    }

    public boolean isHome() {
        return isExternalStorage(ROOT_ID_HOME);
    }

    public boolean isPhoneStorage() {
        return isExternalStorage(ROOT_ID_PHONE);
    }

    public boolean isPrimaryStorage() {
        return isExternalStorage(ROOT_ID_PRIMARY);
    }

    public boolean isSecondaryStorage() {
        // Prefix match, so any volume's id such as secondary1A2B-3C4D counts; a null rootId fails
        // the null check first.
        return isExternalStorage() && rootId != null && rootId.startsWith(ROOT_ID_SECONDARY);
    }

    public boolean isRecycleBin() {
        return isExternalStorage(ROOT_ID_RECYCLE_BIN);
    }

    public boolean isAppBackupFolder() {
        return isExternalStorage(ROOT_ID_APP_BACKUP);
    }

    public boolean isBookmarkFolder() {
        return isExternalStorage() && rootId != null && rootId.startsWith(ROOT_ID_BOOKMARK);
    }

    public boolean isRootedStorage() {
        return ROOTED_STORAGE_AUTHORITY.equals(authority);
    }

    public boolean isUsbStorage() {
        return USB_STORAGE_AUTHORITY.equals(authority);
    }

    public boolean isNetworkStorage() {
        // The connections root is excluded here and matched by isConnections instead, so the two
        // tests never both hold for one root.
        return NETWORK_STORAGE_AUTHORITY.equals(authority) && !ROOT_ID_CONNECTIONS.equals(rootId);
    }

    public boolean isConnections() {
        return NETWORK_STORAGE_AUTHORITY.equals(authority) && ROOT_ID_CONNECTIONS.equals(rootId);
    }

    public boolean isRecents() {
        return RECENTS_AUTHORITY.equals(authority);
    }

    public boolean isImages() {
        return MEDIA_AUTHORITY.equals(authority) && ROOT_ID_IMAGES.equals(rootId);
    }

    public boolean isVideos() {
        return MEDIA_AUTHORITY.equals(authority) && ROOT_ID_VIDEOS.equals(rootId);
    }

    public boolean isApps() {
        return APPS_AUTHORITY.equals(authority);
    }

    public boolean isCloudStorage() {
        return CLOUD_STORAGE_AUTHORITY.equals(authority);
    }

    /**
     * Roots whose files can be selected, copied, moved and deleted from the main screen: local
     * storage and the media of the device.
     */
    public boolean isEditSupported() {
        // Recents, apps, network and cloud roots fail every test here; isMedia matches every root
        // of the media provider, not only images and videos.
        return isExternalStorage() || isMedia(this) || isRootedStorage() || isUsbStorage();
    }

    public static boolean isMedia(RootInfo root) {
        return root != null && MEDIA_AUTHORITY.equals(root.authority);
    }

    public static boolean isLibraryMedia(RootInfo root) {
        return root != null && (root.isImages() || root.isVideos());
    }

    public static boolean isLibraryNonMedia(RootInfo root) {
        return root != null && NON_MEDIA_AUTHORITY.equals(root.authority);
    }

    /** Fixed folders of the storage, such as the recycle bin. */
    public static boolean isFolder(RootInfo root) {
        // Only the recycle bin qualifies; AppBackup and home do not.
        return root != null && root.isRecycleBin();
    }

    public static boolean isBookmark(RootInfo root) {
        return root != null && root.isBookmarkFolder();
    }

    public static boolean isStorage(RootInfo root) {
        // Home and phone roots of the same provider fail this test; only the primary id and the
        // secondary prefix match.
        return root != null && (root.isPrimaryStorage() || root.isSecondaryStorage());
    }

    public static boolean isApps(RootInfo root) {
        return root != null && root.isApps();
    }

    public static boolean isNetwork(RootInfo root) {
        return root != null && root.isNetworkStorage();
    }

    public static boolean isCloud(RootInfo root) {
        return root != null && root.isCloudStorage();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authority);
        dest.writeString(rootId);
        dest.writeInt(icon);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(documentId);
        dest.writeString(path);
    }

    public static final Creator<RootInfo> CREATOR = new Creator<RootInfo>() {
        @Override
        public RootInfo createFromParcel(Parcel in) {
            final RootInfo root = new RootInfo();
            root.authority = in.readString();
            root.rootId = in.readString();
            root.icon = in.readInt();
            root.title = in.readString();
            root.summary = in.readString();
            root.documentId = in.readString();
            root.path = in.readString();
            return root;
        }

        @Override
        public RootInfo[] newArray(int size) {
            return new RootInfo[size];
        }
    };

    @Override
    public String toString() {
        return "Root{authority=" + authority + ", rootId=" + rootId + ", documentId=" + documentId
                + ", path=" + path + ", title=" + title + "}";
    }
}
