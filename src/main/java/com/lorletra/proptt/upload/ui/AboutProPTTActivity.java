/*
 * Shows an about screen as a list built once in onCreate: the app's installed version, the latest
 * version taken from the stored provision result with two upgrade flags, and the device brand,
 * manufacturer and model. The provision JSON comes from PTTRepository, the installed version from
 * PackageManager, and the upgrade kind from isRecommendUpdate, whose result is turned into the
 * flags on the latest-version row. The finished list, with a null entry between the version rows
 * and the device rows, is handed to AboutPropPTTListAdapter.
 */
package com.lorletra.proptt.upload.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.adapter.AboutPropPTTListAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutProPTTActivity extends RootActivity {

    private View actionBarLayout;
    private String mHomePage;
    private ListView listView;
    /**
     * Starts as an empty list, so the adapter still receives a non-null list when an exception
     * fires before the rebuild below.
     */
    private ArrayList<SettingData> dataArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_proptt);
        setInsets(false);
        setupUI();
    }

    private void setupUI() {
        listView = findViewById(R.id.about_proptt_list_view);

        actionBarLayout = findViewById(R.id.about_proptt_action_bar);
        TextView textView = actionBarLayout.findViewById(R.id.action_bar_title);
        textView.setText(getString(R.string.ProductProPTT));

        final View backButton = actionBarLayout.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        JSONObject jsonObject = PTTRepository.getInstance(AboutProPTTActivity.this).getProvisionResult();
        try {

            PackageManager manager = this.getPackageManager();
            // Reading the package's own info throws NameNotFoundException only if the package
            // cannot be found; that case skips every row.
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);

            String appVersion = info.versionName;
            // Throws JSONException when the provision result has no LastAppVersion key; this
            // happens before the list is rebuilt, so the adapter then gets the initial empty list.
            String lastVersion = jsonObject.getString("LastAppVersion");
            // a and b become the last two arguments of the latest-version row: UPGRADE_SELECT
            // gives a=1 and b=0, UPGRADE_MUST gives a=0 and b=1, and any other upgrade type leaves
            // both at 0.
            int a = 0;
            int b = 0;
            UpgradeType upgradeType = isRecommendUpdate(jsonObject);
            if (upgradeType == UpgradeType.UPGRADE_SELECT) {
                a = 1;
                b = 0;
            } else if (upgradeType == UpgradeType.UPGRADE_MUST) {
                a = 0;
                b = 1;
            }

            String strBRAND = Build.BRAND;
            String strManufacturer = Build.MANUFACTURER;
            String strModel = Build.MODEL;

            dataArrayList = new ArrayList<>();

            dataArrayList.add(new SettingData(getString(R.string.CurrentVersion), appVersion));

            dataArrayList.add(new SettingData(getString(R.string.LatestVersion), lastVersion, a, b));

            // The null entry sits at index 2, between the two version rows and the three device
            // rows, and reaches the adapter unchanged.
            dataArrayList.add(null);

            dataArrayList.add(new SettingData(getString(R.string.BRAND), strBRAND));
            dataArrayList.add(new SettingData(getString(R.string.DeviceManufacturer), strManufacturer));
            dataArrayList.add(new SettingData(getString(R.string.ModelInfo), strModel));

        } catch (JSONException e) {
            e.printStackTrace();
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "AboutProPTTActivity,setupUI,JSONException," + e.getMessage());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "AboutProPTTActivity,setupUI,NameNotFoundException," + e.getMessage());
        }
        // Runs even when a catch fired, so the adapter can receive a partly filled or empty list.
        listView.setAdapter(new AboutPropPTTListAdapter(this, dataArrayList, repository));
    }
}
