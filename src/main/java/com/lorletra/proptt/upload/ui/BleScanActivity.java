/*
 * Scans for Bluetooth LE devices for up to 15 seconds and lets the user pick one, whose name and
 * address are saved to preferences before the screen closes. Scan results reach processResult,
 * which appends each new named LE or dual-mode device to two parallel lists: registeredScanList
 * holds the devices and mDataArrayList holds their display rows. The same index in both lists
 * refers to the same device, which the item click relies on. A delayed handler message stops the
 * scan and the spinning refresh icon, and the refresh button clears both lists and restarts the
 * scan and the timer.
 */
package com.lorletra.proptt.upload.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.adapter.BleScanAdapter;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayList;
import java.util.List;

public class BleScanActivity extends RootActivity {
    private ArrayList<SettingData> mDataArrayList;
    private ListView mListView;
    private BleScanAdapter mAdapter;
    private View mActionBarLayout;
    private ScanCallback mLeScanCallback;
    /**
     * Read from the "BluetoothType" intent extra with a default of 0; results are listed only when
     * it matches the standard BLE type constant.
     */
    private int bluetoothType;

    private TextView scanText;
    private ImageView refresh;
    private RotateAnimation anim;

    /**
     * Devices in display order, kept index-aligned with mDataArrayList.
     */
    private List<BluetoothDevice> registeredScanList = new ArrayList<>();

    /**
     * Null on hardware without Bluetooth, and startScan does nothing in that case.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothLeScanner mBLEScanner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_ble_scan);
        setInsets(false);
        setResult(RESULT_OK);

        bluetoothType = getIntent().getIntExtra("BluetoothType", 0);

        mLeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                processResult(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result: results) {
                    // processResult always returns false, so every result in the batch is
                    // processed.
                    if (processResult(result))
                        break;
                }
            }

            private boolean processResult(ScanResult result){
                BluetoothDevice device = result.getDevice();

                DLog.log(TAG, "=============================>>> device type : " + device.getType());

                // 타입 2(LE) 또는 3(Dual Mode) 장치만 처리
                if(device.getType() == 3 || device.getType() == 2) {
                    if (device.getName() != null) {
                        if(bluetoothType == BluetoothSettingActivity.ProPTT2_Standard_BLE) {
                            // Duplicate advertisements from the same device are dropped;
                            // BluetoothDevice equality compares hardware addresses.
                            if (!registeredScanList.contains(device)) {
                                mDataArrayList.add(new SettingData(device.getName(), ""));
                                registeredScanList.add(device);
                            }

                            if (mAdapter == null) {
                                mAdapter = new BleScanAdapter(getApplicationContext(), mDataArrayList);
                                mListView.setAdapter(mAdapter);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                return false;
            }

            @Override
            public void onScanFailed(int errorCode) {
                // 스캔 시작 실패시
            }
        };

        client.disableBluetooth(client.getBluetoothStatus());

        startScan();

        setupUI();

        // Message 0 fires after 15000 ms and stops the scan, bounding scan time.
        handler.sendEmptyMessageDelayed(0, 15000);

        refreshLocations();
    }

    private void setupUI() {
        mDataArrayList = new ArrayList<>();
        mActionBarLayout = findViewById(R.id.account_action_bar);
        mListView = (ListView) findViewById(R.id.ble_list_view);
        mAdapter = new BleScanAdapter(this, mDataArrayList);
        refresh = findViewById(R.id.refresh);
        refresh.setVisibility(View.VISIBLE);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registeredScanList.clear();
                mDataArrayList.clear();
                mAdapter.notifyDataSetChanged();

                // Cancels the pending stop from the previous scan so the restarted scan gets a
                // full 15 seconds.
                handler.removeMessages(0);
                startScan();
                handler.sendEmptyMessageDelayed(0, 15000);
                refreshLocations();
            }
        });

        ((TextView) mActionBarLayout.findViewById(R.id.action_bar_title)).setText(R.string.SelectDevice);
        mActionBarLayout.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes registeredScanList directly, which works because rows and
                // devices are appended together.
                BluetoothDevice device = registeredScanList.get(position);
                if(device != null){
                    preferences.setBluetoothButtonName(device.getName());
                    preferences.setBluetoothButtonID(device.getAddress());
                    finish();
                }
            }
        });
    }

    private void refreshLocations()
    {
        try {
            // Measuring with unspecified specs yields a size even before layout, so the rotation
            // pivot is the icon's centre.
            refresh.measure(0, 0);
            int w = refresh.getMeasuredWidth();
            int h = refresh.getMeasuredHeight();

            refresh.clearAnimation();

            anim = new RotateAnimation(
                    0f,
                    360f,
                    w / 2,
                    h / 2);
            anim.setFillAfter(true);
            // 20 repeats give 21 one-second turns, about 21 s in total. The 15 s stop message
            // cancels it sooner.
            anim.setRepeatCount(20);
            anim.setDuration(1000);
            refresh.startAnimation(anim);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the looper of the thread constructing the activity. Any message stops the scan,
     * not only what=0.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                if (mBLEScanner != null) {
                    mBLEScanner.stopScan(mLeScanCallback);
                }

                anim.cancel();

            } catch (Exception e) {
                e.printStackTrace();
            }

            super.handleMessage(msg);
        }

    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try {
            // Stops the scan with the same callback so the scanner no longer delivers results to
            // this destroyed activity.
            registeredScanList.clear();

            if(mBLEScanner != null) {
                mBLEScanner.stopScan(mLeScanCallback);
            }
        } catch(Exception e) {
            e.getStackTrace();
        }
    }

    public void startScan() {
        DLog.log(TAG, "connectPairedDeviceWithSPPAndBLE mBluetoothAdapter : " + mBluetoothAdapter);
        if(mBluetoothAdapter != null) {
            // 진행 중인 검색과 스캔을 먼저 중지한다.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }

            try {
                if(mBLEScanner != null) {
                    mBLEScanner.stopScan(mLeScanCallback);
                }
            } catch(Exception e) {

            }

            // getBluetoothLeScanner returns null while Bluetooth is off; the following try then
            // catches the failure, and no scan starts.
            mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();

            try {
                mBLEScanner.startScan(mLeScanCallback);

                DLog.log(TAG, "connectPairedDeviceWithSPPAndBLE startScan : " + mBLEScanner);
            } catch(Exception e) {

            }
        }
    }
}
