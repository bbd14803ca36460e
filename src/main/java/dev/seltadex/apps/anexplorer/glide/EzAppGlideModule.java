package dev.seltadex.apps.anexplorer.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module: Glide's annotation processor generates GlideRequests (and GlideApp)
 * in this package from it, and Glide.with(...) then hands out GlideRequests.
 */
@GlideModule
public final class EzAppGlideModule extends AppGlideModule {
}
