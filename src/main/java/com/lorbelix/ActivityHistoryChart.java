/*
 * Hosts a full-screen price chart for one symbol, launched through start or open with code,
 * market, period and an optional comma-joined symbol list carried as intent extras. onCreate
 * unpacks those extras, rebuilds the shared ChartSettings labels and a code-to-name map, wraps
 * code and market in a ShareData and hands it to a HistoryChartWidget that receives the toolbar
 * commands. Overlay views such as the web page slide in through showViewAsPopup, which records
 * popupView. dismissPopup and onBackPressed check it first, so a back press closes an overlay
 * before the chart's popup and before the screen itself. Toolbar buttons are bound from a
 * reorderable list and rebound after reordering.
 */
package com.lorbelix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.ChartSettings;
import app.settings.Settings;
import app.settings.ShareData;
import app.draravik.DraraVik;
import app.draravik.PriceRecord;
import app.chart.config.AddToGroupDialog;
import app.chart.config.IndicatorConfigDialog;
import app.chart.config.IndicatorDialog;

import com.welnonex.ActivityReorderButtons;
import com.welnonex.ResultListener;
import com.selrivia.MainActivity;
import com.viewlibs.FrameLayoutAspect;
import com.views.ButtonItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stockchart.framework.R;
import app.util.DataUtil;

public class ActivityHistoryChart extends Activity {
    /**
     * Reports landscape only for display rotations of 90 or 270 degrees; 0, 180 and any other
     * value give false.
     */
    public static boolean isLandscape(Activity activity){
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean landscape = false;
        switch (rotation){
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90:
                landscape = true;
                break;
            case Surface.ROTATION_180:
                break;
            case Surface.ROTATION_270:
                landscape = true;
                break;
        }
        return landscape;
    }

    /**
     * Launches the chart on the 30-minute period. A null or empty list adds no list extra, so
     * onCreate keeps the labels already stored in ChartSettings; otherwise the symbols are joined
     * with commas, e.g. [A, B] becomes "A,B", and onCreate splits them again.
     */
    public static void start(Activity activity, final String code, String market, ArrayList<String> arrayList, boolean from_filter){
        Intent intent = new Intent(activity, ActivityHistoryChart.class);
        intent.putExtra("datatype", ShareData.MIN30_PERIOD);
        intent.putExtra("code", code);
        intent.putExtra("market", market);
        intent.putExtra("from_filter", from_filter);

        if (arrayList != null && arrayList.size() > 0) {
            intent.putExtra("list", TextUtils.join(",", arrayList));
        }

        activity.startActivity(intent);
    }

    /**
     * Sends the same extras as start but on the daily period. When the chart is embedded no
     * activity starts: only code and from_filter reach MainActivity.onTabSelected, and market and
     * the list are not passed on.
     */
    public static void open(Activity activity, final String code, String market, ArrayList<String> arrayList, boolean from_filter) {
        if (Settings.isChartEmbedded()) {
            MainActivity activity2 = MainActivity.getInstance();
            activity2.onTabSelected(code, from_filter);
        } else {
            Intent intent = new Intent(activity, ActivityHistoryChart.class);
            intent.putExtra("datatype", ShareData.DAILY_PERIOD);
            intent.putExtra("code", code);
            intent.putExtra("market", market);
            intent.putExtra("from_filter", from_filter);

            if (arrayList != null && arrayList.size() > 0) {
                intent.putExtra("list", TextUtils.join(",", arrayList));
            }

            activity.startActivity(intent);
        }
    }

    /**
     * Maps each symbol shown in the symbol strip to the name given to ShareData when that symbol
     * is picked; onCreate fills it with each code mapped to itself.
     */
    Map<String, String> symbolNames = new HashMap<>();
    /**
     * Overlay currently slid in by showViewAsPopup, or null when none is shown; dismissPopup
     * clears it once its exit animation ends.
     */
    View popupView;
    /**
     * Runs the command of a toolbar button, using the ButtonItem tag set in setupButtons. A button
     * whose id appears in ids needs the indicator at the same index; e.g. id 2409 sits at index 1,
     * so indicator 28 is checked. If that indicator is off, its config dialog opens and the
     * command is dispatched and the chart refreshed only from the dialog callback, whatever ok
     * holds; the return prevents a second dispatch. Other ids, and ids whose indicator is already
     * on, dispatch at once.
     */
    void onButtonClicked(View v){
        final View view = v;
        ButtonItem item = (ButtonItem)v.getTag();
        final int id = item.id;
        // toolbar button ids and the indicator each one needs
        int [] ids = new int[]{2401, 2409, 2408, 2412, 2404, 2410, 2406};

        // Must keep the same length and order as ids, because lookups go by shared index.
        int [] indicatorIds = new int[]{6, 28, 8, 40, 7, 35, 19};


        for (int i=0; i<ids.length; i++){
            int buttonId = ids[i];
            if (buttonId != id)
                continue;
            int indicatorId = indicatorIds[i];
            boolean disabled = !chartView.isIndicatorEnabled(indicatorId);
            if (disabled){
                IndicatorConfigDialog configDialog = new IndicatorConfigDialog(this, new IndicatorConfigDialog.Callback() {
                    @Override
                    public void onDialogResult(boolean ok) {
                        chartView.dispatchCommand(view, id);
                        chartView.refreshChart();
                    }
                });
                configDialog.openConfig(indicatorId);
                return;
            }
        }
        chartView.dispatchCommand(v, item.id);

    }
    /**
     * Chart widget created in onCreate; toolbar, chart-type and MA commands all go through it.
     */
    HistoryChartWidget chartView;

    /**
     * Posts to the UI thread, waits ms there, then dismisses the progress overlay if it is still
     * showing. Any Throwable from the wait or the dismiss is ignored.
     */
    public void dismissDialogAfter(final int ms){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog != null && dialog.isShowing()){
                        Thread.sleep(ms);
                        dialog.dismiss();
                    }
                }
                catch(Throwable ex){

                }
            }
        });
    }

    /**
     * Starts the slide-down exit of the current overlay and returns true, so the caller treats the
     * back press as consumed; returns false when no overlay is shown. The view is hidden and
     * popupView cleared only in onAnimationEnd, so popupView stays set while the animation runs.
     */
    public boolean dismissPopup(){
        if (popupView == null)
            return false;
        if (popupView != null) {
            Animation ani = AnimationUtils.loadAnimation(this, R.anim.anim_view_to_bottom);
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    popupView.setVisibility(View.GONE);
                    popupView = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            popupView.startAnimation(ani);
        }
        return true;
    }


    /**
     * Binds the saved button order to the eleven fixed button slots. Item i goes to the view with
     * ids[i], is stored as that view's tag for onButtonClicked, and has its label drawn orange
     * when checked and white otherwise. The loaded list must hold at most eleven items, or ids[i]
     * goes out of range; slots beyond the list are left untouched. Called again after reordering.
     */
    void setupButtons(){
        int [] ids = new int[]{R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10, R.id.button11};
        ArrayList<ButtonItem> arrayList = new ArrayList<>();
        ActivityReorderButtons.loadButtons(arrayList);
        View layout = findViewById(R.id.buttonsLayout);
        for (int i=0; i<arrayList.size(); i++){
            ButtonItem item = arrayList.get(i);
            View view = layout.findViewById(ids[i]);
            view.setTag(item);
            String title = item.label;
            TextView tv = (TextView)view.findViewById(R.id.tvTitle);
            tv.setText(title);
            int color = item.checked ? 0xFFFF8000 : Color.WHITE;
            tv.setTextColor(color);

            view.setOnClickListener(clickListener);
        }
    }


    /**
     * Uses the symbol of the chart's current ShareData, which differs from the launch code after a
     * pick in the symbol strip.
     */
    void addSymbol(){
        String code = chartView.getShare().getSymbol();
        AddToGroupDialog dialog = new AddToGroupDialog();
        dialog.show(code, this);
    }

    /**
     * The chart-type and MA buttons of the fullscreen controls send fixed commands straight to the
     * widget, skipping the indicator check in onButtonClicked.
     */
    void onChartTypeClick(View v){
        chartView.dispatchCommand(v, 2400);
    }

    boolean isFullscreen = false;
    void toggleFullscreen(){
        isFullscreen = !isFullscreen;
    }

    void onMaClick(View v){
        chartView.dispatchCommand(v, 2403);
    }

    /**
     * Progress overlay shared by showWebPage (through ensureDialog) and dismissDialogAfter.
     */
    protected com.viewlibs.ProgressOverlay dialog;
    /**
     * Shows url inside the web frame as a slide-up overlay. The WebView stays invisible while the
     * page loads behind the progress overlay; onPageFinished reveals it and dismisses the overlay
     * after 1 ms. Returning true from shouldOverrideUrlLoading after loadUrl keeps followed links
     * in this WebView, and each requested URL goes to the trace log. Because showViewAsPopup
     * records the frame, a back press slides it away.
     */
    public void showWebPage(String url){
        FrameLayoutAspect container = (FrameLayoutAspect) findViewById(R.id.frameWebView);
        // Calling findViewById on the container with its own id returns the container itself.
        container.findViewById(R.id.frameWebView).setVisibility(View.VISIBLE);
        ensureDialog();
        final WebView webView = (WebView)container.findViewById(R.id.webview);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.setVisibility(View.VISIBLE);
                dismissDialogAfter(1);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                DataUtil.logTrace("-----" + request.getUrl());
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
        showViewAsPopup(container);
    }

    /**
     * Show indicator settings.
     */
    void showIndicatorSettings() {
        // indicatorlist and indicatorNames each hold 24 entries and are passed side by side to
        // addItems; edit them together so their lengths stay equal.
        int[] indicatorlist = {
                13, 38, 36, 6, 17, 39, 32, 28, 8, 37, 15, 9,
                40, 7, 31, 18, 14, 33, 10, 11, 29, 30, 34, 35
        };

        String[] indicatorNames = {
                "Average Directional Index (ADX)",
                "Aroon indicator",
                "Average True Range (ATR)",
                "Bollinger Bands",
                "Chaikin Oscillator",
                "Chaikin Flow Money",
                "Commodity Channel Index (CCI)",
                "Envelopes Moving Average",
                "Ichimoku Kinko Hyo",
                "Mass Index",
                "Money Flow Index (MFI)",
                "MACD",
                "Pivot Points",
                "Parabolic SAR (PSAR)",
                "Price and Volume Trend (PVT)",
                "Rate of Change (ROC)",
                "Relative Strength Index (RSI)",
                "William %R",
                "Stochastic Fast",
                "Stochastic Full",
                "Positive Volume Index (PVI)",
                "Negative Volume Index (NVI)",
                "Percentage Volume Oscillator (PVO)",
                "Volatility Stop (VSTOP)",
        };

        final IndicatorDialog dialog = new IndicatorDialog("Indicator Setting");
        dialog.addItems(indicatorlist, indicatorNames, null);
        // Only a long press acts. It opens the parameter dialog for the pressed type and closes
        // this list at once. Applying, whatever applied holds, closes the list again and sends
        // event 90 to the chart. A short press does nothing.
        dialog.setListener(new IndicatorDialog.IndicatorSelectionListener() {
            @Override
            public void onItemLongPicked(int type) {
                app.indicator.config.IndicatorConfigDialog d = new app.indicator.config.IndicatorConfigDialog(ActivityHistoryChart.this, new app.indicator.config.IndicatorConfigDialog.OnApplyListener() {
                    @Override
                    public void onApply(boolean applied) {
                        dialog.dismiss();

                        chartView.handleEvent(ActivityHistoryChart.this, 90, 0, null);
                    }
                });
                d.showConfig(type);
                dialog.dismiss();
            }

            @Override
            public void onItemPicked(int type) {
            }
        });
        dialog.show(this);
    }

    /**
     * One listener shared by every toolbar slot bound in setupButtons.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onButtonClicked(view);
        }
    };

    /**
     * In portrait, show is ignored: the toolbar is always visible and the fullscreen controls are
     * hidden. In landscape the fullscreen controls stay visible. show=true brings the toolbar
     * back, swaps the show button for the hide button and hides the chart-type and MA shortcuts.
     * show=false removes the toolbar and exposes the show button and both shortcuts.
     */
    void updateToolbarVisibility(boolean show){
        boolean landscape = isLandscape(this);
        if (landscape){
            findViewById(R.id.fullscreenTopControls).setVisibility(View.VISIBLE);
            if (show){
                findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonFullscreen).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttonShowToolbar).setVisibility(View.GONE);
                findViewById(R.id.buttonHideToolbar).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonChartType).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttonMA).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttonFullscreen).setVisibility(View.VISIBLE);
            }else{
                //fullscreen
                findViewById(R.id.toolbar).setVisibility(View.GONE);
                findViewById(R.id.buttonFullscreen).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonShowToolbar).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonHideToolbar).setVisibility(View.GONE);
                findViewById(R.id.buttonChartType).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonMA).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonFullscreen).setVisibility(View.VISIBLE);
            }
        }else{
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            findViewById(R.id.fullscreenTopControls).setVisibility(View.GONE);
        }
    }



    /**
     * Creates the overlay on first use. When an overlay exists but is not showing, it is replaced
     * by the result of renew(false). Any Throwable leaves dialog as it was.
     */
    public void ensureDialog(){
        try {
            if (dialog == null)
                dialog = new com.viewlibs.ProgressOverlay(this);
            if (dialog != null && !dialog.isShowing()){
                dialog = dialog.renew(false);
            }
        }
        catch(Throwable ex){
        }
    }


    /**
     * Closes layers from the top down: this activity's overlay, then the chart widget's popup, and
     * only then the screen. After the default back handling, MainActivity, if an instance exists,
     * may show an interstitial; errors there are ignored.
     */
    @Override
    public void onBackPressed() {
        if (dismissPopup())
            return;
        if (chartView.hidePopup()){
            return;
        }else {
            super.onBackPressed();
            try {
                if (MainActivity.getInstance() != null)
                    MainActivity.getInstance().maybeShowInterstitial();
            }
            catch(Throwable ex){}
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_chart2);
        setupButtons();
        Intent intent = getIntent();
        // Missing extras fall back to the daily period and from_filter false; code, market and
        // list may be null.
        int datatype = intent.getIntExtra("datatype", ShareData.DAILY_PERIOD);
        boolean pendingLoad = intent.getBooleanExtra("from_filter", false);
        String code = intent.getStringExtra("code");
        String market = intent.getStringExtra("market");
        String list = intent.getStringExtra("list");
        if (list != null){
            // Symbols with no DraraVik record are dropped. The result replaces the shared
            // labels, and when there is no list extra, labels from earlier use stay in place.
            String [] symbols = list.split("[,]");
            ArrayList<String> arrayList = new ArrayList<>();
            for (String symbol : symbols){
                PriceRecord record = DraraVik.findRecord(symbol);
                if (record == null)
                    continue;
                String recordCode = record.getCode();
                // Codes map to themselves.
                symbolNames.put(recordCode, recordCode);
                arrayList.add(recordCode);
            }
            ChartSettings settings = ChartSettings.peekInstance();
            settings.setLabels(arrayList);
        } else if (ChartSettings.peekInstance().labels != null) {
            for (String label : ChartSettings.peekInstance().labels) symbolNames.put(label, label);
        }

        final ViewGroup container = (ViewGroup)findViewById(R.id.view_container);
        // pendingLoad and the period type are both in place before setShare is called, and the
        // chart is cleared right after the share is attached.
        ShareData data = new ShareData();
        data.setNames(code, market);
        chartView = new HistoryChartWidget(this);
        chartView.pendingLoad = pendingLoad;
        data.setPeriodType(datatype);
        chartView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(chartView);
        chartView.setShare(data);
        chartView.clearChart();

        RecyclerView rvSymbols = (RecyclerView)findViewById(R.id.symbols);
        rvSymbols.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        ChartSettings settings = ChartSettings.peekInstance();
        ArrayList<String> arrayList = settings.labels;
        // The symbol strip appears only with two or more labels. E.g. list "A,B" with both records
        // found gives two labels and a visible strip, while a single found symbol hides the strip
        // and strips the chart container's margins.
        if (arrayList != null && arrayList.size() > 1){
            findViewById(R.id.symbols).setVisibility(View.VISIBLE);
            final SymbolListAdapter adapter = new SymbolListAdapter();
            adapter.setOnSymbolSelectedListener(new SymbolListAdapter.OnSymbolSelectedListener() {
                @Override
                public void onSymbolSelected(String symbol) {
                    String name = symbolNames.get(symbol);
                    ShareData data = new ShareData();
                    data.setNames(name, market);
                    chartView.setShare(data);
                    chartView.invalidate();
                    adapter.notifyDataSetChanged();
                }
            });

            adapter.setSymbols(arrayList);
            adapter.setSelectedSymbol(code);
            adapter.highlightSelected = true;
            rvSymbols.setAdapter(adapter);
        }else{
            findViewById(R.id.symbols).setVisibility(View.GONE);
            // The cast to FrameLayout.LayoutParams holds only while view_container's parent
            // supplies FrameLayout layout params.
            FrameLayout content = (FrameLayout)findViewById(R.id.view_container);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)lp;
            layoutParams.setMargins(0, 0, 0, 0);
            content.setLayoutParams(layoutParams);
        }


        findViewById(R.id.buttonShowToolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateToolbarVisibility(true);
            }
        });
        findViewById(R.id.buttonHideToolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateToolbarVisibility(false);
            }
        });
        findViewById(R.id.buttonFullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullscreen();
            }
        });

        findViewById(R.id.buttonChartType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChartTypeClick(view);
            }
        });



        findViewById(R.id.buttonMA).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMaClick(view);
            }
        });

        // In portrait the argument is true but ignored. In landscape it is false, so the screen
        // opens with the toolbar hidden and the fullscreen controls showing.
        boolean entering_landscape = !isLandscape(this);
        updateToolbarVisibility(entering_landscape);




        findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(view);
            }
        });


        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.add_symbol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSymbol();
            }
        });

    }

    /**
     * Menu entries are matched back by their title text, so renaming an entry needs the matching
     * compareTo string changed as well. After reordering, setupButtons rebinds the slots whatever
     * errorCode the result carries.
     */
    void showMoreMenu(View view){
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenu().add("Indicator setting");
        popupMenu.getMenu().add("Change order of toolbar buttons");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String title = menuItem.getTitle().toString();
                if (title.compareTo("Change order of toolbar buttons")==0){
                    ActivityReorderButtons.start(ActivityHistoryChart.this, new ResultListener() {
                        @Override
                        public void onResult(int errorCode, Object data) {
                            setupButtons();
                        }
                    });
                }else if (title.compareTo("Indicator setting")==0){
                    showIndicatorSettings();
                }
                return true;
            }
        });
        popupMenu.show();
    }
    /**
     * Records v as the overlay that dismissPopup and onBackPressed close, then slides it up,
     * making it visible when the animation starts.
     */
    public void showViewAsPopup(View v){
        popupView = v;
        final View view = v;
        Animation ani = AnimationUtils.loadAnimation(this, R.anim.anim_view_bottom_top);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(ani);
    }

}
