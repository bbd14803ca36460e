/*
 * Plain mutable holder for the text, icon and ad-choice fields of a native ad.
 */
package com.welvelix.common.ad.provider.model;

public class NativeAdData {
    public String title;
    public String shortDesc;
    public String callToActionText;
    public String iconUrl;
    public int adChoiceIconResId;
    public String adChoiceLinkUrl;
}
