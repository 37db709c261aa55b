/*
 * Feeds a list of upload records for one user and date range, showing each file's thumbnail, name,
 * local creation time, size and upload state. The constructor counts the matching database rows
 * and starts a background PageLoader for page 0. Pages of 50 rows are cached in htRecordData, and
 * getView maps each position to a cached page or to rows appended later through addRecordDatas,
 * waiting on a loader when a page is missing. Row taps open the image, and the row buttons ask to
 * cancel an upload, delete a file or retry a failed one through PTTService.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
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

/**
 * The adapter casts its context to RootActivity for dialogs and click timing, so it must be
 * created with a RootActivity; any other Context makes those casts throw ClassCastException.
 */
public class PictureListAdapter extends BaseAdapter {
    private final String TAG = "VideoListAdapter";
    private Context context;
    private LayoutInflater inflater;
    private PTTRepository repository;
    private RecordDB recordDB = null;
    private ProPTTClient client;
    private RequestManager glide;
    /**
     * Holds the most recent error dialog opened from an ERROR row; both of its buttons dismiss
     * whatever dialog this field holds, so opening a second one replaces the reference.
     */
    private Dialog mDialog;
    private View.OnClickListener onLocationListener;
    private SimpleDateFormat textFormat;
    private DateFormat systemFormater;
    /**
     * Starts at -1 and is only stored and returned here; row drawing does not read it.
     */
    private int currentSelectedIndex = -1;
    private AlertDialog.Builder mDialogBuilder;
    private Dialog mPaymentDialog;
    /**
     * FROM/WHERE fragment built once in the constructor and reused by the row count and by every
     * PageLoader query, so the count and the pages cover the same rows.
     */
    String strQuery = "";
    /**
     * Rows per cached page; it sets both the SQL LIMIT and the position-to-page arithmetic in
     * getView, so both depend on this single value.
     */
    private final int PAGESIZE = 50;
    /**
     * Number of matching rows counted at construction; it is not recounted, so rows that appear
     * later are shown only when passed to addRecordDatas.
     */
    private int startDBSize = 0;
    /**
     * Count of rows appended through addRecordDatas; it lengthens the list after the database rows
     * and shifts the SQL OFFSET of later page loads by the same amount.
     */
    private int addedDBSize = 0;
    private PageLoader pageLoader = null;
    /**
     * True from the start of a page load until its thread finishes, whether or not rows were
     * found; getView skips prefetching while it is set.
     */
    private boolean isAdditionalPageLoading = false;
    private RecordData firstDateRecordData = null;
    /**
     * Cache from page number to that page's rows in ascending _id order, with page 0 holding the
     * newest database rows. The same object is the monitor guarding alAddedRecordDatas and
     * addedDBSize.
     */
    private Hashtable<Integer, ArrayList<RecordData>> htRecordData = new Hashtable<Integer, ArrayList<RecordData>>();
    /**
     * Rows appended after construction, shown after all database rows in the order they were
     * added.
     */
    private ArrayList<RecordData> alAddedRecordDatas = new ArrayList<RecordData>();
    /**
     * When non-null, this record fills position 0 and pushes every other row down one place in
     * getCount and getView.
     */
    private RecordData firstDateChatData = null;
    private RotateAnimation anim;
    /**
     * Builds the query for records created between startDate and the end date RecordDB derives
     * from it, counts them, and, if any exist, starts loading page 0 on a background thread so the
     * first getView calls can wait on that load instead of starting their own.
     */
    public PictureListAdapter(Context context, RequestManager glide, Date startDate) {

        this.glide = null;
        inflater= LayoutInflater.from(context);
        this.context = context;
        this.glide = glide;

        // textFormat has its time zone reset in getDateString before each use.
        textFormat = com.lorletra.proptt.upload.data.DateFormat.getDefaultShort();
        systemFormater = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        repository = PTTRepository.getInstance(context);
        client = ProPTTClient.getInstance(context);

        recordDB = RecordDB.getInstance(context);

        // Both bounds are formatted with the GMT0 format, the same format getDateString uses to
        // parse CREATE_DATE values back.
        Date endDate = recordDB.getEndDate(startDate);
        String startDateString = com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().format(startDate);
        String endDateString = com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().format(endDate);

        // BETWEEN compares the CREATE_DATE text against the two quoted, formatted bounds,
        // inclusive at both ends. The filter keeps the current user's rows with TYPE 30 and a
        // STATUS other than 50.
        strQuery = String.format(Locale.ENGLISH, "FROM %s WHERE %s " +
                        "BETWEEN \'%s\' AND \'%s\' " +
                        "AND %s = %d "+
                        "AND %s = %d "+
                        "AND %s != %d",
                "record", "CREATE_DATE",
                startDateString,endDateString,
                "USERID", repository.getMyDBID(),
                "TYPE", 30,
                "STATUS", 50);

        // The count fixes the length of the database block; with zero rows no page is loaded and
        // getCount covers only appended rows.
        startDBSize = recordDB.getRowCount("SELECT count(*) " + strQuery);

        if(startDBSize > 0) {
            loadAdditionalPageByAsync(0);
        }
    }
    /**
     * The flag is raised before the thread starts so a prefetch check in getView sees a load in
     * progress. pageLoader always points at the newest loader; an older thread keeps running but
     * is no longer joined.
     */
    private void loadAdditionalPageByAsync(int pageNo) {
        isAdditionalPageLoading = true;
        pageLoader = new PageLoader(pageNo);
        pageLoader.start();
    }
    public void setOnLocationListener(View.OnClickListener listener) {
        this.onLocationListener = listener;
    }

    public int getCurrentSelectedIndex() {
        return this.currentSelectedIndex;
    }

    public void setCurrentSelectedIndex(int index) {
        this.currentSelectedIndex = index;
    }

    /**
     * Example: 120 database rows, 3 appended rows and no leading record give 123 rows.
     */
    @Override public int getCount() {
        return startDBSize + addedDBSize + (firstDateChatData == null ? 0 : 1);
    }

    /**
     * Row data is resolved inside getView, so this returns null for each position.
     */
    @Override public Object getItem(int position) {
        return null;
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is always inflated below, and also when an exception is caught, so
        // convertView is never returned.
        View view = convertView;
        try {
            final RecordData recordData;

            // Each position falls into one of three places: the leading record, the appended rows
            // after the database block, or a cached database page.
            if (firstDateChatData != null && position == 0) {
                recordData = firstDateChatData;
            } else if (position >= startDBSize+(firstDateChatData == null ? 0 : 1) && position-(startDBSize+(firstDateChatData == null ? 0 : 1)) < addedDBSize) {
                synchronized (htRecordData) {
                    recordData = alAddedRecordDatas.get(position - (startDBSize+(firstDateChatData == null ? 0 : 1)));
                }
            } else {
                // Pages are counted from the bottom of the database block upward, so page 0 covers
                // the last 50 positions. With 120 rows and no leading record, position 119 gives
                // (120-119-1)/50 = 0, position 70 gives 49/50 = 0, and position 0 gives 119/50 =
                // 2.
                int pageNo = (startDBSize+(firstDateChatData == null ? 0 : 1) - position - 1) / PAGESIZE;

                ArrayList<RecordData> al = null;

                synchronized (htRecordData) {
                    al = htRecordData.get(pageNo);
                }

                // For a missing page, the code first waits for any running loader, since it may be
                // fetching this very page, and starts a new load only if the page is still absent,
                // then waits again. getView therefore blocks its thread until that page's query
                // finishes.
                if (al == null) {
                    if (pageLoader != null) {
                        try {
                            // Exceptions from join, interruption included, are ignored; the page
                            // is simply rechecked.
                            pageLoader.join();
                        } catch (Exception e) {
                        }
                    }

                    synchronized (htRecordData) {
                        al = htRecordData.get(pageNo);
                    }

                    // A load starts only when the finished loader did not bring this page, for
                    // example when it was prefetching a different page.
                    if (al == null) {
                        loadAdditionalPageByAsync(pageNo);
                    }

                    // Waits for the load just started, or again for the previous loader when no
                    // new one was needed.
                    if (pageLoader != null) {
                        try {
                            pageLoader.join();
                        } catch (Exception e) {
                        }
                    }

                    synchronized (htRecordData) {
                        al = htRecordData.get(pageNo);
                    }
                } else {
                    // Prefetches the next page up while this one is shown, unless it is already
                    // cached or a load is running. With 120 rows the bound is 120/50 = 2, so pages
                    // 0 and 1 prefetch pages 1 and 2, and page 2 prefetches nothing.
                    if (pageNo < (startDBSize+(firstDateChatData == null ? 0 : 1)) / PAGESIZE) {
                        ArrayList<RecordData> _al;
                        synchronized (htRecordData) {
                            _al = htRecordData.get(pageNo + 1);
                        }

                        if (_al == null && !isAdditionalPageLoading) {
                            loadAdditionalPageByAsync(pageNo + 1);
                        }
                    }
                }

                int listIndex;
                // A full page is stored oldest first, so the distance from the bottom of the block
                // counts back from its last element. With 120 rows, position 119 gives 49 - 0 =
                // 49, the newest row of page 0, and position 70 gives 49 - 49 = 0.
                if (al.size() == PAGESIZE) {
                    listIndex = (al.size() - 1) - ((startDBSize+(firstDateChatData == null ? 0 : 1) - position - 1) % PAGESIZE);
                } else {
                    // A short page is the oldest, topmost page, which starts at the first database
                    // position, so the position maps straight to an element. With 120 rows, page 2
                    // holds 20 rows for positions 0 to 19. If al is still null here, al.size()
                    // throws and the catch below returns a hidden row.
                    listIndex = position - (firstDateChatData == null ? 0 : 1);
                }
                recordData = al.get(listIndex);
            }

            // The row's values are copied into final locals so the listeners created below capture
            // this row's data.
            final int id = recordData.getID();
            final int status = recordData.getStatus();
            final String filePath = recordData.getFilePath();
            int playTime = recordData.getPlayTime();
            int fileSize = recordData.getFileSize();
            String startDate = recordData.getStartDate();
            String fileDate = recordData.getFileDate();
            String createDate = recordData.getCreateDate();
            String uploadDate = recordData.getUploadDate();
            final String errorMessage = recordData.getErrorMessage();
            DLog.log(TAG, "startDate : "+startDate + " fileDate : "+fileDate + " createDate : "+createDate + " uploadDate : "+uploadDate);


            view = inflater.inflate(R.layout.custom_ptt_history_list, parent, false);

            ViewHolder.get(view, R.id.img_state);
            ViewHolder.get(view, R.id.img_profile);
            ViewHolder.get(view, R.id.img_location);
            ViewHolder.get(view, R.id.text_user_name);
            ViewHolder.get(view, R.id.text_date_and_duration);
            ViewHolder.get(view, R.id.img_close);
            ViewHolder.get(view, R.id.button_layout);

            LinearLayout buttonLayout = (LinearLayout) ViewHolder.get(view, R.id.button_layout);
            ImageView sendingCheck = (ImageView) ViewHolder.get(view, R.id.img_state);
            ImageView profileImage = (ImageView) ViewHolder.get(view, R.id.img_profile);
            ImageView closeImage = (ImageView) ViewHolder.get(view, R.id.img_close);
            TextView nickName = (TextView) ViewHolder.get(view, R.id.text_user_name);
            TextView timeOrDuration = (TextView) ViewHolder.get(view, R.id.text_date_and_duration);

            // Takes the file name after the last slash; a path without a slash gives lastIndexOf
            // -1, so the whole path is used.
            final String name = filePath.substring(filePath.lastIndexOf("/")+1);

            // The repository's live status map, keyed by record id, overrides the status read with
            // the page, so a row can show upload progress before the database copy changes.
            final int finalStatus = repository.getStatus().get(id) != null ?
                repository.getStatus().get(id) : status;

            // This click listener and the touch listener below run the same dialogs. Within one
            // tap, isClickable makes the second of the two calls fall within 600 ms and return
            // false, so one tap opens one dialog.
            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each isClickable call also restarts the 600 ms window, so the check must run
                    // only once per handled tap.
                    if(isClickable()) {
                        if (finalStatus == RecordDB.SENDING) {

                            // Uploading is paused while the dialog is open. Both buttons resume
                            // it. Only "Yes" marks the row with status CANCEL in the database and in
                            // the live map, and then raises the cancel flag.
                            repository.setPauseUpload(true);

                            ((RootActivity) context).showAlertDialog(
                                    context.getString(R.string.AskCancelUpload),
                                    null,
                                    context.getString(R.string.No),
                                    context.getString(R.string.Yes),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (((RootActivity) context).dialog != null) {
                                                ((RootActivity) context).dialog.dismiss();
                                                ((RootActivity) context).dialog = null;
                                            }
                                            repository.setPauseUpload(false);
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (((RootActivity) context).dialog != null) {
                                                ((RootActivity) context).dialog.dismiss();
                                                ((RootActivity) context).dialog = null;
                                            }
                                            repository.setPauseUpload(false);
                                            // The database row and then the live status map are
                                            // set to CANCEL before the cancel flag is raised, so
                                            // both the upload code and the next getView see the
                                            // cancelled state. The button is hidden at once and
                                            // the list is redrawn.
                                            recordDB.updateUploadState(filePath, RecordDB.CANCEL);
                                            repository.getStatus().put(id, RecordDB.CANCEL);
                                            repository.setCancelUpload(true);
                                            buttonLayout.setVisibility(View.INVISIBLE);
                                            notifyDataSetChanged();
                                        }
                                    }
                            );
                        } else if (finalStatus == RecordDB.DELETE) {

                        } else {
                            ((RootActivity) ((RootActivity) context)).showAlertDialog(
                                    context.getString(R.string.AskExitUpload2),
                                    null,
                                    context.getString(R.string.No),
                                    context.getString(R.string.Yes),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (((RootActivity) context).dialog != null) {
                                                ((RootActivity) context).dialog.dismiss();
                                                ((RootActivity) context).dialog = null;
                                            }
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (((RootActivity) context).dialog != null) {
                                                ((RootActivity) context).dialog.dismiss();
                                                ((RootActivity) context).dialog = null;
                                            }
                                            // Only the Yes button reaches this call; the list is
                                            // then rebound so getView rereads file existence and
                                            // status for each row.
                                            repository.deleteRecordToAppFolder(filePath);
                                            notifyDataSetChanged();
                                        }
                                    }
                            );
                        }
                    }
                }
            });

            // Runs the same actions when the finger lifts while the button is still pressed. It
            // returns false, so the view's own click handling still runs and reaches the click
            // listener above, whose isClickable call is then refused.
            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if(event.getActionMasked() == MotionEvent.ACTION_UP && v.isPressed() && isClickable()) {
                        if (finalStatus == RecordDB.SENDING) {

                            // Same cancel flow as the click listener's SENDING branch, including
                            // pausing the upload while the dialog is open.
                            repository.setPauseUpload(true);

                            ((RootActivity) context).showAlertDialog(
                                    context.getString(R.string.AskCancelUpload),
                                    null,
                                    context.getString(R.string.No),
                                    context.getString(R.string.Yes),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (((RootActivity) context).dialog != null) {
                                                ((RootActivity) context).dialog.dismiss();
                                                ((RootActivity) context).dialog = null;
                                            }
                                            repository.setPauseUpload(false);
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (((RootActivity) context).dialog != null) {
                                                ((RootActivity) context).dialog.dismiss();
                                                ((RootActivity) context).dialog = null;
                                            }
                                            repository.setPauseUpload(false);
                                            recordDB.updateUploadState(filePath, RecordDB.CANCEL);
                                            repository.getStatus().put(id, RecordDB.CANCEL);
                                            repository.setCancelUpload(true);
                                            buttonLayout.setVisibility(View.INVISIBLE);
                                            notifyDataSetChanged();
                                        }
                                    }
                            );
                        } else if (finalStatus == RecordDB.DELETE) {

                        } else {
                            ((RootActivity) ((RootActivity) context)).showAlertDialog(
                                    context.getString(R.string.AskExitUpload2),
                                    null,
                                    context.getString(R.string.No),
                                    context.getString(R.string.Yes),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (((RootActivity) context).dialog != null) {
                                                ((RootActivity) context).dialog.dismiss();
                                                ((RootActivity) context).dialog = null;
                                            }
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (((RootActivity) context).dialog != null) {
                                                ((RootActivity) context).dialog.dismiss();
                                                ((RootActivity) context).dialog = null;
                                            }
                                            repository.deleteRecordToAppFolder(filePath);
                                            notifyDataSetChanged();
                                        }
                                    }
                            );
                        }
                    }
                    // Not consuming the event keeps the pressed state and click dispatch working.
                    return false;
                }
            });

            File file = new File(filePath);

            // A missing file gets the delete icon, dimmed text and a hidden button layout,
            // whatever its status.
            if(!file.exists()) {
                glide.load( R.drawable.ic_delete).
                        error(R.drawable.ic_delete)
                        .into(profileImage);
                nickName.setAlpha(0.2f);
                timeOrDuration.setAlpha(0.2f);
                buttonLayout.setVisibility(View.INVISIBLE);
            } else {
                DLog.log(TAG, "getView ============= "+" file.exists " + "filePath : " + filePath);
                // The button layout is shown for status SENT, or for any status when the cancel-file
                // setting equals "1".
                if(finalStatus == RecordDB.SENT
                        || (ProvisionTokenRepository.getInstance(context).getCancelFile() != null
                        && ProvisionTokenRepository.getInstance(context).getCancelFile().equals("1"))) {
                    buttonLayout.setVisibility(View.VISIBLE);
                } else {
                    buttonLayout.setVisibility(View.INVISIBLE);
                }
                // For an upload in progress, the close button disconnects the client directly,
                // without asking. DELETE rows do nothing, and any other status asks before
                // deleting the file.
                closeImage.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (finalStatus == RecordDB.SENDING) {
                            client.disconnect(false);
                        } else if (finalStatus == RecordDB.DELETE) {

                        } else {
                            ((RootActivity) ((RootActivity) context)).showAlertDialog(
                                    context.getString(R.string.AskExitUpload2),
                                    null,
                                    context.getString(R.string.No),
                                    context.getString(R.string.Yes),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (((RootActivity) context).dialog != null) {
                                                ((RootActivity) context).dialog.dismiss();
                                                ((RootActivity) context).dialog = null;
                                            }
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (((RootActivity) context).dialog != null) {
                                                ((RootActivity) context).dialog.dismiss();
                                                ((RootActivity) context).dialog = null;
                                            }
                                            repository.deleteRecordToAppFolder(filePath);
                                            notifyDataSetChanged();
                                        }
                                    }
                            );
                        }
                    }
                });

                // ERROR rows use the alert icon as the image load's error fallback, dim the text,
                // and make the image open an error dialog with the stored message.
                if(finalStatus == RecordDB.ERROR) {
                    glide.load("").
                            error(R.drawable.ic_alert).into(profileImage);
                    nickName.setAlpha(0.2f);
                    timeOrDuration.setAlpha(0.2f);

                    profileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new builder and layout are made on each tap; the layout's cancel
                            // button is relabelled Retry and its delete button OK.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                            View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);

                            TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
                            dialogTitle.setText(context.getString(R.string.ErrorMessage));
                            TextView dialogContent = (TextView) dialogView.findViewById(R.id.dialog_content);
                            dialogContent.setText(errorMessage);
                            TextView dialogCancelBtn = (TextView) dialogView.findViewById(R.id.txt_cancel_button);
                            dialogCancelBtn.setText(context.getString(R.string.RetryUpload));
                            TextView dialogOkBtn = (TextView) dialogView.findViewById(R.id.txt_delete_button);
                            dialogOkBtn.setText(context.getString(R.string.OK));

                            dialogView.findViewById(R.id.txt_delete_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(mDialog != null)
                                        mDialog.dismiss();
                                }
                            });

                            // Retry sends this record's id and path to PTTService with the action
                            // "action.upload".
                            dialogView.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, PTTService.class);
                                    intent.setAction("action.upload");
                                    intent.putExtra("id", id);
                                    intent.putExtra("filePath", filePath);
                                    // From Android 8.0 (API 26) apps face background service start
                                    // limits, so the foreground variant is used and the repository
                                    // records that a foreground start was requested.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        context.startForegroundService(intent);
                                        repository.setStartForegroundService(true);
                                    } else {
                                        context.startService(intent);
                                    }

                                    if(mDialog != null)
                                        mDialog.dismiss();
                                }
                            });

                            alertDialogBuilder.setView(dialogView);
                            // show() creates and displays the dialog; the result is kept so both
                            // buttons can dismiss it.
                            mDialog = alertDialogBuilder.show();
                        }
                    });
                } else {
                    // Other rows load the file itself as the thumbnail, falling back to
                    // ic_image_box, and show the text at full opacity.
                    glide.load(filePath).
                            error(R.drawable.ic_image_box).into(profileImage);

                    nickName.setAlpha(1f);
                    timeOrDuration.setAlpha(1f);
                }
            }

            // The status chooses the close icon, the state icon and the title text. Only SENDING
            // uses the close icon without the trash selector and a progress title.
            if (finalStatus == RecordDB.READY) {
                closeImage.setImageResource(R.drawable.selector_icon_trash);
                sendingCheck.setVisibility(View.VISIBLE);
                sendingCheck.setImageResource(R.drawable.ready);
                nickName.setText(name);
            } else if (finalStatus == RecordDB.SENDING) {
                closeImage.setImageResource(R.drawable.chat_close_n);
                sendingCheck.setVisibility(View.VISIBLE);
                sendingCheck.setImageResource(R.drawable.icon_send);
                // -1 marks unknown progress and speed.
                int percent = -1;
                long speed = -1;
                try {
                    // If either map lacks this id, unboxing null throws and percent is replaced by
                    // the last percent saved in PTTPreferences.
                    percent = (int) repository.getPercent().get(id);
                    speed = (long) repository.getSpeed().get(id);
                } catch (Exception e) {
                    e.getStackTrace();
                    percent = PTTPreferences.getInstance(context).getLastUploadPercent();
                }
                // Example: percent 42 gives "42% ⋯  - name"; with percent -1 the title is the
                // Trying string followed by " - name".
                if (percent > -1) {
                    nickName.setText(percent + "% " + "\u22EF" + " " + " - " + name);
                } else {
                    nickName.setText(context.getResources().getString(R.string.Trying) + " - " + name);
                }
            } else if (finalStatus == RecordDB.FAIL
                    || finalStatus == RecordDB.ERROR || finalStatus == RecordDB.CANCEL) {
                closeImage.setImageResource(R.drawable.selector_icon_trash);
                sendingCheck.setVisibility(View.VISIBLE);
                sendingCheck.setImageResource(R.drawable.icon_no);
                nickName.setText(name);
            } else if (finalStatus == RecordDB.LOADING) {
                closeImage.setImageResource(R.drawable.selector_icon_trash);
                // The file was checked above; a missing file shows the failure icon instead of the
                // spinning one.
                if(!file.exists()) {
                    sendingCheck.setVisibility(View.VISIBLE);
                    sendingCheck.setImageResource(R.drawable.icon_no);
                    nickName.setText(name);
                }else{
                    sendingCheck.setVisibility(View.VISIBLE);
                    sendingCheck.setImageResource(R.drawable.refresh);
                    nickName.setText(name);

                    // Clears any earlier animation before starting a new one on this icon.
                    sendingCheck.clearAnimation();

                    // Rotates about the icon's centre; setRepeatCount(5) gives six turns of 1000
                    // ms, about 6 s in total.
                    anim = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setFillAfter(true);
                    anim.setRepeatCount(5);
                    anim.setDuration(1000);
                    sendingCheck.startAnimation(anim);

                    // When the spin ends, the list is redrawn and the row rebound; if the status
                    // is still LOADING a new spin starts, so the icon keeps turning in 6 s cycles.
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            } else {
                // Any other status shows the OK icon with the plain file name.
                closeImage.setImageResource(R.drawable.selector_icon_trash);
                sendingCheck.setVisibility(View.VISIBLE);
                sendingCheck.setImageResource(R.drawable.icon_ok);
                nickName.setText(name);
            }

            // Tapping the row opens the image in an external viewer if the file still exists;
            // otherwise the tap does nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(context, "com.lorletra.proptt.upload.fileprovider", new File(filePath));
                        } else {
                            uri = Uri.fromFile(new File(filePath));
                        }
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        // Grants the receiving viewer temporary read access to the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    }
                }
            });

            // Shows the creation time in the local zone and the size in readable units; a
            // createDate that fails to parse leaves an empty date before the bar.
            timeOrDuration.setText(getDateString(createDate) + " | " + FileUtils.getReadableFileSize(fileSize));
            return view;
        } catch (Exception e) {
            e.getStackTrace();
            // Any failure while binding, including a page that could not be loaded, is logged and
            // answered with a fresh, invisible row, so the list keeps its count.
            WriteLogging.getInstance(context).writeLog("APP", "PictureListAdapter,getView,Exception,"+e.getMessage());
            view = inflater.inflate(R.layout.custom_ptt_history_list, parent, false);
            view.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * One-shot background thread that reads one page with its own query and stores it in
     * htRecordData; getView waits on it through join and reads the result from the shared map.
     */
    class PageLoader extends Thread {
        int pageNo = 0;
        public PageLoader(int pageNo) {
            this.pageNo = pageNo;
        }

        @Override
        public void run() {
            Cursor cursor = null;
            try {
                // Rows appended through addRecordDatas are skipped at the top of the descending
                // order. Example: page 2 with 3 appended rows uses OFFSET 2*50+3 = 103, reading
                // the 104th to 153rd newest rows.
                int offset = pageNo * PAGESIZE + addedDBSize;
                String strSql = String.format(Locale.ENGLISH, "SELECT * " + strQuery + " ORDER BY _id DESC LIMIT " + PAGESIZE + " OFFSET " + offset);
                cursor = recordDB.rawQuery(strSql);

                // moveToLast fails on an empty result, so an empty page is not stored and a later
                // getView sees it as missing again. Starting at the last row and moving back
                // reverses the descending query, so the page is stored oldest first.
                if (cursor != null && cursor.moveToLast() == true && !Thread.interrupted()) {
                    int pageSize = cursor.getCount();

                    ArrayList<RecordData> al = new ArrayList<RecordData>();

                    // The whole fill runs under the cache lock, so a getView reading any page or
                    // the appended list waits until this page is complete.
                    synchronized (htRecordData) {
                        while (true) {
                            RecordData recordData = new RecordData();
                            // Columns are read by index from SELECT *, so these positions depend
                            // on the record table's column order: 0 id, 3 status, 4 path, 5 play
                            // time, 6 size, 7 to 10 dates, 16 error message.
                            recordData.setID(cursor.getInt(0));
                            recordData.setStatus(cursor.getInt(3));
                            recordData.setFilePath(cursor.getString(4));
                            recordData.setPlayTime(cursor.getInt(5));
                            recordData.setFileSize(cursor.getInt(6));
                            recordData.setStartDate(cursor.getString(7));
                            recordData.setFileDate(cursor.getString(8));
                            recordData.setCreateDate(cursor.getString(9));
                            recordData.setUploadDate(cursor.getString(10));
                            recordData.setErrorMessage(cursor.getString(16));

                            al.add(recordData);

                            // Thread.interrupted clears the flag as it checks; an interrupted fill
                            // still stores the rows gathered so far.
                            if (Thread.interrupted())
                                break;

                            if (cursor.moveToPrevious() == false)
                                break;
                        }

                        htRecordData.put(pageNo, al);
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
                WriteLogging.getInstance(context).writeLog("APP", "PictureListAdapter,PageLoader,Exception,"+e.getMessage());
            }

            // The cursor is closed on both the normal path and the exception path.
            if (cursor != null)
                cursor.close();

            // Cleared even after a failure or an empty page, so the next prefetch check can start
            // a new load.
            isAdditionalPageLoading = false;
        }
    }

    /**
     * Appends a row after the database rows under the cache lock. The list is not redrawn here, so
     * the caller must call notifyDataSetChanged to show it.
     */
    public void addRecordDatas(RecordData data) {
        synchronized (htRecordData) {
            alAddedRecordDatas.add(data);
            addedDBSize ++;
        }
    }

    /**
     * Returns "" when parsing fails; the exception is only printed.
     */
    private String getDateString(String strDateGMT0) {
        String strDateL = "";
        String timeZoneId = TimeZone.getDefault().getID();
        // The zone is reset from the current default on each call, so a time zone change on the
        // device takes effect without recreating the adapter.
        textFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        try {
            Date dateL = com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().parse(strDateGMT0);
            //전달 받은 gmt0 시간을 현재 timezone 시간으로 변경
            strDateL = textFormat.format(dateL);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strDateL;
    }
    /**
     * Rounds milliseconds up to whole seconds, then formats minutes and seconds. Example: 61001 ms
     * gives (61001 + 999) / 1000 = 62 s, shown as 01:02; 0 gives 00:00. Minutes are not wrapped
     * into hours, so 3600 s prints 60:00.
     */
    private String getDurationString(int milliSecond) {
        int totalSecond = (milliSecond + (1000 - 1)) / 1000;

        int second = totalSecond % 60;
        int minute = totalSecond / 60;

        return String.format("%02d:%02d", minute, second);
    }

    /**
     * Sets the status of an appended row, under the cache lock. The id argument is used as a list
     * position: with 120 database rows and no firstDateRecordData, id 123 updates
     * alAddedRecordDatas index 3. An index outside the appended list throws
     * IndexOutOfBoundsException to the caller.
     */
    public void updateVideoDatas(int id, int status) {
        synchronized (htRecordData) {
            DLog.log(TAG, "updateVideoDatas id : " + id + " " + "startDBSize : " + startDBSize);
            int index = id - startDBSize - (firstDateRecordData == null ? 0 : 1);
            alAddedRecordDatas.get(index).setStatus(status);
        }
    }

    /**
     * Scales by the screen's physical horizontal dpi over the 160 dpi baseline. Example: xdpi 320
     * turns 10 dp into 20 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }


    /**
     * The debounce state lives on the RootActivity, so it is shared by every view of that
     * activity. Each call records the current uptime as the last click, even when it returns
     * false, so taps spaced 600 ms or less apart keep being refused.
     */
    public boolean isClickable(){
        long now = SystemClock.uptimeMillis();
        ((RootActivity)context).elapsedTime = now - ((RootActivity)context).mLastClickTime;
        ((RootActivity)context).mLastClickTime = now;
        // Example: a call 600 ms after the previous one returns false, and one 601 ms after
        // returns true. Uptime is not changed by wall-clock adjustments.
        if( ((RootActivity)context).elapsedTime <= 600){
            return false;
        }else{
            return true;
        }

    }

}
