/*
 * Carries one audio or video buffer with its byte count, timestamp, extra data object and display
 * hints through a queue. dataType holds one of the two type constants, and the no-argument
 * constructor leaves the buffer and data null.
 */
package com.lorletra.propttsdk.data;

public class QueueElement {

	public static final int QUEUE_ELEMENT_TYPE_AUDIO_DATA = 0;
	public static final int QUEUE_ELEMENT_TYPE_VIDEO_DATA = 1;
	
	public byte[] buffer;
	public int bufferLen;
	public long timeStamp;
	public int lockIndex = 0;
	public int dataType;
	public Object data;
	public int rotate = 0;
	public boolean isFront = true;
	
	public QueueElement(byte[] buffer, int bufferLen, int dataType, long timeStamp, Object data, int lockIndex){
		this.buffer = buffer;
		this.bufferLen = bufferLen;
		this.dataType = dataType;
		this.timeStamp = timeStamp;
		this.data = data;
		this.lockIndex = lockIndex;
	}
	
	public QueueElement(){
		lockIndex = 0;
	}
}
