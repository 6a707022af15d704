/*
 * Settings are initialised and pointed at the server before MainActivity is built. The permission
 * request the activity makes is then answered as granted. Only after about three seconds of looper
 * time is the window measured and drawn, so the picture shows what the app loaded by then.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.selrivia.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import app.settings.Constants;
import app.settings.Settings;
import standin.StandInServer;
import stockchart.framework.R;

/**
 * The start command's host: runs the app in Robolectric against the stand-in server on loopback,
 * writes target/screen.png and prints the tab titles. Not part of the test run; start it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        Constants.init(app);
        Settings.init(app);
        // Saved before the activity exists, so the activity is built with this URL already stored.
        Settings.putString(server.url(), "server_url");
        Settings.save();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user taps Allow on the storage permission request.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // Answers the activity's own callback as well as granting in the shadow, with two grant
        // results, one for each permission expected.
        activity.onRequestPermissionsResult(1003, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Thirty rounds of 100 ms real sleep plus 100 ms of looper time: the sleep lets okhttp's
        // threads finish, and the idling runs the replies they post to the main looper.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View root = activity.getWindow().getDecorView();
        // With no real screen, the decor view is measured and laid out at a fixed 1080 by 1920
        // before it is drawn into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TabLayout tabs = activity.findViewById(R.id.rootTabs);
        for (int i = 0; i < tabs.getTabCount(); i++) System.out.println(tabs.getTabAt(i).getText());
        server.stop();
    }
}
