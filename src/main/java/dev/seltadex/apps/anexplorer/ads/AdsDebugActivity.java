/*
 * Offers a developer screen for ad behavior, with three toggles and one entry row built into a
 * ThinkList in onCreate. The toggles share one listener that switches on the item id and writes
 * the new state either to the ad preference editor or to MainConfigHost's config proxy. The single
 * operation row opens AdProviderStatusActivity. Each toggle's starting state is read from the same
 * setting it writes, so the list shows current values when opened.
 */
package dev.seltadex.apps.anexplorer.ads;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.config.AdConfigHost;
import com.welvelix.common.ui.activity.ThemedBaseActivity;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListAdapter;
import com.welvelix.common.ui.thinklist.ThinkListItem;
import com.welvelix.common.ui.thinklist.ThinkListItemView;
import com.welvelix.common.ui.thinklist.ThinkListItemViewOperation;
import com.welvelix.common.ui.thinklist.ThinkListItemViewToggle;
import com.welvelix.common.ui.view.TitleBar;

import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.util.ArrayList;
import java.util.List;

public class AdsDebugActivity extends ThemedBaseActivity {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    /**
     * Item ids only need to be distinct, since both listeners dispatch on them; a new row needs
     * its own id and a matching case.
     */
    private static final int DEVELOPER_ITEM_ID_USE_TEST_AD = 1;

    private static final int DEVELOPER_ITEM_ID_ALWAYS_SHOW_ADS = 11;
    private static final int DEVELOPER_ITEM_ID_PROMOTE_PRO_WHEN_SHOW_ADS = 13;

    private static final int DEVELOPER_ITEM_ID_AD_PROVIDER_STATUS = 21;

    /**
     * Shared by all three toggles; an id without a case, such as the status row's, falls through
     * the switch and does nothing.
     */
    public ThinkListItemViewToggle.OnToggleButtonClickListener mDeveloperToggleClickListener = new ThinkListItemViewToggle.OnToggleButtonClickListener() {
        @Override
        public void afterToggleButtonSwitched(View view, int position, int itemId, boolean isOn) {
            switch (itemId) {
                case DEVELOPER_ITEM_ID_USE_TEST_AD:
                    SharedPreferences.Editor editor = AdConfigHost.createPreferenceEditor(AdsDebugActivity.this);
                    if (editor != null) {
                        editor.putBoolean("use_test_ad", isOn);
                        // commit writes synchronously, which matters because the process is killed
                        // on the next line and a pending asynchronous write could be lost.
                        editor.commit();
                    }
                    // Ends the app's process right after saving, so the screen does not continue;
                    // the process ends even when no editor was returned, in which case nothing was
                    // saved.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case DEVELOPER_ITEM_ID_ALWAYS_SHOW_ADS:
                    // These two keys are written through MainConfigHost's config proxy rather than
                    // the ad preference editor, and the process keeps running.
                    MainConfigHost.gConfigProxy.setValue(AdsDebugActivity.this, "always_show_ads", isOn);
                    break;
                case DEVELOPER_ITEM_ID_PROMOTE_PRO_WHEN_SHOW_ADS:
                    MainConfigHost.gConfigProxy.setValue(AdsDebugActivity.this, "show_toast_when_show_ad", isOn);
                    break;
            }
        }

        @Override
        public boolean beforeToggleButtonSwitched(View view, int position, int itemId, boolean isOn) {
            // Returns true for every item, so this listener holds back no switch.
            return true;
        }
    };

    public ThinkListItemView.OnThinkItemClickListener mAdsDebugItemClickListener = new ThinkListItemView.OnThinkItemClickListener() {
        @Override
        public void onThinkItemClick(View view, int position, int itemId) {
            // Only the status row is handled; other ids are ignored.
            switch (itemId) {
                case DEVELOPER_ITEM_ID_AD_PROVIDER_STATUS:
                    Intent intent = new Intent(AdsDebugActivity.this, AdProviderStatusActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ads_debug);

        TitleBar titleBar = findViewById(R.id.title_bar);
        TitleBar.Configure configure = titleBar.getConfigure();
        configure.setTitleText(TitleBar.TitleMode.View, "Ads Debug");
        configure.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        configure.apply();

        // Rows appear in the order they are added: the three toggles, then the status row.
        List<ThinkListItem> developerItems = new ArrayList<>();

        ThinkListItemViewToggle developerItemView = new ThinkListItemViewToggle(this, DEVELOPER_ITEM_ID_USE_TEST_AD, "Use Test Ads", AdConfigHost.doesUseTestAds(this));
        developerItemView.setToggleButtonClickListener(mDeveloperToggleClickListener);
        developerItems.add(developerItemView);
        developerItemView = new ThinkListItemViewToggle(this, DEVELOPER_ITEM_ID_ALWAYS_SHOW_ADS, "Always Show Ads", MainConfigHost.getAlwaysShowAdsEnabled(this));
        developerItemView.setToggleButtonClickListener(mDeveloperToggleClickListener);
        developerItems.add(developerItemView);
        developerItemView = new ThinkListItemViewToggle(this, DEVELOPER_ITEM_ID_PROMOTE_PRO_WHEN_SHOW_ADS, "Show Toast When Show Ad", MainConfigHost.shouldShowProviderNameWhenShowAd(this));
        developerItemView.setToggleButtonClickListener(mDeveloperToggleClickListener);
        developerItems.add(developerItemView);

        ThinkListItemView operationItemView = new ThinkListItemViewOperation(this, DEVELOPER_ITEM_ID_AD_PROVIDER_STATUS, "AdProvider Status");
        operationItemView.setThinkItemClickListener(mAdsDebugItemClickListener);
        developerItems.add(operationItemView);

        ThinkList thinkList = findViewById(R.id.tlv_diagnostic);
        thinkList.setAdapter(new ThinkListAdapter(developerItems));
    }
}
