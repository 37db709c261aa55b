package com.lorletra.proptt.upload.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen's layout, inflated through the activity and its list adapter, has each view they bind, of the bound type. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Test
    public void layoutsHaveTheViewsTheScreenAndItsRowsBind() {
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View bar = screen.findViewById(R.id.setting_action_bar);
        assertEquals(screen.getString(R.string.Setup), ((TextView) bar.findViewById(R.id.action_bar_title)).getText().toString());
        assertTrue(bar.findViewById(R.id.home_button).hasOnClickListeners());
        assertTrue(bar.findViewById(R.id.close_button2).hasOnClickListeners());
        assertTrue(((Button) screen.findViewById(R.id.app_termination_button)).hasOnClickListeners());

        ListView list = screen.findViewById(R.id.setting_list_view);
        // Listed in row order. The count check below ties this array to the adapter's size.
        int[] titles = {R.string.Account, R.string.GeneralSettings, R.string.BluetoothConnectSetting, R.string.PushToTalkSetting,
                R.string.PushToTalkButton, R.string.VideoShareConfiguration, R.string.UploadConfiguration, R.string.NetworkSettings,
                R.string.Camera, R.string.Video, R.string.AdvancedConfiguration, R.string.OtherSettings, R.string.Information, R.string.ProductProPTT};
        assertEquals(titles.length, list.getCount());
        // One letter per entry of titles, so it must stay the same length and order.
        String kinds = "PPLHLLHLLLLPHP"; // by position: P a row with a value, L a row with a lock icon, H a sub-head
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            char kind = kinds.charAt(i);
            // Sub-heads carry their title in a different view id from the other rows.
            assertEquals(screen.getString(titles[i]), ((TextView) row.findViewById(kind == 'H' ? R.id.sub_head_txt : R.id.my_profile_txt)).getText().toString());
            // Sub-heads are the only rows without a click listener.
            assertEquals(kind != 'H', row.hasOnClickListeners());
            if (kind == 'P') assertTrue(row.findViewById(R.id.selected_language) instanceof TextView);
            if (kind == 'L') assertTrue(row.findViewById(R.id.img_setup_lock) instanceof ImageView);
        }
        // Row 13 is the last row, ProductProPTT, the one that can show the new-version mark.
        assertTrue(list.getAdapter().getView(13, null, list).findViewById(R.id.img_new_notice) instanceof ImageView);
    }
}
