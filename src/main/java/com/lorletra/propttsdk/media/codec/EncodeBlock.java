/*
 * Callback base that receives an encoded length with its queue element.
 */
package com.lorletra.propttsdk.media.codec;

import com.lorletra.propttsdk.data.QueueElement;

public abstract class EncodeBlock
{
	public abstract void onEncoded(int encodedLen, QueueElement qe);
}
