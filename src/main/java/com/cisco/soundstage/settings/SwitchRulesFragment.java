/*
 * Preference screen that lists the saved rules from RuleManager, each shown by an
 * AddRuleDialogPreference declared in the XML resource. onCreate loads the resource before
 * showSavedRules, because each rule is bound to the preference whose key equals rule.key. When the
 * dialog reports a change, the rule is saved through RuleManager and the preference's title and
 * summary are refreshed.
 */
package com.cisco.soundstage.settings;

import android.os.Bundle;

import com.cisco.soundstage.R;

import java.lang.invoke.MethodHandles;
import java.util.List;

import base.PreferenceFragmentBase;
import rule.SoundRule;
import app.rules.RuleManager;
import app.mivoro.AppLog;

public class SwitchRulesFragment extends PreferenceFragmentBase {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_profiles_switch_rules);

        showSavedRules();
    }

    @Override
    public void onPreferenceChange(String key, Object newValue) {
        AppLog.debug("MivoRoApp", TAG, "onPreferenceChange", "key - " + key + ", value - " + newValue);
    }


    private void showSavedRules() {

        List<SoundRule> rules = RuleManager.getAllRules();
        AppLog.debug("MivoRoApp", TAG, "displaySavedRules", "ruleCount - " + rules.size());

        for (SoundRule rule : rules) {
            AppLog.debug("MivoRoApp", TAG, "displaySavedRules", "Rule - \n " + rule);
            initPreference(rule);
        }
    }

    private void initPreference(SoundRule rule) {
        AppLog.fixMeDebug("MivoRoApp", "initPreference: rule: " + rule);

        // Every saved rule's key must match a preference in the loaded XML; otherwise
        // findPreference yields null and setRule throws.
        final AddRuleDialogPreference preference = getPreferenceScreen().findPreference(rule.key);
        preference.setRule(rule);
        rule.refreshSummary();

        preference.setListener(new AddRuleDialogPreference.RuleListener() {
            @Override
            public void onRuleChanged(SoundRule rule) {
                AppLog.debug("MivoRoApp", TAG, "onRuleUpdated", "Rule - " + rule);
                // Persist first, then redraw the preference from the same rule object.
                RuleManager.updateRule(rule);
                updatePreference(rule);
            }

            @Override
            public void onRuleDismissed(AddRuleDialogPreference pref) {
                AppLog.debug("MivoRoApp", TAG, "onRuleCancel", "Rule - " + rule);
            }
        });
    }

    private void updatePreference(SoundRule rule) {

        AppLog.debug("MivoRoApp", TAG, "updatePreference", "EntityRule - \n" + rule);

        final AddRuleDialogPreference preference = getPreferenceScreen().findPreference(rule.key);
        preference.setRule(rule);
        // Rules at position 1 keep their existing title; any other position gets the formatted
        // time as title, while the summary is updated for every rule.
        if (rule.position != 1) {
            preference.setTitleText(rule.getFormattedTime());
        }
        preference.setSummaryText(rule.summary);
    }
}
