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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.dejasentorno.EjecutaHorvp;

import com.android.billingclient.api.BillingClient;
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

import h3.h_2;

import java.util.List;

import p0.e1_2;
import p0.k1_2;
import p0.n1_2;
import p0.q0_2;

import restart.AppRestarter;

public class PersoBethe extends BaseActivity
{
    private AppCompatActivity activity;
    private static String productId;
    private String statusMessage = "";
    private int retryCount = 1;
    private boolean billingReady = false;
    private TextView priceText;
    private Button buyButton;
    private TextView titleText;
    private RelativeLayout progressOverlay;
    private SharedPreferences.Editor prefsEditor;
    private String deviceId;
    private int accentColor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        e1_2.b(getWindow(), false);
        setContentView(Layouts.activity_subscription);

        // Get dynamic colors
        accentColor = utils.getStoredColor(this, "htocanNaciese");
        int textColor = utils.getStoredColor(this, "wpuedanDenar");

        // Setup views
        buyButton = findViewById(Ids.buybutton);
        TextView termsText = findViewById(Ids.terms_text);
        if (termsText != null) {
            termsText.setTextColor(accentColor);
        }

        if (buyButton != null)
            buyButton.setBackgroundTintList(ColorStateList.valueOf(accentColor));

        priceText = findViewById(Ids.precio);
        String defaultPrice = utils.formatString(context, Strings.price_template, "1 USD");
        priceText.setText(defaultPrice);

        // Setup toolbar
        Toolbar toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = K0();
        if (actionBar != null)
        {
            titleText = findViewById(Ids.titulo);
            actionBar.s(true);
            actionBar.t(true);
            actionBar.u(false);
        }
        if (titleText != null)
            titleText.setText(context.getResources().getString(Strings.removeads));

        activity = this;
        if (tracker != null)
            tracker.logScreen(this, "Subscription");

        CoordinatorLayout container = (CoordinatorLayout) findViewById(Ids.mycontainer);
        AppBarLayout appBar = (AppBarLayout) findViewById(Ids.appbar);

        if (container != null)
        {
            // 1. Apply Horizontal padding to the main container
            // This ensures the whole layout is pushed away from the notch/camera side
            q0_2.r0(container, (v, insets) -> {
                f0.b_2 bars = insets.g(k1_2.s_2.e());
                f0.b_2 cutout = insets.g(k1_2.s_2.a());

                // Get the max horizontal inset (handles both rotation directions)
                int leftInset = Math.max(bars.a, cutout.a);
                int rightInset = Math.max(bars.c, cutout.c);

                v.setPadding(leftInset, v.getPaddingTop(), rightInset, v.getPaddingBottom());
                return insets;
            });
        }

        // 2. Status Bar color and Top Padding for AppBar
        if (appBar != null)
        {
            utils.styleAppBar(appBar, accentColor, textColor);
            q0_2.r0(appBar, (v, insets) -> {
                f0.b_2 bars = insets.g(k1_2.s_2.f());
                v.setPadding(v.getPaddingLeft(), bars.b, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        productId = context.getResources().getString(Strings.product_id);

        // Check if purchase exists
        boolean hasPurchased = prefs.getBoolean("yaquiPensaba", false);

        // Read whether buying is allowed (defaults to 1 if not found)
        int lastAdStatus = prefs.getInt("canbuy", 1);

        // Convert to boolean (0 = false, anything else = true)
        boolean lastStatus = (lastAdStatus != 0);
        deviceId = deviceInfo.getDeviceId(context);
        prefsEditor = prefs.edit();
        prefsEditor.putInt("removeAds", 1).apply();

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
            if (deviceInfo.isOnline(context))
            {
                utils.prepare(context);
                PrevalAltare.billingClient = BillingClient.newBuilder(PrevalAltare.getAppContext()).b()
                        .d((result, purchases) -> onPurchasesUpdated(result, purchases)).a();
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

        d.q0_2 onBackPressedCallback = new d.q0_2(true)
        {
            @Override
            public void d()
            {
                utils.finishScreen(PersoBethe.this);
            }
        };
        b().f(this, onBackPressedCallback);
    }

    @Override
    public void onDestroy()
    {
        removeProgressOverlay();
        endBillingClient();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            b().k();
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

        if (deviceInfo.isOnline(context))
        {
            if (PrevalAltare.billingClient != null)
            {
                PrevalAltare.billingClient.queryPurchasesAsync(h_2.a().b("subs").a(), (result, purchaseList) -> restorePurchases(result, purchaseList));
                if (PrevalAltare.vibrateEnabled)
                {
                    showThankYouDialog();
                    PrevalAltare.vibrateEnabled = false;
                }
            }
        }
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
            n1_2 statusBar = new n1_2(getWindow(), getWindow().getDecorView());
            try
            {
                statusBar.d(false);
            }
            catch (Exception ex)
            {
                // Ignore
            }
        }
    }

    private void startBillingConnection()
    {
        if (PrevalAltare.billingClient == null || billingReady || retryCount > 10) return;
        retryCount++;
        PrevalAltare.billingClient.startConnection(new h3.c_2()
        {
            @Override
            public void a(BillingResult billingResult)
            {
                if (billingResult.b() == 0)
                {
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
                    billingReady = true;
                    queryProductDetails();
                }
                else
                    startBillingConnection();
            }

            @Override
            public void b()
            {
                startBillingConnection();
            }
        });
    }

    private void endBillingClient()
    {
        if (PrevalAltare.billingClient != null)
        {
            PrevalAltare.billingClient.b();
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
                    AppRestarter.restart(PrevalAltare.getAppContext());
                }
            });
        }
        dialog.setContentView(scrollView);
        dialog.setCancelable(false);
        if (activity != null && !activity.isFinishing()) dialog.show();
    }

    private void queryProductDetails()
    {
        if (PrevalAltare.billingClient == null) return;
        ImmutableList productList = ImmutableList.of(QueryProductDetailsParams.Product.a().b(productId).c("subs").a());
        QueryProductDetailsParams params = QueryProductDetailsParams.a().b(productList).a();
        PrevalAltare.billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) ->
                onProductDetailsResponse(billingResult, productDetailsList));
    }

    private void onProductDetailsResponse(BillingResult billingResult,
                                          List productDetailsList)
    {
        for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList)
        {
            if (!productDetails.b().equals(productId)) continue;

            List planList = productDetails.d();
            if (planList == null || planList.isEmpty()) break;

            if (productDetails.d().get(0) != null)
            {
                List pricingList = ((ProductDetails.SubscriptionOfferDetails) productDetails.d().get(0)).b().a();
                for (ProductDetails.PricingPhase pricing : (List<ProductDetails.PricingPhase>) pricingList)
                {
                    String formattedPrice = pricing.a();
                    if (!formattedPrice.isEmpty())
                        runOnUiThread(new PriceUpdater(this, formattedPrice));
                }
            }

            buyButton.setOnClickListener((view) ->
            {
                onBuyClicked(productDetails, view);
            });
        }
    }

    private void onBuyClicked(ProductDetails productDetails, View view)
    {
        if (deviceInfo.isOnline(context))
        {
            prefsEditor.putInt("removeAds", 2).apply();
            launchPurchaseFlow(productDetails);
        }
    }

    private void launchPurchaseFlow(ProductDetails productDetails)
    {
        if (PrevalAltare.billingClient == null) return;

        final ViewGroup activityRoot = (ViewGroup) findViewById(android.R.id.content);
        removeProgressOverlay();
        progressOverlay = new RelativeLayout(context);
        progressOverlay.setBackgroundColor(d0.a_2.d(context, Colors.overlay));
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams cl_params = new RelativeLayout.LayoutParams(120, 120);
        cl_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            progressOverlay.addView(progressBar, cl_params);
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            activityRoot.addView(progressOverlay);

        List planList = productDetails.d();
        if (planList == null || planList.isEmpty()) return;

        ImmutableList productParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.a()
                .c(productDetails)
                .b(((ProductDetails.SubscriptionOfferDetails) productDetails.d().get(0)).a())
                .a());

        BillingFlowParams purchaseParams = BillingFlowParams.a()
                .b(productParamsList)
                .a();

        PrevalAltare.billingClient.launchBillingFlow(activity, purchaseParams);
    }

    private void onPurchasesUpdated(BillingResult billingResult, List purchaseList)
    {
        if (billingResult.b() == 0 && purchaseList != null)
            for (Purchase purchase : (List<Purchase>) purchaseList)
                acknowledgeIfUnacknowledged(purchase);
        else
        {
            switch (billingResult.b())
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

            runOnUiThread(() -> dismissProgress());
            utils.showToast(getApplicationContext(), getResources().getString(Strings.purchase_error), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    private void acknowledgeIfUnacknowledged(Purchase purchase)
    {
        // Acknowledge only if not already acknowledged
        if (purchase.d() == 1 && !purchase.h())
            PrevalAltare.billingClient.acknowledgePurchase(h3.a_2.b().b(purchase.f()).a(),
                    result -> onAcknowledgeResult(purchase, result));
    }

    private void onAcknowledgeResult(Purchase purchase,
                                     BillingResult billingResult)
    {
        if (billingResult.b() == 0)
            acknowledgePurchase(purchase); // Acknowledged
    }

    private void acknowledgePurchase(Purchase purchase)
    {
        if (purchase != null)
        {
            h3.a_2 params = h3.a_2.b().b(purchase.f()).a();
            PrevalAltare.billingClient.acknowledgePurchase(params, result -> onPurchaseAcknowledged(purchase, result));
        }
    }

    private void onPurchaseAcknowledged(Purchase purchase,
                                        BillingResult billingResult)
    {
        if (billingResult.b() != 0) return;

        String productId = "";
        List products = purchase.c();
        if (!products.isEmpty())
            productId = (String) products.get(0);

        String purchaseToken = purchase.f();
        String purchaseTime = String.valueOf(purchase.e());
        String orderId = purchase.g();
        String originalJson = purchase.a();
        String purchaseState = String.valueOf(purchase.d());
        int isAutoRenewing = purchase.i() ? 1 : 0;

        String purchaseInfo = deviceId + '|' + productId + '|' + purchaseToken + '|' +
                purchaseTime + '|' + orderId + '|' + originalJson + '|' +
                purchaseState + '|' + isAutoRenewing;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("purchaseInfo", utils.encode(purchaseInfo));
        editor.putBoolean("yaquiPensaba", true);
        editor.apply();
        EjecutaHorvp.update(context);

        if (tracker != null)
            tracker.logEvent("Subscription", "Result", "Success");

        // Set flag for thank-you dialog on resume
        PrevalAltare.vibrateEnabled = true;

        // Refresh UI safely
        if (!isFinishing() && !isDestroyed())
        {
            Intent intent = new Intent(PersoBethe.this, PersoBethe.class);
            utils.launch(PersoBethe.this, intent);
            utils.finishScreen(PersoBethe.this);
        }
    }

    private void restorePurchases(BillingResult billingResult,
                                  List purchaseList)
    {
        if (billingResult.b() == 0)
        {
            for (Purchase purchase : (List<Purchase>) purchaseList)
            {
                if (purchase.d() == 1 && !purchase.h())
                    acknowledgePurchase(purchase); // Acknowledge restored purchase
            }
        }
    }

    private void removeProgressOverlay()
    {
        if (progressOverlay != null && progressOverlay.getParent() != null)
        {
            ((ViewGroup) progressOverlay.getParent()).removeView(progressOverlay);
            progressOverlay = null;
        }
    }

    private void dismissProgress()
    {
        if (isFinishing() || isDestroyed()) return;
        removeProgressOverlay();
    }

    static TextView getPriceText(PersoBethe o)
    {
        return o.priceText;
    }

    static String getProductId()
    {
        return productId;
    }
}
