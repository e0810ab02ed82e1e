/*
 * Receives reports of new devices, updated devices, and scan end.
 */
package no.nordicsemi.android.nrftoolbox.scanner;

public interface  ScannerListener {
	void onSignalNewDevice (ExtendedBluetoothDevice device);
	void onSignalUpdateDevice (ExtendedBluetoothDevice device);
	void onSignalEndScan(Exception e);
}
