package no.nordicsemi.android.nrftoolbox.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Scans with the legacy LeScanCallback API for SCAN_DURATION (30 s). It lists bonded devices plus
 * scanned devices whose name is in deviceNameList.
 */
public class Scanner  {
	private static final String TAG = "Scanner";
	private static final boolean DEVICE_IS_BONDED = true;
	private static final boolean DEVICE_NOT_BONDED = false;
	/**
	 * RSSI value for bonded devices that have not been seen in a scan.
	 */
	static final int NO_RSSI = -1000;
	private static final long SCAN_DURATION = 30000;

	private final BluetoothAdapter.LeScanCallback mLEScanCallback;
	
	private ScannerListener mListener;
	
	/**
	 * mHandler runs on the looper of the constructing thread, while mHandlerUpdate always posts to
	 * the main thread.
	 */
	private final Handler mHandler = new Handler();
	private final Handler mHandlerUpdate = new Handler(Looper.getMainLooper());

	private ArrayList<String> deviceNameList; 

	private BluetoothAdapter	mBluetoothAdapter;
	private ArrayList<UUID>		mUuids;
	private ArrayList<ExtendedBluetoothDevice> mListDevices;
	private final ExtendedBluetoothDevice.AddressComparator comparator = new ExtendedBluetoothDevice.AddressComparator();
	
	private boolean mIsScanning = false;

	@SuppressWarnings("deprecation")
	public Scanner(Context context, ArrayList<String> deviceNameList) {
		this.mLEScanCallback =  new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi,  byte[] scanRecord) {
				if (device != null) {
					// Every advertisement refreshes the RSSI of a device already listed, whether
					// or not its name is accepted.
					updateScannedDevice(device, rssi);

					try {

						// Only devices whose name is in the accepted list are added
						if(Scanner.this.deviceNameList !=null)
						{
							if(Scanner.this.deviceNameList.contains(device.getName()))
								addScannedDevice(device, 
										ScannerServiceParser.decodeDeviceName(scanRecord), rssi, DEVICE_NOT_BONDED);
						}

					} catch (Exception e) {
						Log.e(TAG, "Invalid data in Advertisement packet " + e.toString());
					}
				}
			}
		};

		this.deviceNameList = deviceNameList;
		
		// Initializes Bluetooth adapter.
		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mListDevices = new ArrayList<ExtendedBluetoothDevice>();
		
		addBondedDevices();
	}
	
	public void setListener(ScannerListener scannerListener) {
		this.mListener = scannerListener;
	}
	
	/**
	 * Start scanning for Bluetooth devices for the specified period given by the {@link Scanner#SCAN_DURATION}
	 * in milliseconds. After this time the scanning will be stopped and {@link ScannerListener#onSignalEndScan(Exception)}
	 * method will be called.
	 */
	public void startScan() {
		// This also removes the bonded devices added by the constructor, so they come back only
		// when seen in a scan.
		mListDevices.clear();
		
		mBluetoothAdapter.startLeScan(mLEScanCallback);

		mIsScanning = true;
		// After 30 s the scan ends through stopScan(), which reports onSignalEndScan(null). An
		// earlier scan's pending end is dropped so it cannot cut this one short.
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mIsScanning) {
					stopScan();
				}
			}
		}, SCAN_DURATION);
		
	}
	
	/**
	 * Stop scanning for Bluetooth devices.
	 */
	public void stopScan() {
		// The flag makes repeated calls harmless, so the listener hears the end only once per
		// scan.
		if (mIsScanning) {
            mBluetoothAdapter.stopLeScan(mLEScanCallback);
        	if(mListener!=null)
        		mListener.onSignalEndScan(null);
        	
        	mIsScanning = false;
		}
	}

	/**
	 * Add bonded devices to the device list.
	 */
	private void addBondedDevices() {
		final Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
		
		for (BluetoothDevice device : bondedDevices) {
			// Make a new device object with empty RSSI value, and IS bonded value
			mListDevices.add(new ExtendedBluetoothDevice(device, device.getName(), NO_RSSI, DEVICE_IS_BONDED));
		}
	}

	/**
	 * Add new scanned device.
	 */
	private void addScannedDevice(final BluetoothDevice device, String name, final int rssi,
			final boolean isDeviceBonded) {
		// Devices are matched by address string.
		final int indexInScannedList = indexOfDeviceInScannedList(device);

		// If it is in the scanned list, just update the RSSI value
		if(indexInScannedList >= 0) {
			final ExtendedBluetoothDevice previousDevice = mListDevices.get(indexInScannedList);

			previousDevice.setRssi(rssi);
			if(mListener!=null)
				mListener.onSignalUpdateDevice(previousDevice);

		} else {
			// Update the list with the new device

			final ExtendedBluetoothDevice currentDevice = new ExtendedBluetoothDevice(device,
					name, rssi, isDeviceBonded);

			mListDevices.add(currentDevice);

			/*
			 * Show new device value
			 */
			Log.d(TAG, "New BluetoothDevice added: " + name + ", " + device + ", RSSI: " + rssi + " dBm, bonded: " + isDeviceBonded);

			// New devices are reported on the main thread, while RSSI updates call the listener
			// directly from the scan callback.
			mHandlerUpdate.post(new Runnable() {

				@Override
				public void run() {
					if(mListener!=null)
						mListener.onSignalNewDevice(currentDevice);

				}
			});
		}
	}

	private int indexOfDeviceInScannedList(BluetoothDevice device){
		for (ExtendedBluetoothDevice BD_tmp : mListDevices) {
			if (BD_tmp.getAddress().compareTo(device.getAddress()) == 0) {
				return mListDevices.indexOf(BD_tmp);
			}
		}
		return -1;
	}

	/**
	 * Update the already scanned device
	 */
	private void updateScannedDevice(final BluetoothDevice device, final int rssi) {
		comparator.address = device.getAddress();

		// indexOf compares the comparator's equals against each listed device. The shared
		// comparator is overwritten on every call.
		final int indexInBonded = mListDevices.indexOf(comparator);
		if (indexInBonded >= 0) {
			// Update RSSI
			final ExtendedBluetoothDevice previousDevice = mListDevices.get(indexInBonded);
			previousDevice.setRssi(rssi);

			if(mListener!=null) {
				mListener.onSignalUpdateDevice(previousDevice);
			}
		}
	}
}
