package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 * A special case of SavedState that can contain an array of multiple bundles,
 * each associated with a string key.
 */
public class ExtendableSavedState extends AbsSavedState {

    /**
     * One Bundle per string key; the map's iteration order is the order written to the parcel.
     */
    public final SimpleArrayMap<String, Bundle> states;

    /**
     * A ClassLoaderCreator, so a loader given by the caller reaches the superclass when it
     * unparcels the nested super state.
     */
    @NonNull
    public static final Creator<ExtendableSavedState> CREATOR =
        new ClassLoaderCreator<ExtendableSavedState>() {
            @NonNull
            @Override
            public ExtendableSavedState createFromParcel(@NonNull Parcel in) {
                return new ExtendableSavedState(in, null);
            }

            @NonNull
            @Override
            public ExtendableSavedState createFromParcel(@NonNull Parcel in, ClassLoader loader) {
                return new ExtendableSavedState(in, loader);
            }

            @NonNull
            @Override
            public ExtendableSavedState[] newArray(int size) {
                return new ExtendableSavedState[size];
            }
        };

    /**
     * Constructor used to make the base class state (Parcelable) instance.
     *
     * @param superState The state to be passed to super class to be saved.
     */
    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    /**
     * Constructor used to read the state from the parcel.
     *
     * @param source The source parcel.
     * @param loader The class loader that will be used to instantiate classes.
     */
    private ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        // Reads must mirror writeToParcel: super state, then size, then keys, then bundles. The
        // size comes first so both arrays can be allocated to the written length before reading
        // into them.
        int size = source.readInt();

        String[] keys = new String[size];
        source.readStringArray(keys);
        Bundle[] values = new Bundle[size];
        source.readTypedArray(values, Bundle.CREATOR);

        states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            // Index i pairs a key with its bundle, as they were written.
            this.states.put(keys[i], values[i]);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "ExtendableSavedState{"
            + Integer.toHexString(System.identityHashCode(this))
            + " states="
            + states
            + "}";
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        // Super state is written first because the reading constructor restores it first.
        super.writeToParcel(out, flags);
        int size = states.size();
        out.writeInt(size);

        String[] keys = new String[size];
        Bundle[] values = new Bundle[size];
        for (int i = 0; i < size; i++) {
            keys[i] = states.keyAt(i);
            values[i] = states.valueAt(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(values, 0);
    }
}
