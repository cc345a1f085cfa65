package app.resources;

import com.cisco.soundstage.R;

/**
 * The styleable attribute arrays the app's custom views and preferences read, as aapt makes them
 * from res/values/attrs.xml. Each array holds one attribute, read at index 0.
 */
public final class AttrIds {

    /** SoundStreamView: streamType, the stream the view shows. */
    public static final int[] soundStreamViewAttrs = R.styleable.SoundStreamView;

    /** RangeSeekbar: isFullRange, whether the bar starts on the whole track. */
    public static final int[] rangeSeekbarAttrs = R.styleable.RangeSeekbar;

    /** The profile slider preferences: sliderType, the stream type that picks a _min floor. */
    public static final int[] sliderTypeAttrs = R.styleable.MivoRoSeekBarPreference;

    /** The same sliderType array, under the name the other slider preference reads it by. */
    public static final int[] seekBarPreference = R.styleable.MivoRoSeekBarPreference;

    /** The profile slider preferences: android:thumb, the thumb drawable. */
    public static final int[] thumbAttrs = R.styleable.MivoRoSeekBarThumb;

    private AttrIds() {
    }
}
