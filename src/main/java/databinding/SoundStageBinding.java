/*
 * Inflates layout sound_stage and looks up its header, footer, streams, ptt, menu and
 * active-profile views once, so callers reach them as fields instead of searching the tree.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.soundstage.R;

/**
 * The view binding of layout sound_stage: its root and the views MivoRoFragment uses.
 */
public final class SoundStageBinding {

    private final View rootView;
    public final View headerLayout;
    public final View footerLayout;
    public final View streamsLayout;
    public final View pttLayout;
    public final View menuButton;
    public final TextView activeProfileText;

    /**
     * A field is null when the layout has no view with that id, because findViewById returns null
     * then.
     */
    private SoundStageBinding(View rootView) {
        this.rootView = rootView;
        headerLayout = rootView.findViewById(R.id.header_layout);
        footerLayout = rootView.findViewById(R.id.footer_layout);
        streamsLayout = rootView.findViewById(R.id.streams_layout);
        pttLayout = rootView.findViewById(R.id.ptt_layout);
        menuButton = rootView.findViewById(R.id.menu_button);
        activeProfileText = rootView.findViewById(R.id.active_profile_text);
    }

    public View getRoot() {
        return rootView;
    }

    public static SoundStageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated with attach false and added by hand, so the root passed to the
        // binding is always the layout's own view; attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.sound_stage, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new SoundStageBinding(root);
    }
}
