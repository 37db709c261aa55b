/*
 * Shows recorded videos for one date at a time and lets the user step between the dates that have
 * videos. onCreate first purges records through deleteCycleRecordFromDB using the provisioned
 * list-deletion cycle, or 24 when none is set. setupUI then loads the date list from RecordDB,
 * selects the last date and shows its videos in a VideoListAdapter. The prev and next buttons and
 * a horizontal swipe across the list's middle all call changeDate, which updates currentDateIdx,
 * the date label and the adapter. preDateFlag and nextDateFlag mirror the two buttons' enabled
 * states so that swipes keep to the same bounds. Upload callbacks refresh the list through
 * runOnUiThread.
 */
package com.lorletra.proptt.upload.ui;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.db.RecordDB;
import com.lorletra.proptt.upload.ui.adapter.VideoListAdapter;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.media.view.VideoView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoListActivity extends RootActivity {

    private static final int CURRENT_POSITION = -1;
    private static final int LAST_POSITION = -2;

    private VideoListAdapter adapter;
    private ListView listVideo;
    private VideoView pttPlayView;
    private RelativeLayout layoutHistoryVideo;
    private TextView textDuration, textCurrentDuration;
    private TextView textTitle, textDate;
    private ImageButton btnPrevDate, btnNextDate;
    private Button btnVideoHistoryClose;
    private ProgressBar progressPlaytime;
    private TextView text_badge_count;
    private Date currentDate;
    private int currentDateIdx;
    private List<Date> dateStrings;
    private boolean preDateFlag;
    private boolean nextDateFlag;
    private TextView text_list;
    private ImageButton btnPTTPlay;
    private ImageButton btnPTTNext;
    private ImageButton btnPTTPrev;
    private ListView listPTTChannelHistory;
    private RelativeLayout layout_back;
    private Button btnDeleteAllHistory;
    private Button btnMarkAll;
    private Object pttRoom = null;
    private VideoListActivity instance;
    private ImageView imgBack;
    private ImageView imgMore;
    private float startX;
    private float endX;
    private float centerX;
    private boolean isPlayAll = false;
    private DateFormat systemFormater;
    private boolean isShowingChannelList = false;
    private Dialog mDialog;
    private Point currentPos = new Point(); // 기존 스크롤 위치 저장용

    private AlertDialog.Builder dialogBuilder;

    /**
     * dateStrings and the MEDIUM, default-locale date formatter are set up here because setupUI
     * uses them right away.
     */
    public VideoListActivity() {
        dateStrings = new ArrayList<>();
        systemFormater = DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cycle of 0, or a missing repository, falls back to the value 24.
        if (provisionTokenRepository != null && provisionTokenRepository.getListDeletionCycle() != 0) {
            deleteCycleRecordFromDB(provisionTokenRepository.getListDeletionCycle());
        } else {
            deleteCycleRecordFromDB(24);
        }
        instance = this;

        setContentView(R.layout.activity_video_list_main);
        setInsets(false);
        setupUI();
        // Scrolls to the last row of the adapter built in setupUI.
        if(adapter!=null){
            listVideo.setSelection(adapter.getCount() - 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void setupUI() {

        // The result is set to RESULT_OK up front, so any way of leaving the screen reports OK to
        // the caller.
        setResult(RESULT_OK);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        textTitle = findViewById(R.id.action_bar_title);
        textTitle.setText(getString(R.string.Video));

        listVideo = findViewById(R.id.list_history);
        listVideo.setSmoothScrollbarEnabled(true);

        pttPlayView = findViewById(R.id.surface_history_video);
        layoutHistoryVideo = findViewById(R.id.layout_history_video);
        btnPrevDate = findViewById(R.id.btn_prev_date);
        // Both date buttons start disabled. reloadDateList selects the last index, so next stays
        // disabled and prev is enabled below only if an earlier date exists. For example, 3 dates
        // give index 2, with prev enabled and next disabled.
        btnPrevDate.setEnabled(false);

        btnNextDate = findViewById(R.id.btn_next_date);
        btnNextDate.setEnabled(false);
        btnVideoHistoryClose = findViewById(R.id.btn_history_video_close);

        textDate = findViewById(R.id.text_date);
        // Must run after listVideo is found, because changeDate inside it calls reloadVideoList,
        // which sets an adapter on listVideo and sets currentDate for the adapter below.
        reloadDateList();

        if (currentDateIdx != 0) {
            btnPrevDate.setEnabled(true);
            preDateFlag = true;
        } else {
            btnPrevDate.setEnabled(false);
            preDateFlag = false;
        }

        // Replaces the adapter that reloadDateList already built for the same currentDate.
        adapter = new VideoListAdapter(instance, currentDate);
        listVideo.setAdapter(adapter);
        listVideo.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // The list width is halved with integer division before it is stored as a
                        // float. For example, a width of 1001 gives a center of 500.
                        centerX = listVideo.getWidth() / 2;
                        startX = event.getX();

                        break;

                    case MotionEvent.ACTION_UP:

                        endX = event.getX();

                        // A left-to-right drag that crosses the center selects the previous date.
                        // For example, with a center of 500, a start of 200 and an end of 700, the
                        // screen moves back one date.
                        if ((startX < centerX) && (endX > centerX)) {

                            if (preDateFlag) {
                                changeDate(currentDateIdx - 1);
                                if (currentDateIdx == 0) {
                                    btnPrevDate.setEnabled(false);
                                    preDateFlag = false;
                                } else {
                                    btnPrevDate.setEnabled(true);
                                    preDateFlag = true;
                                }

                                if (currentDateIdx < dateStrings.size() - 1) {
                                    btnNextDate.setEnabled(true);
                                    nextDateFlag = true;
                                } else {
                                    btnNextDate.setEnabled(false);
                                    nextDateFlag = false;
                                }
                            }
                        } else if ((startX > centerX) && (endX < centerX)) {
                            if (nextDateFlag) {
                                changeDate(currentDateIdx + 1);
                                if (currentDateIdx == dateStrings.size() - 1) {
                                    btnNextDate.setEnabled(false);
                                    nextDateFlag = false;
                                } else {
                                    btnNextDate.setEnabled(true);
                                    nextDateFlag = true;
                                }

                                if (currentDateIdx != 0) {
                                    btnPrevDate.setEnabled(true);
                                    preDateFlag = true;
                                } else {
                                    btnPrevDate.setEnabled(false);
                                    preDateFlag = false;
                                }
                            }

                        }
                        break;
                }
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles item taps.
                return false;
            }
        });

        btnPrevDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DLog.log(TAG, "test-------------------------------btnPrevDate currentDateIdx : " + currentDateIdx);

                // changeDate ignores an out-of-range index. The button is disabled at index 0, so
                // this call normally stays in range.
                changeDate(currentDateIdx - 1);

                if (currentDateIdx == 0) {
                    btnPrevDate.setEnabled(false);
                    preDateFlag = false;
                } else {
                    btnPrevDate.setEnabled(true);
                    preDateFlag = true;
                }

                if (currentDateIdx < dateStrings.size() - 1) {
                    btnNextDate.setEnabled(true);
                    nextDateFlag = true;
                } else {
                    btnNextDate.setEnabled(false);
                    nextDateFlag = false;
                }
            }
        });

        btnNextDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                changeDate(currentDateIdx + 1);


                // After the move, both buttons and their flags are recomputed from the new index,
                // the same way the swipe handler does it.
                if (currentDateIdx == dateStrings.size() - 1) {
                    btnNextDate.setEnabled(false);
                    nextDateFlag = false;
                } else {
                    btnNextDate.setEnabled(true);
                    nextDateFlag = true;
                }

                if (currentDateIdx != 0) {
                    btnPrevDate.setEnabled(true);
                    preDateFlag = true;
                } else {
                    btnPrevDate.setEnabled(false);
                    preDateFlag = false;
                }

            }
        });
    }

    private void changeDate(int index) {
        // Only an index inside dateStrings changes the selection. Any other index leaves
        // currentDateIdx, the label and the list as they were, and only resets currentDate.
        if ((index >= 0) && (index < dateStrings.size())) {
            currentDateIdx = index;
            Date date = dateStrings.get(index);
            String str = systemFormater.format(date);

            currentDate = date;
            textDate.setText(str);
            reloadVideoList();
        } else {

            try {
                Date todayDate = new Date();
                // Formats today and parses the result back with the same GMT0 formatter, so
                // currentDate keeps only what that formatter's pattern holds.
                currentDate = com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0()
                        .parse(com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().format(todayDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void reloadDateList() {
        dateStrings.clear();
        // The list is rebuilt from the dates that RecordDB reports as having videos.
        dateStrings.addAll(RecordDB.getInstance(this).getExistVideoDateList());

        DLog.log(TAG, "reloadDateList dateStrings.size() : " + dateStrings.size());

        try {
            // With no recorded dates, today is added so that index 0 is always valid and the
            // screen shows an empty day.
            if (dateStrings.size() == 0) {
                Date todayDate = new Date();
                dateStrings.add(com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0()
                        .parse(com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().format(todayDate)));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The last entry in the list is selected. With one date, the index is 0, and both buttons
        // stay disabled.
        int idx = dateStrings.size() - 1;
        changeDate(idx);
    }

    private void reloadVideoList() {
        // The first visible position and its pixel offset are saved into currentPos before the
        // adapter is swapped.
        int firstItem = 0;
        int firstItemOffset = 0;
        if (listVideo != null) {
            firstItem = listVideo.getFirstVisiblePosition();
            View v = listVideo.getChildAt(0);
            firstItemOffset = (v == null) ? 0 : v.getTop();
            currentPos.x = firstItem;
            currentPos.y = firstItemOffset;
        }

        // A new adapter is built for each date change rather than the current one being refilled.
        adapter = new VideoListAdapter(instance, currentDate);
        listVideo.setAdapter(adapter);
        // 마지막 항목으로 스크롤
        if (adapter != null) {
            // Each reload scrolls to the last row, whatever position was saved above.
            listVideo.setSelection(adapter.getCount() - 1);
        }
    }


    @Override
    public void onReadyToUpload(int idx) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onUploadPercentage(String param1, int param2, long param3) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onFinishUpload(int param1, int param2, String file) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }


}
