package com.welviro.preferenceui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.cisco.soundstage.R;

/**
 * Preference showing a 0–100 seek bar (preference_seekbar) with its value in percent
 * (lblSeekValue). Subclasses set the seek bar's listener and store a value with setValue.
 */
public class SlnkSeekBarPreference extends Preference {

    private int value;

    public SlnkSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_slider);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        value = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Read again here: a page may give its sliders their keys after adding them.
        value = getPersistedInt(value);
        SeekBar seekBar = (SeekBar) holder.findViewById(R.id.preference_seekbar);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(100);
        seekBar.setProgress(value);
        if (getTitle() != null) {
            seekBar.setContentDescription(getTitle());
        }
        ((TextView) holder.findViewById(R.id.lblSeekValue)).setText(value + "%");
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(value);
        notifyChanged();
    }
}
