/*
 * Drives the remove-ads subscription screens of both activity sets through Robolectric. Each test
 * opens a screen, idles the main looper so posted work runs, and then checks the views, the
 * premium flags in the "oqueriaEnsenar" preferences, and the intents the screen starts. A purchase
 * reaches a screen only through completePurchase on the static PrevalAltare.billingClient, which
 * exists only after the screen has set it up and the buy click has run. TestRealms.reset before
 * each test, and clearing the static billing fields after it, keep one test's client and flags
 * from reaching the next.
 */
package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import biblia.de.estudio.reina.valera.kqidjoab.PersoBethe;
import biblia.de.estudio.reina.valera.sepamoshjcv.XzjfdSephar;

import com.android.billingclient.api.Purchase;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The remove-ads subscription screens of both sets, on the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The screens store their premium flags and purchase details in this preferences file, so the
     * tests read and seed them here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE);

    @Before
    public void forgetEarlierTests() throws Exception {
        TestRealms.reset();
    }

    @After
    public void forgetBilling() {
        // Both fields are static on PrevalAltare. Without this reset the next test would start
        // with this test's client, and the paid-user tests, which expect it to stay null, would
        // fail.
        PrevalAltare.billingClient = null;
        PrevalAltare.vibrateEnabled = false;
    }

    @Test
    public void kqidjoab_showsPrice_andOnlyAPurchaseHandedByTheTestStoresPremium() throws Exception {
        buyThroughTheScreen(PersoBethe.class, "yaquiPensaba");
        ((PrevalAltare) app).onCreate(); // the restart: the Application starts again on the stored flag
        assertTrue(PrevalAltare.isOptedOut());
    }

    @Test
    public void sepamoshjcv_showsPrice_andOnlyAPurchaseHandedByTheTestStoresPremium() throws Exception {
        // This set stores its premium flag under its own key, so the same helper is called with
        // that key.
        buyThroughTheScreen(XzjfdSephar.class, "jextiendMenospr");
    }

    @Test
    public void aPendingPurchaseStoresNoPremium() throws Exception {
        Activity screen = open(PersoBethe.class).get();
        screen.findViewById(R.id.buy_button).performClick();
        // The click has to run and the looper has to be idled before billingClient is set and
        // ready to receive a purchase.
        idle();
        // The billing library reports purchaseState 4 as a pending purchase. Such a purchase must
        // neither store the premium flag nor close the screen.
        PrevalAltare.billingClient.completePurchase(new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\""
                + app.getString(R.string.id_producto_sus) + "\",\"purchaseState\":4,\"purchaseToken\":\"token-2\","
                + "\"acknowledged\":false}", ""));
        idle();
        assertFalse(prefs.getBoolean("yaquiPensaba", false));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void kqidjoab_userWhoPaidSeesNoBuy() {
        // commit writes synchronously, so the flag is already set when the screen reads it while
        // it is being built.
        prefs.edit().putBoolean("yaquiPensaba", true).commit();
        Activity screen = open(PersoBethe.class).get();
        assertEquals(View.GONE, screen.findViewById(R.id.buy_button).getVisibility());
        // A screen opened for a user who has already paid hides the buy button and never creates a
        // billing client.
        assertNull(PrevalAltare.billingClient);
    }

    @Test
    public void sepamoshjcv_userWhoPaidSeesNoSubscribe() {
        prefs.edit().putBoolean("jextiendMenospr", true).commit();
        Activity screen = open(XzjfdSephar.class).get();
        assertEquals(View.GONE, screen.findViewById(R.id.buy_button).getVisibility());
        assertNull(PrevalAltare.billingClient);
    }

    @Test
    public void manageSubscriptionsOpensThePlayPage() {
        Activity screen = open(XzjfdSephar.class).get();
        // On this set the restore button manages the subscription instead of restoring it. The
        // started ACTION_VIEW intent opens the store's subscriptions page, and its query names the
        // subscription product id and this package.
        screen.findViewById(R.id.restore_button).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=" + app.getString(R.string.id_producto_sus)
                + "&package=" + app.getPackageName(), page.getDataString());
    }

    @Test
    public void thanksDialogRestartsTheAppFromItsOwnSplash() throws Exception {
        // The component name need not exist. The test only checks that the restart reuses whatever
        // base intent the app's task reports.
        Intent splash = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, "x.Splash"));
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = splash;
        ActivityManager.AppTask appTask = ShadowAppTask.newInstance();
        ((ShadowAppTask) org.robolectric.shadow.api.Shadow.extract(appTask)).setTaskInfo(task);
        // Robolectric's ActivityManager is given exactly one app task, so the thanks dialog finds
        // that task's base intent when it restarts the app.
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(appTask));
        Activity relaunched = buyThroughTheScreen(PersoBethe.class, "yaquiPensaba");

        // The completed purchase shows a thanks dialog on the relaunched screen. Closing that
        // dialog must start the task's base component with FLAG_ACTIVITY_CLEAR_TASK and kill this
        // process.
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        thanks.findViewById(R.id.close_button).performClick();
        Intent restart = shadowOf(relaunched).getNextStartedActivity();
        assertEquals(splash.getComponent(), restart.getComponent());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Opens the screen, buys, and returns the screen it relaunched (already paid). */
    private Activity buyThroughTheScreen(Class<? extends Activity> type, String premiumKey) throws Exception {
        ActivityController<? extends Activity> controller = open(type);
        Activity screen = controller.get();
        TextView price = screen.findViewById(R.id.price_text);
        // The screen fills price_template with the price it received for the product. It must read
        // exactly as the template filled with "1,99 US$".
        assertEquals(app.getString(R.string.price_template, "1,99 US$"), price.getText().toString());

        View buy = screen.findViewById(R.id.buy_button);
        assertTrue(buy.isEnabled());
        buy.performClick();
        idle();
        // The click alone only starts the purchase flow. Nothing is stored and the screen stays
        // open until a purchase is completed.
        assertFalse(prefs.getBoolean(premiumKey, false));
        assertFalse(screen.isFinishing());

        // purchaseState 0, unacknowledged and auto-renewing, is a completed purchase. After
        // idling, the screen must store the premium flag and purchaseInfo, then finish.
        PrevalAltare.billingClient.completePurchase(new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\""
                + app.getPackageName() + "\",\"productId\":\"" + app.getString(R.string.id_producto_sus)
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token-1\","
                + "\"acknowledged\":false,\"autoRenewing\":true}", ""));
        idle();
        assertTrue(prefs.getBoolean(premiumKey, false));
        assertNotNull(prefs.getString("purchaseInfo", null));
        assertTrue(screen.isFinishing());

        // On a completed purchase the screen relaunches its own class. Building that intent into a
        // new activity shows the already-paid state, with the buy button gone.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        Activity relaunched = Robolectric.buildActivity(type, next).setup().get();
        idle();
        assertEquals(View.GONE, relaunched.findViewById(R.id.buy_button).getVisibility());
        // The first screen is destroyed, and the relaunched one is returned so callers can inspect
        // the intents it starts and the dialog it shows.
        controller.destroy();
        return relaunched;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // setup runs the whole create, start and resume sequence, and the idle lets any work the
        // screen posted during it run before the test looks.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
