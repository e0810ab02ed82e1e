/*
 * Runs one GATT connection at a time together with its setup sequence. connect builds the
 * subclass's callback once, closes any earlier connection and opens a new one. The callback marks
 * the link up, starts discovery, checks the registered services against the device, fills two
 * queues and starts nextInitStep. Each finished read or descriptor write during setup calls
 * nextInitStep again, so setup keeps a single GATT operation pending at a time. setGattCallbacks
 * must be called before connect, since connect uses mCallbacks directly.
 */
package no.nordicsemi.android.nrftoolbox.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * GATT client for one device. Subclasses register the services and characteristics they use with
 * addService. After discovery every registered characteristic that can be read is read, one at a
 * time, then notifications are enabled on those that notify or indicate, and onDeviceReady follows.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
	private static final String TAG = "BleManager";
	/**
	 * Writing this descriptor on a characteristic switches its notifications or indications on at
	 * the device.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Context mContext;
	/**
	 * Registered services with their characteristics, in the order added.
	 */
	private final Map<UUID, List<UUID>> mServices = new LinkedHashMap<UUID, List<UUID>>();
	/**
	 * Services whose absence does not stop setup; their presence is reported as
	 * optionalServicesFound.
	 */
	private final Set<UUID> mOptionalServices = new HashSet<UUID>();
	/**
	 * Both queues are filled in onServicesDiscovered and drained first-in-first-out by
	 * nextInitStep, reads before notification enables.
	 */
	private final Queue<BluetoothGattCharacteristic> mReadQueue = new LinkedList<BluetoothGattCharacteristic>();
	private final Queue<BluetoothGattCharacteristic> mNotifyQueue = new LinkedList<BluetoothGattCharacteristic>();

	/**
	 * Created on the first connect and reused for every later connection.
	 */
	private BleManagerGattCallback mGattCallback;
	private BluetoothGatt mBluetoothGatt;
	private boolean mConnected;
	/**
	 * Tells a requested disconnect apart from a link loss: disconnect sets it, and connect clears
	 * it.
	 */
	private boolean mUserDisconnected;
	/**
	 * True from the first setup step until onDeviceReady. While it is set, every read and
	 * descriptor-write completion advances setup, including one started through readFromService.
	 */
	private boolean mInitInProgress;

	protected E mCallbacks;

	public BleManager(final Context context) {
		mContext = context;
	}

	protected abstract BleManagerGattCallback createBleManagerCallback();

	/**
	 * Registers a required service: a device without it is not supported.
	 */
	protected void addService(final UUID service, final List<UUID> characteristics) {
		addService(service, characteristics, false);
	}

	/**
	 * Registers a service, optional when the flag is true.
	 */
	protected void addService(final UUID service, final List<UUID> characteristics, final boolean optional) {
		// Registering a UUID again replaces its list; an optional flag set earlier stays, because
		// the set is only ever added to.
		mServices.put(service, characteristics);
		if (optional) {
			mOptionalServices.add(service);
		}
	}

	@SuppressWarnings("unchecked")
	public void setGattCallbacks(final BleManagerCallbacks callbacks) {
		// The cast is unchecked, so an object of the wrong E type passes here and fails only where
		// subclass code uses it as E.
		mCallbacks = (E) callbacks;
	}

	public void connect(final BluetoothDevice device, final boolean autoConnect) {
		if (mGattCallback == null) {
			mGattCallback = createBleManagerCallback();
		}
		// Releases any previous GATT client before a new one is made, and resets mConnected.
		close();
		// Cleared so that a drop after this connect counts as link loss unless disconnect is
		// called first.
		mUserDisconnected = false;
		mCallbacks.onDeviceConnecting();
		mBluetoothGatt = device.connectGatt(mContext, autoConnect, mGattCallback);
	}

	public void disconnect() {
		// Set before the disconnect so that the coming STATE_DISCONNECTED is not reported as link
		// loss.
		mUserDisconnected = true;
		if (mBluetoothGatt != null) {
			mCallbacks.onDeviceDisconnecting();
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// With the reference gone, findCharacteristic returns null, so later reads and writes
			// return false.
			mBluetoothGatt = null;
		}
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * Returns whether the read started; the value arrives in onCharacteristicRead.
	 */
	protected boolean readFromService(final UUID service, final UUID characteristic) {
		final BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(service, characteristic);
		// Short-circuits: readCharacteristic runs only for a found, readable characteristic, and
		// anything else yields false.
		return gattCharacteristic != null
				&& (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0
				&& mBluetoothGatt.readCharacteristic(gattCharacteristic);
	}

	/**
	 * Returns whether the write started.
	 */
	protected boolean writeToService(final UUID service, final UUID characteristic, final byte[] value) {
		final BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(service, characteristic);
		if (gattCharacteristic == null) {
			return false;
		}
		// writeCharacteristic sends the value held by the characteristic, so the bytes are stored
		// on it first.
		gattCharacteristic.setValue(value);
		return mBluetoothGatt.writeCharacteristic(gattCharacteristic);
	}

	private BluetoothGattCharacteristic findCharacteristic(final UUID service, final UUID characteristic) {
		// Reads and writes report false rather than touching a client that is not connected.
		if (!mConnected || mBluetoothGatt == null) {
			return null;
		}
		final BluetoothGattService gattService = mBluetoothGatt.getService(service);
		return gattService == null ? null : gattService.getCharacteristic(characteristic);
	}

	/**
	 * Runs the next step of the initialization: a read, else a notification to enable, else the
	 * device is ready.
	 */
	private void nextInitStep(final BluetoothGatt gatt) {
		final BluetoothGattCharacteristic toRead = mReadQueue.poll();
		if (toRead != null) {
			// A read that fails to start will bring no callback, so it is skipped and the next
			// step runs at once. Recursion depth stays within the two queues' combined size.
			if (!gatt.readCharacteristic(toRead)) {
				nextInitStep(gatt);
			}
			return;
		}
		final BluetoothGattCharacteristic toNotify = mNotifyQueue.poll();
		if (toNotify != null) {
			final BluetoothGattDescriptor descriptor = toNotify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
			// Skips a characteristic whose local enable fails or that has no configuration
			// descriptor. The enable call runs before the null check.
			if (!gatt.setCharacteristicNotification(toNotify, true) || descriptor == null) {
				nextInitStep(gatt);
				return;
			}
			// NOTIFY is tested first: properties NOTIFY|INDICATE get the notification value, and
			// INDICATE alone gets the indication value.
			descriptor.setValue((toNotify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
					? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			// When the write starts, onDescriptorWrite continues the chain.
			if (!gatt.writeDescriptor(descriptor)) {
				nextInitStep(gatt);
			}
			return;
		}
		// Cleared before onDeviceReady so that reads issued from that callback do not re-enter
		// setup.
		mInitInProgress = false;
		mCallbacks.onDeviceReady();
	}

	/**
	 * Drives the connection and the initialization; subclasses get the values through the hooks.
	 */
	protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

		protected abstract void onDeviceDisconnected();

		protected abstract void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		protected abstract void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		protected abstract void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		protected abstract void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		@Override
		public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			Log.d(TAG, "onConnectionStateChange status: " + status + ", state: " + newState);
			// Any failed status is reported; a disconnect with a failed status is then still
			// handled as a disconnect below.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError("Error on connection state change", status);
			}
			// A connect with a failed status gets only the error report: no connected state and no
			// discovery.
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				mConnected = true;
				mCallbacks.onDeviceConnected();
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnected = false;
				onDeviceDisconnected();
				// Link loss is reported before onDeviceDisconnected: a remote drop after connect
				// gives onLinklossOccur, then onDeviceDisconnected.
				if (!mUserDisconnected) {
					mCallbacks.onLinklossOccur();
				}
				mCallbacks.onDeviceDisconnected();
			}
		}

		@Override
		public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError("Error on discovering services", status);
				return;
			}
			boolean optionalServicesFound = false;
			// Discards characteristics left over from an earlier discovery on this manager.
			mReadQueue.clear();
			mNotifyQueue.clear();
			for (Map.Entry<UUID, List<UUID>> entry : mServices.entrySet()) {
				final BluetoothGattService service = gatt.getService(entry.getKey());
				if (service == null) {
					// A missing required service ends here; setup never starts, so onDeviceReady
					// never comes.
					if (!mOptionalServices.contains(entry.getKey())) {
						mCallbacks.onDeviceNotSupported();
						return;
					}
					continue;
				}
				// With optional service B present and optional C absent, this ends true: C is
				// skipped by the continue above and B sets the flag.
				optionalServicesFound |= mOptionalServices.contains(entry.getKey());
				for (UUID uuid : entry.getValue()) {
					final BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
					// Characteristics the device lacks are skipped without error.
					if (characteristic == null) {
						continue;
					}
					final int properties = characteristic.getProperties();
					if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
						mReadQueue.add(characteristic);
					}
					// A characteristic that is both readable and notifying goes into both queues:
					// it is read first and enabled later.
					if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
						mNotifyQueue.add(characteristic);
					}
				}
			}
			// Reported before any setup read, and only when every required service was found.
			mCallbacks.onServicesDiscovered(optionalServicesFound);
			mInitInProgress = true;
			nextInitStep(gatt);
		}

		@Override
		public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				onCharacteristicRead(gatt, characteristic);
			} else {
				mCallbacks.onError("Error on reading characteristic", status);
			}
			// Setup advances after failed reads too, so one error does not stall it.
			if (mInitInProgress) {
				nextInitStep(gatt);
			}
		}

		/**
		 * Writes do not advance setup, because setup issues no characteristic writes.
		 */
		@Override
		public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				onCharacteristicWrite(gatt, characteristic);
			} else {
				mCallbacks.onError("Error on writing characteristic", status);
			}
		}

		@Override
		public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError("Error on writing descriptor", status);
			}
			if (mInitInProgress) {
				// A failed enable still moves on to the next step.
				nextInitStep(gatt);
			}
		}

		@Override
		public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// Chooses by properties, not by what was enabled: a characteristic with both NOTIFY
			// and INDICATE always reaches onCharacteristicNotified, matching the notification
			// value nextInitStep writes for it.
			if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
				onCharacteristicNotified(gatt, characteristic);
			} else {
				onCharacteristicIndicated(gatt, characteristic);
			}
		}
	}
}
