/*
 * Listens on the app side for the local broadcasts sent by BalrogBleProfileService and turns each
 * one back into a call on the inherited bleManagerCallbacks. makeCustomIntentFilter names thirteen
 * action strings. The receiver from createCustomBroadcastReceiver passes every intent it gets
 * through three dispatch methods, grouped as generic access, device information and position data.
 * Each dispatcher compares the action with its constants and, on a match, reads the payload from
 * the same EXTRA_ keys the service wrote, using -1 for missing ints and null for missing strings.
 * getClassService ties this helper to that service class.
 */
package com.dratavia.balrog.androidbalrog.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import no.nordicsemi.android.nrftoolbox.profile.BleProfileService;
import no.nordicsemi.android.nrftoolbox.profile.BleProfileServiceReady;

public class BalrogBleProfileServiceReady extends BleProfileServiceReady<BalrogBleManagerCallbacks> {

    public BalrogBleProfileServiceReady(Context context) {
        super(context);
    }


    @Override
    protected BroadcastReceiver createCustomBroadcastReceiver() {
        // All three dispatchers run for every intent. Because every action string is distinct, at
        // most one branch across them fires, so the order of the calls does not change the result.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                genericAccess(intent.getAction(), intent);
                deviceInformation(intent.getAction(), intent);
                buttonService(intent.getAction(), intent);
            }
        };
    }

    private void genericAccess(final String action, final Intent intent) {
        if(action.equals(BalrogBleProfileService.BROADCAST_DEVICE_NAME)){
            final String name = intent.getStringExtra(BalrogBleProfileService.EXTRA_DEVICE_NAME);
            bleManagerCallbacks.onDeviceNameValueReceived(name);
        }

        if(action.equals(BalrogBleProfileService.BROADCAST_APPARENCE)){
            // A missing extra yields -1, which is passed on to the callback like any other value.
            final int appearance = intent.getIntExtra(BalrogBleProfileService.EXTRA_APPARENCE,-1);
            bleManagerCallbacks.onApparenceValueReceived(appearance);
        }

        if(action.equals(BalrogBleProfileService.BROADCAST_CONNECTION_PARAMS)){
            // Each of the four parameters falls back to -1 on its own. A broadcast missing one key
            // still triggers the callback, with the other three values intact.
            final int curentIntervalMin = intent.getIntExtra(BalrogBleProfileService.EXTRA_CONNECTION_PARAMS_MIN_CONNECTION_INTERVAL,-1);
            final int currentIntervalMax = intent.getIntExtra(BalrogBleProfileService.EXTRA_CONNECTION_PARAMS_MAX_CONNECTION_INTERVAL,-1);
            final int currentSlaveInterval = intent.getIntExtra(BalrogBleProfileService.EXTRA_CONNECTION_PARAMS_SLAVE_INTERVAL,-1);
            final int superVisionTimeoutMultiplier = intent.getIntExtra(BalrogBleProfileService.EXTRA_CONNECTION_PARAMS_SUPER_VISION_TIMEOUT_MULTIPLIER,-1);
            bleManagerCallbacks.onConnectionParamsValueReceived(curentIntervalMin,currentIntervalMax,currentSlaveInterval,superVisionTimeoutMultiplier);
        }
    }

    private void deviceInformation(final String action, final Intent intent) {
        if(action.equals(BalrogBleProfileService.BROADCAST_MANUFACTURER_NAME)){
            // getStringExtra returns null when the key is absent, so listeners of these
            // device-information callbacks may receive null.
            final String company = intent.getStringExtra(BalrogBleProfileService.EXTRA_MANUFACTURER_NAME);
            bleManagerCallbacks.onManufacturerNameReceived(company);
        }

        if(action.equals(BalrogBleProfileService.BROADCAST_MODEL_NUMBER)){
            final String model = intent.getStringExtra(BalrogBleProfileService.EXTRA_MODEL_NUMBER);
            bleManagerCallbacks.onModelNumberReceived(model);
        }

        if(action.equals(BalrogBleProfileService.BROADCAST_SERIAL_NUMBER)){
            final String serial = intent.getStringExtra(BalrogBleProfileService.EXTRA_SERIAL_NUMBER);
            bleManagerCallbacks.onSerialNumberReceived(serial);
        }

        if(action.equals(BalrogBleProfileService.BROADCAST_HARDWARE_REVISION)){
            final String hardware = intent.getStringExtra(BalrogBleProfileService.EXTRA_HARDWARE_REVISION);
            bleManagerCallbacks.onHardwareRevisionReceived(hardware);
        }

        if(action.equals(BalrogBleProfileService.BROADCAST_SOFTWARE_REVISION)){
            final String softwareRevisionId = intent.getStringExtra(BalrogBleProfileService.EXTRA_SOFTWARE_REVISION);
            bleManagerCallbacks.onSoftwareRevisionReceived(softwareRevisionId);
        }

        if(action.equals(BalrogBleProfileService.BROADCAST_SOFTWARE_VERSION)) {
            final String softwareVersion = intent.getStringExtra(BalrogBleProfileService.EXTRA_SOFTWARE_VERSION);
            bleManagerCallbacks.onSoftwareVersionReceived(softwareVersion);
        }

        if(action.equals(BalrogBleProfileService.BROADCAST_FIRMWARE_REVISION)){
            final String firmwareRevisionId = intent.getStringExtra(BalrogBleProfileService.EXTRA_FIRMWARE_REVISION);
            bleManagerCallbacks.onFirmwareRevisionReceived(firmwareRevisionId);
        }

        if(action.equals(BalrogBleProfileService.BROADCAST_FIRMWARE_VERSION)) {
            final String firmwareVersion = intent.getStringExtra(BalrogBleProfileService.EXTRA_FIRMWARE_VERSION);
            bleManagerCallbacks.onFirmwareVersionReceived(firmwareVersion);
        }
    }

    private void buttonService(final String action, final Intent intent) {
        // The extras are read as time first, then room, but passed as (room, time) to match the
        // callback signature. Swapping the arguments would still compile and would silently mix up
        // the two ints.
        if(BalrogBleProfileService.BROADCAST_DATA_POS.equals(action)){
            final int time = intent.getIntExtra(BalrogBleProfileService.EXTRA_DATA_POS_TIME_ROOM,-1);
            final int room = intent.getIntExtra(BalrogBleProfileService.EXTRA_DATA_POS_ROOM_ID,-1);
            bleManagerCallbacks.onPosDataReceived(room,time);
        }
        if(BalrogBleProfileService.BROADCAST_CONFIG_POS.equals(action)){
            // The array comes back as null when the extra is absent, and it is passed on without
            // any length check.
            final byte[] listRoom =intent.getByteArrayExtra(BalrogBleProfileService.EXTRA_CONFIG_POS_LIST_ROOM);
            bleManagerCallbacks.onPosConfigReceived(listRoom);
        }
    }

    /**
     * Lists exactly the actions the dispatchers handle. An action added to the service but left
     * out here never reaches the receiver, and an action listed here without a dispatcher branch
     * is received and ignored.
     */
    @Override
    protected IntentFilter makeCustomIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BalrogBleProfileService.BROADCAST_DEVICE_NAME);
        intentFilter.addAction(BalrogBleProfileService.BROADCAST_APPARENCE);
        intentFilter.addAction(BalrogBleProfileService.BROADCAST_CONNECTION_PARAMS);
        intentFilter.addAction(BalrogBleProfileService.BROADCAST_MANUFACTURER_NAME);
        intentFilter.addAction(BalrogBleProfileService.BROADCAST_MODEL_NUMBER);
        intentFilter.addAction(BalrogBleProfileService.BROADCAST_SERIAL_NUMBER);
        intentFilter.addAction(BalrogBleProfileService.BROADCAST_HARDWARE_REVISION);
        intentFilter.addAction(BalrogBleProfileService.BROADCAST_SOFTWARE_REVISION);
        intentFilter.addAction(BalrogBleProfileService.BROADCAST_SOFTWARE_VERSION);
        intentFilter.addAction(BalrogBleProfileService.BROADCAST_FIRMWARE_REVISION);
        intentFilter.addAction(BalrogBleProfileService.BROADCAST_FIRMWARE_VERSION);
        intentFilter.addAction(BalrogBleProfileService.BROADCAST_CONFIG_POS);
        intentFilter.addAction(BalrogBleProfileService.BROADCAST_DATA_POS);
        return intentFilter;
    }

    /**
     * Reports BalrogBleProfileService as the service class this helper belongs to. It must be the
     * class whose broadcast actions the filter above matches.
     */
    @Override
    protected Class<? extends BleProfileService> getClassService() {
        return BalrogBleProfileService.class;
    }
}
