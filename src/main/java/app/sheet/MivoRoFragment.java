/*
 * Shows sliders for the alarm, media, ringer and voice-call streams plus three per-profile app
 * volumes, and keeps them in step with the device. onResume adds a VolumeManager listener and a
 * broadcast receiver for Do Not Disturb changes, then fills the sliders; onPause removes both, so
 * callbacks only arrive between a resume and the next pause. While Do Not Disturb is on, each of
 * the alarm, ringer and media sliders is enabled only if that stream is let through; a blocked one
 * is disabled and shows its saved value. Picking a profile saves it, re-initialises the device
 * streams in the background and replaces this fragment with a new instance.
 */
package app.sheet;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.soundprofile.AppUtils;
import app.soundprofile.DoNotDisturbHelper;
import app.soundprofile.ProfileManager;
import app.soundprofile.StreamVolumes;
import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.StreamKeys;
import app.mivoro.VolumeManager;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.activity.MainActivity;
import com.welviro.slnksoundstage.widgets.SoundStreamView;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import databinding.SoundStageBinding;

/**
 * A fragment for control the main volume streams
 */

public class MivoRoFragment extends Fragment implements VolumeManager.VolumeListener, ProfileSheet.OnProfileSelectedListener {

    /**
     * The tag is the simple name of the class, found at runtime through the lookup.
     */
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Set in onCreateView; onResume and the handlers read views from it or from getView(), so they
     * rely on the view having been created.
     */
    private SoundStageBinding binding;
    /**
     * A new receiver is made on every onResume, and onPause unregisters that same instance;
     * Android throws if a receiver that is not registered is unregistered, so the two calls must
     * stay paired.
     */
    private InterruptionFilterListener interruptionReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLog.debug("MivoRoApp", logTag, "onCreateView", "");

        // attachToRoot is false because the fragment returns the root and the framework attaches
        // it to the container.
        binding = SoundStageBinding.inflate(inflater, container, false);

        // Only the streams section of this layout is shown; the header and footer are hidden.
        binding.headerLayout.setVisibility(View.GONE);
        binding.footerLayout.setVisibility(View.GONE);

        binding.streamsLayout.setVisibility(View.VISIBLE);

        binding.menuButton.setOnClickListener(this::onOpenMenuClick);
        // The PTT row is shown only when AppUtils reports PTT as installed.
        binding.pttLayout.setVisibility(AppUtils.isPttInstalled() ? View.VISIBLE : View.GONE);
        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug("MivoRoApp", logTag, "onPause", "");
        // Removing the listener and the receiver here stops callbacks from touching views while
        // the fragment is paused.
        VolumeManager.getInstance().removeListener(this);
        unregisterInterruptionReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("MivoRoApp", logTag, "onResume", "");
        VolumeManager.getInstance().addListener(this);
        registerInterruptionReceiver();
        // initStreams fills every slider and enables the system ones; the Do Not Disturb step must
        // come after it, because it then overrides the alarm, ringer and media sliders.
        initStreams();
        applyDndSettingsIfEnabled();
        // The profile menu button appears only when profile control is enabled in settings.
        binding.menuButton.setVisibility(AppSettings.getInstance().isProfileControlEnabled() ? View.VISIBLE : View.GONE);
        binding.activeProfileText.setText(ProfileManager.getProfileTitle(AppSettings.getInstance().getCurrentProfile()) + " " + getString(R.string.active_profile_suffix));
        // The icon is looked up by name, so a profile "Office" looks for the drawable
        // "ic_profile_office".
        int profileIcon = getResources().getIdentifier("ic_profile_" + AppSettings.getInstance().getCurrentProfile().toLowerCase(), "drawable", requireContext().getPackageName());
        binding.activeProfileText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(requireContext(), profileIcon), null, null, null);
    }

    @Override
    public void onProfileSelected(String profile) {
        // The profile is saved first, so the new fragment's onResume reads the new profile's
        // values.
        AppSettings.getInstance().setCurrentProfile(profile);
        // The reset runs on AsyncTask's serial executor, off the UI thread; the transaction below
        // does not wait for it.
        AsyncTask.execute(MivoRoFragment::resetMivoRo);
        // The replacement pauses this fragment, which removes its listener and receiver, and its
        // own onResume then loads everything again for the new profile.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contentPanel, new MivoRoFragment()).commit();
    }

    /**
     * When Do Not Disturb is off, the sliders keep the values set by initStreams.
     */
    private void applyDndSettingsIfEnabled() {
        AppLog.debug("MivoRoApp", logTag, "applyDNDSettingsIfEnabled", "");
        if (DoNotDisturbHelper.isDndEnabled(getActivity())) {
            onDndEnabled();
        }
    }

    /**
     * System rows read live volumes from StreamVolumes and are enabled, which undoes any disabling
     * by onDndEnabled; app rows read the active profile's values from AppSettings, and their
     * enabled state is not touched.
     */
    private void initStreams() {
        AppLog.debug("MivoRoApp", logTag, "initStreams", "");
        View main = getView();
        AppSettings settings = AppSettings.getInstance();
        final String activeProfile = settings.getCurrentProfile();

        int streamValue = StreamVolumes.getAlarmVolume();
        final SoundStreamView alarmView = main.findViewById(R.id.system_alarm);
        alarmView.refreshRange();
        alarmView.setImage(R.drawable.ic_alarm_blue);
        alarmView.setTitle(getResources().getString(R.string.alarm));
        alarmView.setTvProgress(streamValue);
        alarmView.setSbProgress(streamValue);
        alarmView.setEnable(true);

        streamValue = StreamVolumes.getMediaVolume();
        SoundStreamView seekBarView = main.findViewById(R.id.system_media);
        seekBarView.refreshRange();
        // Media and ringer switch to their "off" icon at volume 0; the alarm and in-call icons
        // never change.
        seekBarView.setImage((streamValue == 0) ? R.drawable.ic_music_off : R.drawable.ic_music);
        seekBarView.setTitle(getResources().getString(R.string.media));
        seekBarView.setTvProgress(streamValue);
        seekBarView.setSbProgress(streamValue);
        seekBarView.setEnable(true);

        streamValue = StreamVolumes.getRingerVolume();
        seekBarView = main.findViewById(R.id.system_ringer);
        seekBarView.refreshRange();
        seekBarView.setImage((streamValue == 0) ? R.drawable.ic_ringer_off : R.drawable.ic_ringer);
        seekBarView.setTitle(getResources().getString(R.string.ringer));
        seekBarView.setTvProgress(streamValue);
        seekBarView.setSbProgress(streamValue);
        seekBarView.setEnable(true);

        streamValue = StreamVolumes.getVoiceCallVolume();
        seekBarView = main.findViewById(R.id.system_incall);
        seekBarView.refreshRange();
        seekBarView.setImage(R.drawable.ic_incall_blue);
        seekBarView.setTitle(getResources().getString(R.string.incall));
        seekBarView.setTvProgress(streamValue);
        seekBarView.setSbProgress(streamValue);
        seekBarView.setEnable(true);

        // The app rows hold per-profile settings rather than device stream volumes.
        int appsValue = settings.getWebApiVolume(activeProfile);
        seekBarView = main.findViewById(R.id.apps_webapi);
        seekBarView.refreshRange();
        seekBarView.setImage(R.drawable.ic_webapi);
        seekBarView.setTitle(getResources().getString(R.string.webapi));
        seekBarView.setTvProgress(appsValue);
        seekBarView.setSbProgress(appsValue);

        appsValue = settings.getPttVolume(activeProfile);
        seekBarView = main.findViewById(R.id.apps_ptt);
        seekBarView.refreshRange();
        seekBarView.setImage(R.drawable.ic_ptt);
        seekBarView.setTitle(getResources().getString(R.string.ptt));
        seekBarView.setTvProgress(appsValue);
        seekBarView.setSbProgress(appsValue);

        appsValue = settings.getBatteryLifeVolume(activeProfile);
        seekBarView = main.findViewById(R.id.apps_batt_life);
        seekBarView.refreshRange();
        seekBarView.setImage(R.drawable.ic_battery);
        seekBarView.setTitle(getResources().getString(R.string.batt_life));
        seekBarView.setTvProgress(appsValue);
        seekBarView.setSbProgress(appsValue);
    }

    /**
     * VolumeManager may call this off the UI thread, so the view update is moved onto the
     * activity's UI thread.
     */
    @Override
    public void onVolumeChanged(int streamType, int newValue) {
        AppLog.debug("MivoRoApp", logTag, "onVolumeChange", "streamType - " + streamType + ", volume - " + newValue);

        getActivity().runOnUiThread(() -> updateVolume(streamType, newValue));
    }

    /**
     * Maps an AudioManager stream type to its slider: ring, voice call, music or alarm. Only the
     * numbers change here; the icon is left as is.
     */
    private void updateVolume(int streamType, int newValue) {
        SoundStreamView seekBarView = null;
        switch (streamType) {
            case AudioManager.STREAM_RING:
                seekBarView = getView().findViewById(R.id.system_ringer);
                break;
            case AudioManager.STREAM_VOICE_CALL:
                seekBarView = getView().findViewById(R.id.system_incall);
                break;
            case AudioManager.STREAM_MUSIC:
                seekBarView = getView().findViewById(R.id.system_media);
                break;
            case AudioManager.STREAM_ALARM:
                seekBarView = getView().findViewById(R.id.system_alarm);
                break;
        }

        seekBarView.setTvProgress(newValue);
        seekBarView.setSbProgress(newValue);
    }

    /**
     * Reached when the filter becomes ALL; a full initStreams re-enables every system slider.
     */
    private void onDndDisabled() {
        AppLog.debug("MivoRoApp", logTag, "onDNDDisabled", "");
        initStreams();
    }

    /**
     * For the alarm, ringer and media streams, a stream that Do Not Disturb lets through keeps an
     * enabled slider with its live volume. A blocked one gets a disabled slider showing the value
     * saved under its StreamKeys key; for example, a priority mode that blocks media shows
     * settings.getInt(StreamKeys.mediaStreamKey()) on a disabled media slider. The in-call slider
     * is not touched.
     */
    private void onDndEnabled() {
        AppLog.debug("MivoRoApp", logTag, "onDNDEnabled", "");

        AppSettings settings = AppSettings.getInstance();

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        SoundStreamView seekBarView = getView().findViewById(R.id.system_alarm);
        boolean isActiveStream = DoNotDisturbHelper.isAlarmEnabled(notificationManager);
        int progressValue = isActiveStream ? StreamVolumes.getAlarmVolume() : settings.getInt(StreamKeys.alarmStreamKey());
        seekBarView.setEnable(isActiveStream);
        seekBarView.setSbProgress(progressValue);
        seekBarView.setTvProgress(progressValue);

        seekBarView = getView().findViewById(R.id.system_ringer);
        isActiveStream = DoNotDisturbHelper.isRingerEnabled(notificationManager);
        seekBarView.setEnable(isActiveStream);
        progressValue = isActiveStream ? StreamVolumes.getRingerVolume() : settings.getInt(StreamKeys.ringerStreamKey());
        seekBarView.setSbProgress(progressValue);
        seekBarView.setTvProgress(progressValue);

        seekBarView = getView().findViewById(R.id.system_media);
        isActiveStream = DoNotDisturbHelper.isMediaEnabled(notificationManager);
        seekBarView.setEnable(isActiveStream);
        progressValue = isActiveStream ? StreamVolumes.getMediaVolume() : settings.getInt(StreamKeys.mediaStreamKey());
        seekBarView.setSbProgress(progressValue);
        seekBarView.setTvProgress(progressValue);
    }

    /**
     * The cast requires the host activity to be MainActivity; requireNonNull throws if the
     * fragment is detached.
     */
    private void onOpenMenuClick(View v) {
        ((MainActivity) Objects.requireNonNull(getActivity())).showProfileSwitchDialog();
    }

    /**
     * Static, so the background task holds no reference to the fragment.
     */
    private static void resetMivoRo() {
        StreamVolumes.initDeviceStreams();
    }

    /**
     * A policy change is applied only while Do Not Disturb is on; the move back to ALL is handled
     * by applyInterruptionFilterChanges.
     */
    private void onNotificationPolicyChanged() {
        AppLog.debug("MivoRoApp", logTag, "onNotificationPolicyChanged", "");
        if (DoNotDisturbHelper.isDndEnabled(getActivity())) {
            onDndEnabled();
        }
    }

    /**
     * Listens on the activity for both changes of interruption filter and changes of notification
     * policy.
     */
    private void registerInterruptionReceiver() {
        interruptionReceiver = new InterruptionFilterListener();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
        intentFilter.addAction(NotificationManager.ACTION_NOTIFICATION_POLICY_CHANGED);
        getActivity().registerReceiver(interruptionReceiver, intentFilter);
    }

    private void unregisterInterruptionReceiver() {
        getActivity().unregisterReceiver(interruptionReceiver);
    }

    /**
     * An inner class, so onReceive can call the fragment's methods and getActivity() directly.
     */
    private class InterruptionFilterListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.debug("MivoRoApp", logTag, "InterruptionFilterListener.onReceive", "action - " + action);
            switch (action) {
                case NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED:
                    applyInterruptionFilterChanges();
                    break;
                case NotificationManager.ACTION_NOTIFICATION_POLICY_CHANGED:
                    onNotificationPolicyChanged();
                    break;
            }

            // After either action the activity's options menu is invalidated, so it is built
            // again.
            getActivity().invalidateOptionsMenu();
        }

        private void applyInterruptionFilterChanges() {
            AppLog.debug("MivoRoApp", logTag, "applyInterruptionFilterChanges", "");
            // The mode comes from DoNotDisturbHelper, not from the intent's extras.
            int dndCurrentMode = DoNotDisturbHelper.getCurrentInterruptionMode(getActivity());
            // ALL means DND is off; NONE, ALARMS and PRIORITY mean it is on; other modes are ignored
            switch (dndCurrentMode) {
                case NotificationManager.INTERRUPTION_FILTER_ALL:
                    onDndDisabled();
                    break;
                case NotificationManager.INTERRUPTION_FILTER_NONE:
                case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                    onDndEnabled();
                    break;
            }
        }
    }
}
