/*
 * Robolectric tests of MainActivity's settings page. setUp gives every test the same start:
 * TestHost is reset, a group Tech holding AAPL and MSFT is seeded, MainActivity is started, and
 * its ViewPager is moved to item 3 before idling. Each test then clicks a button found through
 * view(id) and accepts the dialog with confirm(). It checks toasts, files, and what ChartSettings
 * and Settings hold; the restore test carries on into a second MainActivity built from the intent
 * the first one starts.
 */
package com.selrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valvatec.ActivityGuide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import app.settings.ChartSettings;
import app.settings.Constants;
import app.settings.Settings;
import app.settings.TestHost;
import stockchart.framework.R;

/**
 * The Setting tab: backup and restore through the storage stand-in, and the guide.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTabTest {
    MainActivity main;
    /**
     * The folder the backups are checked in: standin-storage under the app's files directory, the
     * same one FirebaseStorage.getReference uses when the standin.storage property is unset.
     */
    File storage;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "standin-storage");
        TestHost.seedGroup("Tech", "AAPL", "MSFT");
        main = TestHost.startMain();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3);
        TestHost.idle(0);
    }

    View view(int id) {
        // Throws NullPointerException if settingFragment has no view.
        return main.settingFragment.getView().findViewById(id);
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(300);
    }

    @Test
    public void titleShowsTheVersion() throws Exception {
        // Read from the package manager, so the test follows whatever versionName the build sets.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals("Stockchart " + version, ((TextView) view(R.id.app_title)).getText().toString());
    }

    @Test
    public void savedPortfolioIsRestoredAfterARestart() {
        // NYSE is added and saved before the backup so that the restore, after NYSE is removed
        // again below, can be seen to bring it back.
        Settings.addSelectedMarket("NYSE");
        Settings.save();
        view(R.id.button_save_portfolio).performClick();
        confirm();
        assertEquals("Data saved to server.", ShadowToast.getTextOfLatestToast());
        // A file must be in storage exactly when it exists locally, so files the app never wrote
        // may be absent on both sides; favorite.dat is then required outright.
        for (String name : new String[] {"favorite.dat", "filterset.dat", "options.dat", "options0.dat", "options2.dat"}) {
            assertEquals(name, new File(Constants.dataDir, name).exists(), new File(storage, "user_example.com_" + name).exists());
        }
        assertTrue(new File(storage, "user_example.com_favorite.dat").exists());

        // The group and the market are dropped only after the backup, so after the restore they
        // can have come from nothing but storage.
        ChartSettings.peekInstance().removeGroup(ChartSettings.peekInstance().findGroup("Tech"));
        Settings.removeSelectedMarket("NYSE");
        Settings.save();
        view(R.id.button_restore_portfolio).performClick();
        confirm();
        // The restore starts the next activity only after some looper runs, so this waits for it
        // instead of checking at once.
        assertTrue(TestHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals("Restarting...", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TestHost.idle(300);
        assertEquals("Tech", pagerTitle(again, 0));
        assertTrue(ChartSettings.peekInstance().findGroup("Tech").containsSymbol("MSFT"));
        assertEquals(Arrays.asList("NYSE"), Settings.getSelectedMarkets());
    }

    static String pagerTitle(MainActivity activity, int page) {
        ViewPager pager = activity.stocksFragment.getView().findViewById(R.id.pager);
        return pager.getAdapter().getPageTitle(page).toString();
    }

    @Test
    public void restoreWithNothingStoredKeepsTheLocalFiles() {
        view(R.id.button_restore_portfolio).performClick();
        confirm();
        assertEquals("Restarting...", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Constants.dataDir, "favorite.dat").exists());
        assertNotNull(ChartSettings.peekInstance().findGroup("Tech"));
    }

    @Test
    public void guideShowsATopicAndCloses() {
        view(R.id.btnGuide).performClick();
        // The guide is a separately started activity, so it is built from the intent main started.
        ActivityGuide guide = Robolectric.buildActivity(ActivityGuide.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView topics = guide.findViewById(R.id.lvGuideList);
        assertEquals(8, topics.getAdapter().getCount());
        topics.performItemClick(null, 1, 1);
        TestHost.idle(500);
        assertEquals("Open historical chart", ((TextView) guide.findViewById(R.id.tvGuideTitle)).getText().toString());
        ImageView image = guide.findViewById(R.id.ivGuide);
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.frameGuideContent).getVisibility());
        guide.findViewById(R.id.btnDismiss).performClick();
        TestHost.idle(500);
        // Dismiss only hides the topic's content and leaves the guide open; imgBack is what
        // finishes it.
        assertFalse(guide.findViewById(R.id.frameGuideContent).getVisibility() == View.VISIBLE);
        guide.findViewById(R.id.imgBack).performClick();
        assertTrue(guide.isFinishing());
    }
}
