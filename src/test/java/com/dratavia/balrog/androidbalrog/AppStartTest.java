/*
 * Finds the activity the manifest declares for MAIN and LAUNCHER instead of naming a class, builds
 * it through the startup lifecycle, and checks the title text and the Scan button.
 */
package com.dratavia.balrog.androidbalrog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity, opened in
 * Robolectric. Run it alone with: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        // Clears static state left by earlier tests in the same run, so this activity builds its
        // model and broadcast manager on this test's Context.
        BalrogControllerStandIn.reset();
        // setPackage limits resolution to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        Class<? extends Activity> activityClass =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and making it visible, so its
        // views are laid out before the checks.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        TextView title = activity.findViewById(R.id.app_name);
        Button scan = activity.findViewById(R.id.scanButton);
        // The title must be the app name followed by the version suffix.
        assertEquals(activity.getString(R.string.app_name) + " - 1.0.3", title.getText().toString());
        assertEquals("Scan", scan.getText().toString());
        // isShown is true only while the button and every ancestor are visible and attached to a
        // window.
        assertTrue(scan.isShown());
    }
}
