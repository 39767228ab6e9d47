/*
 * Builds the help screen: a FAQ button whose link text is clickable, a line listing the supported
 * audio file extensions, and buttons for the tutorial and for troubleshooting. The codec test and
 * the log button share one path. Each takes a text from Diagnostics, puts it on the clipboard,
 * shows a toast and opens DocViewActivity with that text and a title. A checkbox mirrors and
 * switches Diagnostics logging, whose buffer the log button reads.
 */
package telvorix.visualplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import telvorix.visualplayer.Diagnostics;
import telvorix.visualplayer.activities.DocViewActivity;
import telvorix.visualplayer.activities.TutorialActivity;
import telvorix.visualplayer.export.AudioFormats;
import telvorix.visualplayer.videomaker.R;

public class HelpFragment extends Fragment {

    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public HelpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        final Activity activity = getActivity();

        View view = inflater.inflate(R.layout.fragment_help, container, false);

        Button buttonFAQ = (Button) view.findViewById(R.id.fragment_help_faq);
        buttonFAQ.setMovementMethod(LinkMovementMethod.getInstance());

        TextView textView = (TextView) view.findViewById(R.id.fragment_help_supportedformats);
        // Joins the extensions, each with a leading dot, adding the comma separator only before
        // the second and later entries. For example "mp3" and "wav" give ".mp3, .wav", and an
        // empty set leaves the text empty.
        String listStr = "";
        for (String s : AudioFormats.getSupportedExtensions()) {
            if (!listStr.isEmpty()) {
                listStr += ", ";
            }
            listStr += "." + s;
        }
        textView.setText(listStr);

        view.findViewById(R.id.fragment_help_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity captured when the view was created as the intent's context.
                Intent intent = new Intent(activity, TutorialActivity.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.fragment_help_troubleshooting_compattest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The diagnostics run synchronously inside the click handler on the UI thread,
                // before anything is copied or shown.
                String contents = Diagnostics.runCodecDiagnostics();

                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The full result serves as both the clip label and its text.
                ClipData clip = ClipData.newPlainText(contents, contents);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(activity, "Log copied to clipboard.", Toast.LENGTH_SHORT).show();

                // Display
                Intent intent = new Intent(getActivity(), DocViewActivity.class);
                // Here DocViewActivity gets the text itself under KEY_CONTENT rather than a raw
                // resource id as in AboutFragment.
                intent.putExtra("telvorix.visualplayer.KEY_TITLE", "Compat Test Results");
                intent.putExtra("telvorix.visualplayer.KEY_CONTENT", contents);
                startActivity(intent);
            }
        });
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.fragment_about_beta_capture_log);
        // The box is set from the current logging state before its listener is attached, so this
        // initial setChecked does not call setLoggingEnabled.
        checkBox.setChecked(Diagnostics.isLoggingEnabled());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Diagnostics.setLoggingEnabled(isChecked);
            }
        });

        view.findViewById(R.id.fragment_help_troubleshooting_show_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same copy, toast and display steps as the codec test, but for the
                // text returned by Diagnostics.getLogBuffer.
                String contents = Diagnostics.getLogBuffer();

                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(contents, contents);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(activity, "Log copied to clipboard.", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(getActivity(), DocViewActivity.class);
                intent.putExtra("telvorix.visualplayer.KEY_TITLE", "Debug Log");
                intent.putExtra("telvorix.visualplayer.KEY_CONTENT", contents);
                startActivity(intent);
            }
        });

        return view;
    }

}
