/*
 * Draws a horizontal bar made of a left spacer view, a container holding a SeekBar, and a right
 * spacer view. LinearLayout weights give the SeekBar's track only the allowed percentage window of
 * the row. The constructor reads the isFullRange attribute and then inflates the layout. setRange
 * or resetToFullRange later recomputes the three weights and the SeekBar's min and max. In
 * full-range mode it also swaps in a different progress drawable and hides the spacers and
 * indicators.
 */
package com.welviro.slnksoundstage.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.cisco.soundstage.R;


public class RangeSeekbar extends LinearLayout {

    /** The View to display for the left empty part of this RangeSeekbar. */
    private View minView;

    /** The View to display for the right empty part of this RangeSeekbar. */
    private View maxView;

    /**
     * The indicator views are hidden only in full-range mode; otherwise this class leaves them as
     * the layout defines them.
     */
    private View leftIndicator, rightIndicator;

    /* The SeekBar view */
    private SeekBar seekBar;

    private RelativeLayout seekbarLayout;

    /**
     * Set either from the XML attribute or by resetToFullRange, and never set back to false. After
     * that, every later setRange call also takes the full-range path.
     */
    private boolean isFullRange = false;

    public RangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
        initViews();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray attributes =
                context.obtainStyledAttributes(attrs, R.styleable.RangeSeekbar);
        try {
            // The array is recycled in finally even when reading fails.
            isFullRange = attributes.getBoolean(
                    R.styleable.RangeSeekbar_isFullRange, false);
        } finally {
            attributes.recycle();
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.range_seekbar, this);

        seekBar = findViewById(R.id.preference_seekbar);

        seekbarLayout = findViewById(R.id.seekbarLinearView);

        minView = findViewById(R.id.minView);
        maxView = findViewById(R.id.maxView);
        leftIndicator = findViewById(R.id.left_indicator);
        rightIndicator = findViewById(R.id.right_indicator);

    }

    /**
     * Inputs are percentages of the row width, and the same numbers become the SeekBar's min and
     * max. For example, min 20 and max 70 give a left weight of 20, a right weight of 100 - 70 =
     * 30, and a bar weight of 100 - (20 + 30) = 50. The thumb therefore moves from 20 to 70 over
     * the middle half of the row. This assumes 0 <= min <= max <= 100, or a weight turns negative.
     */
    private void applyRange(int minRange, int maxRange) {
        int minPercentage = minRange;
        int maxPercentage = 100 - maxRange;
        int progressBarPercentage = 100 - (minPercentage + maxPercentage);
        if (isFullRange) {
            minPercentage = 0;
            progressBarPercentage = 100;

            // Changing the seekBar drawable to full range
            Drawable temp = getResources().getDrawable(R.drawable.seekbar);
            // The new drawable takes the current drawable's bounds so it is placed where the old
            // track was.
            temp.setBounds(seekBar.getProgressDrawable().getBounds());

            // To reflect the seekbar changes
            int oldProgress = seekBar.getProgress();
            // Progress is dropped to 0 and restored after the swap so the SeekBar redraws with the
            // new drawable.
            seekBar.setProgress(0);
            seekBar.setProgressDrawable(temp);
            // The track is 6 dp thick, converted to pixels with the system display density: at
            // density 3 it is 18 px.
            int height = (int) (6 * Resources.getSystem().getDisplayMetrics().density);
            Rect bounds = seekBar.getProgressDrawable().copyBounds();
            // Centers the strip inside the old bounds' height. With a 48 px tall bound and an 18
            // px strip, top = 24 - 9 = 15, so the strip spans 15 to 33.
            int top = (int) Math.round((bounds.bottom - bounds.top) / 2.0 - height / 2.0);
            seekBar.getProgressDrawable().setBounds(bounds.left, top, bounds.right, top + height);
            seekBar.setProgress(oldProgress);

            minView.setVisibility(GONE);
            maxView.setVisibility(GONE);
            leftIndicator.setVisibility(GONE);
            rightIndicator.setVisibility(GONE);

            minRange = 0;
            maxRange = 100;
        }

        // Modify the min view width by weightage
        LinearLayout.LayoutParams minViewParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, minPercentage);
        minView.setLayoutParams(minViewParams);

        // Modify the seekbar views width by weightage
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                        progressBarPercentage);
        seekbarLayout.setLayoutParams(layoutParams);

        // Apply the min and max for actual seekbar widget
        seekBar.setMin(minRange);
        // setMin is an API 26 SeekBar call.
        seekBar.setMax(maxRange);

        // Modify the right view width by weightage
        LinearLayout.LayoutParams maxViewParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, maxPercentage);

        maxView.setLayoutParams(maxViewParams);
    }

    /**
     * Switches permanently to full-range mode; see isFullRange.
     */
    public void resetToFullRange() {
        isFullRange = true;
        applyRange(0, 100);
    }

    /**
     * Both values are row-width percentages and also the SeekBar's bounds. They are ignored once
     * full-range mode is on.
     */
    public void setRange(int minPercentage, int maxPercentage) {
        applyRange(minPercentage, maxPercentage);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }
}
