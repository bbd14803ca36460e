package com.welvelix.common.ui.activity;

/**
 * Base of the screens that take their look from the app theme (title bar, setting lists).
 */
public class ThemedBaseActivity extends BaseActivity {
}
