// Stand-in for Google Mobile Ads' PublisherAdRequest (the real SDK is not served here): an empty request, the stand-in ads take no targeting.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
