package rule;

import android.content.res.Resources;
import android.text.TextUtils;

import app.soundprofile.AppUtils;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.MivoRoApp;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;

import app.mivoro.AppLog;

/**
 * Generic rule class to hold rule
 */
public class SoundRule implements Serializable
{
    /**
     * Resolves to "SoundRule" without hard-coding the class name.
     */
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    // Title of the rule
    public String title;
    // Unique key
    public String key;
    // Summary of the rule
    public String summary;
    // Position in the list
    public int position;

    // Enabled/disabled
    public boolean enabled;
    // Change Flag
    public int changeFlag = 0;
    // Rule of which type (charging or time)
    public String strRuleType;
    // Rule Value if time
    public String ruleVal;
    // Profile name to be switched to when rule triggers
    public String switchToProfile;

    /**
     * 1 means "Time" and 0 means "Charging", as set by setRuleTypeFromName.
     */
    public int ruleType;
    /**
     * 0–4 are the built-in profiles, and any other value means a custom profile named by
     * switchToProfile.
     */
    public int switchToProfilePosition;

    public SoundRule()
    {
    }

    /**
     * Refresh summary section of the sound profile object
     */
    public void refreshSummary()
    {
        summary = getProfileName(true);
    }

    /**
     * Return the formatted time that the rule will trigger
     *
     * @return String date time
     */
    public String getFormattedTime()
    {
        String dateString = "";
        // A null strRuleType throws NullPointerException. A non-numeric ruleVal makes parseLong
        // throw, so call validateRuleValue first.
        switch(strRuleType)
        {
            case "Time":
                long epoch = Long.parseLong(ruleVal);
                dateString = AppUtils.formatTime(epoch);
                break;
            case "Charging":
            default:
                break;
        }
        return dateString;
    }

    /**
     * Return the profile name depending on the position.
     *
     * @param isTitle If the title form of the name is wanted
     * @return Profile name
     */
    public String getProfileName(boolean isTitle)
    {
        String strRet;
        Resources res = MivoRoApp.getAppContext().getResources();
        // Positions match setProfileFromName. Outside 0–4, switchToProfile is returned as is and
        // may be null.
        switch (switchToProfilePosition)
        {
            case 0:
                strRet = isTitle ? res.getString(R.string.profile_normal_title) : res.getString(R.string.profile_normal);
                break;
            case 1:
                strRet = isTitle ? res.getString(R.string.profile_loud_title) : res.getString(R.string.profile_loud);
                break;
            case 2:
                strRet = isTitle ? res.getString(R.string.profile_soft_title) : res.getString(R.string.profile_soft);
                break;
            case 3:
                strRet = isTitle ? res.getString(R.string.profile_silent_title) : res.getString(R.string.profile_silent);
                break;
            case 4:
                strRet = isTitle ? res.getString(R.string.profile_personal_title) : res.getString(R.string.profile_personal);
                break;
            default:
                strRet = switchToProfile;
        }
        return strRet;
    }

    /**
     * Set the correct internal rule type value depending on the name
     */
    public void setRuleTypeFromName()
    {
        // Unknown names leave ruleType unchanged. A null name throws NullPointerException.
        switch(strRuleType)
        {
            case "Time":
                ruleType = 1;
                break;
            case "Charging":
                ruleType = 0;
                break;
        }
    }

    /**
     * Set the profile position depending on the profile name
     */
    public void setProfileFromName()
    {
        // Unknown names keep the current position. A null name throws NullPointerException.
        switch(switchToProfile)
        {
            case "Normal":
                switchToProfilePosition = 0;
                break;
            case "Loud":
                switchToProfilePosition = 1;
                break;
            case "Soft":
                switchToProfilePosition = 2;
                break;
            case "Silent":
                switchToProfilePosition = 3;
                break;
            case "Personal":
                switchToProfilePosition = 4;
                break;
        }
    }

    /**
     * Make sure the rule value is in expected format
     */
    public void validateRuleValue()
    {
        // Null or empty values are left unchanged.
        if(TextUtils.isEmpty(ruleVal))
        {
            return;
        }
        else
        {
            try
            {
                Long.parseLong(ruleVal);
            }
            catch(NumberFormatException e)
            {
                AppLog.debug("MivoRoApp", logTag, "displayRuleValue", "Value was from SAM/EMM");
                // Non-numeric text is converted by parseTime and stored back as a decimal string,
                // so later parseLong calls succeed.
                ruleVal = "" + AppUtils.parseTime(ruleVal);
            }
        }
    }

    @Override
    public String toString()
    {
        return "Rule {, key='" + key + '\'' +
               ", title='" + title + '\'' +
               ", summary='" + summary + '\'' +
               ", position=" + position +
               ", switchToProfilePosition=" + switchToProfilePosition +
               ", switchToProfile='" + switchToProfile + '\'' +
               ", ruleType=" + ruleType +
               ", strRuleType='" + strRuleType + '\'' +
               ", ruleVal='" + ruleVal + '\'' +
               ", enabled=" + enabled +
               ", changeFlag=" + changeFlag +
               '}';
    }
}
