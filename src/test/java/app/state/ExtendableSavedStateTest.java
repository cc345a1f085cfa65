/*
 * Round-trips a nested ExtendableSavedState through a Parcel. An outer state with two keyed
 * bundles wraps an inner state with one bundle, and the inner state wraps the empty super state.
 * The copy read back must keep each key with its bundle content, and the chain of super states
 * down to EMPTY_STATE.
 */
package app.state;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExtendableSavedStateTest {

    /**
     * Each key gets its own bundle holding that same key, so a value read back shows which entry
     * it came from.
     */
    private static ExtendableSavedState state(android.os.Parcelable superState, String... keys) {
        ExtendableSavedState state = new ExtendableSavedState(superState);
        for (String key : keys) {
            Bundle bundle = new Bundle();
            bundle.putString("key", key);
            state.states.put(key, bundle);
        }
        return state;
    }

    @Test
    public void statesAndSuperStateSurviveAParcelInOrder() {
        Parcel parcel = Parcel.obtain();
        // Flags of 0 write the state as plain data, with no return-value handling.
        parcel.writeParcelable(state(state(AbsSavedState.EMPTY_STATE, "inner"), "sheet", "behavior"), 0);
        // The parcel is rewound to the start before reading, because writing leaves the position
        // at the end.
        parcel.setDataPosition(0);
        // The loader given here also reaches the nested super state.
        ExtendableSavedState read = parcel.readParcelable(getClass().getClassLoader());
        parcel.recycle();

        assertEquals("sheet", read.states.keyAt(0));
        assertEquals("behavior", read.states.valueAt(1).getString("key"));
        ExtendableSavedState inner = (ExtendableSavedState) read.getSuperState();
        assertEquals("inner", inner.states.get("inner").getString("key"));
        // The innermost super state must come back as the EMPTY_STATE singleton itself.
        assertEquals(AbsSavedState.EMPTY_STATE, inner.getSuperState());
    }
}
