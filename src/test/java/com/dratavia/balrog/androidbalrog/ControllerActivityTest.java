/*
 * Drives the controller screen under Robolectric. The setup lists two advertised controllers on
 * the main screen, taps the second row, and starts ControllerActivity_ from the intent that tap
 * produced, so the activity gets the same extras it would get in use. After that it runs the
 * service. Each test then accepts the GATT link, or leaves it pending, and checks the state label
 * and its colour, the bytes the gate buttons write, and what tearing the activity down does to the
 * link, the service and its binding. BalrogModel is read through the static getInstance(), so the
 * tests see the same model the screens drive.
 */
package com.dratavia.balrog.androidbalrog;

import static com.dratavia.balrog.androidbalrog.BalrogControllerStandIn.acceptConnection;
import static com.dratavia.balrog.androidbalrog.BalrogControllerStandIn.advertise;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavia.balrog.androidbalrog.ble.BalrogBleProfileService;
import com.dratavia.balrog.androidbalrog.model.BalrogModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes draw() paint real pixels, which the tab indicator colour check reads
 * back from a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControllerActivityTest {

    /**
     * The second advertised device, address ending 02, which is the row the setup taps; tests
     * accept or drop its link.
     */
    private BluetoothDevice device;
    private ActivityController<ControllerActivity_> controller;
    /**
     * The service instance returned by runService() once the controller activity is up; used to
     * check that it stops itself.
     */
    private BalrogBleProfileService service;

    /**
     * Lists two controllers on the main screen and taps the second row.
     */
    @Before
    public void openSecondController() throws Exception {
        // Runs before enableBle() and before any activity is built, so each test starts from the
        // same adapter state.
        BalrogControllerStandIn.reset();
        BalrogControllerStandIn.enableBle();
        MainActivity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        advertise("00:11:22:33:44:01", "Balrog", -60, "Balrog");
        device = advertise("00:11:22:33:44:02", "Balrog", -70, "Balrog");
        // Lets the queued scan results reach the list adapter before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.scanList);
        // Position 1 is the second row, the -70 dBm device at address 02, so the activity is
        // opened for that device and not the first.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ControllerActivity_.class.getName(), started.getComponent().getClassName());
        // Built from the captured intent rather than a bare one, so the activity receives the
        // selected device's extras.
        controller = Robolectric.buildActivity(ControllerActivity_.class, started).setup();
        // Called after setup(), once the activity has had its chance to start the service.
        service = BalrogControllerStandIn.runService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView view(int id) {
        return controller.get().findViewById(id);
    }

    @Test
    public void connectsOpensBothGatesAndClosesOnLinkLoss() {
        // The first child of the sliding tab layout is its tab strip; only a single tab, "Config",
        // is expected.
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.slidingTabLayout)).getChildAt(0);
        assertEquals(1, tabStrip.getChildCount());
        assertEquals("Config", ((TextView) tabStrip.getChildAt(0)).getText().toString());
        ViewGroup tabs = controller.get().findViewById(R.id.slidingTabLayout);
        Bitmap drawn = Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(), Bitmap.Config.ARGB_8888);
        tabs.draw(new Canvas(drawn));
        // Bottom row, horizontal middle: the pixel where the selected tab's indicator is drawn,
        // expected red.
        assertEquals(Color.RED, drawn.getPixel(tabs.getWidth() / 2, tabs.getHeight() - 1));

        assertEquals("Balrog", view(R.id.textNameDevice).getText().toString());
        assertEquals("00:11:22:33:44:02", view(R.id.textAddressDevice).getText().toString());
        // Before acceptConnection() the link is still pending, so the label reads "Connecting..."
        // in orange, rgb(255, 165, 0).
        assertEquals("Connecting...", view(R.id.textStateDevice).getText().toString());
        assertEquals(Color.rgb(255, 165, 0), view(R.id.textStateDevice).getCurrentTextColor());

        BluetoothGatt gatt = acceptConnection(device);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", view(R.id.textStateDevice).getText().toString());
        assertEquals(Color.GREEN, view(R.id.textStateDevice).getCurrentTextColor());

        // Each gate button writes its own gate number as a single byte: gate 1 writes {1}, gate 2
        // writes {2}.
        controller.get().findViewById(R.id.buttonGate1).performClick();
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        controller.get().findViewById(R.id.buttonGate2).performClick();
        assertArrayEquals(new byte[]{2}, shadowOf(gatt).getLatestWrittenBytes());

        // A remote disconnection turns the label red, sets it to "Disconnected" and finishes the
        // activity.
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", view(R.id.textStateDevice).getText().toString());
        assertEquals(Color.RED, view(R.id.textStateDevice).getCurrentTextColor());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void nothingIsWrittenWhileNotConnectedAndLeavingDisconnects() {
        // The setup already started a connection attempt that has not been accepted, so a GATT
        // object exists. Nothing written through it shows that writes are refused until the link
        // is up.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // sendOpenGate returns false while not connected, and the button click that follows leaves
        // the latest written bytes null.
        assertFalse(BalrogModel.getInstance().sendOpenGate((byte) 1));
        controller.get().findViewById(R.id.buttonGate1).performClick();
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        acceptConnection(device);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BalrogModel.getInstance().isConnected());
        // Destroying the activity while connected drops the model's link and makes the service
        // stop itself.
        controller.pause().stop().destroy();
        assertFalse(BalrogModel.getInstance().isConnected());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void leavingWhileConnectingThenPickingAgainKeepsOneBinding() {
        // Leaving while the link is still pending, then opening the screen again, must leave one
        // bound service connection, not two.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(ControllerActivity_.class).setup();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
