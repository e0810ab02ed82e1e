/*
 * Keeps the devices found during a scan in a FIFO queue and analyses them one at a time, where the
 * head of the queue is the device currently connected. A new device triggers a connection only
 * when nothing is in progress; otherwise it is just queued. nextDevice pops the finished head and
 * connects to the following one. The isFirstDevice flag marks that no connection has started in
 * the current scan.
 */
package com.dratavia.balrog.androidbalrog.model;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import no.nordicsemi.android.nrftoolbox.scanner.ExtendedBluetoothDevice;
import no.nordicsemi.android.nrftoolbox.scanner.ScannerListener;

public class BalrogScannerListenner implements ScannerListener{

    private static final String TAG = "BalrogScannerListenner";
    private Queue<ExtendedBluetoothDevice> deviceList;
    private boolean isFirstDevice;
    private BalrogModel balrogModel;
    private ReadDeviceInformation readDeviceInformation;


    public BalrogScannerListenner(BalrogModel balrogModel){
        this.balrogModel = balrogModel;
        deviceList = new LinkedList<>();
        isFirstDevice = true;
        readDeviceInformation = new ReadDeviceInformation(balrogModel);
        // Replaces whatever callbacks were registered before, so BLE events during the run go to
        // readDeviceInformation.
        balrogModel.getBleListener().setBleManagerCallbacks(readDeviceInformation);

    }

    public boolean nextDevice(){
        // Queue.remove throws NoSuchElementException on an empty queue, so this is only valid
        // while a device is being analysed.
        deviceList.remove();
        boolean nextDevice = false;
        if(!deviceList.isEmpty()) {
            // Clears the state collected for the previous device before connecting to the next
            // one.
            readDeviceInformation.init();
            balrogModel.connect(deviceList.element(), false);
            nextDevice = true;
        }
        else{
            isFirstDevice = true;
        }
        return nextDevice;
    }


    @Override
    public void onSignalNewDevice(ExtendedBluetoothDevice device) {
        // A new device is found
        Log.d(TAG, "onSignalNewDevice " + device.getAddress());
        // Example: device A arrives first, the flag is true, A is connected and the queue becomes
        // [A]. Then B arrives, the flag is false and the queue is not empty, so the queue becomes
        // [A, B] with no new connection.
        if(isFirstDevice || deviceList.isEmpty()){
            isFirstDevice = false;
            readDeviceInformation.init();
            balrogModel.connect(device, false);
        }
        deviceList.add(device);

    }



    @Override
    public void onSignalUpdateDevice(ExtendedBluetoothDevice device) {
    }

    @Override
    public void onSignalEndScan(Exception e) {
        // A scan that ends with nothing found and nothing connected finishes the run at once.
        if(isFirstDevice && deviceList.isEmpty()){
            balrogModel.endAnalyzer();
        }
        isFirstDevice = true;
    }
}
