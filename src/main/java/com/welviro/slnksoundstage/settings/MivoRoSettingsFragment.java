/*
 * Builds the settings screen from an XML preference resource and routes clicks on its five profile
 * entries and two NFC entries to this fragment. It also binds each saved sound rule to a read-only
 * rule preference that already exists in that XML under the rule's key. A click on a profile entry
 * replaces this screen with a ProfileSettingsFragment inside the hosting SettingActivity, and the
 * NFC entries start activities. When any profile's enabled setting changes, refreshRules marks the
 * rules of every disabled profile as not enabled and redraws them through updatePreference. Every
 * rule lookup needs the XML loaded first, so onCreate inflates it before it calls addSavedRules.
 */
package com.welviro.slnksoundstage.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.cisco.soundstage.R;
import com.google.android.material.snackbar.Snackbar;
import com.welviro.slnksoundstage.common.MivoRoApp;
import com.welviro.slnksoundstage.nfc.NFCScannerActivity;
import com.welviro.slnksoundstage.nfc.writer.BeamActivity;

import java.util.List;

import base.BaseActivity;
import base.PreferenceFragmentBase;
import preferences.ProfileSettingsFragment;
import app.rules.RuleManager;
import app.soundprofile.AppUtils;
import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import rule.SoundRule;

public class MivoRoSettingsFragment extends PreferenceFragmentBase implements Preference.OnPreferenceClickListener {

    private static final String TAG = MivoRoSettingsFragment.class.getSimpleName();

    /**
     * Binds each rule returned by RuleManager.getAllRules to its preference, in list order; an
     * empty list leaves every rule preference with only what the XML gave it.
     */
    private void addSavedRules() {
        List<SoundRule> ruleList = RuleManager.getAllRules();
        AppLog.debug("MivoRoApp", TAG, "displaySavedRules", "ruleCount - " + ruleList.size() );
        for (SoundRule rule : ruleList) {
            AppLog.debug("MivoRoApp", TAG, "displaySavedRules", "Rule - \n " + rule);
            addRulePreference(rule);
        }
    }

    private void addRulePreference(final SoundRule rule) {
        // The XML must contain a preference whose key equals rule.key. If it does not,
        // findPreference returns null and the next call throws.
        final AddRuleDialogPreferenceReadOnly dialog = getPreferenceScreen().findPreference(rule.key);
        dialog.setRule(rule);
        // The title resource name is built from the rule's position: position 3 looks up the
        // string named pref_title_rule_3 in this package. getIdentifier returns 0 when no such
        // string exists, and getString(0) then throws Resources.NotFoundException.
        dialog.setTitle(getString(getResources().getIdentifier("pref_title_rule_" +
                rule.position, "string", getContext().getPackageName())));
        // The summary is recomputed before it is read, so the preference shows the rule's current
        // fields rather than a stale summary.
        rule.refreshSummary();
        dialog.setSummary(rule.summary);

        // A save persists the edited rule through RuleManager and then redraws its preference. A
        // cancel only logs the rule captured here, so neither the stored rule nor the preference
        // changes.
        dialog.setRuleListener(new AddRuleDialogPreferenceReadOnly.RuleDialogListener() {
            @Override
            public void onRuleSaved(SoundRule thisRule) {
                AppLog.debug("MivoRoApp", TAG, "onRuleUpdated", "Rule - " + thisRule);
                RuleManager.updateRule(thisRule);
                updatePreference(thisRule);
            }

            @Override
            public void onRuleCancelled(AddRuleDialogPreferenceReadOnly dialogPreference) {
                AppLog.debug("MivoRoApp", TAG, "onRuleCancel", "Rule - " + rule);
            }
        });
    }

    /**
     * Checks all five profiles independently. The personal profile is tested through
     * isPersonalProfileEnabled, and the other four through boolean settings looked up by key. For
     * each disabled profile, every rule in it gets enabled = false and is redrawn, but RuleManager
     * is never updated here. Rules of enabled profiles are left as they are, so turning a profile
     * back on does not re-enable its rules in this method.
     */
    private void refreshRules() {
        if (!AppSettings.getInstance().isPersonalProfileEnabled()) {
            List<SoundRule> ruleList = RuleManager.getRulesByProfile(getString(R.string.profile_personal));
            AppLog.debug("MivoRoApp", TAG, "refreshRules", "ruleCount - " + ruleList.size());
            for (SoundRule rule : ruleList) {
                AppLog.debug("MivoRoApp", TAG, "refreshRules", "Rule - \n " + rule);
                rule.enabled = false;
                updatePreference(rule);
            }
        }

        // The flag is read with a key string taken from the application context. A missing flag is
        // read as false, and the profile is then treated as disabled.
        if (!AppSettings.getInstance().getBoolean(MivoRoApp.getAppContext().
                getString(R.string.pref_key_profile_normal_enabled))) {
            List<SoundRule> ruleList = RuleManager.getRulesByProfile(getString(R.string.profile_normal));
            AppLog.debug("MivoRoApp", TAG, "refreshRules", "ruleCount - " + ruleList.size());
            for (SoundRule rule : ruleList) {
                AppLog.debug("MivoRoApp", TAG, "refreshRules", "Rule - \n " + rule);
                rule.enabled = false;
                updatePreference(rule);
            }
        }

        if (!AppSettings.getInstance().getBoolean(MivoRoApp.getAppContext().
                getString(R.string.pref_key_profile_loud_enabled))) {
            List<SoundRule> ruleList = RuleManager.getRulesByProfile(getString(R.string.profile_loud));
            AppLog.debug("MivoRoApp", TAG, "refreshRules", "ruleCount - " + ruleList.size());
            for (SoundRule rule : ruleList) {
                AppLog.debug("MivoRoApp", TAG, "refreshRules", "Rule - \n " + rule);
                rule.enabled = false;
                updatePreference(rule);
            }
        }
        
        if (!AppSettings.getInstance().getBoolean(MivoRoApp.getAppContext().
                getString(R.string.pref_key_profile_soft_enabled))) {
            List<SoundRule> ruleList = RuleManager.getRulesByProfile(getString(R.string.profile_soft));
            AppLog.debug("MivoRoApp", TAG, "refreshRules", "ruleCount - " + ruleList.size());
            for (SoundRule rule : ruleList) {
                AppLog.debug("MivoRoApp", TAG, "refreshRules", "Rule - \n " + rule);
                rule.enabled = false;
                updatePreference(rule);
            }
        }

        if (!AppSettings.getInstance().getBoolean(MivoRoApp.getAppContext().
                getString(R.string.pref_key_profile_silent_enabled))) {
            List<SoundRule> ruleList = RuleManager.getRulesByProfile(getString(R.string.profile_silent));
            AppLog.debug("MivoRoApp", TAG, "refreshRules", "ruleCount - " + ruleList.size());
            for (SoundRule rule : ruleList) {
                AppLog.debug("MivoRoApp", TAG, "refreshRules", "Rule - \n " + rule);
                rule.enabled = false;
                updatePreference(rule);
            }
        }

    }


    /**
     * Passes the clicked preference's key to the new fragment under "key_profile" so that it knows
     * which profile to edit.
     */
    private void showProfileSettings(Preference preference) {
        AppLog.debug("MivoRoApp", TAG, "showProfileSettings", "");

        final Fragment prefFragment = new ProfileSettingsFragment();
        final Bundle args = new Bundle();
        args.putString("key_profile", preference.getKey());
        prefFragment.setArguments(args);
        // addToBackStack lets Back pop the profile screen and return to this list.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.settings_toolbar_fragment_content, prefFragment).addToBackStack(null).commit();

        // change the text of the title
        final SettingActivity settingActivity = (SettingActivity) getActivity();
        settingActivity.showBackButton(true);
        settingActivity.setToolbarTitle(preference.getTitle().toString());
    }

    private void showSnackbar(String message) {
        // The snackbar is anchored to the preference list view, so it appears over this screen.
        Snackbar.make(getListView(), message, Snackbar.LENGTH_LONG).show();
    }

    private void launchActivity(Class<?> cls) {
        Intent intent = new Intent(getContext(), cls);
        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are finished and that instance receives the intent instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_auto_finish", false);
        startActivity(intent);

    }


    /**
     * Redraws a rule that is already bound. Unlike addRulePreference, it neither recomputes the
     * summary nor sets the title, and it shows the icon only while rule.enabled is true. It needs
     * the same matching key in the XML.
     */
    private void updatePreference(SoundRule rule) {
        AppLog.debug("MivoRoApp", TAG, "updatePreference", "EntityRule - \n" + rule);
        final AddRuleDialogPreferenceReadOnly dialog = getPreferenceScreen().findPreference(rule.key);
        dialog.setRule(rule);
        dialog.setSummary(rule.summary);
        dialog.setIconVisible(rule.enabled);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();
        if (key.equals(getString(R.string.pref_key_profile_normal)) ||
                key.equals(getString(R.string.pref_key_profile_loud)) ||
                key.equals(getString(R.string.pref_key_profile_silent)) ||
                key.equals(getString(R.string.pref_key_profile_soft)) ||
                key.equals(getString(R.string.pref_key_profile_personal))) {
            showProfileSettings(preference);
        }

        else if (key.equals(getString(R.string.pref_key_beam_nfc))) {

            // With beaming off, the user sees an explanation and BeamActivity is not started.
            if (!AppSettings.getInstance().isBeamingEnabled()) {
                showSnackbar(getString(R.string.info_beaming_disabled));
                return false;
            }
            launchActivity(BeamActivity.class);
        }

        else if (key.equals(getString(R.string.pref_key_scan_nfc))) {
            launchActivity(NFCScannerActivity.class);
        }

        return true;
    }

    @Override
    public void onPreferenceChange(String key, Object value) {
        AppLog.debug("MivoRoApp", TAG, "onPreferenceChange", "key - " + key + ", value - " + value );
        if (
                       key.equalsIgnoreCase(getString(R.string.pref_key_profile_normal_enabled))
                    || key.equalsIgnoreCase(getString(R.string.pref_key_profile_loud_enabled))
                    || key.equalsIgnoreCase(getString(R.string.pref_key_profile_soft_enabled))
                    || key.equalsIgnoreCase(getString(R.string.pref_key_profile_silent_enabled))
                    || key.equalsIgnoreCase(getString(R.string.pref_key_profile_personal_enabled)))
             {
            refreshRules();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This must come first, because every findPreference call below looks up entries that this
        // XML defines.
        addPreferencesFromResource(R.xml.settings_fragment);

        /* Set the listener for all the preferences */
        final BaseActivity activity = (BaseActivity) getActivity();
        // The sound stage switch is enabled only when all three checks pass. The host must be a
        // BaseActivity for the cast above to succeed.
        findPreference(getString(R.string.pref_key_sound_stage_enabled)).setEnabled(
                AppUtils.isVendorDevice() && activity.isUiEditable() && AppUtils.isSupported());
        // All seven clickable entries share this fragment as their listener, and onPreferenceClick
        // tells them apart by key.
        findPreference(getString(R.string.pref_key_profile_normal)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_key_profile_loud)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_key_profile_silent)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_key_profile_soft)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_key_profile_personal)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_key_scan_nfc)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_key_beam_nfc)).setOnPreferenceClickListener(this);

        /* Check and add all the saved rules */
        addSavedRules();
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
