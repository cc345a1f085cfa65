/*
 * Shows the preference's dialog as an AlertDialog built anew on each click. The layout is inflated
 * and bound, and the builder gets default button labels. Then the subclass hooks run in order: the
 * builder, the created dialog, prepare and show, and finally the buttons and the close.
 */
package com.welviro.preferenceui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;

/**
 * Preference whose click opens an AlertDialog holding its dialog layout. Subclasses bind the
 * layout's views, may change the builder and the dialog, and handle the buttons; by default a
 * button just closes the dialog.
 */
public abstract class SlnkDialogPreference extends DialogPreference {

    /**
     * Set only by the positive button and reported on dismiss; closing the dialog any other way
     * reports false.
     */
    private boolean positiveResult;

    public SlnkDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        View view = LayoutInflater.from(getContext()).inflate(getDialogLayoutResource(), null);
        onBindDialogView(view);

        // When the preference's attributes give no button text, the platform's OK and Cancel
        // labels are used.
        CharSequence positive = getPositiveButtonText();
        CharSequence negative = getNegativeButtonText();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(getDialogTitle())
                .setView(view)
                .setPositiveButton(positive != null ? positive : getContext().getString(android.R.string.ok),
                        (dialog, which) -> {
                            positiveResult = true;
                            onPositiveButtonClicked(dialog, which);
                        })
                .setNegativeButton(negative != null ? negative : getContext().getString(android.R.string.cancel),
                        this::onNegativeButtonClicked);
        // A subclass returns its own builder, or null to keep this one.
        AlertDialog.Builder prepared = onPrepareDialogBuilder(builder);
        AlertDialog dialog = (prepared != null ? prepared : builder).create();
        onDialogCreated(dialog);

        // Reset just before the dialog shows, so a result from an earlier opening cannot carry
        // over.
        positiveResult = false;
        dialog.setOnShowListener(this::onShowDialog);
        // The dismiss listener covers every way of closing the dialog, back and outside touches
        // included, and runs after a button's handler.
        dialog.setOnDismissListener(d -> onDialogClosed(positiveResult));
        onPrepareDialog(dialog);
        dialog.show();
    }

    public void onBindDialogView(View view) {
    }

    public AlertDialog.Builder onPrepareDialogBuilder(AlertDialog.Builder builder) {
        return null;
    }

    public void onDialogCreated(Dialog dialog) {
    }

    public void onPrepareDialog(Dialog dialog) {
    }

    public void onShowDialog(DialogInterface dialogInterface) {
    }

    public void onPositiveButtonClicked(DialogInterface dialog, int which) {
    }

    public void onNegativeButtonClicked(DialogInterface dialog, int which) {
    }

    public void onDialogClosed(boolean positiveResult) {
    }
}
