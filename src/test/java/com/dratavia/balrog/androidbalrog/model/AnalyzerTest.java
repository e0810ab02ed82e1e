/*
 * Checks the model's analyser, which scans for controllers and then connects to each one found,
 * one at a time. An Observer on the model collects the data of every notification.
 * connectStartedService() checks that each service start carries the expected device address, runs
 * the service and accepts the link. endToAnalyzeDevice() moves the analyser from one device to the
 * next. A single END_ANALYSER notification marks the end, both after the last device and when the
 * scan finds none.
 */
package com.dratavia.balrog.androidbalrog.model;

import static com.dratavia.balrog.androidbalrog.BalrogControllerStandIn.acceptConnection;
import static com.dratavia.balrog.androidbalrog.BalrogControllerStandIn.advertise;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;

import com.dratavia.balrog.androidbalrog.BalrogControllerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import no.nordicsemi.android.nrftoolbox.profile.BleProfileService;

@RunWith(RobolectricTestRunner.class)
public class AnalyzerTest {

    private final List<Object> notified = new ArrayList<>();
    private BalrogModel model;
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        BalrogControllerStandIn.reset();
        BalrogControllerStandIn.enableBle();
        model = BalrogModel.createInstance(RuntimeEnvironment.getApplication());
        // Records the data argument of each notification, so tests can check both how many were
        // sent and what they carried.
        model.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                notified.add(data);
            }
        });
    }

    private BluetoothGatt connectStartedService(BluetoothDevice device) {
        // Every service start recorded so far must name this device through EXTRA_DEVICE_ADDRESS.
        assertFalse(application.getAllStartedServices().isEmpty());
        for (Intent started : application.getAllStartedServices()) {
            assertEquals(device.getAddress(), started.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS));
        }
        BalrogControllerStandIn.runService();
        BluetoothGatt gatt = acceptConnection(device);
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    private void assertAnalyserEnded() {
        assertEquals(1, notified.size());
        // The end notification's data is a Map in which the END_ANALYSER key maps to END_ANALYSER
        // itself.
        assertEquals(BalrogModel.END_ANALYSER, ((Map<?, ?>) notified.get(0)).get(BalrogModel.END_ANALYSER));
    }

    @Test
    public void analyserVisitsEachControllerInTurn() {
        model.startAnalyzer();
        BluetoothDevice first = advertise("00:11:22:33:44:01", "Balrog", -60, "Balrog");
        BluetoothDevice second = advertise("00:11:22:33:44:02", "Balrog", -70, "Balrog");
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt firstGatt = connectStartedService(first);

        // Ending the first device drops its GATT link and moves on to the second controller.
        model.endToAnalyzeDevice();
        assertFalse(shadowOf(firstGatt).isConnected());
        connectStartedService(second);
        assertTrue(model.isConnected());
        // No notification is sent while a device is still left to visit; the end is reported only
        // after the second one.
        assertTrue(notified.isEmpty());

        model.endToAnalyzeDevice();
        assertFalse(model.isConnected());
        assertAnalyserEnded();
    }

    @Test
    public void scanWithoutControllersEndsTheAnalyser() {
        model.startAnalyzer();
        // A full 30-second scan that finds no controller starts no service and ends the analyser
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(application.peekNextStartedService());
        assertAnalyserEnded();
    }
}
