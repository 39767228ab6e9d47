/*
 * Settings screen with a refresh button and a rewind-first switch. The button calls App.init with
 * the activity and true. The switch reads its starting state from App.preferences, defaulting to
 * true, and writes each toggle back under the same key.
 */
package telvorix.visualplayer.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import telvorix.visualplayer.App;
import telvorix.visualplayer.videomaker.R;

public class ToolsFragment extends Fragment {

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static ToolsFragment newInstance() {
        ToolsFragment fragment = new ToolsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ToolsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tools, container, false);

        // Captured once, so the click handler uses the activity that was present when the view was
        // created.
        final Context context = getActivity();
        view.findViewById(R.id.fragment_tools_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.init(context, true);
            }
        });

        SwitchCompat rewindFirstSwitch = (SwitchCompat) view.findViewById(R.id.fragment_tools_rewindfirst);
        // With no stored value the switch starts checked.
        rewindFirstSwitch.setChecked(App.preferences.getBoolean("telvorix.visualplayer.KEY_REWIND_FIRST", true));
        rewindFirstSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes in the background; the key must match the one read when the
                // switch is set up.
                App.preferences.edit().putBoolean("telvorix.visualplayer.KEY_REWIND_FIRST", isChecked).apply();
            }
        });

        return view;
    }

}
