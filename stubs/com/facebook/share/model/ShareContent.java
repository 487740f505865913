// Stand-in for the Facebook share SDK's ShareContent: nothing is shared to Facebook here.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent<P extends ShareContent<P, E>, E extends ShareContent.Builder<P, E>> {

    public abstract static class Builder<P extends ShareContent<P, E>, E extends Builder<P, E>> {

        @SuppressWarnings("unchecked")
        public E setContentUrl(Uri contentUrl) {
            return (E) this;
        }

        public abstract P build();
    }
}
