/*
 * Callback base that receives a decoded length, source id and queue element.
 */
package com.lorletra.propttsdk.media.codec;

import com.lorletra.propttsdk.data.QueueElement;

public abstract class DecodeBlock
{
	public abstract void onDecoded(int mSourceId, int decodedBufferLen, QueueElement qe);
}
