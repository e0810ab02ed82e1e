/*
 * Turns each value reported through BalrogBleManagerCallbacks into a local broadcast that stays
 * inside the app process. The class is a BleProfileService whose createBleManager supplies a
 * BalrogBleManager, and it implements the callbacks itself. Each callback method builds an Intent
 * whose action is one of the BROADCAST_ constants and puts its payload under the matching EXTRA_
 * keys. BalrogBleProfileServiceReady registers for the same action strings and reads back the same
 * keys, so these constants are the contract between the two classes and must stay identical on
 * both sides.
 */
package com.dratavia.balrog.androidbalrog.ble;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import no.nordicsemi.android.nrftoolbox.profile.BleManager;
import no.nordicsemi.android.nrftoolbox.profile.BleProfileService;

public class BalrogBleProfileService extends BleProfileService implements BalrogBleManagerCallbacks{

    /**
     * Action strings for the broadcasts below. Each must differ from all the others, because the
     * receiving side picks its handler by comparing the action against these values alone. The
     * text of a string serves only as a key and is never parsed.
     */
    public static final String BROADCAST_DEVICE_NAME = "com.dratavia.gollum.api.gollumandroidlib.BROADCAST_DEVICE_NAME";
    public static final String BROADCAST_APPARENCE = "com.dratavia.gollum.api.gollumandroidlib.BROADCAST_APPARENCE";
    public static final String BROADCAST_CONNECTION_PARAMS = "com.dratavia.gollum.api.gollumandroidlib.BROADCAST_CONNECTION_PARAMS";
    public static final String BROADCAST_MANUFACTURER_NAME = "com.dratavia.gollum.api.gollumandroidlib.BROADCAST_MANUFACTURER_NAME";
    public static final String BROADCAST_MODEL_NUMBER = "com.dratavia.gollum.api.gollumandroidlib.BROADCAST_MODEL_NUMBER";
    public static final String BROADCAST_HARDWARE_REVISION = "com.dratavia.gollum.api.gollumandroidlib.BROADCAST_HARDWARE_REVISION";
    public static final String BROADCAST_SOFTWARE_REVISION = "com.dratavia.gollum.api.gollumandroidlib.BROADCAST_SOFTWARE_REVISION";
    public static final String BROADCAST_SOFTWARE_VERSION = "com.dratavia.gollum.api.gollumandroidlib.BROADCAST_SOFTWARE_VERSION";
    public static final String BROADCAST_FIRMWARE_REVISION = "com.dratavia.gollum.api.gollumandroidlib.BROADCAST_FIRMWARE_REVISION";
    public static final String BROADCAST_FIRMWARE_VERSION = "com.dratavia.gollum.api.gollumandroidlib.BROADCAST_FIRMWARE_VERSION";
    public static final String BROADCAST_SERIAL_NUMBER = "com.dratavia.gollum.api.gollumandroidlib.BROADCAST_SERIAL_NUMBER";
    public static final String BROADCAST_DATA_POS =  "com.dratavia.balrog.androidbalrog.BROADCAST_DATA_POS";
    public static final String BROADCAST_CONFIG_POS = "com.dratavia.balrog.androidbalrog.BROADCAST_CONFIG_POS";


    /**
     * Extra keys that carry each broadcast's payload. The receiving side reads them back with
     * defaults, so a renamed key does not fail: it delivers null for strings or -1 for ints.
     */
    public static final String EXTRA_DEVICE_NAME = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_DEVICE_NAME";
    public static final String EXTRA_APPARENCE = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_APPARENCE";
    public static final String EXTRA_CONNECTION_PARAMS_MIN_CONNECTION_INTERVAL = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_CONNECTION_PARAMS_MIN_CONNECTION_INTERVAL";
    public static final String EXTRA_CONNECTION_PARAMS_MAX_CONNECTION_INTERVAL = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_CONNECTION_PARAMS_MAX_CONNECTION_INTERVAL";
    public static final String EXTRA_CONNECTION_PARAMS_SLAVE_INTERVAL = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_CONNECTION_PARAMS_SLAVE_INTERVAL";
    public static final String EXTRA_CONNECTION_PARAMS_SUPER_VISION_TIMEOUT_MULTIPLIER = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_CONNECTION_PARAMS_SUPER_VISION_TIMEOUT_MULTIPLIER";
    public static final String EXTRA_MANUFACTURER_NAME = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_MANUFACTURER_NAME";
    public static final String EXTRA_MODEL_NUMBER = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_MODEL_NUMBER";
    public static final String EXTRA_HARDWARE_REVISION = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_HARDWARE_REVISION";
    public static final String EXTRA_SOFTWARE_REVISION = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_SOFTWARE_REVISION";
    public static final String EXTRA_SOFTWARE_VERSION = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_SOFTWARE_VERSION";
    public static final String EXTRA_FIRMWARE_REVISION = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_FIRMWARE_REVISION";
    public static final String EXTRA_FIRMWARE_VERSION = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_FIRMWARE_VERSION";
    public static final String EXTRA_SERIAL_NUMBER = "com.dratavia.gollum.api.gollumandroidlib.EXTRA_SERIAL_NUMBER";
    public static final String EXTRA_DATA_POS_ROOM_ID = "com.dratavia.balrog.androidbalrog.EXTRA_DATA_POS_ROOM_ID";
    public static final String EXTRA_DATA_POS_TIME_ROOM= "com.dratavia.balrog.androidbalrog.EXTRA_DATA_POS_TIME_ROOM";
    public static final String EXTRA_CONFIG_POS_LIST_ROOM= "com.dratavia.balrog.androidbalrog.EXTRA_CONFIG_POS_LIST_ROOM";

    /**
     * Overrides the base service's factory hook so that its manager is a BalrogBleManager, whose
     * type parameter matches the callbacks this class implements.
     */
    @Override
    protected BleManager<BalrogBleManagerCallbacks> createBleManager(Context context) {
        return new BalrogBleManager(context);
    }

    /**
     * Sends through LocalBroadcastManager, so only receivers registered in this app's process see
     * the name. The value is forwarded as it is, including null.
     */
    @Override
    public void onDeviceNameValueReceived(String name) {
        final Intent broadcast = new Intent(BROADCAST_DEVICE_NAME);
        broadcast.putExtra(EXTRA_DEVICE_NAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onApparenceValueReceived(int appearance) {
        final Intent broadcast = new Intent(BalrogBleProfileService.BROADCAST_APPARENCE);
        broadcast.putExtra(BalrogBleProfileService.EXTRA_APPARENCE, appearance);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Packs all four connection parameters into a single broadcast, each under its own key, so a
     * receiver gets them together. The values are forwarded unchanged, with no unit conversion.
     */
    @Override
    public void onConnectionParamsValueReceived(int curentIntervalMin,
            int currentIntervalMax, int currentSlaveInterval,
            int superVisionTimeoutMultiplier) {
        final Intent broadcast = new Intent(BalrogBleProfileService.BROADCAST_CONNECTION_PARAMS);
        broadcast.putExtra(EXTRA_CONNECTION_PARAMS_MIN_CONNECTION_INTERVAL, curentIntervalMin);
        broadcast.putExtra(EXTRA_CONNECTION_PARAMS_MAX_CONNECTION_INTERVAL, currentIntervalMax);
        broadcast.putExtra(EXTRA_CONNECTION_PARAMS_SLAVE_INTERVAL, currentSlaveInterval);
        broadcast.putExtra(EXTRA_CONNECTION_PARAMS_SUPER_VISION_TIMEOUT_MULTIPLIER,superVisionTimeoutMultiplier);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The device-information callbacks from here down share one pattern: one action, one string
     * extra, one local broadcast. Adding a field means a new action and key here, plus a matching
     * filter entry and dispatcher branch in BalrogBleProfileServiceReady.
     */
    @Override
    public void onManufacturerNameReceived(String name) {
        final Intent broadcast = new Intent(BalrogBleProfileService.BROADCAST_MANUFACTURER_NAME);
        broadcast.putExtra(EXTRA_MANUFACTURER_NAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onModelNumberReceived(String number) {
        final Intent broadcast = new Intent(BalrogBleProfileService.BROADCAST_MODEL_NUMBER);
        broadcast.putExtra(EXTRA_MODEL_NUMBER, number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onHardwareRevisionReceived(String revision) {
        final Intent broadcast = new Intent(BalrogBleProfileService.BROADCAST_HARDWARE_REVISION);
        broadcast.putExtra(EXTRA_HARDWARE_REVISION, revision);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onSoftwareRevisionReceived(String revision) {
        final Intent broadcast = new Intent(BalrogBleProfileService.BROADCAST_SOFTWARE_REVISION);
        broadcast.putExtra(EXTRA_SOFTWARE_REVISION, revision);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onFirmwareRevisionReceived(String revision) {
        final Intent broadcast = new Intent(BalrogBleProfileService.BROADCAST_FIRMWARE_REVISION);
        broadcast.putExtra(EXTRA_FIRMWARE_REVISION, revision);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onSoftwareVersionReceived(String version) {
        final Intent broadcast = new Intent(BalrogBleProfileService.BROADCAST_SOFTWARE_VERSION);
        broadcast.putExtra(EXTRA_SOFTWARE_VERSION, version);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onSerialNumberReceived(String number) {
        final Intent broadcast = new Intent(BalrogBleProfileService.BROADCAST_SERIAL_NUMBER);
        broadcast.putExtra(EXTRA_SERIAL_NUMBER, number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onFirmwareVersionReceived(String version) {
        final Intent broadcast = new Intent(BalrogBleProfileService.BROADCAST_FIRMWARE_VERSION);
        broadcast.putExtra(EXTRA_FIRMWARE_VERSION, version);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Sends room id and time together in one broadcast. The receiver reads them back by key, not
     * by position, so the order of the putExtra calls does not matter. The order of the callback's
     * parameters, room then time, does.
     */
    @Override
    public void onPosDataReceived(int room_id, int time) {
        final Intent broadcast = new Intent(BalrogBleProfileService.BROADCAST_DATA_POS);
        broadcast.putExtra(EXTRA_DATA_POS_ROOM_ID, room_id);
        broadcast.putExtra(EXTRA_DATA_POS_TIME_ROOM, time);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
    /**
     * Places the whole room list in a single byte array extra with no checks, so a null or empty
     * list reaches the receiver as it is.
     */
    @Override
    public void onPosConfigReceived(byte[] room_list) {
        final Intent broadcast = new Intent(BalrogBleProfileService.BROADCAST_CONFIG_POS);
        broadcast.putExtra(EXTRA_CONFIG_POS_LIST_ROOM, room_list);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
