/*
 * Builds an intent aimed at the settings activity, resolving its class by name, restricting it to
 * one package and setting the clear-top flag.
 */
package settings;

import android.content.Context;
import android.content.Intent;

import com.cisco.soundstage.settings.SettingActivity;

public class SettingsIntent extends Intent
{
    @SuppressWarnings("unchecked")
    public SettingsIntent(Context context)
    {
        Class<SettingActivity> settingActivityClass = null;
        try
        {
            // If the lookup fails, settingActivityClass stays null and the intent gets no component.
            settingActivityClass = (Class<SettingActivity>) Class.forName(SettingActivity.class.getName());
        }
        catch(ClassNotFoundException e)
        {
            // The exception is only printed, so construction still finishes.
            e.printStackTrace();
        }

        if(settingActivityClass != null)
        {
            this.setClass(context, settingActivityClass);
        }

        setPackage("com.cisco.soundstage");
        // setFlags replaces any flags set earlier, leaving only clear-top.
        setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
