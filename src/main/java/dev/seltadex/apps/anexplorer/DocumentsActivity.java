package dev.seltadex.apps.anexplorer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvelix.common.ad.AdController;
import com.welvelix.common.ad.SplashActivity;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * The main screen: the roots and the directory of the picked root.
 */
public class DocumentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        com.welvelix.common.appupdate.UpdateController.getInstance().checkDaily(this);

        // Preload the exit ad; at a cold start the ads are inited later, once the remote config is ready
        final Context appContext = getApplicationContext();
        AdController.InitListener preloadExitAd = () -> AdController.getInstance().loadInterstitialAd(appContext, "AppExitInterstitial");
        if (AdController.getInstance().isInitialized()) {
            preloadExitAd.onInitialized();
        } else {
            AdController.getInstance().mInitListeners.add(preloadExitAd);
        }
        if (savedInstanceState == null && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            startActivity(new Intent(this, SplashActivity.class).putExtra("bottom_logo_res_id", R.mipmap.ic_launcher));
        }
    }

    @Override
    public void onBackPressed() {
        ExitingActivity.start(this);
        super.onBackPressed();
    }
}
