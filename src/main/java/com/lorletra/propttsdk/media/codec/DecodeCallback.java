/*
 * Receiver for decoded frames, given the caller's via value and codec id.
 */
package com.lorletra.propttsdk.media.codec;

import com.lorletra.propttsdk.data.QueueElement;

public abstract class DecodeCallback {
	public abstract void onFrame(int via, int codec, QueueElement frame);
}
