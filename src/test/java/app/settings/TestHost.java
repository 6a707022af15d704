/*
 * Builds a fresh application for each Robolectric test and drives its screens. reset clears the
 * static settings, loader and cache instances, points the saved server_url at one StandInServer
 * kept for the whole JVM, and starts AppConfig before any activity exists. startMain and openChart
 * then bring up activities and run the main looper until replies arrive. The view helpers first
 * lay the window out at a fixed size, so lists and grids have created their child views before
 * they are searched. idle and idleUntil move the looper clock in 50 ms steps and also sleep in
 * real time, so that replies made on server threads can reach the main thread.
 */
package app.settings;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import android.os.Looper;

import com.lorbelix.ActivityHistoryChart;
import com.lorbelix.HistoryChartWidget;
import com.selrivia.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.cache.halfhour.HalfHourCache;
import app.core.AppContext;
import app.model.StockEntry;
import app.view.FileStore;
import standin.StandInServer;
import stockchart.framework.R;

/**
 * Test helper: a fresh app for each test (the app's singletons dropped, storage granted, the
 * stand-in server on loopback set as AppConfig's server), MainActivity started through its
 * lifecycle, and the main looper run while replies come in.
 */
public final class TestHost {
    /**
     * Created by the first reset and never stopped, so every later test in the same JVM reuses
     * this server and its URL.
     */
    public static StandInServer server;

    /**
     * Order matters here. The static instances are cleared before AppContext, Constants and
     * Settings are initialised for this Application. server_url is then written and saved before
     * AppConfig.getInstance().start is called.
     */
    public static Application reset() throws Exception {
        // Started only on the first call; later resets keep the running server.
        if (server == null) server = StandInServer.start(0);
        ChartSettings.instance = null;
        ShareLoader.instance = null;
        AppConfig.instance = null;
        // HalfHourCache's instance is reached by reflection, unlike the three fields above that
        // are assigned directly. Setting it to null leaves no cache from the previous test in the
        // static field.
        Field cache = HalfHourCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        // The Settings object is kept but its registry is emptied, so entries from a previous test
        // are not carried into this one.
        Settings.getInstance().registry.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted on the shadow Application, so code that checks them
        // before using the data folder goes ahead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppContext.init(app);
        Constants.init(app);
        // Constants.dataDir is read only after Constants.init, so FileStore's base path follows
        // this Application's data folder.
        FileStore.setBasePath(Constants.dataDir);
        Settings.init(app);
        // putString takes the value first and the key second. The save right after makes the
        // loopback URL the stored value before AppConfig starts.
        Settings.putString(server.url(), "server_url");
        Settings.save();
        // The callback ignores what it is handed; only the start itself is needed before
        // activities are created.
        AppConfig.getInstance().start((type, config) -> { });
        return app;
    }

    /**
     * A watch-list group kept in the data folder, as the Stocks tab's +Group and +Symbol leave it.
     */
    public static void seedGroup(String title, String... symbols) {
        // getInstance with the Application builds a new object, because reset dropped the previous
        // one.
        ChartSettings store = ChartSettings.getInstance(RuntimeEnvironment.getApplication());
        store.addGroup(title);
        // findGroup is looked up again for each symbol, so addGroup must come first. Each entry
        // has the symbol as both of its first two arguments and an empty third.
        for (String symbol : symbols) store.findGroup(title).addEntry(new StockEntry(symbol, symbol, ""));
        // Without this save the group exists only in the in-memory ChartSettings.
        store.saveFavorites();
    }

    /**
     * Lays the screen out at 1080 x 1920 and draws it.
     */
    public static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the window to 1080 x 1920 whatever its own size. ListViews,
        // GridViews and RecyclerViews then create and place their children before tests look them
        // up.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Drawing into an offscreen ARGB_8888 bitmap runs every view's drawing code without a
        // display; the bitmap is then dropped.
        root.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    /**
     * The chart screen, opened from the main screen as a board row opens it.
     */
    public static ActivityHistoryChart openChart(MainActivity main, String symbol, String market) {
        // The chart is requested with no symbol list and false as the last flag. Under Robolectric
        // the start is only recorded, so the intent is taken back from the shadow and the activity
        // is built here.
        ActivityHistoryChart.open(main, symbol, market, null, false);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup runs the activity through create, start, resume and visible.
        ActivityHistoryChart chart = Robolectric.buildActivity(ActivityHistoryChart.class, intent).setup().get();
        // The widget is taken as the first child of view_container; the cast fails if the layout
        // places anything else there.
        HistoryChartWidget widget = (HistoryChartWidget) ((ViewGroup) chart.findViewById(R.id.view_container)).getChildAt(0);
        // Waits until the history reply has put at least one candle into the share. idleUntil's
        // result is not checked, so after ten seconds the chart is returned as it stands.
        idleUntil(() -> widget.getShare().getCandleCount() > 0);
        return chart;
    }

    /**
     * Depth-first search in child index order, with the root tested before its children, so the
     * first match in layout order is returned. Returns null when nothing matches, including a
     * non-matching root that is not a ViewGroup.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Taps the row of the open bottom sheet whose view carries the menu id.
     */
    public static void pickSheet(Activity activity, int id) {
        // Drawing first lays out the bottom sheet, so its GridView is in the window's view tree.
        draw(activity);
        GridView grid = find(activity.getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter, without a recycled view, only to read their
            // ids. Every row whose id matches is clicked, with its position passed as both the
            // position and the row id.
            View row = grid.getAdapter().getView(i, null, grid);
            if (row.getId() == id) grid.performItemClick(row, i, i);
        }
        // idle(0) makes no timed steps; it only runs the tasks already due, such as those posted
        // by the click.
        idle(0);
    }

    public static AlertDialog dialog() {
        // Robolectric tracks the most recently shown AlertDialog. Comparing the results of two
        // calls tells whether a click opened a new dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Taps the item of the open popup menu that has the title.
     */
    public static void pickMenu(String title) {
        // Only the latest popup menu is searched. Each item whose title equals the argument
        // exactly is handed straight to the menu's click listener, without the menu being shown.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        }
    }

    /**
     * The laid-out row of a price board that shows the symbol, or null.
     */
    public static View rowOf(Activity activity, ListView board, String symbol) {
        // Only rows the ListView has laid out are searched, so a row outside the 1920-pixel window
        // is not found. Rows are matched by tag, so the board must tag each row with its symbol
        // string.
        draw(activity);
        for (int i = 0; i < board.getChildCount(); i++) {
            if (symbol.equals(board.getChildAt(i).getTag())) return board.getChildAt(i);
        }
        return null;
    }

    public static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 200 ms gives four 50 ms steps of looper time and real sleep for the startup replies.
        idle(200);
        return activity;
    }

    /**
     * Runs the main looper, its clock going with the time waited, until the condition holds, for
     * ten seconds at most.
     */
    public static boolean idleUntil(BooleanSupplier done) {
        // 200 rounds of 50 ms give the ten-second bound. Each round moves the looper clock 50 ms
        // and runs what falls due, then tests the condition, then sleeps 50 ms of real time so
        // server threads can post. A condition that is already true returns after one clock step,
        // with no sleep.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            sleep(50);
        }
        return false;
    }

    /**
     * millis is cut to whole 50 ms steps: 120 gives two steps and 40 gives none.
     */
    public static void idle(int millis) {
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
        // Runs the tasks already due without moving the clock any further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Real-time pause that lets threads outside the looper deliver their replies.
     */
    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked, so callers need no throws clause; the
            // thread's interrupt flag is not restored.
            throw new RuntimeException(e);
        }
    }
}
