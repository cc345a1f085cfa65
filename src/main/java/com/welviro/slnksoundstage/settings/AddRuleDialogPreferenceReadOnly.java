package com.welviro.slnksoundstage.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceViewHolder;

import app.soundprofile.AppUtils;
import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import com.cisco.soundstage.R;
import com.welviro.preferenceui.SlnkDialogPreference;
import rule.SoundRule;

import java.lang.invoke.MethodHandles;
import java.util.Calendar;

/**
 * Custom Dialog Preference, which lets us select a Rule Type and
 * associated value.
 * The Audio Profile to switch upon the Rule is also selected. The result
 * is returned as an entity through the listener
 */
public class AddRuleDialogPreferenceReadOnly extends SlnkDialogPreference {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * UI elements
     */
    private Spinner ruleSpinner;
    private Spinner profileSpinner;
    private Switch applySwitch;
    private TimePicker timePicker;
    private ImageView iconView;
    private SoundRule rule;

    public AddRuleDialogPreferenceReadOnly(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.add_rule_dialog_preference);
        setWidgetLayoutResource(R.layout.widget_add_rule_dialog_preference);
    }

    /**
     * Computes the final rule value depending upon the selected rule type.
     *
     * Currently, the only computation is required if the user selects an alarm time.
     * The change flag is set to added (1) for a new or newly enabled alarm, or to
     * modified (2) if the user changed the alarm time.
     */
    private void computeRuleValue(){

        AppLog.debug("MivoRoApp", TAG, "computeRuleValue", "");

        // Type 1 is the alarm rule, the same spinner position that shows the time picker.
        if(rule.ruleType == 1) {
            Calendar systemTime = Calendar.getInstance();
            // clear() resets every field, so the result is 1 Jan 1970 at the chosen hour and
            // minute in the default time zone. In UTC, 07:30 gives 27000000 ms.
            systemTime.clear();

            systemTime.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            systemTime.set(Calendar.MINUTE, timePicker.getMinute());

            // A new rule (empty value) or one being switched on counts as added (1), even if its
            // time also changed. Otherwise a different stored time counts as modified (2), and an
            // unchanged time leaves changeFlag as it was.
            if(TextUtils.isEmpty(rule.ruleVal) || isApplyToggledOn()) {
                rule.changeFlag = 1;
            } else if(!TextUtils.isEmpty(rule.ruleVal) && Long.parseLong(rule.ruleVal) != systemTime.getTimeInMillis()) {
                AppLog.debug("MivoRoApp", TAG, "computeRuleValue", "Alarm time changed by user");
                rule.changeFlag = 2;
            }
            // Written as millisecond text, the same form displayRuleValue parses.
            rule.ruleVal = systemTime.getTimeInMillis() + "";
        }

        AppLog.debug("MivoRoApp", TAG, "computeRuleValue", "Rule val - " + rule.ruleVal);
    }

    /**
     * Shows the alarm time of the rule in the time picker. A value that is not
     * given in milliseconds is converted first.
     */
    private void displayRuleValue(){
        if(rule.ruleType == 1) {
            try {
                // Parsed only to test the format. Any non-numeric value is replaced by the result
                // of AppUtils.parseTime.
                Long.parseLong(rule.ruleVal);
            } catch (NumberFormatException e) {
                AppLog.debug("MivoRoApp", TAG, "displayRuleValue", "Value was from SAM/EMM");
                rule.ruleVal = AppUtils.parseTime(rule.ruleVal) + "";
            }

            Calendar systemTime = Calendar.getInstance();
            systemTime.clear();
            systemTime.setTimeInMillis(Long.parseLong(rule.ruleVal));

            // Only the hour and minute are read back. The date part of the stored value plays no
            // role.
            timePicker.setHour(systemTime.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(systemTime.get(Calendar.MINUTE));
            timePicker.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show the time picker when Alarm type rule is selected
     *
     * @param position position of selected item
     */
    private void updateTimePickerVisibility(int position) {

        // Positions other than 0 and 1 leave the picker's visibility unchanged.
        switch (position) {

            case 0:
                // Hide time picker
                timePicker.setVisibility(View.GONE);
                break;

            case 1:
                // Show alarm time picker
                timePicker.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        iconView = holder.itemView.findViewById(R.id.iconSelection);
        // Reads rule.enabled, so setRule must be called before the preference is bound.
        setIconVisible(rule.enabled);
    }

    @Override
    public void onBindDialogView(View view) {

        AppLog.debug("MivoRoApp", TAG, "onBindDialogView", "");

        timePicker = view.findViewById(R.id.timePicker);

        profileSpinner = view.findViewById(R.id.selectProfile);
        ruleSpinner = view.findViewById(R.id.selectRule);

        // The rule type cannot be changed in this dialog
        ruleSpinner.setEnabled(false);
        // Also made non-clickable, so the spinner cannot be opened at all.
        ruleSpinner.setClickable(false);

        applySwitch = view.findViewById(R.id.applyRule);

        // Registered before the selection below, so selecting the stored type also sets the time
        // picker's visibility.
        ruleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateTimePickerVisibility(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ruleSpinner.setSelection(rule.ruleType);
        profileSpinner.setSelection(rule.switchToProfilePosition);

        // The switch starts from rule.enabled. isApplyToggledOn later compares the two, so
        // rule.enabled must not change while the dialog is open.
        applySwitch.setChecked(rule.enabled);

        displayRuleValue();

        timePicker.setIs24HourView(AppUtils.is24HourFormat());
    }

    @Override
    public void onShowDialog(DialogInterface dialogInterface) {

        AppLog.debug("MivoRoApp", TAG, "onShowDialog", "rule - " + rule);

        AlertDialog d = (AlertDialog) dialogInterface;

        Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);

        okButton.setText(R.string.lblSave);
        cancelButton.setText(R.string.lblCancel);

        // Listeners set directly on the buttons replace the dialog's automatic dismiss. That lets
        // a failed check on Save keep the dialog open.
        okButton.setOnClickListener(view -> onSaveClicked(dialogInterface, view));
        cancelButton.setOnClickListener(view -> onCancelClicked(dialogInterface, view));
    }

    @Override
    public void onPrepareDialog(Dialog dialog) {

    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

    }

    @Override
    public AlertDialog.Builder onPrepareDialogBuilder(AlertDialog.Builder builder) {
        return null;
    }

    private void onSaveClicked(DialogInterface dialogInterface, View view) {
        onPositiveButtonClicked(dialogInterface, AlertDialog.BUTTON_POSITIVE);
    }

    private void onCancelClicked(DialogInterface dialogInterface, View view) {
        onNegativeButtonClicked(dialogInterface, AlertDialog.BUTTON_NEGATIVE);
    }

    @Override
    public void onNegativeButtonClicked(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        // The listener must have been set through setRuleListener before either button is used.
        listener.onRuleCancelled(this);
    }

    @Override
    public void onPositiveButtonClicked(DialogInterface dialogInterface, int which) {

        // Prevent setting a rule to switch to Personal Profile if it is disabled
        String selectedProfile = (String) profileSpinner.getSelectedItem();
        // When this check fails, only a toast is shown. The dialog stays open and the rule is not
        // changed.
        if ((selectedProfile.equalsIgnoreCase(getContext().getString(R.string.profile_personal))
                || selectedProfile.equalsIgnoreCase(getContext().getString(R.string.profile_personal_title))
        ) && !AppSettings.getInstance().isPersonalProfileEnabled()) {
            showError(R.string.err_prof_personal_disabled);
        }

        else {
            // Must run before rule.enabled is overwritten below, because isApplyToggledOn compares
            // the old enabled value with the switch.
            computeRuleValue();

            rule.ruleType = ruleSpinner.getSelectedItemPosition();
            rule.switchToProfilePosition = profileSpinner.getSelectedItemPosition();
            rule.strRuleType = (String) ruleSpinner.getSelectedItem();
            rule.switchToProfile = (String) profileSpinner.getSelectedItem();
            rule.switchToProfile = rule.getProfileName(false);

            rule.enabled = applySwitch.isChecked();

            rule.refreshSummary();

            AppLog.debug("MivoRoApp", TAG, "onPositiveButtonClicked", "Saving rule - " + rule);

            // The dialog is closed before the listener receives the saved rule.
            dialogInterface.cancel();

            listener.onRuleSaved(rule);
        }
    }

    /**
     * Show the icon next to the rule summary if the rule is enabled
     *
     * @param show whether the icon is shown
     */
    public void setIconVisible(boolean show) {

        // iconView is null until onBindViewHolder runs, so earlier calls have no effect.
        if(iconView != null) {
            iconView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Check if the apply toggle switch is being toggled ON by the user
     */
    private boolean isApplyToggledOn() {
        // True only for a rule that was disabled when the dialog opened and whose switch is now
        // on.
        return (!rule.enabled && applySwitch.isChecked());
    }

    private void showError(int stringId) {
        Toast.makeText(getContext(), stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Listener for the associated fragment to gets callbacks upon
     * user action
     */
    interface RuleDialogListener{

        void onRuleSaved(SoundRule rule);

        void onRuleCancelled(AddRuleDialogPreferenceReadOnly preferenceReadOnly);
    }

    /**
     * Associated listener
     */
    private RuleDialogListener listener;

    /**
     * Set the listener for the associated preference
     */
    public void setRuleListener(RuleDialogListener listener) {
        this.listener = listener;
    }

    /**
     * If an existing rule is being modified, the caller can set that object here
     */
    public void setRule(SoundRule rule) {
        this.rule = rule;
    }
}
