/*
 * Shows a web page in a WebView, taking the address from the "whoUrl" intent extra; a value
 * shorter than five characters becomes a path under the base web URL. When online it installs a
 * WebChromeClient that sends popup links to the app's URL helper, cancels JavaScript dialogs and
 * drives the progress bar. A WebViewClient keeps loadError for the current page, hides the view
 * when the main frame fails, and turns mailto, tel, sms and map links into intents. Back first
 * moves back through the page history, and the lifecycle methods pause, resume and destroy the
 * WebView.
 */
package biblia.de.estudio.reina.valera.kqidjoab;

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
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import biblia.de.estudio.reina.valera.PrevalAltare;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import core.BaseActivity;
import common.Ids;
import common.Layouts;
import common.Strings;

import util.SnackHelper;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class HeredaLlama extends BaseActivity {

    private String url;
    private androidx.appcompat.app.AppCompatActivity activity;
    private WebView webView;
    /**
     * Reset to false when a page starts, set to true by a main-frame error, and read in
     * onPageFinished to choose visibility.
     */
    private boolean loadError;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops if BaseActivity's onCreate has already decided to finish this activity.
        if (isFinishing()) return;

        // Content is drawn behind the system bars; the insets listener below pads the root view
        // back inside them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Inicializar activity
        activity = this;

        // Cargar contenido
        setContentView(Layouts.activity_web);

        // Progressbar
        final ProgressBar progressBar = findViewById(Ids.progress_bar);
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);

        // Webview
        webView = findViewById(Ids.web_view);

        // Obtener url
        Bundle extras = getIntent().getExtras();
        // getString with a default returns "" when the key is missing, so url is null only when
        // the intent has no extras; that case skips loading and shows the no-connection message.
        if(extras != null) {
            this.url = extras.getString("whoUrl", "");
            if (this.url != null) {
                String input;
                input = this.url;
                // The screen is tracked under the URL string itself.
                if (analytics != null) {
                    analytics.trackScreen(this, input);
                }
            }
        }

        // Ajustar padding con los insets de la ventana
        View root = findViewById(Ids.root_layout);
        if (root != null) {
            // Applies the system-bar insets as padding on every inset change and returns them
            // unconsumed, so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
        }

        if (webView != null) {

            // A hardware layer is used only when gdprApplies is false.
            if (!PrevalAltare.gdprApplies) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            WebSettings webSettings = webView.getSettings();
            // Third-party cookies are accepted for this WebView only.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            // The chrome client is installed only if the device is online when the activity is
            // created; otherwise popups, JavaScript dialogs and progress use WebView defaults.
            if (connectivity.isOnline(appContext)) {

                webView.setWebChromeClient(new WebChromeClient() {

                    // Each popup gets a new WebView that is never added to a layout. Its links go
                    // to uiHelper.openUrl, and the popup is destroyed without loading them.
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        WebView newWebView = new WebView(view.getContext());
                        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                        resultMsg.sendToTarget();
                        newWebView.setWebViewClient(new WebViewClient() {
                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                // Forwards the request-based overload to the string overload, so
                                // both callback forms open the link externally and destroy the
                                // popup.
                                return shouldOverrideUrlLoading(view, request.getUrl().toString());
                            }
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // Abrir los enlaces de ventanas nuevas con el helper de la app
                                if (url != null && !url.isEmpty()) {
                                    uiHelper.openUrl(appContext, url);
                                }
                                view.destroy();
                                return true;
                            }
                        });
                        return true;
                    }

                    // Alert, confirm and prompt are cancelled at once, and returning true stops
                    // WebView from showing its own dialog, so the page sees a cancel result.
                    public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
                        result.cancel();
                        return true;
                    }

                    public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
                        result.cancel();
                        return true;
                    }
                    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) {
                        result.cancel();
                        return true;
                    }
                    public void onProgressChanged(WebView view, int progress) {
                        super.onProgressChanged(view, progress);
                        progressBar.setProgress(progress);
                    }
                });
            }

            // Definir parametros de configuración
            webSettings.setJavaScriptEnabled(true);
            // Together with setSupportMultipleWindows(true), this lets window.open and target
            // links reach onCreateWindow above.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDomStorageEnabled(true); // guarda el almacenamiento local de la web
            webSettings.setSupportMultipleWindows(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            // Registers the WebView with the Mobile Ads SDK so ads inside the page can use it.
            MobileAds.registerWebView(webView);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The spinner is always hidden at the end; the page becomes visible only if
                    // the main frame loaded without error.
                    progressBar.setVisibility(View.GONE);
                    if (loadError) {
                        webView.setVisibility(View.INVISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    loadError = false;
                    webView.requestFocus();
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Failures of images, scripts or other subresources do not set loadError, so
                    // the page stays visible.
                    if (request.isForMainFrame()) {
                        loadError = true;
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean shouldOverride = false;

                    // Enviar email
                    boolean isEmail = MailTo.isMailTo(url);
                    if (isEmail) {
                        MailTo mailTo = MailTo.parse(url);
                        // Missing mailto fields become empty strings, and the whole "to" value
                        // goes in as a one-element recipients array.
                        String recipients = (mailTo.getTo()!= null) ? mailTo.getTo() : "";
                        String subject = (mailTo.getSubject()!= null) ? mailTo.getSubject() : "";
                        String body = (mailTo.getBody()!= null) ? mailTo.getBody() : "";
                        Intent sendEmail = new Intent(Intent.ACTION_SEND);
                        sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[] { recipients });
                        sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
                        sendEmail.putExtra(Intent.EXTRA_TEXT, body);
                        // The message/rfc822 type makes the chooser list email apps.
                        sendEmail.setType("message/rfc822");
                        try {
                            startActivity(Intent.createChooser(sendEmail, "Send email using:"));
                        } catch (android.content.ActivityNotFoundException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        shouldOverride = true;
                    }

                    if (url.startsWith("tel:")) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        try {
                            uiHelper.startActivitySafely(HeredaLlama.this, callIntent);
                        } catch (android.content.ActivityNotFoundException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        shouldOverride = true;
                    }

                    if (url.startsWith("sms:") || url.startsWith("smsto:")) {
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            uiHelper.startActivitySafely(HeredaLlama.this, smsIntent);
                        } catch (android.content.ActivityNotFoundException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        shouldOverride = true;
                    }

                    // WhatsApp links are consumed without any action, so they neither load nor
                    // open an app.
                    if (url.startsWith("whatsapp:")) {
                        // Deshabilitada la funcionalidad
                        shouldOverride = true;
                    }

                    if (url.startsWith("map:")) {
                        String place = "http://maps.google.com/maps?q=" + url.substring(4);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(place));
                        try {
                            uiHelper.startActivitySafely(HeredaLlama.this, mapIntent);
                        } catch (android.content.ActivityNotFoundException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        shouldOverride = true;
                    }

                    return shouldOverride;
                }
            });

            // Mostrar mensaje en caso de no haber conexión
            if (connectivity.isOnline(appContext) && this.url != null) {
                // Example: a url of "12" loads the base web URL followed by "12/", while any value
                // of five or more characters loads as given.
                if (this.url.length() < 5) {
                    webView.loadUrl(appContext.getResources().getString(Strings.web_base_url) + this.url + "/");
                } else {
                    webView.loadUrl(this.url);
                }
            } else {
                SnackHelper.wderraMisera.show(this.appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(Strings.no_connection)), "LONG", 0);
            }
        }

        // Registered as enabled, so it handles every back press: history first, then closing
        // through uiHelper.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    uiHelper.closeActivity(HeredaLlama.this);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Evitar futuros errores al acceder al webview por el ciclo de vida
        if (webView != null) {
            // Detaches the WebView from its parent before destroy(), since a WebView should not be
            // destroyed while still attached.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }

            // Liberar recursos del webview
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes through the back dispatcher, so it follows the same
                // history-then-close rule as the back button.
                getOnBackPressedDispatcher().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Each time the window regains focus, the status bar is set to non-light appearance,
            // which gives it light icons; any exception from this call is ignored.
            WindowInsetsControllerCompat mWindowAndStatusBarHelper = new WindowInsetsControllerCompat( getWindow(), getWindow().getDecorView());
            try {
                mWindowAndStatusBarHelper.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {}
        }
    }
}
