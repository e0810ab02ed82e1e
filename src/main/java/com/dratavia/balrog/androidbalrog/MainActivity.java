/*
 * Scans for BLE devices through the shared BalrogModel and lists each result as a row with signal
 * strength, name and address. Results arrive on scannerListener and are kept in devices, and
 * updateView rebuilds the adapter's row maps from that list each time. A scan starts on every
 * resume and on each press of the scan button, which stays disabled until the scan ends. Tapping a
 * row looks up its device by address, stores it as the model's current device and opens the
 * controller screen.
 */
package com.dratavia.balrog.androidbalrog;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavia.balrog.androidbalrog.model.BalrogModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.nrftoolbox.scanner.ExtendedBluetoothDevice;
import no.nordicsemi.android.nrftoolbox.scanner.ScannerListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_main)
public class MainActivity extends Activity {

    /**
     * BLE Devices
     */
    private ArrayList<ExtendedBluetoothDevice> devices = new ArrayList<ExtendedBluetoothDevice>();
    /**
     * Created in initModel through createInstance. The controller screen reads it back through
     * getInstance.
     */
    private BalrogModel balrogModel;

    private static final String TAG = "MainActivity";

    @ViewById(R.id.progress_bar)
    ProgressBar progressBar;

    @ViewById(R.id.app_name)
    TextView appName;

    @ViewById(R.id.scanButton)
    Button buttonScan;

    private ScannerListener scannerListener = new ScannerListener() {
        @Override
        public void onSignalNewDevice(ExtendedBluetoothDevice device) {
            Log.d(TAG, "New device");
            // Every device the scanner signals is appended, even when its address is already in
            // the list.
            addDevice(device);
        }

        @Override
        public void onSignalUpdateDevice(ExtendedBluetoothDevice device) {

        }

        @Override
        public void onSignalEndScan(Exception exception) {
            setEnableButton(true);
            if (exception == null) {
                Log.d(TAG, "Scan Finish");
            } else {
                Log.e(TAG, exception.getMessage());
                Toast toast = Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_SHORT);
                toast.show();
            }
            // The progress bar is hidden and the scan button enabled after either outcome.
            progressBar.setVisibility(View.GONE);
        }
    };

    @ViewById(R.id.scanList)
    ListView listView;

    /**
     * Row maps backing the adapter, each holding rssi, text_rssi, name and address. updateView
     * rebuilds them from devices.
     */
    private List<HashMap<String, String>> dataList;
    private SimpleAdapter adapter;

    @Override
    protected void onResume() {
        super.onResume();
        // init runs when the layout is set, before this, so balrogModel, dataList and adapter
        // already exist. Each return to this screen restarts the scan.
        scan();
    }

    public static final String EXTRA_NAME_DEVICE = "com.dratavia.balrog.androidbalrog.EXTRA_NAME_DEVICE";
    public static final String EXTRA_ADDRESS_DEVICE = "com.dratavia.balrog.androidbalrog.EXTRA_ADDRESS_DEVICE";

    @AfterViews
    public void init() {
        appName.setText(getString(R.string.app_name) + " - 1.0.3");
        initListView();
        initModel();
        // The adapter can be attached only after initModel has created it.
        listView.setAdapter(adapter);
    }

    private void updateView() {
        // All rows are rebuilt from scratch on every new device rather than appended.
        dataList.clear();

        for (final ExtendedBluetoothDevice d : devices) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("rssi", Integer.toString(d.getRssi()));
            data.put("text_rssi", Integer.toString(d.getRssi()) + " dbm");
            if ( d.getName() == null ){
                data.put("name", "n / a");
            } else{
                data.put("name", d.getName());
            }
            data.put("address", d.getAddress());
            // HashMap equality compares all four fields. A device seen twice with the same RSSI
            // therefore gives one row, while a changed RSSI gives a second row for the same
            // address.
            if (!dataList.contains(data)) {
                dataList.add(data);
            }
        }
        // The scan button stays disabled while results arrive. onSignalEndScan enables it again
        // when the scan ends.
        setEnableButton(false);
        adapter.notifyDataSetChanged();
    }

    private ExtendedBluetoothDevice findDeviceByAddress(HashMap<String, String> data) {
        for (ExtendedBluetoothDevice device : devices) {
            // Returns the first device whose address matches the row, or null if none matches.
            if (data.get("address").equals(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    private void addDevice(final ExtendedBluetoothDevice device) {
        devices.add(device);
        updateView();
    }

    private void scan() {
        devices.clear();
        // The rows go with the devices, so no row is left whose device can't be found.
        dataList.clear();
        adapter.notifyDataSetChanged();
        balrogModel.searchDevice(scannerListener);
    }

    private void setEnableButton(boolean bool) {
        buttonScan.setEnabled(bool);
    }

    @Click(R.id.scanButton)
    public void clickButtonScan() {
        setEnableButton(false);
        progressBar.setVisibility(View.VISIBLE);
        scan();
    }

    private void initListView() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // getItem returns the row map at this position in dataList.
                HashMap<String, String> data = (HashMap<String, String>) adapter
                        .getItem(position);

                ExtendedBluetoothDevice device = findDeviceByAddress(data);

                // The chosen device is handed over through the model rather than the Intent, and
                // ControllerActivity reads it back as the current device.
                balrogModel.setCurrentDevice(device);

                Intent intent = new Intent(getApplicationContext(), ControllerActivity_.class);
                startActivity(intent);
            }
        });
    }

    private void initModel() {
        balrogModel = BalrogModel.createInstance(getApplicationContext());
        dataList = new ArrayList<HashMap<String, String>>();
        adapter = new SimpleAdapter(
                this,
                dataList,
                R.layout.device_item,
                new String[]{"rssi", "text_rssi", "name", "address"},
                new int[]{R.id.rssi, R.id.text_rssi, R.id.name, R.id.address});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, final Object dataObject,
                                        final String textRepresentation) {
                boolean isHandled = false;
                if (view.getId() == R.id.rssi) {
                    // The rssi key holds the number as text, so it is parsed back to an int here.
                    final int rssi = Integer.parseInt(dataObject.toString());
                    final int MAX_RSSI = 127;
                    final int MIN_RSSI = -20;
                    // Maps RSSI to an image level. For -60 dBm this gives 100 * (127 - 60) / (127
                    // + 20) = 6700 / 147 ≈ 45.6, truncated to 45. A reading of -127 gives 0.
                    int percentage = (int) (100.0F * (MAX_RSSI + rssi)
                            / (MAX_RSSI - MIN_RSSI));
                    ((ImageView) view).setImageLevel(percentage);
                    isHandled = true; // otherwise false
                }
                // Returning false for the other views lets SimpleAdapter bind their text itself.
                return isHandled;
            }
        });
    }
}
