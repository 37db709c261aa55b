/*
 * Appends timestamped, typed lines to a debug log file on external storage, filtered by log type
 * and the logging switches in PTTPreferences. writeLog does the work on the calling thread, and
 * writeLogByThread runs it on a new thread for each call. Lines are written only while at least 10
 * MB is free. Once the file reaches 10 MiB, createLogFile empties it instead of appending. Both
 * methods build the same path, chosen by SDK level, and writeLog swallows every exception.
 */
package com.lorletra.proptt.upload.core;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.lorletra.proptt.upload.data.PTTPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class WriteLogging {
    private static WriteLogging instance;

    public final String TAG = getClass().getSimpleName();

    private Context context;
    private PTTPreferences preferences;

    private WriteLogging(Context context) {
        this.context = context;
        preferences = PTTPreferences.getInstance(context);
    }

    /**
     * Creates the shared instance on the first call; later Context arguments are ignored.
     */
    public static WriteLogging getInstance(Context context) {
        if (instance == null) {
            instance = new WriteLogging(context);
        }

        return instance;
    }

    /**
     * Each call starts its own thread, so messages sent close together may reach the file in any
     * order.
     */
    public void writeLogByThread(String type, String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeLog(type, message);
            }
        }).start();
    }

    /**
     * Reopened for each line and closed right after, only while holding this instance's lock.
     */
    private BufferedWriter bfw;

    public void writeLog(String type, String message) {
        try {
            /*외부 스토리지 사용 가능 용량 체크*/
            StatFs stat;
            /*SDK 레벨 30 이상부터 데이터 파일 경로 변경*/
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                // On SDK 30 and above, the app's external cache directory is measured; below that,
                // the external storage root.
                stat = new StatFs(context.getExternalCacheDir().getAbsolutePath());
            } else {
                stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            }
            // Free bytes become whole megabytes by integer division; e.g. 5,000 free blocks of
            // 4,096 bytes is 20,480,000 bytes, then 20,000 KB, then 19 MB.
            long availableSpace = (long) stat.getFreeBlocks() * (long) stat.getBlockSize() / 1024L / 1024L;
            Long storageSpace = Long.valueOf(availableSpace); /* Free MByte(=1024KByte)*/

            if (storageSpace >= 10) { /*외부 스토리지 사용 가능 용량이 10MB 이상일 때만 로깅*/
                /*시스템 로깅은 무조건 출력, 나머지 로깅은 프로퍼티의 별도 설정사용 시에만 출력*/
                if (type.equals("SYS")
                        || (preferences.isNetworkLogging() && (type.equals("NET") || type.equals("PRT")))
                        || (preferences.isDevelopmentLogging() && (type.equals("USR") || type.equals("APP")))) {
                    // Types other than SYS, NET, PRT, USR and APP are never written, and the
                    // matching is case-sensitive.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

                    String mReportDate = sdf.format(System.currentTimeMillis());

                    /*SDK 레벨 30 이상부터 데이터 파일 경로 변경*/
                    String path = (android.os.Build.VERSION.SDK_INT >= 30) ? context.getExternalCacheDir().getAbsolutePath() : android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                    // Same folder and file name as createLogFile; the two must stay in step so
                    // rotation empties the file being appended to.
                    String folderPath = path + "/ProPTT2Upload/";
                    String filePath = folderPath + "debug_log.txt";

                    File folder = new File(folderPath);
                    if (!folder.exists()) {
                        try{
                            folder.mkdirs(); /*폴더 없으면 생성*/
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    File log = new File(filePath);
                    if (!log.exists()) {
                        try {
                            log.createNewFile(); /*로그 파일 없으면 생성*/
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (log.exists()) {
                        try {
                            long FileSize = log.length();
                            // At 10,485,760 bytes or more, the file is emptied and this message is
                            // dropped rather than written to the fresh file.
                            if (FileSize > 0 && FileSize >= 10 * 1024 * 1024) { // 1M : 1024 * 1024 : 10MBytes = 10M
                                createLogFile();
                                return;
                            } else {
                                // Locking on this instance stops lines from concurrent
                                // writeLogByThread threads from interleaving; a failed write is
                                // ignored and the writer is still closed.
                                synchronized (this) {
                                    bfw = new BufferedWriter(new FileWriter(filePath, true));

                                    try{
                                        bfw.write("" + mReportDate + "," + type + "," +message + "\n");
                                        bfw.flush();
                                    } catch (Exception e) {
                                    }

                                    bfw.close();
                                }
                            }
                        } catch (IOException e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Creates the log folder and file when missing; when the file already exists, reopening it
     * without append truncates it to zero length.
     */
    public void createLogFile() {
        String path = (android.os.Build.VERSION.SDK_INT >= 30) ? context.getExternalCacheDir().getAbsolutePath() : android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        String folderPath = path + "/ProPTT2Upload/";
        String filePath = folderPath + "debug_log.txt";

        File folder = new File(folderPath);
        if (!folder.exists()) {
            try {
                folder.mkdirs(); /*폴더 없으면 생성*/
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File log = new File(filePath);
        if (!log.exists()) {
            try {
                log.createNewFile(); /*로그 파일 없으면 생성*/
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                synchronized (this) {
                    // Nothing is written before closing, so the only effect is the truncation.
                    bfw = new BufferedWriter(new FileWriter(filePath, false));
                    bfw.close();
                }
            } catch (IOException e) {

            }
        }
    }
}
