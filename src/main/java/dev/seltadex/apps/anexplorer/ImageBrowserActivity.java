/*
 * Shows an image full screen and lets the user swipe through the other images in the same folder,
 * then share, edit, set as wallpaper, inspect or delete the image on screen. The intent's data URI
 * is first turned into a file path when possible, and a background task then lists, sorts and
 * filters the sibling files before the pager is filled. When no path can be found, the activity
 * falls back to showing only the received URI, and mLoadDirectlyFromUri makes every menu action
 * use that URI instead of a path. The pager's page-change listener keeps mCurrentPosition in step,
 * and every menu action reads it to pick the image it works on.
 */
package dev.seltadex.apps.anexplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import com.welvelix.common.util.NavUtils;
import androidx.core.content.ContextCompat;
import com.welvelix.common.util.DebugUtils;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.welvelix.common.ThLog;
import com.welvelix.common.util.AndroidUtils;

import dev.seltadex.apps.anexplorer.adapter.ImageGalleryPagerAdapter;
import dev.seltadex.apps.anexplorer.common.ActionBarActivity;
import dev.seltadex.apps.anexplorer.common.DialogFragment;
import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.common.MediaFile;
import dev.seltadex.apps.anexplorer.common.MediaStoreHelper;
import dev.seltadex.apps.anexplorer.misc.EZFileUtils;
import dev.seltadex.apps.anexplorer.misc.RootsCache;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;
import dev.seltadex.apps.anexplorer.setting.SettingsActivity;
import dev.seltadex.apps.anexplorer.ui.DeleteConfirmDialogBuilder;
import dev.seltadex.apps.anexplorer.ui.MaterialProgressBar;
import dev.seltadex.apps.anexplorer.ui.ViewPagerFixed;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Full-screen image viewer, started with the image URI as intent data and, optionally, a bundle
 * holding the root and a sort order.
 */
public class ImageBrowserActivity extends ActionBarActivity {

    public static final ThLog gDebug = ThLog.fromClass(ImageBrowserActivity.class);

    public Toolbar mToolbar;
    public ViewPagerFixed mImageShow;
    public View mProgressContainerView;

    /**
     * URI received in the launching intent; it is kept for the direct-URI mode, where it is the
     * only image shown.
     */
    public Uri mUri;
    public RootInfo mRoot;
    public RootsCache mRootsCache;

    public String mPath;
    public String mDirectory;
    /**
     * List the pager shows: absolute file paths in folder mode, or a single URI string in
     * direct-URI mode; getTitle uses its size.
     */
    public List<String> mImagePaths;

    public GetImagesTask mGetImagesTask;
    public ImageGalleryPagerAdapter mImageGalleryPagerAdapter;

    /**
     * True while the toolbar and system bars are hidden; each tap on an image flips it.
     */
    public boolean mIsHide = false;
    /**
     * Set by handleThirdPartIntent: true when the URI could not be resolved to a file path, so the
     * share, edit, wallpaper and info actions must use mUri rather than a file.
     */
    public boolean mLoadDirectlyFromUri = false;
    /**
     * Index of the page on screen; it is updated on page change and after loading or deleting, and
     * every menu action reads it.
     */
    public int mCurrentPosition = 0;

    /**
     * Sets up a full-screen window and the views, reads the URI, optional root and sort order from
     * the intent, and hands them to handleThirdPartIntent. Without a data URI there is nothing to
     * show, so the activity finishes at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        // The fullscreen flag is set before setContentView, so the layout is built without the
        // status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_image_browser);

        initViews();

        Intent intent = getIntent();
        mUri = intent.getData();
        // The bundle is optional; mRoot stays null when it is missing, which later disables
        // recycle-bin menu hiding and document lookup in getDocumentInfoFromUri.
        Bundle bundle = intent.getBundleExtra("intent_key_bundle");
        if(null != bundle){
            mRoot = bundle.getParcelable("intent_key_root");
        }
        mRootsCache = DocumentsApplication.getRootsCache(this);

        // When no sort order is given, 5 is used, which GetImagesTask sorts by last-modified time,
        // newest first.
        int sortOrder = intent.getIntExtra("intent_key_sort_order", 5);

        if (null == mUri) {
            finish();
            return;
        }
        handleThirdPartIntent(sortOrder, mUri);
    }

    /**
     * Inflates the viewer menu. For an image opened from the recycle bin root, edit, wallpaper and
     * share are hidden, and only delete and info stay.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_image_browser, menu);
        if(null != mRoot && mRoot.isRecycleBin()){
            menu.findItem(R.id.menu_edit).setVisible(false);
            menu.findItem(R.id.menu_set_background).setVisible(false);
            menu.findItem(R.id.menu_share).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dispatches each menu action on the image at mCurrentPosition. In direct-URI mode the actions
     * use mUri, since the adapter then holds only a URI string and not a file path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                deleteImage();
                return true;
            case R.id.menu_edit:
                openOrInstallEzGallery();
                return true;
            case R.id.menu_set_background:
                try {
                    String imagePath = mImageGalleryPagerAdapter.getItem(mCurrentPosition);
                    File file = new File(imagePath);
                    // A URI that could not be resolved to a file path is set as received.
                    Uri imageUri = mLoadDirectlyFromUri ? mUri : AndroidUtils.getFileUri(this, file, true);
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    // The read grant lets the receiving app open the content URI built for the
                    // file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("mimeType", "image/*");
                    intent.setData(imageUri);
                    // Request code 1 is checked again in onActivityResult.
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    // Any failure, such as a null path from the adapter, is only reported to
                    // Crashlytics; the viewer stays open and no message is shown.
                    Crashlytics.logException(e);
                }
                return true;
            case R.id.menu_share:
                // In direct-URI mode the received URI is shared as is through a chooser; in folder
                // mode the current file path goes to NavUtils.shareFile.
                if (mLoadDirectlyFromUri) {
                    try {
                        Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
                        shareImageIntent.setType("image/*");
                        shareImageIntent.putExtra(Intent.EXTRA_STREAM, mUri);
                        startActivity(Intent.createChooser(shareImageIntent, getString(R.string.share)));
                    } catch (Exception e) {
                        gDebug.e("Failed to share, uri: " + mUri, e);
                        Crashlytics.logException(e);
                    }

                } else {
                    // Starts empty so the log line in the catch block still has a value when
                    // getItem itself fails.
                    String path = "";
                    try {
                        path = mImageGalleryPagerAdapter.getItem(mCurrentPosition);
                        NavUtils.shareFile(this, path, "image/*");
                    } catch (Exception e) {
                        gDebug.e("Failed to share, path: " + path, e);
                        Crashlytics.logException(e);
                    }
                }
                return true;
            case R.id.menu_info:
                String currentImagePath = null;
                if (mLoadDirectlyFromUri) {
                    String uriString = mUri.toString();
                    if (uriString.startsWith("file://")) {
                        currentImagePath = uriString.substring(7);
                    } else {
                        DocumentInfo doc = getDocumentInfoFromUri(mUri);
                        if (null != doc && doc.path != null) {
                            currentImagePath = doc.path;
                        }
                    }
                } else {
                    currentImagePath = mImageGalleryPagerAdapter.getItem(mCurrentPosition);
                }

                // No path could be found (for example a content URI with no root), so the item is
                // consumed without showing a dialog.
                if (TextUtils.isEmpty(currentImagePath)) {
                    return true;
                }

                ImageInfoDialogFragment dialogFragment = ImageInfoDialogFragment.newInstance(currentImagePath);
                dialogFragment.show(getSupportFragmentManager(), ImageInfoDialogFragment.TAG);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A successful result for request code 1 (the wallpaper attach-data launch) is consumed here
     * and not passed to super; every other result, including the edit request code 2, goes to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before cancelling, so no callback from the task reaches this
        // activity's views after it is destroyed; cancel(true) also interrupts the background work
        // if it is running.
        if (mGetImagesTask != null) {
            mGetImagesTask.setGetImagesTaskListener(null);
            mGetImagesTask.cancel(true);
        }
        super.onDestroy();
    }

    public final void initViews() {
        initToolbar();
        initImageShow();
        mProgressContainerView = findViewById(R.id.progress_container);

        MaterialProgressBar materialProgressBar = findViewById(R.id.progressBar);
        // The loading spinner takes the accent color chosen in settings.
        materialProgressBar.setColor(SettingsActivity.getAccentColor());
    }

    public final void initToolbar() {
        mToolbar = findViewById(R.id.tool_bar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_black));
        mToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Binds the pager to an adapter that starts with no data; handleThirdPartIntent fills it
     * later. A tap on an image toggles the immersive view, and page changes keep mCurrentPosition
     * and the title in step.
     */
    public final void initImageShow() {
        mImageShow = findViewById(R.id.image_show);
        mImageGalleryPagerAdapter = new ImageGalleryPagerAdapter(null);
        mImageGalleryPagerAdapter.setAdapterListener(new ImageGalleryPagerAdapter.ImageGalleryPagerAdapterListener() {
            @Override
            public void onItemClick(com.github.chrisbanes.photoview.PhotoView imageView, int position) {
                // Flips the state first, so the branch below runs for the new state.
                mIsHide = !mIsHide;
                if (mIsHide) {
                    // Slides the toolbar up by exactly its own height, moving it just out of view.
                    mToolbar.animate().translationY(-mToolbar.getHeight())
                            .setInterpolator(new AccelerateInterpolator())
                            .start();
                    // Immersive mode hides the navigation and status bars while LAYOUT_STABLE
                    // keeps the content from jumping as they go.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                } else {
                    mToolbar.animate().translationY(0)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                    // Clearing the flags brings the system bars back, as the toolbar slides back
                    // to its rest position.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }

            }
        });
        mImageShow.setAdapter(mImageGalleryPagerAdapter);
        mImageShow.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every menu action reads this index, so it must follow the page the user is on.
                mCurrentPosition = position;
                updateTitle(getTitle(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public final void updateTitle(CharSequence navTitle) {
        setTitle(navTitle);
    }

    /**
     * Builds a one-based "current/total" title: position 0 of 12 images gives "1/12". Before the
     * list is loaded the total is 0.
     */
    public final String getTitle(int position) {
        return String.format("%s/%s", position + 1, mImagePaths != null ? mImagePaths.size() : 0);
    }

    public final boolean getImagePathAndDirectory(Uri uri) {
        String uriStr = uri.toString();
        String lowerCaseUriStr = uriStr.toLowerCase();
        if (lowerCaseUriStr.startsWith("file://")) {
            mPath = Uri.decode(uriStr.substring(7, uriStr.length()));
            mDirectory = new File(mPath).getParent();
            return true;
        } else if (lowerCaseUriStr.startsWith("content://media")) {

            /**
             * If the first format (file://) not work, try this.
             */
            MediaFile imageInfo = MediaStoreHelper.getImageInfo(this, uri);
            if (imageInfo != null) {
                mPath = imageInfo.path;
                mDirectory = new File(mPath).getParent();
                return true;
            }

        }
        return false;
    }

    /**
     * Chooses between the two viewing modes. With a resolved path, GetImagesTask loads the whole
     * folder in the background while the progress view is shown. Otherwise the URI itself becomes
     * a one-item list and is shown at once, with no task started.
     */
    public final void handleThirdPartIntent(int sortOrder, Uri uri) {
        if (getImagePathAndDirectory(uri)) {
            mLoadDirectlyFromUri = false;
            // The sort order only matters in folder mode; in direct-URI mode it is ignored.
            mGetImagesTask = new GetImagesTask(mPath, mDirectory, sortOrder);
            mGetImagesTask.setGetImagesTaskListener(new GetImagesTask.GetImagesTaskListener() {
                @Override
                public void onPreExecute() {
                    mProgressContainerView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPostResult(GetImagesTask.ImagesResult result) {
                    // On success the pager gets the loaded paths, jumps to the opened image
                    // without animation, and the spinner is hidden.
                    if (result.succeed) {
                        mCurrentPosition = result.currentPosition;
                        mImagePaths = result.imagePaths;
                        mImageGalleryPagerAdapter.setData(mImagePaths);
                        mImageShow.setCurrentItem(mCurrentPosition, false);
                        updateTitle(getTitle(mCurrentPosition));
                        mProgressContainerView.setVisibility(View.GONE);
                    } else {
                        // The task fails only when the folder cannot be listed; the viewer then
                        // closes instead of showing an empty pager.
                        finish();
                    }
                }
            });
            mGetImagesTask.execute();
        } else {
            // mUri must stay set for this mode, since share, edit, wallpaper and info read it
            // directly.
            mLoadDirectlyFromUri = true;
            mCurrentPosition = 0;
            mImagePaths = new ArrayList<>();
            mImagePaths.add(uri.toString());
            mImageGalleryPagerAdapter.setData(mImagePaths);
            mImageShow.setCurrentItem(mCurrentPosition, false);
            updateTitle(getTitle(mCurrentPosition));
        }
    }

    public final DocumentInfo getDocumentInfoFromUri(Uri uri){
        if(null == uri){
            return null;
        }
        if(uri.toString().startsWith("file://")){
            return null;
        }
        if(uri.toString().startsWith("content://media/")){
            return null;
        }
        if(null == mRoot){
            return null;
        }
        // Only the document id is kept from the incoming URI, and the URI is rebuilt under the
        // root's own authority before the query.
        String id = DebugUtils.getDocumentId(uri);
        uri = DebugUtils.buildDocumentUri(mRoot.authority, id);
        DocumentInfo newDoc = null;
        try {
            newDoc = DocumentInfo.fromUri(getContentResolver(), uri);
        }catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return newDoc;
    }

    /**
     * Resolves the current image to a DocumentInfo, works out where it lives, and shows a
     * confirmation dialog; the actual deletion runs from the OK button. If the image cannot be
     * resolved, a failure toast is shown and nothing is deleted.
     */
    public final void deleteImage(){
        String imagePath = mImageGalleryPagerAdapter.getItem(mCurrentPosition);
        if (imagePath == null) {
            return;
        }
        DocumentInfo doc = null;
        if (mLoadDirectlyFromUri) {
            // A media-store URI is deleted through the media store directly, without a
            // confirmation dialog, and the viewer closes because its only page is gone.
            if (imagePath.startsWith("content://media/")) {
                MediaStoreHelper.deleteFile(this, Uri.parse(imagePath));
                finish();
                return;
            } else {
                doc = getDocumentInfoFromUri(Uri.parse(imagePath));
            }
        } else {
            // If the file is already gone from disk, only its media store entry is removed and the
            // viewer closes, with no confirmation.
            if (!new File(imagePath).exists()) {
                MediaStoreHelper.delete(this, imagePath);
                finish();
                return;
            }
            // A FileNotFoundException leaves doc null, which leads to the failure toast below.
            try {
                doc = DocumentInfo.fromFile(this, getContentResolver(), new File(imagePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(doc == null){
            Toast.makeText(this, getString(R.string.toast_failed_delete), Toast.LENGTH_SHORT).show();
            return;
        }

        boolean recycleBinRoot = false;
        boolean secondaryStorage = false;

        // Secondary roots and the recycle bin are matched by path prefix.
        if(mRootsCache.getAllSecondaryRoot().size() != 0){
            for (RootInfo root : mRootsCache.getAllSecondaryRoot()) {
                if (imagePath.startsWith(root.path)) {
                    secondaryStorage = true;
                    break;
                }
            }
        }
        // The recycle bin check uses the same prefix match; both flags are passed to the dialog
        // builder and to the deletion step.
        if (imagePath.startsWith(mRootsCache.getRecycleBinRoot().path)) {
            recycleBinRoot = true;
        }

        ArrayList<DocumentInfo> docList = new ArrayList<>();
        docList.add(doc);
        DeleteConfirmDialogBuilder builder = new DeleteConfirmDialogBuilder(this, docList, recycleBinRoot, secondaryStorage);
        builder.setCancelable(false);
        final DocumentInfo finalDoc = doc;
        final boolean finalRecycleBinRoot = recycleBinRoot;
        final boolean finalSecondaryStorage = secondaryStorage;
        // The values are copied into final locals so the anonymous listener can capture them.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checkbox is read when OK is pressed, not when the dialog is built, so the
                // user's last choice is used.
                boolean moveToRecycleBin = builder.getCheckboxState();
                deleteImage(finalDoc, finalRecycleBinRoot, finalSecondaryStorage, moveToRecycleBin);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.showDialog();
    }

    /**
     * Performs the confirmed delete. It may first copy the document into the recycle bin, then
     * removes it and its pager page, and finally rescans the path so the media store drops the
     * entry.
     */
    public final void deleteImage(DocumentInfo doc, boolean recycleBinRoot, boolean secondaryStorage, boolean moveToRecycleBin){
        // Moving to the recycle bin only happens when the user asked for it and the image is
        // neither already in the recycle bin nor on secondary storage. For example, an image on
        // primary storage with the box ticked is moved, while one inside the recycle bin is always
        // deleted outright.
        boolean isMove = !recycleBinRoot && !secondaryStorage && moveToRecycleBin;
        if(isMove){
            EZFileUtils.moveFileToRecycleBin(this, doc, String.valueOf(System.currentTimeMillis()));
        }
        // This runs whether or not the image was moved.
        deleteFileByPath(doc);
        if(null != doc.path) {
            MediaStoreHelper.scanFile(this, new File(doc.path));
        }
    }

    /**
     * Deletes the document if a file still exists at its path, then drops the current page from
     * the adapter and shows a neighbor. A document with an empty path is left untouched.
     */
    public final void deleteFileByPath(DocumentInfo doc) {
        if (TextUtils.isEmpty(doc.path)) {
            return;
        }
        File tempFile = new File(doc.path);
        boolean deleteStatus = true;
        // If nothing exists at the path any more, deleteStatus stays true, so the page is still
        // removed from the pager.
        if(tempFile.exists()) {
            deleteStatus = DebugUtils.deleteDocument(getContentResolver(), doc.derivedUri);
        }
        if (deleteStatus) {
            List<String> imagePaths = mImageGalleryPagerAdapter.getData();
            // These guards stop remove() from throwing when the list is empty or the index is out
            // of range.
            if (imagePaths == null || imagePaths.size() <= 0 ||
                    mCurrentPosition >= imagePaths.size()) {
                return;
            }
            imagePaths.remove(mCurrentPosition);
            mImageGalleryPagerAdapter.setData(imagePaths);
            // Deleting the last remaining image closes the viewer.
            if (imagePaths.size() <= 0) {
                finish();
                return;
            }
            int currentPageIndex;
            int listSize = imagePaths.size();
            // The index is clamped to the new end. For example, deleting index 2 of 3 leaves 2
            // items and shows index 1, while deleting index 0 of 3 stays at 0, which now holds the
            // former second image.
            if (mCurrentPosition < listSize) {
                currentPageIndex = mCurrentPosition;
            } else {
                currentPageIndex = listSize - 1;
            }
            mImageShow.setCurrentItem(currentPageIndex);
            updateTitle(getTitle(mCurrentPosition));
        }
    }

    /**
     * Sends the current image to a fixed external app package for editing when that app is
     * installed. Otherwise it opens that package's store listing and shows a toast asking the user
     * to install it first.
     */
    public final void openOrInstallEzGallery() {
        boolean isEzGalleryInstalled = AndroidUtils.isAppInstalled(this, "gallery.quickpic.photos.album.photoeditor.fotos");
        if(isEzGalleryInstalled) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage("gallery.quickpic.photos.album.photoeditor.fotos");
            if(mLoadDirectlyFromUri){
                intent.setDataAndType(mUri, "image/*");
            } else {
                String imagePath = mImageGalleryPagerAdapter.getItem(mCurrentPosition);
                File file = new File(imagePath);
                intent.setDataAndType(AndroidUtils.getFileUri(this, file) , "image/*");
            }
            try {
                // Request code 2 is not handled specially, so its result goes on to the superclass
                // in onActivityResult.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.edit)), 2);
            } catch (ActivityNotFoundException e){
                // If nothing can handle the edit intent, the error is logged and the viewer
                // closes.
                Log.e(ImageBrowserActivity.class.getSimpleName(), e.getMessage(), e);
                finish();
            }
        } else {
            // The extra arguments are passed through to NavUtils.goToMarket unchanged.
            NavUtils.goToMarket(this, "gallery.quickpic.photos.album.photoeditor.fotos", "EzFileExplorer", null, "Edit", true);
            Toast.makeText(this, getString(R.string.install_first, getString(R.string.ez_gallery_app_name)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background loader that lists the opened image's folder, sorts the names by mSortOrder, keeps
     * only image types and finds the index of the opened image. Its listener is called on the main
     * thread before the work starts and with the result afterward.
     */
    static class GetImagesTask extends AsyncTask<String, Void, GetImagesTask.ImagesResult> {

        public static ThLog gDebug = ThLog.createCommonLogger("GetImagesTask");

        /**
         * mCurrentImagePath and mDirectory are set once by the constructor; mSortOrder may be
         * rewritten in doInBackground.
         */
        public String mCurrentImagePath;
        public String mDirectory;
        public GetImagesTaskListener mGetImagesTaskListener;
        public int mSortOrder;

        /**
         * Result handed to the listener; currentPosition indexes into imagePaths, and succeed is
         * false only when the folder could not be listed.
         */
        private class ImagesResult {
            public List<String> imagePaths;
            public int currentPosition;
            public boolean succeed;
        }

        /**
         * Callbacks run on the main thread; the activity clears the listener in onDestroy.
         */
        public interface GetImagesTaskListener {
            void onPreExecute();

            void onPostResult(ImagesResult result);
        }

        public GetImagesTask(String currentImagePath, String directory, int sortOrder) {
            mCurrentImagePath = currentImagePath;
            mDirectory = directory;
            mSortOrder = sortOrder;
        }

        @Override
        public void onPreExecute() {
            if (mGetImagesTaskListener != null) {
                mGetImagesTaskListener.onPreExecute();
            }
        }

        @Override
        public ImagesResult doInBackground(String... params) {
            ImagesResult result = new ImagesResult();
            // If the opened file does not exist on disk, the folder is not listed at all, and the
            // result is a one-item list holding that path at position 0.
            if (!new File(mCurrentImagePath).exists()) {
                result.currentPosition = 0;
                result.imagePaths = Collections.singletonList(mCurrentImagePath);
                result.succeed = true;
            } else {
                File directoryFile = new File(mDirectory);
                List<String> imagePaths = new ArrayList<>();
                int currentPosition = 0;
                // File.list() returns null when the folder cannot be read or is not a directory,
                // and the activity finishes on a failed result.
                if(directoryFile.list() == null){
                    gDebug.e("Directory path: " + mDirectory);
                    result.succeed = false;
                } else {
                    List<String> fileNames = Arrays.asList(directoryFile.list());
                    // Sort order 0 is treated as 6, so it falls into the newest-first branch
                    // below. Orders not matched by any case leave the names in listing order.
                    if(mSortOrder == 0){
                        mSortOrder = 6;
                    }
                    switch (mSortOrder){
                        case 5:
                        case 6:
                            // Newest first: a name whose file was modified later sorts earlier,
                            // and equal times keep their relative order because Collections.sort
                            // is stable.
                            Collections.sort(fileNames, new Comparator<String>() {
                                @Override
                                public int compare(String o1, String o2) {
                                    File firstFile = new File(mDirectory, o1);
                                    File secondFile = new File(mDirectory, o2);
                                    long secondModified = secondFile.lastModified();
                                    long firstModified = firstFile.lastModified();
                                    if(secondModified < firstModified ) return -1;
                                    if(secondModified > firstModified ) return 1;
                                    return 0;
                                }
                            });
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // Names in ascending order, ignoring case, so "b.jpg" comes before
                            // "C.jpg".
                            Collections.sort(fileNames, new Comparator<String>() {
                                @Override
                                public int compare(String o1, String o2) {
                                    File firstFile = new File(mDirectory, o1);
                                    File secondFile = new File(mDirectory, o2);
                                    return firstFile.getName().compareToIgnoreCase(secondFile.getName());
                                }
                            });
                            break;
                        case 7:
                        case 8:
                            // Smallest file first, comparing File.length values.
                            Collections.sort(fileNames, new Comparator<String>() {
                                @Override
                                public int compare(String o1, String o2) {
                                    File firstFile = new File(mDirectory, o1);
                                    File secondFile = new File(mDirectory, o2);
                                    if(secondFile.length() < firstFile.length() ) return 1;
                                    if(secondFile.length() > firstFile.length() ) return -1;
                                    return 0;
                                }
                            });
                            break;
                    }

                    // Images are picked by their type, as for opening the viewer, so "IMG.JPG" and
                    // gifs count.
                    for (String name : fileNames) {
                        /*
                         * Just little filter
                         */
                        if (EZFileUtils.getTypeForName(name).startsWith("image/")) {
                            String path = mDirectory + File.separator + name;
                            imagePaths.add(path);
                            // The position is the index in the filtered image list, not in the raw
                            // listing. For example, with names [a.txt, b.jpg, c.png] and c.png
                            // open, imagePaths becomes [b.jpg, c.png] and currentPosition is 1. If
                            // no name matches, it stays 0.
                            if (mCurrentImagePath.equals(path)) {
                                currentPosition = imagePaths.size() - 1;
                            }
                        }
                    }

                    result.succeed = true;
                    result.currentPosition = currentPosition;
                    result.imagePaths = imagePaths;
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(ImagesResult result) {
            if (mGetImagesTaskListener != null) {
                mGetImagesTaskListener.onPostResult(result);
            }
        }

        /**
         * Passing null, as onDestroy does, silences both callbacks.
         */
        public void setGetImagesTaskListener(GetImagesTaskListener listener) {
            mGetImagesTaskListener = listener;
        }

    }

    /**
     * Dialog listing the path, size and last-modified date of one image, built from a path stored
     * in the fragment arguments so it can be recreated.
     */
    public static class ImageInfoDialogFragment extends DialogFragment{

        public static final String TAG = "ImageInfoDialogFragment";

        // newInstance constructor for creating fragment with arguments
        public static ImageInfoDialogFragment newInstance(String path) {
            ImageInfoDialogFragment fragment = new ImageInfoDialogFragment();
            Bundle args = new Bundle();
            args.putString("path", path);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The path set by newInstance is read back from the arguments.
            String path = getArguments().getString("path");

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.info);

            Context context = getContext();
            // The File is created before the path may be rewritten below, so size and date
            // describe the file at its stored location, while the text can show its path before it
            // was recycled.
            File file = new File(path);

            // For a file inside the recycle bin, the path shown is the one EZFileUtils reports as
            // its original location.
            if(null != path && path.startsWith(NavUtils.getRecycleBinPath(context))){
                path = EZFileUtils.getOriginalPath(getActivity(), file);
            }

            // The size is formatted for people to read, and the date includes the year and the
            // time.
            return builder
                    .setMessage(getString(R.string.path) + " " + path + "\n\n"
                            + getString(R.string.size) + " " + FEUtil.getHumanFriendlyByteCount(file.length()) + "\n\n"
                            + getString(R.string.modify_date) + " " + DateUtils.formatDateTime(context, file.lastModified(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME))
                    .setPositiveButton(R.string.cast_tracks_chooser_dialog_ok, null)
                    .create();
        }
    }
}
