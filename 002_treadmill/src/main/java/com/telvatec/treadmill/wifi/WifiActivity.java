package com.telvatec.treadmill.wifi;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi screen: switches Wi-Fi on, lists the scanned networks with their signal level (0 to 4,
 * a tick on the connected one) and connects to the one picked, asking for the password of a
 * secured one.
 */
public class WifiActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private WifiManager mWifiManager;
    private ArrayAdapter<String> mAdapter;
    private List<ScanResult> mResults = new ArrayList<ScanResult>();

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showResults();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // Rows start below the header overlay.
        list.setPadding(0, getResources().getDimensionPixelSize(R.dimen.float_header_height), 0, 0);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        setContentView(list);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mReceiver, filter);
        mWifiManager.startScan();
        showResults();
    }

    private void showResults() {
        mResults = mWifiManager.getScanResults();
        if (mResults == null)
            mResults = new ArrayList<ScanResult>();
        String current = mWifiManager.getConnectionInfo().getSSID();
        mAdapter.clear();
        for (ScanResult r : mResults) {
            mAdapter.add(r.SSID + "    " + WifiManager.calculateSignalLevel(r.level, 5) + "/4"
                    + (current.equals("\"" + r.SSID + "\"") ? "    \u2713" : ""));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ScanResult r = mResults.get(position);
        if (!r.capabilities.contains("WEP") && !r.capabilities.contains("WPA")) {
            connect(r, null);
            return;
        }
        final EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(r.SSID)
                .setView(password)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connect(r, password.getText().toString());
                    }
                }).show();
    }

    /** A null password joins an open network. */
    private void connect(ScanResult r, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + r.SSID + "\"";
        if (password == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (r.capabilities.contains("WEP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepKeys[0] = "\"" + password + "\"";
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        mWifiManager.enableNetwork(mWifiManager.addNetwork(config), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }
}
