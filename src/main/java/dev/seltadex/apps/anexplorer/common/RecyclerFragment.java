/*
 * Offers two independent services to subclasses. The list helpers find the RecyclerView and the
 * progress view in the current content view, cache them and swap their visibility. Because
 * ensureList needs a created view, these helpers can only run after onCreateView. The hacked state
 * path keeps a subclass's BundleHacked in a static map between onSaveInstanceState and
 * onActivityCreated, passing only a random key through the real Bundle.
 */
package dev.seltadex.apps.anexplorer.common;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * A fragment showing a list (android:id/list in its view) with a progress view (R.id.progressBar)
 * in its place while loading. A subclass that uses the hacked saved instance gets its state as a
 * BundleHacked, kept in memory under a key that the real saved state carries.
 */
public abstract class RecyclerFragment extends Fragment {

    private static final String KEY_HACKED_STATE = "hacked_state_key";
    /**
     * Shared by all instances and kept only in memory. State therefore survives a configuration
     * change but not a restart of the process; after a restart the key finds nothing and the
     * subclass gets null.
     */
    private static final Map<String, BundleHacked> sHackedStates = new HashMap<>();

    public RecyclerView mRecyclerView;
    public View mProgressView;
    public View mListRoot;
    public boolean mListShown = true;

    /**
     * Subclasses return true to receive the two hacked callbacks; otherwise neither is called.
     */
    public boolean useHackedSavedInstance() {
        return false;
    }

    public void onActivityCreatedHacked(BundleHacked savedInstanceState) {
    }

    public void onSaveInstanceStateHacked(BundleHacked outState) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (useHackedSavedInstance()) {
            BundleHacked hacked = null;
            if (savedInstanceState != null) {
                // remove, not get, so each saved state is handed over once. On a first creation
                // the Bundle is null and the subclass receives null too.
                hacked = sHackedStates.remove(savedInstanceState.getString(KEY_HACKED_STATE));
            }
            onActivityCreatedHacked(hacked);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (useHackedSavedInstance()) {
            BundleHacked hacked = new BundleHacked();
            onSaveInstanceStateHacked(hacked);
            // A random key keeps the states of several fragments, or several saves, from
            // overwriting each other in the shared map.
            String key = UUID.randomUUID().toString();
            sHackedStates.put(key, hacked);
            outState.putString(KEY_HACKED_STATE, key);
        }
    }

    /**
     * Finds the list and the progress view in the current view; a new view is looked up again.
     */
    public void ensureList() {
        View root = getView();
        // If the view is the same as last time, the cached lookups are still valid; a recreated
        // view fails this check and is searched afresh.
        if (mRecyclerView != null && root == mListRoot) {
            return;
        }
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        mListRoot = root;
        // A fresh layout is taken to show its list, so the flag is reset to match.
        mListShown = true;
        mRecyclerView = root.findViewById(android.R.id.list);
        if (mRecyclerView == null) {
            throw new RuntimeException("Your content must have a RecyclerView whose id attribute is 'android.R.id.list'");
        }
        // May be null; setListShown checks for that before every use.
        mProgressView = root.findViewById(R.id.progressBar);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        ensureList();
        mRecyclerView.setAdapter(adapter);
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Shows the list, or the progress view in its place; animate fades between them.
     */
    public void setListShown(boolean shown, boolean animate) {
        ensureList();
        // When the state doesn't change, there is no animation and no visibility work.
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        View in = shown ? mRecyclerView : mProgressView;
        View out = shown ? mProgressView : mRecyclerView;
        if (animate) {
            if (in != null) {
                in.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            }
            if (out != null) {
                out.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            }
        } else {
            // Without animation, any fade still running is cleared so it can't play out over the
            // new visibility.
            if (in != null) {
                in.clearAnimation();
            }
            if (out != null) {
                out.clearAnimation();
            }
        }
        if (in != null) {
            in.setVisibility(View.VISIBLE);
        }
        if (out != null) {
            out.setVisibility(View.GONE);
        }
    }

    public static class RecyclerItemClickListener {

        /**
         * Row taps, taps on a row's own buttons (its icon, its popup button) and long taps.
         */
        public interface OnItemClickListener {
            void onItemClick(View view, int position);

            void onItemViewClick(View view, int position);

            void onItemLongClick(View view, int position);
        }
    }
}
