/*
 * Shows one sound rule as a settings row with an enable switch, and opens a dialog to edit the
 * rule's time and target profile. The owning screen must call setRule and setListener before the
 * row is bound or the dialog is used, because the bind, dialog and switch handlers all read rule
 * and call listener. Binding the row fills icon, title, summary and switch from the rule; opening
 * the dialog binds its views, fills them in displayRuleValue, and onShowDialog wires Save and
 * Cancel. Save writes the picked time and profile back into the same SoundRule object and reports
 * it through onRuleChanged, while Cancel reports through onRuleDismissed.
 */
package com.cisco.soundstage.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceViewHolder;

import base.BaseActivity;
import com.cisco.soundstage.R;
import com.welviro.preferenceui.SlnkDialogPreference;
import com.welviro.preferenceui.views.SlnkImageView;
import com.welviro.preferenceui.views.SlnkTextView;
import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import rule.SoundRule;
import app.soundprofile.AppUtils;

import java.lang.invoke.MethodHandles;
import java.util.Calendar;

/**
 * {@link androidx.preference.Preference} dialog preference displaying add rule switch list.
 * This preference is displayed as a list of rules with a switch indicating if the rule is enabled.
 */
public class AddRuleDialogPreference extends SlnkDialogPreference {

    /**
     * Simple name of this class, found through the method handle lookup, used as the tag of every
     * log call here.
     */
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Row switch, found again on each row bind; isEnablingRule reads it during Save, so Save
     * expects the row to have been bound.
     */
    private Switch ruleSwitch;
    /**
     * The dialog views below are found in onBindDialogView and stay null until a dialog has been
     * bound; onShowDialog and the Save path use them.
     */
    private Spinner profileSpinner;
    private TimePicker timePicker;
    /**
     * Row text views, found in onBindViewHolder; setSummaryText and setTitleText write to them
     * directly.
     */
    private SlnkTextView summaryText;
    private SlnkTextView titleText;
    private SlnkTextView whenText;
    private SlnkTextView selectRuleText;
    private SlnkTextView titleTextView;
    /**
     * Edited in place: the switch handler, Save and displayRuleValue all change this one object,
     * which the listener then receives.
     */
    private SoundRule rule;
    private SlnkImageView iconView;
    private RuleListener listener;
    /**
     * Set on each row bind from the rule's position.
     */
    private int iconResId;

    /**
     * Interface to receive action from this preference.
     */
    interface RuleListener {
        /**
         * Called when a rule is switched or saved.
         *
         * @param rule the {@link SoundRule} that has changed.
         */
        void onRuleChanged(SoundRule rule);

        /**
         * Called when the dialog is cancelled.
         *
         * @param pref the {@link AddRuleDialogPreference} whose dialog was cancelled.
         */
        void onRuleDismissed(AddRuleDialogPreference pref);
    }

    /**
     * The dialog body and the row's switch widget come from two layouts, so their views are found
     * in different bind calls.
     */
    public AddRuleDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.add_rule_dialog_preference_layout);
        setWidgetLayoutResource(R.layout.widget_add_rule_switch_dialog_preference);
    }

    /**
     * Only time rules (type 1) get a new value. The picked hour and minute are set on a cleared
     * calendar, so the date part is the epoch day, and the epoch milliseconds are stored as a
     * decimal string. In a UTC zone, 08:30 gives 8 × 3600000 + 30 × 60000 = 30600000.
     */
    private void computeRuleValue() {

        AppLog.debug("MivoRoApp", logTag, "computeRuleValue", "");
        if (rule.ruleType == 1) {

            Calendar c = Calendar.getInstance();
            c.clear();

            c.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            c.set(Calendar.MINUTE, timePicker.getMinute());
            // This reads the old ruleVal, so it must run before the assignment below overwrites it. The flag
            // is 1 when there was no value or the row switch is being turned on, 2 when the stored
            // time differs from the picked one, and left as is when they match.
            if (TextUtils.isEmpty(rule.ruleVal) || isEnablingRule()) {
                rule.changeFlag = 1;
            } else if (!TextUtils.isEmpty(rule.ruleVal) && (Long.parseLong(rule.ruleVal) != c.getTimeInMillis())) {
                AppLog.debug("MivoRoApp", logTag, "computeRuleValue", "Alarm time changed by user");
                rule.changeFlag = 2;
            }
            // Kept as a plain number string so displayRuleValue can read it back with
            // Long.parseLong.
            rule.ruleVal = "" + c.getTimeInMillis();
        }

        AppLog.debug("MivoRoApp", logTag, "computeRuleValue", "Rule val - " + rule.ruleVal);
    }

    /**
     * Fills the dialog views from the rule's current value. Rule types other than 0 and 1 match no
     * case and leave the views as the layout set them.
     */
    private void displayRuleValue() {

        switch (rule.ruleType) {
            case 1:
                try {
                    // This parse is only a check and its result is dropped. A value that is not a
                    // plain number is converted with AppUtils.parseTime and written back into the
                    // rule as a decimal string, so the parse below and later reads see digits.
                    Long.parseLong(rule.ruleVal);
                } catch (NumberFormatException e) {
                    AppLog.debug("MivoRoApp", logTag, "displayRuleValue", "Value was from SAM/EMM");
                    rule.ruleVal = "" + AppUtils.parseTime(rule.ruleVal);
                }
                Calendar c = Calendar.getInstance();
                c.clear();
                // Hour and minute are read in the default time zone, which is the zone
                // computeRuleValue used, so a saved time comes back unchanged in the picker.
                c.setTimeInMillis(Long.parseLong(rule.ruleVal));
                timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(c.get(Calendar.MINUTE));
                whenText.setText(getContext().getString(R.string.lbl_time));
                break;
            // Type 0 has no time to edit: its label is greyed and every touch on it is consumed,
            // so it does not react.
            case 0:
                whenText.setText(getContext().getString(R.string.lbl_when));
                selectRuleText.setTextColor(ContextCompat.getColor(getContext(), R.color.welviro_light_grey));
                selectRuleText.setOnTouchListener((view, motionEvent) -> consumeTouch(view, motionEvent));
                break;

        }
    }

    /**
     * Applies the switch at once and reports it to the listener, with no dialog involved.
     */
    private void onRuleSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        rule.enabled = isChecked;
        listener.onRuleChanged(rule);
    }

    /**
     * Hooked to the select label in onShowDialog; for time rules it flips the picker between shown
     * and gone, and for other types it does nothing.
     */
    private void toggleTimePicker(View view) {
        if(rule.ruleType == 1) {
            if (timePicker.getVisibility() == View.VISIBLE) {
                timePicker.setVisibility(View.GONE);
            } else {
                timePicker.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads rule, so setRule must come before the first bind. The row views found here are kept in
     * fields that later calls write to.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        ruleSwitch = holder.itemView.findViewById(R.id.applyRule);

        titleText = holder.itemView.findViewById(R.id.title);

        iconView = holder.itemView.findViewById(R.id.icon);
        // Position 1 gets the charging icon and label; every other position gets the time icon
        // with the formatted time as its title.
        if(rule.position == 1) {
            iconResId = R.drawable.ic_rule_charging;
            iconView.setImageDrawable(getContext().getDrawable(iconResId));
            titleText.setText(getContext().getString(R.string.lbl_charging));
        } else {
            iconResId = R.drawable.ic_rule_time;
            iconView.setImageDrawable(getContext().getDrawable(iconResId));
            titleText.setText(rule.getFormattedTime());
        }
        titleText.setTypeface(null, Typeface.BOLD);
        summaryText = holder.itemView.findViewById(R.id.summary);
        summaryText.setText(rule.summary);
        // Spoken labels are chosen by rule.key, not by position.
        applyContentDescriptions(rule.key, ruleSwitch, titleText, summaryText);

        // The stored state is applied before this preference's listener is attached, and with the
        // listener of an earlier bind of this row removed, so the bind step reports nothing.
        ruleSwitch.setOnCheckedChangeListener(null);
        ruleSwitch.setChecked(rule.enabled);

        ruleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onRuleSwitchChanged(buttonView, isChecked);
        });
        // The cast needs this preference to be hosted by a BaseActivity; the switch is disabled
        // whenever that activity says the UI is not editable.
        BaseActivity activity = (BaseActivity) getContext();
        ruleSwitch.setEnabled(activity.isUiEditable());
        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);


    }

    /**
     * The spinner is set from the stored position before displayRuleValue fills the time or label,
     * so the dialog opens showing the saved values.
     */
    @Override
    public void onBindDialogView(View view) {

        AppLog.debug("MivoRoApp", logTag, "onBindDialogView", "");
        selectRuleText = view.findViewById(R.id.tvSelectRule);
        whenText = view.findViewById(R.id.tvWhen);
        timePicker = view.findViewById(R.id.timePicker);
        profileSpinner = view.findViewById(R.id.selectProfile);
        profileSpinner.setSelection(rule.switchToProfilePosition);
        titleTextView = view.findViewById(R.id.title);

        displayRuleValue();

        // The picker follows the 12 or 24 hour format that AppUtils reports.
        timePicker.setIs24HourView(AppUtils.is24HourFormat());
    }

    @Override
    public AlertDialog.Builder onPrepareDialogBuilder(AlertDialog.Builder builder) {
        return null; // don't modify builder.
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Nothing to do here; the button handlers cancel the dialog.
    }

    @Override
    public void onDialogCreated(Dialog dialog) {
        // Intentionally empty.
    }

    /**
     * Clicking a dialog button no longer dismisses it by default, because custom button handlers
     * replace the default ones. It closes only through dialog.cancel in the Save and Cancel paths,
     * so a refused Save leaves it open. The cast needs the dialog to be an androidx AlertDialog.
     */
    @Override
    public void onShowDialog(DialogInterface dialogInterface) {

        AppLog.debug("MivoRoApp", logTag, "onShowDialog", "rule - " + rule);

        final AlertDialog alertDialog = (AlertDialog) dialogInterface;

        // Type 0 shows the charging label and a behaviour title; every other type shows the rule's
        // formatted time and a time title.
        if (rule.ruleType == 0) {
            titleTextView.setText(getContext().getString(R.string.title_alert_dialog_behaviour));
            titleTextView.setTypeface(null, Typeface.BOLD);
            selectRuleText.setBackgroundColor(Color.WHITE);
            selectRuleText.setText(getContext().getString(R.string.lbl_charging));
            selectRuleText.setTextColor(Color.BLACK);
        } else {
            titleTextView.setText(getContext().getString(R.string.title_alert_dialog_time));
            titleTextView.setTypeface(null, Typeface.BOLD);
            selectRuleText.setText(rule.getFormattedTime());
        }
        Button pos_btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button neg_btn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        pos_btn.setText(R.string.lblSave);
        pos_btn.setTextColor(getContext().getColor(R.color.welviro_blue));
        neg_btn.setText(R.string.lblCancel);
        neg_btn.setTextColor(getContext().getColor(R.color.welviro_blue));
        pos_btn.setOnClickListener((view) -> onSaveClicked(dialogInterface, view));
        neg_btn.setOnClickListener((view) -> onCancelClicked(dialogInterface, view));
        selectRuleText.setOnClickListener(this::toggleTimePicker);
    }

    /**
     * True only while the row switch shows on and the rule's stored flag is still off;
     * computeRuleValue then treats the time as new and sets change flag 1.
     */
    private boolean isEnablingRule() {
        return !rule.enabled && ruleSwitch.isChecked();
    }

    /**
     * Returning true marks every touch as handled, so the view's own click handling never runs.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Sends the custom button clicks to the standard handlers, together with the matching button
     * constant.
     */
    private void onSaveClicked(DialogInterface dialogInterface, View view) {
         onPositiveButtonClicked(dialogInterface, DialogInterface.BUTTON_POSITIVE);
    }

    private void onCancelClicked(DialogInterface dialogInterface, View view) {
         onNegativeButtonClicked(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Closes the dialog and tells the listener the edit was dropped; nothing in the rule is
     * changed on this path.
     */
    @Override
    public void onNegativeButtonClicked(DialogInterface dialog, int which) {
        dialog.cancel();
        listener.onRuleDismissed(this);
    }

    /**
     * Because && binds tighter than ||, the save goes ahead when the picked profile matches
     * neither personal label (compared ignoring case) or when AppSettings reports the personal
     * profile as enabled. For example, picking "Personal" while it is disabled gives false ||
     * false, so only the toast is shown.
     */
    @Override
    public void onPositiveButtonClicked(DialogInterface dialog, int which) {
        String selectedProfile = (String) profileSpinner.getSelectedItem();
        if (!selectedProfile.equalsIgnoreCase(getContext().getString(R.string.profile_personal))
                && !selectedProfile.equalsIgnoreCase(getContext().getString(R.string.profile_personal_title))
                || AppSettings.getInstance().isPersonalProfileEnabled()) {
            // Runs before any other field of the rule changes, since it compares the picked time
            // against the stored value.
            computeRuleValue();
            rule.switchToProfilePosition = profileSpinner.getSelectedItemPosition();
            // The spinner text is stored first, then replaced by the rule's own
            // getProfileName(false) result; the summary is refreshed only after both profile
            // fields are set.
            rule.switchToProfile = (String) profileSpinner.getSelectedItem();
            rule.switchToProfile = rule.getProfileName(false);
            rule.refreshSummary();
            AppLog.debug("MivoRoApp", logTag, "onPositiveButtonClicked", "Saving rule - " + rule);
            // The dialog is closed before the listener sees the saved rule.
            dialog.cancel();
            listener.onRuleChanged(rule);
            return;
        }
        showToast(R.string.err_prof_personal_disabled);
    }

    private void showToast(int messageResId) {
        Toast.makeText(getContext(), messageResId, Toast.LENGTH_SHORT).show();
    }

    public void setListener(AddRuleDialogPreference.RuleListener listener) {
        this.listener = listener;
    }

    public void setRule(SoundRule rule) {
        this.rule = rule;
    }

    /**
     * Works only after a row bind, since the text view is found only in onBindViewHolder.
     */
    public void setSummaryText(String summary) {
        summaryText.setText(summary);
    }

    public void setTitleText(String titleString) {
        titleText.setText(titleString);
    }

    /**
     * Each spoken label is the rule's label followed by a fixed phrase, with the switch phrase
     * lower-cased. Keys outside key_rule_1 to key_rule_5 get no labels and are only logged.
     * key_rule_5 takes its switch phrase from a different string resource than the other keys.
     */
    private void applyContentDescriptions(String key, Switch ruleSwitch, SlnkTextView title, SlnkTextView summary) {
        switch (key) {
            case "key_rule_1":
                ruleSwitch.setContentDescription(getContext().getString(R.string.lbl_charging) + " " + getContext().getString(R.string.lbl_enable_rule_con_desc).toLowerCase());
                title.setContentDescription(getContext().getString(R.string.lbl_charging) + " " + getContext().getString(R.string.sound_stage_title_con_desc));
                summary.setContentDescription(getContext().getString(R.string.lbl_charging) + " " + getContext().getString(R.string.audio_profile_summary_desc));
                break;

            case "key_rule_2":
                ruleSwitch.setContentDescription(getContext().getString(R.string.pref_title_rule_2) + " " + getContext().getString(R.string.lbl_enable_rule_con_desc).toLowerCase());
                title.setContentDescription(getContext().getString(R.string.pref_title_rule_2) + " " + getContext().getString(R.string.sound_stage_title_con_desc));
                summary.setContentDescription(getContext().getString(R.string.pref_title_rule_2) + " " + getContext().getString(R.string.audio_profile_summary_desc));
                break;

            case "key_rule_3":
                ruleSwitch.setContentDescription(getContext().getString(R.string.pref_title_rule_3) + " " + getContext().getString(R.string.lbl_enable_rule_con_desc).toLowerCase());
                title.setContentDescription(getContext().getString(R.string.pref_title_rule_3) + " " + getContext().getString(R.string.sound_stage_title_con_desc));
                summary.setContentDescription(getContext().getString(R.string.pref_title_rule_3) + " " + getContext().getString(R.string.audio_profile_summary_desc));
                break;

            case "key_rule_4":
                ruleSwitch.setContentDescription(getContext().getString(R.string.pref_title_rule_4) + " " + getContext().getString(R.string.lbl_enable_rule_con_desc).toLowerCase());
                title.setContentDescription(getContext().getString(R.string.pref_title_rule_4) + " " + getContext().getString(R.string.sound_stage_title_con_desc));
                summary.setContentDescription(getContext().getString(R.string.pref_title_rule_4) + " " + getContext().getString(R.string.audio_profile_summary_desc));
                break;

            case "key_rule_5":
                ruleSwitch.setContentDescription(getContext().getString(R.string.pref_title_rule_5) + " " + getContext().getString(R.string.setting_lbl_enable_rule).toLowerCase());
                title.setContentDescription(getContext().getString(R.string.pref_title_rule_5) + " " + getContext().getString(R.string.sound_stage_title_con_desc));
                summary.setContentDescription(getContext().getString(R.string.pref_title_rule_5) + " " + getContext().getString(R.string.audio_profile_summary_desc));
                break;

            default:
                AppLog.debug("MivoRoApp", logTag, "onBindViewHolder", "no content description applied for switch");
                break;
        }
    }


}
