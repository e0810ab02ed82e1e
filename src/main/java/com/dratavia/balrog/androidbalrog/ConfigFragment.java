/*
 * Shows the selected device's name and address, turns its two buttons into gate-open commands sent
 * through the shared BalrogModel, and shows the connection state in a coloured label. The hosting
 * activity calls the onDevice methods as the connection changes, and the view fields are bound
 * before init runs.
 */
package com.dratavia.balrog.androidbalrog;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.dratavia.balrog.androidbalrog.model.BalrogModel;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.config_fragment)
public class ConfigFragment extends Fragment {

    private static final String TITLE = "Config";

    @ViewById(R.id.textAddressDevice)
    TextView textAddressDevice;

    @ViewById(R.id.textNameDevice)
    TextView textNameDevice;

    @ViewById(R.id.textStateDevice)
    TextView textStateDevice;

    private BalrogModel balrogModel;

    @AfterViews
    void init() {
        // Without a current device, the name and address labels keep the text from the layout.
        balrogModel = BalrogModel.getInstance();
        if (balrogModel.getCurrentDevice() != null) {
            textNameDevice.setText(balrogModel.getCurrentDevice().getName());
            textAddressDevice.setText(balrogModel.getCurrentDevice().getAddress());
        }
    }

    @Click(R.id.buttonGate1)
    public void openGate1() {
        // Each button sends its gate number as a single byte, and this one sends 1.
        balrogModel.sendOpenGate((byte) 1);
    }
    @Click(R.id.buttonGate2)
    public void openGate2() {
        balrogModel.sendOpenGate((byte) 2);
    }

    @Override
    public String toString() {
        return TITLE;
    }

    public void onPosConfigReceived(byte[] roomList) {

    }

    public void onDeviceConnecting() {
        // Opaque orange: alpha 255, red 255, green 165, blue 0.
        textStateDevice.setTextColor(Color.argb(255,255,165,0));
        textStateDevice.setText("Connecting...");

    }

    public void onDeviceConnected() {
        textStateDevice.setTextColor(Color.GREEN);
        textStateDevice.setText("Connected");

    }

    public void onDeviceDisconnected() {
        // The check covers calls that arrive before the fragment's views are bound, while this
        // field is still null.
        if (textStateDevice != null) {
            textStateDevice.setTextColor(Color.RED);
            textStateDevice.setText("Disconnected");
        }
    }
}
