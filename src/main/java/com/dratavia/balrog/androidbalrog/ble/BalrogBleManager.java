/*
 * Describes the GATT services the gate controller uses and turns reads from them into typed
 * callbacks. The constructor registers three services with their characteristic lists in the base
 * BleManager: generic access, device information and a custom bus service. sendOpenGate writes a
 * one-byte gate id to the bus service, readDeviceName requests the name, and the read handler
 * decodes whichever known characteristic came back and passes the value to mCallbacks. Writes,
 * notifications, indications and disconnects are only logged.
 */
package com.dratavia.balrog.androidbalrog.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import no.nordicsemi.android.nrftoolbox.profile.BleManager;

public class BalrogBleManager extends BleManager<BalrogBleManagerCallbacks> {
	private static final String TAG = "BalrogBleManager";

    private static final int BT_GPIO_RELAY_1 = 1;
    private static final int BT_GPIO_RELAY_2 = 2;
    private static final int BT_GPIO_RELAY_3 = 3;
    private static final int BT_GPIO_RELAY_4 = 4;

    /**
     * The standard services and characteristics use the Bluetooth base UUID, with the 16-bit
     * assigned number in the first group.
     */
    public static final UUID SERVICE_GENERIC_ACCESS_UUID                            = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_NAME_CHARACTERISTIC_UUID                        = UUID.fromString("00002A00-0000-1000-8000-00805f9b34fb");
    public static final UUID APPEARENCE_CHARACTERISTIC_UUID                         = UUID.fromString("00002A01-0000-1000-8000-00805f9b34fb");
    public static final UUID PERIPHERAL_PREFERRED_CONNECTION_PARAMETERS_CHARACTERISTIC_UUID         = UUID.fromString("00002A04-0000-1000-8000-00805f9b34fb");

    public static final UUID SERVICE_DEVICE_INFORMATION_UUID                       = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_NAME_CHARACTERISTIC_UUID               = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER_CHARACTERISTIC_UUID                    = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER_CHARACTERISTIC_UUID                   = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION_CHARACTERISTIC_UUID               = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION_CHARACTERISTIC_UUID               = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_CHARACTERISTIC_UUID               = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");


    /**
     * Custom bus service. Its characteristics share every group but the first with the service
     * UUID.
     */
    public static final UUID SERVICE_BUS_UUID                                       = UUID.fromString("dead0001-2dbb-4d90-91d7-bdc47b265643");
    public static final UUID BUS_BUTTON_PUSHED_CHARACTERISTIC_UUID                = UUID.fromString("dead1524-2dbb-4d90-91d7-bdc47b265643");
    public static final UUID BUS_LED_CHARACTERISTIC_UUID                          = UUID.fromString("dead1525-2dbb-4d90-91d7-bdc47b265643");
    public static final UUID BUS_PUSH_BUTTON_CHARACTERISTIC_UUID          = UUID.fromString("dead1526-2dbb-4d90-91d7-bdc47b265643");
    public static final UUID BUS_CONTROL_CHARACTERISTIC_UUID                      = UUID.fromString("dead1527-2dbb-4d90-91d7-bdc47b265643");
    public static final UUID BUS_STATUS_CHARACTERISTIC_UUID                       = UUID.fromString("dead1528-2dbb-4d90-91d7-bdc47b265643");

    public BalrogBleManager(final Context context) {
        super(context);
        // Each call registers one service together with the characteristics this manager expects
        // in it.
        initFilterGenericAccess();
        initFilterDeviceInformation();
        initFilterCustomService();
    }

    private void initFilterDeviceInformation(){
        final ArrayList<UUID> deviceCharacteristics = new ArrayList<UUID>();
        deviceCharacteristics.add(MANUFACTURER_NAME_CHARACTERISTIC_UUID);
        deviceCharacteristics.add(MODEL_NUMBER_CHARACTERISTIC_UUID);
        deviceCharacteristics.add(SERIAL_NUMBER_CHARACTERISTIC_UUID);
        deviceCharacteristics.add(HARDWARE_REVISION_CHARACTERISTIC_UUID);
        deviceCharacteristics.add(SOFTWARE_REVISION_CHARACTERISTIC_UUID);
        deviceCharacteristics.add(FIRMWARE_REVISION_CHARACTERISTIC_UUID);
        // Only this service is registered with the extra true argument; the other two use the
        // two-argument form.
        addService(SERVICE_DEVICE_INFORMATION_UUID, deviceCharacteristics, true);
    }

    private void initFilterCustomService(){
        final ArrayList<UUID> busCharacteristics = new ArrayList<UUID>();
        busCharacteristics.add(BUS_BUTTON_PUSHED_CHARACTERISTIC_UUID);
        busCharacteristics.add(BUS_LED_CHARACTERISTIC_UUID);
        busCharacteristics.add(BUS_PUSH_BUTTON_CHARACTERISTIC_UUID);
        busCharacteristics.add(BUS_CONTROL_CHARACTERISTIC_UUID);
        busCharacteristics.add(BUS_STATUS_CHARACTERISTIC_UUID);
        addService(SERVICE_BUS_UUID, busCharacteristics);
    }
    private void initFilterGenericAccess(){
        final ArrayList<UUID> garCharacteristics = new ArrayList<UUID>();
        garCharacteristics.add(DEVICE_NAME_CHARACTERISTIC_UUID);
        garCharacteristics.add(APPEARENCE_CHARACTERISTIC_UUID);
        garCharacteristics.add(PERIPHERAL_PREFERRED_CONNECTION_PARAMETERS_CHARACTERISTIC_UUID);
        addService(SERVICE_GENERIC_ACCESS_UUID, garCharacteristics);
    }

    public boolean  readDeviceName(){
        // Returns the base class's result for starting the read. The name itself arrives later
        // through onCharacteristicRead as onDeviceNameValueReceived.
        return readFromService(SERVICE_GENERIC_ACCESS_UUID, DEVICE_NAME_CHARACTERISTIC_UUID);
    }

    /**
     * Send Open Gate Barrier
     */
    public boolean sendOpenGate(final byte GATEID){
        // The payload is exactly one byte holding the gate id, and ConfigFragment sends 1 or 2.
        final byte[] gate = new byte[1];
        gate[0] = GATEID;
        // Returns writeToService's result. Completion is seen only in onCharacteristicWrite, which
        // just logs it.
        return writeToService(SERVICE_BUS_UUID, BUS_PUSH_BUTTON_CHARACTERISTIC_UUID, gate);
    }

    @Override
    protected BleManagerGattCallback createBleManagerCallback() {
        return  new BleManagerGattCallback() {
            @Override
            protected void onDeviceDisconnected() {
                Log.d(TAG,"onDeviceDisconnected ");
            }

            @Override
            protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Log.d(TAG, "onCharacteristicRead");
                // The checks below are separate ifs, but a characteristic has one UUID, so at most
                // one branch runs per read. Unknown UUIDs fall through without a callback.
                if(characteristic != null && DEVICE_NAME_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
                    // Reads the whole value, from offset 0, as a string.
                    String valueDeviceName =characteristic.getStringValue(0);
                    mCallbacks.onDeviceNameValueReceived(valueDeviceName);
                }

                if(characteristic != null && APPEARENCE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
                    // Appearance is read as a signed 16-bit little-endian value at offset 0.
                    int valueAppearance =characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);
                    mCallbacks.onApparenceValueReceived(valueAppearance);
                }

                if(characteristic != null && PERIPHERAL_PREFERRED_CONNECTION_PARAMETERS_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
                    // The value holds four 16-bit fields, read little-endian at offsets 0, 2, 4
                    // and 6: minimum interval, maximum interval, latency and supervision timeout
                    // multiplier.
                    int minConnectionInterval              =characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);
                    int maxConnectionInterval              =characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);

                    // Scales each interval by about 1.25 with integer division, because the
                    // characteristic counts intervals in 1.25 ms steps. A raw 24 gives 24 + 24/4 =
                    // 30, and a raw 25 gives 25 + 6 = 31, losing the quarter.
                    minConnectionInterval += minConnectionInterval/4;
                    maxConnectionInterval += maxConnectionInterval/4;

                    // Latency and the timeout multiplier are passed on unscaled.
                    int slaveLatency                        =characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 4);
                    int superVisionTimeoutMultiplier        =characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 6);
                    mCallbacks.onConnectionParamsValueReceived(minConnectionInterval,
                            maxConnectionInterval,
                            slaveLatency,
                            superVisionTimeoutMultiplier);
                }

                if(characteristic != null && MANUFACTURER_NAME_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
                    String company =characteristic.getStringValue(0);
                    mCallbacks.onManufacturerNameReceived(company);
                }

                if(characteristic != null && MODEL_NUMBER_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
                    String model =characteristic.getStringValue(0);
                    mCallbacks.onModelNumberReceived(model);
                }

                if(characteristic != null && SERIAL_NUMBER_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
                    String serial =characteristic.getStringValue(0);
                    mCallbacks.onSerialNumberReceived(serial);
                }

                if(characteristic != null && HARDWARE_REVISION_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
                    String hardware =characteristic.getStringValue(0);
                    mCallbacks.onHardwareRevisionReceived(hardware);
                }

                if(characteristic != null && SOFTWARE_REVISION_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
                    String software =characteristic.getStringValue(0);
                    mCallbacks.onSoftwareRevisionReceived(software);
                }

                if(characteristic != null && FIRMWARE_REVISION_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
                    String firmware =characteristic.getStringValue(0);
                    mCallbacks.onFirmwareRevisionReceived(firmware);
                }


                // Button-pushed values are only logged as a byte list, and no callback carries
                // them.
                if(characteristic != null && BUS_BUTTON_PUSHED_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
                    Log.d(TAG,"BUS_BUTTON_PUSHED_CHARACTERISTIC_UUID received " + Arrays.toString(characteristic.getValue()));
                }
            }

            @Override
            protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Log.d(TAG,"onCharacteristicWrite");
            }

            @Override
            protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Log.d(TAG,"onCharacteristicNotified");
            }

            @Override
            protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Log.d(TAG,"onCharacteristicIndicated");
            }
        };
    }
}
