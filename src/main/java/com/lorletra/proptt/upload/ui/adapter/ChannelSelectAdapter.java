/*
 * Lists channels from a SparseArray for selection, dimming to half alpha the rows that are not
 * available to pick, based on the client's connection state and the repository's foreground
 * channel. Refreshes are throttled: notifyDataSetChanged refreshes at once only if more than
 * MIN_CLICK_INTERVAL ms passed since the previous request, otherwise it posts one delayed message
 * that the handler turns into the real refresh, and the row count is re-read from the array on
 * every request.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.propttsdk.utils.DLog;

public class ChannelSelectAdapter extends BaseAdapter {
    private int count;
    private SparseArray<ProPTTChannel> channels = new SparseArray<>();
    private Context context;

    private ProPTTClient client;
    private PTTRepository repository;




    /**
     * The array is held by reference, so entries the caller adds or removes show up after the next
     * notifyDataSetChanged re-reads its size into count.
     */
    public ChannelSelectAdapter(Context context, SparseArray<ProPTTChannel> videoChannels) {
        this.channels = videoChannels;
        this.context = context;

        client = ProPTTClient.getInstance(context);
        repository = PTTRepository.getInstance(context);
        count = videoChannels.size();

    }


    public static final long MIN_CLICK_INTERVAL = 100;
    private long mLastClickTime = 0;
    public long elapsedTime;

    // mLastClickTime : previous clicked time //
    // Returns true only if more than MIN_CLICK_INTERVAL ms passed since the previous call.
    public boolean isClickable() {
        long currentClickTime = SystemClock.uptimeMillis();
        // Example: calls at uptime 5000 and 5050 give elapsed 50, so the second is not clickable;
        // since mLastClickTime moves on every call, a steady stream of calls 50 ms apart keeps
        // failing this test.
        elapsedTime = currentClickTime - mLastClickTime;
        mLastClickTime = currentClickTime;
        return elapsedTime > MIN_CLICK_INTERVAL;
    }


    @Override
    public void notifyDataSetChanged() {

        // Removing any pending message first collapses a burst of requests into a single refresh
        // about 100 ms after the last one.
        handler.removeMessages(0);
        count = channels.size();
        if (!isClickable()) {
            handler.sendEmptyMessageDelayed(0, MIN_CLICK_INTERVAL);
        } else
            super.notifyDataSetChanged();
    }


    /**
     * Created with no Looper argument, the handler runs on the thread that constructs the adapter;
     * it calls the base refresh directly, bypassing the throttle above.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChannelSelectAdapter.super.notifyDataSetChanged();
        }
    };

    @Override
    public int getCount() {
        // count is a snapshot taken at construction and at each notifyDataSetChanged, not the live
        // array size.
        return count;
    }


    @Override
    public ProPTTChannel getItem(int position) {
        return channels.valueAt(position);

    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dialog_select_pttchannel_cell, parent, false);
        }

        // With an empty array the cell is returned blank, since valueAt would have nothing to
        // read.
        if (channels.size() == 0) // not exist Channel
            return convertView;


        TextView txtVideoChannelName = (TextView) ViewHolder.get(convertView, R.id.txt_video_channel_name);

        ImageView slotIcon = (ImageView) ViewHolder.get(convertView, R.id.img_channel_slot_type);
        ImageView ivRightArrow = (ImageView) ViewHolder.get(convertView, R.id.img_right_arrow);

        ProPTTChannel foregroundPTTChannel = repository.getForegroundChannel();
        ProPTTChannel videoPTTChannel = channels.valueAt(position);
        // Offline, only the foreground channel's row is dimmed. Online, a row is dimmed if its
        // channel is connected or is the connected foreground channel; e.g. with foreground
        // channel 3 connected, row 3 and any connected row are dimmed while an unconnected row 5
        // stays full.
        if (!client.isConnected()) {
            if (videoPTTChannel != null && foregroundPTTChannel != null
                    && foregroundPTTChannel.getChannelID() == videoPTTChannel.getChannelID()) {
                convertView.setAlpha(0.5f);
                ivRightArrow.setImageResource(R.drawable.icon_right_arrow_d);
            } else {
                convertView.setAlpha(1f);
                ivRightArrow.setImageResource(R.drawable.icon_arrow_right);
            }
        } else {
            if (videoPTTChannel != null && !videoPTTChannel.isConnected()
                    && (foregroundPTTChannel == null || !foregroundPTTChannel.isConnected()
                    || foregroundPTTChannel.getChannelID() != videoPTTChannel.getChannelID())) {
                convertView.setAlpha(1f);
                ivRightArrow.setImageResource(R.drawable.icon_arrow_right);
            } else {
                convertView.setAlpha(0.5f);
                ivRightArrow.setImageResource(R.drawable.icon_right_arrow_d);
            }
        }

        txtVideoChannelName.setText(videoPTTChannel.getChannelName());

        DLog.log("VideoSelectAdapter", "videoPTTChannel.getOwnerName()) : "
                + videoPTTChannel.getOwnerName() + " ownerID : " + videoPTTChannel.getOwnerID()
                + " getChannelDescription : " + videoPTTChannel.getChannelDescription());

        slotIcon.setVisibility(View.GONE);

        return convertView;
    }

}
