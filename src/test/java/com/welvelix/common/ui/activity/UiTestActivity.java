package com.welvelix.common.ui.activity;

/**
 * A plain screen of the common base classes; tests put the views they need into it.
 */
public class UiTestActivity extends ThemedBaseActivity {
}
