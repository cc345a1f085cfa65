package com.welviro.slnksoundstage.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.preference.PreferenceViewHolder;

import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.StreamKeys;
import com.cisco.soundstage.R;
import com.welviro.preferenceui.SlnkSeekBarPreference;

import java.lang.invoke.MethodHandles;

public class MivoRoSeekBarPreference extends SlnkSeekBarPreference {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private SeekBar seekBar;

    private int currentValue;
    private int sliderType;

    public MivoRoSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray superattrs = context.obtainStyledAttributes(attrs, R.styleable.MivoRoSeekBarPreference);

        // Integer.MIN_VALUE is the default when the attribute is absent. It matches none of the
        // slider types checked below, so no minimum floor applies.
        this.sliderType = superattrs.getInt(R.styleable.MivoRoSeekBarPreference_sliderType, Integer.MIN_VALUE);

        superattrs.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        seekBar = holder.itemView.findViewById(R.id.preference_seekbar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Every progress change is recorded here. The limits are applied only when the
                // touch is released.
                currentValue = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // If the value crosses one of the stream's limits, replace it with that limit

                // A touch let go without moving reports no progress, so the bar's value is read here.
                currentValue = seekBar.getProgress();
                AppLog.debug("MivoRoApp", TAG, "onStopTrackingTouch", "currentValue - " + currentValue);

                String key = getKey();

                // Keys ending in _min are capped by the stream's current volume and raised to a
                // floor that depends on the slider type. Keys ending in _max cannot fall below the
                // stream's min or current volume. Any other key is kept between the stream's min
                // and max.
                if(key.endsWith("_min") || key.endsWith("_max")) {
                    if(key.endsWith("_min")) {

                        int volumemax = AppSettings.getInstance().getInt(key.replace("_min", ""));

                        // The cap is checked first, so a current volume below the slider-type
                        // floor wins. With slider type 9 and volume 30, dragging to 40 ends at 30,
                        // not 50.
                        if(currentValue > volumemax) {
                            currentValue = volumemax;
                        } else if(sliderType == AudioManager.STREAM_ALARM
                        && currentValue < 14) {
                            currentValue = 14;
                        } else if((sliderType == AudioManager.STREAM_VOICE_CALL || sliderType == 8)
                        && currentValue < 20) {
                            currentValue = 20;
                        } else if(sliderType == 9
                        && currentValue < 50) {
                            currentValue = 50;
                        }
                    }

                    if(key.endsWith("_max")) {

                        int volumemin = AppSettings.getInstance().getInt(StreamKeys.withMin(key.replace("_max", "")));
                        int volumemax = AppSettings.getInstance().getInt(key.replace("_max", ""));

                        // Together these branches give the largest of the value, the min and the
                        // current volume. With min 10 and volume 25, both 5 and 15 become 25.
                        if(currentValue < volumemin && currentValue < volumemax) {
                            currentValue = volumemin > volumemax ? volumemin : volumemax;
                        } else if(currentValue < volumemin)
                            currentValue = volumemin;
                        else if(currentValue < volumemax)
                            currentValue = volumemax;
                    }

                } else {
                    int volumemin = AppSettings.getInstance().getInt(StreamKeys.withMin(key));
                    int volumemax = AppSettings.getInstance().getInt(StreamKeys.withMax(key));

                    if(currentValue < volumemin) {
                        currentValue = volumemin;
                    } else if(currentValue > volumemax) {
                        currentValue = volumemax;
                    }
                }

                // The adjusted value is pushed back to the bar and then saved. setProgress fires
                // onProgressChanged again with the same value.
                seekBar.setProgress(currentValue);

                MivoRoSeekBarPreference.this.setValue(currentValue);
            }
        });
    }

}
