package no.nordicsemi.android.nrftoolbox.scanner;

/**
 * Reads an advertising packet, a run of records each made of a length byte, a type byte and
 * length - 1 bytes of data.
 */
public class ScannerServiceParser {
	private static final int COMPLETE_LOCAL_NAME = 0x09;
	private static final int SHORTENED_LOCAL_NAME = 0x08;

	/**
	 * Returns the complete local name, else the shortened one, else null.
	 */
	public static String decodeDeviceName(byte[] scanRecord) {
		String shortenedName = null;
		int index = 0;
		while (scanRecord != null && index < scanRecord.length) {
			final int length = scanRecord[index] & 0xFF;
			// A zero length marks the padding after the last record.
			if (length == 0 || index + length >= scanRecord.length) {
				break;
			}
			final int type = scanRecord[index + 1] & 0xFF;
			if (type == COMPLETE_LOCAL_NAME) {
				return new String(scanRecord, index + 2, length - 1);
			}
			if (type == SHORTENED_LOCAL_NAME) {
				shortenedName = new String(scanRecord, index + 2, length - 1);
			}
			index += length + 1;
		}
		return shortenedName;
	}
}
