/*
 * Lists every ad provider factory registered with the shared AdController, one line per key with
 * its initialization state, under a title bar whose back button finishes the activity. The text is
 * built once in onCreate, so it does not refresh while the screen stays open.
 */
package dev.seltadex.apps.anexplorer.ads;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvelix.common.ad.AdController;
import com.welvelix.common.ad.AdProviderFactory;
import com.welvelix.common.ad.BaseAdProviderFactory;
import com.welvelix.common.ui.view.TitleBar;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.util.Iterator;
import java.util.Map;

public class AdProviderStatusActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_provider_status);

        TitleBar titleBar = findViewById(R.id.title_bar);
        TitleBar.Configure configure = titleBar.getConfigure();
        titleBar.mElevation = 0.0F;
        configure.setTitleText(TitleBar.TitleMode.View, "AdProvider Status");
        configure.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        configure.apply();

        TextView textView = findViewById(R.id.tv_ad_provider_status);
        Iterator<Map.Entry<String, AdProviderFactory>> providerIterator = AdController.getInstance().mAdProviderFactoriesMap.entrySet().iterator();
        StringBuilder status = new StringBuilder();
        while (providerIterator.hasNext()) {
            Map.Entry<String, AdProviderFactory> entry = providerIterator.next();
            // Each line reads key---inited or key---not inited; for example, a factory stored
            // under key X with mInited true gives X---inited. The cast requires every registered
            // factory to be a BaseAdProviderFactory.
            status.append(entry.getKey()).append("---").append(((BaseAdProviderFactory)entry.getValue()).mInited ? "inited" : "not inited").append("\n");
        }

        textView.setText(status);
    }

}
