package com.dratavia.balrog.androidbalrog;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dratavia.balrog.androidbalrog.ble.BalrogBleProfileService;
import com.dratavia.balrog.androidbalrog.model.BalrogModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.dratavia.balrog.androidbalrog.ble.BalrogBleManager.*;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

/**
 * Test stand-in for the phone's Bluetooth radio and the gate controllers: it turns Bluetooth LE on,
 * reports advertisements to the scan callbacks the app registered, and answers the app's GATT
 * connection with the controller's services, all on Robolectric's Bluetooth shadows. It also does
 * Android's part for BalrogBleProfileService, which Robolectric does not run by itself.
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
        // As on Android, unbinding does not report the service as disconnected: only its death does.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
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

    /**
     * Android's part: the service is made from the intent the app started, started, and its binder
     * handed to the app's bound connection once the system's own answer to bindService has run.
     */
    public static BalrogBleProfileService runService() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent = application.getNextStartedService();
        // bindService records the same intent again
        application.clearStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        BalrogBleProfileService service = Robolectric.buildService(BalrogBleProfileService.class, intent)
                .create().startCommand(0, 1).get();
        IBinder binder = service.onBind(intent);
        for (ServiceConnection connection : application.getBoundServiceConnections()) {
            connection.onServiceConnected(intent.getComponent(), binder);
        }
        return service;
    }

    public static BluetoothGattService genericAccess(String name) {
        BluetoothGattService service = new BluetoothGattService(SERVICE_GENERIC_ACCESS_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, DEVICE_NAME_CHARACTERISTIC_UUID, PROPERTY_READ, name.getBytes());
        characteristic(service, APPEARENCE_CHARACTERISTIC_UUID, PROPERTY_READ, new byte[]{0x40, 0x01});
        characteristic(service, PERIPHERAL_PREFERRED_CONNECTION_PARAMETERS_CHARACTERISTIC_UUID, PROPERTY_READ,
                new byte[]{24, 0, 40, 0, 0, 0, (byte) 0x90, 0x01});
        return service;
    }

    public static BluetoothGattService deviceInformation() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_DEVICE_INFORMATION_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, MANUFACTURER_NAME_CHARACTERISTIC_UUID, PROPERTY_READ, "Dratavia".getBytes());
        characteristic(service, MODEL_NUMBER_CHARACTERISTIC_UUID, PROPERTY_READ, "BG-2".getBytes());
        characteristic(service, SERIAL_NUMBER_CHARACTERISTIC_UUID, PROPERTY_READ, "SN-0042".getBytes());
        characteristic(service, HARDWARE_REVISION_CHARACTERISTIC_UUID, PROPERTY_READ, "HW-1.1".getBytes());
        characteristic(service, SOFTWARE_REVISION_CHARACTERISTIC_UUID, PROPERTY_READ, "SW-2.0".getBytes());
        characteristic(service, FIRMWARE_REVISION_CHARACTERISTIC_UUID, PROPERTY_READ, "FW-3.4".getBytes());
        return service;
    }

    public static BluetoothGattService bus() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_BUS_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, BUS_BUTTON_PUSHED_CHARACTERISTIC_UUID, PROPERTY_READ | PROPERTY_NOTIFY, new byte[]{0})
                .addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic(service, BUS_LED_CHARACTERISTIC_UUID, PROPERTY_READ | PROPERTY_WRITE, new byte[]{0});
        characteristic(service, BUS_PUSH_BUTTON_CHARACTERISTIC_UUID, PROPERTY_WRITE, null);
        characteristic(service, BUS_CONTROL_CHARACTERISTIC_UUID, PROPERTY_WRITE, null);
        characteristic(service, BUS_STATUS_CHARACTERISTIC_UUID, PROPERTY_READ, new byte[]{0});
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Answers the app's latest GATT connection to the device: the controller offers these services
     * and the link comes up.
     */
    public static BluetoothGatt acceptConnection(BluetoothDevice device, BluetoothGattService... services) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
        }
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    public static BluetoothGatt acceptConnection(BluetoothDevice device) {
        return acceptConnection(device, genericAccess(device.getName()), deviceInformation(), bus());
    }
}
