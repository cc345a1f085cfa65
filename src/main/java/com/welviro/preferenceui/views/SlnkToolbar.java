package com.welviro.preferenceui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cisco.soundstage.R;

/**
 * Toolbar with a summary line beside the title. The summary is the toolbar's child with the id
 * toolbar_summary_textview; a layout that gives none gets one.
 */
public class SlnkToolbar extends Toolbar {

    private TextView summaryView;

    public SlnkToolbar(Context context) {
        super(context);
    }

    public SlnkToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlnkToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        summaryView = findViewById(R.id.toolbar_summary_textview);
        if (summaryView == null) {
            summaryView = new TextView(getContext());
            summaryView.setId(R.id.toolbar_summary_textview);
            addView(summaryView, new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        summaryView.setVisibility(TextUtils.isEmpty(summaryView.getText()) ? View.GONE : View.VISIBLE);
    }

    /** An empty summary hides the line. */
    public void setSummary(CharSequence summary) {
        summaryView.setText(summary);
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
    }
}
