/*
 * Lets the user pick a sound profile from a bottom sheet and reports the pick to a listener. The
 * constructor reads app settings once and fills two index-aligned lists, one of profile names and
 * one of display titles, in a fixed order. The inner adapter binds one row per entry and
 * highlights the row whose name equals the profile passed in. Tapping a row sends that row's name
 * to the listener and closes the sheet, and with no profile enabled the sheet closes itself as
 * soon as its view is created.
 */
package app.sheet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.mivoro.AppSettings;

import com.cisco.soundstage.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

public class ProfileSheet extends BottomSheetDialogFragment {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Receives the internal name from profileNames for the tapped row, never its display title.
     */
    public interface OnProfileSelectedListener {
        void onProfileSelected(String profile);
    }

    /**
     * Rows are highlighted by exact string match against this name, so a value absent from
     * profileNames highlights no row.
     */
    private String selectedProfile;
    /**
     * Kept parallel to profileTitles: both are appended together, so index i in either list
     * describes the same profile, and the adapter relies on that.
     */
    private ArrayList<String> profileNames = new ArrayList<>();
    private ArrayList<String> profileTitles = new ArrayList<>();

    private RecyclerView recyclerView;

    private ProfileAdapter adapter;
    private OnProfileSelectedListener listener;

    /**
     * The system recreates a restored sheet through this one. It has no listener and no profiles,
     * so it dismisses itself at once.
     */
    public ProfileSheet() {
    }

    /**
     * The listener must also be the host Activity, because it is cast to one to read string
     * resources. Each enabled check appends to both lists, so the order is normal, loud, soft,
     * silent, personal with disabled ones skipped; with only loud and silent enabled, profileNames
     * holds those two names at positions 0 and 1.
     */
    public ProfileSheet(OnProfileSelectedListener listener, String profile) {
        this.listener = listener;
        this.selectedProfile = profile;

        // check visibility settings
        Activity a = (Activity)listener;
        if (AppSettings.getInstance().getBoolean(a.getString(R.string.pref_key_profile_normal_enabled))) {
            profileNames.add(a.getString(R.string.profile_normal));
            profileTitles.add(a.getString(R.string.profile_normal_title));
        }

        if (AppSettings.getInstance().getBoolean(a.getString(R.string.pref_key_profile_loud_enabled))) {
            profileNames.add(a.getString(R.string.profile_loud));
            profileTitles.add(a.getString(R.string.profile_loud_title));
        }

        if (AppSettings.getInstance().getBoolean(a.getString(R.string.pref_key_profile_soft_enabled))) {
            profileNames.add(a.getString(R.string.profile_soft));
            profileTitles.add(a.getString(R.string.profile_soft_title));
        }

        if (AppSettings.getInstance().getBoolean(a.getString(R.string.pref_key_profile_silent_enabled))) {
            profileNames.add(a.getString(R.string.profile_silent));
            profileTitles.add(a.getString(R.string.profile_silent_title));
        }

        // add personal profile when it is enabled
        if (AppSettings.getInstance().isPersonalProfileEnabled()) {
            profileNames.add(a.getString(R.string.profile_personal));
            profileTitles.add(a.getString(R.string.profile_personal_title));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bottom sheet container only exists once the dialog is shown, so expansion is
        // deferred to the show listener; without it the sheet opens at its collapsed peek height.
        if (getDialog() != null) {
            getDialog().setOnShowListener( dialog -> {
                expandBottomSheet(dialog);
            });
        }

        View v = inflater.inflate(R.layout.fragment_profile, container);

        recyclerView = v.findViewById(R.id.rv_profile);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ProfileAdapter(selectedProfile, getContext());
        recyclerView.setAdapter(adapter);

        getDialog().setTitle("");

        // With no enabled profile there is nothing to choose, so the sheet closes before it is
        // ever seen.
        if (profileNames.isEmpty()) {
            dismiss();
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, when the dialog window exists, so the sheet spans the full screen width
        // while its height follows the list.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static void expandBottomSheet(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog)dialog;
        View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {

        private String profile;
        private Context context;

        private class ProfileViewHolder extends RecyclerView.ViewHolder {

            public TextView title;
            public RelativeLayout row;

            public ProfileViewHolder(View v) {
                super(v);

                title = v.findViewById(R.id.tv_profile);
                row = v.findViewById(R.id.rl_row_profile);
            }
        }

        public ProfileAdapter(String profile, Context context) {
            this.profile = profile;
            this.context = context;
        }

        /**
         * The position indexes profileNames, not profileTitles, so the listener gets the internal
         * name; the sheet closes right after.
         */
        private void onItemClick(int position, View v) {
            listener.onProfileSelected(profileNames.get(position));

            dismiss();
        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {
            holder.title.setText(profileTitles.get(position));
            holder.title.setContentDescription(profileTitles.get(position));

            // The icon is found by name, so a profile named Night would need a drawable called
            // ic_profile_night; each enabled profile name must have a matching drawable.
            int resourceId = getResources().getIdentifier("ic_profile_" + profileNames.get(position).toLowerCase(),
                                               "drawable",
                                               getContext().getPackageName());
            Drawable selection = null;

            // Both branches set color and tint because row views are recycled; without the else
            // branch, a row reused from the highlighted one would stay blue.
            if (profileNames.get(position).equals(profile)) {
                selection = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_selection);
                holder.title.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.welviro_blue));
                holder.title.setCompoundDrawableTintList(androidx.core.content.ContextCompat.getColorStateList(context, R.color.welviro_blue));
            }
            else {
                holder.title.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.textPrimary));
                holder.title.setCompoundDrawableTintList(androidx.core.content.ContextCompat.getColorStateList(context, R.color.textPrimary));
            }
            
            // The profile icon goes on the left and the check mark on the right; passing null on
            // the right clears any check left over from a recycled row.
            holder.title.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resourceId), null, selection, null);

            // The lambda captures the position from this bind, which stays valid because the lists
            // are only filled in the constructor.
            holder.row.setOnClickListener(v -> onItemClick(position, v));
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_profile, parent, false);
            return new ProfileViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return profileNames.size();
        }
    }
}
