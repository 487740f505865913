/*
 * Shows a full-screen web page whose address comes from the launching Intent under "whoUrl",
 * drawing under the system bars and padding the main layout by their insets. onCreate does
 * everything in order: it reads the URL, sets up the WebView and its clients, then loads the page
 * or shows a no-connection snackbar. The page client drives a progress bar and hides the WebView
 * after a main-frame error. Mail, phone, SMS, map and whatsapp links are kept out of the WebView,
 * pop-up windows are handed to navigator, and the back key walks WebView history before closing
 * the screen. The lifecycle methods forward pause, resume and destroy to the WebView.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import biblia.de.estudio.reina.valera.PrevalAltare;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.activity.OnBackPressedCallback;

import core.BaseActivity;
import common.Ids;
import common.Layouts;
import common.Strings;

import util.SnackHelper;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Pantalla con un WebView que carga la URL recibida en el Intent.
 */
public class SeguidlAument extends BaseActivity {

    /**
     * Set to null in onDestroy; the back callback and the lifecycle methods check for null before
     * using it.
     */
    private WebView webView;
    private AppCompatActivity activity;
    private String url;
    /**
     * Set by onReceivedError for a main-frame failure and cleared at each onPageStarted, so it
     * describes only the current page load.
     */
    private boolean loadFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window draw under the status and navigation bars; the insets listener below
        // pads the main layout so content is not covered. Light status bar appearance is turned
        // off, so status icons are drawn light.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(false);

        activity = this;
        setContentView(Layouts.activity_web);

        ProgressBar progressBar = findViewById(Ids.progress_bar);
        // Stays hidden until onPageStarted shows it.
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);

        webView = findViewById(Ids.web_view);

        // 1️⃣ Obtener URL desde Intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With a default, getString returns "" rather than null when the key is missing, so
            // url is non-null whenever extras exist; it stays null only when the Intent has no
            // extras.
            url = extras.getString("whoUrl", "");
            if (url != null && analytics != null) {
                  analytics.logScreen(this, url);
            }
        }

        View mainLayout = findViewById(Ids.main);
        if (mainLayout != null) {
            // Padding equals the system bar insets, e.g. a 24px status bar and a 48px navigation
            // bar give top 24 and bottom 48. Returning the insets unconsumed lets child views see
            // them as well.
            ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
        // 2️⃣ Configurar WebView
        if (webView != null) {
            // The hardware layer is used only when PrevalAltare.gdprApplies is false; otherwise
            // the default layer type stays.
            if (!PrevalAltare.gdprApplies) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            WebSettings settings = webView.getSettings();
            // Aceptar cookies de terceros
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);

            // The Chrome client is installed only if the device is online at creation. When
            // offline, the progress bar gets no updates, and pop-ups and JS dialogs are left to
            // WebView defaults.
            if(status.isOnline(context)){
                webView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        // Passes the page's load percentage to the bar; onPageStarted resets it to
                        // 0 for each new load.
                        progressBar.setProgress(newProgress);
                    }

                    // Each of the three JS dialog handlers cancels and then returns true, which
                    // tells the WebView the dialog was handled so it shows no UI. The page then
                    // sees confirm return false and prompt return null.
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        // Cancel alert to prevent it from appearing
                        result.cancel();
                        return true;
                    }

                    @Override
                    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                        // Cancel confirm dialog to prevent it from appearing
                        result.cancel();
                        return true;
                    }

                    @Override
                    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                        // Cancel prompt dialog to prevent it from appearing
                        result.cancel();
                        return true;
                    }

                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        // The new WebView has to be passed through the transport and the message
                        // sent before the page gets its window. It is never added to a layout; its
                        // client forwards each navigation URL to navigator.openUrl and destroys it.
                        WebView newWebView = new WebView(view.getContext());
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(newWebView);
                        resultMsg.sendToTarget();

                        newWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                // The request-based callback passes its URL to the string
                                // overload, so both callback paths share one handler.
                                return shouldOverrideUrlLoading(view, request.getUrl().toString());
                            }
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                if (url != null && !url.isEmpty()) {
                                    navigator.openUrl(context, url);
                                }
                                // The pop-up WebView is destroyed after its first navigation, so
                                // each pop-up sends at most one URL to navigator.
                                view.destroy();
                                return true; // true: el WebView de la nueva ventana no carga la URL
                            }
                        });
                        // True tells the WebView that a new window was supplied through the
                        // transport.
                        return true;
                    }
                });
            }

            // Pop-ups need JavaScript, automatic window opening and multiple-window support
            // together. Without setSupportMultipleWindows, onCreateWindow is not called and
            // target=_blank links load in this view.
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);  // Allow JavaScript to open windows
            settings.setLoadWithOverviewMode(true);
            settings.setDomStorageEnabled(true);
            settings.setSupportMultipleWindows(true);
            // Media may start playing without a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);

            MobileAds.registerWebView(webView);

            // 3️⃣ Manejo de progreso y carga
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // After a main-frame failure, the WebView is made INVISIBLE so the error page
                    // is not shown, and VISIBLE again once a page loads.
                    progressBar.setVisibility(View.GONE);
                    if (loadFailed) {
                        webView.setVisibility(View.INVISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Cleared at each start so an earlier failure does not hide the next page;
                    // onReceivedError may set it again before onPageFinished.
                    loadFailed = false;
                    webView.requestFocus();
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                }
                @Override
                public void onReceivedError(final WebView view, WebResourceRequest request, final WebResourceError error) {
                    // Only main-frame errors count. A failed subresource, such as an image or a
                    // script, leaves the page visible.
                    if (request.isForMainFrame()) {
                        loadFailed = true;
                    }
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    boolean handled = false;
                    if (MailTo.isMailTo(url)) {
                        MailTo mailTo = MailTo.parse(url);
                        // Missing parts become empty strings, so a bare mailto: gives a send
                        // Intent with a single empty address.
                        String to = (mailTo.getTo() != null) ? mailTo.getTo() : "";
                        String subject = (mailTo.getSubject() != null) ? mailTo.getSubject() : "";
                        String body = (mailTo.getBody() != null) ? mailTo.getBody() : "";
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                        // The message/rfc822 type limits the chooser to apps that handle email.
                        intent.setType("message/rfc822");
                        try {
                            startActivity(Intent.createChooser(intent, "Send email using:"));
                        } catch (ActivityNotFoundException e) {
                            // A missing handler is recorded to Crashlytics instead of crashing,
                            // and the link still counts as handled, as in the branches below.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        handled = true;
                    }
                    if (url.startsWith("tel:")) {
                        Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        try {
                            navigator.launch(SeguidlAument.this, telIntent);
                        } catch (ActivityNotFoundException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        handled = true;
                    }
                    if (url.startsWith("sms:") || url.startsWith("smsto:")) {
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            navigator.launch(SeguidlAument.this, smsIntent);
                        } catch (ActivityNotFoundException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        handled = true;
                    }
                    if (url.startsWith("whatsapp:")) {
                        // whatsapp: links are only marked handled: nothing is launched, and the
                        // WebView does not load them.
                        handled = true;
                    }
                    if (url.startsWith("map:")) {
                        String formattedUrl = "http://maps.google.com/maps?q=" + url.substring(4);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(formattedUrl));

                        try {
                            navigator.launch(SeguidlAument.this, mapIntent);
                        } catch (ActivityNotFoundException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        handled = true;
                    }
                    return handled;
                }


            });

            // 4️⃣ Cargar URL
            if (status.isOnline(context) && url != null) {
                // Values shorter than five characters are treated as a path under the base_url
                // string, e.g. "abc" loads base_url + "abc/". An empty url from a missing key also
                // lands here and loads base_url followed by "/".
                if (url.length() < 5) {
                    // Si recibimos solo un "nombre" o ruta parcial
                    webView.loadUrl(context.getResources().getString(Strings.base_url) + url + "/");
                } else {
                    // Values of five or more characters are loaded as given.
                    webView.loadUrl(url);
                }
            } else {
                // Also reached when the device is online but url is null, so the no-connection
                // message shows in that case too.
                SnackHelper.pcompeRompie.show(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(Strings.no_connection)), "LONG", 0);
            }
        }

        // 5️⃣ Botón atrás
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first steps through WebView history. Only at the start of that history, or
                // once the WebView is gone, does it close the screen through navigator.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    navigator.closeActivity(SeguidlAument.this);
                }
            }
        };
        // Registered with this activity as lifecycle owner, so the callback is active only while
        // the activity is at least started.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            // Elimina antes de destruir la actividad
            if (parent != null) {
                parent.removeView(webView);
            }
            // Child views are removed before destroy(). Setting the field to null afterwards makes
            // the null checks elsewhere skip the released view.
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Home closes the screen through navigator; super still runs, and its result is what
            // gets returned.
            navigator.closeActivity(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // WebView.onPause and onResume follow the activity, so page work such as animations
            // stops while the screen is not in front.
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }
}
