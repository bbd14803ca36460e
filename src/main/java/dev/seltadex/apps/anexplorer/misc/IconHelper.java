/*
 * Fills two stacked image views for a document row. The MIME-type icon is always set at once. A
 * thumbnail request is made only for pictures and videos with a file path, and only while
 * thumbnails are enabled. When Glide delivers the thumbnail, the listener makes the thumbnail view
 * opaque and hides the MIME icon by alpha. stopLoading clears a view's pending request, for
 * example when a row is recycled.
 */
package dev.seltadex.apps.anexplorer.misc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.io.File;

/**
 * Puts a document's icon in a row: the icon for its MIME type at once, and for a picture or a
 * video with a path a thumbnail loaded by Glide that fades in over it. The view mode (2 = grid)
 * picks the thumbnail size.
 */
public class IconHelper {

    public final Context mContext;
    public int mMode;
    /**
     * Public and mutable, so a caller can switch thumbnails off; load then shows only the MIME
     * icon.
     */
    public boolean mThumbnailsEnabled = true;

    public IconHelper(Context context, int mode) {
        // The application context makes Glide tie these requests to the application's lifecycle,
        // not to a single screen.
        mContext = context.getApplicationContext();
        mMode = mode;
    }

    public void setViewMode(int mode) {
        mMode = mode;
    }

    public void stopLoading(ImageView iconThumb) {
        Glide.with(mContext).clear(iconThumb);
    }

    public void load(DocumentInfo doc, ImageView iconThumb, ImageView iconMime) {
        load(doc.derivedUri, doc.path, doc.mimeType, doc.flags, doc.icon, doc.lastModified, iconThumb, iconMime, null);
    }

    public void load(Uri uri, String path, String mimeType, int docFlags, int docIcon, long docLastModified,
                     final ImageView iconThumb, final ImageView iconMime, View subIconMime) {
        // A provider-supplied icon resource wins over the type icon.
        iconMime.setImageResource(docIcon != 0 ? docIcon : getMimeIcon(mimeType));
        final boolean hasThumbnail = mThumbnailsEnabled && path != null && mimeType != null
                && (mimeType.startsWith("image/") || mimeType.startsWith("video/"));
        if (!hasThumbnail) {
            // Clears whatever a recycled view showed for an earlier document.
            iconThumb.setImageDrawable(null);
            return;
        }
        // Mode 2 uses the grid size; every other mode uses the list size.
        final int size = mContext.getResources().getDimensionPixelSize(mMode == 2
                ? R.dimen.grid_thumbnail_size : R.dimen.list_thumbnail_size);
        // The file is decoded at the square target size and then center-cropped to fill it.
        Glide.with(mContext).load(new File(path)).override(size).centerCrop()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        // Returning false lets Glide handle the failure itself; the MIME icon
                        // stays visible because its alpha is untouched.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        iconThumb.setAlpha(1f);
                        iconMime.setAlpha(0f);
                        // Returning false lets Glide still put the drawable into iconThumb.
                        return false;
                    }
                }).into(iconThumb);
    }

    /**
     * Checks run in order and the first match wins. For example, "application/zip" reaches the
     * compressed list and gets the archive icon, and "text/x-foo" gets the text icon.
     */
    public static int getMimeIcon(String mimeType) {
        if (mimeType == null) {
            return R.drawable.ic_mime_generic;
        }
        if (Utils.isDir(mimeType)) {
            return R.drawable.ic_mime_folder;
        }
        if (mimeType.startsWith("image/")) {
            return R.drawable.ic_mime_image;
        }
        if (mimeType.startsWith("video/")) {
            return R.drawable.ic_mime_video;
        }
        if (mimeType.startsWith("audio/")) {
            return R.drawable.ic_mime_audio;
        }
        if (mimeType.startsWith("text/")) {
            return R.drawable.ic_mime_text;
        }
        if ("application/vnd.android.package-archive".equals(mimeType)) {
            return R.drawable.ic_mime_apk;
        }
        if (MimePredicate.mimeMatches(MimePredicate.COMPRESSED_MIMES, mimeType)) {
            return R.drawable.ic_mime_archive;
        }
        return R.drawable.ic_mime_generic;
    }
}
