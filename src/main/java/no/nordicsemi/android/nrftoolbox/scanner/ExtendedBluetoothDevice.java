package no.nordicsemi.android.nrftoolbox.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned BluetoothDevice with the name it advertised, its last RSSI and whether it is bonded.
 */
public class ExtendedBluetoothDevice {
	private final BluetoothDevice device;
	private final String name;
	private int rssi;
	private final boolean isBonded;

	public ExtendedBluetoothDevice(BluetoothDevice device, String name, int rssi, boolean isBonded) {
		this.device = device;
		this.name = name;
		this.rssi = rssi;
		this.isBonded = isBonded;
	}

	/**
	 * The advertised local name, or null when the advertisement had none.
	 */
	public String getName() {
		return name;
	}

	public String getAddress() {
		return device.getAddress();
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	/**
	 * Equal to any ExtendedBluetoothDevice with the same address, so that a list's indexOf finds a
	 * device by address alone.
	 */
	public static class AddressComparator {
		public String address;

		@Override
		public boolean equals(Object o) {
			if (o instanceof ExtendedBluetoothDevice) {
				return address.equals(((ExtendedBluetoothDevice) o).getAddress());
			}
			return super.equals(o);
		}
	}
}
