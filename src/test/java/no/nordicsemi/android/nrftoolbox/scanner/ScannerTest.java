/*
 * Drives Scanner directly with a name list holding "Balrog" and a listener that collects new and
 * updated devices. It shows that a second advertisement from the same address updates the existing
 * entry's RSSI rather than adding a device. It also checks ScannerServiceParser.decodeDeviceName
 * on hand-built advertising records.
 */
package no.nordicsemi.android.nrftoolbox.scanner;

import static com.dratavia.balrog.androidbalrog.BalrogControllerStandIn.advertise;
import static com.dratavia.balrog.androidbalrog.BalrogControllerStandIn.advertisingName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dratavia.balrog.androidbalrog.BalrogControllerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Test
    public void repeatedAdvertisementUpdatesRssiWithoutANewDevice() {
        BalrogControllerStandIn.enableBle();
        final List<ExtendedBluetoothDevice> added = new ArrayList<>();
        final List<ExtendedBluetoothDevice> updated = new ArrayList<>();
        Scanner scanner = new Scanner(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Collections.singletonList("Balrog")));
        scanner.setListener(new ScannerListener() {
            public void onSignalNewDevice(ExtendedBluetoothDevice device) { added.add(device); }
            public void onSignalUpdateDevice(ExtendedBluetoothDevice device) { updated.add(device); }
            public void onSignalEndScan(Exception e) { }
        });
        scanner.startScan();
        advertise("00:11:22:33:44:01", "Balrog", -60, "Balrog");
        // Same address again at -40 dBm. The single added entry now reports -40, and the update
        // refers to that same entry.
        advertise("00:11:22:33:44:01", "Balrog", -40, "Balrog");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, added.size());
        assertEquals(-40, added.get(0).getRssi());
        assertEquals(added.get(0), updated.get(0));
    }

    @Test
    public void decodeDeviceNamePrefersTheCompleteName() {
        byte[] shortened = advertisingName(0x08, "Bal");
        // Each record is a length byte counting the type byte plus its data, then the type, then
        // the data. So 4 covers 0x08 and "Bal", 7 covers 0x09 and "Balrog", and the trailing 0
        // ends the list. With both present, the complete name wins.
        byte[] both = {4, 0x08, 'B', 'a', 'l', 7, 0x09, 'B', 'a', 'l', 'r', 'o', 'g', 0};

        assertEquals("Balrog", ScannerServiceParser.decodeDeviceName(both));
        assertEquals("Bal", ScannerServiceParser.decodeDeviceName(shortened));
        // A record holding neither name type decodes to null.
        assertNull(ScannerServiceParser.decodeDeviceName(new byte[]{2, 0x01, 0x06, 0, 0}));
    }
}
