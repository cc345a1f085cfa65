package app.mivoro;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.MivoRoApp;

import app.soundprofile.StreamVolumes;

/**
 * Builds preference keys from parts joined by "_", mostly prefixed with the lowercased current
 * profile. With profile "Loud" and stream name "ring", levelKeyWithMax gives "loud_ring_" plus
 * the max label. toLowerCase() follows the default locale, so the prefix can change with it.
 */
public class StreamKeys {

    /**
     * Both labels are read once, when the class loads, so the app context must exist before first
     * use. Keys keep these labels for the life of the process.
     */
    private static final String minLabel = MivoRoApp.getAppContext().getString(R.string.min);
    private static final String maxLabel = MivoRoApp.getAppContext().getString(R.string.max);

    public static String keyWithMin(String streamName) {
        return AppSettings.getInstance().getCurrentProfile().toLowerCase() + "_"+ streamName +"_"+ minLabel;
    }

    public static String keyWithMax(String streamName) {
        return AppSettings.getInstance().getCurrentProfile().toLowerCase() + "_"+ streamName +"_"+ maxLabel;
    }

    public static String alarmStreamKey() {
        return AppSettings.getInstance().getCurrentProfile().toLowerCase()+"_"+MivoRoApp.getAppContext().getString(R.string.stream_alarm);
    }

    public static String batteryLifeStreamKey() {
        return AppSettings.getInstance().getCurrentProfile().toLowerCase()+"_"+MivoRoApp.getAppContext().getString(R.string.stream_batt_life);
    }

    public static String mediaStreamKey() {
        return AppSettings.getInstance().getCurrentProfile().toLowerCase()+"_"+MivoRoApp.getAppContext().getString(R.string.stream_media);
    }

    public static String streamKeyForLevel(int streamType) {
        return AppSettings.getInstance().getCurrentProfile().toLowerCase() + "_"+ StreamVolumes.getStreamName(streamType);
    }

    public static String prefixedKey(String key) {
        return AppSettings.getInstance().getCurrentProfile().toLowerCase() + "_"+ key;
    }

    public static String pttStreamKey() {
        return AppSettings.getInstance().getCurrentProfile().toLowerCase()+"_"+MivoRoApp.getAppContext().getString(R.string.stream_ptt);
    }

    public static String ringerStreamKey() {
        return AppSettings.getInstance().getCurrentProfile().toLowerCase()+"_"+MivoRoApp.getAppContext().getString(R.string.stream_ringer);
    }

    public static String levelKeyWithMax(int streamType) {
        return AppSettings.getInstance().getCurrentProfile().toLowerCase()+"_"+StreamVolumes.getStreamName(streamType)+"_"+maxLabel;
    }

    /**
     * prefix replaces the profile prefix as given, with no lowercasing.
     */
    public static String levelKeyWithMaxSuffix(int streamType, String prefix) {
        return prefix + "_"+StreamVolumes.getStreamName(streamType)+"_"+maxLabel;
    }

    public static String levelKeyWithMin(int streamType) {
        return AppSettings.getInstance().getCurrentProfile().toLowerCase()+"_"+StreamVolumes.getStreamName(streamType)+"_"+minLabel;
    }

    /**
     * Same shape as levelKeyWithMin, with the caller's prefix instead of the current profile.
     */
    public static String levelKeyWithMinSuffix(int streamType, String prefix) {
        return prefix +"_"+StreamVolumes.getStreamName(streamType)+"_"+minLabel;
    }

    public static String webApiStreamKey() {
        return AppSettings.getInstance().getCurrentProfile().toLowerCase()+"_"+MivoRoApp.getAppContext().getString(R.string.stream_web_api);
    }

    /**
     * The with* helpers add no profile prefix; the key stays first and the stream or label is
     * appended.
     */
    public static String withAlarmStream(String key) {
        return key+"_"+MivoRoApp.getAppContext().getString(R.string.stream_alarm);
    }

    public static String withMax(String key) {
        return key+"_"+maxLabel;
    }

    public static String withMin(String key) {
        return key+"_"+minLabel;
    }

    public static String withMediaStream(String key) {
        return key+"_"+MivoRoApp.getAppContext().getString(R.string.stream_media);
    }

    public static String withRingerStream(String key) {
        return key+"_"+MivoRoApp.getAppContext().getString(R.string.stream_ringer)  ;
    }
}
