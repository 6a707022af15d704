/*
 * Shows one share's price history in a popup dialog, with a master price chart, up to six
 * sub-chart controllers, period and time-range pickers, drawing tools and a menu of indicator
 * toggles. setShare stores the share and, on first use, builds the views through initViews and
 * inflateLayout. It then attaches the share to every chart and calls loadChartData, whose StockApi
 * callback runs onShareLoaded and onRefresh. User choices are kept under the Settings keys
 * "candle_30m", "time_stamp" and "time_range", and are applied through setCandleType and
 * selectTimeRange, which reshape the share and call refreshChart. Menu commands arrive in
 * handleEvent as event 100 with numeric ids.
 */
package com.lorbelix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.indicator.config.PopupDialog;
import app.chart.config.DialogUtil;
import app.draravik.DraraVik;
import app.draravik.PriceRecord;
import app.settings.ChartSettings;
import app.settings.ShareLoader;
import app.settings.Settings;
import app.settings.ShareData;
import app.settings.WatchList;
import app.settings.AppConfig;
import app.stock.feed.StatusCallback;
import app.stock.feed.StockApi;
import app.stock.feed.StockApiFactory;
import app.util.DataUtil;
import app.util.DisplayUtil;

import com.welnonex.ActivityReorderButtons;
import com.brivelio.PriceChart;
import com.views.ButtonItem;

import app.graphics.ChartOptions;

import xframe.ui.ListWidget;
import xframe.ui.RelativeContainer;
import xframe.ui.TextWidget;
import xframe.ui.WidgetItem;

import java.util.ArrayList;

import stockchart.framework.R;

@SuppressWarnings("unused")
public class HistoryChartWidget extends PopupDialog {

    /**
     * Root of the inflated chart layout; inflateLayout replaces it, and most view lookups go
     * through it, so it must be set before selectTimeRange or the range handlers do any work.
     */
    View chartLayout;
    PriceChart masterChart;
    /**
     * Controllers for the visible sub charts, cleared and rebuilt by initViews, with one entry for
     * each sub chart below the settings' indicator count.
     */
    ArrayList<SubChartController> subCharts = new ArrayList<SubChartController>();
    ShareData share;
    TextView frameButton;
    TextView intradayButton;
    TextView moreRangeButton;
    OverlayIndicatorPanel indicatorOverlay;
    /**
     * Last chosen period value, one of the ShareData minute or daily-family constants; handlers
     * overwrite it before passing it to setCandleType.
     */
    int candleType;
    int initialTimeFrame = ShareData.minutes1;
    boolean drawerVisible;
    boolean infoVisible;
    boolean themeDark = true;
    int maxSubCharts = 6;
    /**
     * When true, setShare fetches data only if ChartSettings already has a group for the share.
     */
    public boolean pendingLoad = false;

    boolean simpleMode = false;
    /**
     * Wall-clock milliseconds of the last reloadData call, read by onIntradayCandleClick to decide
     * whether 30-minute data is stale.
     */
    long lastLoadTime;
    boolean loading = false;
    boolean hidden = false;
    /**
     * Non-null only when the widget was created with an ActivityHistoryChart context; every
     * dialog, web-page and button-bar call checks it before use.
     */
    ActivityHistoryChart historyActivity;

    /**
     * Hands the shared ChartSettings instance to the PopupDialog base, which exposes it as
     * settings, and clears the stored "end_date" so a new widget starts at the latest data.
     */
    public HistoryChartWidget(Context context) {
        super(context, 0, ChartSettings.peekInstance());
        if (context instanceof ActivityHistoryChart)
            historyActivity = (ActivityHistoryChart) context;
        Settings.putInt(0,"end_date");
    }

    /**
     * Closes the open panel, if there is one, and returns true; otherwise returns false, so the
     * caller can tell whether anything was closed.
     */
    public boolean hidePopup() {
        if (currentPanel!=null) {
            clearPanel();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles both the main intraday button (v is null) and the seven choice buttons. With null it
     * reapplies the saved "candle_30m" period, defaulting to minutes60, and shows the choices;
     * setButtonsVisible hides them again after 3 seconds. With a choice button it maps the id to a
     * minute constant, saves it and applies it. An id matching no branch leaves candleType at its
     * previous value.
     */
    void onIntradayCandleClick(View v) {

        ShareData share = this.share;

        // Period type and file load come before the staleness check so that getCandleCount counts
        // 30-minute candles.
        share.setPeriodType(ShareData.MIN30_PERIOD);
        share.loadFromFile(false);
        // Reload when there are no candles or the data is older than 15 minutes
        long elapsed = (System.currentTimeMillis() - lastLoadTime) / 1000;
        if (share.getCandleCount() == 0 || elapsed > 15 * 60) {
            reloadData();
        }

        int[] buttons = {
                R.id.buttonCandle1m,R.id.buttonCandle5m, R.id.buttonCandle15m,
                R.id.buttonCandle30m_1, R.id.buttonCandle30m_2,R.id.buttonCandle30m_4,R.id.buttonCandle30m_8,
        };

        if (v==null) {
            candleType = Settings.getInt("candle_30m", ShareData.minutes60);
            setCandleType(candleType);
            //show menu for a moment
            setButtonsVisible(buttons, true);
            return;
        }

        int id = v.getId();
        if (id == R.id.buttonCandle1m)
            candleType= ShareData.minutes1;
        else if (id == R.id.buttonCandle5m)
            candleType= ShareData.minutes5;
        else if (id == R.id.buttonCandle15m)
            candleType= ShareData.minutes15;
        else if (id == R.id.buttonCandle30m_1)
            candleType= ShareData.minutes30;
        else if (id == R.id.buttonCandle30m_2)
            candleType= ShareData.minutes60;
        else if (id == R.id.buttonCandle30m_4)
            candleType= ShareData.minutes120;
        else if (id == R.id.buttonCandle30m_8)
            candleType= ShareData.minutes240;

        Settings.putInt(candleType, "candle_30m");
        Settings.save();
        setCandleType(candleType);
        //hide menu
        setButtonsVisible(buttons, false);

    }

    /**
     * Same show-then-pick pattern as the intraday picker, for daily, weekly and monthly candles. A
     * null view reapplies the saved "time_stamp" value and shows the three choices; a choice
     * button stores its period under "time_stamp" and applies it through setCandleType.
     */
    void onFrameClick(View v) {
        int[] buttons = {
                R.id.buttonCandleFrame_d,R.id.buttonCandleFrame_w,R.id.buttonCandleFrame_m
        };

        if (v==null) {
            candleType = Settings.getInt("time_stamp", ShareData.defaultPeriodSetting);
            setCandleType(candleType);
            //show menu for a moment
            setButtonsVisible(buttons, true);
            return;
        }

        //handle click
        int id = v.getId();
        if (id == R.id.buttonCandleFrame_d)
            candleType= ShareData.defaultPeriodSetting;
        else if (id == R.id.buttonCandleFrame_w)
            candleType= ShareData.PERIOD_WEEKLY;
        else if (id == R.id.buttonCandleFrame_m)
            candleType= ShareData.PERIOD_MONTHLY;
        Settings.putInt(candleType,"time_stamp");
        setCandleType(candleType);
        //hide menu
        setButtonsVisible(buttons, false);
    }

    /**
     * Flips the stored theme flag and saves it; refreshChart then reads Settings.isDarkTheme to
     * pick the background colour.
     */
    public void toggleTheme() {
        Settings.putBoolean(!Settings.isDarkTheme(), "theme");
        Settings.save();
        refreshChart();
    }

    /**
     * Scrolls a non-daily chart so it ends at the last candle. It sets viewEnd to that candle's
     * time and clears "end_date", then reapplies the current range so the view is recomputed
     * before the cursor is selected and the chart is redrawn.
     */
    void goToLast() {
        ShareData share = this.share;
        if (!share.isDailyPeriod()) {
            int lastTime = share.timeAt(share.getCandleCount() - 1);
            share.viewEnd= lastTime;
            Settings.putInt(0,"end_date");
            {
                share.setTimeRange(share.getTimeRange());
                share.selectCursor();
                refreshChart();
            }
        }
    }

    /**
     * Overlay slot 0 acts as a toggle: if it is on, a tap turns it off; otherwise the indicator
     * menu opens, anchored at the tapped view.
     */
    void onMoreClick(View v) {
        if (indicatorOverlay.isOverlayEnabled(0)) {
            indicatorOverlay.toggleOverlay(0);
        } else {
            indicatorOverlay.showIndicatorMenu(0, v);
        }
    }

    /**
     * buttons and rangeNum are parallel arrays, so the i-th range label maps to rangeNum[i]. For
     * example, tapping tvRange3m (index 1) saves ShareData.defaultRange. Every label is first
     * greyed (0xFFA0A0A0), and the tapped one is saved, applied and coloured orange (0xFFFF8000).
     */
    void onRangeSelected(int id) {

        int[] buttons = {
                R.id.tvRange1m,R.id.tvRange3m, R.id.tvRange6m,
                R.id.tvRange1n,R.id.tvRange2n,R.id.tvRange5n,
                R.id.tvRange10n,
        };
        int[] rangeNum = {
                ShareData.rangeScaleThreshold,ShareData.defaultRange,ShareData.range2x,
                ShareData.range3x,ShareData.range4x,ShareData.range5x,
                ShareData.maxLoadCount
        };
        for(int i=0;i<buttons.length;i++) {
            TextView btn = chartLayout.findViewById(buttons[i]);
            btn.setTextColor(0xFFA0A0A0);
            if (buttons[i] == id) {
                Settings.putInt(rangeNum[i],"time_range");
                Settings.save();
                selectTimeRange(rangeNum[i]);
                {
                    // After the range changes, the saved daily-family period is applied again, so
                    // a range pick always returns the chart to the "time_stamp" period.
                    setCandleType(Settings.getInt("time_stamp", ShareData.defaultPeriodSetting));
                }
                btn.setTextColor(0xFFFF8000);
            }
        }
        updateCandleButtons();
    }

    /**
     * Reloads the stored chart options, clears the hidden flag, paints the background black and
     * flips themeDark.
     */
    public void clearChart() {
        settings.loadOptions0();
        hidden=false;
        setBackgroundColor(Color.BLACK);
        themeDark=!themeDark;
    }

    /**
     * Builds the whole chart view for the current share and does nothing while share is null. The
     * number of sub charts comes from settings and decides which layout inflateLayout uses. The
     * method then wires the info, overlay, period, range and go-last buttons, creates the master
     * chart and restores the saved range and period.
     */
    public void initViews() {

        if (share==null)
            return;

        int numSubCharts = settings.getIndicatorCount(getContext());
        inflateLayout(numSubCharts);

        ViewGroup chartContainer = chartLayout.findViewById(R.id.frameChartMaster);
        final View infoView = chartLayout.findViewById(R.id.master_chart_info);
        // The company info panel shows only when infoVisible is set and the share is not an index
        // symbol; index symbols also lose the info button.
        infoView.setVisibility(infoVisible && !share.isIndexSymbol()?View.VISIBLE:View.INVISIBLE);
        if (infoVisible)
            fillCompanyInfo(infoView);
        chartLayout.findViewById(R.id.buttonInfo).setVisibility(!share.isIndexSymbol()?View.VISIBLE:View.INVISIBLE);
        chartLayout.findViewById(R.id.buttonInfo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                infoVisible=!infoVisible;
                infoView.setVisibility(infoVisible?View.VISIBLE:View.INVISIBLE);
                if (infoVisible) {
                    fillCompanyInfo(infoView);
                }
            }
        });

        chartLayout.findViewById(R.id.buttonMoreOverlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoreClick(view);
            }
        });

        // The master chart gets multi-touch, cursor, labels and select mode, and reports back to
        // this widget through setListener.
        masterChart = new PriceChart(context,false, settings.getFontSmall());
        masterChart.setIsMasterChart(true);
        masterChart.isDemo = true;
        masterChart.setListener(this);

        masterChart.multiTouch =true;
        masterChart.cursorEnabled =true;
        masterChart.showLabels =true;
        masterChart.enableSelectMode();
        masterChart.setChartType(settings.indicatorType);
        if (getShare() != null)
            masterChart.setShare(getShare());
        masterChart.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        chartContainer.addView(masterChart);


        //========= candle selection
        frameButton = chartLayout.findViewById(R.id.buttonCandleFrame);

        // Each daily-family choice button forwards its own view to onFrameClick, while the main
        // frame button passes null to open the chooser; the choices start hidden.
        int buttons[] = {
                R.id.buttonCandleFrame_d,R.id.buttonCandleFrame_w,R.id.buttonCandleFrame_m
        };
        for(int i=0;i<buttons.length;i++) {
            int btnid = buttons[i];
            View btn = chartLayout.findViewById(btnid);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFrameClick(v);
                }
            });
        }
        setButtonsVisible(buttons, false);
        frameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onFrameClick(null);
            }
        });

        intradayButton = chartLayout.findViewById(R.id.buttonCandle30m);

        // Same wiring for the seven intraday choice buttons, which call onIntradayCandleClick.
        int intradayButtons[] = {
                R.id.buttonCandle1m,R.id.buttonCandle5m,R.id.buttonCandle15m,R.id.buttonCandle30m_1,R.id.buttonCandle30m_2,R.id.buttonCandle30m_4,R.id.buttonCandle30m_8
        };
        for(int i=0;i<intradayButtons.length;i++) {
            int btnid = intradayButtons[i];
            View btn = chartLayout.findViewById(btnid);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIntradayCandleClick(v);
                }
            });
        }
        intradayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onIntradayCandleClick(null);
            }
        });

        //initial candle text
        int inttype = Settings.getInt("candle_30m", ShareData.minutes60);
        if (inttype== ShareData.minutes30)
            intradayButton.setText("30m");
        else if (inttype== ShareData.minutes60)
            intradayButton.setText("H1");
        else if (inttype== ShareData.minutes120)
            intradayButton.setText("H2");
        else
            intradayButton.setText("H4");
        setButtonsVisible(intradayButtons, false);

        moreRangeButton = chartLayout.findViewById(R.id.buttonTimeMoreRange);

        int rangeids[] = {
                R.id.tvRange1m,R.id.tvRange3m, R.id.tvRange6m,
                R.id.tvRange1n,R.id.tvRange2n,R.id.tvRange5n,
                R.id.tvRange10n
        };
        for(int i=0;i<rangeids.length;i++) {
            int btnid = rangeids[i];
            View btn = chartLayout.findViewById(btnid);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRangeSelected(v.getId());
                }
            });
        }
        View tvLast = chartLayout.findViewById(R.id.tvGoLast);
        tvLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToLast();
            }
        });

        chartLayout.findViewById(R.id.viewQuickTimeRangeScroll).setVisibility(View.VISIBLE);
        // selectTimeRange clamps a saved range outside its accepted bounds to
        // ShareData.defaultRange.
        selectTimeRange(Settings.getInt("time_range", ShareData.defaultRange));
        // Only monthly and weekly shares reapply a saved period here. A weekly share reads
        // "candle_30m" with a minutes30 default, unlike the minutes60 default used elsewhere.
        if (share!=null) {
            if (share.isMonthlyPeriod()) {
                setCandleType(Settings.getInt("time_stamp", ShareData.defaultPeriodSetting));
            }
            else if (share.isWeeklyPeriod()) {
                candleType = Settings.getInt("candle_30m",ShareData.minutes30);
                setCandleType(candleType);
            }
        }

        //restore chart modes
        int subids[] = {R.id.chart_sub1,R.id.chart_sub2,R.id.chart_sub3,R.id.chart_sub4,R.id.chart_sub5,R.id.chart_sub6};
        // The loop stops at the first sub-chart container the layout lacks, so layouts with fewer
        // slots end it early. Slots at or beyond numSubCharts are set to GONE.
        subCharts.clear();
        for (int i = 0; i < subids.length; i++) {
            ViewGroup subContainer = chartLayout.findViewById(subids[i]);
            if (subContainer == null)
                break;
            TextView tvCtrl = subContainer.findViewById(R.id.button_sub_nums);
            Settings.isDarkTheme();
            tvCtrl.setTextColor(Color.WHITE);

            if (i<numSubCharts) {
                SubChartController scc = new SubChartController(context, subContainer, i, this);
                // Only the first sub chart shows its option controls. In simple mode every sub
                // chart hides them and reloads whenever its indicator changes.
                scc.setSubOptionsVisible(i == 0, false);
                if (simpleMode) {
                    scc.reloadOnChange=true;
                    scc.setSubOptionsVisible(false, false);
                }

                scc.changeSubChart(settings.getIndicatorNum(i, simpleMode));
                subCharts.add(scc);
                if (getShare()!=null)
                    scc.setShare(getShare());
            }
            else {
                //hide
                subContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Paints the themed background first; the rest runs only once masterChart exists. It redraws
     * the master chart, the overlay and every sub chart, then colours the frame button orange for
     * monthly data and the intraday button orange otherwise. Anything thrown after the background
     * step is caught and discarded, so the remaining steps are skipped without reaching the
     * caller.
     */
    public void refreshChart() {

        setBackgroundColor(Settings.isDarkTheme()?0xFF0C0C0C:0xFFF9F9F9);

        try {
            if (masterChart==null)
                return;
            masterChart.invalidate();

            indicatorOverlay.refreshShare();

            //========== sub charts
            for (SubChartController sc : subCharts)
                sc.refresh();


            //display frame button color
            ShareData share = this.share;
            if (share.isMonthlyPeriod()) {
                intradayButton.setTextColor(Color.WHITE);
                frameButton.setTextColor(0xFFFF8000);
            }
            else {
                intradayButton.setTextColor(0xFFFF8000);
                frameButton.setTextColor(Color.WHITE);
            }

        } catch (Throwable t) {}
    }


    /**
     * The timestamp is taken before the request starts, so the 15-minute check in
     * onIntradayCandleClick measures from the request, not from its completion.
     */
    void reloadData() {
        this.lastLoadTime = System.currentTimeMillis();
        loadChartData(false, false);
    }

    /**
     * Runs from the load callback: it re-reads the share's file, merges stored data into it and
     * reapplies the saved range, which in turn refreshes the buttons and the chart.
     */
    void onShareLoaded(ShareData share) {
        if (share != null) {
            share.loadFromFile(false);
            share.appendFromStore();
            int timeRange = Settings.getInt("time_range", ShareData.defaultRange);
            selectTimeRange(timeRange);
        }
    }

    /**
     * Needs the share's sectorCode and a matching board record; if either is missing, the panel is
     * hidden. EPS and P/E use "%.1f" in the default locale, so 12.36 shows as "12.4". The 10-bar
     * average volume is scaled by 1000 and the market cap by 1,000,000 before abbreviation.
     */
    void fillCompanyInfo(View v) {
        if (share.sectorCode==null) {
            v.setVisibility(View.INVISIBLE);
            return;
        }
        PriceRecord rc = DraraVik.getBoard(share.sectorCode).getRecord(getShare().getSymbol());
        if (rc!=null) {
            TextView title = v.findViewById(R.id.tvCompanyName);
            title.setText(rc.getDescription());
            TextView eps = v.findViewById(R.id.info_eps);
            String st = String.format("%.1f",+rc.getEps());
            eps.setText(st);
            TextView pe = v.findViewById(R.id.info_pe);
            st = String.format("%.1f",+rc.getPeRatio());
            pe.setText(st);
            TextView vol10 = v.findViewById(R.id.info_vol10);
            st = DataUtil.formatAbbreviated(getShare().getAverageVolume(10) * 1000);
            vol10.setText(st);
            TextView vn = v.findViewById(R.id.info_vonhoa);
            double dv = rc.getMarketCap();
            st = DataUtil.formatAbbreviated(dv*1000000);
            vn.setText(st);
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only sets the flag. inflateLayout, initViews and loadChartData read it when they run, so it
     * has to be set before setShare builds the views to affect the layout.
     */
    public void setSimpleMode() {
        simpleMode = true;
    }

    /**
     * Stores the drawer flag first, then returns if the current layout has no drawer frame. While
     * the drawer is shown, the company info, the info button and the time-range stamp are hidden;
     * hiding the drawer restores the info panel according to infoVisible. Click listeners are
     * registered again on every show.
     */
    public void showDrawer(boolean visible) {

        Settings.putBoolean(visible,"showing_drawing_tool");

        if (findViewById(R.id.drawer_frame)==null)
            return;

        findViewById(R.id.drawer_frame).setVisibility(visible?View.VISIBLE:View.GONE);

        findViewById(R.id.drawer_menu_buttons).setVisibility(visible?View.VISIBLE:View.GONE);

        if (visible)
            findViewById(R.id.master_chart_info).setVisibility(View.INVISIBLE);
        else
            findViewById(R.id.master_chart_info).setVisibility(infoVisible?View.VISIBLE:View.INVISIBLE);

        findViewById(R.id.buttonInfo).setVisibility(visible? View.INVISIBLE:View.VISIBLE);
        findViewById(R.id.master_chart_timerange_stamp).setVisibility(!visible?View.VISIBLE:View.INVISIBLE);

        //associate draw events with listeners
        if (visible) {

            //draw_menu_color
            findViewById(R.id.drawer_menu_buttons).findViewById(R.id.draw_menu_color).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    masterChart.getDrawer().showColorMenu(v);
                    masterChart.invalidate();
                }
            });

            //draw_menu_move_next
            findViewById(R.id.drawer_menu_buttons).findViewById(R.id.draw_menu_move_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    masterChart.getDrawer().cycleHandle();
                    masterChart.invalidate();
                }
            });

            //draw_menu_remove
            findViewById(R.id.drawer_menu_buttons).findViewById(R.id.draw_menu_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    masterChart.getDrawer().removeSelected();
                    masterChart.invalidate();
                }
            });

            //draw items
            final int[] drawIds = {
                    R.id.draw_arrow,R.id.draw_trend,R.id.draw_arc,
                    R.id.draw_fan,R.id.draw_fork,R.id.draw_projection,
                    R.id.draw_retrace,R.id.draw_time
            };

            // shape type for each draw button
            final int[] drawTypes = {
                    11, 0, 5,
                    4, 8, 2,
                    1, 3
            };

            // Shared by all eight draw buttons. It finds the tapped id, adds a drawing of the
            // matching type with the fixed arguments 0 and 1.5f, and stops at the first match;
            // non-matching steps also redraw the chart.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int vid = v.getId();

                    for (int i=0;i<drawIds.length;i++) {
                        if (vid==drawIds[i]) {
                            int draw_type = drawTypes[i];
                            masterChart.getDrawer().addDrawing(draw_type,0,1.5f);
                            masterChart.invalidate();
                            break;
                        }
                        masterChart.invalidate();

                    }
                }
            };
            for (int i=0;i<drawIds.length;i++) {
                findViewById(R.id.drawer_frame).findViewById(drawIds[i]).setOnClickListener(listener);
            }

        }

        // Rebuilds the button bar so its checked states match the master chart.
        updateMenu();

    }

    /**
     * Forwards content to the history activity's web page; without that activity the call has no
     * effect.
     */
    public void notifyChart(String content) {
        if (historyActivity!=null)
            historyActivity.showWebPage(content);
    }


    /**
     * Sets the period containers according to the share. With extendedFlag set, only the 30-minute
     * container is hidden. For daily, weekly or monthly data, both containers and the frame button
     * are shown. For any other period, both containers are hidden and every range label is greyed.
     * Nothing happens before initViews has set frameButton.
     */
    void updateCandleButtons() {
        if (share!=null && frameButton!=null) {

            if (share.extendedFlag) {
                findViewById(R.id.buttonCandleFrame30m0).setVisibility(View.GONE);
            }
            else if (share.isMonthlyPeriod() || share.isWeeklyPeriod() || share.isDailyPeriod()) {
                findViewById(R.id.buttonCandleFrame0).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonCandleFrame30m0).setVisibility(View.VISIBLE);
                frameButton.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.buttonCandleFrame0).setVisibility(View.GONE);
                findViewById(R.id.buttonCandleFrame30m0).setVisibility(View.GONE);
                int rangeids[] = {
                        R.id.tvRange1m,R.id.tvRange3m, R.id.tvRange6m,
                        R.id.tvRange1n,R.id.tvRange2n,R.id.tvRange5n,
                        R.id.tvRange10n
                };
                for(int i=0;i<rangeids.length;i++) {
                    int btnid = rangeids[i];
                    TextView btn = chartLayout.findViewById(btnid);
                    btn.setTextColor(0xFFA0A0A0);
                }
            }
        }
    }


    /**
     * Opens a form with four moving-average rows, each with an on/off toggle, an SMA/EMA toggle
     * and a period field, addressed through three parallel id arrays. The rows are prefilled from
     * settings.
     */
    void showMovingAverageDialog() {

        DialogUtil dialogUtil = null;
        final View b = LayoutInflater.from(context).inflate(R.layout.dialog_ma,null);

        final int[] btnids = {
                R.id.ma1,R.id.ma2,R.id.ma3,R.id.ma4
        };
        final int[] editids = {
                R.id.ma1_edit,R.id.ma2_edit,R.id.ma3_edit,R.id.ma4_edit
        };
        final int[] typeids = {
                R.id.ma1_type,R.id.ma2_type,R.id.ma3_type,R.id.ma4_type
        };

        //set default
        for(int i=0;i<btnids.length;i++) {
            ToggleButton t = b.findViewById(btnids[i]);
            // A checked type toggle means EMA (maTypes value 1); unchecked means SMA (0).
            t.setChecked(settings.maEnabled[i]);

            ToggleButton typeToggle = b.findViewById(typeids[i]);
            typeToggle.setTextOn("EMA");
            typeToggle.setTextOff("SMA");
            typeToggle.setChecked(settings.maTypes[i]==1);

            EditText edit = b.findViewById(editids[i]);
            // Periods are cast to int for display, so a stored 20.0 shows as "20".
            edit.setText(""+(int)settings.maPeriods[i]);
        }

        DialogUtil.ActionCallback lsn = new DialogUtil.ActionCallback() {
            @Override
            public void select(int choice) {
                // Choice 1 is the "Draw" button. It writes each row back: the enabled flag through
                // Settings, the type straight into settings.maTypes as 1 for EMA and 0 for SMA,
                // and the period through parseIntSafe. It then saves and sends menu command 2241,
                // which resets the share's flags, toggles SMA and refreshes the menu. Any
                // exception on this path is swallowed.
                if (choice==1) {
                    //OK
                    try {

                        for (int i=0;i<btnids.length;i++) {
                            ToggleButton t = b.findViewById(btnids[i]);
                            Settings.setMaEnabled(i, t.isChecked());

                            ToggleButton typeToggle = b.findViewById(typeids[i]);
                            settings.maTypes[i]=typeToggle.isChecked()?1:0;

                            EditText edit = b.findViewById(editids[i]);
                            Settings.setMaValue(i,DataUtil.parseIntSafe(edit.getText().toString()) );
                        }
                        Settings.save();
                        handleEvent(null,100,2241,0);

                    } catch (Throwable t) {

                    }
                }
            }
        };
        Dialog dg = dialogUtil.showViewDialog(context,"Moving Average",b,"Draw","Cancel",lsn);
        dg.show();
    }

    /**
     * Lists the symbols of the selected watch group under the group's title, in a panel centred
     * over the widget; list events use id 2443. Nothing is shown when no group is selected.
     */
    void showIndicatorList() {
        WatchList g = settings.getSelectedGroup();
        if (g==null)
            return;

        ChartOptions basic = settings.getFontBase();

        String[] items = new String[g.size()];
        for(int i=0;i<g.size();i++) {
            items[i] = g.getSymbol(i);
        }
        // The list height is two font heights per row, capped at the widget height minus 60dp and
        // then raised to at least 150dp. Example: 10 symbols with a 20px font give 400px,
        // unchanged on a tall widget; 3 symbols give 120px, which is raised to 150dp. The width is
        // the smaller of 200dp and the widget width.
        int max_height = items.length * basic.getHeight()*2;
        max_height = max_height<getH()-DisplayUtil.dpToPx(60)?max_height:getH()-DisplayUtil.dpToPx(60);
        max_height = max_height<DisplayUtil.dpToPx(150)?DisplayUtil.dpToPx(150):max_height;
        int max_width = DisplayUtil.dpToPx(200)<getW()?DisplayUtil.dpToPx(200):getW();
        WidgetItem lst = ListWidget.createListWidget(context,this,2443,items,max_width, max_height,basic);
        lst.setBackgroundColor(Color.BLACK);
        //add all childs to a container
        RelativeContainer container = new RelativeContainer(context,this);
        container.setBackgroundColor(Color.MAGENTA);
        //add items
        //=================================
        int padding = DisplayUtil.dpToPx(2);

        TextWidget titleLabel = TextWidget.createTextWidget(context, g.getTitle(), settings.getFontHuge());
        titleLabel.setBorderColor(Color.GREEN);
        titleLabel.setOffset(padding, DisplayUtil.dpToPx(4));
        container.addChild(titleLabel);

        lst.setOffset(padding, titleLabel.getBottom() + DisplayUtil.dpToPx(4) );
        container.addChild(lst);

        //adjust container size
        container.setSize(lst.getRight() + padding, lst.getBottom() + DisplayUtil.dpToPx(2));

        currentPanel = container;
        clearShade();
        currentPanel.centerIn(getW(),getH());
        showPanel(currentPanel);
    }

    /**
     * Applies visibility at once, then always schedules a runnable that sets every button to GONE:
     * after 3000 ms when they were shown, or 1000 ms otherwise. Timers are never cancelled, so an
     * earlier timer can hide buttons that were shown again since. new Handler() binds to the
     * calling thread's Looper, so this must run on a thread that has one, such as the UI thread.
     */
    void setButtonsVisible(final int buttons[], boolean visible) {
        for(int i=0;i<buttons.length;i++) {
            findViewById(buttons[i]).setVisibility(visible?View.VISIBLE:View.GONE);
        }
        if (visible) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for(int i=0;i<buttons.length;i++) {
                        findViewById(buttons[i]).setVisibility(View.GONE);
                    }
                }
            },3000);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for(int i=0;i<buttons.length;i++) {
                        findViewById(buttons[i]).setVisibility(View.GONE);
                    }
                }
            },1000);
        }
    }


    /**
     * Loads the saved button list, sets the label of item 2400 from settings.indicatorType and
     * marks each toggle item checked when the master chart has the matching chart type or SMA. It
     * then saves the list and asks the activity to rebuild its buttons. The type-to-label mapping
     * mirrors setChartTypeFromMenu: 2 gives CANDL, 3 OHLC, 22 HLC, 27 HEIKN, and any other type, 1
     * included, LINE. It does nothing before the master chart exists.
     */
    void updateMenu() {

        if (masterChart==null) {
            return;
        }
        ArrayList<ButtonItem> menu = new ArrayList<ButtonItem>();
        ActivityReorderButtons.loadButtons(menu);
        String[] maxLabels  = {"LINE","CANDL","HEIKN","HLC","OHLC"};
        String candleText = maxLabels[0];
        if (settings.indicatorType==2) { //candle
            candleText = maxLabels[1];
        }
        if (settings.indicatorType==3) { //ohlc
            candleText = maxLabels[4];
        }
        if (settings.indicatorType==22) { //hlc
            candleText = maxLabels[3];
        }
        if (settings.indicatorType==27) { //heiken
            candleText = maxLabels[2];
        }
        ButtonItem buttonItem = findMenuItem(2400, menu);
        buttonItem.label=candleText;

        buttonItem = findMenuItem(2401, menu);
        buttonItem.checked=masterChart.hasChartType(6);

        buttonItem = findMenuItem(2402, menu);
        buttonItem.checked=masterChart.hasChartType(23);

        buttonItem = findMenuItem(2404, menu);
        buttonItem.checked=masterChart.hasChartType(7);

        buttonItem = findMenuItem(2403, menu);
        buttonItem.checked=masterChart.hasSma();

        buttonItem = findMenuItem(2408, menu);
        buttonItem.checked=masterChart.hasChartType(8);

        buttonItem = findMenuItem(2409, menu);
        buttonItem.checked=masterChart.hasChartType(28);

        buttonItem = findMenuItem(2410, menu);
        buttonItem.checked=masterChart.hasChartType(35);

        buttonItem = findMenuItem(2406, menu);
        buttonItem.checked=masterChart.hasChartType(19);

        buttonItem = findMenuItem(2412, menu);
        buttonItem.checked= masterChart.hasChartType(40);

        ActivityReorderButtons.saveButtons(menu);
        if (historyActivity != null) historyActivity.setupButtons();
    }

    /**
     * Handles event 96 by showing its String value as a message. Every event is passed to the
     * superclass, event 125 goes on to onOtherEvent, event 100 carries menu commands keyed by id,
     * and event 90 resets the share's flags and refreshes. It always returns 0.
     */
    @Override
    public int handleEvent(Object obj, int evt, int id, Object value) {

        if (evt==96) {
            showMessage("Info",(String)value);
        }
        super.handleEvent(obj,evt,id,value);

        if (evt==125) {
            onOtherEvent(obj,evt,id,value);
        }

        // menu command
        if (evt==100) {

            if (id==2241) {
                if (share!=null) {
                    share.resetFlags();
                }

                // Command 2241 is the one the moving-average dialog sends after saving, so SMA is
                // toggled only after the new values are stored.
                masterChart.toggleSma();
                updateMenu();

            }

            if (id==2442) {
                showIndicatorList();
            }

            if (id==2440) {
                showIndicatorConfig();
            }

            // Ids 2800 to 2998 are rebased and re-dispatched as event 97; for example, 2813 from
            // showIndicatorConfig arrives as index 13.
            if (id>=2800 && id<2999) {
                int idx = id - 2800;
                handleEvent(obj,97, idx,value);
            }
            if (id==1502) {
                settings.finalized=!settings.finalized;
                masterChart.invalidate();
            }

            // Ids 2600 to 2605 are passed unchanged to selectTimeRange as the range value, after
            // any open panel is closed.
            if (id>=2600 && id<=2605) {
                clearPanel();
                selectTimeRange(id);
            }
            // Every bar command from 2400 to 2425 closes the open panel before its own branch
            // runs.
            if (id>=2400 && id<=2425) {
                clearPanel();
            }

            if (id==2400) {
                DataUtil.logTrace("================BUTTON CLICKED");
                // obj must be the View that was tapped, because the candle-type popup is anchored
                // to it.
                showCandleTypeMenu((View)obj);
            }
            // Toggles for 2401, 2402 and 2404 record their chart type into slots 0, 2 and 1 of
            // settings.counts when the type is turned on, then save the options whether it was
            // turned on or off.
            if (id==2401) {
                masterChart.toggleChart(6);
                if (masterChart.hasChartType(6))
                    settings.counts[0]=6;
                settings.saveOptions0();
                updateMenu();
            }
            if (id==2402) {
                masterChart.toggleChart(23);
                if (masterChart.hasChartType(23))
                    settings.counts[2]=23;
                settings.saveOptions0();
                updateMenu();
            }
            if (id==2404) {
                masterChart.toggleChart(7);
                if (masterChart.hasChartType(7))
                    settings.counts[1]=7;
                settings.saveOptions0();
                updateMenu();
            }
            if (id==2410) {
                masterChart.toggleChart(35);
                updateMenu();
            }
            if (id==2409) {
                masterChart.toggleChart(28);
                updateMenu();
            }
            if (id==2408) {
                masterChart.toggleChart(8);
                updateMenu();
            }
            if (id==2406) {
                masterChart.toggleChart(19);
                updateMenu();
            }
            // If SMA is on, the command turns it off. Otherwise it saves the options and opens the
            // moving-average dialog, whose "Draw" button turns SMA on through command 2241.
            if (id==2403) {
                if (masterChart.hasSma()) {
                    masterChart.toggleSma();
                    updateMenu();
                }
                else {
                    DataUtil.logTrace("======SAVE OPTION");
                    settings.saveOptions();
                    showMovingAverageDialog();
                }

            }

            if (id==2412) {
                masterChart.toggleChart(40);
                updateMenu();
            }
            // Flips the drawer state and shows or hides the drawer; drawing on the master chart is
            // enabled in both cases.
            if (id==2405) {
                //show draw tool
                drawerVisible=!drawerVisible;
                showDrawer(drawerVisible);
                masterChart.getDrawer().setEnabled(true);
            }

            // chart type chosen from the candle type menu
            if (id==2450
                    || id==2451
                    || id==2452
                    || id==2453
                    || id==2454 ) {
                clearPanel();
                setChartTypeFromMenu(id);
            }
        }
        if (evt == 90) {
            if (share!=null) {
                share.resetFlags();
            }

            refreshChart();
        }
        return 0;
    }

    @Override
    public void onLayoutReady() {
        // Logs the layout pass and then defers to the base class.
        DataUtil.logTrace("widget: onSizeChanged");
        super.onLayoutReady();
    }

    public void onRefresh() {
        refreshChart();
    }

    public Activity getActivity() {
        return (Activity)context;
    }

    /**
     * Returns pixels per dp, computed from the pixel size of 42dp; on a 2x screen, 84 / 42 gives
     * 2.0. w is a float, so the division keeps fractions.
     */
    float getScale() {
        float w = DisplayUtil.dpToPx(42);
        float scale = w/42;
        return scale;
    }

    public ShareData getShare() {
        return share;
    }

    @Override
    public void showMessage(String title, String content) {
        // Simple mode suppresses every message box.
        if (simpleMode)
            return;
        super.showMessage(title, content);
    }

    /**
     * Linear scan that returns the first item with a matching id, or null when there is none.
     */
    ButtonItem findMenuItem(int id, ArrayList<ButtonItem> menu) {
        for(ButtonItem c : menu) {
            if (c.id==id)
                return c;
        }
        return null;
    }

    /**
     * Maps a candle-menu id to a chart type: 2450 to 1, 2451 to 2, 2452 to 27, 2453 to 22 and 2454
     * to 3. Any other id leaves -1. That value is still passed to setChartType, but it is not
     * saved into settings.indicatorType.
     */
    void setChartTypeFromMenu(int id) {
        int type = -1;
        if (id == 2451)
            type = 2;
        if (id == 2452)
            type = 27;
        if (id == 2453)
            type = 22;
        if (id == 2454)
            type = 3;
        if (id == 2450)
            type = 1;

        share.resetFlags();
        masterChart.setChartType(type);
        masterChart.invalidate();
        if (type!=-1) {
            settings.indicatorType=type;
            settings.saveOptions0();
        }
        updateMenu();
    }


    /**
     * Applies a range value and highlights its label. It needs both the layout and the share and
     * otherwise returns. Values below 5 or above ShareData.maxLoadCount become
     * ShareData.defaultRange, so 3 becomes the default. A value matching none of rangeNum leaves
     * every label grey but is still applied to the share before the chart is refreshed.
     */
    void selectTimeRange(int range_id) {

        if (chartLayout==null || share==null)
            return;

        if (range_id<5 || range_id>ShareData.maxLoadCount) {
            range_id=ShareData.defaultRange;
        }

        int[] buttons = {
                R.id.tvRange1m,R.id.tvRange3m, R.id.tvRange6m,
                R.id.tvRange1n,R.id.tvRange2n,R.id.tvRange5n,
                R.id.tvRange10n
        };


        int[] rangeNum = {
                ShareData.rangeScaleThreshold,
                ShareData.defaultRange,
                ShareData.range2x,
                ShareData.range3x,
                ShareData.range4x,
                ShareData.range5x,
                ShareData.maxLoadCount
        };
        for(int i=0;i<buttons.length;i++) {

            TextView btn = chartLayout.findViewById(buttons[i]);
            btn.setTextColor(0xFFA0A0A0);
            if (range_id==rangeNum[i]) {
                btn.setTextColor(0xFFFF8000);
            }
        }

        if (share!=null) {
            share.setTimeRange(range_id);
        }
        refreshChart();
    }

    void showIndicatorConfig() {
        // menu_ids, items and visibles are parallel arrays of 16 entries. The list reports to this
        // widget, and picks in the 2800 range reach the rebasing branch in handleEvent.
        int menu_ids[] = {
            2813,
            2806,
            2817,
            2808,
            2837,
            2815,
            2809,
            2818,
            2814,
            2833,
            2810,
            2811,
            2829,
            2830,
            2834,
            2835,
        };
        String items[] = {"Average Directional Index (ADX)","Bollinger Bands","Chaikin Oscillator","Ichimoku Kinko Hyo",
            "Mass Index","Money Flow Index (MFI)","MACD","Rate of Change (ROC)","Relative Strength Index (RSI)",
                "William %R", "Stochastic Fast", "Stochastic Full",
                "Positive Volume Index (PVI)", "Negative Volume Index (PVI)", "Percentage Volume Oscillator (PVO)",
                "Volatility Stop (VSTOP)" };

        boolean visibles[] = {true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true};

        WidgetItem lst = buildList(this,"Config com.brivelio",menu_ids,items,visibles, -1, getH()-80);
        lst.setListener(this);
        currentPanel = lst;
        clearShade();
        currentPanel.centerIn(getWidth(),getH());
        showPanel(currentPanel);
    }

    /**
     * Reconfigures the share for a period value and relabels the matching picker. It resets both
     * picker colours to white, then colours the active one orange, so intradayButton and
     * frameButton must already exist from initViews. Minute values switch to MIN1 period type and
     * intraday values to MIN30; both reload the file, rebucket by hour and set range 78. Every
     * other value goes to the daily family.
     */
    void setCandleType(int vr) {

        updateCandleButtons();
        intradayButton.setTextColor(Color.WHITE);
        frameButton.setTextColor(Color.WHITE);

        if (isMinuteType (vr)) {
            TextView tv = intradayButton;
            share.setPeriodType(ShareData.MIN1_PERIOD);
            share.setPeriod(vr);

            share.loadFromFile(false);

            if (vr== ShareData.minutes1)
                tv.setText("M1");
            else if (vr== ShareData.minutes5)
                tv.setText("M5");
            else if (vr== ShareData.minutes10)
                tv.setText("M10");
            else if (vr== ShareData.minutes15)
                tv.setText("M15");
            else tv.setText("M1");

            tv.setTextColor(0xFFFF8000);
            share.loadFromFile(false);
            share.rebucketByHour();
            share.setTimeRange(78);
            refreshChart();
        }
        else if (isIntradayType (vr)) {
            TextView tv = intradayButton;
            share.setPeriodType(ShareData.MIN30_PERIOD);
            share.setPeriod(vr);

            share.loadFromFile(false);

            if (vr== ShareData.minutes30)
                tv.setText("M30");
            else if (vr== ShareData.minutes60)
                tv.setText("H1");
            else if (vr== ShareData.minutes120)
                tv.setText("H2");
            else tv.setText("H4");

            tv.setTextColor(0xFFFF8000);
            share.loadFromFile(false);
            share.rebucketByHour();
            share.setTimeRange(78);
            refreshChart();
        }
        else {
            TextView tv = frameButton;
            tv.setTextColor(0xFFFF8000);
            share.setPeriodType(ShareData.DAILY_PERIOD);
            share.setPeriod(ShareData.defaultPeriodSetting);
            share.loadFromFile(false);
            share.appendFromStore();

            if (vr== ShareData.defaultPeriodSetting)
                tv.setText("DAILY");
            else if (vr== ShareData.PERIOD_WEEKLY)
            {
                share.rebucketWeekly();
                tv.setText("WEEK");
            }
            else if (vr== ShareData.PERIOD_MONTHLY) {
                share.rebucketMonthly();
                tv.setText("MONTH");
            }
            share.setTimeRange(0);
            refreshChart();
        }
    }


    /**
     * Null is ignored. Otherwise the share is stored and loaded, the views are built on first use
     * and the share is attached to every chart. A monthly share gets its saved period reapplied,
     * then the chart and the buttons are refreshed. Data is fetched unless pendingLoad is set and
     * no group holds the share.
     */
    public void setShare(ShareData share) {

        if (share==null)
            return;

        this.share = share;
        share.loadFromFile(false);

        if (!simpleMode) {
            // loadChartData sets hasVolumeData to the simple-mode flag, so a daily share last
            // loaded in simple mode carries true. Opening it in full mode clears the flag, resets
            // its state and deletes its history file.
            if (share.hasVolumeData  && share.getPeriodType() == ShareData.DAILY_PERIOD) {
                share.hasVolumeData = false;
                share.resetState();
                ShareData.deleteHistoryFile(share.getSymbol(), share.getPeriodType());
            }
        }

        if (masterChart==null)
            initViews();

        masterChart.setShare(share);
        for(SubChartController sc : subCharts)
            sc.setShare(getShare());

        if (share.isMonthlyPeriod()) {
            setCandleType(Settings.getInt("time_stamp", ShareData.defaultPeriodSetting));
        }
        else {
            share.isWeeklyPeriod();
        }
        refreshChart();

        updateCandleButtons();

        if (!pendingLoad || ChartSettings.peekInstance().hasGroupFor(share)) {
            loadChartData(false, false );
        }


        // The "full chart" button reloads with a progress dialog and deletes the cached history
        // files first.
        chartLayout.findViewById(R.id.buttonGetFullChart).setVisibility(View.VISIBLE);
        chartLayout.findViewById(R.id.buttonGetFullChart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadChartData(true, true );
            }
        });
    }


    /**
     * Shows the five chart types in a popup menu. Items are added by title only, so a click is
     * matched back to its id by comparing titles; the titles must therefore stay unique and in
     * step with menuids.
     */
    void showCandleTypeMenu(View view) {

        final int[] menuids = {
                2450,
                2451,
                2452,
                2453,
                2454
        };
        final String[] titles  = {"Line","Candle","Candle Heiken","HLC","OHLC"};

        PopupMenu popup = new PopupMenu(view.getContext(), view);

        //Adding menu items to the PopupMenu
        for(int i=0;i<titles.length;i++) {
            popup.getMenu().add(titles[i]);
        }

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                String t = item.getTitle().toString();
                for(int i=0;i<titles.length;i++) {
                    if (t.compareTo(titles[i])==0)
                        setChartTypeFromMenu(menuids[i]);
                }
                return true;
            }
        });

        popup.show();
    }


    /**
     * The sub-chart count is capped at maxSubCharts, and simple mode forces 1. Counts 1 to 4 pick
     * their own layout; any other count, including 0 or anything above 4, uses
     * view_history_chart5, so a request for 8 becomes 6 and uses the fifth layout. The previous
     * layout is removed first. The overlay panel is then rebuilt for the new layout and the drawer
     * hidden, which also stores the drawer flag as false.
     */
    void inflateLayout(int numCharts) {

        if (numCharts>maxSubCharts)
            numCharts = maxSubCharts;

        if (chartLayout!=null)
            removeView(chartLayout);
        int ly;
        if (simpleMode)
            numCharts=1;

        if (numCharts==1)
            ly = R.layout.view_history_chart;
        else if (numCharts==2)
            ly = R.layout.view_history_chart2;
        else if (numCharts==3)
            ly = R.layout.view_history_chart3;
        else if (numCharts==4)
            ly = R.layout.view_history_chart4;
        else ly = R.layout.view_history_chart5;

        chartLayout = LayoutInflater.from(context).inflate(ly,null);
        chartLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        addView(chartLayout);

        FrameLayout indFrame = (FrameLayout)chartLayout.findViewById(R.id.frameOverlayIndicator);
        indicatorOverlay = new OverlayIndicatorPanel(indFrame,this);

        showDrawer(false);
    }



    /**
     * Lets outside callers run a bar command through the same event-100 path as internal menu
     * clicks.
     */
    public void dispatchCommand(Object client, int id) {
        handleEvent(client, 100,id,null);
    }

    /**
     * Fetches the share's data from the API chosen for its symbol. Non-daily shares request
     * 1-minute and 30-minute data with the same callback and also load daily history only when
     * reloadFull is set. Daily shares always go through the history path. The callback dismisses
     * the dialog, clears the loading state, merges the loaded data and refreshes. It does nothing
     * when share is null.
     */
    public void loadChartData(final boolean showDialog, final boolean reloadFull) {
        final ShareData share = this.share;
        if (share==null)
            return;
        //reload minute and 30min data
        if (reloadFull) {
            ShareData.deleteHistoryFiles(share.getSymbol());
        }

        if (showDialog) {
            if (historyActivity!=null)
                historyActivity.ensureDialog();
        }

        share.loadFromFile(false);
        final String symbol = share.getSymbol();
        loading=true;

        StockApi api = StockApiFactory.createApiByName(symbol,context);
        StatusCallback callback = new StatusCallback() {
            @Override
            public void onResult(boolean success, String symbol) {
                if (historyActivity!=null) {
                    //dismiss dialog
                    historyActivity.dismissDialogAfter(1);
                }
                loading=false;
                setLoading(false, null);
                onShareLoaded(HistoryChartWidget.this.share);
                onRefresh();
            }
        };

        // hasVolumeData mirrors simple mode; setShare relies on this flag to discard data loaded
        // in simple mode.
        share.hasVolumeData = simpleMode;
        boolean doLoadHistory = false;
        if (share.getPeriodType() != ShareData.DAILY_PERIOD) {
            api.loadChart1Min(symbol, callback);
            api.loadChart30Min(symbol, callback);
            if (reloadFull) {
                doLoadHistory=true;
            }
        }
        else {
            //load & merge hist data
            doLoadHistory=true;
        }

        if (doLoadHistory) {

            //load from cache
            if (simpleMode) {
                ShareLoader cache = ShareLoader.getInstance();
                if (cache.hasData(share.getSymbol())) {
                    cache.fillSeries(share, 100);
                    return;
                }
            }

            // A last key of 0 means nothing is stored yet, so a fixed packed start key is used
            // instead; simple mode starts 80 days back instead.
            int lastDateKey = share.getLastTimeKey();
            if (lastDateKey==0) {
                // nothing stored yet
                lastDateKey = 131072257;
                if (simpleMode) {
                    lastDateKey = DataUtil.daysAgoPacked(null,80);
                }
            }
            // Counts the days between the previous weekday and the last stored key. More than 10
            // opens the progress dialog. Zero or fewer means the data is current, so the callback
            // runs at once without a request. Otherwise daily prices are requested from the last
            // stored key.
            int lastTradingDay= DataUtil.previousWeekdayDate(DataUtil.todayPacked(AppConfig.getInstance().getTimeZone()));
            int missingDays = DataUtil.daysBetween(lastTradingDay,lastDateKey);
            if (missingDays>10) {
                if (historyActivity!=null)
                    historyActivity.ensureDialog();
            }

            if (missingDays<=0) {
                if (this.share.getSectorCode()!=null)
                    DraraVik.getBoard(this.share.sectorCode).getRecord(share.getSymbol());
                callback.onResult(true,null);
                return;
            }

            if (showDialog) {
                if (historyActivity!=null)
                    historyActivity.ensureDialog();
            }
            api.loadDailyPrices(symbol, lastDateKey,share, callback);
        }
    }


    /**
     * Intraday means 30, 60, 120 or 240 minutes; setCandleType treats values outside this set and
     * the minute set as daily-family periods.
     */
    boolean isIntradayType(int type) {
        return type == ShareData.minutes30
                || type == ShareData.minutes60
                || type == ShareData.minutes120
                || type == ShareData.minutes240;
    }

    /**
     * Minute types are 1, 5, 10 and 15 minutes; setCandleType checks this set before the intraday
     * set.
     */
    boolean isMinuteType(int type) {
        return type == ShareData.minutes1
                || type == ShareData.minutes5
                || type == ShareData.minutes10
                || type == ShareData.minutes15;
    }

    /**
     * Needs masterChart, which exists only after initViews has run.
     */
    public boolean isIndicatorEnabled(int id) {
        return masterChart.hasChartType(id);
    }

    /**
     * Receives event 125 from handleEvent; the body is empty, so such events have no effect beyond
     * the superclass handling.
     */
    void onOtherEvent(Object source, int evt, int id, Object value) {

    }
}
