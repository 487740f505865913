// Stand-in for the Facebook share SDK's ShareDialog: no Facebook service is reached from here, so
// no dialog shows and nothing leaves the device.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

public class ShareDialog {

    public ShareDialog(Activity activity) {
    }

    public void show(ShareContent<?, ?> content) {
    }
}
