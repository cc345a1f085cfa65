/*
 * Posts and cancels the app's notifications through one lazily created instance, whose constructor
 * sets up an alerting channel and a silent one if they do not exist yet. Every post goes through
 * buildNotification, which picks the channel from the silent-switch preference on each call, then
 * postNotification, which ORs an extra flag onto the built notification before notifying. Ids 12
 * and 11 carry configuration messages, and id 10 carries the profile notification, whose expanded
 * view holds a tray of profile buttons that start ProfileNotificationActionService. Each public
 * entry point is static and fetches the instance itself.
 */
package app.mivoro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.activity.VolumeActivity;
import com.welviro.slnksoundstage.common.ProfileNotificationActionService;
import com.welviro.slnksoundstage.common.MivoRoApp;

import java.lang.invoke.MethodHandles;

import app.soundprofile.DoNotDisturbHelper;
import app.soundprofile.ProfileManager;

public class NotificationHelper {

    /**
     * Resolves to this class's simple name, which is used as the className part of log lines; the
     * log tag passed is "MivoRoApp".
     */
    private static final String TAG      = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Set by the first getInstance call and reused by every later one.
     */
    private static NotificationHelper instance = null;

    /**
     * Comes from getInstance as the application context; it supplies channel names, the accent
     * colour and the builder's context.
     */
    private Context context;

    private NotificationManagerCompat notificationManager;

    private NotificationHelper(Context context) {
        this.context = context;

        // The manager is obtained from the same app-context call that getInstance passes in, not
        // from the context argument.
        notificationManager = NotificationManagerCompat.from(MivoRoApp.getAppContext());

        // create the alerting and the silent channel once
        if (null == notificationManager.getNotificationChannel("sound_stage_channel")) {
            // IMPORTANCE_HIGH lets this channel sound and pop up. Once a channel exists, Android
            // keeps the user's settings for it, so the existence check above means these values
            // apply only on first creation.
            NotificationChannel channel = new NotificationChannel("sound_stage_channel", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Classifies the channel's default notification sound as a notification sonification
            // for audio routing and volume.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            channel.enableVibration(true);
            channel.enableLights(true);

            notificationManager.createNotificationChannel(channel);
        }

        if (null == notificationManager.getNotificationChannel("sound_stage_silent_channel")) {
            // IMPORTANCE_MIN posts without sound and ranks the notification low in the shade. Its
            // visible name is the same app name as the alerting channel.
            NotificationChannel channel = new NotificationChannel("sound_stage_silent_channel", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            channel.enableLights(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void clearConfigNotifications() {
        AppLog.debug("MivoRoApp", TAG, "clearConfigNotifications", "");
        // cancelAll removes every notification this app posted, including the profile notification
        // with id 10, not just the configuration ones.
        NotificationHelper.getInstance().notificationManager.cancelAll();
    }

    /**
     * Lazily creates the single instance from the application context on first use.
     */
    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper(MivoRoApp.getAppContext());
        }
        return instance;
    }

    private NotificationCompat.Builder buildNotification(String title, String text, int iconRes) {
        // The preference is read on every build, so flipping the silent switch affects the next
        // post without rebuilding channels.
        boolean silentNotifyEnabled = AppSettings.getInstance().getBoolean(MivoRoApp.getAppContext().getString(R.string.pref_key_switch_silently));
        String channel = silentNotifyEnabled ? "sound_stage_silent_channel" : "sound_stage_channel";
        // setOnlyAlertOnce makes a repost under an id that is still showing update silently; only
        // the first post sounds.
        return new NotificationCompat.Builder(context, channel)
                .setOnlyAlertOnce(true)
                .setSmallIcon(iconRes)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setColor(context.getColor(R.color.welviro_blue))
                .setContentTitle(title)
                .setContentText(text);
    }

    /**
     * A null builder posts nothing. The extra flag is ORed in after build(), so it is added to
     * whatever flags the builder already produced.
     */
    private void postNotification(NotificationCompat.Builder builder, int notifId, int flag){
        if (builder != null) {
            Notification notification = builder.build();
            // Added to the flags the builder set.
            notification.flags |= flag;
            // notify with an id that is already showing replaces that notification in place.
            notificationManager.notify(notifId, notification);
        }
    }

    /**
     * Posts a one-off configuration message under id 12 with auto-cancel, using the app logo
     * instead of a profile icon.
     */
    public static void notifyConfigurationUpdates(String title, String text, boolean bigTextStyle) {
        AppLog.debug("MivoRoApp", TAG, "notifyConfigurationUpdates", "Post notification - "+title);

        NotificationHelper notificationHelper = NotificationHelper.getInstance();
        NotificationCompat.Builder builder = notificationHelper.buildNotification(title, text, R.drawable.app_logo);
        // setShowWhen(true) shows the post time in the header.
        builder.setShowWhen(true);

        // BigTextStyle lets the expanded notification show the full text instead of a single
        // truncated line.
        if (bigTextStyle) {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(text));
        }

        notificationHelper.postNotification(builder, 12, Notification.FLAG_AUTO_CANCEL);
    }

    /**
     * Same as notifyConfigurationUpdates but under id 11, so both can be shown at once;
     * removeConfigNotification cancels only id 12, while clearConfigNotifications removes both.
     */
    public static void notifyConfigurationUpdatesAlt(String title, String text, boolean bigTextStyle) {
        AppLog.debug("MivoRoApp", TAG, "notifyConfigurationUpdates", "Post notification - "+title);

        NotificationHelper notificationHelper = NotificationHelper.getInstance();
        NotificationCompat.Builder builder = notificationHelper.buildNotification(title, text, R.drawable.app_logo);
        builder.setShowWhen(true);

        if (bigTextStyle) {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(text));
        }

        notificationHelper.postNotification(builder, 11, Notification.FLAG_AUTO_CANCEL);
    }

    /**
     * manualProfileSwitch.first keeps the shown notification instead of cancelling it first.
     * manualProfileSwitch.second goes to builder.setSilent unchanged.
     */
    public static void notifyProfileChanges(String title, String profileName, boolean bigTextStyle, Pair<Boolean,Boolean> manualProfileSwitch) {
        AppLog.debug("MivoRoApp", TAG, "notifyProfileChanges", "Post notification - "+title);

        NotificationHelper notificationHelper = NotificationHelper.getInstance();

        // remove the existing profile notification unless the first flag is set
        if (!manualProfileSwitch.first) {
            // Cancelling id 10 first forces a fresh post; when the first flag is true, the later
            // notify updates the existing notification in place instead.
            notificationHelper.notificationManager.cancel(10);
        }

        // Records which profile the notification now shows, under a preference other code can
        // read.
        AppSettings.getInstance().putString(MivoRoApp.getAppContext().getString(R.string.pref_key_profile_in_notification), profileName);

        // With title "Profile" and profileName "loud" this gives "Profile: " followed by whatever
        // ProfileManager.getProfileTitle returns for "loud".
        String notificationTitle    = title+": "+ ProfileManager.getProfileTitle(profileName);
        String notificationText     = MivoRoApp.getAppContext().getString(R.string.tap_to_adjust_volume);

        // create the collapsed RemoteViews
        RemoteViews custView = new RemoteViews(MivoRoApp.getAppContext().getPackageName(), R.layout.collapsed_notification);

        // The visible text and the content descriptions read by accessibility services are set
        // separately on each view.
        custView.setTextViewText(R.id.content_title, notificationTitle);
        custView.setContentDescription(R.id.content_title, MivoRoApp.getAppContext().getString(R.string.notification_title));
        custView.setTextViewText(R.id.content_text, notificationText);
        custView.setContentDescription(R.id.content_text, MivoRoApp.getAppContext().getString(R.string.notification_text));
        custView.setContentDescription(R.id.collapsed_profile_notification_parent_layout, MivoRoApp.getAppContext().getString(R.string.collapsed_notification));

        // The expanded layout receives the same title and text as the collapsed one and
        // additionally hosts the profile button tray.
        RemoteViews bigView = new RemoteViews(MivoRoApp.getAppContext().getPackageName(), R.layout.expanded_notification);

        bigView.setTextViewText(R.id.content_title, notificationTitle);
        bigView.setContentDescription(R.id.content_title, MivoRoApp.getAppContext().getString(R.string.notification_title));
        bigView.setTextViewText(R.id.content_text, notificationText);
        bigView.setContentDescription(R.id.content_text, MivoRoApp.getAppContext().getString(R.string.notification_text));
        // Uses the same parent view id as the collapsed view, labelled with the expanded
        // description.
        bigView.setContentDescription(R.id.collapsed_profile_notification_parent_layout, MivoRoApp.getAppContext().getString(R.string.expanded_notification));

        // The tray is offered only when profile control and switch notifications are both enabled
        // and Do Not Disturb is off.
        boolean showProfileControl = AppSettings.getInstance().isProfileControlEnabled()
                && AppSettings.getInstance().isSwitchNotifyEnabled()
                && !DoNotDisturbHelper.isDndEnabled(MivoRoApp.getAppContext());

        if(showProfileControl) {
            // Becomes true if at least one profile button is made visible; if every profile is
            // disabled, the whole control row is hidden instead of showing an empty strip.
            boolean showProfileTray = false;
            if(AppSettings.getInstance().getBoolean(MivoRoApp.getAppContext().getString(R.string.pref_key_profile_normal_enabled))) {
                // RemoteViews.setInt calls the named View method by reflection, here
                // setBackgroundResource with the profile's thumbnail resource.
                bigView.setInt(R.id.notification_normal_button, "setBackgroundResource", ProfileManager.getProfileThumb(MivoRoApp.getAppContext().getString(R.string.profile_normal)));
                // Tints the button with the profile's text colour through setColorFilter.
                bigView.setInt(R.id.notification_normal_button, "setColorFilter", ProfileManager.getProfileTextColor(MivoRoApp.getAppContext().getString(R.string.profile_normal)));

                Intent setProfileNormal = new Intent(MivoRoApp.getAppContext(), ProfileNotificationActionService.class);
                setProfileNormal.setAction("com.welviro.intent.SET_PROFILE_NORMAL");

                // Every button uses request code 0, but each intent has a different action, so
                // Android treats them as distinct PendingIntents and no button overwrites another.
                // FLAG_UPDATE_CURRENT refreshes an existing match.
                PendingIntent receiverPendingIntent = PendingIntent.getService(MivoRoApp.getAppContext(), 0, setProfileNormal, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT);
                bigView.setOnClickPendingIntent(R.id.notification_normal_button, receiverPendingIntent);

                bigView.setViewVisibility(R.id.notification_normal_button, View.VISIBLE);
                showProfileTray = true;

            } else {
                // GONE removes the button from layout, so the remaining buttons close up rather
                // than leaving a gap.
                bigView.setViewVisibility(R.id.notification_normal_button, View.GONE);
            }

            // Loud, soft and silent repeat the normal-button steps, each with its own preference
            // key, resources and intent action.
            if(AppSettings.getInstance().getBoolean(MivoRoApp.getAppContext().getString(R.string.pref_key_profile_loud_enabled))) {
                bigView.setInt(R.id.notification_loud_button, "setBackgroundResource", ProfileManager.getProfileThumb(MivoRoApp.getAppContext().getString(R.string.profile_loud)));

                bigView.setInt(R.id.notification_loud_button, "setColorFilter", ProfileManager.getProfileTextColor(MivoRoApp.getAppContext().getString(R.string.profile_loud)));

                Intent setProfileLoud = new Intent(MivoRoApp.getAppContext(), ProfileNotificationActionService.class);
                setProfileLoud.setAction("com.welviro.intent.SET_PROFILE_LOUD");
                PendingIntent receiverPendingIntent = PendingIntent.getService(MivoRoApp.getAppContext(), 0, setProfileLoud, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT);
                bigView.setOnClickPendingIntent(R.id.notification_loud_button, receiverPendingIntent);

                bigView.setViewVisibility(R.id.notification_loud_button, View.VISIBLE);
                showProfileTray = true;
            } else {
                bigView.setViewVisibility(R.id.notification_loud_button, View.GONE);
            }

            if(AppSettings.getInstance().getBoolean(MivoRoApp.getAppContext().getString(R.string.pref_key_profile_soft_enabled))) {
                bigView.setInt(R.id.notification_soft_button, "setBackgroundResource", ProfileManager.getProfileThumb(MivoRoApp.getAppContext().getString(R.string.profile_soft)));

                bigView.setInt(R.id.notification_soft_button, "setColorFilter", ProfileManager.getProfileTextColor(MivoRoApp.getAppContext().getString(R.string.profile_soft)));

                Intent setProfileSoft = new Intent(MivoRoApp.getAppContext(), ProfileNotificationActionService.class);
                setProfileSoft.setAction("com.welviro.intent.SET_PROFILE_SOFT");
                PendingIntent receiverPendingIntent = PendingIntent.getService(MivoRoApp.getAppContext(), 0, setProfileSoft, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT);
                bigView.setOnClickPendingIntent(R.id.notification_soft_button, receiverPendingIntent);

                bigView.setViewVisibility(R.id.notification_soft_button, View.VISIBLE);
                showProfileTray = true;
            } else {
                bigView.setViewVisibility(R.id.notification_soft_button, View.GONE);
            }

            if(AppSettings.getInstance().getBoolean(MivoRoApp.getAppContext().getString(R.string.pref_key_profile_silent_enabled))) {
                bigView.setInt(R.id.notification_silent_button, "setBackgroundResource", ProfileManager.getProfileThumb(MivoRoApp.getAppContext().getString(R.string.profile_silent)));

                bigView.setInt(R.id.notification_silent_button, "setColorFilter", ProfileManager.getProfileTextColor(MivoRoApp.getAppContext().getString(R.string.profile_silent)));

                Intent setProfileSilent = new Intent(MivoRoApp.getAppContext(), ProfileNotificationActionService.class);
                setProfileSilent.setAction("com.welviro.intent.SET_PROFILE_SILENT");
                PendingIntent receiverPendingIntent = PendingIntent.getService(MivoRoApp.getAppContext(), 0, setProfileSilent, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT);
                bigView.setOnClickPendingIntent(R.id.notification_silent_button, receiverPendingIntent);

                bigView.setViewVisibility(R.id.notification_silent_button, View.VISIBLE);
                showProfileTray = true;
            } else {
                bigView.setViewVisibility(R.id.notification_silent_button, View.GONE);
            }

            // The personal profile is gated by isPersonalProfileEnabled rather than a raw boolean
            // preference key like the other four.
            if(AppSettings.getInstance().isPersonalProfileEnabled()) {
                bigView.setInt(R.id.notification_personal_button, "setBackgroundResource", ProfileManager.getProfileThumb(MivoRoApp.getAppContext().getString(R.string.profile_personal)));

                bigView.setInt(R.id.notification_personal_button, "setColorFilter", ProfileManager.getProfileTextColor(MivoRoApp.getAppContext().getString(R.string.profile_personal)));

                Intent setProfilePersonal = new Intent(MivoRoApp.getAppContext(), ProfileNotificationActionService.class);
                setProfilePersonal.setAction("com.welviro.intent.SET_PROFILE_PERSONAL");
                PendingIntent receiverPendingIntent = PendingIntent.getService(MivoRoApp.getAppContext(), 0, setProfilePersonal, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT);
                bigView.setOnClickPendingIntent(R.id.notification_personal_button, receiverPendingIntent);

                bigView.setViewVisibility(R.id.notification_personal_button, View.VISIBLE);
                showProfileTray = true;
            } else {
                bigView.setViewVisibility(R.id.notification_personal_button, View.GONE);
            }

            // Shows or hides the whole tray container based on whether any single button was
            // shown.
            if(showProfileTray) {
                bigView.setViewVisibility(R.id.notification_profile_control_layout, View.VISIBLE);
            } else {
                bigView.setViewVisibility(R.id.notification_profile_control_layout, View.GONE);
            }
        } else {
            // With profile control off, Do Not Disturb on, or switch notifications disabled, no
            // buttons are configured and the tray stays hidden.
            bigView.setViewVisibility(R.id.notification_profile_control_layout, View.GONE);
        }

        // The small icon comes from ProfileManager.getProfileIconRes rather than the app logo.
        NotificationCompat.Builder builder = notificationHelper.buildNotification(
                notificationTitle,
                notificationText,
                ProfileManager.getProfileIconRes()
        );

        Intent notificationIntent = new Intent(MivoRoApp.getAppContext(), VolumeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing VolumeActivity to the front and delivers
        // the intent to it, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with only FLAG_IMMUTABLE reuses any matching existing PendingIntent
        // unchanged.
        PendingIntent intent = PendingIntent.getActivity(MivoRoApp.getAppContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // DecoratedCustomViewStyle wraps the custom views in the system header, with icon, app
        // name and time.
        builder.setCustomContentView(custView)
                .setCustomBigContentView(bigView)
                .setContentIntent(intent)
                .setShowWhen(true)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        // setStyle keeps only the last style given, so with bigTextStyle set the decorated
        // custom-view style above is replaced.
        if (bigTextStyle) {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(notificationText));
        }

        // When the second flag is true, this post makes no sound or vibration even on the alerting
        // channel.
        builder.setSilent(manualProfileSwitch.second);

        // The default is auto-cancel. The ongoing branch takes FLAG_ONGOING_EVENT from Android 13
        // and FLAG_NO_CLEAR before, without auto-cancel.
        int notificationFlag = android.app.Notification.FLAG_AUTO_CANCEL;

        // With persistence on, an SDK of 33 or higher yields FLAG_ONGOING_EVENT, while SDK 30
        // yields FLAG_NO_CLEAR, which keeps the notification through the shade's clear-all.
        if(AppSettings.getInstance().isPersistNotificationEnabled()) {
            notificationFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ? Notification.FLAG_ONGOING_EVENT
                    : Notification.FLAG_NO_CLEAR;

            // Reverses the setShowWhen(true) set just above.
            builder.setShowWhen(false);
        }

        // Id 10 is shared with the cancel at the top of this method and with
        // removePersistNotification.
        notificationHelper.postNotification(builder, 10, notificationFlag);
    }

    public static void removeConfigNotification() {
        // Cancels only id 12; a notification posted under id 11 stays.
        NotificationHelper.getInstance().notificationManager.cancel(12);
    }

    public static void removePersistNotification() {
        AppLog.debug("MivoRoApp", TAG, "removePersistNotification", "");
        // Removes the profile notification whether or not it was posted as persistent.
        NotificationHelper.getInstance().notificationManager.cancel(10);
    }
}
