package com.welviro.preferenceui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view of the screen library; the layouts name it where the app's text appears.
 */
public class SlnkTextView extends AppCompatTextView {

    public SlnkTextView(Context context) {
        super(context);
    }

    public SlnkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlnkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
