/*
 * Sells one subscription through the Play Billing library and shows its price and purchase state.
 * onCreate reads the product id and preference flags. When buying is allowed and the device is
 * online, it builds the billing client kept in the static PrevalAltare.billingClient.
 * connectBilling then retries startConnection until setup succeeds, and queryProductDetails fills
 * in the price and wires the subscribe button. A click launches the billing flow behind a loading
 * overlay; purchased, unacknowledged items from onPurchasesUpdated or from the onResume query are
 * acknowledged, and a successful acknowledgement stores encoded purchase info and restarts this
 * screen. onDestroy ends and clears the shared client.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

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
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.appbar.AppBarLayout;
import com.google.common.collect.ImmutableList;

import core.BaseActivity;
import common.Colors;
import common.Ids;
import common.Layouts;
import common.Strings;

import java.util.List;

import restart.AppRestarter;

public class XzjfdSephar extends BaseActivity {

  private TextView priceView;
  /**
   * Static, so it is shared by every instance. onCreate sets it from a string resource, and the
   * product query, the details filter and the manage-subscriptions link all read it.
   */
  private static String productId;
  /**
   * Editor kept from onCreate: "removeAds" is written as 1 there and as 2 when a purchase flow is
   * started.
   */
  private SharedPreferences.Editor prefsEditor;
  /**
   * Created in launchBillingFlow and set back to null by removeLoadingOverlay once it is detached
   * from its parent.
   */
  private RelativeLayout loadingOverlay;
  private TextView titleView;
  private Button subscribeButton;
  /**
   * Name of the last billing error code. A code the switch does not list leaves the previous
   * value, which starts as an empty string.
   */
  private String billingError = "";
  /**
   * Device id from onCreate; it becomes the first field of the stored purchase info.
   */
  private String userId;

  /**
   * Incremented before each startConnection while it is at most 10, so attempts run at values 1
   * through 10; after the tenth attempt it is 11 and no more attempts start.
   */
  private int retryCount = 1;


  /**
   * Set once setup succeeds. It stops every later connectBilling call, including the one made on
   * service disconnect.
   */
  private boolean productLoaded = false;

  /*** BILLING ***/


  /**
   * Called once a purchase from the purchase flow has been acknowledged.
   *
   * @param billingResult
   */


  private void onAcknowledgeResult(Purchase purchase, BillingResult billingResult) {
    // Only OK results are forwarded; a failed acknowledgement is dropped without a log or a
    // message.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      onPurchaseAcknowledged(purchase, billingResult);
    }
  }

  private void hideLoadingOverlay() {
    // Skips view work once the activity is finishing or destroyed.
    if (!isFinishing() && !isDestroyed()) {
      removeLoadingOverlay();

    }
  }


  /**
   * Receives an onPurchasesUpdated event
   *
   * @param billingResult
   * @param purchases
   */


  private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // An OK code with a null list also goes to the else branch. There no case matches OK, so
    // billingError keeps its earlier value.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

      for (Purchase purchase : purchases) {
        handlePurchase(purchase);
      }
    } else {
      // Handle any other error codes.
      switch (billingResult.getResponseCode()) {
        case BillingClient.BillingResponseCode.USER_CANCELED:
          billingError = "USER_CANCELED";
          break;
        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
          billingError = "SERVICE_UNAVAILABLE";
          break;
        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
          billingError = "BILLING_UNAVAILABLE";
          break;
        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
          billingError = "ITEM_UNAVAILABLE";
          break;
        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
          billingError = "DEVELOPER_ERROR";
          break;
        case BillingClient.BillingResponseCode.ERROR:
          billingError = "ERROR";
          break;
        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
          billingError = "ITEM_ALREADY_OWNED";
          break;
        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
          billingError = "ITEM_NOT_OWNED";
          break;

        case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
          billingError = "FEATURE_NOT_SUPPORTED";
          break;


        case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
          billingError = "SERVICE_DISCONNECTED";
          break;

        case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
          billingError = "SERVICE_TIMEOUT";
          break;

        case BillingClient.BillingResponseCode.NETWORK_ERROR:
          billingError = "NETWORK_ERROR";
          break;
      }

      // The error name is logged as "Error: " followed by billingError, for example "Error:
      // USER_CANCELED".
      if (analytics!=null){
        analytics.logEvent("Subscription","Result","Error: "+billingError);
      }

      // Removes the overlay that launchBillingFlow added, so a cancelled or failed flow does not
      // leave the spinner covering the screen.
      runOnUiThread(this::hideLoadingOverlay);

      helper.showToast(getApplicationContext(), getResources().getString(Strings.billingError),
              Toast.LENGTH_LONG, Gravity.CENTER);
    }


  }

  /**
   * Acknowledges restored purchases that are still pending acknowledgement.
   *
   * @param billingResult
   * @param purchases
   */


  private void onPurchasesRestored(BillingResult billingResult, List<Purchase> purchases) {
    // Pending or already acknowledged purchases are skipped, and the list is used without a null
    // check when the code is OK.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

      for (Purchase purchase : purchases) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          if (!purchase.isAcknowledged()) {
            acknowledgePurchase(purchase);
          }
        }
      }
    }
  }

  /**
   * Start a purchase flow
   *
   * @param productDetails
   * @param v
   */


  private void onSubscribeClicked(ProductDetails productDetails, View v) {
    // When offline the click does nothing and shows no message.
    if (device.isOnline(context)) {
      // Marks that a purchase flow was started; onCreate resets the value to 1.
      prefsEditor.putInt("removeAds", 2).apply();
      launchBillingFlow(productDetails);
    }
  }


  /**
   * The billing result code is not checked; only the details whose id equals productId are used,
   * priced from their first subscription offer.
   */
  private void onProductDetailsResult(BillingResult billingResult, List<ProductDetails> productDetailsList) {


    for (ProductDetails productDetails : productDetailsList) {

      if (!productDetails.getProductId().equals(productId)) {
        continue;
      }

      List<ProductDetails.SubscriptionOfferDetails> productList = productDetails.getSubscriptionOfferDetails();

      // With no offers the loop stops, and the subscribe button never gets a click listener.
      if (productList == null || productList.isEmpty()) {

        break;
      }
      if (productDetails.getSubscriptionOfferDetails().get(0) != null) {

        // Each pricing phase with a non-empty formatted price posts its own PriceUpdater in order.
        // With two phases, the second text overwrites the first, so the last non-empty phase stays
        // shown.
        for (ProductDetails.PricingPhase pricingPhases : productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList()) {

          String value = pricingPhases.getFormattedPrice();

          if (!value.isEmpty()) {
            runOnUiThread(new PriceUpdater(value));
          }

        }


      }


      // The listener captures these details, so a click launches the flow for the same product and
      // first offer whose price was displayed.
      subscribeButton.setOnClickListener(v -> onSubscribeClicked(productDetails, v));

    }

  }

  /**
   * Kill connection if exists
   */

  private void endBillingConnection() {


    // Nulling the static field makes every other billing call in this class skip its work until
    // onCreate builds a new client.
    if (PrevalAltare.billingClient != null) {
      PrevalAltare.billingClient.endConnection();
      PrevalAltare.billingClient = null;
    }
  }

  /**
   * Acknowledges a purchased, not yet acknowledged purchase.
   */


  private void handlePurchase(Purchase purchase) {
    // Purchase retrieved from the PurchasesUpdatedListener.
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      // Uses PrevalAltare.billingClient without a null check, unlike the other billing calls.
      if (!purchase.isAcknowledged()) {

        // The result goes through onAcknowledgeResult, which passes only OK codes on to
        // onPurchaseAcknowledged.
        PrevalAltare.billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                billingResult -> onAcknowledgeResult(purchase, billingResult)
        );

      }
    }
  }


  /**
   * Warn the user that the transaction has ended with success.
   */
  private void showSuccessDialog() {


      final Dialog dialog = new Dialog(context);

      // request a window without the title
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      // The inflated layout root is cast to ScrollView, so the layout must have one at its root.
      final View dialogView = ((ScrollView)
              LayoutInflater.from(context).inflate(Layouts.dialogSubscriptionSuccess, null));

      Button accept = dialogView.findViewById(Ids.acceptButton);

      accept.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (dialog.isShowing()) {

            dialog.dismiss();
          }

          // Restarts the app from its application context after the dialog closes.
          AppRestarter.restart(PrevalAltare.getAppContext().getApplicationContext());

        }
      });

      dialog.setContentView(dialogView);

      // Not cancelable, so back or an outside tap cannot close it; only the accept button does,
      // and that always restarts the app.
      dialog.setCancelable(false);

      // Display the dialog.

      if (this.hostActivity!=null && !this.hostActivity.isFinishing()){
        // Shown only while hostActivity is set and not finishing, which avoids showing a dialog on
        // a closing window.
        dialog.show();
      }


  }

  /***END BILLING***/

  private AppCompatActivity hostActivity;


  private void removeLoadingOverlay() {

    // Only an overlay attached to a parent is removed and cleared; calling it again, or with no
    // overlay, does nothing.
    if (loadingOverlay != null && loadingOverlay.getParent() != null) {
      ((ViewGroup) loadingOverlay.getParent()).removeView(loadingOverlay);
      loadingOverlay = null;
    }
  }


  /**
   * We start the Flow based on Object Details
   *
   * @param productDetails
   */
  private void launchBillingFlow(ProductDetails productDetails) {


    // Without a client nothing happens: no overlay is shown and no flow starts.
    if (PrevalAltare.billingClient != null) {


      final ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);

      //Delete First if already exist
      removeLoadingOverlay();

      // The overlay is a full RelativeLayout holding a large indeterminate spinner, added over
      // android.R.id.content to block the screen while the flow runs.
      loadingOverlay = new RelativeLayout(context);
      loadingOverlay.setBackgroundColor(ContextCompat.getColor(context, Colors.overlayBackground));


      ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
      progressBar.setLayoutParams(new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.FILL_PARENT)
      );

      progressBar.setIndeterminate(true);

      // These 120 by 120 pixel centered params replace the fill-parent params set above, because
      // addView with params applies them to the child.
      RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(120, 120);
      progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

      if (this.hostActivity!=null && !this.hostActivity.isFinishing() && !this.hostActivity.isDestroyed()){
        this.loadingOverlay.addView(progressBar, progressParams);
      }


      if (this.hostActivity!=null && !this.hostActivity.isFinishing() && !this.hostActivity.isDestroyed()){
        rootView.addView(this.loadingOverlay);
      }


      List<ProductDetails.SubscriptionOfferDetails> productDetailsOfferList = productDetails.getSubscriptionOfferDetails();

      // Validate offer results
      if (productDetailsOfferList == null || productDetailsOfferList.isEmpty()) {
        return; // prevent continue without valid offer
      }

      // Uses the first offer's token, the same offer whose pricing phases were shown as the price.
      ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
              ImmutableList.of(
                      BillingFlowParams.ProductDetailsParams.newBuilder()
                              .setProductDetails(productDetails)
                              .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                              .build()
              );

      BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
              .setProductDetailsParamsList(productDetailsParamsList).build();

     // The outcome does not come back here; it reaches onPurchasesUpdated, the listener given to
     // the client in onCreate.
     PrevalAltare.billingClient.launchBillingFlow(this.hostActivity, billingFlowParams);

    }
  }

  /**
   * Retries by calling itself from the listener callbacks, bounded by retryCount and stopped by
   * productLoaded; there is no delay between attempts.
   */
  private void connectBilling() {
    if (PrevalAltare.billingClient != null) {
      if (!productLoaded) {
        if (retryCount <= 10) {
          retryCount++;
          PrevalAltare.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

              if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                //Activas el boton magico
                runOnUiThread(new Runnable() {


                  @Override
                  public void run() {

                    // Enables the button on the UI thread; onCreate never disables it on this
                    // path, so the call mainly matters if the layout starts it disabled.
                    if (!isFinishing() && !isDestroyed()) {
                      subscribeButton.setEnabled(true);
                    }

                  }
                });

                // Set before the query, so a disconnect after this point does not trigger a
                // reconnect.
                productLoaded = true;
                queryProductDetails();
              } else {


                // Any non-OK setup result retries at once, using up one of the ten attempts.
                connectBilling();
              }
            }

            @Override
            public void onBillingServiceDisconnected() {

              connectBilling();
            }
          });


        }
      }
    }


  }

  private void queryProductDetails() {
    if (PrevalAltare.billingClient != null) {

      // Asks for exactly one product, productId, as a subscription.
      ImmutableList<QueryProductDetailsParams.Product> productList =
              ImmutableList.of(
                      QueryProductDetailsParams.Product.newBuilder()
                              .setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build()
              );


      QueryProductDetailsParams params =
              QueryProductDetailsParams.newBuilder()
                      .setProductList(productList)
                      .build();

      PrevalAltare.billingClient.queryProductDetailsAsync(params, this::onProductDetailsResult);
    }
  }

  /**
   * Used for purchases found on resume; a null purchase is ignored, and the client is used without
   * a null check.
   */
  private void acknowledgePurchase(Purchase purchase) {
    if (purchase != null) {
      AcknowledgePurchaseParams acknowledgePurchaseParams =
              AcknowledgePurchaseParams.newBuilder()
                      .setPurchaseToken(purchase.getPurchaseToken())
                      .build();
      PrevalAltare.billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
        // Handle acknowledgement response
        onPurchaseAcknowledged(purchase, billingResult);
      });
    }
  }

  private void onPurchaseAcknowledged(Purchase purchase, BillingResult billingResult) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      // Save purchaseInfo to SharedPreferences

      // Extract purchase details

      List<String> products = purchase.getProducts();

      // This local variable hides the static productId field; it takes the purchase's first
      // product, or an empty string when the list is empty.
      String productId = "";

      if (!products.isEmpty()) {
        productId = products.get(0);
      } else {
        productId = "";
      }

      String purchaseToken = purchase.getPurchaseToken();
      String purchaseTime = String.valueOf(purchase.getPurchaseTime());
      String orderId = purchase.getOrderId();
      String packageName = purchase.getPackageName();
      String purchaseState = String.valueOf(purchase.getPurchaseState());

      boolean isAcknowledged = purchase.isAutoRenewing();


      // Eight pipe-separated fields: userId, product, token, purchase time in milliseconds, order
      // id, package name, numeric purchase state, and 1 or 0 from isAutoRenewing.
      String purchaseInfo = userId + "|" + productId + "|" + purchaseToken + "|" + purchaseTime + "|" + orderId + "|" + packageName + "|" + purchaseState + "|" + (isAcknowledged ? 1 : 0);


      // Save purchaseInfo to SharedPreferences
      SharedPreferences.Editor editor = prefs.edit();
      // Stored only in the form helper.encode returns, never as plain text.
      editor.putString("purchaseInfo", helper.encode(purchaseInfo));
      // onCreate reads this flag as statusUser and hides the subscribe button on later visits.
      editor.putBoolean("jextiendMenospr", true); // Update subscription status
      editor.apply();



      PushMessagingService.update(context);

      if (analytics!=null){
          analytics.logEvent("Subscription","Result","Success");
      }

        // onResume reads this static flag to show the success dialog once and then clears it.
        PrevalAltare.vibrateEnabled = true;

      if (!isFinishing() && !isDestroyed()) {


        // Start the activity again with a fade animation
        Intent intent = new Intent(this, XzjfdSephar.class);
        // Sets the fade transition, then launches a new instance of this activity and finishes the
        // current one.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        helper.launch(this, intent);

        helper.finishActivity(this);

      }

    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    /* Set the EdgeToEdge mode */

    // Allow the content to draw behind the system bars
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);


    // Control whether you want dark or light text/icons in the status bar
    WindowInsetsControllerCompat windowInsetsController =
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());


    // For a dark background, set false so the system icons are white.
    windowInsetsController.setAppearanceLightStatusBars(false);





    // The window is set to draw edge to edge before the layout is inflated; the inset listeners
    // below pad the views.
    setContentView(Layouts.activitySubscription);


    priceView = findViewById(Ids.priceText);

    // Placeholder price shown until PriceUpdater posts the formatted price from the store.
    priceView.setText(helper.formatString(context, Strings.priceFormat, "1 USD"));


    Toolbar myToolbar = findViewById(Ids.toolbar);
    setSupportActionBar(myToolbar);
    ActionBar ab = getSupportActionBar();


    if (ab != null) {

      // The custom title view is looked up only when an action bar exists; otherwise titleView
      // stays null and the title is skipped.
      titleView = findViewById(Ids.toolbarTitle);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayShowHomeEnabled(true);
      ab.setDisplayShowTitleEnabled(false);

    }
    if (titleView != null) {
      titleView.setText(context.getResources().getString(Strings.subscriptionTitle));

    }


    // ATTACH HOST ACTIVITY

    this.hostActivity = this;

    if (analytics != null) {
      analytics.logScreen(this, "Subscription");

    }
    CoordinatorLayout coordinatorLayout = findViewById(Ids.coordinatorLayout);
    AppBarLayout appBarLayout = findViewById(Ids.appBar);

    if (coordinatorLayout != null) {

      ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (v, insets) -> {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets displayCutouts = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        // Side padding takes the larger of system bar and cutout insets; for example, a bar inset
        // of 0 with a cutout inset of 80 gives 80. Top and bottom padding are left unchanged.
        int leftPadding = Math.max(systemBars.left, displayCutouts.left);
        int rightPadding = Math.max(systemBars.right, displayCutouts.right);
        v.setPadding(leftPadding, v.getPaddingTop(), rightPadding, v.getPaddingBottom());
        return insets;
      });


    }

    if (appBarLayout != null) {

      ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        // Only the top padding changes, set to the status bar height so the toolbar sits below it.
        v.setPadding(v.getPaddingLeft(), statusBars.top, v.getPaddingRight(), v.getPaddingBottom());
        return insets;
      });

    }


    // An empty resource value turns off purchasing through the check below.
    productId = context.getResources().getString(Strings.subscriptionProductId);

    boolean statusUser = prefs.getBoolean("jextiendMenospr", false);
    // A missing "canbuy" key defaults to 1, so buying is allowed unless 0 was stored.
    boolean canbuy = (prefs.getInt("canbuy", 0x00000001) != 0);

    userId = device.getDeviceId(context);


    prefsEditor = prefs.edit();
    prefsEditor.putInt("removeAds", 1).apply();


    subscribeButton = findViewById(Ids.subscribeButton);


    // Subscribed users, users blocked by canbuy, or an empty product id get a hidden button, and
    // no billing client is built.
    if (statusUser || (!canbuy) || productId.isEmpty()) {
      if (subscribeButton != null) {
        subscribeButton.setEnabled(false);
        subscribeButton.setVisibility(View.GONE);
      }


    } else {



      // When offline no client is built; later null checks then skip the purchase query on resume
      // and the billing flow.
      if (device.isOnline(context)) {


        helper.prepare(context);

        // Built with the app context and kept in a static field. The purchases listener points
        // back to this instance until onDestroy ends the connection.
        PrevalAltare.billingClient = BillingClient.newBuilder(PrevalAltare.getAppContext())
                .enablePendingPurchases()
                .setListener(this::onPurchasesUpdated).build();

        connectBilling();
      }


    }

    TextView manageSubs = findViewById(Ids.manageSubscriptions);
    manageSubs.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the store's subscription management page for productId and this package, only when
        // online.
        if (device.isOnline(context)) {

          Intent intent = new Intent(
                  Intent.ACTION_VIEW,
                  Uri.parse(
                          "https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + context.getPackageName()));
          helper.launch(XzjfdSephar.this, intent);
        }
      }
    });


    OnBackPressedCallback callback = new OnBackPressedCallback(
            true /* enabled by default */) {
      @Override
      public void handleOnBackPressed() {
        // Back closes this screen through helper.finishActivity instead of the default handling.
        helper.finishActivity(XzjfdSephar.this);
      }
    };
    getOnBackPressedDispatcher().addCallback(this, callback);


  }

  @Override
  public void onDestroy() {


    // The overlay is removed first, then the shared billing client is ended and set to null.
    removeLoadingOverlay();
    //Finish communication with Google
    endBillingConnection();
    super.onDestroy();

  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Check if the clicked menu item is the Back button (R.id.home)
    if (item.getItemId() == android.R.id.home) {

      // The toolbar's home button closes the screen the same way as back.
      helper.finishActivity(this);


      return true; // Return true to indicate that the event has been handled.
    }

    // For other menu items, just return super.onOptionsItemSelected(item) to handle them normally.
    return super.onOptionsItemSelected(item);
  }





  @Override
  public void onPause() {

    super.onPause();

  }

  @Override
  public void onResume() {
    super.onResume();

    if (device.isOnline(context)) {

      if (PrevalAltare.billingClient != null) {
        // Query for existing purchases to check for a successful purchase
        PrevalAltare.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                this::onPurchasesRestored
        );
        // Shows the success dialog once after an acknowledgement and clears the flag; this only
        // happens while a client is still set.
        if (PrevalAltare.vibrateEnabled) {
          showSuccessDialog();

          PrevalAltare.vibrateEnabled = false;
        }

      }


    }
    // Cleared to an empty string on every resume, online or not.
    prefs.edit().putString("mterroreCaeran", "").apply();

  }

  @Override
  public void onStop() {

    super.onStop();
  }

  /**
   * Carries one formatted price onto the UI thread and writes it into priceView through the price
   * format string, unless the activity is finishing or destroyed.
   */
  private class PriceUpdater implements Runnable {

    private final String price;

    PriceUpdater(String price) {
      this.price = price;
    }

    @Override
    public void run() {
      if (!isFinishing() && !isDestroyed()) {

        priceView.setText(helper.formatString(context, Strings.priceFormat, this.price));
      }
    }
  }


}
