/*
 * Holds view resource ids that a MopubAdRenderCreator takes with a ViewBinder builder to bind ad
 * parts to layout views.
 */
package com.welvelix.common.ad.model;

public class ViewIdsForAdProvider {
    public int titleViewResId;
    public int iconImageViewResId;
    public int adChoiceImageViewResId;
    public int callToActionViewResId;
    public int coverImageViewResId;
    public int shortDescViewResId;
    public int mopubMediaLayoutResId;
}
