/*
 * A LinearLayout that only supplies the three standard view constructors, so it behaves exactly
 * like LinearLayout in code or XML.
 */
package com.lorletra.propttsdk.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class VideoView extends LinearLayout {

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VideoView(Context context) {
		super(context);
	}
}
