package com.dratavia.balrog.androidbalrog;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dratavia.balrog.androidbalrog.model.BalrogModel;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Test stand-in for the phone's Bluetooth radio and the gate controllers: it turns Bluetooth LE on
 * and reports advertisements to the scan callbacks the app registered, all on Robolectric's
 * Bluetooth shadows.
 */
public class BalrogControllerStandIn {

    /**
     * Robolectric keeps the app's static fields between tests: forget the model and the broadcast
     * manager that an earlier test built on its own Context.
     */
    public static void reset() throws Exception {
        setStatic(BalrogModel.class, "balrogModel", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static void enableBle() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setEnabled(true);
    }

    /**
     * Reports one advertisement to every running LE scan. A null local name leaves it out of the
     * advertising record.
     */
    public static BluetoothDevice advertise(String address, String systemName, int rssi, String localName) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(systemName);
        byte[] record = localName == null ? new byte[]{2, 0x01, 0x06} : advertisingName(0x09, localName);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
        return device;
    }

    /**
     * A record of the given name type (0x09 complete, 0x08 shortened) followed by zero padding.
     */
    public static byte[] advertisingName(int type, String name) {
        byte[] record = new byte[name.length() + 6];
        record[0] = (byte) (name.length() + 1);
        record[1] = (byte) type;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        return record;
    }
}
