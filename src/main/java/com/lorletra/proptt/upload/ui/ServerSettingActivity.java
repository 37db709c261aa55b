/*
 * Lets the user choose between automatic server lookup and a directly entered server address. The
 * list shows those two choices plus a blank third row, and the on/off flags of the first two
 * mirror the saved choice. A tap saves to the repository at once, but the client's provisioning
 * server URI is only updated in onDestroy, from the saved auto flag and direct address.
 */
package com.lorletra.proptt.upload.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.ServerSettingData;
import com.lorletra.proptt.upload.ui.adapter.ServerSettingListAdapter;

import java.util.ArrayList;

public class ServerSettingActivity extends RootActivity {

    private View actionBarLayout;

    private ListView listView;
    private ServerSettingListAdapter listAdater;
    private ArrayList<ServerSettingData> arrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server_setting);
        setInsets(false);

        setupUI();
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Auto search defaults to true when nothing is saved. When it is off, the saved direct
        // address is used, with an empty string as its default.
        boolean autoSearch = repository.loadBool("KEY_SERVER_SETTING_AUTO",true);
        if(autoSearch) {
            extClient.setProvisionServerURI("provision.service.example");
        } else {
            String directAddress = repository.loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
            extClient.setProvisionServerURI(directAddress);
        }
    }

    private void setupUI() {
        actionBarLayout = findViewById(R.id.server_setting_action_bar);

        // Row 0 is auto and row 1 is direct input; the row matching the saved flag (default true)
        // gets onOff 1 and the other gets 0.
        arrayList = new ArrayList<ServerSettingData>();

        boolean autoSearch = PTTRepository.getInstance(this).loadBool("KEY_SERVER_SETTING_AUTO",true);

        if(autoSearch) {
            arrayList.add(new ServerSettingData(getString(R.string.AutoSearch), getString(R.string.AutoSearchDescription),1));
            arrayList.add(new ServerSettingData(getString(R.string.DirectInput), getString(R.string.DirectInputDescription),0));
        } else {
            arrayList.add(new ServerSettingData(getString(R.string.AutoSearch), getString(R.string.AutoSearchDescription),0));
            arrayList.add(new ServerSettingData(getString(R.string.DirectInput), getString(R.string.DirectInputDescription),1));
        }

        // The third row has empty texts and onOff 0, and the click listener below does nothing for
        // it.
        arrayList.add(new ServerSettingData("","",0));

        listAdater = new ServerSettingListAdapter(this, arrayList);
        listView = (ListView) findViewById(R.id.server_setting_list_view);

        TextView actionBarTitle = (TextView)actionBarLayout.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getResources().getString(R.string.ServerSetting));
        actionBarLayout.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) ServerSettingActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(actionBarLayout.getWindowToken(), 0);
                finish();
            }
        });


        listView.setAdapter(listAdater);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Tapping auto saves the flag as true and saves null as the direct address.
                if (index == 0) { // Auto
                    arrayList.get(0).setOnOff(1);
                    arrayList.get(1).setOnOff(0);

                    RootActivity.repository.saveBool("KEY_SERVER_SETTING_AUTO",true);
                    RootActivity.repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS",null);
                } else if (index == 1) { // Direct Input
                    arrayList.get(0).setOnOff(0);
                    arrayList.get(1).setOnOff(1);

                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                }

                // Redraws the list so the changed flags show.
                listAdater.notifyDataSetChanged();
            }
        });
    }
}
