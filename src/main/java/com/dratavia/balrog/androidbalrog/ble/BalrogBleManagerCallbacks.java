/*
 * Extends the base BLE manager callbacks with one method per decoded value. BalrogBleManager's
 * read handler calls the first nine. ControllerActivity implements all of them and, of these,
 * forwards only onPosConfigReceived to ConfigFragment.
 */
package com.dratavia.balrog.androidbalrog.ble;

import no.nordicsemi.android.nrftoolbox.profile.BleManagerCallbacks;

public interface BalrogBleManagerCallbacks extends BleManagerCallbacks {

    void onDeviceNameValueReceived(final String deviceName);
    void onApparenceValueReceived(final int apparence);
    /**
     * Both intervals arrive already scaled by 1.25, while latency and the timeout multiplier
     * arrive as read.
     */
    void onConnectionParamsValueReceived(final int minConnectionInterval,
                                         final int maxConnectionInterval,
                                         final int slaveLatency,
                                         final int superVisionTimeoutMultiplier);
    void onManufacturerNameReceived(final String company);
    void onModelNumberReceived(final String model);
    void onSerialNumberReceived(final String serial);
    void onHardwareRevisionReceived(final String hardware);
    void onSoftwareRevisionReceived(final String softwareId);
    void onFirmwareRevisionReceived(final String firmwareId);
    void onSoftwareVersionReceived(final String softwareVersion);
    void onFirmwareVersionReceived(final String firmwareVersion);
    void onPosDataReceived(final int roomId, final int time);
    void onPosConfigReceived(final byte[] roomList);

}
