// Stand-in for the Facebook share SDK's ShareLinkContent: nothing is shared to Facebook here.
package com.facebook.share.model;

public final class ShareLinkContent extends ShareContent<ShareLinkContent, ShareLinkContent.Builder> {

    public static final class Builder extends ShareContent.Builder<ShareLinkContent, Builder> {

        /**
         * The quote is dropped; the Facebook SDK keeps it.
         */
        public Builder setQuote(String quote) {
            return this;
        }

        @Override
        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
