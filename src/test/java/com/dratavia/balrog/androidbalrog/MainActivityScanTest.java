/*
 * Drives the main screen's scan under Robolectric, with BLE enabled or left off per test.
 * Advertisements are fed in through advertise(), and the main looper is idled so that results
 * reach the list. The tests then check the rows (signal level, dBm text, name, address) and the
 * state of the scan button and progress bar. They also check when the LE scan callback is
 * registered and when it is removed. Timing tests advance the looper clock, which shows that a
 * scan lasts 30 seconds from its latest start.
 */
package com.dratavia.balrog.androidbalrog;

import static com.dratavia.balrog.androidbalrog.BalrogControllerStandIn.adapter;
import static com.dratavia.balrog.androidbalrog.BalrogControllerStandIn.advertise;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityScanTest {

    private ActivityController<MainActivity_> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Only resets. Each test calls enableBle() itself, before launch(), and the
        // unavailable-Bluetooth test relies on leaving it off.
        BalrogControllerStandIn.reset();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        activity = controller.get();
    }

    /**
     * Builds a fresh row view from the adapter, with no view to recycle, so the row reflects the
     * adapter's current data.
     */
    private View row(int position) {
        ListView list = activity.findViewById(R.id.scanList);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int rowCount() {
        return ((ListView) activity.findViewById(R.id.scanList)).getAdapter().getCount();
    }

    @Test
    public void scanListsOnlyControllersThenEnds() {
        BalrogControllerStandIn.enableBle();
        launch();
        // Of these three advertisements, only the two from "Balrog" devices become rows. The one
        // whose last argument is null is still listed, with its name shown as "n / a". The
        // "Kettle" one is left out.
        advertise("00:11:22:33:44:01", "Balrog", -60, "Balrog");
        advertise("00:11:22:33:44:02", "Balrog", -90, null);
        advertise("00:11:22:33:44:03", "Kettle", -40, "Kettle");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, rowCount());
        View first = row(0);
        // The signal icon level follows the RSSI: -60 dBm gives level 45 and -90 dBm gives level
        // 25.
        assertEquals(45, ((ImageView) first.findViewById(R.id.rssi)).getDrawable().getLevel());
        assertEquals("-60 dbm", text(first, R.id.text_rssi));
        assertEquals("Balrog", text(first, R.id.name));
        assertEquals("00:11:22:33:44:01", text(first, R.id.address));
        View second = row(1);
        assertEquals(25, ((ImageView) second.findViewById(R.id.rssi)).getDrawable().getLevel());
        assertEquals("n / a", text(second, R.id.name));
        assertEquals("00:11:22:33:44:02", text(second, R.id.address));
        // The scan button stays disabled while a scan runs.
        assertFalse(activity.findViewById(R.id.scanButton).isEnabled());

        // Advancing the clock 30 seconds ends the scan: the button is enabled again and the
        // progress bar is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(activity.findViewById(R.id.scanButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void bluetoothUnavailableShowsErrorAndDoesNotScan() {
        // BLE was never enabled, so launching shows the error toast, hides the progress bar and
        // registers no LE scan callback.
        launch();
        assertEquals("ERROR_BLUETOOTH_UNAVAILABLE", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());

        // Clicking scan in that state starts nothing, so the button stays enabled.
        activity.findViewById(R.id.scanButton).performClick();
        assertTrue(activity.findViewById(R.id.scanButton).isEnabled());
    }

    @Test
    public void scanRestartedBeforeItsEndRunsAFull30Seconds() {
        BalrogControllerStandIn.enableBle();
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        activity.findViewById(R.id.scanButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertFalse(activity.findViewById(R.id.scanButton).isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void returningToTheListDropsTheOldRows() {
        BalrogControllerStandIn.enableBle();
        launch();
        advertise("00:11:22:33:44:01", "Balrog", -60, "Balrog");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rowCount());

        // Pausing and resuming empties the list, so rows from an earlier scan are not shown again.
        controller.pause().resume();
        assertEquals(0, rowCount());
    }

    @Test
    public void scanButtonStartsAFreshScan() {
        BalrogControllerStandIn.enableBle();
        launch();
        // Waits out the first scan so that the click below has to register a new callback rather
        // than find one already running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());

        activity.findViewById(R.id.scanButton).performClick();
        assertFalse(activity.findViewById(R.id.scanButton).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        advertise("00:11:22:33:44:05", "Balrog", -70, "Balrog");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rowCount());
        assertEquals("00:11:22:33:44:05", text(row(0), R.id.address));
    }
}
