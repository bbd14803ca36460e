/*
 * Pages through a list of image paths in a ViewPager, building one zoomable PhotoView per page and
 * loading its image with Glide. instantiateItem creates, loads and attaches the view and returns
 * it as the page key, which isViewFromObject compares by identity; destroyItem cancels that view's
 * Glide request before removing it from the container. setData replaces the list, and because
 * getItemPosition answers POSITION_NONE for every page, the pager then rebuilds all of its pages.
 */
package dev.seltadex.apps.anexplorer.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.github.chrisbanes.photoview.PhotoView;

import dev.seltadex.apps.anexplorer.glide.GlideRequests;

import java.util.List;

public class ImageGalleryPagerAdapter extends PagerAdapter {
    public List<String> mImagePaths;
    public ImageGalleryPagerAdapterListener mListener;

    public ImageGalleryPagerAdapter(List<String> imagePaths) {
        this.mImagePaths = imagePaths;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged rebuild each live page, so
        // visible images are reloaded even when their path did not change.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mImagePaths == null ? 0 : mImagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PhotoView photoView = (PhotoView) object;
        // Clear Glide resources for the specific PhotoView
        GlideRequests requestManager = (GlideRequests) Glide.with(container);
        // The cast relies on Glide.with returning the app's generated GlideRequests type; clearing
        // the request stops a late load from writing into a view that is being removed.
        requestManager.clear(photoView);

        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final PhotoView photoView = new PhotoView(container.getContext());
        final RequestManager requestManager = Glide.with(container);
        String imagePath = mImagePaths.get(position);

        // Load image with Glide
        requestManager.asDrawable().load(imagePath).into(photoView);

        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The listener is read when the page is created, so pages built before setAdapterListener
        // is called have no click handler.
        if(mListener != null){
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemClick(photoView, position);
                }
            });
        }
        return photoView;
    }

    public interface ImageGalleryPagerAdapterListener{
        void onItemClick(PhotoView imageView, int position);
    }

    public void setAdapterListener(ImageGalleryPagerAdapterListener mListener) {
        this.mListener = mListener;
    }

    public String getItem(int pos){
        // A null or empty list yields null, but on a non-empty list a position outside its range
        // still throws from List.get.
        return mImagePaths != null && mImagePaths.size() > 0 ? mImagePaths.get(pos) : null;
    }

    public List<String> getData(){
        return mImagePaths;
    }
    public void setData(List<String> data){
        this.mImagePaths = data;
        notifyDataSetChanged();
    }
}
