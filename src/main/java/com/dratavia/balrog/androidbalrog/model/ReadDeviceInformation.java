/*
 * Receives the BLE callbacks during an analysis run. It logs connection lifecycle events and
 * position data, and every other event is accepted and ignored. init resets the per-device state
 * and is called right before each connection, so nothing from one device carries over to the next.
 * None of its methods calls back into BalrogModel, so events received here neither advance the
 * device queue nor notify observers.
 */
package com.dratavia.balrog.androidbalrog.model;

import android.util.Log;

import com.dratavia.balrog.androidbalrog.ble.BalrogBleManagerCallbacks;

import java.util.HashMap;
import java.util.Map;

public class ReadDeviceInformation implements BalrogBleManagerCallbacks{

    private static final String TAG = "ReadDeviceInformation";
    private static final int TIME_MAX = 20000;
    private BalrogModel balrogModel;
    /**
     * Emptied by init before each device connection.
     */
    private Map<String, Object> dataReceipt;
    private boolean isSend;

    public ReadDeviceInformation(BalrogModel balrogModel){
        this.balrogModel = balrogModel;
        dataReceipt = new HashMap<>();
    }

    public void init(){
        // The isEmpty check only skips the clear call on an already empty map; the result is the
        // same either way.
        if(!dataReceipt.isEmpty()){
            dataReceipt.clear();
        }
        isSend = false;
    }

    /**
     * The device name, appearance, connection parameter and device-information callbacks have
     * empty bodies, so their values are dropped.
     */
    @Override
    public void onDeviceNameValueReceived(String name) {

    }

    @Override
    public void onApparenceValueReceived(int value) {

    }

    @Override
    public void onConnectionParamsValueReceived(int minConnectionInterval, int maxConnectionInterval, int latency, int supervisionTimeout) {

    }

    @Override
    public void onManufacturerNameReceived(String manufacturer) {

    }

    @Override
    public void onModelNumberReceived(String number) {

    }

    @Override
    public void onSerialNumberReceived(String serial) {

    }

    @Override
    public void onHardwareRevisionReceived(String rev) {

    }

    @Override
    public void onSoftwareRevisionReceived(String rev) {

    }

    @Override
    public void onFirmwareRevisionReceived(String rev) {

    }

    @Override
    public void onSoftwareVersionReceived(String version) {

    }

    @Override
    public void onFirmwareVersionReceived(String version) {

    }

    /**
     * The position configuration ids are ignored.
     */
    @Override
    public void onPosConfigReceived(byte[] ids) {

    }

    /**
     * Only logs the id and time. Nothing is stored in dataReceipt.
     */
    @Override
    public void onPosDataReceived(int id, int time) {

        // For example, id 3 and time 120 produce the log line "onPosDataReceived 3 120".
        Log.d(TAG, "onPosDataReceived " + id + " " + time);

    }

    @Override
    public void onDeviceConnecting() {
        // The four connection lifecycle callbacks only write a log line under TAG.
        Log.d(TAG, "onDeviceConnecting");
    }

    @Override
    public void onDeviceConnected() {
        Log.d(TAG, "onDeviceConnected");
    }

    @Override
    public void onDeviceDisconnecting() {
        Log.d(TAG, "onDeviceDisconnecting");
    }

    @Override
    public void onDeviceDisconnected() {
        Log.d(TAG, "onDeviceDisconnected");
    }

    /**
     * Link loss, service discovery, battery, RSSI, bonding, error and unsupported-device events
     * are ignored, so none of them ends the current device's analysis.
     */
    @Override
    public void onLinklossOccur() {

    }

    @Override
    public void onServicesDiscovered(boolean optionalServicesFound) {

    }

    @Override
    public void onDeviceReady() {
        // Readiness is only logged; nothing is requested from the device here.
        Log.d(TAG, "onDeviceReady");
    }

    @Override
    public void onBatteryValueReceived(int value) {

    }

    @Override
    public void onRssiValueReceived(int value) {

    }

    @Override
    public void onBondingRequired() {

    }

    @Override
    public void onBonded() {

    }

    @Override
    public void onError(String message, int errorCode) {

    }

    @Override
    public void onDeviceNotSupported() {

    }


}
