/*
 * A rating dialog fragment that keeps the base creation behaviour and does nothing when cancelled.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.os.Bundle;

public class EzRateStarsDialogFragment  extends BaseRateStarsDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCancelled() {
    }
}
