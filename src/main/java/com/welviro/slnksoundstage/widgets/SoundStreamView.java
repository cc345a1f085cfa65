/*
 * Shows one audio stream as a row with an icon, a title, the current value as a percentage, min
 * and max labels, and the SeekBar inside a RangeSeekbar. The streamType attribute selects which
 * StreamKeys settings keys are used and which icon pair is shown. While the thumb moves, the icon
 * and value text follow the progress. On release, the value is clamped into the stream's [minVal,
 * maxVal], saved to AppSettings, and the restriction banner flashes if clamping happened. minVal
 * and maxVal stay 0 until refreshRange loads them, and while maxVal is 0 there is no upper clamp.
 */
package com.welviro.slnksoundstage.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cisco.soundstage.R;

import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.StreamKeys;

/**
 * Class represents the sound stream customized widget. This view is a relative layout which contains
 * an image view for representing the stream icon. It also contains a custom seekbar {@link android.widget.SeekBar} and a textview
 * for displaying the value. The restriction layout is flashed if the currentValue is clamped to the minimum or maximum value.
 */

public class SoundStreamView extends RelativeLayout {

    private static final String TAG = SoundStreamView.class.getSimpleName();

    /* Constants declaration */
    private static final int START_DELAY = 20;
    /**
     * Fade length in milliseconds; the text padding below is in pixels, not dp.
     */
    private static final int ANIM_DURATION = 2000;
    private static final int DEFAULT_TEXT_PADDING = 8;

    /* Widget declaration */
    private ImageView icon;
    private TextView valueText;
    private TextView titleText;
    private TextView minText;
    private TextView maxText;
    private SeekBar seekBar;
    private RangeSeekbar rangeSeekbar;
    private LinearLayout restrictionLayout;

    /* Initialise variables */
    private int currentValue;
    /**
     * An AudioManager stream constant read from the streamType attribute, STREAM_SYSTEM by default. It
     * selects the settings keys and the icons.
     */
    private int streamType;
    /**
     * Loaded only by refreshRange. A maxVal of 0 means the value has no upper limit.
     */
    private int minVal;
    private int maxVal;

    /* Local instance */
    private AppSettings settings = AppSettings.getInstance();

    /**
     * Constructor for a stream view.
     *
     * @see android.view.LayoutInflater
     * @param context
     *              The context for the program
     * @param attrs
     *              The custom attributes provided to initialise the stream type.
     */
    public SoundStreamView(Context context, AttributeSet attrs){
        super(context, attrs);

        // Every findViewById below needs these ids in row_sound_stream.
        RelativeLayout.inflate(context, R.layout.row_sound_stream, this);

        restrictionLayout = findViewById(R.id.lytRestr);
        icon = findViewById(R.id.imgStream);
        valueText = findViewById(R.id.lblStreamVal);
        titleText = findViewById(R.id.lblStream);
        minText = findViewById(R.id.lblMin);
        maxText = findViewById(R.id.lblMax);

        titleText.setPaddingRelative(DEFAULT_TEXT_PADDING, 0, 0, 0);
        // setPaddingRelative takes pixels, so this end padding is 20 px on every screen density.
        valueText.setPaddingRelative(0, 0, 20, 0);

        rangeSeekbar = findViewById(R.id.rangeSeekbar);
        // preference_seekbar is the id RangeSeekbar's layout gives its SeekBar. If no other view
        // in this row uses that id first, this is the same SeekBar whose min and max RangeSeekbar
        // sets.
        seekBar = findViewById(R.id.preference_seekbar);


        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SoundStreamView);

        try {
            // Default is STREAM_SYSTEM. updateIcon handles only RING and MUSIC, so any other
            // stream keeps whatever icon was set.
            streamType = a.getInt(R.styleable.SoundStreamView_streamType,AudioManager.STREAM_SYSTEM);
        } finally {
            a.recycle();
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Runs for programmatic setProgress calls too (fromUser is ignored), so
                // currentValue always mirrors the SeekBar.
                currentValue = progress;
                updateIcon(progress);

                setTvProgress(currentValue);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppLog.debug("MivoRoApp", TAG, "onStopTrackingTouch", "currentValue - " + currentValue);
                // With minVal 20 and maxVal 80, releasing at 10 saves 20 and releasing at 90 saves
                // 80, each with a flash; releasing at 50 saves 50 with no flash.
                if (currentValue < minVal) {
                    currentValue = minVal;
                    flashLayout(restrictionLayout);
                } else if (maxVal != 0 && (currentValue > maxVal)) {
                    currentValue = maxVal;
                    flashLayout(restrictionLayout);
                }
                String key = StreamKeys.streamKeyForLevel(streamType);
                AppLog.debug("MivoRoApp", TAG, "onStopTrackingTouch", "Updating value for key - " + key );
                // The value is saved on every release, even when it did not change.
                settings.putInt(key, currentValue);
                AppLog.debug("MivoRoApp", TAG, "onStopTrackingTouch", "After restriction checking currentValue - " + currentValue);
                // Moves the thumb to the clamped value; this also triggers onProgressChanged,
                // which refreshes the icon.
                seekBar.setProgress(currentValue);
                setTvProgress(currentValue);
            }
        });
    }

    private void flashLayout(final LinearLayout layout) {
        // The fade goes from transparent to opaque over 2000 ms after a 20 ms delay. The layout is
        // made visible before the fade starts and hidden again when it ends.
        Animation a = new AlphaAnimation(0.00f, 1.00f);

        a.setDuration(ANIM_DURATION);
        a.setStartOffset(START_DELAY);
        a.setRepeatMode(Animation.REVERSE);
        layout.setVisibility(VISIBLE);
        layout.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Progress 0 shows the muted icon of the pair; any other value shows the normal one.
     */
    private void updateIcon(int progress) {
        switch(streamType) {
            case AudioManager.STREAM_RING:
                icon.setImageResource(progress == 0 ? R.drawable.ic_ringer_off : R.drawable.ic_ringer);
                break;
            case AudioManager.STREAM_MUSIC:
                icon.setImageResource(progress == 0 ? R.drawable.ic_music_off : R.drawable.ic_music);
                break;
        }
    }

    /**
     * Only the SeekBar is enabled or disabled; labels and icon keep their state.
     */
    public void setEnable(boolean enable) {
        seekBar.setEnabled(enable);
    }

    public void setImage(int res) {
        icon.setImageResource(res);
    }

    /**
     * Each description is the stream name plus a space plus a resource string, so every view
     * announces which stream it belongs to.
     */
    private void setContentDescription(String streamTypeStr) {

        titleText.setContentDescription(streamTypeStr + " " +
                getContext().getString(R.string.sound_stage_title_con_desc));

        icon.setContentDescription(streamTypeStr + " " +
                getContext().getString(R.string.sound_stage_icon_con_desc));

        seekBar.setContentDescription(streamTypeStr + " "  +
                getContext().getString(R.string.sound_stage_seekbar_con_desc));
        valueText.setContentDescription(streamTypeStr + " " +
                getContext().getString(R.string.current_value_con_desc));

        minText.setContentDescription(streamTypeStr + " " +
                getContext().getString(R.string.min_range_con_desc));

        maxText.setContentDescription(streamTypeStr + " " +
                getContext().getString(R.string.max_range_con_desc));
    }

    /**
     * Updates the icon and value text through the listener but does not save anything; saving
     * happens only when a touch ends.
     */
    public void setSbProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setTvProgress(int progress) {

        valueText.setText(progress + "%");

    }

    /**
     * Reads the stream's limits from AppSettings, shows them in the labels, and sizes the
     * RangeSeekbar window. In the personal profile, both limits at 0 mean unrestricted, so the bar
     * is switched to full range. Any other case, including non-personal profiles with 0 and 0,
     * goes to setRange.
     */
    public void refreshRange() {
        minVal = AppSettings.getInstance().getInt(StreamKeys.levelKeyWithMin(streamType));
        maxVal = AppSettings.getInstance().getInt(StreamKeys.levelKeyWithMax(streamType));

        setMinVal(minVal);
        setMaxVal(maxVal);

        if (AppSettings.getInstance().getCurrentProfile().equals(
                getResources().getString(R.string.profile_personal)) &&
                minVal == 0 && maxVal == 0) {
            rangeSeekbar.resetToFullRange();
        } else {
            rangeSeekbar.setRange(minVal, maxVal);
        }
    }

    private void setMaxVal(int max) {

        // The label prefix is a hard-coded string rather than a resource.
        maxText.setText("Max - " + max + "%");

    }

    private void setMinVal(int min) {

        minText.setText("Min - " + min + "%");
    }


    /**
     * To set the title of the stream i.e ring or music
     * @param streamTypeStr
     */
    public void setTitle(String streamTypeStr) {
        // Also rebuilds the accessibility descriptions from the same name.
        titleText.setText(streamTypeStr);

        setContentDescription(streamTypeStr);

    }
}
