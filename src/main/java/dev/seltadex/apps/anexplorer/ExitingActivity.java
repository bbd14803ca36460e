/*
 * Shows an exit screen that tries to display the "AppExitInterstitial" interstitial ad and then
 * closes itself. On first resume it calls showAd. A successful show sets mIsShowingAd, which is
 * saved across recreation. When the user comes back from the ad, the next onResume finishes after
 * one second instead of showing the ad again. If the ad is not loaded or fails to show, the
 * activity finishes at once.
 */
package dev.seltadex.apps.anexplorer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.AdController;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * A {@link Activity} that will show a ad when exit the application.
 */
public class ExitingActivity extends AppCompatActivity {

    public static ThLog gDebug = ThLog.fromClass(ExitingActivity.class);

    public boolean mIsShowingAd;
    /**
     * Holds the 500 ms fallback timer from checkAdShowing; onPause clears it once the ad has
     * covered this screen.
     */
    public Handler mCheckAdShowingHandler;

    public static void start(Activity activity) {
        Intent toExitingActivity = new Intent(activity, ExitingActivity.class);
        activity.startActivity(toExitingActivity);
        // Passing zero for both animations makes the exit screen appear with no transition.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * If the ad never actually covers the screen, onPause does not run, so this callback finishes
     * the activity after 500 ms.
     */
    public final void checkAdShowing() {
        mCheckAdShowingHandler = new Handler();
        mCheckAdShowingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gDebug.e("Ad not showing, just finish");
                finish();
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_exiting_app);

        // Restores the flag so a recreated activity finishes instead of showing the ad a second
        // time.
        if (savedInstanceState != null) {
            mIsShowingAd = savedInstanceState.getBoolean("is_showing_ad");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mIsShowingAd) {
            if(mCheckAdShowingHandler != null) {
                mCheckAdShowingHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mIsShowingAd) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the finish call if the activity is already finishing.
                    if(isFinishing()) {
                        return;
                    }
                    finish();
                }
            }, 1000);
        } else {
            showAd();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("is_showing_ad", mIsShowingAd);
        super.onSaveInstanceState(outState);
    }

    public final void showAd() {
        if (AdController.getInstance().isInterstitialAdLoaded(this, "AppExitInterstitial")) {
            gDebug.d("Show app exit interstitial ads");
            mIsShowingAd = AdController.getInstance().showInterstitialAdIfLoaded(this, "AppExitInterstitial");
            if (mIsShowingAd) {
                checkAdShowing();
            } else {
                finish();
            }
        } else {
            gDebug.e("Ad not loaded, just finish");
            finish();
        }
    }
}
