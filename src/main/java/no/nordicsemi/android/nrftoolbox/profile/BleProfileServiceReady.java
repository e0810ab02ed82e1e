/*
 * Starts and binds a BLE profile service for one device address, then turns the local broadcasts
 * that service sends into calls on a callbacks object of type T. startService registers a common
 * receiver and a subclass-supplied receiver, starts the service with the address and autoConnect
 * flag as extras, and binds without auto-create; the binder arrives later through
 * mServiceConnection. stop disconnects, unbinds and unregisters both receivers, while reconnect
 * repeats the start sequence with the stored address and flag. The stored address is the shared
 * state that decides whether reconnect does anything, and reinit clears it.
 */
package no.nordicsemi.android.nrftoolbox.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import no.nordicsemi.android.nrftoolbox.scanner.ExtendedBluetoothDevice;

/**
 * Subclasses supply the concrete service class, an extra receiver and its filter, and T fixes
 * which callbacks interface broadcasts are dispatched to.
 */
public abstract class BleProfileServiceReady<T extends BleManagerCallbacks> {

    private static final String TAG = "BleProfileServiceReady";

    /**
     * Holds a value only between a completed bind and the next stop or service disconnection, so
     * it is null right after startService returns.
     */
    private BleProfileService.LocalBinder mService;

    protected abstract Class<? extends BleProfileService> getClassService();

    protected abstract BroadcastReceiver createCustomBroadcastReceiver();

    protected abstract IntentFilter makeCustomIntentFilter();

    /**
     * Address of the last device passed to startService; null before the first start and after
     * reinit, which makes reconnect do nothing.
     */
    private String lastAddress;
    /**
     * Remembered with lastAddress so reconnect starts the service with the same connection mode.
     */
    private boolean autoConnect;

    public Context context;
    public T bleManagerCallbacks;

    /**
     * Built once when the object is constructed, through the subclass hook; the same instance is
     * registered and unregistered on every start, reconnect and stop.
     */
    private final BroadcastReceiver customBroadcastReceiver = createCustomBroadcastReceiver();

    // Registered through LocalBroadcastManager in startService() and reconnect()
    private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int state;

            // With no callbacks set, every broadcast is dropped, state changes included, so
            // callbacks should be set before starting the service.
            if (bleManagerCallbacks != null) {
                if (action.equals(BleProfileService.BROADCAST_CONNECTION_STATE)) {
                    // A missing extra counts as disconnected.
                    state = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_DISCONNECTED);

                    switch (state) {
                        case BleProfileService.STATE_CONNECTED: {
                            bleManagerCallbacks.onDeviceConnected();
                            break;
                        }
                        case BleProfileService.STATE_DISCONNECTED: {
                            bleManagerCallbacks.onDeviceDisconnected();
                            break;
                        }
                        // Link loss gets its own callback, separate from an ordinary
                        // disconnection.
                        case BleProfileService.STATE_LINK_LOSS: {
                            bleManagerCallbacks.onLinklossOccur();
                            break;
                        }
                        case BleProfileService.STATE_CONNECTING: {
                            bleManagerCallbacks.onDeviceConnecting();
                            break;
                        }
                        case BleProfileService.STATE_DISCONNECTING: {
                            bleManagerCallbacks.onDeviceDisconnecting();
                            break;
                        }
                        // Unknown state values are only logged and produce no callback.
                        default: {
                            Log.d(TAG, "unknown: " + state);
                            break;
                        }
                    }

                } else if (action.equals(BleProfileService.BROADCAST_SERVICES_DISCOVERED)) {
                    // Each flag defaults to false when its extra is absent, so a broadcast without
                    // extras reports the device as not supported.
                    final boolean primaryService = intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_PRIMARY, false);
                    final boolean secondaryService = intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_SECONDARY, false);

                    /*
                     * Without the primary service the device is not supported.
                     */
                    if (primaryService)
                        bleManagerCallbacks.onServicesDiscovered(secondaryService);
                    else
                        bleManagerCallbacks.onDeviceNotSupported();
                } else if (action.equals(BleProfileService.BROADCAST_DEVICE_READY)) {

                    bleManagerCallbacks.onDeviceReady();

                } else if (action.equals(BleProfileService.BROADCAST_BOND_STATE)) {
                    // A missing extra reads as BOND_NONE, which the switch below ignores.
                    state = intent.getIntExtra(BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

                    switch (state) {
                        case BluetoothDevice.BOND_BONDING: {
                            bleManagerCallbacks.onBondingRequired();
                            break;
                        }
                        case BluetoothDevice.BOND_BONDED: {
                            bleManagerCallbacks.onBonded();
                            break;
                        }
                        // BOND_NONE and any other value produce no callback, so losing a bond is
                        // not reported.
                        default: {
                            break;
                        }
                    }
                } else if (action.equals(BleProfileService.BROADCAST_BATTERY_LEVEL)) {
                    // A missing extra gives -1, and the check below also drops 0, so a reading of
                    // 57 is forwarded while 0 or an absent value is not.
                    final int batteryLevel = intent.getIntExtra(BleProfileService.EXTRA_BATTERY_LEVEL, -1);
                    if (batteryLevel > 0) {
                        bleManagerCallbacks.onBatteryValueReceived(batteryLevel);
                    }

                } else if (action.equals(BleProfileService.BROADCAST_RSSI)) {

                    // A missing extra is forwarded as 0, since there is no validity check here.
                    final int rssi = intent.getIntExtra(BleProfileService.EXTRA_RSSI, 0);

                    bleManagerCallbacks.onRssiValueReceived(rssi);

                } else if (action.equals(BleProfileService.BROADCAST_ERROR)) {
                    final String message = intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE);
                    // The message is passed on even when the extra is absent, and a missing code
                    // reads as 0.
                    final int errorCode = intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0);

                    bleManagerCallbacks.onError(message, errorCode);
                }
            }
        }

    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            mService = (BleProfileService.LocalBinder) service;

            // This is the only place mService becomes non-null, so getService returns null until
            // the system completes the bind.
            Log.d(TAG, "Activity binded to the service");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service Disconnected");
            // Android calls this when the bound service is lost unexpectedly; the receivers are
            // dropped too, so no callbacks arrive until startService or reconnect registers them
            // again.
            mService = null;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mCommonBroadcastReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(customBroadcastReceiver);

        }
    };

    /**
     * A fresh filter listing every action the common receiver's onReceive handles, built for each
     * registration.
     */
    private static final IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
        intentFilter.addAction(BleProfileService.BROADCAST_DEVICE_READY);
        intentFilter.addAction(BleProfileService.BROADCAST_BOND_STATE);
        intentFilter.addAction(BleProfileService.BROADCAST_BATTERY_LEVEL);
        intentFilter.addAction(BleProfileService.BROADCAST_RSSI);
        intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
        return intentFilter;
    }

    public BleProfileServiceReady(Context context) {
        this.context = context;
    }

    public final BleProfileService.LocalBinder getService() {
        return mService;
    }

    /**
     * Any existing binding is stopped first, so the previously connected device is disconnected
     * before the new address is used.
     */
    public final void startService(ExtendedBluetoothDevice device, boolean autoConnect) {
        Log.d(TAG, "startService");

        // Only a completed bind counts; if an earlier start is still waiting for its binder, stop
        // is skipped and the new intent goes to the same service.
        if (mService != null) {
            stop();
        }

        // The receivers are registered before the service starts, so broadcasts it sends right
        // away are not missed. Any earlier registration is dropped first, so each fires once.
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(mCommonBroadcastReceiver);
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(customBroadcastReceiver);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
        LocalBroadcastManager.getInstance(this.context).registerReceiver(customBroadcastReceiver, makeCustomIntentFilter());

        // The same intent, carrying the address and autoConnect flag, is used both to start the
        // service and to bind to it.
        final Intent service = new Intent(this.context, getClassService());
        service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, device.getAddress());
        service.putExtra(BleProfileService.EXTRA_AUTO_CONNECT, autoConnect);
        this.context.startService(service);
        this.context.bindService(service, mServiceConnection, 0); // we pass 0 as a flag so the service will not be created if not exists

        // Recorded only after the start request, so reconnect and hasAlreadyBeenConnected see the
        // device most recently requested.
        lastAddress = device.getAddress();
        this.autoConnect = autoConnect;
    }

    /**
     * Does nothing when not bound and keeps lastAddress, so reconnect can follow a stop.
     */
    public final void stop() {
        Log.d(TAG, "Stop");

        if (mService != null) {
            Log.d(TAG, "Stop: mService != NULL");

            // disconnect is called only on a live connection, and unbinding still follows in
            // either case.
            if (mService.isConnected()) {
                mService.disconnect();
            }
            // Unbound whether or not the device is connected; Android reports no disconnection
            // for a client's own unbind, so the binder is dropped here.
            this.context.unbindService(mServiceConnection);
            mService = null;
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(mCommonBroadcastReceiver);
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(customBroadcastReceiver);
        }
    }

    /**
     * Unlike startService, this does not call stop first, and it does nothing when lastAddress is
     * null.
     */
    public final void reconnect() {
        Log.d(TAG, "reconnect !!!: " + lastAddress);

        if (lastAddress != null) {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(mCommonBroadcastReceiver);
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(customBroadcastReceiver);
            LocalBroadcastManager.getInstance(this.context).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
            LocalBroadcastManager.getInstance(this.context).registerReceiver(customBroadcastReceiver, makeCustomIntentFilter());

            final Intent service = new Intent(this.context, getClassService());
            service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, lastAddress);
            service.putExtra(BleProfileService.EXTRA_AUTO_CONNECT, autoConnect);
            this.context.startService(service);
            this.context.bindService(service, mServiceConnection, 0); // we pass 0 as a flag so the service will not be created if not exists
        }
    }

    /**
     * Returns true only on API 18 or later with a BluetoothManager, an adapter, the BLE system
     * feature and an enabled adapter; every other path returns false.
     */
    public final boolean isBleAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.d(TAG, "bluetoothManager could not be getted");
                return false;
            }
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Log.d(TAG, "bluetoothAdapter could not be getted");
                return false;
            }
            else if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.d(TAG, "BLE hardware is missing!");
            } else if (!bluetoothAdapter.isEnabled()) {
                Log.d(TAG, "BT is enabled");
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Can be set or replaced at any time; the receiver reads the field on each broadcast.
     */
    public final void setBleManagerCallbacks(T callbacks) {
        this.bleManagerCallbacks = callbacks;
    }

    /**
     * Stops any binding and forgets the address, so reconnect does nothing and
     * hasAlreadyBeenConnected returns false until the next startService.
     */
    public void reinit() {
        stop();
        lastAddress = null;
    }

    /**
     * True from the first startService until reinit, even if the connection has since been
     * stopped.
     */
    public boolean hasAlreadyBeenConnected() {
        return lastAddress != null;
    }

}
