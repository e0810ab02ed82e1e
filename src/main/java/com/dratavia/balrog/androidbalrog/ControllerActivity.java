/*
 * Hosts the device-control screen: a one-tab pager holding a ConfigFragment, plus a BLE connection
 * to the model's current device. init builds the views first and then connects, so configFragment
 * already exists when connection callbacks start forwarding to it. Only connection-state changes
 * and position config reach the fragment; the other callbacks do nothing. A disconnect closes the
 * activity, and destroying the activity asks the model to disconnect.
 */
package com.dratavia.balrog.androidbalrog;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.dratavia.balrog.androidbalrog.ble.BalrogBleManagerCallbacks;
import com.dratavia.balrog.androidbalrog.model.BalrogModel;
import com.dratavia.balrog.androidbalrog.tab.sliding.SlidingTabLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.controller_activity)
public class ControllerActivity extends FragmentActivity {

    @ViewById(R.id.slidingTabLayout)
    SlidingTabLayout slidingTabLayout;

    private TabPagerAdapter fragmentPagerAdapter;

    /**
     * Kept as a field so the BLE callbacks can forward events to the same fragment instance the
     * pager shows.
     */
    private ConfigFragment configFragment;

    @ViewById(R.id.layoutPagerController)
    ViewPager viewPager;

    private BalrogModel balrogModel;

    @AfterViews
    public void init() {
        initView();
        initModel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including the one that follows finish() in onDeviceDisconnected.
        balrogModel.disconnect();
    }

    private void initView() {
        // ConfigFragment_ is the AndroidAnnotations counterpart of ConfigFragment that performs
        // the @ViewById binding and calls its @AfterViews method.
        configFragment = new ConfigFragment_();
        fragmentPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        fragmentPagerAdapter.addFragment(configFragment);
        viewPager.setAdapter(fragmentPagerAdapter);
        // Tabs share the strip width equally, and the colorizer below paints the indicator red for
        // every position.
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.RED;
            }
        });
        slidingTabLayout.setViewPager(viewPager);
    }

    private void initModel() {
        balrogModel = BalrogModel.getInstance();
        // Connects to the device that MainActivity set as current, and connection events come back
        // through bleCallbacks.
        balrogModel.connect(balrogModel.getCurrentDevice(), false, bleCallbacks);
    }

    /**
     * Implements every method of BalrogBleManagerCallbacks and its parent interface. A method with
     * an empty body drops that event.
     */
    private BalrogBleManagerCallbacks bleCallbacks = new BalrogBleManagerCallbacks() {
        @Override
        public void onDeviceNameValueReceived(String deviceName) {

        }

        @Override
        public void onApparenceValueReceived(int apparence) {

        }

        @Override
        public void onConnectionParamsValueReceived(int minConnectionInterval, int maxConnectionInterval,
                                                    int slaveLatency, int superVisionTimeoutMultiplier) {

        }

        @Override
        public void onManufacturerNameReceived(String company) {

        }

        @Override
        public void onModelNumberReceived(String model) {

        }

        @Override
        public void onSerialNumberReceived(String serial) {

        }

        @Override
        public void onHardwareRevisionReceived(String hardware) {

        }

        @Override
        public void onSoftwareRevisionReceived(String softwareId) {

        }

        @Override
        public void onFirmwareRevisionReceived(String firmwareId) {

        }

        @Override
        public void onSoftwareVersionReceived(String softwareVersion) {

        }

        @Override
        public void onFirmwareVersionReceived(String firmwareVersion) {

        }

        @Override
        public void onPosDataReceived(int roomId, int time) {

        }

        @Override
        public void onPosConfigReceived(byte[] roomList) {
            // Passes the raw room list through unchanged, and the fragment's handler does nothing
            // with it.
            configFragment.onPosConfigReceived(roomList);
        }

        @Override
        public void onDeviceConnecting() {
            configFragment.onDeviceConnecting();
        }

        @Override
        public void onDeviceConnected() {
            configFragment.onDeviceConnected();
        }

        @Override
        public void onDeviceDisconnecting() {

        }

        @Override
        public void onDeviceDisconnected() {
            configFragment.onDeviceDisconnected();
            // Once the label shows the disconnected state, the screen ends itself, which also
            // leads to the disconnect call in onDestroy.
            finish();
        }

        @Override
        public void onLinklossOccur() {

        }

        @Override
        public void onServicesDiscovered(boolean optionalServicesFound) {

        }

        @Override
        public void onDeviceReady() {

        }


        @Override
        public void onBatteryValueReceived(int value) {

        }

        @Override
        public void onRssiValueReceived(int value) {

        }

        @Override
        public void onBondingRequired() {

        }

        @Override
        public void onBonded() {

        }

        @Override
        public void onError(String message, int errorCode) {

        }

        @Override
        public void onDeviceNotSupported() {

        }
    };
}
