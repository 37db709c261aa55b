/*
 * Carries one chunk of audio or video data with its timestamp, length and an untyped payload,
 * tagged by one of the two QUEUE_ELEMENT_TYPE constants.
 */
package com.lorletra.proptt.upload.data;

public class QueueElement {

    public static final int QUEUE_ELEMENT_TYPE_AUDIO_DATA = 0;
    public static final int QUEUE_ELEMENT_TYPE_VIDEO_DATA = 1;

    public byte[] buffer;
    public int bufferLen;
    public int dataType;
    public long timeStamp;
    public Object data;
    public int rawLen;
    public int rotate = 0;
    public boolean isFront = true;


    public QueueElement() {

    }

    /**
     * Leaves rawLen at 0, rotate at 0 and isFront true, and stores the array by reference.
     */
    public QueueElement(byte buffer[], int bufferLen, int dataType, long timeStamp, Object data) {
        this.buffer = buffer;
        this.bufferLen = bufferLen;
        this.dataType = dataType;
        this.timeStamp = timeStamp;
        this.data = data;
    }
}
