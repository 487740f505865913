// Stand-in for Google Mobile Ads' MobileAds: no ad SDK runs here, so a web view is not linked to it.
package com.google.android.gms.ads;

import android.webkit.WebView;

public class MobileAds {

    public static void registerWebView(WebView webView) {
    }
}
