package no.nordicsemi.android.nrftoolbox.profile;

/**
 * Lifecycle of one BLE connection, following the notes below: onDeviceConnecting,
 * onDeviceConnected, then service discovery. Discovery ends in onServicesDiscovered or
 * onDeviceNotSupported, and onDeviceReady follows once notifications are enabled. An
 * implementation must declare every method, even those it ignores, which is why listeners carry
 * empty bodies. After onDeviceNotSupported, disconnect so that GATT resources are released.
 */
public interface BleManagerCallbacks {

	/**
	 * Called when the device starts connecting
	 */
	void onDeviceConnecting();

	/**
	 * Called when the device has been connected. This does not mean that the application may start communication.
	 * A service discovery will be handled automatically after this call. Service discovery may ends up with calling {@link #onServicesDiscovered(boolean)}
	 * or {@link #onDeviceNotSupported()} if required services have not been found.
	 */
	void onDeviceConnected();

	/**
	 * Called when user initialized disconnection.
	 */
	void onDeviceDisconnecting();

	/**
	 * Called when the device has disconnected (when the callback returned {@link BleManagerGattCallback#onDeviceDisconnected()}
	 * with <code>true</code> parameter, or if the device does not have the RSC feature.
	 */
	void onDeviceDisconnected();

	/**
	 * Called when link loss occurs.
	 */
	void onLinklossOccur();

	/**
	 * Called when service discovery has finished but the discovered services does not contain
	 * the RSC service. Returning device is not supported.
	 */
	void onServicesDiscovered(boolean optionalServicesFound);

	/**
	 * Called when the notifications were enabled
	 */
	void onDeviceReady();

	/**
	 * Called when new battery value has been sent by the device
	 * @param value a battery value in percent
	 */
	void onBatteryValueReceived(int value);

	/**
	 * Called when service discovery has finished and we want to check bonding state before enabling notifications
	 */
	void onBondingRequired();

	/**
	 * Called when phone is bonded with device
	 */
	void onBonded();

	/**
	 * If this method is called means that some error occurred:
	 * <ul>
	 * <li>{@link BleManagerCallbacks}</li> has been called with <i>device not supported</i>,</li>
	 * <li>or device returned invalid response to control point command,</li>
	 * <li>or invalid CCCD has been found,</li>
	 * <li>or service discovery has failed,</li>
	 * </ul>
	 * above may suggest that you are trying to connect to wrong device, or use wrong profile service that does not match exactly
	 * to the one you are trying to connect to. Often, the battery value is a good practice only to test BLE classes.
	 * <p>Call {@link #onDeviceNotSupported()} to disconnect from device.

	 *
	 * @param message the error message
	 * @param errorCode error code
	 */
	void onError(String message, int errorCode);

	/**
	 * Method called when discovering services found that there is no required service and it seems that device does not match.
	 * Disconnect from device to prevent leaking GATT resources.
	 */
	void onDeviceNotSupported();

    /**
     * Called when Rssi value has been read
     * @param rssi a rssi value
     */
    public void onRssiValueReceived(int rssi);
}
