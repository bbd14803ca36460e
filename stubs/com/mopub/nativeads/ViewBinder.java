// Stand-in for MoPub's ViewBinder (the real SDK is not served here): takes the layout and view ids.
package com.mopub.nativeads;

public class ViewBinder {
    private ViewBinder(Builder builder) {
    }

    public static final class Builder {
        public Builder(int layoutId) {
        }

        /**
         * Every id given to this builder is dropped, where MoPub's builder keeps each id for its
         * renderer to fill that view.
         */
        public Builder mainImageId(int mainImageId) {
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            return this;
        }

        public Builder callToActionId(int callToActionId) {
            return this;
        }

        public Builder titleId(int titleId) {
            return this;
        }

        public Builder textId(int textId) {
            return this;
        }

        public Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
