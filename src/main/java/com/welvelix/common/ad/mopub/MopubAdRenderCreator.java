/*
 * Abstract hook that builds a MoPub native ad renderer from a ViewBinder builder and the view ids
 * to bind.
 */
package com.welvelix.common.ad.mopub;

import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.ViewBinder;
import com.welvelix.common.ad.model.ViewIdsForAdProvider;

public abstract class MopubAdRenderCreator {
    public abstract MoPubAdRenderer create(ViewBinder.Builder builder, ViewIdsForAdProvider viewIdsForAdProvider);
}
