/*
 * Shows the recorded audio items for one date at a time and lets the user step between the dates
 * that have recordings. On creation it purges old records by a deletion cycle, picks an upload
 * directory by SDK level, and builds the UI. setupUI loads the date list from RecordDB through
 * reloadDateList, which lands on the last entry through changeDate. changeDate is the single place
 * that moves currentDateIdx, currentDate and the date label, and it rebuilds the adapter through
 * reloadAudioList. The arrow buttons and a horizontal swipe across the list's middle each move the
 * index by one, then recompute which arrows are enabled. Upload callbacks post a list redraw to
 * the UI thread.
 */
package com.lorletra.proptt.upload.ui;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import com.lorletra.proptt.upload.ui.adapter.AudioListAdapter;
import com.lorletra.propttsdk.media.view.VideoView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Audio List activity.
 */
public class AudioListActivity extends RootActivity {
    /**
     * Sentinel position codes; both are negative, so they cannot clash with a real list index.
     */
    private static final int CURRENT_POSITION = -1;
    private static final int LAST_POSITION = -2;

    private ListView listAudio;

    private RelativeLayout layoutHistoryAudio;
    private TextView textTitle;
    private TextView textDate;
    private TextView textCurrentDuration;
    private Dialog mDialog;
    private VideoView pttPlayView;
    private ProgressBar progressPlaytime;
    private ImageView imgBack;
    private ImageView imgMore;
    /**
     * Scroll snapshot taken before the adapter is replaced: x holds the first visible row index
     * and y holds that row's top offset in pixels.
     */
    private Point currentPos = new Point();

    private ImageButton btnPrevDate;
    private ImageButton btnNextDate;

    private RelativeLayout layout_back;
    private ImageButton btnPTTPrev;
    private ImageButton btnPTTPlay;
    private ImageButton btnPTTNext;
    private TextView textDuration;
    private TextView text_badge_count;
    private TextView text_list;
    private ListView listPTTChannelHistory;
    private Button btnDeleteAllHistory;
    private Button btnAudioHistoryClose;
    private Button btnMarkAll;

    /**
     * Date whose recordings the adapter shows; changeDate and its fallback branch set it.
     */
    private Date currentDate;

    /**
     * Index into dateStrings; valid values run from 0 to size - 1, and changeDate only stores
     * values in that range.
     */
    private int currentDateIdx;
    private float startX;
    private float centerX;
    private float endX;
    private AudioListAdapter adapter;
    /**
     * Mirrors of the arrow buttons' enabled state; the swipe handler checks these flags instead of
     * the buttons.
     */
    private boolean preDateFlag;
    private boolean nextDateFlag;

    private String uploadFilePath = "";
    final String uploadFileName = "upload.m4a";

    private AlertDialog.Builder dialogBuilder;
    private Object pttRoom = null;

    /**
     * Dates that have recordings, filled by reloadDateList; after loading it normally holds at
     * least one entry.
     */
    private List<Date> dateStrings = new ArrayList<>();
    private boolean isPlayAll = false;
    private AudioListActivity instance;

    private DateFormat systemFormater = DateFormat.getDateInstance(DateFormat.MEDIUM);

    private boolean isShowingChannelList = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored cycle of 0 counts as unset, so the default of 24 applies in that case and when
        // there is no repository.
        if(provisionTokenRepository != null && provisionTokenRepository.getListDeletionCycle() != 0)
            deleteCycleRecordFromDB(provisionTokenRepository.getListDeletionCycle());
        else
            deleteCycleRecordFromDB(24);

        // From Android R the app-specific external files directory is used. Below R, the N branch
        // and the older branch build the same path under shared external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            uploadFilePath  = this.getExternalFilesDir(null).getAbsolutePath();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uploadFilePath = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ProPTT2Upload/Audio";
        } else {
            uploadFilePath = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ProPTT2Upload/Audio";
        }

        instance = this;

        // Views must exist before setupUI runs, because reloadDateList, which setupUI calls,
        // writes into textDate and the list.
        setContentView(R.layout.activity_audio_list_main);
        setInsets(false);
        setupUI();

        // Scrolls to the last row so the newest entries of the selected date are visible on open.
        if (adapter != null) {
            listAudio.setSelection(adapter.getCount() - 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissed here so the dialog window does not outlive the activity's window.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void setupUI()
    {
        setResult(RESULT_OK);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        textTitle = findViewById(R.id.action_bar_title);
        textTitle.setText(getString(R.string.Audio));

        listAudio = findViewById(R.id.list_history);
        listAudio.setSmoothScrollbarEnabled(true);

        pttPlayView = findViewById(R.id.surface_history_video);

        layoutHistoryAudio = findViewById(R.id.layout_history_audio);

        btnPrevDate = (ImageButton)findViewById(R.id.btn_prev_date);
        btnPrevDate.setEnabled(false);
        btnNextDate = (ImageButton)findViewById(R.id.btn_next_date);
        btnNextDate.setEnabled(false);

        btnAudioHistoryClose = findViewById(R.id.btn_history_audio_close);

        // textDate has to be bound before reloadDateList, because changeDate sets its text.
        textDate = (TextView)findViewById(R.id.text_date);

        // --------------------------- 녹음 날짜 목록 로딩
        reloadDateList();
        // 이전 날짜 활성화
        if (currentDateIdx != 0) {
            // reloadDateList leaves the index on the last entry, so "previous" is possible only
            // when at least two dates exist. "Next" stays disabled from the setup above, and
            // nextDateFlag keeps its default of false.
            btnPrevDate.setEnabled(true);
            preDateFlag = true;
        } else {
            btnPrevDate.setEnabled(false);
            preDateFlag = false;
        }


        // Builds a second adapter for currentDate after the one reloadAudioList already attached;
        // this one replaces it.
        adapter = new AudioListAdapter(this, currentDate);

        listAudio.setAdapter(adapter);

        // A swipe counts only if it crosses the list's vertical middle. For a 1000 px wide list
        // the centre is 500: a swipe from 200 to 700 goes to the previous date, 700 to 200 goes to
        // the next date, and 100 to 400 does nothing.
        listAudio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 리스트 가운데 위치와 터치 시작 위치 저장
                        centerX = listAudio.getWidth() / 2;
                        // centerX uses integer division, so a width of 1001 gives a centre of 500.
                        startX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        endX = event.getX();

                        // Left-to-right goes back one date, but only while preDateFlag says an
                        // earlier date exists.
                        if(startX < centerX && endX > centerX) {
                            // 이전 날짜로 이동
                            if(preDateFlag == true) {
                                // 리스트 화면 위에 우측 달력 이전 날짜로 이동.
                                changeDate(currentDateIdx - 1);
                                // 1. 이전 날짜 클릭 시 다시 그려줌.
                                if (currentDateIdx == 0) {
                                    btnPrevDate.setEnabled(false);
                                    preDateFlag = false;
                                } else {
                                    btnPrevDate.setEnabled(true);
                                    preDateFlag = true;
                                }
                                // After moving back, "next" becomes available whenever the index
                                // is below the last position.
                                if (currentDateIdx < dateStrings.size() - 1) {
                                    btnNextDate.setEnabled(true);
                                    nextDateFlag = true;
                                } else {

                                    btnNextDate.setEnabled(false);
                                    nextDateFlag = false;
                                }
                            }
                        } else {
                            // 다음 날짜로 이동
                            if(startX > centerX && endX < centerX && nextDateFlag == true) {
                                // 리스트 화면 위에 우측 달력 다음 날짜로 이동.
                                changeDate(currentDateIdx + 1);

                                // 1. 다음 날짜 이동 시 다시 그려줌.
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
                // Returning false leaves the event unconsumed, so the ListView still scrolls and
                // handles taps.
                return false;
            }
        });


        // Same index and flag recomputation as the swipe path, so buttons and swipes stay in step.
        btnPrevDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 리스트 화면 위에 우측 달력 이전 날짜로 이동.
                changeDate(currentDateIdx - 1);

                // 1. 이전 날짜 클릭 시 다시 그려줌.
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

        // Out-of-range indexes are ignored by changeDate, and these checks then re-derive the
        // enabled state from the unchanged index.
        btnNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 리스트 화면 위에 우측 달력 다음 날짜로 이동.
                changeDate(currentDateIdx + 1);

                // 1. 다음 날짜 클릭 시 다시 그려줌.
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

    /**
     * 날짜 갱신
     */
    private void changeDate(int index)
    {
        // Only an in-range index changes the selection, label and list.
        if(index >= 0 && index < dateStrings.size()) {
            // 현재 날짜 인덱스 갱신
            currentDateIdx = index;

            Date dateString = dateStrings.get(currentDateIdx);
            String dateFormated;

            dateFormated = systemFormater.format(dateString);

            // 현재 날짜 정보 갱신
            currentDate = dateString;

            // --------------------------- 텍스트 변경
            textDate.setText(dateFormated);

            // --------------------------- 리스트 데이터 셋 변경
            reloadAudioList();
        } else {
            // Out of range, the index, label and list stay as they are. currentDate alone is reset
            // to the current time, passed through a format-then-parse round trip with the same
            // formatter so that only the fields that format keeps remain.
            try {
                currentDate = com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0()
                        .parse(com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().format(new Date()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 날짜 목록 다시 로딩
     */
    private void reloadDateList()
    {
        dateStrings.clear();
        // Replaces the list contents in the order RecordDB returns them; the last entry becomes
        // the initial selection.
        dateStrings.addAll(RecordDB.getInstance(this).getExistAudioDateList());

        try {
            // With no recordings, today's normalised date is added so there is always one date to
            // show. If parsing fails, the list stays empty and changeDate(-1) takes its fallback
            // branch.
            if (dateStrings.size() == 0) {
                dateStrings.add(com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0()
                        .parse(com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().format(new Date())));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        changeDate(dateStrings.size()-1);
    }

    /**
     * 음성 리스트 로딩
     */
    private void reloadAudioList()
    {
        if(listAudio != null) {
            // Captures the scroll position before the adapter swap discards the row views; without
            // a child view the offset is 0.
            int index = listAudio.getFirstVisiblePosition();
            View v = listAudio.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();

            currentPos.x = index;
            currentPos.y = top;
        }

        // A fresh adapter is built for currentDate instead of updating the old one, so the list
        // reflects the newly selected date.
        adapter = new AudioListAdapter(this, currentDate);
        listAudio.setAdapter(adapter);

        if (adapter != null) {
            listAudio.setSelection(adapter.getCount() - 1);
        }
    }

    @Override
    public void onReadyToUpload(int id)
    {
        // Upload callbacks may arrive off the main thread, and adapter notifications must run on
        // the UI thread. None of the arguments are read; the whole list is redrawn.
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
    public void onUploadPercentage(String fileName, int percect, long fromServerByte)
    {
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
    public void onFinishUpload(int id, int statusCode, String fileName)
    {
        // Same redraw as the other upload callbacks, so a finished upload's row refreshes.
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
