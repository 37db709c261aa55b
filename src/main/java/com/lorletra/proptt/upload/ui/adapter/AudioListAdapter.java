/*
 * Lists one user's audio records created between a start date and an end date that RecordDB
 * derives from it, reading them from the local record table in pages of 50 on a background thread
 * and drawing each row with its upload state. The constructor builds the shared filter clause,
 * counts the matching rows and starts loading the newest page. getView maps a list position to a
 * page, waits on the loader when that page is not yet in memory, and otherwise prefetches the next
 * older page. Rows passed to addRecordDatas after loading are shown after the paged rows, and
 * their count shifts the offset of every later page query. Row buttons open cancel or delete
 * confirmations through the hosting RootActivity and are debounced by isClickable.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.ProvisionTokenRepository;
import com.lorletra.proptt.upload.data.RecordData;
import com.lorletra.proptt.upload.db.RecordDB;
import com.lorletra.proptt.upload.filepicker.utils.FileUtils;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.proptt.upload.ui.RootActivity;
import com.lorletra.propttsdk.utils.DLog;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class AudioListAdapter extends BaseAdapter {
    private final String TAG = "AudioListAdapter";

    private LayoutInflater inflater;
    private Context context;

    private View.OnClickListener onLocationListener;

    /**
     * Starts at -1. Inside this class it is only read and written through the getter and setter
     * below.
     */
    private int currentSelectedIndex = -1;

    private SimpleDateFormat textFormat, basicFormater;
    private DateFormat systemFormater;
    private PTTRepository repository;

    /**
     * Holds the FROM and WHERE part of the query, so the row count and every page query see the
     * same set of rows.
     */
    String strQuery = "";
    private final int PAGESIZE = 50;
    /**
     * Set once, in the constructor, from a count that uses strQuery.
     */
    private int startDBSize = 0;     //DB에 저장되어 있는 총 레코드 수
    /**
     * Besides extending getCount, this is added to every page query's OFFSET. Newer rows sort
     * first under _id DESC, so the offset skips them instead of reading them again into a page.
     */
    private int addedDBSize = 0;     //DB 로드 이후 새로 추가된 레코드 수
    /**
     * Holds the most recently started loader. getView joins this reference, so it waits only for
     * the newest load.
     */
    private PageLoader pageLoader = null;    //DB에서 이전 목록을 로드하는 쓰레드
    /**
     * Set true before a loader starts and false when its run ends, including after an exception.
     * getView checks it so that it does not start a prefetch while a load is running.
     */
    private boolean isAdditionalPageLoading = false;
    private RecordData firstDateRecordData = null;
    /**
     * Its monitor also guards alAddedRecordDatas and the addedDBSize increment, so the loader
     * thread and the UI thread never change these at the same time.
     */
    private Hashtable<Integer, ArrayList<RecordData>> htRecordData = new Hashtable();    //page별 RecordData를 담고 있는 hash
    private ArrayList<RecordData> alAddedRecordDatas = new ArrayList<>();                  //addRecordDatas 된 RecordData 저장
    private ProPTTClient client;
    private RecordDB recordDB = null;

    /**
     * When non-null, this record takes position 0 and moves every other position down by one.
     * getCount and the index math in getView both add 1 for it.
     */
    private RecordData firstDateChatData = null;

    /**
     * Loads one page of up to PAGESIZE rows into htRecordData, keyed by pageNo. Page 0 holds the
     * newest rows.
     */
    class PageLoader extends Thread {
        int pageNo;

        public PageLoader(int pageNo) {
            this.pageNo = pageNo;
        }

        @Override
        public void run() {
            //이전 레코드 데이터를 로드(백그라운드 쓰레드)
            try {

                int limit = PAGESIZE;
                // Example: pageNo 2 with 3 rows added after loading gives OFFSET 103, which reads
                // the 104th to 153rd newest matching rows.
                int offset = PAGESIZE * pageNo + addedDBSize;
                // The query selects every column, so the column indexes read below depend on the
                // record table's column order.
                Cursor c = recordDB.rawQuery(String.format(Locale.ENGLISH, "SELECT * " + strQuery + " ORDER BY _id DESC LIMIT %d OFFSET %d", limit, offset));
                if (c != null) {
                    // The rows arrive in _id descending order and are walked from last to first,
                    // so each stored page is in ascending _id order. Result ids 120 down to 71 are
                    // stored as 71 up to 120.
                    if (c.moveToLast()) {
                        if (!Thread.interrupted()) {
                            int startOffset = startDBSize;
                            RecordData startData = firstDateRecordData;
                            int readCount = c.getCount();
                            ArrayList<RecordData> alRecordData = new ArrayList<RecordData>();
                            // The lock is held for the whole cursor walk, so getView cannot read
                            // this page until it has been stored.
                            synchronized (htRecordData) {
                                do {
                                    RecordData rcd = new RecordData();
                                    rcd.setID(c.getInt(0));
                                    rcd.setStatus(c.getInt(3));
                                    rcd.setFilePath(c.getString(4));
                                    rcd.setPlayTime(c.getInt(5));
                                    rcd.setFileSize(c.getInt(6));
                                    rcd.setStartDate(c.getString(7));
                                    rcd.setFileDate(c.getString(8));
                                    rcd.setCreateDate(c.getString(9));
                                    rcd.setUploadDate(c.getString(10));
                                    rcd.setErrorMessage(c.getString(16));
                                    alRecordData.add(rcd);

                                    // Thread.interrupted clears the interrupt flag as it checks
                                    // it. If it fires, the loop stops and the rows read so far are
                                    // still stored as this page.
                                    if (Thread.interrupted()) {
                                        break;
                                    }
                                } while (c.moveToPrevious());
                                htRecordData.put(pageNo, alRecordData);
                            }
                        }
                    }
                }

                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                e.getStackTrace();
                WriteLogging.getInstance(context).writeLog("APP", TAG + ",PageLoader,Exception," + e.getMessage());
            }
            // This is reached after success, after an empty result and after an exception, so a
            // failed load does not leave the flag stuck at true.
            isAdditionalPageLoading = false;
        }
    }

    /**
     * The flag is set before the thread starts, so a getView call made right after this already
     * sees a load in progress.
     */
    private void loadAdditionalPageByAsync(int pageNo) {
        isAdditionalPageLoading = true;
        pageLoader = new PageLoader(pageNo);
        pageLoader.start();
    }

    /**
     * Context must be a RootActivity, because the row buttons and isClickable cast it to that
     * type.
     */
    public AudioListAdapter(Context context, Date startDate) {
        inflater = LayoutInflater.from(context);

        this.context = context;
        textFormat = com.lorletra.proptt.upload.data.DateFormat.getDefaultShort();
        systemFormater = DateFormat.getDateInstance(DateFormat.MEDIUM);


        repository = PTTRepository.getInstance(context);
        client = ProPTTClient.getInstance(context);

        recordDB = RecordDB.getInstance(context);

        //날짜 범위 조회 쿼리
        Date endDate = recordDB.getEndDate(startDate);
        String startDateString = com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().format(startDate);
        String endDateString = com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().format(endDate);

        // Dates are written in the same GMT+0 form the table stores, so BETWEEN compares text and
        // both ends are included. Rows with STATUS 50 are left out, which is why the button
        // handlers treat 50 (RecordDB.DELETE) as having nothing to offer.
        strQuery = String.format
                (
                        Locale.ENGLISH, "FROM %s WHERE %s BETWEEN '%s' AND '%s' AND %s = %d AND %s = %d AND %s != %d",
                        "record",
                        "CREATE_DATE",
                        startDateString,
                        endDateString,
                        "USERID", repository.getMyDBID(),
                        "TYPE", 20,
                        "STATUS", 50
                );


        // If nothing matches, no page is loaded and getCount reports only the added rows.
        startDBSize = recordDB.getRowCount("SELECT count(*) " + strQuery);

        //DB에서 레코드 데이터 가져오기
        if (startDBSize > 0) {
            // Page 0 is loaded in the background. getView waits for it if a row from that page is
            // drawn first.
            loadAdditionalPageByAsync(0);
        }
    }

    public void setOnLocationListener(View.OnClickListener listener) {
        onLocationListener = listener;
    }

    public int getCurrentSelectedIndex() {
        return currentSelectedIndex;
    }

    public void setCurrentSelectedIndex(int idx) {
        currentSelectedIndex = idx;
    }

    @Override
    public int getCount() {
        // Example: 120 stored rows, 2 added rows and no first record give 122 positions. Positions
        // 0 to 119 come from pages and positions 120 and 121 come from the added list.
        return startDBSize + addedDBSize + (firstDateChatData != null ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaced for each LOADING row that is drawn, so it refers only to the last animation
     * started.
     */
    private RotateAnimation anim;
    /**
     * Holds the most recent error dialog, so that its two buttons can dismiss it.
     */
    private Dialog mDialog;
    private Dialog mPaymentDialog;
    private AlertDialog.Builder mDialogBuilder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views are never reused. Every call inflates a new row, so listeners and alpha values
        // set for one row cannot carry over to another.
        convertView = null;
        try {
            RecordData data = null;

            //첫 데이터 처리
            if (firstDateChatData == null || position != 0) {
                //DB 로드 이후 addRecordDatas로 추가된 데이터
                if (position >= startDBSize + (firstDateChatData != null ? 1 : 0) && (position - (startDBSize + (firstDateChatData != null ? 1 : 0))) < addedDBSize) {
                    // Positions from S up to S + addedDBSize - 1 come from the added list at index
                    // position - S. Here S is startDBSize plus one when a first record is set.
                    // With S = 120, position 121 reads alAddedRecordDatas[1].
                    synchronized (htRecordData) {
                        data = alAddedRecordDatas.get(position - (startDBSize + (firstDateChatData != null ? 1 : 0)));
                    }
                } else {
                    //페이지 계산
                    int pageNo = (startDBSize + (firstDateChatData != null ? 1 : 0) - position - 1) / PAGESIZE;
                    // Pages count backwards from the end of the paged range. With S = 120,
                    // positions 70 to 119 are page 0, positions 20 to 69 are page 1, and positions
                    // 0 to 19 are page 2. The oldest row is therefore shown at the top.
                    ArrayList<RecordData> alData;
                    synchronized (htRecordData) {
                        //화면에 표시할 데이터가 있는 페이지 데이터 가져오기
                        alData = htRecordData.get(pageNo);
                    }
                    // When the page is missing, this runs on the calling thread. It first waits
                    // for any running load, then starts a load of this page if it is still absent
                    // and waits again. The row is drawn only after the data is present.
                    if (alData == null) {
                        try {
                            if (pageLoader != null) {
                                pageLoader.join();
                            }
                        } catch (Exception e) {
                        }

                        //데이터가 없으면 해당 페이지의 로드를 기다린 뒤 다시 가져온다.
                        synchronized (htRecordData) {
                            alData = htRecordData.get(pageNo);
                        }
                        // A finished load may have been for a different page, so the lookup is
                        // repeated before this page is requested.
                        if (alData == null) {
                            //가져온 데이터가 없으면 해당 페이지를 로드
                            loadAdditionalPageByAsync(pageNo);
                        }
                        //다시한번 페이지 데이터가 로드 되기를 기다린다.
                        try {
                            if (pageLoader != null) {
                                pageLoader.join();
                            }
                        } catch (Exception e) {
                        }
                        synchronized (htRecordData) {
                            alData = htRecordData.get(pageNo);
                        }
                    } else {
                        //다음 페이지 데이터를 백그라운드 로딩한다.
                        if (pageNo < ((startDBSize + (firstDateChatData != null ? 1 : 0)) / PAGESIZE)) {
                            // Prefetching goes only as far as page S / PAGESIZE. With S = 120,
                            // pages 0 and 1 prefetch the next page and page 2 does not. The map
                            // check and the flag check keep a page from being loaded twice.
                            synchronized (htRecordData) {
                                if (htRecordData.get(pageNo + 1) == null) {
                                    if (!isAdditionalPageLoading) {
                                        loadAdditionalPageByAsync(pageNo + 1);
                                    }
                                }
                            }
                        }
                    }
                    // A full page is indexed from its end because it is in ascending order. With S
                    // = 120, position 119 gives index 49 - (0 % 50) = 49, the newest row.
                    // Otherwise the page is treated as the oldest, partial page, where the index
                    // is the position itself. With S = 120, position 19 on page 2 (20 rows) gives
                    // index 19.
                    data = alData.get(alData.size() == PAGESIZE ? alData.size() - 1 - (((startDBSize + (firstDateChatData != null ? 1 : 0)) - position - 1) % PAGESIZE) : position - (firstDateChatData != null ? 1 : 0));
                }
            } else {
                data = firstDateChatData;
            }

            int id = data.getID();
            int status = data.getStatus();
            String filePath = data.getFilePath();
            int playTime = data.getPlayTime();
            int fileSize = data.getFileSize();
            String startDate = data.getStartDate();
            String fileDate = data.getFileDate();
            String createDate = data.getCreateDate();
            String uploadDate = data.getUploadDate();
            String errorMessage = data.getErrorMessage();

            DLog.log("AudioListAdapter", "startDate : " + startDate + " fileDate : " + fileDate + " createDate : " + createDate + " uploadDate : " + uploadDate);

            convertView = inflater.inflate(R.layout.custom_ptt_history_list, parent, false);

            ViewHolder.get(convertView, R.id.img_state);
            ViewHolder.get(convertView, R.id.img_profile);
            ViewHolder.get(convertView, R.id.img_location);
            ViewHolder.get(convertView, R.id.text_user_name);
            ViewHolder.get(convertView, R.id.text_date_and_duration);
            ViewHolder.get(convertView, R.id.img_close);
            ViewHolder.get(convertView, R.id.button_layout);

            LinearLayout buttonLayout = ViewHolder.get(convertView, R.id.button_layout);
            ImageView imgState = ViewHolder.get(convertView, R.id.img_state);
            ImageView imgProfile = ViewHolder.get(convertView, R.id.img_profile);
            ImageView imgClose = ViewHolder.get(convertView, R.id.img_close);
            TextView textUserName = ViewHolder.get(convertView, R.id.text_user_name);
            TextView textDataAndDuration = ViewHolder.get(convertView, R.id.text_date_and_duration);

            imgProfile.setVisibility(View.GONE);

            // A path with no slash keeps its whole text, because lastIndexOf returns -1 and the
            // substring starts at 0.
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            // The repository's in-memory status for this id, when it has one, replaces the status
            // read from the database. A cancel made in this session therefore shows before the
            // table is read again.
            if (repository.getStatus().get(id) != null) {
                status = repository.getStatus().get(id);
            }

            // Setting a listener makes the state icon clickable, so taps on it are consumed and do
            // not reach the row's open-file handler below.
            imgState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Tapping the row opens the recording in an audio viewer, but only if the file still
            // exists.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri getUri = null;
                        // From API 24 a file URI cannot be passed to another app, so a
                        // FileProvider content URI is used. Its authority has to match a provider
                        // declared in the manifest.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            getUri = FileProvider.getUriForFile(context, "com.lorletra.proptt.upload.fileprovider", new File(filePath));
                        } else {
                            getUri = Uri.fromFile(new File(filePath));
                        }
                        intent.setDataAndType(getUri, "audio/*");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri);
                        // This lets the receiving app read the content URI without holding storage
                        // permission itself.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        context.startActivity(intent);
                    }
                }
            });

            // status can be reassigned above, so it is not effectively final. This copy lets the
            // listeners below capture it.
            final int finalStatus = status;
            // This path is reached through performClick. After a finger tap, the touch listener
            // below has just called isClickable, so this call sees less than 600 ms elapsed and
            // returns false. The dialog therefore opens only once per tap.
            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClickable()) {
                        // When uploading, a cancel confirmation writes CANCEL to both the DB and the
                        // in-memory status, then hides the button and redraws the list.
                        if (finalStatus == RecordDB.SENDING) {  //업로드중
                            ((RootActivity) context).showAlertDialog(context.getString(R.string.AskCancelUpload), null, context.getString(R.string.No), context.getString(R.string.Yes), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog is kept in a field on the activity, so each
                                    // handler dismisses it and clears that field.
                                    if (((RootActivity) context).dialog != null) {
                                        ((RootActivity) context).dialog.dismiss();
                                        ((RootActivity) context).dialog = null;
                                    }
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (((RootActivity) context).dialog != null) {
                                        ((RootActivity) context).dialog.dismiss();
                                        ((RootActivity) context).dialog = null;
                                    }
                                    recordDB.updateUploadState(filePath, RecordDB.CANCEL);
                                    repository.getStatus().put(id, RecordDB.CANCEL);
                                    repository.setCancelUpload(true);
                                    buttonLayout.setVisibility(View.INVISIBLE);
                                    notifyDataSetChanged();
                                }
                            });
                        } else if (finalStatus != RecordDB.DELETE) {
                            ((RootActivity) context).showAlertDialog(context.getString(R.string.AskExitUpload2), null, context.getString(R.string.No), context.getString(R.string.Yes), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (((RootActivity) context).dialog != null) {
                                        ((RootActivity) context).dialog.dismiss();
                                        ((RootActivity) context).dialog = null;
                                    }
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (((RootActivity) context).dialog != null) {
                                        ((RootActivity) context).dialog.dismiss();
                                        ((RootActivity) context).dialog = null;
                                    }
                                    // Any status other than SENDING and DELETE leads here after
                                    // the user confirms.
                                    repository.deleteRecordToAppFolder(filePath);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            });

            // On release of a press, this opens the same dialogs as the click listener.
            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The && short-circuits, so isClickable, which records the click time, runs
                    // only on ACTION_UP while the view is still pressed. Moves and presses do not
                    // use up the debounce window.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && v.isPressed() && isClickable()) {
                        if (finalStatus == RecordDB.SENDING) {  //업로드중
                            ((RootActivity) context).showAlertDialog(context.getString(R.string.AskCancelUpload), null, context.getString(R.string.No), context.getString(R.string.Yes), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (((RootActivity) context).dialog != null) {
                                        ((RootActivity) context).dialog.dismiss();
                                        ((RootActivity) context).dialog = null;
                                    }
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (((RootActivity) context).dialog != null) {
                                        ((RootActivity) context).dialog.dismiss();
                                        ((RootActivity) context).dialog = null;
                                    }
                                    recordDB.updateUploadState(filePath, RecordDB.CANCEL);
                                    repository.getStatus().put(id, RecordDB.CANCEL);
                                    repository.setCancelUpload(true);
                                    buttonLayout.setVisibility(View.INVISIBLE);
                                    notifyDataSetChanged();
                                }
                            });
                        } else if (finalStatus != RecordDB.DELETE) {
                            ((RootActivity) context).showAlertDialog(context.getString(R.string.AskExitUpload2), null, context.getString(R.string.No), context.getString(R.string.Yes), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (((RootActivity) context).dialog != null) {
                                        ((RootActivity) context).dialog.dismiss();
                                        ((RootActivity) context).dialog = null;
                                    }
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (((RootActivity) context).dialog != null) {
                                        ((RootActivity) context).dialog.dismiss();
                                        ((RootActivity) context).dialog = null;
                                    }
                                    repository.deleteRecordToAppFolder(filePath);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    // Returning false lets the view go on handling the event, so the pressed state
                    // and the click are still processed.
                    return false;
                }
            });

            File file = new File(filePath);

            // A record whose file is gone is dimmed to 20% and marked with the delete icon, and
            // its button is hidden whatever its status is.
            if (!file.exists()) {
                imgProfile.setVisibility(View.VISIBLE);
                imgProfile.setImageResource(R.drawable.ic_delete);
                textUserName.setAlpha(0.2f);
                textDataAndDuration.setAlpha(0.2f);
                buttonLayout.setVisibility(View.INVISIBLE);
            } else {
                // The button is visible only when status is SENT, or when the cancel-file setting is
                // "1".
                if (status != RecordDB.SENT && !(status != RecordDB.SENT && ProvisionTokenRepository.getInstance(context).getCancelFile() != null && ProvisionTokenRepository.getInstance(context).getCancelFile().equals("1"))) {
                    buttonLayout.setVisibility(View.INVISIBLE);
                } else {
                    buttonLayout.setVisibility(View.VISIBLE);
                }

                // An ERROR row is dimmed and gets a tappable alert icon that shows the stored
                // error message.
                if (status == RecordDB.ERROR) {
                    imgProfile.setVisibility(View.VISIBLE);
                    imgProfile.setImageResource(R.drawable.ic_alert);
                    textUserName.setAlpha(0.2f);
                    textDataAndDuration.setAlpha(0.2f);

                    imgProfile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The generic two-button layout is reused here. Its cancel button is
                            // relabelled as the retry action and its delete button as OK.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            View view = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);
                            TextView txtTitle = (TextView) view.findViewById(R.id.dialog_title);
                            txtTitle.setText(context.getString(R.string.ErrorMessage));
                            TextView txtContent = (TextView) view.findViewById(R.id.dialog_content);
                            txtContent.setText(errorMessage);
                            TextView txtCancel = (TextView) view.findViewById(R.id.txt_cancel_button);
                            txtCancel.setText(context.getString(R.string.RetryUpload));
                            TextView txtDelete = (TextView) view.findViewById(R.id.txt_delete_button);
                            txtDelete.setText(context.getString(R.string.OK));

                            view.findViewById(R.id.txt_delete_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mDialog != null) {
                                        mDialog.dismiss();
                                    }
                                }
                            });

                            view.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The retry sends this record's id and path to PTTService with
                                    // the upload action.
                                    Intent mIntent = new Intent(context, PTTService.class);
                                    mIntent.setAction("action.upload");
                                    mIntent.putExtra("id", id);
                                    mIntent.putExtra("filePath", filePath);
                                    // On API 26 and above a service started in the background must
                                    // be a foreground service, and it must call startForeground
                                    // soon after starting. The repository flag records that this
                                    // path was taken.
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        context.startForegroundService(mIntent);
                                        repository.setStartForegroundService(true);
                                    } else {
                                        context.startService(mIntent);
                                    }

                                    if (mDialog != null) {
                                        mDialog.dismiss();
                                    }
                                }
                            });

                            builder.setView(view);
                            // show() returns the dialog it displays, and that dialog is stored so
                            // the two buttons above can dismiss it.
                            mDialog = builder.show();
                        }
                    });
                } else {
                    imgProfile.setVisibility(View.GONE);
                    textUserName.setAlpha(1.0f);
                    textDataAndDuration.setAlpha(1.0f);
                }
            }

            // Each status picks the icon and the row title. SENDING also adds progress to the
            // title.
            if (status == RecordDB.READY) {
                imgClose.setImageResource(R.drawable.selector_icon_trash);
                imgState.setVisibility(View.VISIBLE);
                imgState.setImageResource(R.drawable.ready);
                textUserName.setText(fileName);
            } else if (status == RecordDB.SENDING) {
                imgClose.setImageResource(R.drawable.chat_close_n);
                imgState.setVisibility(View.VISIBLE);
                imgState.setImageResource(R.drawable.icon_send);

                int percent;
                long speed;
                try {
                    // Unboxing a missing map entry throws, so an id with no progress entry falls
                    // back to the last upload percent saved in preferences.
                    percent = repository.getPercent().get(id);
                    speed = repository.getSpeed().get(id);
                } catch (Exception e) {
                    e.getStackTrace();
                    percent = PTTPreferences.getInstance(context).getLastUploadPercent();
                }

                // -1 means no progress is known yet. Example: 42 shows "42% ⋯ - name", and -1
                // shows the trying text before the name.
                if (percent > -1) {
                    textUserName.setText(percent + "% ⋯ - " + fileName);
                } else {
                    textUserName.setText(context.getResources().getString(R.string.Trying) + " - " + fileName);
                }
            } else if (status == RecordDB.FAIL || status == RecordDB.ERROR || status == RecordDB.CANCEL) {
                imgClose.setImageResource(R.drawable.selector_icon_trash);
                imgState.setVisibility(View.VISIBLE);
                imgState.setImageResource(R.drawable.icon_no);
                textUserName.setText(fileName);
            } else if (status == RecordDB.LOADING) {
                imgClose.setImageResource(R.drawable.selector_icon_trash);
                if (!file.exists()) {
                    imgState.setVisibility(View.VISIBLE);
                    imgState.setImageResource(R.drawable.icon_no);
                    textUserName.setText(fileName);
                } else {
                    imgState.setVisibility(View.VISIBLE);
                    imgState.setImageResource(R.drawable.refresh);
                    textUserName.setText(fileName);
                    imgState.clearAnimation();

                    // The icon rotates a full turn about its own centre.
                    anim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, .5f);

                    anim.setFillAfter(true);
                    // A repeat count of 5 gives 6 runs of 1000 ms each, about 6 seconds in all,
                    // before onAnimationEnd fires.
                    anim.setRepeatCount(5);
                    anim.setDuration(1000);
                    imgState.startAnimation(anim);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Redrawing the list draws this row again with its current status. A
                            // row still LOADING starts a new spin, and a row that has changed
                            // status shows its new icon.
                            AudioListAdapter.this.notifyDataSetChanged();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            } else {
                imgClose.setImageResource(R.drawable.selector_icon_trash);
                imgState.setVisibility(View.VISIBLE);
                imgState.setImageResource(R.drawable.icon_ok);
                textUserName.setText(fileName);
            }

            // The create date is shown in device local time, followed by the duration as mm:ss and
            // a readable file size.
            textDataAndDuration.setText(getDateString(createDate) + " | " + getDurationString(playTime) + " | " + FileUtils.getReadableFileSize(fileSize));

        } catch (Exception e) {
            // On any failure the row view built so far is returned. That is an empty view if the
            // failure came before the inflate.
            e.getStackTrace();
            WriteLogging.getInstance(context).writeLog("APP", TAG + ",getView,Exception," + e.getMessage());
            if (convertView == null) {
                convertView = new View(context);
            }
        }
        return convertView;
    }


    /**
     * Appends under the page lock. The new row is added after the paged rows, and the offset of
     * later page queries moves by one.
     */
    public void addRecordDatas(RecordData recordData) {
        synchronized (htRecordData) {
            alAddedRecordDatas.add(recordData);
            addedDBSize++;
        }
    }

    /**
     * The parameter is a GMT+0 date string in the app's default form, not a pattern. The time zone
     * is reset on every call, so a change of device zone is picked up. A string that cannot be
     * parsed gives "".
     */
    private String getDateString(String pattern) {
        String tz = TimeZone.getDefault().getID();
        textFormat.setTimeZone(TimeZone.getTimeZone(tz));
        try {
            Date gmt0date = com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().parse(pattern);
            String localTime = textFormat.format(gmt0date);
            return localTime;
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Treats duration as a number of seconds. Minutes are not capped, so 125 gives "02:05" and
     * 3725 gives "62:05".
     */
    private String getDurationString(int duration) {
        int second = duration % 60;
        int minute = (duration - second) / 60;
        String durationString = String.format("%02d:%02d", minute, second);
        return durationString;
    }

    /**
     * Scales by the horizontal dpi over 160 rather than by density. With an xdpi of 320, 10 dp
     * gives 20 px.
     */
    public int dpToPx(int dp) {
        Resources r = context.getResources();
        DisplayMetrics m = r.getDisplayMetrics();
        float px = dp * (m.xdpi / 160F);
        return Math.round(px);
    }

    /**
     * A debounce that shares its timestamps on the activity. Every call stores the current time,
     * even a call that returns false. So with calls at 0, 400 and 900 ms, only the first returns
     * true, because each gap is under 600 ms.
     */
    public boolean isClickable() {
        long now = SystemClock.uptimeMillis();
        ((RootActivity) context).elapsedTime = now - ((RootActivity) context).mLastClickTime;
        ((RootActivity) context).mLastClickTime = now;
        if (((RootActivity) context).elapsedTime > 600) {
            return true;
        }
        return false;
    }
}
