/*
 * Runs the subscription purchase screen: it lays out the toolbar and buy button, connects a Play
 * Billing client kept in the shared PrevalAltare.billingClient field, fetches the single
 * subscription's price, and starts the purchase flow when the buy button is pressed. Purchase
 * results go from onPurchasesUpdated to acknowledgement. A successful acknowledgement stores an
 * encoded purchase record and the "yaquiPensaba" flag in preferences, sets
 * PrevalAltare.vibrateEnabled, and relaunches this screen. On a later resume that flag brings up a
 * thank-you dialog whose button restarts the app. Each online resume also queries owned
 * subscriptions so any purchase still unacknowledged gets acknowledged.
 */
package biblia.de.estudio.reina.valera.kqidjoab;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;

import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.push.PushMessagingService;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.appbar.AppBarLayout;
import com.google.common.collect.ImmutableList;

import core.BaseActivity;
import core.Colors;
import core.Ids;
import core.Layouts;
import core.Strings;

import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;

import restart.AppRestarter;

public class PersoBethe extends BaseActivity
{
    /**
     * Holds this instance; launchPurchaseFlow passes it to launchBillingFlow, and the dialog and
     * overlay code check whether it is finishing before adding views.
     */
    private AppCompatActivity activity;
    /**
     * Static so the static getProductId can supply it to the restore link; it is read from
     * resources in onCreate, and an empty value hides the buy button.
     */
    private static String productId;
    /**
     * Name of the last failing billing response code, used only in the tracker event; codes the
     * switch does not list leave the previous value, which starts empty.
     */
    private String statusMessage = "";
    /**
     * Starts at 1 and is raised before each connection attempt, so startBillingConnection runs at
     * most ten attempts (counts 1 through 10) and then stops retrying.
     */
    private int retryCount = 1;
    /**
     * Set once billing setup reports OK; from then on startBillingConnection returns at once,
     * including when called from a disconnect callback.
     */
    private boolean billingReady = false;
    private TextView priceText;
    private Button buyButton;
    private TextView titleText;
    private RelativeLayout progressOverlay;
    /**
     * Editor reused for the "removeAds" value: 1 is written every time the screen opens, 2 when
     * the buy button is pressed while online.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * First field of the pipe-separated purchase record built in onPurchaseAcknowledged.
     */
    private String deviceId;
    /**
     * Theme colour applied to the terms text, buy button tint, restore text, app bar and the
     * thank-you close button.
     */
    private int accentColor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the activity is already finishing after the base setup, nothing is inflated and no
        // billing client is built.
        if (isFinishing()) return;
        // Lets content draw behind the system bars; the two inset listeners below then add padding
        // for the bars and cutouts themselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(Layouts.activity_subscription);

        // Get dynamic colors
        accentColor = utils.getThemeColor(this, "htocanNaciese");
        int textColor = utils.getThemeColor(this, "wpuedanDenar");

        // Setup views
        buyButton = findViewById(Ids.buybutton);
        TextView termsText = findViewById(Ids.terms_text);
        if (termsText != null) {
            termsText.setTextColor(accentColor);
        }

        if (buyButton != null)
            buyButton.setBackgroundTintList(ColorStateList.valueOf(accentColor));

        priceText = findViewById(Ids.precio);
        // Placeholder price shown until onProductDetailsResponse posts the store's formatted price
        // through PriceUpdater.
        String defaultPrice = utils.formatString(context, Strings.price_template, "1 USD");
        priceText.setText(defaultPrice);

        // Setup toolbar
        Toolbar toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // The custom title view is only looked up when an action bar exists, so without one
            // the title text is never set.
            titleText = findViewById(Ids.titulo);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The default toolbar title is hidden because the titulo TextView shows the title
            // instead.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        if (titleText != null)
            titleText.setText(context.getResources().getString(Strings.removeads));

        activity = this;
        if (tracker != null)
            tracker.logScreen(this, "Subscription");

        CoordinatorLayout container = findViewById(Ids.mycontainer);
        AppBarLayout appBar = findViewById(Ids.appbar);

        if (container != null)
        {
            // 1. Apply Horizontal padding to the main container
            // This ensures the whole layout is pushed away from the notch/camera side
            ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                // Get the max horizontal inset (handles both rotation directions)
                int leftInset = Math.max(bars.left, cutout.left);
                int rightInset = Math.max(bars.right, cutout.right);

                // Only left and right change here; top padding is left to the app bar listener
                // below.
                v.setPadding(leftInset, v.getPaddingTop(), rightInset, v.getPaddingBottom());
                return insets;
            });
        }

        // 2. Status Bar color and Top Padding for AppBar
        if (appBar != null)
        {
            utils.styleAppBar(appBar, accentColor, textColor);
            ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, insets) -> {
                // Only the status bar's top inset is used, so the app bar grows downward by that
                // amount and keeps its own side and bottom padding.
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), bars.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        // Also read by getProductId for the restore link, so it must be set before the restore
        // button can be tapped.
        productId = context.getResources().getString(Strings.product_id);

        // Check if purchase exists
        boolean hasPurchased = prefs.getBoolean("yaquiPensaba", false);

        // Read whether buying is allowed (defaults to 1 if not found)
        int lastAdStatus = prefs.getInt("canbuy", 1);

        // Convert to boolean (0 = false, anything else = true)
        boolean lastStatus = (lastAdStatus != 0);
        // Captured here for later use in the stored purchase record.
        deviceId = deviceInfo.getDeviceId(context);
        prefsEditor = prefs.edit();
        // Written on every open, before the purchase check, so it is 1 even for users who already
        // bought.
        prefsEditor.putInt("removeAds", 1).apply();

        // The buy button is hidden when a purchase is already recorded, when "canbuy" is stored as
        // 0, or when the product id resource is empty; no billing client is built in any of these
        // cases.
        if (hasPurchased || !lastStatus || productId.isEmpty())
        {
            if (buyButton != null)
            {
                buyButton.setEnabled(false);
                buyButton.setVisibility(View.GONE);
            }
        }
        else
        {
            // Offline, no client is built here, so no price is fetched and the buy button never
            // gets a click handler.
            if (deviceInfo.isOnline(context))
            {
                utils.prepare(context);
                // The client is built on the application context and stored in the static
                // PrevalAltare.billingClient, and all purchase updates are routed to
                // onPurchasesUpdated; onDestroy ends and clears it.
                PrevalAltare.billingClient = BillingClient.newBuilder(PrevalAltare.getAppContext()).enablePendingPurchases()
                        .setListener((result, purchases) -> onPurchasesUpdated(result, purchases)).build();
                startBillingConnection();
            }
        }

        // Restore button
        TextView restoreButton = findViewById(Ids.restorebutton);
        if (restoreButton != null)
        {
            restoreButton.setTextColor(accentColor);
            restoreButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the Play Store subscription management page for this product and
                    // package; a tap while offline does nothing.
                    if (deviceInfo.isOnline(context))
                    {
                        String url = "https://play.google.com/store/account/subscriptions" +
                                "?sku=" + getProductId() +
                                "&package=" + context.getPackageName();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        utils.launch(PersoBethe.this, intent);
                    }
                }
            });
        }

        // Back presses, including the toolbar home button routed through onOptionsItemSelected,
        // close the screen through utils.finishActivity instead of the default back handling.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                utils.finishActivity(PersoBethe.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public void onDestroy()
    {
        // The overlay is removed before the shared client is ended and cleared, so later methods
        // that check PrevalAltare.billingClient for null stop early.
        removeProgressOverlay();
        endBillingClient();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Sends the home button through the dispatcher so the same callback registered in
            // onCreate handles it.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each online resume asks the client for owned subscriptions; restorePurchases then
        // acknowledges any that are purchased but still unacknowledged.
        if (deviceInfo.isOnline(context))
        {
            if (PrevalAltare.billingClient != null)
            {
                PrevalAltare.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (result, purchaseList) -> restorePurchases(result, purchaseList));
                // onPurchaseAcknowledged sets this flag just before relaunching the screen; it is
                // cleared right after the dialog is shown so the dialog appears once, and only
                // while a billing client exists.
                if (PrevalAltare.vibrateEnabled)
                {
                    showThankYouDialog();
                    PrevalAltare.vibrateEnabled = false;
                }
            }
        }
        // Stored as an empty string on every resume, whether online or not.
        prefs.edit().putString("nzimSnakg", "").apply();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            WindowInsetsControllerCompat statusBar = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try
            {
                // Passing false selects light status bar icons; this runs on each focus gain and
                // any exception is ignored.
                statusBar.setAppearanceLightStatusBars(false);
            }
            catch (Exception ex)
            {
                // Ignore
            }
        }
    }

    private void startBillingConnection()
    {
        // Retries from failed setups and disconnects pass through these same guards, so they stop
        // after the tenth attempt or once setup has succeeded.
        if (PrevalAltare.billingClient == null || billingReady || retryCount > 10) return;
        retryCount++;
        PrevalAltare.billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // Response code 0 is the library's OK code; any other code retries the connection.
                if (billingResult.getResponseCode() == 0)
                {
                    // The button change is posted with runOnUiThread and skipped if the activity
                    // is finishing or destroyed by then.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!isFinishing() && !isDestroyed())
                            {
                                if (buyButton != null)
                                    buyButton.setEnabled(true);
                            }
                        }
                    });
                    // Marked ready before the product query, so a disconnect callback arriving
                    // later does not start a new connection.
                    billingReady = true;
                    queryProductDetails();
                }
                else
                    startBillingConnection();
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                startBillingConnection();
            }
        });
    }

    private void endBillingClient()
    {
        if (PrevalAltare.billingClient != null)
        {
            // Ends the connection and clears the shared field so a later screen builds a fresh
            // client.
            PrevalAltare.billingClient.endConnection();
            PrevalAltare.billingClient = null;
        }
    }

    private void showThankYouDialog()
    {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scrollView = (ScrollView) LayoutInflater.from(context).inflate(Layouts.dialog_thanks, null);
        Button closeButton = scrollView.findViewById(Ids.closebutton);
        if (closeButton != null)
        {
            closeButton.setBackgroundColor(accentColor);
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (dialog.isShowing()) dialog.dismiss();
                    // Closing the dialog also restarts the app through AppRestarter, using the
                    // application context.
                    AppRestarter.restart(PrevalAltare.getAppContext());
                }
            });
        }
        dialog.setContentView(scrollView);
        // Back presses and outside taps cannot close the dialog; only the close button does.
        dialog.setCancelable(false);
        // The dialog is shown only while the activity is not finishing.
        if (activity != null && !activity.isFinishing()) dialog.show();
    }

    private void queryProductDetails()
    {
        if (PrevalAltare.billingClient == null) return;
        // Requests details for exactly one product, the configured id as a "subs" subscription.
        ImmutableList productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("subs").build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        PrevalAltare.billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) ->
                onProductDetailsResponse(billingResult, productDetailsList));
    }

    private void onProductDetailsResponse(BillingResult billingResult,
                                          List productDetailsList)
    {
        for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList)
        {
            // Entries for other product ids are skipped, so only the configured subscription gets
            // a price and a click handler.
            if (!productDetails.getProductId().equals(productId)) continue;

            List planList = productDetails.getSubscriptionOfferDetails();
            // A matching product with no offers ends the whole loop, leaving the buy button
            // without a click handler.
            if (planList == null || planList.isEmpty()) break;

            if (productDetails.getSubscriptionOfferDetails().get(0) != null)
            {
                // Only the first offer's pricing phases are read. Each phase with a non-empty
                // price posts its own PriceUpdater, so with several phases the last non-empty one
                // is the price left on screen.
                List pricingList = ((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList();
                for (ProductDetails.PricingPhase pricing : (List<ProductDetails.PricingPhase>) pricingList)
                {
                    String formattedPrice = pricing.getFormattedPrice();
                    if (!formattedPrice.isEmpty())
                        runOnUiThread(new PriceUpdater(this, formattedPrice));
                }
            }

            // The handler keeps this ProductDetails, so the purchase flow uses the same offer list
            // whose price was shown.
            buyButton.setOnClickListener((view) ->
            {
                onBuyClicked(productDetails, view);
            });
        }
    }

    private void onBuyClicked(ProductDetails productDetails, View view)
    {
        // Offline taps are ignored entirely, so "removeAds" stays 1 and no flow starts.
        if (deviceInfo.isOnline(context))
        {
            prefsEditor.putInt("removeAds", 2).apply();
            launchPurchaseFlow(productDetails);
        }
    }

    private void launchPurchaseFlow(ProductDetails productDetails)
    {
        if (PrevalAltare.billingClient == null) return;

        // The overlay is added to the activity's content root so it covers the whole screen while
        // the purchase sheet loads.
        final ViewGroup activityRoot = findViewById(android.R.id.content);
        // Any earlier overlay is removed first so repeated taps do not stack overlays.
        removeProgressOverlay();
        progressOverlay = new RelativeLayout(context);
        progressOverlay.setBackgroundColor(ContextCompat.getColor(context, Colors.overlay));
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // A 120 by 120 px spinner centred in the full-screen overlay.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(120, 120);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            progressOverlay.addView(progressBar, layoutParams);
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            activityRoot.addView(progressOverlay);

        List planList = productDetails.getSubscriptionOfferDetails();
        // Subscriptions need an offer token for the flow, so an empty offer list stops here.
        if (planList == null || planList.isEmpty()) return;

        ImmutableList productParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken())
                .build());

        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productParamsList)
                .build();

        // The purchase sheet's outcome arrives later through the listener set in onCreate, which
        // is onPurchasesUpdated.
        PrevalAltare.billingClient.launchBillingFlow(activity, purchaseParams);
    }

    private void onPurchasesUpdated(BillingResult billingResult, List purchaseList)
    {
        // On OK with a list, every purchase is passed on for acknowledgement; any other code, and
        // OK with a null list, takes the error path.
        if (billingResult.getResponseCode() == 0 && purchaseList != null)
            for (Purchase purchase : (List<Purchase>) purchaseList)
                acknowledgeIfUnacknowledged(purchase);
        else
        {
            // Maps the response code to the matching BillingResponseCode constant name for
            // logging; for example 1 gives "USER_CANCELED".
            switch (billingResult.getResponseCode())
            {
                case -3:
                    statusMessage = "SERVICE_TIMEOUT";
                    break;
                case -2:
                    statusMessage = "FEATURE_NOT_SUPPORTED";
                    break;
                case -1:
                    statusMessage = "SERVICE_DISCONNECTED";
                    break;
                case 2:
                    statusMessage = "SERVICE_UNAVAILABLE";
                    break;
                case 3:
                    statusMessage = "BILLING_UNAVAILABLE";
                    break;
                case 4:
                    statusMessage = "ITEM_UNAVAILABLE";
                    break;
                case 5:
                    statusMessage = "DEVELOPER_ERROR";
                    break;
                case 6:
                    statusMessage = "ERROR";
                    break;
                case 7:
                    statusMessage = "ITEM_ALREADY_OWNED";
                    break;
                case 8:
                    statusMessage = "ITEM_NOT_OWNED";
                    break;
                case 12:
                    statusMessage = "NETWORK_ERROR";
                    break;
                case 1:
                    statusMessage = "USER_CANCELED";
                    break;
                default:
                    break;
            }

            if (tracker != null)
                tracker.logEvent("Subscription", "Result", "Error: " + statusMessage);

            // The overlay is removed and an error toast is shown for every non-OK result,
            // including a user cancelling the sheet.
            runOnUiThread(() -> dismissProgress());
            utils.showToast(getApplicationContext(), getResources().getString(Strings.purchase_error), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * State 1 is PURCHASED, so pending or unspecified purchases are skipped, and already
     * acknowledged ones are not sent again.
     */
    private void acknowledgeIfUnacknowledged(Purchase purchase)
    {
        // Acknowledge only if not already acknowledged
        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged())
            PrevalAltare.billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    result -> onAcknowledgeResult(purchase, result));
    }

    /**
     * Only an OK acknowledgement leads on to storing the purchase.
     */
    private void onAcknowledgeResult(Purchase purchase,
                                     BillingResult billingResult)
    {
        if (billingResult.getResponseCode() == 0)
            onPurchaseAcknowledged(purchase, billingResult);
    }

    /**
     * Used by restorePurchases. It goes straight to onPurchaseAcknowledged, which checks the
     * response code itself.
     */
    private void acknowledgePurchase(Purchase purchase)
    {
        if (purchase != null)
        {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            PrevalAltare.billingClient.acknowledgePurchase(params, result -> onPurchaseAcknowledged(purchase, result));
        }
    }

    private void onPurchaseAcknowledged(Purchase purchase,
                                        BillingResult billingResult)
    {
        if (billingResult.getResponseCode() != 0) return;

        // This local shadows the static productId and holds the purchase's first product, or stays
        // empty when the purchase lists none.
        String productId = "";
        List products = purchase.getProducts();
        if (!products.isEmpty())
            productId = (String) products.get(0);

        String purchaseToken = purchase.getPurchaseToken();
        String purchaseTime = String.valueOf(purchase.getPurchaseTime());
        String orderId = purchase.getOrderId();
        String originalJson = purchase.getOriginalJson();
        String purchaseState = String.valueOf(purchase.getPurchaseState());
        int isAutoRenewing = purchase.isAutoRenewing() ? 1 : 0;

        // Eight fields joined with '|' in a fixed order (device, product, token, time, order id,
        // JSON, state, auto-renew 1 or 0), then passed through utils.encode before storing.
        String purchaseInfo = deviceId + '|' + productId + '|' + purchaseToken + '|' +
                purchaseTime + '|' + orderId + '|' + originalJson + '|' +
                purchaseState + '|' + isAutoRenewing;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("purchaseInfo", utils.encode(purchaseInfo));
        editor.putBoolean("yaquiPensaba", true);
        editor.apply();
        PushMessagingService.update(context);

        if (tracker != null)
            tracker.logEvent("Subscription", "Result", "Success");

        // Set flag for thank-you dialog on resume
        PrevalAltare.vibrateEnabled = true;

        // Refresh UI safely
        if (!isFinishing() && !isDestroyed())
        {
            // The new instance reads "yaquiPensaba" as true and hides the buy button, and this
            // instance is finished right after.
            Intent intent = new Intent(PersoBethe.this, PersoBethe.class);
            utils.launch(PersoBethe.this, intent);
            utils.finishActivity(PersoBethe.this);
        }
    }

    private void restorePurchases(BillingResult billingResult,
                                  List purchaseList)
    {
        // Any non-OK result is ignored; each purchased, unacknowledged subscription in the list is
        // acknowledged.
        if (billingResult.getResponseCode() == 0)
        {
            for (Purchase purchase : (List<Purchase>) purchaseList)
            {
                if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged())
                    acknowledgePurchase(purchase); // Acknowledge restored purchase
            }
        }
    }

    private void removeProgressOverlay()
    {
        // The overlay is removed and the field cleared only when it is attached to a parent.
        if (progressOverlay != null && progressOverlay.getParent() != null)
        {
            ((ViewGroup) progressOverlay.getParent()).removeView(progressOverlay);
            progressOverlay = null;
        }
    }

    private void dismissProgress()
    {
        // Skips the overlay removal once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        removeProgressOverlay();
    }

    /**
     * Static accessor used by PriceUpdater to reach the price view.
     */
    static TextView getPriceText(PersoBethe o)
    {
        return o.priceText;
    }

    /**
     * Returns the id loaded in onCreate; it stays null until an onCreate has run.
     */
    static String getProductId()
    {
        return productId;
    }
}
