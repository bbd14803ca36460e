/*
 * Lists the most recently modified files of the primary storage root in a four-column grid. A
 * background task walks the whole root, sorts the files newest first, keeps the first hundred and
 * turns them into rows, with a header before each new calendar day; headers span the full width.
 * The rows reach the adapter only if the fragment still has its view, and then the progress bar
 * hides and the empty view shows when there are none. Tapping a row passes its document to the
 * hosting BaseActivity.
 */
package dev.seltadex.apps.anexplorer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dev.seltadex.apps.anexplorer.BaseActivity;
import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.adapter.HomeRecentAdapter;
import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.misc.AsyncTask;
import dev.seltadex.apps.anexplorer.misc.IconHelper;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RecentItem;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Home / Recents screen: the newest files of the primary storage in tiles under a header per
 * day, newest first. A tile opens its document.
 */
public class RecentFragment extends Fragment {
    private static final String TAG = "RecentFragment";
    private static final int MAX_RECENTS = 100;
    private static final int SPAN_COUNT = 4;

    public RecyclerView mRecyclerView;
    public View mEmptyView;
    public View mProgressBar;
    public HomeRecentAdapter mAdapter;

    public static void show(FragmentManager fm) {
        // Replaces whatever the directory container holds; allowing state loss lets this commit
        // after the activity has saved its state.
        fm.beginTransaction().replace(R.id.container_directory, new RecentFragment()).commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRecyclerView = view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        mProgressBar = view.findViewById(R.id.progressBar);
        // Starts with no rows; the load task fills them in.
        mAdapter = new HomeRecentAdapter(null, new IconHelper(getContext(), 2));
        mAdapter.onItemClickListener = new HomeRecentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                // A click after the fragment has detached is ignored.
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).onDocumentPicked(mAdapter.mRecentItems.get(position).documentInfo);
                }
            }
        };
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), SPAN_COUNT);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows (type 1) take all 4 columns and the others take 1, so four tiles
                // share a row under each header.
                return mAdapter.getItemViewType(position) == 1 ? SPAN_COUNT : 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // The application context keeps the task from holding the activity's context.
        new LoadRecentsTask(getContext().getApplicationContext()).execute();
    }

    /**
     * Every file under the path, hidden files and folders left out.
     */
    private static void collectFiles(File dir, List<File> files) {
        // listFiles gives null for a folder it cannot read, and that branch is skipped.
        final File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A hidden entry is skipped along with everything under it.
            if (FEUtil.isInvisibleFile(child.getName())) {
                continue;
            }
            if (child.isDirectory()) {
                collectFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    private static long startOfDay(long time) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Zeroing hour to millisecond in the default time zone gives local midnight, so two times
        // on the same local day map to the same value.
        return calendar.getTimeInMillis();
    }

    /**
     * The newest files as rows: a header (type 1) before the first file of each day, then the
     * files (type 2).
     */
    public static List<RecentItem> loadRecentItems(Context context) {
        final List<RecentItem> items = new ArrayList<>();
        final RootInfo root = DocumentsApplication.getRootsCache(context).getPrimaryRoot();
        // Without a primary root or its path, the list comes back empty.
        if (root == null || root.path == null) {
            return items;
        }
        final List<File> files = new ArrayList<>();
        collectFiles(new File(root.path), files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // The arguments are swapped, so the newest file sorts first.
                return Long.compare(o2.lastModified(), o1.lastModified());
            }
        });
        // Holds the start of the day of the last header; -1 is there so that the first file opens
        // a header.
        long day = -1;
        // The cap applies before documents are built, so files that fail or give null leave fewer
        // than 100 rows.
        for (File file : files.subList(0, Math.min(MAX_RECENTS, files.size()))) {
            try {
                final DocumentInfo doc = DocumentInfo.fromFile(context, context.getContentResolver(), file);
                if (doc == null) {
                    continue;
                }
                // Example: files at 10:00 today, 08:00 today and 23:00 yesterday give header,
                // file, file, header, file.
                if (startOfDay(doc.lastModified) != day) {
                    day = startOfDay(doc.lastModified);
                    // A header carries the time of the newest file of its day and no document.
                    items.add(new RecentItem(1, doc.lastModified, null));
                }
                items.add(new RecentItem(2, doc.lastModified, doc));
            } catch (FileNotFoundException e) {
                // A file that cannot be read is logged and skipped.
                Log.w(TAG, "Failed to read " + file, e);
            }
        }
        return items;
    }

    private class LoadRecentsTask extends AsyncTask<Void, Void, List<RecentItem>> {
        private final Context mContext;

        LoadRecentsTask(Context context) {
            mContext = context;
        }

        @Override
        protected List<RecentItem> doInBackground(Void... params) {
            return loadRecentItems(mContext);
        }

        @Override
        public void onPostExecute(List<RecentItem> items) {
            // The fragment may have been removed or lost its view while loading; then the result
            // is dropped.
            if (!isAdded() || getView() == null) {
                return;
            }
            mAdapter.mRecentItems = items;
            mAdapter.notifyDataSetChanged();
            mProgressBar.setVisibility(View.GONE);
            mEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
