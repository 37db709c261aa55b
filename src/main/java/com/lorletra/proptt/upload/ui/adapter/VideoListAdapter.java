/*
 * Backs a list of the current user's type-10 records whose CREATE_DATE lies between a start date
 * and the end date RecordDB gives for it, with the oldest row at the top and the newest at the
 * bottom. The constructor builds one shared FROM/WHERE clause, counts the matching rows and starts
 * a PageLoader thread for page 0. PageLoader threads fill htRecordData with 50-row pages counted
 * back from the newest _id. getView maps each position to a page, blocking on the loader when the
 * page is absent and prefetching the next older page when it is present. Records passed to
 * addRecordDatas are shown after the database rows, and each row's buttons open dialogs that
 * cancel an upload, delete a record or retry a failed upload through PTTService.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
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

public class VideoListAdapter extends BaseAdapter {

	private final String TAG = "VideoListAdapter";
	
	private Context context;
	private LayoutInflater inflater;
	private PTTRepository repository;
	private DateFormat systemFormater;
	
	private Dialog mDialog;
	private AlertDialog.Builder mDialogBuilder;
	private Dialog mPaymentDialog;
	/**
	 * -1 means no row is selected until a caller sets one.
	 */
	private int currentSelectedIndex = -1; 

	/**
	 * Built once in the constructor and shared by the row count and every page query, so both see
	 * the same row set.
	 */
	String strQuery = "";

	private RotateAnimation anim;

	private SimpleDateFormat textFormat;
	private ProPTTClient client;


	/**
	 * Rows per page, and also the divisor getView uses to map a position to a page.
	 */
	private final int PAGESIZE = 50;
	/**
	 * Taken once in the constructor and not recounted, so rows that match later reach the list
	 * only through addRecordDatas.
	 */
	private int startDBSize = 0;
	/**
	 * Number of records appended by addRecordDatas; each page query adds it to its offset.
	 */
	private int addedDBSize = 0;
	private RecordDB recordDB;
	/**
	 * Most recently started loader; getView joins it to wait for a page.
	 */
	private PageLoader pageLoader = null;
	/**
	 * Set true when a loader starts and false when its run ends, even after an exception; only the
	 * prefetch in getView checks it.
	 */
	private boolean isAdditionalPageLoading = false;
	/**
	 * When non-null it is an extra row at position 0, and getCount and getView both shift every
	 * other position by one for it.
	 */
	private RecordData firstDateChatData;
	private RecordData firstDateRecordData = null;
	/**
	 * Maps page number to that page's rows in ascending _id order; its monitor also guards
	 * alAddedRecordDatas and addedDBSize.
	 */
	private Hashtable<Integer,ArrayList<RecordData> > htRecordData = new Hashtable<Integer, ArrayList<RecordData>>();
	private ArrayList<RecordData> alAddedRecordDatas = new ArrayList<RecordData>();

	
	/**
	 * Loads one page on a background thread and stores it in htRecordData under its page number.
	 */
	class PageLoader extends Thread{
		int pageNo;
		public PageLoader(int pageNo) {
			this.pageNo = pageNo;
		}
		
		@Override
		public void run() {
			try {
				// Page 0 starts at the newest row. With 3 added records, page 2 starts at offset
				// 2*50+3 = 103, so the rows the added records already show are skipped.
				int offset = pageNo * PAGESIZE + addedDBSize;
				
				Cursor res = recordDB.rawQuery(String.format(Locale.ENGLISH,"SELECT * " + strQuery + " ORDER BY _id DESC LIMIT "+PAGESIZE+" OFFSET "+offset));
				 ArrayList<RecordData> alTemp;
				if ( res != null ) {
					// The query returns newest first, so walking from the last row backwards
					// stores the page oldest first, which matches the list's top-to-bottom order.
					if ( res.moveToLast() ) {
						if(!Thread.interrupted()) {
							alTemp = new ArrayList<RecordData>(); 
							// Holding the lock while building means getView never sees a
							// half-filled page.
							synchronized (htRecordData) {
								
								do{	
									RecordData rdr = new RecordData();

									rdr.setID(res.getInt(0)); //ID
									rdr.setStatus(res.getInt(3)); // STATUS
									rdr.setFilePath(res.getString(4)); //파일 경로
									rdr.setPlayTime(res.getInt(5)); //PLAYTIME
									rdr.setFileSize(res.getInt(6)); //FILESIZE
									rdr.setStartDate(res.getString(7)); //STARTDATE
									rdr.setFileDate(res.getString(8)); //FILEDATE
									rdr.setCreateDate(res.getString(9)); //CREATEDATE
									rdr.setUploadDate(res.getString(10)); //UPLOADDATE
									rdr.setErrorMessage(res.getString(16));

									alTemp.add(rdr);
								}while(!Thread.interrupted() && res.moveToPrevious());
								// If the thread was interrupted mid-walk, a shorter page is still
								// stored.
								htRecordData.put(pageNo, alTemp); 
							}
						}
					}
				}
				
				if ( res != null ) {
					res.close();
				}
				
			} catch (Exception e) {
				e.getStackTrace();
				WriteLogging.getInstance(context).writeLog("APP", TAG + ",PageLoader,Exception," + e.getMessage());
				
			}

			
			// Runs on both the success and the exception path, so a failed load does not block
			// later prefetches.
			isAdditionalPageLoading = false;
		}
	}
	

	/**
	 * Replaces pageLoader without waiting for an earlier loader, so a later join waits only on the
	 * newest one.
	 */
	private void loadAdditionalPageByAsync(int pageNo) {
		isAdditionalPageLoading = true;
		
		pageLoader = new PageLoader(pageNo);
		pageLoader.start();
	}
	
	private View.OnClickListener onLocationListener;

	public void setOnLocationListener(View.OnClickListener onLocationListener) {
		this.onLocationListener = onLocationListener;
	}

	public int getCurrentSelectedIndex() {
		return currentSelectedIndex;
	}

	public void setCurrentSelectedIndex(int index) {
		currentSelectedIndex = index;
	}

	public VideoListAdapter(Context context, Date mStartDate) {

		this.inflater = LayoutInflater.from(context);
		this.context = context;

		textFormat = com.lorletra.proptt.upload.data.DateFormat.getDefaultShort();
		systemFormater = DateFormat.getDateInstance(DateFormat.MEDIUM);
		
		repository = PTTRepository.getInstance(context);
		client = ProPTTClient.getInstance(context);
		recordDB = RecordDB.getInstance(context);
		
		// Both bounds are formatted in the GMT0 format, the same format getDateString parses
		// CREATE_DATE with.
		Date mEndDate = recordDB.getEndDate(mStartDate);
		
		SimpleDateFormat format = com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0();
		String strStart = format.format(mStartDate);
		String strEnd = format.format(mEndDate);
		
		strQuery = String.format(Locale.ENGLISH, "FROM %s WHERE %s BETWEEN '%s' AND '%s' AND %s = %d AND %s = %d AND %s != %d", "record", "CREATE_DATE", strStart, strEnd, "USERID", repository.getMyDBID(), "TYPE", 10, "STATUS", 50  );
		// With zero rows no loader starts, and pageLoader stays null.
		startDBSize = recordDB.getRowCount(("SELECT count(*) " +  strQuery));
		if ( startDBSize > 0) 
			loadAdditionalPageByAsync(0);
	}

	/**
	 * For example, 120 database rows, 2 added records and a header row give 123.
	 */
	@Override
	public int getCount() {
		int headerRowCount = 0;
		if(firstDateChatData != null)
			headerRowCount = 1;

		return startDBSize + addedDBSize + headerRowCount ;
	}
	

	/**
	 * Rows are looked up by position inside getView, so no item object is exposed here.
	 */
	@Override
	public Object getItem(int location) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Resolves the record for a position, waiting on page loads on the calling thread if needed,
	 * then binds a newly inflated row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Discarding the recycled view means every call inflates a fresh row, so no listener or
		// animation carries over from another record.
		convertView = null;
		RecordData rdr = null;
		try{

			if( firstDateChatData != null && position == 0){

				rdr = firstDateChatData;

			}else if ( position < ( startDBSize + ((firstDateChatData == null) ? 0 : 1) ) || (position-(startDBSize + ((firstDateChatData == null) ? 0 : 1))) >= addedDBSize ) { 

				// Positions count back from the last database row. With 120 rows and no header,
				// position 119 gives (120-119-1)/50 = page 0, the newest rows, and position 0
				// gives 119/50 = page 2, the oldest 20.
				int pageNo = ( startDBSize + ((firstDateChatData == null) ? 0 : 1) - position - 1) / PAGESIZE;
				ArrayList<RecordData> al;
				synchronized (htRecordData) {
					al = htRecordData.get(pageNo);
				}
				// A page already being loaded is waited on first, so it is not queued twice.
				if ( al == null && pageLoader != null ) {
					try {
						pageLoader.join();
					} catch (Exception e) {
					}
				}

				if ( al == null ) {
					synchronized (htRecordData) {
						al = htRecordData.get(pageNo);
					}
					if ( al == null ){
						// Only a page still missing after that wait gets its own loader, which the
						// next join then waits for.
						loadAdditionalPageByAsync(pageNo);
					}

					if ( pageLoader != null ) {
						try {
							pageLoader.join();
						} catch (Exception e) {
						}
					}

					synchronized (htRecordData) {
						al = htRecordData.get(pageNo);
					}
					
					
				} else {
					// The current page is cached, so the next older page is prefetched for upward
					// scrolling. With 120 rows, (120)/50 = 2, so pages 0 and 1 prefetch.
					if (pageNo < ( startDBSize + ((firstDateChatData == null) ? 0 : 1) ) / PAGESIZE ) {
						ArrayList<RecordData> alNext;
						synchronized (htRecordData) {
							alNext = htRecordData.get(pageNo+1);
						}
						if ( alNext == null){
							if(!isAdditionalPageLoading)
								loadAdditionalPageByAsync(pageNo+1);
						}
					}
				}

				// If the page is still missing after the join, al is null here. The resulting
				// exception is caught below, and an empty view is returned.
				int alSize = al.size();
				if ( alSize == PAGESIZE ){
					
					// Full pages are indexed from their end. Position 70 gives (120-70-1)%50 = 49,
					// so index 49-49 = 0, the oldest row in page 0.
					rdr = al.get(alSize -1 - (startDBSize + ((firstDateChatData == null) ? 0 : 1) - position - 1) % PAGESIZE);
				}else{ 
					// Only the highest page can be partial, and it starts at the first database
					// position, so the position minus the header is already its index.
					rdr = al.get(position - ((firstDateChatData == null) ? 0 : 1));
				}
			} else {
				// Positions past the database rows read appended records in the order they were
				// added.
				synchronized (htRecordData) {
					rdr = alAddedRecordDatas.get(position - ((startDBSize + ((firstDateChatData == null) ? 0 : 1)) ));
				}
			}

			final int id = rdr.getID();
			final int status = rdr.getStatus();
			final String filePath = rdr.getFilePath(); //path
			int playTime = rdr.getPlayTime(); //playTime
			int fileSize = rdr.getFileSize(); //fileSize
			String startDate = rdr.getStartDate(); //startDate
			String fileDate = rdr.getFileDate(); //fileDate
			String createDate = rdr.getCreateDate(); //createDate
			String uploadDate = rdr.getUploadDate(); //uploadDate
			final String errorMessage = rdr.getErrorMessage();

			convertView = inflater.inflate(R.layout.custom_ptt_history_list, parent, false);
		
			ImageView img_state = ViewHolder.get(convertView, R.id.img_state);
			ImageView img_profile = ViewHolder.get(convertView, R.id.img_profile);
			ImageView img_location = ViewHolder.get(convertView, R.id.img_location);
			TextView text_user_name = ViewHolder.get(convertView, R.id.text_user_name);
			TextView text_date_and_duration = ViewHolder.get(convertView, R.id.text_date_and_duration);
					
			ImageView img_close = ViewHolder.get(convertView, R.id.img_close);
			LinearLayout button_layout = ViewHolder.get(convertView, R.id.button_layout);

		
			ImageView imgState = img_state;
			ImageView imgThum = img_profile;
			ImageView img_Close =img_close;
			TextView txtType = text_user_name;
			TextView txtRecvStart = text_date_and_duration;
			
		
			LinearLayout linear_button_layout = button_layout;

			final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
			
				
			int stateCode = status;
			// A live status kept in the repository for this id overrides the status read from the
			// database.
			Integer num = repository.getStatus().get(id);
			
			if ( num != null ) {
				stateCode = num.intValue();
			}
			
			final int finalStatus = stateCode;
			
			
			// Tapping the row opens the video in an external viewer, and only when the file is
			// still on disk.
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {

					File file = new File(filePath);
					if(file.exists()){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						
						
						Uri photoURI = null;
						// From Android N a content URI from the FileProvider is used, with read
						// permission granted to the viewer; earlier versions take a plain file
						// URI.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							photoURI = FileProvider.getUriForFile(context,
									"com.lorletra.proptt.upload.fileprovider", new File(filePath));
						} else {
							photoURI = Uri.fromFile(new File(filePath));
						}
						
		                intent.setDataAndType(photoURI, "video/*");
		                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		                context.startActivity(intent);
					}
				}
			});


			linear_button_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view)
				{ /* 한번만 클릭*/

					// Debounces taps, because the touch listener below runs the same dialog logic
					// for the same tap.
					if(!isClickable()) return;

					// Status SENDING is uploading. The upload is paused while the dialog is open: No
					// resumes it, and Yes marks the row CANCEL in both the DB and the repository
					// before cancelling.
					if ( finalStatus == RecordDB.SENDING ) {

						repository.setPauseUpload(true);

						((RootActivity)context).showAlertDialog(context.getString(R.string.AskCancelUpload),
								null,
								context.getString(R.string.No), context.getString(R.string.Yes), new OnClickListener() {

									@Override
									public void onClick(View v) {
										/*업로드취소 아니오*/
										if(((RootActivity)context).dialog != null ){
											((RootActivity)context).dialog.dismiss();
											((RootActivity)context).dialog=null;
										}
										
										repository.setPauseUpload(false);
									}
								}, new OnClickListener() {

									@Override
									public void onClick(View v) {
										/*업로드취소 예*/
										if(((RootActivity)context).dialog != null ){
											((RootActivity)context).dialog.dismiss();
											((RootActivity)context).dialog=null;
										}

										repository.setPauseUpload(false);
										recordDB.updateUploadState(filePath, RecordDB.CANCEL);
										repository.getStatus().put(id, RecordDB.CANCEL);

										repository.setCancelUpload(true);
										linear_button_layout.setVisibility(View.INVISIBLE);

										notifyDataSetChanged();
									}
								});

							/*업로드 취소창*/

					}else if ( finalStatus == RecordDB.DELETE ) {
						//nothing

					} else{

						((RootActivity)context).showAlertDialog(context.getString(R.string.AskExitUpload2),
								null,
								context.getString(R.string.No), context.getString(R.string.Yes), new OnClickListener() {

									@Override
									public void onClick(View v) {
										/*업로드취소 아니오*/
										if(((RootActivity)context).dialog != null ){
											((RootActivity)context).dialog.dismiss();
											((RootActivity)context).dialog=null;
										}
									}
								}, new OnClickListener() {

									@Override
									public void onClick(View v) {
										/*업로드취소 예*/
										if(((RootActivity)context).dialog != null ){
											((RootActivity)context).dialog.dismiss();
											((RootActivity)context).dialog=null;
										}

										repository.deleteRecordToAppFolder(filePath);
										notifyDataSetChanged();
									}
								});
					}

				}

			});


			// Mirrors the click handler on the release of a press, and returns false so the click
			// still fires; isClickable drops that second call when it comes within 600 ms.
			linear_button_layout.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view,MotionEvent motionevent){
					// Only a release while the view is still pressed counts as a tap.
					if(motionevent.getActionMasked() != MotionEvent.ACTION_UP || !view.isPressed()) return false;
					if(!isClickable()) return false;
					if ( finalStatus == RecordDB.SENDING ) {
						
						repository.setPauseUpload(true);

						((RootActivity)context).showAlertDialog(context.getString(R.string.AskCancelUpload),
								null,
								context.getString(R.string.No), context.getString(R.string.Yes), new OnClickListener() {

									@Override
									public void onClick(View v) {
										/*업로드취소 아니오*/
										if(((RootActivity)context).dialog != null ){
											((RootActivity)context).dialog.dismiss();
											((RootActivity)context).dialog=null;
										}
										
										repository.setPauseUpload(false);
									}
								}, new OnClickListener() {

									@Override
									public void onClick(View v) {
										/*업로드취소 예*/
										if(((RootActivity)context).dialog != null ){
											((RootActivity)context).dialog.dismiss();
											((RootActivity)context).dialog=null;
										}

										repository.setPauseUpload(false);
										recordDB.updateUploadState(filePath, RecordDB.CANCEL);
										repository.getStatus().put(id, RecordDB.CANCEL);

										repository.setCancelUpload(true);
										linear_button_layout.setVisibility(View.INVISIBLE);

										notifyDataSetChanged();
									}
								});

							/*업로드 취소창*/

					}else if ( finalStatus == RecordDB.DELETE ) {
						//nothing

					} else{
						
						((RootActivity)context).showAlertDialog(context.getString(R.string.AskExitUpload2),
								null,
								context.getString(R.string.No), context.getString(R.string.Yes), new OnClickListener() {

									@Override
									public void onClick(View v) {
										/*업로드취소 아니오*/
										if(((RootActivity)context).dialog != null ){
											((RootActivity)context).dialog.dismiss();
											((RootActivity)context).dialog=null;
										}
									}
								}, new OnClickListener() {

									@Override
									public void onClick(View v) {
										/*업로드취소 예*/
										if(((RootActivity)context).dialog != null ){
											((RootActivity)context).dialog.dismiss();
											((RootActivity)context).dialog=null;
										}

										repository.deleteRecordToAppFolder(filePath);
										notifyDataSetChanged();
									}
								});
					}
					return false;
				}
			});
		
			File file = new File(filePath);

			if ( !file.exists() ){
				// A missing file shows the delete icon, dims both texts and hides the button,
				// whatever the status.
				Glide.with(context).load(R.drawable.ic_delete).error(R.drawable.ic_delete).into(imgThum);

				text_user_name.setAlpha(0.2f);
				text_date_and_duration.setAlpha(0.2f);
				linear_button_layout.setVisibility(View.INVISIBLE);

			}else{
				if ( finalStatus != RecordDB.SENT ){
					// When the file exists, the cancel or delete button is shown for status SENT,
					// and for any other status only when the cancel-file flag equals "1".
					if( ProvisionTokenRepository.getInstance(context).getCancelFile() != null && ProvisionTokenRepository.getInstance(context).getCancelFile().equals("1") ){
						linear_button_layout.setVisibility(View.VISIBLE);
					}
					else{
						linear_button_layout.setVisibility(View.INVISIBLE);
					}
					
				}
				else{
					linear_button_layout.setVisibility(View.VISIBLE);
				}

				// Error rows dim their text and show the alert drawable in place of the thumbnail.
				if( finalStatus == RecordDB.ERROR){
					text_user_name.setAlpha(0.2f);
					text_date_and_duration.setAlpha(0.2f);
					RequestBuilder<Drawable> errorRequestAlpha = Glide.with(context).load("").error(R.drawable.ic_alert);
					errorRequestAlpha.into(img_profile);

					// Tapping the alert icon shows the error message with a retry option
					img_profile.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
							// Built fresh on each tap; the adapter's mDialogBuilder field is not
							// used here.
							AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context);
							final View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);

							DLog.log(TAG, "onNotKnowingErrorUpload id : " + id);

							((TextView) dialogView.findViewById(R.id.dialog_title)).setText(context.getString(R.string.ErrorMessage));
							((TextView) dialogView.findViewById(R.id.dialog_content)).setText(errorMessage);
												
							((TextView) dialogView.findViewById(R.id.txt_cancel_button)).setText(context.getString(R.string.RetryUpload));
							((TextView) dialogView.findViewById(R.id.txt_delete_button)).setText(context.getString(R.string.OK));

							// The OK button only dismisses the dialog.
							dialogView.findViewById(R.id.txt_delete_button).setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View view) {
											if(mDialog != null){
												mDialog.dismiss();
											}
										}
							});
							

							dialogView.findViewById(R.id.txt_cancel_button).setOnClickListener(new OnClickListener() {


										@Override
										public void onClick(View view) {
											
											
											// Retry asks PTTService to upload this id and path
											// again.
											Intent intent = new Intent(context, PTTService.class);
											intent.setAction("action.upload");
											intent.putExtra("id", id);
											intent.putExtra("filePath", filePath);

											// From Android O the service is started in the
											// foreground, and the repository records that it was.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
												context.startForegroundService(intent);
												repository.setStartForegroundService(true);
											} else {
												context.startService(intent);
											}


											
											if(mDialog != null){
												mDialog.dismiss();
											}
										}
									});
							

							mDialogBuilder.setView(dialogView);
							// The shown dialog is stored in the shared field, so both buttons
							// dismiss the most recently opened error dialog.
							mDialog = mDialogBuilder.show();
							
						}
					});
				} else {
					// Other rows load the video file itself as the thumbnail, fall back to a video
					// icon, and restore full opacity.
					Glide.with(context).load(filePath).error(R.drawable.ic_video_box).into(imgThum);
					text_user_name.setAlpha(1.0f);
					text_date_and_duration.setAlpha(1.0f);
				}
			}

			if( finalStatus == RecordDB.READY){ //대기
				img_Close.setImageResource(R.drawable.selector_icon_trash);
				imgState.setVisibility(View.VISIBLE);
				imgState.setImageResource(R.drawable.ready);
				text_user_name.setText(fileName);

			}else if( finalStatus == RecordDB.SENDING){ //업로드중

				img_Close.setImageResource(R.drawable.chat_close_n);
				imgState.setVisibility(View.VISIBLE);
				imgState.setImageResource(R.drawable.icon_send);

				int currentPercent = -1;
				long currentUploadSpeed = 0;

				try{

					// A missing map entry throws on unboxing, and then the last percent saved in
					// preferences is shown instead.
					currentPercent = repository.getPercent().get(id);
					currentUploadSpeed = repository.getSpeed().get(id);
				}catch(Exception e){
					e.getStackTrace();
					currentPercent =  PTTPreferences.getInstance(context).getLastUploadPercent();
				}

				// A percent of -1 shows the Trying text instead of a number.
				if (currentPercent > -1) {
					text_user_name.setText(currentPercent+"% \u22EF - "+fileName);
				} else {
					text_user_name.setText(context.getResources().getString(R.string.Trying)
							+" - "+fileName);
				}

			} else if (finalStatus == RecordDB.FAIL || finalStatus == RecordDB.ERROR || finalStatus == RecordDB.CANCEL){

				img_Close.setImageResource(R.drawable.selector_icon_trash);

				imgState.setVisibility(View.VISIBLE);
				imgState.setImageResource(R.drawable.icon_no);

				text_user_name.setText(fileName);
			} else if (finalStatus == RecordDB.LOADING){
				if(file.exists()){
					img_Close.setImageResource(R.drawable.selector_icon_trash);
					imgState.setVisibility(View.VISIBLE);
					imgState.setImageResource(R.drawable.refresh);

					text_user_name.setText(fileName);
					imgState.clearAnimation();
					anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setFillAfter(true);
					// Five repeats make six one-second turns, about six seconds in total, before
					// the end listener fires.
					anim.setRepeatCount(5);
					anim.setDuration(1000);
					imgState.startAnimation(anim);

					anim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Redrawing the list when the spin ends lets the row pick up the
							// status it has by then.
							notifyDataSetChanged();
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					
				}else{
					img_Close.setImageResource(R.drawable.selector_icon_trash);
					imgState.setVisibility(View.VISIBLE);
					imgState.setImageResource(R.drawable.icon_no);

					text_user_name.setText(fileName);
				}

			} else{
				// Every status not handled above, SENT and DELETE among them, shows the OK icon.
				img_Close.setImageResource(R.drawable.selector_icon_trash);
				imgState.setVisibility(View.VISIBLE);
				imgState.setImageResource(R.drawable.icon_ok);

				text_user_name.setText(fileName);
			}

			// For example, a 125-second, 2048-byte record shows its local create date, then 02:05,
			// then the readable size.
			text_date_and_duration.setText(getDateString(createDate) 
							+ " | " + getDurationString(playTime)
							+ " | " + FileUtils.getReadableFileSize(fileSize));


		} catch(Exception e){
			// Exceptions from lookup or binding, including a page still missing, end here; a view
			// inflated before the failure is returned partly bound.
			e.getStackTrace();
			WriteLogging.getInstance(context).writeLog("APP", TAG + ",PageLoader,Exception," + e.getMessage());
			if (convertView == null) {
				// An empty placeholder view keeps the list from getting a null row.
				convertView = new View(context);
			}
		}
		return convertView;
	}  






	/**
	 * Appended records follow the database rows. Bumping addedDBSize also shifts the offset of
	 * every page loaded afterwards, so those pages still line up when each added record is a newer
	 * row matching strQuery.
	 */
	public void addRecordDatas(RecordData rdr){
		synchronized (htRecordData) {
			alAddedRecordDatas.add(rdr);
			addedDBSize++;
		}
	}

	/**
	 * Parses a GMT0 timestamp and formats it in the device's default time zone with the short
	 * format; on a parse failure it logs and returns an empty string.
	 */
	private String getDateString(String dateValue) {
		String id = java.util.TimeZone.getDefault().getID();

		String dateString = "";
		
		// The shared format's zone is reset on each call, so it follows changes to the device time
		// zone.
		textFormat.setTimeZone(TimeZone.getTimeZone(id));
		
		
		Date dateStartDate;
		try {
			dateStartDate = com.lorletra.proptt.upload.data.DateFormat.getDefaultGMT0().parse(dateValue);
			String strDate = textFormat.format(dateStartDate);

			   dateString = strDate;
			   
			   
		} catch (ParseException e) {
			e.printStackTrace();
			WriteLogging.getInstance(context).writeLog("APP", TAG + ",getDateString,ParseException," + e.getMessage());
		}

		return dateString;
	}

	/**
	 * Formats seconds as minutes and seconds with no hour field: 125 gives 02:05 and 3725 gives
	 * 62:05.
	 */
	private String getDurationString(int duration) {
		return String.format("%02d:%02d", duration / 60, duration % 60);
	}


	/**
	 * Gap-based debounce shared through the activity. Every call records its own time, even a
	 * rejected one, so a tap within 600 ms of the previous call, accepted or not, is refused.
	 */
	public boolean isClickable() {


		long currentClickTime = SystemClock.uptimeMillis();
		((RootActivity)context).elapsedTime = currentClickTime - ((RootActivity)context).mLastClickTime;
		((RootActivity)context).mLastClickTime = currentClickTime;

		// 중복 클릭인 경우
		if(((RootActivity)context).elapsedTime <= 600) {

			return false;

		} else return true;
	}
}
