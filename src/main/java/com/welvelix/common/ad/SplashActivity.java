/*
 * Shows a splash screen that loads an ad and then opens the activity named in the launching
 * intent, or simply finishes. onCreate reads the intent extras and sets up the bottom logo. It
 * leaves at once when offline, and otherwise calls loadAd, waiting 500 ms first if AdController is
 * not yet initialized. loadAd requests any runtime permissions not yet granted before doLoadAd
 * builds a SplashAdPresenter, whose callbacks all end in finishAndStartLocking. That method keeps
 * a loaded ad on screen for at least three seconds, counted from mLoadAdTime.
 */
package com.welvelix.common.ad;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.presenter.SplashAdPresenter;
import com.welvelix.common.ad.presenter.callback.AdCallback;
import com.welvelix.common.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends FragmentActivity {
    public ThLog gDebug = ThLog.createCommonLogger("SplashActivity");

    /**
     * Minimum time in milliseconds that a loaded ad stays visible, enforced in
     * finishAndStartLocking when it is called with true.
     */
    private static final int SPLASH_TIME_IN_MILLS = 3000;

    /**
     * onRequestPermissionsResult treats any other request code as a failed request and leaves.
     */
    private static final int REQUEST_CODE_PERMISSION = 1024;

    /**
     * Fully qualified class name resolved with Class.forName when leaving; null means the splash
     * just finishes without starting anything.
     */
    public String mTargetClassName;

    public Bundle mIntentBundle;

    /**
     * Set by onAdClicked and kept across recreation through the saved state, so that onResume
     * leaves once the user comes back from the ad.
     */
    public boolean mAdClicked;

    // 打开广告的时间
    public long mLoadAdTime;

    public String mAdPresenterStr;

    public int mBottomLogoResId;

    /**
     * Permission names from the "request_permissions" extra; null or empty skips the permission
     * step entirely.
     */
    public ArrayList<String> mPermissionList;
    /**
     * Both the immediate and the delayed paths run finishRunnable, which checks isFinishing again,
     * so a runnable posted by an earlier call cannot start the target a second time once the
     * activity is finishing.
     */
    public final void finishAndStartLocking(boolean applyAdShowMinTime) {
        if (isFinishing()) {
            return;
        }

        final Runnable finishRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                // A class that cannot be found is only logged, and the activity still finishes.
                if (mTargetClassName != null) {
                    try {
                        Intent originIntent = new Intent(SplashActivity.this, Class.forName(mTargetClassName));
                        if (mIntentBundle != null) {
                            originIntent.putExtras(mIntentBundle);
                        }
                        startActivity(originIntent);
                        overridePendingTransition(0, 0);
                    } catch (ClassNotFoundException e) {
                        gDebug.e(e);
                    }
                }

                finish();
            }
        };

        // Error, click-return, denial and offline paths pass false, so they leave without waiting
        // for the minimum display time.
        if (!applyAdShowMinTime) {
            finishRunnable.run();
            return;
        }

        // Example: the ad loaded 1200 ms ago, so adShowCost is 1200 and the runnable is posted
        // 3000 - 1200 = 1800 ms later. mLoadAdTime of 0 means no ad has loaded, so there is no
        // wait.
        final long adShowCost = SystemClock.elapsedRealtime() - mLoadAdTime;
        // 广告显示的时间不足最小显示值，等待一定时间再finishAndStartLocking
        if (mLoadAdTime > 0 && adShowCost >= 0 && adShowCost < SPLASH_TIME_IN_MILLS) {
            // The no-argument Handler posts to the looper of the calling thread.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(finishRunnable, SPLASH_TIME_IN_MILLS - adShowCost);
        } else {
            finishRunnable.run();
        }
    }

    public final void loadAd() {
        // Runtime permissions exist only from Android M onward, so earlier versions load the ad
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mPermissionList == null || mPermissionList.isEmpty()) {
                doLoadAd();
                return;
            }

            // Only permissions not yet granted are requested; if all are already granted, the ad
            // loads at once.
            List<String> requestList = new ArrayList<>();
            for (String permission : mPermissionList) {
                int checkAdPermission = checkSelfPermission(permission);
                if (checkAdPermission != PackageManager.PERMISSION_GRANTED) {
                    requestList.add(permission);
                }
            }

            if (requestList.size() == 0) {
                doLoadAd();
            } else {
                String[] requestArray = new String[requestList.size()];
                requestList.toArray(requestArray);
                // The answer arrives in onRequestPermissionsResult, which either calls doLoadAd or
                // leaves.
                requestPermissions(requestArray, REQUEST_CODE_PERMISSION);
            }

        } else {
            doLoadAd();
        }
    }

    public final void doLoadAd() {
        // With no presenter, the call below leaves immediately, because mLoadAdTime is still 0.
        SplashAdPresenter splashAdPresenter = AdController.getInstance().createSplashAdPresenter(this, mAdPresenterStr);
        if (splashAdPresenter == null) {
            gDebug.e("Cannot create splashAdPresenter");
            finishAndStartLocking(true);
            return;
        }

        splashAdPresenter.setAdCallback(new AdCallback() {
            @Override
            public void onAdLoaded(String adType) {
                // Starts the clock that finishAndStartLocking measures the minimum display time
                // from.
                mLoadAdTime = SystemClock.elapsedRealtime();
            }

            @Override
            public void onAdError() {
                finishAndStartLocking(false);
            }

            @Override
            public void onAdShown() {
                finishAndStartLocking(true);
            }

            @Override
            public void onAdClicked() {
                mAdClicked = true;
            }
        });
        splashAdPresenter.loadAd(this);
        // When the show policy lets the presenter load nothing, no callback comes: leave at once
        if (!splashAdPresenter.mIsLoading && !splashAdPresenter.mIsLoaded) {
            finishAndStartLocking(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // All launch parameters come from the intent extras; a missing bottom_logo_res_id reads as
        // 0.
        mTargetClassName = getIntent().getStringExtra("target_class_name");
        mIntentBundle = getIntent().getBundleExtra("intent_bundle");
        mBottomLogoResId = getIntent().getIntExtra("bottom_logo_res_id", 0);

        mAdPresenterStr = getIntent().getStringExtra("ad_presenter_str");

        // Check permission
        mPermissionList = getIntent().getStringArrayListExtra("request_permissions");

        // 恢复数据
        if (savedInstanceState != null) {
            // Restoring the click flag lets a recreated activity still leave in onResume after an
            // ad click.
            mAdClicked = savedInstanceState.getBoolean("ad_clicked");
        }

        // 更改状态栏颜色
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor needs API 21; the check is strictly greater, so it runs from API
            // 22.
            Window window = getWindow();
            window.setStatusBarColor(Color.GRAY);
        }

        // 设置底部Logo
        ImageView bottomImageView = findViewById(R.id.iv_splash_bottom);
        // 0 means no logo was supplied, so the view is hidden with GONE and takes up no space.
        if (mBottomLogoResId != 0) {
            bottomImageView.setImageResource(mBottomLogoResId);
            bottomImageView.setVisibility(View.VISIBLE);
        } else {
            bottomImageView.setVisibility(View.GONE);
        }

        // Without a network no ad can load, so the target opens immediately.
        if (!AndroidUtils.isNetworkAvailable(this)) {
            finishAndStartLocking(false);
            return;
        }

        // 未初始化时稍微延迟再加载广告
        if (!AdController.getInstance().mInitialized) {
            // The delay runs only once; loadAd goes ahead after 500 ms even if the controller is
            // still not initialized.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            }, 500L);
        } else {
            loadAd();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSION) {
            // A single denied permission fails the whole request and skips the ad.
            boolean granted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                doLoadAd();
                return;
            }
        }

        gDebug.e("Request permission failed.");
        finishAndStartLocking(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs when the user returns from a clicked ad, and leaves without the minimum wait.
        if (mAdClicked) {
            finishAndStartLocking(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ad_clicked", mAdClicked);
        super.onSaveInstanceState(outState);
    }

    /**
     * The empty body consumes the back key, so only finishAndStartLocking can close the splash.
     */
    @Override
    public void onBackPressed() {
        // 禁止点击返回键
    }
}
