/*
 * Reads and writes a single-file media container: an 8-byte prefix, then frames from byte 8, then
 * a size-prefixed JSON header whose position the prefix records. Writing goes open, seekOffset(8),
 * one writeFrame per frame, fill getHeader() and call writeHeader last. writeHeader must come last
 * because it takes the current pointer as the frame end and then rewrites the prefix at byte 0.
 * Reading goes open, readHeader, then repeated readFrame calls, each passing at most one frame to
 * the PTTContainerCallback until onComplete. The open RandomAccessFile, the header object and
 * frameEndPosition are shared by all these calls, so one instance handles one file at a time.
 */
package com.lorletra.proptt.upload.core;

import android.content.Context;
import android.util.Base64;

import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.URLDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PTTContainer {
    private static final String TAG = "PTTContainer";
    /**
     * Written into both byte 0 and byte 1 of the prefix by writeHeader; readHeader does not check
     * it.
     */
    private final byte VERSION = 0x01;

    public static final int ERROR_READ_HEADER = -1;
    public static final int ERROR_WRITE_HEADER = -2;
    public static final int ERROR_WRITE_FRAME = -3;
    public static final int ERROR_READ_FRAME = -4;
    private PTTContainerCallback callback;
    /**
     * Set by a successful open and cleared by close, including the close calls made on header read
     * or write errors; closeFile leaves it set.
     */
    private boolean isOpen = false;
    private int currentOffset = 0;

    /**
     * Filled by the caller before writeHeader, or replaced by parseHeaderJson during readHeader;
     * close swaps in an empty one.
     */
    private PTTContainerHeader header = new PTTContainerHeader();
    private RandomAccessFile file = null;
    /**
     * Offset where frames stop and the header block starts, read from prefix bytes 4-7 by
     * readHeader; until readHeader sets it, it stays 0 and readFrame reports completion at once
     * when a callback is set.
     */
    private int frameEndPosition = 0;
    //媒體軌道信息類
    public class PTTTrackInfo {
        private int trackType;// 軌道類型，0-Audio，1-Video
        private int timeScale;//時間戳單位
        private int codec;//編碼類型
        private String codecInfo = null;//編碼配置信息，輸出時做Base64
        private int width, height, degree;//視頻的寬、高、角度
        private int channelCount;//音頻聲道數量
        private int bitPerSample;//音頻采样位数
        private String meta = null;//附加自定义描述信息，不用base64，必须做URLencode
        /**
         * Defaults to -1 and is neither written to nor read from the JSON header, so it lives only
         * in memory.
         */
        private long startTimeStamp = -1;

        //Track 信息到JSONObject
        public String toString() {
            // Type 0 adds the audio fields, type 1 adds the video fields, and any other type gets
            // neither; an exception yields an empty string, which toJsonObject then fails to
            // parse, so the whole header serializes as empty.
            try {
                JSONObject trackJson = new JSONObject();
                trackJson.put("TrackType", trackType);
                trackJson.put("Timescale", timeScale);
                trackJson.put("Codec", codec);
                if (codecInfo != null) {
                    // CodecInfo is stored Base64-encoded here; parseHeaderJson decodes it.
                    byte[] bytes = codecInfo.getBytes();
                    // Flag 0 is Base64.DEFAULT, which wraps long output with line breaks that end
                    // up inside the JSON string.
                    String codecInfoEncode = Base64.encodeToString(bytes, 0);
                    trackJson.put("CodecInfo", codecInfoEncode);
                }
                if (trackType == 0) {
                    trackJson.put("ChannelCount", channelCount);
                    trackJson.put("BitPerSample", bitPerSample);
                } else if (trackType == 1) {
                    trackJson.put("Width", width);
                    trackJson.put("Height", height);
                    trackJson.put("Degree", degree);
                }
                if (meta != null) {
                    // Encoded as UTF-8; parseHeaderJson reverses this with URLDecoder.decode.
                    String metaEncode = URLEncoder.encode(meta,"UTF-8");
                    trackJson.put("Meta", metaEncode);
                }
                return trackJson.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        //轉成byte[]
        public byte[] getBytes() {
            return toString().getBytes();
        }

        public int getTrackType() {
            return trackType;
        }

        public void setTrackType(int trackType) {
            this.trackType = trackType;
        }

        public int getTimeScale() {
            // getTimeScale never returns 0: an unset or zero timescale reads as 1, while
            // setTimeScale(1000) reads back as 1000.
            if (timeScale == 0) {
                return 1;
            }
            return timeScale;
        }

        public void setTimeScale(int timeScale) {
            this.timeScale = timeScale;
        }

        public int getCodec() {
            return codec;
        }

        public void setCodec(int codec) {
            this.codec = codec;
        }

        public String getCodecInfo() {
            return codecInfo;
        }

        public void setCodecInfo(String codecInfo) {
            this.codecInfo = codecInfo;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getDegree() {
            return degree;
        }

        public void setDegree(int degree) {
            this.degree = degree;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public void setChannelCount(int channelCount) {
            this.channelCount = channelCount;
        }

        public int getBitPerSample() {
            return bitPerSample;
        }

        public void setBitPerSample(int bitPerSample) {
            this.bitPerSample = bitPerSample;
        }

        public String getMeta() {
            return meta;
        }

        public void setMeta(String meta) {
            this.meta = meta;
        }

        public long getStartTimeStamp() {
            return startTimeStamp;
        }

        public void setStartTimeStamp(long startTimeStamp) {
            this.startTimeStamp = startTimeStamp;
        }
    }

    //媒體訊息類
    public class PTTContainerHeader {
        /**
         * Not kept in step with trackInfo: createTrack leaves it unchanged, and toJsonObject
         * serializes exactly this many tracks, so it must not exceed trackInfo.size().
         */
        private int trackCount;
        private int duration;
        //创建时间
        private String createTime;
        private String lockerName;
        private String channelName;
        private List<PTTTrackInfo> trackInfo = new ArrayList<>();

        //整个header轉成JSONObject
        public JSONObject toJsonObject() {
            // Any failure is printed and turns into a null return, for example a null lockerName
            // or channelName reaching URLEncoder.encode, or trackCount larger than the list.
            try {
                JSONObject headerJson = new JSONObject();
                headerJson.put("TrackCount", trackCount);
                headerJson.put("Duration", duration);
                // A null createTime drops the key, and parseHeaderJson then stops at CreateTime,
                // so it must be set for the header to read back fully.
                headerJson.put("CreateTime", createTime);
                headerJson.put("LockerName", URLEncoder.encode(lockerName,"UTF-8"));
                headerJson.put("ChannelName", URLEncoder.encode(channelName,"UTF-8"));
                JSONArray array = new JSONArray();
                for (int i = 0; i < trackCount; i++) {
                    PTTTrackInfo trackInfo = this.trackInfo.get(i);
                    // Goes through the track's JSON string; an empty string from a failed track
                    // makes this throw, and the whole header becomes null.
                    JSONObject trackJson = new JSONObject(trackInfo.toString());
                    array.put(trackJson);
                }
                headerJson.put("TrackInfo", array);
                DLog.log(TAG,"PTTContainerHeader header : "+headerJson.toString());
                return headerJson;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public String toString() {
            // A failed build gives an empty string, which writeHeader treats as an error.
            JSONObject headerJsonObject = toJsonObject();
            if (headerJsonObject != null) {
                return headerJsonObject.toString();
            }
            return "";
        }

        public byte[] getBytes() {
            return toString().getBytes();
        }

        public int getTrackCount() {
            return trackCount;
        }

        public void setTrackCount(int trackCount) {
            this.trackCount = trackCount;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getLockerName() {
            return lockerName;
        }

        public void setLockerName(String lockerName) {
            this.lockerName = lockerName;
        }

        public String getChannelName() {
            return channelName;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }

        public List<PTTTrackInfo> getTrackInfo() {
            return trackInfo;
        }

        /**
         * Appends an empty track and returns the new list size, for example 1 on the first call,
         * which is one more than the new track's index.
         */
        public int createTrack() {
            trackInfo.add(new PTTTrackInfo());
            return trackInfo.size();
        }
    }

    /**
     * Reads bytes offset to offset+3; for 00 00 01 02 the result is 258, and FF FF FF FF gives -1
     * because the top byte lands in the sign bit.
     */
    private static int byte2Int(byte[] b, int offset) {
        // 按大端序將4個byte組合成int
        return (b[0 + offset] & 0xff) << 24
                | (b[1 + offset] & 0xff) << 16
                | (b[2 + offset] & 0xff) << 8
                | (b[3 + offset] & 0xff);
    }

    /**
     * 将int类型的数据转成长度为4的byte数组，长度不够的话会左边补0
     */
    private static byte[] int2Bytes(int num) {
        // Inverse of byte2Int: 258 becomes {0, 0, 1, 2}, and a negative value keeps its sign bits,
        // so -1 becomes four 0xFF bytes.
        byte[] byteNum = new byte[4];
        for (int ix = 0; ix < 4; ++ix) {// 由高位到低位
            int offset = 32 - (ix + 1) * 8;// 往右偏移的位数
            byteNum[ix] = (byte) ((num >>> offset) & 0xff);// 向右移，并将高24位置0,相当于强制转换
        }
        return byteNum;
    }

    //構造方法，無參數
    public PTTContainer() {

    }

    //判斷文件路徑是否存在，不存在就創建，成功返回true
    public boolean createIfNotExist(String path) {
        // Treats the whole path as a directory and creates any missing parents; the mkdirs result
        // is ignored, so true comes back even when creation fails.
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return true;
    }

    private String path = "";

    //打開文件，成功返回true
    public boolean open(Context c, String path, String mode) {
        try {
            DLog.log(TAG,"open path : "+path);
            // mode goes straight to RandomAccessFile, for example "r" to read or "rw" to write; on
            // failure, path and isOpen keep their previous values and false is returned.
            file = new RandomAccessFile(path, mode);
            this.path = path;
            isOpen = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getPath() {
        return path;
    }

    //關閉container，header清空，成功返回true
    public boolean close() {
        DLog.log(TAG,"close");
        try {
            if (file != null) {
                file.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike closeFile, the header is replaced and isOpen cleared even when closing the stream
        // threw, so true is always returned.
        header = new PTTContainerHeader();
        isOpen = false;
        return true;
    }

    public boolean closeFile() {
        // Closes only the stream and keeps the header and isOpen, so getHeader still returns the
        // parsed header afterwards.
        try {
            if (file != null) {
                file.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //讀header，錯誤時回調onError(int)，完成時回調onHeader()
    public int readHeader() {
        // Results go only through the callback and the return value is always 0. A failure closes
        // the container and calls onError(ERROR_READ_HEADER), and a short read of the prefix or
        // size field does nothing.
        if (this.file != null) {
            byte[] buffer = new byte[8];
            try {
                this.file.seek(0);
                if (this.file.read(buffer, 0, 8) == 8) {
                    // For example, prefix bytes 4-7 of 00 00 00 64 give 100, so frames occupy
                    // bytes 8-99 and the header size field sits at byte 100.
                    frameEndPosition = byte2Int(buffer, 4);//計算frame的結束位置
                    file.seek(frameEndPosition);//偏移到header位置
                    byte[] headerSizeBuffer = new byte[4];
                    int headRealLen = file.read(headerSizeBuffer);
                    if (headRealLen == 4) {
                        int headerSize = byte2Int(headerSizeBuffer, 0);//計算header的byte數組長度
                        // Rejects a negative size or one longer than the bytes left after the size
                        // field before any buffer is allocated; the throw lands in the catch
                        // below.
                        if (headerSize < 0 || headerSize > this.file.length() - this.file.getFilePointer()) {
                            throw new IOException("Invalid header size: " + headerSize);
                        }
                        byte[] headerBuffer = new byte[headerSize];
                        this.file.read(headerBuffer);
                        DLog.log(TAG,"headerSize : "+headerSize);
                        // Decoded with the platform default charset, the same one writeHeader used
                        // to encode it.
                        String headerJson = new String(headerBuffer);
                        // parseHeaderJson catches its own errors, so malformed JSON still reaches
                        // onHeader with a partly filled header.
                        parseHeaderJson(headerJson);//json	轉	Header
                        // readFrame relies on this seek, since it reads frame headers from the
                        // current pointer.
                        this.file.seek(8);//header讀完後，偏移8個byte到frame開始位置
                        if (callback != null) {
                            callback.onHeader(headerJson);
                        }
                    }
                }
            } catch (Exception e) {
                close();
                if (callback != null) {
                    callback.onError(ERROR_READ_HEADER);
                }
            }
        }
        return 0;
    }

    //把Header 寫入文件，錯誤時回調onError(int)
    public int writeHeader() {
        DLog.log(TAG,"writeHeader");
        // The current pointer is taken as the frame end and the size-prefixed JSON is written
        // there, then bytes 0-7 are rewritten. Errors close the container and call
        // onError(ERROR_WRITE_HEADER), and 0 is always returned.
        if (null != this.file) {
            try {
                byte[] headerBytes = header.toString().getBytes();
                int headerBytesLen = headerBytes.length;
                // An empty result means header.toString() failed, for example on a missing
                // lockerName, so it becomes an error instead of a zero-length header.
                if (headerBytesLen == 0) {
                    throw new IOException("Header could not be serialized");
                }
                long offset = this.file.getFilePointer();//獲取header寫入位置，即frame的結束位置
                // Size field plus JSON: a 150-byte JSON becomes 154 bytes, 00 00 00 96 followed by
                // the text.
                ByteBuffer headerByteBuffer = ByteBuffer.allocate(headerBytesLen + 4);
                headerByteBuffer.put(int2Bytes(headerBytesLen));
                headerByteBuffer.put(headerBytes);
                headerByteBuffer.flip();
                this.file.write(headerByteBuffer.array(), 0, headerByteBuffer.array().length);
                //offset写入文件开头的偏移字段
                ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                byte[] bytes = {VERSION, VERSION, 0x00, 0x00};//version + currentVersion + 空byte
                byteBuffer.put(bytes);
                // The offset is cast to int and stored in 4 bytes, which readHeader reads back as
                // frameEndPosition; frames ending at 100 store 00 00 00 64.
                byteBuffer.put(int2Bytes((int) offset));
                byteBuffer.flip();
                // After this write the pointer rests at byte 8, not at the end of the header.
                this.file.seek(0);
                this.file.write(byteBuffer.array(), 0, byteBuffer.array().length);
            } catch (Exception e) {
                e.printStackTrace();
                close();
                if (callback != null) {
                    callback.onError(ERROR_WRITE_HEADER);
                }
            }
        }
        return 0;
    }

    //讀幀，讀完回調onComplete()
    public int readFrame() {
        // Each call handles at most one frame: a 12-byte frame header, then its data, passed on
        // through onFrame. The frame header holds a type byte, three unused bytes, a big-endian
        // length and a big-endian timestamp. The return is -1 only when the end check fires with a
        // callback set, otherwise 0.
        if (null != this.file) {
            try {
                //判断文件指针 + 12 是否 > 容器frame结束位置
                if ((this.file.getFilePointer() + 12) > frameEndPosition)
                {
                    // With frameEndPosition 100 and the pointer at 92, 92 + 12 = 104 > 100, so no
                    // full frame header fits and reading ends here; without a callback the read is
                    // attempted anyway.
                    if (callback != null) {//如果文件指针的位置超過了Container的frame結束位置，完成回調
                        this.callback.onComplete();
                        return -1;//直接返回
                    }
                }
                byte[] headerBuffer = new byte[12];
                int headRealLen = this.file.read(headerBuffer);
                if (headRealLen == 12) {
                    byte type = headerBuffer[0];//軌道類型
                    int frameLen = byte2Int(headerBuffer, 4);//frame大小
                    int timeStamp = byte2Int(headerBuffer, 8);//時間戳
                    byte[] frameBuf = null;
                    int frameRealLen = -1;
                    // A negative length or one past the end of the file skips the read and leaves
                    // frameBuf null, so the branch below reports ERROR_READ_FRAME and then
                    // onComplete.
                    if (frameLen >= 0 && frameLen <= this.file.length() - this.file.getFilePointer()) {
                        frameBuf = new byte[frameLen];
                        frameRealLen = this.file.read(frameBuf);
                    }
                    if (frameBuf != null && frameRealLen == frameLen) {
                        if (this.callback != null) {
                            this.callback.onFrame(type, frameBuf, timeStamp);
                        }
                    } else {
                        if (callback != null) {
                            this.callback.onError(ERROR_READ_FRAME);
                            this.callback.onComplete();
                        }
                    }
                } else {
                    // A short frame header read means the file ended early; this is reported as
                    // completion, not as an error.
                    if (this.callback != null) {
                        this.callback.onComplete();
                    }
                }
                if (this.frameEndPosition == this.file.getFilePointer())//又以另一种方式判断是否到达了frame的末尾位置，完成
                {
                    // A frame ending exactly at frameEndPosition triggers onComplete right after
                    // its onFrame, for example a 20-byte frame read from byte 68 ends at 100; the
                    // next call's end check then reports onComplete again.
                    if (this.callback != null) {
                        this.callback.onComplete();
                    }
                }
            } catch (Exception e) {
                // IO errors here are only printed, and neither onError nor onComplete is sent.
                e.printStackTrace();
            }
        }
        return 0;
    }

    //write 帧数据
    public int writeFrame(int type, byte[] data, int dataLen, int timeStamp) {
        // Writes a 12-byte frame header and dataLen bytes of data at the current pointer. type is
        // cut to one byte, so 256 is stored as 0, and errors are only printed with 0 returned.
        if (null != this.file) {
            byte[] headerBuffer = {(byte) type, 0, 0, 0, (byte) (dataLen >> 24 & 0xFF),
                    (byte) (dataLen >> 16 & 0xFF),
                    (byte) (dataLen >> 8 & 0xFF),
                    (byte) (dataLen & 0xFF),
                    (byte) (timeStamp >> 24 & 0xFF),
                    (byte) (timeStamp >> 16 & 0xFF),
                    (byte) (timeStamp >> 8 & 0xFF),
                    (byte) (timeStamp & 0xFF)};
            // Needs dataLen <= data.length: the buffer holds all of data but only totalLen bytes
            // are written. A smaller dataLen drops the tail of data, and a larger one throws
            // inside write and is caught below.
            int totalLen = dataLen + 12;
            try {
                ByteBuffer frameBuffer = ByteBuffer.allocate(12 + data.length);
                frameBuffer.put(headerBuffer);
                frameBuffer.put(data);
                frameBuffer.flip();
                this.file.write(frameBuffer.array(), 0, totalLen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    //根據offset設置文件指針，seek file pointer
    public int seekOffset(int offset) {
        // Moves the pointer for both reading and writing; for example, seekOffset(8) before the
        // first writeFrame puts frames where readFrame expects them. A failed seek is only
        // printed.
        if (file != null) {
            try {
                this.file.seek(offset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public PTTContainerCallback getCallback() {
        return callback;
    }

    public void setCallback(PTTContainerCallback callback) {
        this.callback = callback;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public PTTContainerHeader getHeader() {
        return header;
    }

    //創建回調類
    public interface PTTContainerCallback {
        //幀回調
        public void onFrame(int type, byte[] frameBuf, int timeStamp);

        //讀取頭文件回調
        public void onHeader(String json);

        //讀完或寫完回調
        public void onComplete();

        //錯誤回調
        public void onError(int error);
    }

    //解析頭文件
    private void parseHeaderJson(String headerJsonStr) {
        // The header is replaced before parsing, so a failure part-way keeps only the fields and
        // tracks read so far, and the error is printed, not passed to the callback. TrackCount,
        // Duration, CreateTime, LockerName, ChannelName and TrackInfo are required, and so are
        // each track's TrackType, Timescale and Codec; other keys are optional.
        header = new PTTContainerHeader();
        try {
            DLog.log(TAG,"parseHeaderJson json : "+headerJsonStr);
            JSONObject headerJson = new JSONObject(headerJsonStr);
            header.setTrackCount(headerJson.getInt("TrackCount"));
            header.setDuration(headerJson.getInt("Duration"));
            header.setCreateTime(headerJson.getString("CreateTime"));
            header.setLockerName(URLDecoder.decode(headerJson.getString("LockerName")));
            header.setChannelName(URLDecoder.decode(headerJson.getString("ChannelName")));
            JSONArray trackInfoArray = headerJson.getJSONArray("TrackInfo");
            int trackInfoCount = trackInfoArray.length();
            for (int i = 0; i < trackInfoCount; i++) {
                PTTTrackInfo trackInfo = new PTTTrackInfo();
                JSONObject path = (JSONObject) trackInfoArray.get(i);
                trackInfo.setTrackType(path.getInt("TrackType"));
                trackInfo.setTimeScale(path.getInt("Timescale"));
                trackInfo.setCodec(path.getInt("Codec"));
                if (path.has("CodecInfo")) {
                    String codecInfoBase64 = path.getString("CodecInfo");
                    // Turns the Base64 written by PTTTrackInfo.toString back into text using the
                    // platform default charset.
                    trackInfo.setCodecInfo(new String(Base64.decode(codecInfoBase64, 0)));
                }
                if (path.has("Meta")) {
                    String metaUrlEncode = path.getString("Meta");
                    String metaUrlDecode = URLDecoder.decode(metaUrlEncode);
                    trackInfo.setMeta(metaUrlDecode);
                }
                // Audio and video fields are read only for the matching track type, mirroring
                // PTTTrackInfo.toString.
                if (trackInfo.getTrackType() == 0) {
                    if (path.has("ChannelCount")) {
                        trackInfo.setChannelCount(path.getInt("ChannelCount"));
                    }
                    if (path.has("BitPerSample")) {
                        trackInfo.setBitPerSample(path.getInt("BitPerSample"));
                    }
                } else if (trackInfo.getTrackType() == 1) {
                    if (path.has("Width")) {
                        trackInfo.setWidth(path.getInt("Width"));
                    }
                    if (path.has("Height")) {
                        trackInfo.setHeight(path.getInt("Height"));
                    }
                    if (path.has("Degree")) {
                        trackInfo.setDegree(path.getInt("Degree"));
                    }
                }
                // Tracks are appended in array order; TrackCount comes from its own key, not from
                // the array length, so the two can differ.
                header.getTrackInfo().add(trackInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
