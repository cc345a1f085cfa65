package com.welviro.preferenceui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the screen library; the layouts name it where the app's icons appear.
 */
public class SlnkImageView extends AppCompatImageView {

    public SlnkImageView(Context context) {
        super(context);
    }

    public SlnkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlnkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
