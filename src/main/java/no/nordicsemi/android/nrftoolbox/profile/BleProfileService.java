/*
 * A Service that owns one BleManager, made by the subclass in onCreate, and registers itself as
 * that manager's callbacks. onStartCommand takes the device address and auto-connect flag from the
 * intent, resolves the device through the system adapter and connects. Bound clients use
 * LocalBinder to query the link, disconnect or reach the manager. Each callback becomes a
 * LocalBroadcastManager intent built from the action and extra constants declared here, so
 * receivers in the same process can follow connection, discovery, readiness, bonding, battery,
 * RSSI and errors.
 */
package no.nordicsemi.android.nrftoolbox.profile;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Connects its BleManager to the device whose address the start intent carries, and sends every
 * BleManagerCallbacks event as a local broadcast that BleProfileServiceReady reads back. It stops
 * itself once the device has disconnected.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {
	private static final String TAG = "BleProfileService";

	public static final String BROADCAST_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE";
	public static final String BROADCAST_SERVICES_DISCOVERED = "no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED";
	public static final String BROADCAST_DEVICE_READY = "no.nordicsemi.android.nrftoolbox.DEVICE_READY";
	public static final String BROADCAST_BOND_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE";
	public static final String BROADCAST_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL";
	public static final String BROADCAST_RSSI = "no.nordicsemi.android.nrftoolbox.BROADCAST_RSSI";
	public static final String BROADCAST_ERROR = "no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR";

	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_AUTO_CONNECT = "no.nordicsemi.android.nrftoolbox.EXTRA_AUTO_CONNECT";
	public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME";
	public static final String EXTRA_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE";
	public static final String EXTRA_SERVICE_PRIMARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY";
	public static final String EXTRA_SERVICE_SECONDARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY";
	public static final String EXTRA_BOND_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE";
	public static final String EXTRA_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.EXTRA_BATTERY_LEVEL";
	public static final String EXTRA_RSSI = "no.nordicsemi.android.nrftoolbox.EXTRA_RSSI";
	public static final String EXTRA_ERROR_MESSAGE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE";
	public static final String EXTRA_ERROR_CODE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE";

	/**
	 * Values carried in EXTRA_CONNECTION_STATE. STATE_LINK_LOSS is sent just before
	 * STATE_DISCONNECTED when the link drops without disconnect.
	 */
	public static final int STATE_LINK_LOSS = -1;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_DISCONNECTING = 3;

	/**
	 * Created in onCreate, which runs before any start or bind reaches this service.
	 */
	private BleManager<? extends BleManagerCallbacks> mBleManager;
	/**
	 * Taken from the system's record of the device, which can be null; it is sent only with
	 * STATE_CONNECTED.
	 */
	private String mDeviceName;

	private final LocalBinder mBinder = new LocalBinder();

	/**
	 * Handed out as-is by onBind, so callers use it directly in-process and its calls run on the
	 * caller's thread.
	 */
	public class LocalBinder extends Binder {
		public boolean isConnected() {
			return mBleManager.isConnected();
		}

		public void disconnect() {
			mBleManager.disconnect();
		}

		public BleManager<? extends BleManagerCallbacks> getManager() {
			return mBleManager;
		}
	}

	protected abstract BleManager<? extends BleManagerCallbacks> createBleManager(Context context);

	@Override
	public void onCreate() {
		super.onCreate();
		mBleManager = createBleManager(this);
		// Must precede connect, which calls the manager's callbacks at once.
		mBleManager.setGattCallbacks(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// With no address there is nothing to connect to, so the service stops right away.
		if (intent == null || !intent.hasExtra(EXTRA_DEVICE_ADDRESS)) {
			Log.e(TAG, "Service started without a device address");
			stopSelf();
			// The system will not recreate the service on its own after killing it.
			return START_NOT_STICKY;
		}
		final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
		final boolean autoConnect = intent.getBooleanExtra(EXTRA_AUTO_CONNECT, false);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// getRemoteDevice throws IllegalArgumentException for a malformed address.
		final BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(address);
		mDeviceName = device.getName();
		// Each start command reconnects, because connect closes the current connection first.
		mBleManager.connect(device, autoConnect);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Releases the GATT client even when the service ends without a disconnect event.
		mBleManager.close();
		super.onDestroy();
	}

	private void sendBroadcast(final String action, final String extra, final int value) {
		final Intent broadcast = new Intent(action);
		broadcast.putExtra(extra, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceConnecting() {
		sendBroadcast(BROADCAST_CONNECTION_STATE, EXTRA_CONNECTION_STATE, STATE_CONNECTING);
	}

	@Override
	public void onDeviceConnected() {
		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTED);
		broadcast.putExtra(EXTRA_DEVICE_NAME, mDeviceName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceDisconnecting() {
		sendBroadcast(BROADCAST_CONNECTION_STATE, EXTRA_CONNECTION_STATE, STATE_DISCONNECTING);
	}

	@Override
	public void onDeviceDisconnected() {
		sendBroadcast(BROADCAST_CONNECTION_STATE, EXTRA_CONNECTION_STATE, STATE_DISCONNECTED);
		// Closes after broadcasting, so receivers see STATE_DISCONNECTED first; stopSelf does not
		// end the service while clients remain bound.
		mBleManager.close();
		stopSelf();
	}

	@Override
	public void onLinklossOccur() {
		sendBroadcast(BROADCAST_CONNECTION_STATE, EXTRA_CONNECTION_STATE, STATE_LINK_LOSS);
	}

	@Override
	public void onServicesDiscovered(final boolean optionalServicesFound) {
		final Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
		// Always true here, since BleManager calls this only after finding every required service.
		broadcast.putExtra(EXTRA_SERVICE_PRIMARY, true);
		broadcast.putExtra(EXTRA_SERVICE_SECONDARY, optionalServicesFound);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceNotSupported() {
		final Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
		// EXTRA_SERVICE_SECONDARY is left out, so receivers reading it get their default.
		broadcast.putExtra(EXTRA_SERVICE_PRIMARY, false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceReady() {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_DEVICE_READY));
	}

	@Override
	public void onBondingRequired() {
		// Bond states reuse the BluetoothDevice constants as the EXTRA_BOND_STATE values.
		sendBroadcast(BROADCAST_BOND_STATE, EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING);
	}

	@Override
	public void onBonded() {
		sendBroadcast(BROADCAST_BOND_STATE, EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
	}

	@Override
	public void onBatteryValueReceived(final int value) {
		sendBroadcast(BROADCAST_BATTERY_LEVEL, EXTRA_BATTERY_LEVEL, value);
	}

	@Override
	public void onRssiValueReceived(final int value) {
		sendBroadcast(BROADCAST_RSSI, EXTRA_RSSI, value);
	}

	@Override
	public void onError(final String message, final int errorCode) {
		// Carries both the text and the GATT status code that came with the failure.
		final Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
