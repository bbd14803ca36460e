package dev.seltadex.apps.anexplorer;

import dev.seltadex.apps.anexplorer.common.ActionBarActivity;

/**
 * The base of the About screen: an activity with a support action bar. The About screen sets the
 * status bar colour itself.
 */
public class AboutVariantFlavour extends ActionBarActivity {
}
