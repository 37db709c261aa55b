/*
 * Shows the pictures recorded for one day at a time, and lets the user step between days that have
 * pictures with the previous/next buttons or with a horizontal swipe across the middle of the
 * list. On creation it first prunes old records. It then loads the dates that have pictures from
 * RecordDB, opens the last one and builds a PictureListAdapter for that date. currentDateIdx,
 * currentDate and dateStrings are shared state: only changeDate assigns the index, and it rebuilds
 * the adapter when the index is in range. Each navigation handler then recomputes which directions
 * stay enabled. Upload callbacks just refresh the current adapter on the UI thread.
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

import com.bumptech.glide.Glide;
import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.db.RecordDB;
import com.lorletra.proptt.upload.ui.adapter.PictureListAdapter;
import com.lorletra.propttsdk.media.view.VideoView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Also receives upload progress callbacks through its RootActivity overrides, which redraw the
 * visible rows.
 */
public class PictureListActivity extends RootActivity {
    private PictureListActivity instance;
    private AlertDialog.Builder dialogBuilder;

    private TextView textTitle;

    private ListView listPicture;
    private TextView textDate;
    private Dialog mDialog;

    private PictureListAdapter adapter;
    private Object pttRoom = null;

    /**
     * Both flags mirror the enabled state of the matching date buttons, so the swipe handler can
     * check them without querying the buttons.
     */
    private boolean nextDateFlag ;
    private boolean preDateFlag;

    private ImageView imgMore;
    private ImageButton btnPrevDate;
    private ImageButton btnNextDate;
    private Button btnPictureHistoryClose;


    private RelativeLayout layoutHistoryPicture;
    private ImageButton btnPTTPrev;
    private ImageButton btnPTTPlay;
    private ImageButton btnPTTNext;
    private TextView textDuration;
    private TextView textCurrentDuration;
    private ProgressBar progressPlaytime;
    private ListView listPTTChannelHistory;
    private Button btnMarkAll;
    private Button btnDeleteAllHistory;
    /**
     * Holds Date values, not strings, in the order RecordDB returns them; lower indexes are
     * treated as "previous". After reloadDateList it always has at least one entry.
     */
    private List<Date> dateStrings = new ArrayList<>();
    /**
     * Index of currentDate within dateStrings; assigned only inside changeDate.
     */
    private int currentDateIdx;
    private Date currentDate;
    private boolean isPlayAll = false;
    /**
     * Style 2 is DateFormat.MEDIUM in the default locale, used for the date label.
     */
    private DateFormat systemFormater = DateFormat.getDateInstance(2);
    private boolean isShowingChannelList = false;
    /**
     * Holds the first visible row (x) and its top pixel offset (y), recorded by reloadPictureList
     * just before the adapter is swapped.
     */
    private Point currentPos = new Point();
    private VideoView pttPlayView;

    /**
     * Swipe tracking: the press X, the release X and the list's horizontal midpoint.
     */
    private float startX;
    private float endX;
    private float centerX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null repository or a cycle of 0 both fall back to 24.
        if(provisionTokenRepository != null && provisionTokenRepository.getListDeletionCycle() != 0)
            deleteCycleRecordFromDB(provisionTokenRepository.getListDeletionCycle());
        else deleteCycleRecordFromDB(24);
        instance = this;
        setContentView(R.layout.activity_picture_list_main);
        setInsets(false);

        setupUI();
        // Scrolls to the last row of the day, e.g. row 9 when the adapter has 10 items.
        if(adapter != null){
            listPicture.setSelection(adapter.getCount() - 1);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps an open dialog from outliving the activity's window.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /*
     * 1. UI 세팅
     */
    private void setupUI() {
        // Set up front so the caller gets RESULT_OK however the screen is closed.
        setResult(RESULT_OK);
        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        textTitle = findViewById(R.id.action_bar_title);
        textTitle.setText(getString(R.string.Picture));
        listPicture = findViewById(R.id.list_history);
        listPicture.setSmoothScrollbarEnabled(true);
        pttPlayView = findViewById(R.id.surface_history_video);
        layoutHistoryPicture = findViewById(R.id.layout_history_picture);
        btnPrevDate = findViewById(R.id.btn_prev_date);
        // Both date buttons start disabled, because no date has been chosen yet.
        btnPrevDate.setEnabled(false);
        btnNextDate = findViewById(R.id.btn_next_date);
        btnNextDate.setEnabled(false);
        btnPictureHistoryClose = findViewById(R.id.btn_history_picture_close);
        textDate = findViewById(R.id.text_date);
        // Must run after listPicture and textDate are bound, because changeDate writes the label
        // and replaces the list adapter.
        reloadDateList();
        // reloadDateList leaves the index at the last date, so only "previous" can apply. With 3
        // dates the index is 2: previous is enabled and next stays disabled.
        if (currentDateIdx != 0) {
            btnPrevDate.setEnabled(true);
            preDateFlag = true;
        } else {
            btnPrevDate.setEnabled(false);
            preDateFlag = false;
        }
        // Rebuilds the adapter for the date chosen by reloadDateList.
        adapter = new PictureListAdapter(PictureListActivity.this, Glide.with(PictureListActivity.this), currentDate);
        listPicture.setAdapter(adapter);

        listPicture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Integer division of the width, e.g. a width of 1080 gives a midpoint of
                        // 540.
                        centerX = listPicture.getWidth() / 2;
                        startX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        endX = event.getX();
                        // Only a drag that crosses the midpoint counts. Starting at 200 and
                        // releasing at 800 (midpoint 540) moves to the previous index; a tap on
                        // either side changes nothing.
                        if (startX < centerX && endX > centerX) {
                            if (preDateFlag) {
                                changeDate(currentDateIdx - 1);
                                if (currentDateIdx == 0 ) {                         // 이전날짜 버튼 - 리스트의 인덱스 값이 0일때 비활성화
                                    btnPrevDate.setEnabled(false);
                                    preDateFlag = false;
                                } else {
                                    btnPrevDate.setEnabled(true);                   // 리스트의 인덱스 값이 0이 아닐때 활성화
                                    preDateFlag=true;
                                }
                                if (currentDateIdx < dateStrings.size() - 1 ) {     //다음날짜 버튼 - 리스트의 인덱스 값이 마지막이 아닐때
                                    btnNextDate.setEnabled(true);
                                    nextDateFlag = true;
                                }else{
                                    btnNextDate.setEnabled(false);                  // 다음날짜 버튼 - 리스트의 값이 마지막일때 비활성화
                                    nextDateFlag = false;
                                }

                            }
                        } else if (startX > centerX && endX < centerX) {
                            if (nextDateFlag) {
                                changeDate(currentDateIdx + 1);
                                if (currentDateIdx == dateStrings.size() - 1) {   // 다음날짜 버튼 - 리스트의 인덱스 값이 마지막이 일때
                                    btnNextDate.setEnabled(false);
                                    nextDateFlag = false;
                                } else {
                                    btnNextDate.setEnabled(true);                 //다음날짜 버튼 - 리스트의 인덱스 값이 마지막이 아닐때
                                    nextDateFlag = true;
                                }
                                if (currentDateIdx != 0) {
                                    btnPrevDate.setEnabled(true);                 //이전날짜 버튼 - 리스트의 인덱스 값이 0이 아닐때 활성화
                                    preDateFlag = true;
                                } else {                                          //이전날짜 버튼 - 리스트의 인덱스 값이 0일때 비활성화
                                    btnPrevDate.setEnabled(false);
                                    preDateFlag = false;
                                }
                            }
                        }
                        break;
                }
                // Returning false leaves the event to the ListView, so scrolling and row clicks
                // keep working.
                return false;
            }
        });
        btnPrevDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // changeDate ignores an out-of-range index, so the button states below are
                // recomputed from whatever index results. Example with 3 dates at index 1: the
                // index becomes 0, previous is disabled and next is enabled.
                changeDate(currentDateIdx - 1);
                if (currentDateIdx == 0 ) {                         // 이전날짜 버튼 - 리스트의 인덱스 값이 0일때 비활성화
                    btnPrevDate.setEnabled(false);
                    preDateFlag = false;
                } else {
                    btnPrevDate.setEnabled(true);                   // 리스트의 인덱스 값이 0이 아닐때 활성화
                    preDateFlag=true;
                }
                if (currentDateIdx < dateStrings.size() - 1 ) {     //다음날짜 버튼 - 리스트의 인덱스 값이 마지막이 아닐때
                    btnNextDate.setEnabled(true);
                    nextDateFlag = true;
                }else{
                    btnNextDate.setEnabled(false);                  // 다음날짜 버튼 - 리스트의 값이 마지막일때 비활성화
                    nextDateFlag = false;
                }

            }
        });


        btnNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Example with 3 dates at index 1: the index becomes 2, next is disabled and
                // previous stays enabled.
                changeDate(currentDateIdx + 1);
                if (currentDateIdx == dateStrings.size() - 1) {   // 다음날짜 버튼 - 리스트의 인덱스 값이 마지막이 일때
                    btnNextDate.setEnabled(false);
                    nextDateFlag = false;
                } else {
                    btnNextDate.setEnabled(true);                 //다음날짜 버튼 - 리스트의 인덱스 값이 마지막이 아닐때
                    nextDateFlag = true;
                }
                if (currentDateIdx != 0) {
                    btnPrevDate.setEnabled(true);                 //이전날짜 버튼 - 리스트의 인덱스 값이 0이 아닐때 활성화
                    preDateFlag = true;
                } else {                                          //이전날짜 버튼 - 리스트의 인덱스 값이 0일때 비활성화
                    btnPrevDate.setEnabled(false);
                    preDateFlag = false;
                }
            }
        });

    }

    /*
     *  날짜 변경 함수
     * */
    private void changeDate(int dateIdx) {

        // Out-of-range requests, such as -1 from "previous" at index 0, take the else branch.
        if (dateIdx >= 0 && dateIdx < dateStrings.size()) {
            currentDateIdx = dateIdx;
            Date d = dateStrings.get(currentDateIdx);
            String dStr = systemFormater.format(d);
            currentDate = d;
            textDate.setText(dStr);        //날짜 표기
            // Replacing the list happens only after currentDate is updated, because the new
            // adapter is built from it.
            reloadPictureList();
        } else{
            // The index, the label and the list stay as they were; only currentDate is reset to
            // now, formatted and parsed back with the GMT0 format, which drops any fields that
            // format does not write.
            try {
                currentDate = com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0()
                        .parse(com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().format(new Date()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     *  날짜 리스트를 이어주는 함수
     * */
    private void reloadDateList() {

        // Clearing first stops a repeated reload from duplicating dates.
        dateStrings.clear();
        List<Date> directories;
        directories = RecordDB.getInstance(PictureListActivity.this).getExistPictureDateList();

        dateStrings.addAll(directories);

        try {
            // When no pictures exist, today's date is added, so index 0 is always valid for
            // changeDate.
            if (dateStrings.size() == 0)
                dateStrings.add(com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0()
                        .parse(com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().format(new Date())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Opens the last date; with a single fallback entry this is index 0.
        changeDate(dateStrings.size() - 1);

    }

    /*
     *  리스트 이어주는 함수
     * */
    private void reloadPictureList() {
        if (listPicture != null) {
            // Captures the scroll position before the adapter is replaced, since setAdapter resets
            // it.
            int x = listPicture.getFirstVisiblePosition();
            View v = listPicture.getChildAt(0);
            int pos = (v == null) ? 0 : v.getTop();
            currentPos.set(x, pos);
        }

        // Each date change builds a fresh adapter for currentDate instead of refilling the old
        // one.
        adapter = new PictureListAdapter(PictureListActivity.this, Glide.with(PictureListActivity.this), currentDate);
        listPicture.setAdapter(adapter);
        if (adapter != null) {
            // Jumps to the last picture of the newly shown day.
            listPicture.setSelection(adapter.getCount() - 1);



        }

    }

    @Override
    public void onReadyToUpload(int requestId) {

        // Upload callbacks may arrive off the main thread, and notifyDataSetChanged must run on
        // the UI thread.
        this.runOnUiThread(new Runnable() {

            public void run() {
                if (adapter != null) {                 //UI Thread에서 실행될 Code
                    adapter.notifyDataSetChanged();      //데이터가 바뀐 것을 통지해 리스트뷰 갱신한다
                }

            }
        });
    }

    @Override
    public void onUploadPercentage(String path, int percentage, long bps) {
        this.runOnUiThread(new Runnable() {
            public void run() {

                if (adapter != null) {
                    adapter.notifyDataSetChanged();      //데이터가 바뀐 것을 통지해 리스트뷰를 갱신한다
                }

            }
        });
    }

    @Override
    public void onFinishUpload(int requestId, int errorCode, String responseBody) {
        this.runOnUiThread(new Runnable() {
            public void run() {

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
