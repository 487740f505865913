/*
 * Main screen: shows the books in a grid split over three tabs, restores the last tab and book
 * from preferences, and routes menu items, searches and pending screen requests to other
 * activities. Book lists load on a single background thread and come back to the UI thread, where
 * a new BookAdapter replaces the grid's adapter and scrollToBook moves to the current book. A
 * scheduled executor runs delayed analytics, ad and consent work. The package's listener classes
 * reach private state only through the static helpers at the end, and onDestroy shuts both
 * executors and cancels queued work.
 */
package biblia.de.estudio.reina.valera;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import biblia.de.estudio.reina.valera.sepamoshjcv.AbrieVienen;
import biblia.de.estudio.reina.valera.sepamoshjcv.AcostoCspwd;
import biblia.de.estudio.reina.valera.sepamoshjcv.AquestBichr;
import biblia.de.estudio.reina.valera.sepamoshjcv.CieloCorrien;
import biblia.de.estudio.reina.valera.sepamoshjcv.DelitGabao;
import biblia.de.estudio.reina.valera.sepamoshjcv.EfesoCuaren;
import biblia.de.estudio.reina.valera.sepamoshjcv.GentiAtemori;
import biblia.de.estudio.reina.valera.sepamoshjcv.LibradoReban;
import biblia.de.estudio.reina.valera.sepamoshjcv.TreintaRaices;
import biblia.de.estudio.reina.valera.sepamoshjcv.XzjfdSephar;

import com.google.android.material.appbar.AppBarLayout;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import core.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ads.AdConfig;
import ads.AdInitializer;
import ads.AdManager;
import ads.AdPresenter;
import ads.AdRequester;
import ads.PromoLoader;

import adapter.BookAdapter;

import model.BookInfo;

import support.ConsentChecker;
import support.ConsentForm;
import support.NativeAdCache;
import support.OpenAdCache;

public class LiberSinago extends BaseActivity 
{
	/**
	 * Main-looper handler shared with the exit dialog listeners; it runs the delayed
	 * AdDelayRunnable kept in pendingDialogCheck.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so tab loads and openScreen run one at a time in the order they were
     * queued; the tab methods stop queuing once onDestroy has shut it down.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the delayed analytics, ad-request, consent-form and promo tasks; shutdownNow in
     * onDestroy drops any that have not started.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Current book number, counted from 1 so that book 1 sits at grid position 0 in the first tab;
     * the default 0 gives scroll position -1, which scrollToBook ignores.
     */
    private int bookIndex; 
    /**
     * Chapter count of the last tapped book, sent as ChapQuant by BookItemClickListener.
     */
    private int chapterCount;
    /**
     * A value of 2 retitles the menuCambiarCRG item with modo_dia; the value is also handed to
     * switchMode.
     */
    private int modType;
    /**
     * Static, so getColumnCount needs no instance; set in onCreate from R.string.tablet_columns
     * and used as the book-number offset for the vcalumnAnduvi tab.
     */
    private static int columnCount;
    private boolean premium;
    private boolean noBanner;
    /**
     * Keeps reportFullyDrawn to at most one call per activity instance.
     */
    private boolean reportedDrawn = false;
    private BookAdapter bookAdapter;
    /**
     * Set to this in onCreate; a null value stops the exit dialog from being built.
     */
    private AppCompatActivity host;
    private AdManager adManager;
    private GridView gridView;
    /**
     * Tab key that switchTab and onResume branch on; the showXTab methods set it to
     * ktropiecCupiera, kcontenBwjfz or vcalumnAnduvi.
     */
    private String currentTab;
    private TextView tabPrimary;
    private TextView tabSecondary;
    private TextView tabTertiary;
    /**
     * Screen name to open on resume, from the mterroreCaeran preference or saved state; onResume
     * clears it and passes it to openScreen.
     */
    private String pendingScreen;
    /**
     * Replaced by the uvalenJuvqf extra only when that extra is present and non-empty.
     */
    private String launchSource = "ntrajerSoseg";
    /**
     * One editor kept for the activity's life and shared with the tab and book listeners; each
     * writer calls apply itself.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Delayed ad task of the exit dialog, or null when none is queued.
     */
    private Runnable pendingDialogCheck = null;
    private AdPresenter adSlot;
    private PromoLoader promoLoader;
    private AdConfig adConfig;
    /** The base activity's helper, under the name this screen and its listeners use. */
    final util.UiHelper util = utils;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		// Configurar la ventana
		Window win = getWindow();
    	// Content is drawn behind the system bars, so the inset listeners below pad the
    	// coordinator, grid and app bar by hand.
    	WindowCompat.setDecorFitsSystemWindows(win, false);
    	final WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
    	// false keeps the status-bar icons light.
    	insetsController.setAppearanceLightStatusBars(false);
		
		setContentView(R.layout.activity_main);
		host = this;
			
		// The bshfiuXwmg flag is consumed once: it is cleared and the PrevalAltare restart and
		// refresh flags are reset.
		if (prefs.getBoolean("bshfiuXwmg", false)) 
		{
		    prefs.edit().putBoolean("bshfiuXwmg", false).apply();
		    PrevalAltare.pendingRestart = false;
		    PrevalAltare.pendingRefresh = false; 
		}
		
		// Without reading mode the screen hands over to AcostoCspwd and closes; the return skips
		// the rest of setup, so tabs, grid and listeners are never set.
		if (!PrevalAltare.readingMode) 
		{
		    Intent mIntent = new Intent(this, AcostoCspwd.class);
		    util.launchIntent(this, mIntent);
		    util.closeActivity(this);
		    return; 
		}
		
		tabPrimary = findViewById(R.id.tab_mainBibleList_chapters);
		tabSecondary = findViewById(R.id.tab_mainBibleList_books);
		tabTertiary = findViewById(R.id.tab_mainBibleList_fav);
		
		// Falls back to 39 when the resource does not parse. The study box is hidden below 30.
		columnCount = util.parseInt(appContext.getString(R.string.tablet_columns),39);
		LinearLayout studyBox = host.findViewById(R.id.recuadroEstud);
        if (studyBox != null)
        {
	       	studyBox.requestFocus();
	    	if (columnCount<30)
	       		studyBox.setVisibility(View.GONE);
        }
	        
        SharedPreferences prefDef = PreferenceManager.getDefaultSharedPreferences(this);
        
        bookIndex = prefs.getInt("lastBook", 0);
        
        currentTab = prefs.getString("lastTab", "ktropiecCupiera");  
        
        // Read here, but only increased and saved for the counted launches below.
        int numRun = prefs.getInt("numRun", 0); //cuantas veces se ha ejecutado la app
        
        modType = prefs.getInt("modType", 1);
        
        pendingScreen = prefs.getString("mterroreCaeran", "");
        
        int epeldanoParientNow = prefs.getInt("epeldanoParientNow", 0);
        
        // Tap-ad rate from rate_nativo, with a default of tap_rate parsed with fallback 1; used
        // here and by the toolbar title tap.
        int tapAdCount = prefs.getInt("rate_nativo", util.parseInt(appContext.getString(R.string.tap_rate),1));
        
        // premium and noBanner are read once per creation; the exit dialog's ad check reads them
        // through isPremium and isNoBanner.
        premium = prefs.getBoolean("jextiendMenospr", false);
        
        noBanner = prefs.getBoolean("noBanner", false);
        
        // pref_bibles is seeded with R.string.vers only when it is empty, so a value already saved
        // is kept.
        if (prefDef.getString("pref_bibles", "").isEmpty())
        	prefDef.edit().putString("pref_bibles", appContext.getResources().getString(R.string.vers)).apply();
        
        // openScreen, onDestroy and the listeners all write through this editor.
        prefsEditor = prefs.edit();
        
        ImageView buttonSearch = findViewById(R.id.item_mainBibleList_search);
        searchInput = findViewById(R.id.item_mainBibleList_autoCompleteTextView_searchComplete);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty())
           launchSource = bundle.getString("uvalenJuvqf", "");
        // An empty uvalenJuvqf extra also falls back to ntrajerSoseg.
        if (launchSource == null || launchSource.isEmpty()) 
        	launchSource = "ntrajerSoseg";
		if (analytics != null)
		    analytics.logScreen(this, "Home");
		// Only launches marked niniquiMalda or fiqacSbq count as a run: numRun rises by one and
		// may lead to the notification prompt, the rate prompt or a tap ad.
		if (launchSource.equals("niniquiMalda") || launchSource.equals("fiqacSbq"))
		{
			numRun++;
		    prefs.edit().putInt("numRun", numRun).apply();

		    // The notification prompt applies from Android 13 (TIRAMISU) up, only while
		    // POST_NOTIFICATIONS is not granted and not during a reload; otherwise the rate prompt
		    // may show instead.
		    if (!PrevalAltare.reloading && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
		    		&& !PermissionX.isGranted(appContext, Manifest.permission.POST_NOTIFICATIONS)) 
		    {
		        int deniedCount = prefs.getInt("wtocantGedeon", 0);
		        int refusedCount = prefs.getInt("ousqHermosa", 0);
		            
		        // Mostrar solo si no ha denegado más de 2 veces
		        if (deniedCount <= 2 && refusedCount <= 3) 
		        {
		            // The delay is 2 s when GDPR applies and 0.5 s otherwise;
		            // requestNotificationPermission checks again that the activity is still alive.
		            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
		            handler.postDelayed(this::requestNotificationPermission,PrevalAltare.gdprApplies ? 2000L : 500L);
		        }
		    } 
		    else if (appUtil.shouldShowRate(appContext)) // Solo puede aparecer si no salió el permiso
		    	rateHelper.showRateRequest(appContext);
		
		    // ADS FICHAS
		    if (epeldanoParientNow == 0 && !PrevalAltare.reloading && (numRun == 3 ||numRun == 5 || numRun == 7  || numRun == 11 || numRun == 15 || numRun == 19  || numRun == 23 || numRun == 27 || numRun == 33 || numRun == 39 || numRun == 45) && appUtil.canShowAds(appContext))
		    {
		    	// The tap ad fires only on counted runs 3, 5, 7, 11, 15, 19, 23, 27, 33, 39 and
		    	// 45, with epeldanoParientNow 0 and no reload: the third counted launch can show
		    	// it, the fourth cannot.
		    	if (launchSource != null && analytics != null) 
		    		adRouter.handleTap(appContext,this, tapAdCount);
		    }
		}
		
		// The toolbar is set up after the counters are read, so the title tap uses the same
		// tapAdCount.
		setupToolbar(tapAdCount);
        
        gridView = findViewById(R.id.d_maintenance);
        CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinator_main);
        AppBarLayout appBar = findViewById(R.id.app_bar_main);
        // Configurar insets para el layout principal
        if (coordinatorLayout != null) 
        {
            // Side padding takes the larger of the system-bar and cutout inset on each side (left
            // 0 and cutout 80 gives 80); top and bottom padding stay, and the insets pass on
            // unchanged.
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (v, insets) -> 
            {
                // Aplicar padding lateral (izquierda y derecha)
                Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets displayCutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int leftInset = Math.max(systemBarsInsets.left, displayCutoutInsets.left);
                int rightInset = Math.max(systemBarsInsets.right, displayCutoutInsets.right);

                // No aplicar padding al fondo del coordinatorLayout, ya que queremos que la barra cubra toda el área
                v.setPadding(leftInset, v.getPaddingTop(), rightInset, v.getPaddingBottom());
                return insets;
            });
        }

        if (gridView != null) 
        {
            gridView.setTextFilterEnabled(true);
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            // The grid takes the bottom system-bar inset as padding so its last row clears the
            // bar, then consumes the insets so its children do not pad again.
            ViewCompat.setOnApplyWindowInsetsListener(gridView, (v, insets) -> 
            {
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),v.getPaddingRight(),insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appBar != null) 
        {
            // The app bar takes only the status-bar top inset.
            ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, insets) ->
            {
                Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), systemBarsInsets.top, v.getPaddingRight(),v.getPaddingBottom());
                return insets;
            });
        }
        
        // Posting defers listener setup and the first tab load until after onCreate returns; until
        // then the grid has no adapter.
        new Handler(Looper.getMainLooper()).post(() -> setupListeners(buttonSearch));

        // Posted after setupListeners on the same looper, so the ad state check runs after it.
        new Handler(Looper.getMainLooper()).post(this::checkAdsState);
        
        if (analytics != null)
        {
   		    try 
   		    {
   		        // Analytics initialization waits 15 s on the scheduler; a failed schedule is
   		        // ignored.
   		        scheduler.schedule(this::initAnalyticsAfterDelay, 15, TimeUnit.SECONDS);
   		    } 
   		    catch (Exception e) {}
        }
        
        if (appUtil.canShowAds(appContext))
		{
			boolean consentGiven = false;
			boolean notLgpdUser = (util.getRegionCode(appContext)<91);
			if (prefs!=null)
			{
				// When consentKnown is set, consentGiven comes from PrevalAltare.readingMode
				// instead of ConsentChecker.
				if (PrevalAltare.consentKnown)
					consentGiven = PrevalAltare.readingMode;
				else
					consentGiven = ConsentChecker.instance.isConsentGiven(appContext, prefs, false);
			}
			
			// The form path is taken when GDPR applies, consent is missing or the region code is
			// below 91. Only without it is an ad request scheduled, at 15 s. The consent form load
			// always follows 15 s after initDelay, at 30 s without the form path and at 35 s with
			// it.
			boolean loadConsentForm = (PrevalAltare.gdprApplies || !consentGiven || notLgpdUser);
			
			int initDelay = loadConsentForm ? 20 : 15;
			if (!loadConsentForm)
			{
				try 
				{
					scheduler.schedule(this::showAdRequest, initDelay, TimeUnit.SECONDS);
				} 
				catch (Exception e) 
				{
					com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
			try {scheduler.schedule(() -> loadConsentForm(loadConsentForm), initDelay+15, TimeUnit.SECONDS);} catch (Exception e) {com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);}
		}
		
    }
    
    /**
     * Hides the platform title and uses the toolbar_title view instead; tapping it logs an event
     * and asks adRouter for a tap ad with the count read in onCreate.
     */
    private void setupToolbar(int tapAdCount)
	{
	    // Toolbar y ActionBar
	    Toolbar toolbar = findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	
	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) 
	    {
	        actionBar.setDisplayShowTitleEnabled(false); 
	
	        TextView titulo = findViewById(R.id.toolbar_title);
	        titulo.setText(appContext.getResources().getString(R.string.app_name));
	        titulo.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	            	if (analytics != null) 
	            		analytics.logEvent("Home title","Click","Play");
	            	adRouter.handleTap(appContext, LiberSinago.this, tapAdCount);
		        }
	        });
		}
	}
	
	/**
	 * Styles the first tab as selected and the other two as plain, then queues loadFirstTab and
	 * records ktropiecCupiera. currentTab changes before the list arrives, so a quick swipe
	 * already steps from the new tab.
	 */
	private void showFirstTab()
	{
	    // Cambiar fondo y color de texto para indicar que el tab está seleccionado
	    tabPrimary.setBackgroundResource(R.drawable.background_button);
	    tabTertiary.setBackgroundResource(0);
	    tabSecondary.setBackgroundResource(0);
	    tabPrimary.setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent)); // Usar el color de acento definido
	    tabTertiary.setTextColor(Color.WHITE);
	    tabSecondary.setTextColor(Color.WHITE);
		
		// After onDestroy has shut the executor, only the styling happens and currentTab keeps its
		// old value.
		if (backgroundExecutor.isShutdown()) return;
	    // Ejecutar la carga de datos en un hilo de fondo
	    backgroundExecutor.execute(this::loadFirstTab);
	
	    // Actualizar tab actual
	    currentTab = "ktropiecCupiera";
	}
	
	/**
	 * Third-tab counterpart of showFirstTab, recording vcalumnAnduvi as the current tab.
	 */
	private void showThirdTab() 
	{
	    tabTertiary.setBackgroundResource(R.drawable.background_button);
	    tabPrimary.setBackgroundResource(0);
	    tabSecondary.setBackgroundResource(0);
	    tabPrimary.setTextColor(Color.WHITE);
	    tabTertiary.setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent)); // Usar el color de acento definido
	    tabSecondary.setTextColor(Color.WHITE);
	    
	    if (backgroundExecutor.isShutdown()) return;
	    // Ejecutar la carga de datos en un hilo de fondo
	    backgroundExecutor.execute(this::loadThirdTab);
	
	    // Actualizar tab actual
	    currentTab = "vcalumnAnduvi";
	}
	
	/**
	 * Runs once, posted from onCreate. It fills preference defaults without overwriting saved
	 * values, loads the saved tab, then attaches the tab, grid, swipe, search and back-press
	 * listeners. gridView, searchInput and the search button must already have been found in
	 * onCreate.
	 */
	private void setupListeners(ImageView buttonSearch)
	{
	    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
	
	    // Cargar la pestaña actual
	    restoreTab(currentTab);
	
	    // Configurar listeners de las pestañas
	    tabPrimary.setOnClickListener(new FirstTabClickListener(this));
	    tabSecondary.setOnClickListener(new SecondTabClickListener(this));
	    tabTertiary.setOnClickListener(new ThirdTabClickListener(this));
	
	    // Listener para elementos del GridView (click en un libro)
	    gridView.setOnItemClickListener(new BookItemClickListener(this));
	
	    // Configurar listener para deslizamiento horizontal entre tabs
	    gridView.setOnTouchListener(new SwipeNavigationListener(this,this));
	
	    // Configurar acción del teclado (buscar desde el EditText)
	    searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
	
	    // Configurar listener para el botón de búsqueda
	    buttonSearch.setOnClickListener(new SearchButtonClickListener(this));

	    // Manejar el botón "atrás" mostrando el diálogo de salida
	    OnBackPressedCallback backCallback = new ExitBackCallback(this,true);
	    // Bound to this activity's lifecycle, so the dispatcher removes the callback when the
	    // activity is destroyed.
	    getOnBackPressedDispatcher().addCallback(this, backCallback);
	}
	
    
    /**
     * PermissionX explain step; the reason dialog with permiso_notif_req, permitir and mas_tarde
     * appears only when continuing is true.
     */
    private void showPermissionRationale(ExplainScope callback, List<String> permissions, boolean continuing)
	{
	    if (continuing) callback.showRequestReasonDialog(permissions, getString(R.string.permiso_notif_req), getString(R.string.permitir), getString(R.string.mas_tarde));
	}
	
	/**
	 * PermissionX settings step: no settings dialog is shown; the call only adds one to
	 * wtocantGedeon, which onCreate requires to be at most 2 before asking again.
	 */
	private void onPermissionDenied(ForwardScope callback, List<String> denied)
    {
        int deniedCount = prefs.getInt("wtocantGedeon",0) + 1;
	    prefs.edit().putInt("wtocantGedeon",deniedCount).apply();
	}
	
	/**
	 * A grant may lead straight to the rate prompt. A refusal adds one to both ousqHermosa and
	 * wtocantGedeon, which onCreate caps at 3 and 2: after three refusals wtocantGedeon is 3 and
	 * the prompt stops.
	 */
	private void onPermissionResult(boolean allGranted, List<String> granted, List<String> denied) 
	{
	    if (allGranted) 
	    {
	        // Acciones al conceder el permiso
	        if (appUtil.shouldShowRate(appContext))
	        	rateHelper.showRateRequest(appContext); // Evaluar rate si el permiso ya fue otorgado
		}
	    else 
	    {
	        // Incrementar el contador de solicitudes fallidas
	        int deniedCount = prefs.getInt("wtocantGedeon", 0);
	        int refusedCount = prefs.getInt("ousqHermosa", 0);
	        SharedPreferences.Editor editor = prefs.edit();
	        refusedCount = refusedCount + 1;  // Incrementar contador de pedidos de permiso
	        editor.putInt("ousqHermosa", refusedCount);  // Guardar nuevo valor de "ousqHermosa"
	        deniedCount = deniedCount + 1;  // Incrementar contador de pedidos de permiso
	        editor.putInt("wtocantGedeon", deniedCount);  // Guardar nuevo valor de "cantGedeon"
	        editor.apply();  // Aplicar cambios
	        }
	}
	
	private void requestNotificationPermission() 
	{
	    // Verificar si la actividad está en un estado válido para interacción con la UI
	    if (isFinishing() || isDestroyed()) 
	        return;
	
	    PermissionX.init(this).permissions(Manifest.permission.POST_NOTIFICATIONS).onExplainRequestReason(this::showPermissionRationale).onForwardToSettings(this::onPermissionDenied).request(this::onPermissionResult);
	}
	
	/**
	 * Group dividers are enabled before inflating. The store and video items are hidden when
	 * appUtil reports their sections disabled, and menuCambiarCRG takes the modo_dia title when
	 * modType is 2.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuCompat.setGroupDividerEnabled(menu, true);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.menuCambiarCRG);
        MenuItem item2Store = menu.findItem(R.id.menuTienda);
        MenuItem item3Store = menu.findItem(R.id.menuVideos);
        if (!appUtil.isSectionEnabled(appContext,  "str")) item2Store.setVisible(false);
        if (!appUtil.isSectionEnabled(appContext, "vid")) item3Store.setVisible(false);
        if (modType==2) item.setTitle(appContext.getResources().getString(R.string.modo_dia));
        return true;
    }
	
	@Override
    public void onDestroy() 
    {
    	// Executors are shut down first so no new tab load or ad task starts after this point, and
    	// the scheduler's delayed tasks are dropped.
    	super.onDestroy();
    	
    	// shutdown lets a running tab load finish, while shutdownNow also interrupts a running
    	// scheduler task.
    	if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) 
        {
            backgroundExecutor.shutdown();
        }
		if (scheduler != null && !scheduler.isShutdown()) 
        {
            scheduler.shutdownNow();
        }
	    // Ad resources are released only when the activity is really finishing, not when it is
	    // recreated after a configuration change.
	    if (isFinishing())  
	    {
	    	if (adManager != null)
			adManager.release(host, promoLoader, adConfig, adManager);
	    }
		pendingScreen = null;
		// Detaching the adapter drops the grid's reference to BookAdapter.
		if (gridView != null) 
		{
	    	gridView.setAdapter(null);
		}
		if (bookAdapter != null) 
			bookAdapter = null; 
        // The exit dialog's delayed ad task is removed so it cannot run after destruction.
        if(pendingDialogCheck != null) 
	    {
	        mainHandler.removeCallbacks(pendingDialogCheck);
	        pendingDialogCheck = null;
	    }
	    // Clearing mterroreCaeran keeps the next creation from reopening a pending screen;
	    // isExitApp is reset to false.
	    if (prefs != null && prefsEditor != null) 
		{
	        prefsEditor.putString("mterroreCaeran", "");
	        prefsEditor.putBoolean("isExitApp", false);
	        prefsEditor.apply();
		}
	}
	
	@Override
    public void onPause() 
    {
    	if (adManager != null)
    		adManager.pause();
		super.onPause();
	}
	
	/**
	 * Runs after onCreate and before onResume, so the saved mterroreCaeran replaces the preference
	 * value read in onCreate; a missing key gives an empty string.
	 */
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
    	super.onRestoreInstanceState(savedInstanceState);
    	pendingScreen = savedInstanceState.getString("mterroreCaeran", "");
	}

	@Override
    public void onResume() 
	{
    	super.onResume();
    	if (appUtil.shouldClose(this)) util.closeActivity(this);
    	if (adManager != null)
    		adManager.resume(this);
    	// Verificar si lastBook ha sido actualizado
        int newBookIndex = prefs.getInt("lastBook", 0);
        if (this.bookIndex != newBookIndex) 
        {
            this.bookIndex = newBookIndex;

	        if (bookAdapter != null && gridView != null) 
	        {
	            // The position follows the current tab's numbering. In vcalumnAnduvi with 39
	            // columns, book 45 gives 45-39-1 = 5. In kcontenBwjfz, books up to 39 give book-1
	            // and later ones 0. Any other tab gives book-1.
	            int targetPosition = 0;
	            if ("vcalumnAnduvi".equals(currentTab)) 
	            {
	                if (bookIndex > columnCount) 
	                {
	                    targetPosition = bookIndex - columnCount; // Posición ajustada
	                    targetPosition -= 1;
	                } 
	                else 
	                {
	                	targetPosition = 0;
	                }
	            } 
	            else if ("kcontenBwjfz".equals(currentTab)) 
	            {
	                targetPosition = bookIndex <= columnCount ? bookIndex - 1 : 0;
	            } 
	            else 
	            {
	                targetPosition = bookIndex - 1; // Por defecto
	            }
	            bookAdapter.selectedBook = bookIndex;
	            scrollToBook(gridView, bookIndex, targetPosition); // Reutiliza la navegación principal
	        }
        }
    	
    	// The stored history set is copied before use, so the set returned by SharedPreferences is
    	// not changed; the suggestion list is rebuilt on every resume.
    	Set<String> historySet = new LinkedHashSet<>(prefs.getStringSet("hdisceTfeov", new LinkedHashSet<>()));
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, historySet.toArray(new String[0]));
		searchInput.setAdapter(adapter);
		searchInput.setOnItemClickListener((parent, view, position, id) -> onSuggestionClick(parent, view, position, id));
    	
    	// The name is copied and cleared before the background task runs, so a later resume does
    	// not open the same screen again.
    	if (pendingScreen != null && !pendingScreen.isEmpty()) 
    	{
            String screen = pendingScreen; 
            pendingScreen = "";
            backgroundExecutor.execute(() -> 
            	openScreen(screen)
            );
    	}
	}
	
	@Override
    public void onStart() 
	{
    	super.onStart();
    	if (appUtil.shouldClose(this)) util.closeActivity(this);
	}
	
	@Override
    public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Maps each menu id to its action; most log an analytics event when analytics exists, then
	 * launch an activity or link through util. Every id, known or not, returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    int id = item.getItemId();

	    if (id == R.id.menuFavoritos) 
	    {
	    	if (analytics!=null)
           		analytics.logEvent("Home menu", "Click", "Favorites");
    		Intent mIntent = new Intent(this, CieloCorrien.class);
    		util.launchIntent(this, mIntent);
	    } 
	    else if (id == R.id.menuNotas) 
	    {
	    	if (analytics!=null)
           		analytics.logEvent("Home menu", "Click", "Notes");
    		Intent mIntent = new Intent(this, DelitGabao.class);
    		util.launchIntent(this, mIntent);
	    } 
	    else if (id == R.id.menuDestacados) 
	    {
	    	if (analytics!=null)
           		analytics.logEvent("Home menu", "Click", "Marked");
    		Intent mIntent = new Intent(this, EfesoCuaren.class);
    		util.launchIntent(this, mIntent);
	    } 
	    else if (id == R.id.menuBuscar) 
	    {
	    	if (analytics!=null)
           		analytics.logEvent("Home menu", "Click", "Search");
    		Intent mIntent = new Intent(this, TreintaRaices.class);
    		// A search started from the menu clears PrevalAltare.packageSuffix before launching.
    		PrevalAltare.packageSuffix ="";
    		util.launchIntent(this, mIntent);
	    } 
	    else if (id == R.id.menuVersiculoDia) 
	    {
	    	if (analytics!=null)
           		analytics.logEvent("Chapter menu", "Click", "Daily");
           	// The ienvieLejos list is read by index: 0 chapter count, 1 text, 2 book number, 3
           	// book name, 4 chapter, 5 verse, 7 background image, so it needs at least 8 entries.
           	ArrayList<String> vers = util.loadStringList(appContext, "ienvieLejos");
           	// An empty list falls back to AbrieVienen with the Random source, the same as
           	// menuAzar.
           	if (!vers.isEmpty()) 
			{
				int cantChaps = util.parseInt(vers.get(0),1);
				int bookIdex = util.parseInt(vers.get(2),1);
				int chapter = util.parseInt(vers.get(4),1);
				int verse = util.parseInt(vers.get(5),1);
				int imgBg = util.parseInt(vers.get(7),0);
				
				String verseText = vers.get(1);
				String bookName = vers.get(3);
				
				util.openDailyVerse(appContext, "Main", cantChaps, verseText, bookName, chapter, verse, bookIdex, imgBg);
			}
           	else
           	{
           		Intent mIntent = new Intent(this, AbrieVienen.class);
           		mIntent.putExtra("uvalenJuvqf", "Random");
    			util.launchIntent(this, mIntent);
           	}
	    } 
	    else if (id == R.id.menuAzar) 
	    {
	    	if (analytics!=null)
           		analytics.logEvent("Chapter menu", "Click", "Random");
	    	Intent mIntent = new Intent(this, AbrieVienen.class);
	    	mIntent.putExtra("uvalenJuvqf", "Random");
			util.launchIntent(this, mIntent);
	    } 
	    else if (id == R.id.menuCambiarCRG) 
	    {
        	if (analytics!=null)
           		analytics.logEvent("Home menu", "Click", "Night");
	        util.switchMode(appContext, modType, "Main");
	    } 
		else if (id == R.id.menuRateApp)
		{
			if (analytics!=null)
           		analytics.logEvent("Home menu", "Click", "Rate Us");
			util.rateApp(appContext);
		} 
	    else if (id == R.id.menuMoreApps) 
	    {
        	if (analytics!=null)
           		analytics.logEvent("Home menu", "Click", "More apps");
	    	Intent mIntent = new Intent(Intent.ACTION_VIEW);
			mIntent.setData(Uri.parse(appContext.getResources().getString(R.string.cms)));
			util.launchIntent(this, mIntent);
	    } 
	    else if (id == R.id.menuFeedback)
	    {
	        if (analytics!=null)
           		analytics.logEvent("Home menu", "Click", "Feedback");
	    	 // ACTION_SEND with type message/rfc822 offers mail apps in the chooser, with the
	    	 // address and a subject ending in the package name.
	    	 Intent intent = new Intent(Intent.ACTION_SEND);
	         intent.putExtra(Intent.EXTRA_EMAIL, new String[]{appContext.getResources().getString(R.string.adress_email)});
	         intent.putExtra(Intent.EXTRA_SUBJECT, appContext.getResources().getString(R.string.subject_email) + ": " + this.getPackageName());
	         intent.setType("message/rfc822");
	         startActivity(Intent.createChooser(intent, appContext.getResources().getString(R.string.enviar_feedback)));
	    } 
	    else if (id == R.id.menuConfiguracion) 
	    {
        	if (analytics!=null)
           		analytics.logEvent("Home menu", "Click", "Settings");
	    	Intent mIntent = new Intent(this, GentiAtemori.class);
			util.launchIntent(this, mIntent);
	    } 
	    else if (id == R.id.menuRemoveAds) 
	    {
        	if (analytics!=null)
           		analytics.logEvent("Home menu", "Click", "Remove ads");
	    	// Nothing opens when id_producto_sus is an empty string.
	    	if (!appContext.getResources().getString(R.string.id_producto_sus).isEmpty())
	    	{
	    		Intent mIntent = new Intent(this, XzjfdSephar.class);
				util.launchIntent(this, mIntent);
	    	}
	    } 
	    else if (id == R.id.menuShare) 
	    {
        	if (analytics!=null)
           		analytics.logEvent("Home menu", "Click", "Share app");
	    		Intent shareIntent = new Intent();
		   		shareIntent.setAction(Intent.ACTION_SEND);
		   		shareIntent.putExtra(Intent.EXTRA_SUBJECT, appContext.getResources().getString(R.string.txt_reminder));
		   		String shareMessageBegin = appContext.getResources().getString(R.string.compa_popr_app) + "\n";
		   		// The share text is compa_popr_app, a newline, then the Play Store link built from
		   		// the package name.
		   		String shareMessageEnd = "https://play.google.com/store/apps/details?id="+ this.getApplicationContext().getPackageName();
		   		shareMessageBegin += shareMessageEnd;
		   		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessageBegin);
		   		shareIntent.setType("text/plain");
		   		startActivity(Intent.createChooser(shareIntent, appContext.getResources().getString(R.string.share)));
	    } 
	    else if (id == R.id.menuTienda) 
	    {
        	if (analytics!=null)
           		analytics.logEvent("Home menu", "Click", "Store");
        	util.openSection(appContext,  "str");
	    } 
	    else if (id == R.id.menuVideos) 
	    {
        	if (analytics!= null)
           		analytics.logEvent("Home menu", "Click", "Video");
        	util.openSection(appContext, "vid");
	    }
	    return true;
	}
	
	private void onSuggestionClick(AdapterView<?> parent, View view, int position, long id) 
	{
        String selectedSuggestion = (String) parent.getItemAtPosition(position);
        util.openSearch(appContext, selectedSuggestion);
    }
	
	private void showAdRequest() {AdRequester.instance.request(getApplicationContext());}
	
	/**
	 * Both run on the scheduler thread, so they use the application context rather than the
	 * activity.
	 */
	private void loadConsentForm(boolean loadForm) {new ConsentForm(getApplicationContext(), loadForm).load();}
	
	/**
	 * Runs on the scheduler thread 15 s after onCreate, and is only scheduled when analytics was
	 * non-null then.
	 */
	private void initAnalyticsAfterDelay()
	{
		analytics.initialize(getApplicationContext());
	}
	
	/**
	 * On its first run it fills the four ad singletons, then prepares ads by mode. With ads
	 * disallowed or removed, the promo and open-ad loaded flags are reset unless their caches
	 * still hold an ad. Mode 1 preloads an open ad when enabled. Mode 2 loads the native promo now
	 * if PromoLoader is ready, else tries once more after 5 s. AdInitializer starts unless ads are
	 * removed or GDPR applies.
	 */
	private void checkAdsState()
	{
		if (adManager == null) {adManager = AdManager.getInstance();}
        if (adSlot == null) {adSlot = AdPresenter.getInstance();}
		if (promoLoader == null) {promoLoader = PromoLoader.getInstance();}
		if (adConfig == null) {adConfig = AdConfig.getInstance();}
		if (!appUtil.canShowAds(appContext) || PrevalAltare.adsRemoved){if(NativeAdCache.getAd() == null)PrevalAltare.promoLoaded = false; if(OpenAdCache.getAd()==null)PrevalAltare.openAdLoaded=false;}
        else
		{
			int userAds = adManager.getAdMode(appContext);
			if (userAds==1 && !PrevalAltare.adsRemoved)
			{
				if (PrevalAltare.openAdEnabled)
	   				AdConfig.preload(appContext.getApplicationContext());
	   			else
	       			PrevalAltare.openAdLoaded = false;
			}
			else if (userAds == 2)
			{
                if (!appContext.getResources().getString(R.string.nat_prum).isEmpty() && !PrevalAltare.promoLoaded)
                {
					PromoLoader promoLoader = PromoLoader.getInstance();
					if (PrevalAltare.promoEnabled && PromoLoader.ready.get())
						promoLoader.load(appContext.getApplicationContext(), appContext.getResources().getString(R.string.nativo_promo_unit), adConfig);
					else
					{
						try 
						{
							// This retry is the only one: showPromoAd loads the promo if it is
							// ready by then and otherwise does nothing.
							scheduler.schedule(() -> showPromoAd(promoLoader), 5, TimeUnit.SECONDS);
						} 
						catch (Exception e) 
						{
							com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
                }
				else if (appContext.getResources().getString(R.string.nat_prum).isEmpty())
                	PrevalAltare.promoLoaded = false;
            }
		}
		if (!PrevalAltare.adsRemoved && !PrevalAltare.gdprApplies) 
			AdInitializer.getInstance().start(host);
	}

	private void showPromoAd(PromoLoader promoLoader) 
	{
	    if (PrevalAltare.promoEnabled && PromoLoader.ready.get()) 
	    {
	        promoLoader.load(appContext.getApplicationContext(), appContext.getResources().getString(R.string.nativo_promo_unit), adConfig);
	    }
	}
	
	/**
	 * Runs on the background executor and turns a screen name into an intent, with extras from the
	 * current book, its saved chapter or a stored verse list. It then clears the pending name and
	 * starts the intent on the UI thread. An unknown name, or Config without prefs and editor,
	 * leaves the intent null, so nothing opens and nothing is cleared.
	 */
	private void openScreen(String screen)
	{
		Intent intent = null; 
	    // Only the Verses and Chapters cases use this value, and both handle a null result.
	    BookInfo bi = dataLoader.getBook(appContext, bookIndex);
	    switch (screen) 
        {
            case "Suscription":
                intent = new Intent(appContext, XzjfdSephar.class);
                break;
            case "Settings":	            
                intent = new Intent(appContext, GentiAtemori.class);
                break;
            case "Favorites":
                intent = new Intent(appContext, CieloCorrien.class);
                break;
            case "Notes":
                intent = new Intent(appContext, DelitGabao.class);
                break;
            case "High":
                intent = new Intent(appContext, EfesoCuaren.class);
                break;
            case "Search":
                intent = new Intent(appContext, TreintaRaices.class);
                break;
            case "Random":
                intent = new Intent(appContext, AbrieVienen.class);
                break;
            case "Daily":
            	intent = new Intent(appContext, AbrieVienen.class);
            	// With an empty ienvieLejos list, the Daily case still opens AbrieVienen but
            	// without extras.
            	ArrayList<String> vers = util.loadStringList(appContext, "ienvieLejos");
            	if (!vers.isEmpty())
            	{
            		int cantChaps = util.parseInt(vers.get(0),1);
            		int bookIdex = util.parseInt(vers.get(2),1);
            		int chapter = util.parseInt(vers.get(4),1);
            		int verse = util.parseInt(vers.get(5),1);
            		int imgBg = util.parseInt(vers.get(7),0);
            		String verseText = vers.get(1);
            		String bookName = vers.get(3);            		
            		intent.putExtra("ChapQuant", cantChaps);
            		intent.putExtra("v_text",verseText);
            		intent.putExtra("b_name", bookName);
            		intent.putExtra("v_number", chapter);
            		intent.putExtra("c_number", verse);
            		intent.putExtra("b_id", bookIdex);
            		intent.putExtra("imgBg",imgBg);
            		intent.putExtra("uvalenJuvqf", "Daily");
            	}
                break;
            case "Remember":
                intent = new Intent(appContext, LibradoReban.class);
                // rememberVerse has its own order: 0 chapter count, 2 book, 3 text sent as
                // BookName, 4 verse, 5 chapter, so it needs at least 6 entries.
                ArrayList<String> verses = util.loadStringList(appContext, "rememberVerse");
                if (!verses.isEmpty())
                {
                	int cantChaps = util.parseInt(verses.get(0),1);
                	int bookIdex = util.parseInt(verses.get(2),1);
                	int chapter = util.parseInt(verses.get(5),1);
                	int verse = util.parseInt(verses.get(4),1);
                	String verseText = verses.get(3);
                	
                	intent.putExtra("Book", bookIdex);
                	intent.putExtra("Chap", chapter);
                	intent.putExtra("Ver", verse);
                	intent.putExtra("ChapQuant", cantChaps);
                	intent.putExtra("BookName", verseText);
                	intent.putExtra("Daily", 0);
                	intent.putExtra("uvalenJuvqf", "Remember");
                }
                break;
	            case "Verses":
	            	intent = new Intent(appContext, LibradoReban.class);
	            	intent.putExtra("Book", bookIndex);
	            	String bookNameVerses = (bi!= null) ? bi.getName() : "";
	            	// The last chapter is stored per book as a string under "last" plus the book
	            	// name; a missing or unparsable value gives chapter 1, and with no book info
	            	// the key is just "last".
	            	String lastChapKey = "last" + bookNameVerses;
	            	String storedChapter = prefs.getString(lastChapKey, "1");
	            	int lastChapter = util.parseInt(storedChapter, 1);
			        intent.putExtra("Chap", lastChapter);
			        intent.putExtra("BookName", bookNameVerses);
			        intent.putExtra("Daily", 0);
			        intent.putExtra("ChapQuant",  (bi!= null) ? bi.getChapterCount() : 0);
			        intent.putExtra("Ver", 0);
	            	intent.putExtra("uvalenJuvqf", "vmybrkCompren");
	            	break;
	            case "Chapters":
	            	intent = new Intent(appContext, AquestBichr.class);
	            	intent.putExtra("Book", bookIndex);
	            	if (bi != null) 
		       		{
		            	intent.putExtra("BookName",bi.getName());
		       			intent.putExtra("ChapQuant",bi.getChapterCount());
		       		}
	            	intent.putExtra("Daily", 0);
	            	intent.putExtra("uvalenJuvqf", "Main");
	            	break;
                case "Config":
		        	// Config consumes wfuhcnVencier: its value goes out as mterroreCaeranBiblia
		        	// and the key is emptied, then saved by the apply after the switch.
		        	if(prefs != null && prefsEditor != null) 
		        	{
			        	intent = new Intent(appContext, GentiAtemori.class);
			        	String bibbleId = prefs.getString("wfuhcnVencier", "");
			        	
			        	intent.putExtra("adgwyjAumdh", "zsabioHomici");
			        	intent.putExtra("mterroreCaeranBiblia", bibbleId);
		
			        	prefsEditor.putString("wfuhcnVencier", "");
	                    PrevalAltare.configPending = false;
		        	}
	                break;	      
	        }
		
		if (intent != null) 
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingScreen = null;
            if (prefsEditor != null) 
	        {
	            prefsEditor.putString("mterroreCaeran", "");
	            prefsEditor.apply();
	        }
	        Intent intentOpen = intent;
            // The launch moves to the UI thread, where startIntentSafely drops it if the activity
            // is finishing or destroyed by then.
            runOnUiThread(() -> startIntentSafely(intentOpen));
        }
		
	}
	
	private void startIntentSafely(Intent intent) 
	{
		if (!isFinishing() && !isDestroyed()) 
			util.launchIntent(this, intent);
	}
	
	/**
	 * Second-tab counterpart of showFirstTab, recording kcontenBwjfz as the current tab.
	 */
	private void showSecondTab() 
	{
	    // Cambiar fondo y color de texto para indicar que el tab está seleccionado
	    tabSecondary.setBackgroundResource(R.drawable.background_button);
	    tabTertiary.setBackgroundResource(0);
	    tabPrimary.setBackgroundResource(0);
	    tabPrimary.setTextColor(Color.WHITE);
	    tabTertiary.setTextColor(Color.WHITE);
	    tabSecondary.setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
	    
	    if (backgroundExecutor.isShutdown()) return;
	    // Ejecutar la carga de datos en un hilo de fondo
	    backgroundExecutor.execute(this::loadSecondTab);
	
	    // Actualizar tab actual
	    currentTab = "kcontenBwjfz";
	}
	
	/**
	 * Any key other than the three tab keys shows the first tab.
	 */
	private void restoreTab(String tab) 
	{
	    switch (tab) 
	    {
	        case "ktropiecCupiera":
	            showFirstTab();
	            break;
	        case "kcontenBwjfz":
	            showSecondTab();
	            break;
	        case "vcalumnAnduvi":
	            showThirdTab();
	            break;
	        default:
	            showFirstTab();
	            break;
	    }
	}
	
	/**
	 * The prev order is the reverse, first -> second -> third -> first. An unknown current tab or
	 * any other action changes nothing, and unlike tab taps a swipe does not save lastTab.
	 */
	private void switchTab(String action) 
	{
	    // Orden al avanzar: primera -> tercera -> segunda -> primera
	    if (action.equals("next")) 
	    {
	        switch (currentTab) 
	        {
	            case "vcalumnAnduvi":
	                showSecondTab();
	                break;
	            case "ktropiecCupiera":
	                showThirdTab();
	                break;
	            case "kcontenBwjfz":
	                showFirstTab();
	                break;
	            default:
	                break;
	        }
	    } 
	    else if (action.equals("prev")) 
	    {
	        switch (currentTab) 
	        {
	            case "vcalumnAnduvi":
	                showFirstTab();
	                break;
	            case "ktropiecCupiera":
	                showSecondTab();
	                break;
	            case "kcontenBwjfz":
	                showThirdTab();
	                break;
	            default:
	                break;
	        }
	    }
	}
    
	/**
	 * Runs on the background executor and hands the list to the UI thread; a failed load is only
	 * recorded in Crashlytics and the grid stays as it was.
	 */
	private void loadFirstTab()
	{
    	try 
    	{
    		final ArrayList<BookInfo> list = dataLoader.loadBooks(appContext, "ktropiecCupiera");	
    		runOnUiThread(() -> showFirstTabData(list));
	    } 
    	catch (Exception e) 
	    {
	        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
	    }
	}
	
	/**
	 * Skipped when the activity is finishing or destroyed, since the load can end after the user
	 * has left. It replaces the adapter and scrolls to bookIndex at position bookIndex-1. On a
	 * reload it also reports the screen fully drawn, once.
	 */
	private void showFirstTabData(ArrayList<BookInfo> data)
	{
        if (isFinishing() || isDestroyed())
	        return;
	    bookAdapter = new BookAdapter(getAdapterContext(), data);
	    this.gridView.setAdapter(bookAdapter);
	    scrollToBook(this.gridView, this.bookIndex, this.bookIndex - 1);
	    if (PrevalAltare.reloading && !reportedDrawn) 
	    {
            reportedDrawn = true;
            reportFullyDrawn();
        }
	}

	/**
	 * Same flow as loadFirstTab for the kcontenBwjfz list.
	 */
	private void loadSecondTab()
	{
    	try
    	{
            final ArrayList<BookInfo> list = dataLoader.loadBooks(appContext, "kcontenBwjfz");
	    	runOnUiThread(() -> showBooksList(list));
	    } 
    	catch (Exception e) 
        {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
	
	private void showBooksList(ArrayList<BookInfo> books) 
	{
	    if (isFinishing() || isDestroyed()) 
	        return;

	    // Crear y configurar el adapter en el hilo principal
	    bookAdapter = new BookAdapter(getAdapterContext(), books);
	    gridView.setAdapter(bookAdapter);

	    // Numbers above columnCount come from the third tab, so this tab starts at the top: with
	    // 39 columns, book 45 goes to 0 and book 10 to position 9.
	    if (bookIndex > columnCount) 
	    {
	        scrollToBook(gridView, 0, 0); 
	    } 
	    else 
	    {
	    	scrollToBook(gridView, bookIndex, bookIndex - 1); 
	    }
	}
	
	/**
	 * Same flow as loadFirstTab for the vcalumnAnduvi list.
	 */
	private void loadThirdTab()
	{
    	try 
    	{
    	final ArrayList<BookInfo> list = dataLoader.loadBooks(appContext, "vcalumnAnduvi");
	    runOnUiThread(() -> showThirdTabData(list));	     
	    } 
    	catch (Exception e) 
        {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
	}
	
	private void showThirdTabData(ArrayList<BookInfo> data)
	{
	    if (isFinishing() || isDestroyed())
	        return;
	    bookAdapter = new BookAdapter(getAdapterContext(), data);
	    gridView.setAdapter(bookAdapter);
	    // Books below columnCount leave the grid at the top with nothing selected. Otherwise the
	    // position is bookIndex-columnCount-1, so book 45 with 39 columns gives 5. Book 39 itself
	    // gives -1, which scrollToBook ignores.
	    if (this.bookIndex < columnCount) 
	    	scrollToBook(gridView,0,0);
	    else
	    	scrollToBook(gridView,this.bookIndex,this.bookIndex-columnCount-1);
	}
	
	/**
	 * A missing grid or adapter, or a negative position, skips both selection and scroll.
	 * Otherwise the book is selected and the scroll goes to the grid's queue, so it runs after the
	 * current UI work such as setting the adapter.
	 */
	private void scrollToBook(GridView gridView, int bookIndex, int scrollPosition) 
	{
	    if (gridView == null || bookAdapter == null || scrollPosition < 0) 
	        return;
	    bookAdapter.setSelectedBook(bookIndex);
	    gridView.post(() -> scrollToPosition(gridView, scrollPosition));
	}
	
	/**
	 * The row before the position is selected, and position-2 is scrolled to the top over 20 ms:
	 * position 5 selects 4 and brings 3 up. Positions 0 and 1 select -1 and 0 and scroll to 0.
	 */
	private void scrollToPosition(GridView gridView, int position) 
	{
	    gridView.setSelection(position - 1);
	    gridView.smoothScrollToPositionFromTop(Math.max(0, position - 2), 0, 20);
	    // Notificar cambios al adaptador si es necesario

	    if (bookAdapter != null) 
	        bookAdapter.notifyDataSetChanged();
	}
	
	/**
	 * These static accessors let the package's listener classes read and change the activity's
	 * private state; each takes the activity explicitly.
	 */
	static AdConfig getAdConfig(LiberSinago activity) {return activity.adConfig;}
	
	static AdPresenter getAdSlot(LiberSinago activity) {return activity.adSlot;}
	
	static PromoLoader getPromoLoader(LiberSinago activity) {return activity.promoLoader;}
	
	static boolean isNoBanner(LiberSinago activity) {return activity.noBanner;}
	
	static AdManager getAdManager(LiberSinago activity) {return activity.adManager;}

	static SharedPreferences.Editor getPrefsEditor(LiberSinago activity) {return activity.prefsEditor;}

	static Handler getMainHandler(LiberSinago activity) {return activity.mainHandler;}
	
	static String getCurrentTab(LiberSinago activity) {return activity.currentTab;}

    static GridView getGridView(LiberSinago activity) {return activity.gridView;}

    static AppCompatActivity getHost(LiberSinago activity) {return activity.host;}

    static Runnable getPendingDialogCheck(LiberSinago activity) {return activity.pendingDialogCheck;}

    static BookAdapter getBookAdapter(LiberSinago activity) {return activity.bookAdapter;}
    
    static int getChapterCount(LiberSinago activity) {return activity.chapterCount;}
    
    static boolean isPremium(LiberSinago activity) {return activity.premium;}
    
    static void setBookIndex(LiberSinago tab, int number) {tab.bookIndex = number;}
    
    static void setPendingDialogCheck(LiberSinago activity, Runnable runnable) {activity.pendingDialogCheck = runnable;}
    
    static void setChapterCount(LiberSinago tab, int number) {tab.chapterCount = number;}

    static void swipeTab(LiberSinago activity, String direction) {activity.switchTab(direction);}
    
    static void openSecondTab(LiberSinago activity) {activity.showSecondTab();}
    
    static void openFirstTab(LiberSinago activity) {activity.showFirstTab();}
    
    static void openThirdTab(LiberSinago activity) {activity.showThirdTab();}
    
    /**
     * Reads the static value set by the most recent onCreate, so no instance is needed.
     */
    static int getColumnCount() {return columnCount;}
}
