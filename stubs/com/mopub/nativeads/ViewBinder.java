// Stand-in for MoPub's ViewBinder (the real SDK is not served here): holds the layout and view ids it is given.
package com.mopub.nativeads;

public class ViewBinder {
    final int mLayoutId;
    final int mMainImageId;
    final int mIconImageId;
    final int mCallToActionId;
    final int mTitleId;
    final int mTextId;
    final int mPrivacyInformationIconImageId;

    private ViewBinder(Builder builder) {
        mLayoutId = builder.mLayoutId;
        mMainImageId = builder.mMainImageId;
        mIconImageId = builder.mIconImageId;
        mCallToActionId = builder.mCallToActionId;
        mTitleId = builder.mTitleId;
        mTextId = builder.mTextId;
        mPrivacyInformationIconImageId = builder.mPrivacyInformationIconImageId;
    }

    public static final class Builder {
        private final int mLayoutId;
        private int mMainImageId;
        private int mIconImageId;
        private int mCallToActionId;
        private int mTitleId;
        private int mTextId;
        private int mPrivacyInformationIconImageId;

        public Builder(int layoutId) {
            mLayoutId = layoutId;
        }

        public Builder mainImageId(int mainImageId) {
            mMainImageId = mainImageId;
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            mIconImageId = iconImageId;
            return this;
        }

        public Builder callToActionId(int callToActionId) {
            mCallToActionId = callToActionId;
            return this;
        }

        public Builder titleId(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder textId(int textId) {
            mTextId = textId;
            return this;
        }

        public Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
            mPrivacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
