/*
 * Shows a bottom sheet with four volume rows, for the alarm, media, ringer and in-call streams,
 * and keeps them in step with the system. Each onResume registers the sheet with VolumeManager and
 * reloads all rows from StreamVolumes, and onPause unregisters it, so change callbacks only arrive
 * while the sheet is in the foreground. A callback is moved to the UI thread and routed by stream
 * type to one row. Closing the sheet, by Done, by See more or otherwise, also sends a back press
 * to the host activity.
 */
package app.sheet;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.soundprofile.StreamVolumes;
import app.mivoro.AppLog;
import app.mivoro.VolumeManager;

import com.cisco.soundstage.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welviro.slnksoundstage.activity.MainActivity;
import com.welviro.slnksoundstage.widgets.SoundStreamView;

import java.lang.invoke.MethodHandles;

public class VolumeSheet extends BottomSheetDialogFragment implements VolumeManager.VolumeListener {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("MivoRoApp", TAG, "onCreateView", "");

        if (getDialog() != null) {
            // Expansion waits for the show listener because the bottom sheet container only exists
            // once the dialog is shown.
            getDialog().setOnShowListener( dialog -> {
                expandBottomSheet(dialog);
            });
        }

        View v = inflater.inflate(R.layout.bottomsheet_volume, container);

        v.findViewById(R.id.btnDone).setOnClickListener( view -> {
            onDoneClicked(view);
        });

        v.findViewById(R.id.btnSeeMore).setOnClickListener( view -> {
            onSeeMoreClicked(view);
        });

        return v;
    }

    private static void expandBottomSheet(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog)dialog;
        View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void onDoneClicked(View view) {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    private void onSeeMoreClicked(View view) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task to the front,
        // finishing any activities above it and handing it this intent, instead of creating a
        // second instance.
        startActivity(new Intent(getContext(), MainActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug("MivoRoApp", TAG, "onPause", "");
        // Pairs with the addListener in onResume; without it VolumeManager would keep calling a
        // sheet that is no longer shown.
        VolumeManager.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("MivoRoApp", TAG, "onResume", "");
        VolumeManager.getInstance().addListener(this);
        // Volumes changed while paused were not delivered, so every row is read again here after
        // registering.
        setupVolumeSliders();
    }

    /**
     * Fills each row the same way: the range is refreshed first, then the icon and title are set,
     * the text and seekbar get the same value, and the row is enabled. Media and ringer pick an
     * off icon when their volume is 0, while alarm and in-call keep a fixed icon.
     */
    private void setupVolumeSliders() {
        View v = getView();

        SoundStreamView soundStreamView;
        int volume;

        volume = StreamVolumes.getAlarmVolume();
        soundStreamView = v.findViewById(R.id.system_alarm);
        soundStreamView.refreshRange();
        soundStreamView.setImage(R.drawable.ic_alarm_blue);
        soundStreamView.setTitle(getResources().getString(R.string.alarm));
        soundStreamView.setTvProgress(volume);
        soundStreamView.setSbProgress(volume);
        soundStreamView.setEnable(true);

        volume = StreamVolumes.getMediaVolume();
        soundStreamView = v.findViewById(R.id.system_media);
        soundStreamView.refreshRange();
        // For example, a media volume of 0 shows ic_music_off and any other value shows ic_music.
        soundStreamView.setImage(volume == 0 ? R.drawable.ic_music_off : R.drawable.ic_music);
        soundStreamView.setTitle(getResources().getString(R.string.media));
        soundStreamView.setTvProgress(volume);
        soundStreamView.setSbProgress(volume);
        soundStreamView.setEnable(true);

        volume = StreamVolumes.getRingerVolume();
        soundStreamView = v.findViewById(R.id.system_ringer);
        soundStreamView.refreshRange();
        soundStreamView.setImage(volume == 0 ? R.drawable.ic_ringer_off : R.drawable.ic_ringer);
        soundStreamView.setTitle(getResources().getString(R.string.ringer));
        soundStreamView.setTvProgress(volume);
        soundStreamView.setSbProgress(volume);
        soundStreamView.setEnable(true);

        volume = StreamVolumes.getVoiceCallVolume();
        soundStreamView = v.findViewById(R.id.system_incall);
        soundStreamView.refreshRange();
        soundStreamView.setImage(R.drawable.ic_incall_blue);
        soundStreamView.setTitle(getResources().getString(R.string.incall));
        soundStreamView.setTvProgress(volume);
        soundStreamView.setSbProgress(volume);
        soundStreamView.setEnable(true);
    }

    @Override
    public void onVolumeChanged(int stream, int volume) {
        AppLog.debug("MivoRoApp", TAG, "onVolumeChange", "streamType - " + stream + ", volume - " + volume);
        // The callback may come from a non-UI thread, and views can only be changed on the main
        // thread, so the update is posted there.
        getActivity().runOnUiThread( () -> updateStreamVolume(stream, volume));
    }

    /**
     * Maps an AudioManager stream constant to its row and moves only the text and seekbar; the
     * icons stay as setupVolumeSliders set them.
     */
    private void updateStreamVolume(int stream, int volume) {
        SoundStreamView soundStreamView = null;

        switch (stream) {
            case AudioManager.STREAM_VOICE_CALL:
                soundStreamView = getView().findViewById(R.id.system_incall);
            break;
            case AudioManager.STREAM_RING:
                soundStreamView = getView().findViewById(R.id.system_ringer);
            break;
            case AudioManager.STREAM_MUSIC:
                soundStreamView = getView().findViewById(R.id.system_media);
            break;
            case AudioManager.STREAM_ALARM:
                soundStreamView = getView().findViewById(R.id.system_alarm);
            break;
        }

        soundStreamView.setTvProgress(volume);
        soundStreamView.setSbProgress(volume);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal, including Done, See more or a swipe, ends here, so each one also runs the
        // host activity's back handling while the sheet is still attached.
        super.onDismiss(dialog);

        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

}
