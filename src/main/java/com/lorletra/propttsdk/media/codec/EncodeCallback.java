/*
 * Receiver for encoded output, tagged with the producing encoder's codec id.
 */
package com.lorletra.propttsdk.media.codec;

import com.lorletra.propttsdk.data.QueueElement;

public abstract class EncodeCallback {
	public abstract void onEncoded(int codec, QueueElement data);
}
