/*
 * Volume slider preference that shows its value as a percent and, when the user lets go of the
 * thumb, clamps the value against limits stored in AppSettings before saving it. The constructor
 * reads a slider type and an optional thumb drawable from XML attributes. Each row bind finds the
 * seek bar and label, wires the listener and applies the thumb. currentValue is shared by the
 * progress and stop-tracking callbacks and is the value passed to setValue.
 */
package com.cisco.soundstage.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.preference.PreferenceViewHolder;

import base.BaseActivity;
import com.cisco.soundstage.R;
import com.welviro.preferenceui.SlnkSeekBarPreference;
import com.welviro.preferenceui.views.SlnkTextView;
import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.StreamKeys;
import app.soundprofile.AppUtils;

import java.lang.invoke.MethodHandles;

public class MivoRoSeekBarPreference extends SlnkSeekBarPreference {

    private SeekBar seekBar;
    private SlnkTextView valueText;
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    private Drawable thumbDrawable;
    /**
     * sliderType is Integer.MIN_VALUE when the attribute is absent, which matches none of the
     * per-type minimum values below.
     */
    private int sliderType, currentValue;

    public MivoRoSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MivoRoSeekBarPreference);
        sliderType = a.getInt(R.styleable.MivoRoSeekBarPreference_sliderType, Integer.MIN_VALUE);
        a.recycle();

        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.MivoRoSeekBarThumb);
        thumbDrawable = t.getDrawable(R.styleable.MivoRoSeekBarThumb_android_thumb);
        t.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        seekBar = holder.itemView.findViewById(R.id.preference_seekbar);
        CharSequence sliderContentDescription = seekBar.getContentDescription();
        valueText = holder.itemView.findViewById(R.id.lblSeekValue);
        // Only inside SettingActivity is the label's enabled state set, from vendor device,
        // editability and support checks; other hosts keep the layout's state.
        if (getContext() instanceof SettingActivity) {
            BaseActivity baseActivity = (BaseActivity) getContext();
            valueText.setEnabled(AppUtils.isVendorDevice() && baseActivity.isUiEditable() && AppUtils.isSupported());
        }
        // The label's spoken text is the seek bar's own description with a fixed suffix.
        valueText.setContentDescription(sliderContentDescription.toString() + " " + getContext().getString(R.string.value_con_desc));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Updates the label while dragging; nothing is stored until the touch ends.
                currentValue = progress;
                updateValueText(getCurrentValue());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                // A touch let go without moving reports no progress, so the bar's value is read here.
                currentValue = s.getProgress();
                AppLog.debug("MivoRoApp", logTag, "onStopTrackingTouch", "currentValue - " + getCurrentValue());
                String pref = getKey();
                // Keys ending in _min or _max are limit sliders whose stream key is the same name
                // without the suffix; any other key is a stream volume, clamped between its stored
                // minimum and maximum.
                if (pref.endsWith("_min") || pref.endsWith("_max")) {
                    // A minimum is first capped at the stream's stored maximum; otherwise it is
                    // raised to a per-type minimum: 14 for alarm, 20 for voice call or type 8, and
                    // 50 for type 9. An alarm minimum dragged to 10 with a maximum of 80 becomes
                    // 14.
                    if (pref.endsWith("_min")) {
                        int maxValue = AppSettings.getInstance().getInt(pref.replace("_min", ""));
                        if (getCurrentValue() > maxValue) {
                            currentValue = maxValue; // Keep the minimum at or below the maximum
                        }else if (getSliderType() == AudioManager.STREAM_ALARM){
                            if (getCurrentValue() < 14){
                                currentValue = 14;
                            }
                        }else if ((getSliderType() == AudioManager.STREAM_VOICE_CALL) || (getSliderType() == 8)){
                            if (getCurrentValue() < 20){
                                currentValue = 20;
                            }
                        }
                        else if (getSliderType() == 9){
                            if (getCurrentValue() < 50){
                                currentValue = 50;
                            }
                        }
                    } else if (pref.endsWith("_max")) {
                        // A maximum never ends below both stored bounds. Below both, it takes the
                        // larger one; below just one, it takes that one. With min 30 and max 60, a
                        // drag to 20 gives 60.
                        int minValue = AppSettings.getInstance().getInt(StreamKeys.withMin(pref.replace("_max", "")));
                        int maxValue = AppSettings.getInstance().getInt(pref.replace("_max", ""));
                        if (getCurrentValue() < minValue &&
                                getCurrentValue() < maxValue) {
                            currentValue = minValue <= maxValue ? maxValue : minValue; // Below both bounds: take the larger one
                        } else if (getCurrentValue() < minValue) {
                            currentValue = minValue;
                        } else if (getCurrentValue() < maxValue) {
                            currentValue = maxValue;
                        }
                    }
                } else {
                    // With a stored min of 20 and max of 80, a drag to 90 becomes 80 and a drag to
                    // 5 becomes 20.
                    int minValue = AppSettings.getInstance().getInt(StreamKeys.withMin(pref));
                    int maxValue = AppSettings.getInstance().getInt(StreamKeys.withMax(pref));
                    if (getCurrentValue() < minValue) {
                        currentValue = minValue;
                    } else if (getCurrentValue() > maxValue) {
                        currentValue = maxValue;
                    }
                }
                // The thumb moves to the clamped value before that value is stored and shown, so
                // the bar, the stored value and the label agree.
                s.setProgress(getCurrentValue());
                setValue(getCurrentValue());
                updateValueText(getCurrentValue());
            }
        });

        if (thumbDrawable != null) {
            seekBar.setThumb(thumbDrawable);
        }

        seekBar.setThumbOffset(0);
        // The label starts from the bar's current progress, because currentValue is not set until
        // a callback fires.
        updateValueText(seekBar.getProgress());
    }

    private void updateValueText(int value) {
        valueText.setText(String.valueOf(value) + "%");
    }

    int getCurrentValue() {return currentValue;}

    int getSliderType() {return sliderType;}



}
