/*
 * Shows a privacy policy web page inside a screen with a toolbar and a pull-to-refresh container,
 * both colored from the primary color setting. onCreate styles the toolbar, loads the page into a
 * WebView, and connects the two so that a refresh reloads the page and a finished load stops the
 * spinner. onDestroy clears the WebView's cache and releases it. setUpDefaultStatusBar tints the
 * status bar through the window on Lollipop and later, and through a tint overlay on older
 * versions.
 */
package dev.seltadex.apps.anexplorer;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import dev.seltadex.apps.anexplorer.common.ActionBarActivity;
import dev.seltadex.apps.anexplorer.misc.Utils;
import dev.seltadex.apps.anexplorer.setting.SettingsActivity;

import es.fileexplorer.filebrowser.ezfilemanager.R;

public class PrivacyPolicyActivity extends ActionBarActivity {

	public WebView mWebView;
	public SwipeRefreshLayout mSwipeContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);

		Utils.hasKitKat();
		if (!Utils.hasLollipop()) {
			// Use translucent decor bars before Lollipop
			setTheme(R.style.DocumentsTheme_Translucent);
		}

		setContentView(R.layout.activity_privacy_policy);

		int primaryColor = SettingsActivity.getPrimaryColor();

		View toolbar = findViewById(R.id.toolbar);
		// If the toolbar view is not a Toolbar, only its background is colored, and no support
		// action bar, back button or status bar tint is set up.
		if (toolbar instanceof Toolbar) {
			Toolbar appBar = (Toolbar) toolbar;
			appBar.setTitleTextAppearance(this, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
			appBar.setBackgroundColor(primaryColor);
			appBar.setTitle(R.string.privacy_policy);
			setSupportActionBar(appBar);

			// show back button
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(R.string.privacy_policy);
			}
			
			setUpDefaultStatusBar();
		} else {
			toolbar.setBackgroundColor(primaryColor);
		}

		mWebView = findViewById(R.id.wbFaq);
		mWebView.loadUrl("https://policy.example/privacy_policy.html");
		mWebView.getSettings().setJavaScriptEnabled(true);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(false);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Setting a WebViewClient keeps link navigation inside this WebView. mSwipeContainer is
		// assigned a few lines below, and loadUrl is asynchronous, so it is set by the time
		// onPageFinished runs.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mSwipeContainer.setRefreshing(false);
			}
		});

		mSwipeContainer = findViewById(R.id.swipe_refresh_layout);
		mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mWebView.reload();
			}
		});
		mSwipeContainer.setColorSchemeColors(SettingsActivity.getPrimaryColor());
		// While the container is disabled, a pull gesture does not start a refresh, so onRefresh
		// is not called.
		mSwipeContainer.setEnabled(false);
	}
	
	@Override
	public void onDestroy() {
		// Passing true also clears cached files on disk. The WebView is destroyed and the field
		// nulled before the superclass teardown.
		mWebView.clearCache(true);
		mWebView.destroy();
		mWebView = null;
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setUpDefaultStatusBar() {
		int statusBarColor = Utils.getStatusBarColor(SettingsActivity.getPrimaryColor());
		if (Utils.hasLollipop()) {
			Window window = getWindow();
			window.setStatusBarColor(statusBarColor);
		} else {
			Utils.hasKitKat();
			// On older versions the translucent theme set in onCreate leaves the status bar
			// see-through, and the tint manager draws the color behind it.
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setTintColor(statusBarColor);
			tintManager.setStatusBarTintEnabled(true);
		}
	}
}
