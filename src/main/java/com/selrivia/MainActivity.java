/*
 * Hosts the app's main screen: a tabbed ViewPager of four fragments, a pair of frames that show a
 * view above or below an anchor, Google sign-in, interstitial ads and a rate or exit prompt on
 * back. Startup waits on storage permission: onCreate picks a layout, then either calls initSdks
 * at once or requests permission and calls it from onRequestPermissionsResult. initSdks
 * initializes the shared settings and starts AppConfig, whose result callback runs setupViews on
 * the UI thread. Only setupViews builds the pager, frames, ads and sign-in client, so those fields
 * are null until then. A static instance lets other code reach the activity, and finish clears it.
 */
package com.selrivia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.AppContext;
import app.chart.config.DialogUtil;
import app.overlay.OverlayView;
import app.settings.AppConfig;
import app.settings.ChartSettings;
import app.settings.Constants;
import app.settings.Settings;
import app.util.DisplayUtil;
import app.util.DataUtil;
import app.view.FileStore;
import app.draravik.DraraVik;
import app.draravik.PriceRecord;
import app.settings.ShareData;

import com.welnonex.ResultListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.lorbelix.HistoryChartWidget;
import com.selrivia.draravik.DraravikManagerFragment;
import com.selrivia.watchlist.WatchlistFragment;

import java.util.ArrayList;
import java.util.Random;

import stockchart.framework.R;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in initSdks and cleared in finish, so getInstance returns null before setup and after
     * finish; the dialog buttons and setupViews call through it.
     */
    static MainActivity instance;

    /**
     * The stocks and forex fields are filled by the pager adapter; refreshStockList and the config
     * callback dereference stocksFragment, so the stocks page must already have been created.
     */
    WatchlistFragment stocksFragment;
    DraravikManagerFragment forexCryptoFragment;
    FilterFragment filterFragment;
    BackupFragment settingFragment;

    HistoryChartWidget historyChartView;
    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    GoogleSignInClient signInClient;
    private SignInCallback signInCallback;

    /**
     * The two hosts used by showInOverlay; each call clears both and makes only the chosen one
     * visible.
     */
    FrameLayout topFrame, bottomFrame;

    /**
     * activeFrame is whichever host holds activeView, or null when nothing is shown; onBackPressed
     * checks it to decide whether back closes that view or goes on to the exit prompts.
     */
    FrameLayout overlayFrame, activeFrame;

    View activeView;
    ChartSettings sdkHelper;

    ArrayList<String> tabTitles;

    final String tabStocks= "Stocks";
    final String tabFilter = "Filter";
    final String tabForexCrypto = "Forex\nCrypto";
    final String tabSetting = "Setting";

    /**
     * Counts maybeShowInterstitial calls down; it starts at 0, so the first call after an ad has
     * loaded can already show it.
     */
    int adCounter;
    InterstitialAd interstitialAd;

    /**
     * Set once an ad is shown, so the next maybeShowInterstitial call only reloads instead of
     * counting down.
     */
    boolean adPending = false;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Appends "?id=" and the app's package name to storeUrl. NO_HISTORY keeps the store page off
     * the back stack, and NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
     */
    private Intent createStoreIntent(String storeUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", storeUrl, getPackageName())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        return intent;
    }

    /**
     * hasStoragePermissions reads exactly indices 0 and 1, so this order and length must stay.
     */
    String permissions[] = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    int permissionAttempts = 0;
    /**
     * Each call counts one attempt; onRequestPermissionsResult compares the count and matches
     * request code 1003 to decide whether to ask again.
     */
    private void requestStoragePermission(){
        permissionAttempts ++;
        ActivityCompat.requestPermissions(this, permissions, 1003);
    }

    //================================================================
    public View getActiveView() { return this.activeView; }
    /**
     * The overlay is hidden at once. A view in the bottom frame slides down first, and its state
     * is cleared only when the animation ends, so activeFrame stays non-null while it plays. The
     * top frame is cleared immediately with no animation.
     */
    public void hideActiveView() {
        overlayFrame.setVisibility(View.GONE);
        if (this.activeFrame == null) return;

        if (activeFrame == bottomFrame && activeView != null) {
            Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_view_to_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing waits for the end of the animation so the view stays on screen
                    // while it slides out.
                    activeView = null;
                    activeFrame.removeAllViews();
                    activeFrame.setVisibility(View.GONE);
                    activeFrame = null;
                }
            });
            activeView.startAnimation(animation);

        } else if (activeFrame != null) {
            activeView = null;

            activeFrame.removeAllViews();
            activeFrame.setVisibility(View.GONE);
            activeFrame = null;
        }
    }

    /**
     * Delivers either an account with a null error, or a null account with the exception message.
     */
    public interface SignInCallback {
        void onSignInResult(GoogleSignInAccount account, String error);
    }
    /**
     * Each call replaces the stored callback, so only the latest caller is answered. A cached
     * account that already has an ID token is returned right away with no UI. Otherwise the
     * sign-in screen opens, but onActivityResult handles only codes 1212 and 1213, so other
     * request codes never reach the callback.
     */
    public void signIn(int requestCode, SignInCallback callback) {
        signInCallback = callback;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if (account != null && account.getIdToken() != null) {
            signInCallback.onSignInResult(account, null);
        } else {
            startActivityForResult(signInClient.getSignInIntent(), requestCode);
        }
    }
    public void signOutGoogle() {
        // The completion result is ignored; nothing here waits on the sign-out.
        signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
            }
        });
    }

    public ChartSettings getSdkHelper() { return this.sdkHelper; }

    //================================  methods  ==================================

    void initSdks() {
        AppContext.init(this);
        instance = this;

        ChartSettings.initialize();
        // Constants.init must run before FileStore.setBasePath, which reads Constants.dataDir.
        Constants.init(this);
        FileStore.setBasePath(Constants.dataDir);
        DisplayUtil.init(this);

        Settings.init(this);

        AppConfig.getInstance();
        // The result type and payload are ignored, so any result builds the views. runOnUiThread
        // keeps setupViews on the main thread whichever thread the listener runs on.
        AppConfig.getInstance().start(new ResultListener() {
            @Override
            public void onResult(int type, Object results) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.setupViews();
                    }
                });
            }
        });
    }
    void setupViews() {
        sdkHelper = ChartSettings.getInstance(this);

        AppConfig.getInstance().requestConfig(new ResultListener() {
            @Override
            public void onResult(int type, Object results) {
                // Type 0 reloads the stocks list; every other type is ignored.
                if (type == 0) {
                    stocksFragment.refresh();
                }
            }
        });

        // Ad loading begins only after the Mobile Ads SDK reports that initialization is complete.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                loadInterstitialAd();
            }
        });

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.container);

        // The insertion order sets the page order, and getItem matches these titles
        // case-insensitively, so the strings must match the tab constants.
        tabTitles = new ArrayList<>();
        tabTitles.add(tabStocks);
        tabTitles.add(tabForexCrypto);
        tabTitles.add(tabFilter);
        tabTitles.add(tabSetting);

        // A limit equal to the tab count, here 4, keeps every page alive, so the fragments held in
        // the fields are not torn down by swiping.
        viewPager.setOffscreenPageLimit(tabTitles.size());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageScrollStateChanged(int state) { }
            @Override
            public void onPageSelected(int selected) {
                // Changing tabs closes any view that showInOverlay is still showing.
                hideActiveView();
            }
        });

        TabLayout rootTabs = (TabLayout) findViewById(R.id.rootTabs);
        rootTabs.setupWithViewPager(viewPager);

        topFrame = (FrameLayout) findViewById(R.id.topFrameLayout);
        bottomFrame = (FrameLayout) findViewById(R.id.bottomFrameLayout);

        overlayFrame = (FrameLayout) findViewById(R.id.overlayScreen);
        overlayFrame.setVisibility(View.GONE);

        // The history chart exists only in the tablet layout; onTabSelected dereferences it
        // without a check.
        if (Settings.isTablet()) {
            historyChartView = new HistoryChartWidget(this);
            FrameLayout historyChartFrame = (FrameLayout) findViewById(R.id.history_chart_container);
            historyChartFrame.addView(historyChartView);
        }

        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail().build();

        signInClient = GoogleSignIn.getClient(this, gso);
        // Signs out as soon as the client exists; the result is not awaited.
        getInstance().signOutGoogle();
    }
    //*******************************************************************

    public boolean hasInterstitialAd() { return interstitialAd != null; }
    boolean hasStoragePermissions(){
        // Both permissions must be granted; one alone counts as missing.
        return ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED;
    }
    void loadInterstitialAd(){
        // Cleared before loading so hasInterstitialAd is false while a request is pending;
        // onAdLoaded sets it again, and a failure leaves it null.
        interstitialAd = null;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getString(R.string.ad_unit_id_interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interAd) {
                // The interstitialAd reference will be null until an ad is loaded.
                interstitialAd = interAd;
                Log.i("MobileAds", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("MobileAds", loadAdError.toString());
                interstitialAd = null;
            }
        });
    }
    public void refreshStockList() { stocksFragment.refresh(); }
    /**
     * Tries the first URI. If no activity handles it, it falls back to the web store page. Other
     * failures of the first launch are swallowed, but a failure of the fallback launch is not
     * caught here.
     */
    public void openStorePage() {
        try {
            this.startActivity(this.createStoreIntent("marketDisplay://details"));
        } catch (ActivityNotFoundException e) {
            this.startActivity(this.createStoreIntent("http://play.google.com/store/apps/details"));
        } catch (Throwable ignored) {
        }
    }
    /**
     * Returns true only when an ad is actually shown. Trace after a show: the next call only
     * reloads; the following calls count 3 to 2, then 2 to 1, then 1 to 0, and that call shows the
     * ad if one has loaded. With no ad loaded, the counter keeps going negative and the first call
     * that finds an ad shows it.
     */
    public boolean maybeShowInterstitial(){
        if (Constants.adsDisabled) return false;
        // After an ad was shown, only reload the next one
        if(adPending) {
            adPending = false;
            loadInterstitialAd();
            return false;
        }
        adCounter --;
        if(!hasInterstitialAd() || adCounter > 0) return false;
        // nextInt(1) always returns 0, so the counter resets to 3.
        adCounter = (new Random().nextInt(1)) + 3;
        showInterstitialAd();
        return true;
    }

    /**
     * With no loaded ad this only starts a load; adPending stays false, so the counter logic goes
     * on as before.
     */
    public void showInterstitialAd(){
        if(interstitialAd != null) {
            interstitialAd.show(this);
            this.adPending = true;
        }
        else {
            loadInterstitialAd();
        }
    }

    /**
     * Every button finishes the activity. "Rate now" and "No" store askrate as true, so later back
     * presses show the exit confirmation instead. "Ask me later" leaves the flag unset, so the
     * dialog appears again next time. commit writes the preference before finish runs.
     */
    void showRateDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Stockchart");
        builder.setMessage("Please support Stockchart by rating the com.app at Play Store.");
        builder.setPositiveButton("OK, Rate now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences sharedPref = MainActivity.this.getSharedPreferences("stockchart", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = sharedPref.edit();
                prefEditor.putBoolean("askrate", true);
                prefEditor.commit();
                openStorePage();
                MainActivity.getInstance().finish();
            }
        });

        builder.setNeutralButton("Ask me later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.getInstance().finish();
            }
        });

        builder.setNegativeButton("No, don't bother me", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences sharedPref = MainActivity.this.getSharedPreferences("stockchart", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = sharedPref.edit();
                prefEditor.putBoolean("askrate", true);
                prefEditor.commit();

                MainActivity.getInstance().finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showToast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
    /**
     * The anchor's vertical centre picks the frame. For example, on a 2000 pixel screen an anchor
     * at y 1200 with height 100 has its centre at 1250, which is above 1000, so the view goes in
     * the top frame. Both frames are cleared first, so at most one view is ever shown.
     */
    public void showInOverlay(View view, View anchor) {
        // Only OverlayView content turns on the dimming overlay frame.
        if (view instanceof OverlayView) overlayFrame.setVisibility(View.VISIBLE);

        int[] orginPos = new int[] {0, 0};
        anchor.getLocationOnScreen(orginPos);

        FrameLayout layout;
        topFrame.removeAllViews();
        bottomFrame.removeAllViews();

        // Anchors in the lower half of the screen get the view on top, others at the bottom
        if(orginPos[1] + anchor.getHeight() / 2 > DisplayUtil.getHeightPixels() / 2) layout = topFrame;
        else layout = bottomFrame;

        topFrame.setVisibility(View.GONE);
        bottomFrame.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);

        // The view is sized to fill its host frame.
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(view);
        activeView = view;

        // The slide-up plays only when nothing was showing and the bottom frame is chosen; a view
        // that replaces one already shown appears without animation.
        if (activeFrame == null && layout == bottomFrame) {
            Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_view_bottom_top);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    activeView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {}
            });
            view.startAnimation(animation);
        }

        this.activeFrame = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayUtil.init(this);
        // Tablets are locked to landscape and use the pad layout, which holds the history chart
        // container.
        if (Settings.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_main_pad);
        } else setContentView(R.layout.activity_main);

        // Without both permissions nothing else is set up until the permission result arrives.
        if (hasStoragePermissions()) initSdks();
        else requestStoragePermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request codes 1212 and 1213 are handled. A result other than OK shows a toast and
        // never calls the stored callback, so the caller gets no answer.
        if (requestCode == 1212 || requestCode == 1213) {
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    signInCallback.onSignInResult(account, null);
                } catch (ApiException e) {
                    DataUtil.logTrace("Google sign in failed" + e.getMessage());
                    signInCallback.onSignInResult(null, e.getMessage());
                }
            } else {
                Toast.makeText(this, "Google Signin error!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes a shown view. Then it shows the rate dialog until askrate has been
        // stored, and after that an exit confirmation where a select value of 1 finishes the
        // activity and any other value keeps it open.
        if (this.activeFrame != null) { hideActiveView(); return; }

        SharedPreferences sharedPref = this.getSharedPreferences("stockchart", Context.MODE_PRIVATE);
        if (!sharedPref.getBoolean("askrate", false)) showRateDialog();
        else DialogUtil.showMessageDialog(MainActivity.this, "Stockchart", "Do you want to exit Stockchart?", "Exit", "Cancel", new DialogUtil.ActionCallback() {
                @Override
                public void select(int button) {
                    if (button == 1) MainActivity.getInstance().finish();
                }
            });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifyingIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On a tablet a board row's chart opens here, in the panel beside the tabs.
     */
    public void onTabSelected(String title, boolean selected) {
        // The share carries the title and the record's name, which is null when DraraVik finds no
        // record. pendingLoad is set from selected before setShare and clearChart run.
        PriceRecord record = DraraVik.findRecord(title);
        ShareData share = new ShareData();
        share.setNames(title, record == null ? null : record.getName());
        historyChartView.pendingLoad = selected;
        historyChartView.setShare(share);
        historyChartView.clearChart();
    }

    @Override
    public void finish() {
        // The static instance is cleared and AppConfig released before the activity finishes, so
        // getInstance returns null from here on.
        instance = null;
        AppConfig.release();
        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Trace: onCreate makes attempt 1. Each denial while the count is at most 3 asks again,
        // raising it to 2, 3 and 4. The fourth denial shows the toast and finishes. A grant at any
        // point resets the count and runs initSdks.
        if(requestCode == 1003) {

            if (hasStoragePermissions()) {
                permissionAttempts = 0;
                initSdks();
            } else if (permissionAttempts <= 3){
                requestStoragePermission();
            } else {
                DataUtil.showToast("Stockchart cannot work without Read/Write Storage permission.", this);
                android.os.Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        finish();
                    }
                };
                // Finishing waits 2000 ms so the toast can be read first.
                handler.postDelayed(r, 2000);
            }
        }
    }

    /**
     * Reads the enclosing activity's tabTitles, which setupViews fills before it sets the adapter,
     * so the adapter must not be queried earlier.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        // Fragments restored with the activity skip getItem, so the reused ones are kept here.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof WatchlistFragment) stocksFragment = (WatchlistFragment) item;
            if (item instanceof DraravikManagerFragment) forexCryptoFragment = (DraravikManagerFragment) item;
            return item;
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only for positions that have no fragment yet. Stocks
            // and forex reuse an existing field, while filter and setting get a new fragment each
            // time. A title matching no constant yields an empty Fragment.
            String title = tabTitles.get(i);
            if (title.equalsIgnoreCase(tabStocks)) {
                if (stocksFragment == null) stocksFragment = WatchlistFragment.newInstance();
                return stocksFragment;

            } else if (title.equalsIgnoreCase(tabForexCrypto)) {
                if (forexCryptoFragment == null) forexCryptoFragment = DraravikManagerFragment.newInstance();
                return forexCryptoFragment;

            } else if (title.equalsIgnoreCase(tabFilter)) {
                filterFragment = FilterFragment.newInstance();
                return filterFragment;

            } else if (title.equalsIgnoreCase(tabSetting) ) {
                settingFragment = BackupFragment.newInstance();
                return settingFragment;
            }

            return new Fragment();
        }
    }
}
