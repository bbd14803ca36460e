package com.welvelix.common.ad.provider.model;

public class NativeAdData {
    public String iconUrl;
    public String adChoiceLinkUrl;
}
