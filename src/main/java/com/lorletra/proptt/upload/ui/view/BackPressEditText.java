/*
 * Lets its owner react to the back key while the soft keyboard is open: onKeyPreIme sees keys
 * before the input method does, and calls the registered listener on back.
 */
package com.lorletra.proptt.upload.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackPressEditText extends EditText {
    public BackPressEditText(Context context) {
        super(context);
    }

    public BackPressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackPressEditText(Context context, AttributeSet attrs,
                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private OnBackPressListener _listener;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // No action check is made, so both the down and up events of one back press reach the
        // listener; the event then goes to super, so the keyboard still handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK )
        {
            if (_listener != null)
            {
                _listener.onBackPress();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackPressListener(OnBackPressListener listener)
    {
        _listener = listener;
    }

    public interface OnBackPressListener
    {
        public void onBackPress();
    }
}
