package com.lorletra.proptt.upload.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.INIRepository;
import com.lorletra.proptt.upload.data.PTTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Other settings: its two rows; a tap saves the row's switch, except on a row the INI file fixes. */
@RunWith(RobolectricTestRunner.class)
public class OtherSettingActivityTest {
    @Test
    public void showsItsRowsAndSavesAToggleUnlessTheIniFixesTheRow() {
        PTTPreferences preferences = PTTPreferences.getInstance(RuntimeEnvironment.getApplication());
        INIRepository.getInstance(RuntimeEnvironment.getApplication()).setAutoStart("true"); // as RootActivity.setIni keeps INI AutoStart=true
        OtherSettingActivity screen = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.other_setting_list_view);
        // The list has exactly two rows.
        assertEquals(2, list.getCount());
        View restart = row(list, 0), screenOn = row(list, 1);
        assertEquals(screen.getString(R.string.AppRestartAfterReboot), text(restart, R.id.share_my_location_txt));
        assertEquals(screen.getString(R.string.AppRestartAfterRebootDescription), text(restart, R.id.share_my_location_explain));
        assertEquals(screen.getString(R.string.KeepScreenOn), text(screenOn, R.id.share_my_location_txt));
        assertEquals(screen.getString(R.string.KeepScreenOnDescription), text(screenOn, R.id.share_my_location_explain));
        // INI AutoStart fixes the restart row, so the row is shown disabled.
        assertFalse(restart.isEnabled());

        // The values are read first, so the test holds whatever is already stored.
        boolean restartBefore = preferences.isAppRestartAfterReboot(), screenOnBefore = preferences.isScreenLockWhenPushToTalk();
        // A tap on the fixed row must leave its stored value unchanged.
        list.performItemClick(restart, 0, 0);
        list.performItemClick(screenOn, 1, 1);
        preferences.loadAllPreferences(); // read back what was stored
        assertEquals(restartBefore, preferences.isAppRestartAfterReboot());
        assertEquals(!screenOnBefore, preferences.isScreenLockWhenPushToTalk());
        // The row's switch view follows the saved value.
        assertEquals(!screenOnBefore, screenOn.findViewById(R.id.location_switch_button).isActivated());
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
