/*
 * Reads and writes up to five sound rules kept in AppSettings, one slot per number 1 to 5, under
 * keys such as key_rule_3_enabled, key_rule_3_type, key_rule_3_profile and key_rule_3_value. Each
 * getter builds SoundRule objects from those keys and then calls the SoundRule conversion and
 * check methods. The filtered getters read the deciding key first and load the remaining keys only
 * for matching slots. shiftRules moves rows from the Room rule table into the same keys and then
 * empties the table.
 */
package app.rules;

import android.database.sqlite.SQLiteException;

import com.welviro.slnksoundstage.common.MivoRoApp;
import com.welviro.slnksoundstage.room.AppDatabase;

import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import rule.SoundRule;

public class RuleManager {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();


    /**
     * Loops over all five slots and writes only the _enabled flag of slots whose stored profile
     * matches ignoring case; profile Music matches a slot storing music.
     */
    public static void setRulesEnabledForProfile(String profile, boolean toSet){
        AppLog.debug("MivoRoApp", TAG,"changeRulesStateForProfile","Profile - "+profile);
        AppSettings appSettings = AppSettings.getInstance();
        int numOfRules = 5;
        for(int i=1; i <= numOfRules;i++) {
            String key = "key_rule_" + i;
            String ruleProfile = appSettings.getString(key + "_profile");
            if(ruleProfile.equalsIgnoreCase(profile))
                appSettings.putBoolean(key + "_enabled", toSet);
        }
    }

    /**
     * Builds on getRulesByType, so only slots of the requested type are loaded before the enabled
     * filter is applied.
     */
    public static List<SoundRule> getEnabledRulesByType(int type){
        List<SoundRule> allRules = getRulesByType(type);
        List<SoundRule> enabledRules = new ArrayList<>();
        for(var rule : allRules){
            if(rule.enabled)
                enabledRules.add(rule);
        }
        return enabledRules;
    }

    /**
     * The key is used as given, so callers pass a full slot key such as key_rule_2; position is
     * not set here.
     */
    public static SoundRule getRule(String ruleKey){
        AppLog.debug("MivoRoApp", TAG, "getRule", "Key - "+ruleKey);

        AppSettings appSettings = AppSettings.getInstance();
        SoundRule rule = new SoundRule();

        rule.key = ruleKey;
        rule.enabled = appSettings.getBoolean(rule.key + "_enabled");
        // Fetching the type from stored string value.
        rule.strRuleType = appSettings.getString(rule.key + "_type");
        rule.setRuleTypeFromName();
        rule.switchToProfile = appSettings.getString(rule.key + "_profile");
        rule.setProfileFromName();
        rule.ruleVal = appSettings.getString(rule.key + "_value");
        // Runs last, after every stored string has been loaded into the rule.
        rule.validateRuleValue();

        return rule;
    }

    public static List<SoundRule> getAllRules() {
        AppLog.debug("MivoRoApp", TAG, "getRules", "");

        List<SoundRule> ruleList = new ArrayList<>();
        AppSettings appSettings = AppSettings.getInstance();
        // Always returns five rules, one per slot in slot order, each with position equal to its
        // slot number.
        for(int i = 1; i <= 5; i++){
            SoundRule rule = new SoundRule();
            rule.position = i;
            rule.key = "key_rule_" + i;
            rule.enabled = appSettings.getBoolean(rule.key + "_enabled");
            // Fetching the type from stored string value.
            rule.strRuleType = appSettings.getString(rule.key + "_type");
            rule.setRuleTypeFromName();
            rule.switchToProfile = appSettings.getString(rule.key + "_profile");
            rule.setProfileFromName();
            rule.ruleVal = appSettings.getString(rule.key + "_value");
            rule.validateRuleValue();
            ruleList.add(rule);
        }
        return ruleList;
    }

    public static List<SoundRule> getRulesByType(int ruleType) {
        AppLog.debug("MivoRoApp", TAG, "getRules", "ruleType - "+ruleType);

        List<SoundRule> ruleList = new ArrayList<>();
        AppSettings appSettings = AppSettings.getInstance();
        // Each slot's _type key is always read, but its other keys are read only when the
        // converted type equals the argument.
        for(int i = 1; i <= 5; i++){
            SoundRule rule = new SoundRule();
            rule.key = "key_rule_" + i;
            // Fetching the type from stored string value.
            rule.strRuleType = appSettings.getString(rule.key + "_type");
            rule.setRuleTypeFromName();
            // Compares the int ruleType left by setRuleTypeFromName, not the stored type string.
            if (rule.ruleType == ruleType) {
                rule.position = i;
                rule.enabled = appSettings.getBoolean(rule.key + "_enabled");
                rule.switchToProfile = appSettings.getString(rule.key + "_profile");
                rule.setProfileFromName();
                rule.ruleVal = appSettings.getString(rule.key + "_value");
                rule.validateRuleValue();
                ruleList.add(rule);
            }
        }
        return ruleList;
    }

    public static List<SoundRule> getRulesByProfile(String profileName) {
        AppLog.debug("MivoRoApp", TAG, "getRulesByProfile", "Profile - "+profileName);

        List<SoundRule> ruleList = new ArrayList<>();
        AppSettings appSettings = AppSettings.getInstance();
        for(int i = 1; i <= 5; i++){
            SoundRule rule = new SoundRule();
            rule.key = "key_rule_" + i;
            rule.switchToProfile = appSettings.getString(rule.key + "_profile");
            // Profile names match ignoring case, as in setRulesEnabledForProfile.
            if(rule.switchToProfile.equalsIgnoreCase(profileName)) {
                rule.position = i;
                rule.enabled = appSettings.getBoolean(rule.key + "_enabled");
                rule.setProfileFromName();
                // Fetching the type from stored string value.
                rule.strRuleType = appSettings.getString(rule.key + "_type");
                rule.setRuleTypeFromName();
                rule.ruleVal = appSettings.getString(rule.key + "_value");
                rule.validateRuleValue();
                ruleList.add(rule);
            }
        }
        return ruleList;
    }

    public static List<SoundRule> getRulesByProfileTypeAndState(String profileName, boolean isEnabled, int ruleType){
        AppLog.debug("MivoRoApp", TAG, "getRulesByProfile", "Profile - "+profileName + ", ruleType - "+ruleType);

        List<SoundRule> ruleList = new ArrayList<>();
        AppSettings appSettings = AppSettings.getInstance();
        for(int i = 1; i <= 5; i++){
            SoundRule rule = new SoundRule();
            rule.key = "key_rule_" + i;
            rule.switchToProfile = appSettings.getString(rule.key + "_profile");
            rule.strRuleType = appSettings.getString(rule.key + "_type");
            rule.setRuleTypeFromName();
            rule.enabled = appSettings.getBoolean(rule.key + "_enabled");
            // All three conditions must hold; a disabled rule for profile Music is skipped when
            // isEnabled is true.
            if(rule.enabled == isEnabled && rule.switchToProfile.equalsIgnoreCase(profileName) && rule.ruleType == ruleType) {
                rule.position = i;
                rule.setProfileFromName();
                rule.ruleVal = appSettings.getString(rule.key + "_value");
                rule.validateRuleValue();
                ruleList.add(rule);
            }
        }
        return ruleList;
    }

    /**
     * Moves the rules stored in the database into the settings and then clears the rule table.
     */
    public static  void shiftRules(){

        // Only SQLiteException is caught; a database error is logged and the method returns
        // without rethrowing.
        try {
            // Checking the count first means an empty table skips both the read and the delete.
            boolean hasStoredRules = countRules() > 0;
            AppLog.info("MivoRoApp", TAG, "shiftRules", "Shift rules - " + hasStoredRules);

            if (hasStoredRules) {
                for (RuleEntity rule : AppDatabase.getInstance(MivoRoApp.getAppContext()).getRuleDao().getAll()) {
                    AppLog.info("MivoRoApp", TAG,"shiftRules","Shifting Rule - "+rule);
                    writeRuleToPrefs(rule);

                }
                // The table is cleared only after every rule has been written; a SQLiteException
                // before this point leaves the rows for a later call.
                AppDatabase.getInstance(MivoRoApp.getAppContext()).getRuleDao().deleteAll();
            }
        }catch (SQLiteException e){
            AppLog.error("MivoRoApp", TAG, "shiftRules", "Error in accessing Database: "+e.getMessage());
        }
    }

    /**
     * Stores only enabled, type, profile and value, dropping title, summary, position and the
     * other columns. The entity key becomes the prefix, so only keys key_rule_1 to key_rule_5 can
     * be read back by the getters.
     */
    public static void writeRuleToPrefs(RuleEntity rule){
            AppSettings appSettings = AppSettings.getInstance();
            appSettings.putBoolean(rule.key + "_enabled", rule.enabled);
            appSettings.putString(rule.key + "_type", rule.strRuleType);
            appSettings.putString(rule.key + "_profile", rule.switchToProfile);
            appSettings.putString(rule.key + "_value", rule.ruleVal);
    }

    /**
     * Writes the same four keys as writeRuleToPrefs, but from a SoundRule; rule.key selects the
     * slot.
     */
    public static void updateRule(SoundRule rule){
        AppLog.debug("MivoRoApp", TAG, "updateRule", "Rule - "+rule);

        AppSettings appSettings = AppSettings.getInstance();
        appSettings.putBoolean(rule.key + "_enabled", rule.enabled);
        appSettings.putString(rule.key + "_type", rule.strRuleType);
        appSettings.putString(rule.key  + "_profile", rule.switchToProfile);
        appSettings.putString(rule.key + "_value", rule.ruleVal);
    }

    /**
     * Counts rows in the database table, not rules held in settings.
     */
    public static int countRules(){
        return AppDatabase.getInstance(MivoRoApp.getAppContext()).getRuleDao().count();
    }
}
