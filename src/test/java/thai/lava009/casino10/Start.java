/*
 * Prints the state one run of MainActivity ends in. It waits for the back-end answers, repeats the
 * configuration change that a landscape request brings, and waits for each resulting create's uuid
 * log entry. It then reports the views' visibility, the orientation and the loaded page.
 */
package thai.lava009.casino10;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The start, not a test: runs MainActivity as Android does, against the back end at -Dcasino10.server,
// and prints what the screen holds. mvn -q test -Dtest=Start -Dcasino10.server=http://127.0.0.1:PORT
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        // Sends Robolectric's log entries to standard output, so the run's logs print beside the
        // summary.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives up after about five seconds even if an answer is missing, and goes on with
        // whatever it has.
        for (int i = 0; i < 500 && (MainActivity.openState == null || MainActivity.jumpUrl == null); i++) {
            Thread.sleep(10);
        }
        // The wait below expects one uuid log entry per create, so a landscape change raises the
        // target from one to two.
        int creates = 1;
        if (controller.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // A changed orientation makes the controller recreate the activity, as a device
            // rotation would.
            controller.configurationChange(landscape);
            creates++;
        }
        // On timeout this prints whatever state was reached rather than failing.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("uuid").size() < creates; i++) {
            Thread.sleep(10);
        }
        // Read after the change, since the configuration change may replace the activity the
        // controller holds.
        MainActivity activity = controller.get();
        System.out.println("wv " + shown(activity.webView) + ", bg " + shown(activity.imageView)
                + ", loadView " + shown(activity.loadingView));
        System.out.println("orientation: " + (activity.getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "as the device holds it"));
        System.out.println("page loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "gone";
    }
}
