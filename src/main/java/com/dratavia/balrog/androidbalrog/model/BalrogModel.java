/*
 * Scans for BLE devices whose name is on a one-entry filter list, connects to each through
 * BalrogBleProfileServiceReady, and sends results to registered observers as key/value maps.
 * startAnalyzer installs a fresh BalrogScannerListenner, which connects to the first device found
 * and queues the rest. endToAnalyzeDevice disconnects and asks that listener for the next queued
 * device. When no device is left, endAnalyzer tells observers the run is over. createInstance must
 * run before getInstance, which returns null until then.
 */
package com.dratavia.balrog.androidbalrog.model;

import android.content.Context;

import com.dratavia.balrog.androidbalrog.ble.BalrogBleManager;
import com.dratavia.balrog.androidbalrog.ble.BalrogBleManagerCallbacks;
import com.dratavia.balrog.androidbalrog.ble.BalrogBleProfileServiceReady;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import no.nordicsemi.android.nrftoolbox.scanner.ExtendedBluetoothDevice;
import no.nordicsemi.android.nrftoolbox.scanner.Scanner;
import no.nordicsemi.android.nrftoolbox.scanner.ScannerListener;

public class BalrogModel extends Observable{

    private static final String NAME_DEVICE = "Balrog";
    // key for data pass to view
    public static final String END_ANALYSER = "END_ANALYSER";
    public static final String DATA_ROOM_ID = "ROOM_ID";
    public static final String DATA_ROOM_TIME = "ROOM_TIME";
    /**
     * Set only by createInstance; the first context passed is the one the instance keeps.
     */
    private static BalrogModel balrogModel = null;
    // Service
    private BalrogBleProfileServiceReady bleListener;
    private Scanner scanner;
    private BalrogScannerListenner scannerListenner;
    private ExtendedBluetoothDevice currentDevice;


    /**
     * The scanner gets a filter list holding only NAME_DEVICE, so scans are limited to that name.
     */
    private BalrogModel(Context context){
        bleListener = new BalrogBleProfileServiceReady(context);
        scanner = new Scanner(context, createScannerFilter());
    }

    /**
     * Later calls ignore their context and return the existing instance.
     */
    public static BalrogModel createInstance(Context context){
        if(balrogModel == null){
            balrogModel = new BalrogModel(context);
        }
        return balrogModel;
    }

    public static BalrogModel getInstance(){
        return balrogModel;
    }


    private ArrayList<String> createScannerFilter(){
        ArrayList<String> listNameDevice = new ArrayList<>();
        listNameDevice.add(NAME_DEVICE);
        return listNameDevice;
    }


    /**
     * Start search device and connect.
     */
    public void startAnalyzer(){
        // A new listener for each run starts with an empty queue and its first-device flag set;
        // its constructor also registers ReadDeviceInformation as the BLE callbacks.
        scannerListenner = new BalrogScannerListenner(this);
        scanner.setListener(scannerListenner);
        scanner.startScan();
    }

    public void endAnalyzer(){
        Map<String, Object> data = new HashMap<>();
        // Observers recognise the end of a run by the END_ANALYSER key, whose value is the same
        // string.
        data.put(END_ANALYSER, END_ANALYSER);
        updateView(data);
    }

    /**
     * Disconnect device and connect next device.
     */
    public void endToAnalyzeDevice(){
        // Requires that startAnalyzer ran, or scannerListenner is null. nextDevice drops the
        // finished device at the head of the queue and returns false when none is left, which ends
        // the run.
        disconnect();
        if(!scannerListenner.nextDevice()){
            endAnalyzer();
        }
    }


    /**
     * Pass to view data and change.
     */
    public void updateView(Map<String, Object> data){
        // Observable.notifyObservers does nothing unless the changed flag is set, and it clears
        // the flag afterwards, so every update needs this pair.
        this.setChanged();
        this.notifyObservers(data);
    }


    public void connect(ExtendedBluetoothDevice device, boolean startRecordingServices, BalrogBleManagerCallbacks callbacks){
        // A null device is ignored, and currentDevice and the callbacks stay unchanged.
        if(device != null) {

            currentDevice = device;
            bleListener.setBleManagerCallbacks(callbacks);
            bleListener.startService(device, startRecordingServices);
        }

    }


    /**
     * Unlike the overload above, this one has no null check and keeps the callbacks already
     * registered. The scanner listener relies on this so ReadDeviceInformation keeps receiving
     * events.
     */
    public void connect(ExtendedBluetoothDevice device, boolean startRecordingServices){
        currentDevice = device;
        bleListener.startService(device, startRecordingServices);
    }

    public void searchDevice(ScannerListener scannerListener){
        if(scannerListener != null) {
            // When BLE is unavailable, the caller learns it through onSignalEndScan with an
            // exception, and no scan starts. A null listener makes the call do nothing.
            if (!bleListener.isBleAvailable()) {

                scannerListener.onSignalEndScan(new Exception("ERROR_BLUETOOTH_UNAVAILABLE"));
            } else {
                // This replaces any listener that startAnalyzer installed, so analysis stops
                // reacting to scan results from here on.
                scanner.setListener(scannerListener);
                scanner.startScan();
            }

        }
    }

    public void disconnect(){
        if(isConnected()) {
            bleListener.stop();
        }
    }

    public boolean isConnected(){
        // Returns false when any link in the chain bleListener, service, manager is null, so
        // callers never dereference a missing manager.
        return bleListener != null && bleListener.getService() != null && bleListener.getService().getManager() != null ?  bleListener.getService().getManager().isConnected() : false;
    }

    public boolean sendOpenGate(byte relay){
        // Returns false without sending when not connected. The cast requires the service's
        // manager to be a BalrogBleManager.
        return isConnected() ? ((BalrogBleManager)bleListener.getService().getManager()).sendOpenGate(relay) : false;
    }

    public BalrogBleManager getBalrogBleManager(){
        return isConnected() ? (BalrogBleManager) bleListener.getService().getManager() : null;
    }

    public BalrogBleProfileServiceReady getBleListener() {
        return bleListener;
    }

    public ExtendedBluetoothDevice getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(ExtendedBluetoothDevice currentDevice) {
        this.currentDevice = currentDevice;
    }
}
