/*
 * Connects a fresh BalrogModel to one device, with callbacks built as a dynamic proxy that records
 * every call as its method name plus arguments. connectTo() calls connect(), runs the service the
 * model started, accepts the link with the given GATT services and idles the main looper. The
 * tests then compare the recorded list with the expected callback order. They cover the device
 * information read after discovery, the outcome when the bus service is missing, duplicate starts
 * before the bind, and how events the service raises are relayed.
 */
package com.dratavia.balrog.androidbalrog.ble;

import static com.dratavia.balrog.androidbalrog.BalrogControllerStandIn.acceptConnection;
import static com.dratavia.balrog.androidbalrog.BalrogControllerStandIn.bus;
import static com.dratavia.balrog.androidbalrog.BalrogControllerStandIn.deviceInformation;
import static com.dratavia.balrog.androidbalrog.BalrogControllerStandIn.genericAccess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.dratavia.balrog.androidbalrog.BalrogControllerStandIn;
import com.dratavia.balrog.androidbalrog.model.BalrogModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.nrftoolbox.scanner.ExtendedBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest {

    /**
     * Each callback the model's callbacks receive, as its name and arguments.
     */
    private final List<String> events = new ArrayList<>();
    private BalrogModel model;
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        BalrogControllerStandIn.reset();
        BalrogControllerStandIn.enableBle();
        // createInstance rather than getInstance, so each test connects through a newly made
        // model.
        model = BalrogModel.createInstance(RuntimeEnvironment.getApplication());
        device = BalrogControllerStandIn.adapter().getRemoteDevice("00:11:22:33:44:07");
        shadowOf(device).setName("Balrog-7");
    }

    private BalrogBleProfileService connect() {
        // The proxy records every callback method without implementing each one. Returning null
        // only suits void methods; a callback with a primitive return type would make the proxy
        // throw NullPointerException.
        BalrogBleManagerCallbacks callbacks = (BalrogBleManagerCallbacks) Proxy.newProxyInstance(
                BalrogBleManagerCallbacks.class.getClassLoader(), new Class<?>[]{BalrogBleManagerCallbacks.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // deepToString prints array arguments element by element. That is why a
                        // byte[] argument appears as "onPosConfigReceived[[1, 2, 3]]", and a call
                        // with no arguments is recorded as its bare name.
                        events.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                        return null;
                    }
                });
        model.connect(new ExtendedBluetoothDevice(device, "Balrog-7", -50, false), false, callbacks);
        // Must come after connect(), which starts the service this call runs and returns.
        return BalrogControllerStandIn.runService();
    }

    private void connectTo(BluetoothGattService... services) {
        connect();
        acceptConnection(device, services);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectionReadsAndDeliversTheDeviceInformation() {
        connectTo(genericAccess("Balrog-7"), deviceInformation(), bus());
        // With generic access, device information and bus all present, discovery reports true. The
        // generic access values come before the device information strings, and onDeviceReady
        // comes last.
        assertEquals(Arrays.asList("onDeviceConnecting", "onDeviceConnected", "onServicesDiscovered[true]",
                "onDeviceNameValueReceived[Balrog-7]", "onApparenceValueReceived[320]",
                "onConnectionParamsValueReceived[30, 50, 0, 400]", "onManufacturerNameReceived[Dratavia]",
                "onModelNumberReceived[BG-2]", "onSerialNumberReceived[SN-0042]",
                "onHardwareRevisionReceived[HW-1.1]", "onSoftwareRevisionReceived[SW-2.0]",
                "onFirmwareRevisionReceived[FW-3.4]", "onDeviceReady"), events);

        events.clear();
        // A later name read returns true and delivers exactly one callback, with no repeat of the
        // connection sequence.
        assertTrue(model.getBalrogBleManager().readDeviceName());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onDeviceNameValueReceived[Balrog-7]"), events);
    }

    @Test
    public void discoveryNeedsTheBusServiceAndReportsDeviceInformation() {
        // Without the bus service the device is reported as not supported. With the bus but no
        // device information service, discovery reports false, where the first test reported true.
        connectTo(genericAccess("Balrog-7"), deviceInformation());
        assertTrue(events.contains("onDeviceNotSupported"));

        events.clear();
        connectTo(genericAccess("Balrog-7"), bus());
        assertTrue(events.toString(), events.contains("onServicesDiscovered[false]"));
    }

    @Test
    public void startingAgainBeforeTheBindRelaysEachEventOnce() {
        // An extra connect with no callbacks, made before the service is run, must not make the
        // later connection report onDeviceConnected twice.
        model.connect(new ExtendedBluetoothDevice(device, "Balrog-7", -50, false), false);
        connectTo(genericAccess("Balrog-7"), bus());
        assertEquals(1, Collections.frequency(events, "onDeviceConnected"));
    }

    @Test
    public void serviceEventsReachTheCallbacksWithTheirValues() {
        BalrogBleProfileService service = connect();
        // Idles without accepting a link, so the events below come only from the direct calls on
        // the service.
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
        service.onPosDataReceived(3, 120);
        service.onPosConfigReceived(new byte[]{1, 2, 3});
        service.onError("GATT error", 133);
        // A battery value of 0 is not relayed; only the 80 reaches the callbacks, as the expected
        // list shows.
        service.onBatteryValueReceived(0);
        service.onBatteryValueReceived(80);
        service.onLinklossOccur();
        service.onDeviceDisconnecting();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onPosDataReceived[3, 120]", "onPosConfigReceived[[1, 2, 3]]",
                "onError[GATT error, 133]", "onBatteryValueReceived[80]", "onLinklossOccur",
                "onDeviceDisconnecting"), events);
    }
}
