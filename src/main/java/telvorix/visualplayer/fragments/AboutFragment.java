/*
 * Fills the about screen from fragment_about. The current year and App.versionName go into two
 * text views, several buttons and text views are made to follow the links in their layout text,
 * and click listeners open a news dialog, a share chooser or DocViewActivity with a raw licence
 * file. The what's-new button stays visible only when NewsDialogs has a dialog for
 * App.versionCode. The share and app-link views are wired up first and then hidden at the end of
 * onCreateView, so only the licence and news buttons can be tapped.
 */
package telvorix.visualplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import telvorix.visualplayer.App;
import telvorix.visualplayer.activities.DocViewActivity;
import telvorix.visualplayer.dialog.NewsDialogs;
import telvorix.visualplayer.videomaker.R;

public class AboutFragment extends Fragment {

    /**
     * Attaches an empty argument Bundle; nothing in this class reads arguments, so all content is
     * built in onCreateView.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Activity activity = getActivity();

        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView textViewCopyright = (TextView) view.findViewById(R.id.fragment_about_copyright);
        // The year comes from the device clock at the moment the view is created, so it is not
        // fixed at build time and follows the device's date setting.
        textViewCopyright.setText("© " + Calendar.getInstance().get(Calendar.YEAR));

        TextView textViewVersion = (TextView) view.findViewById(R.id.fragment_about_version);
        textViewVersion.setText("Video Maker ver. " + App.versionName);

        Button buttonApplink = (Button) view.findViewById(R.id.fragment_about_applink);
        // LinkMovementMethod makes link spans in the view's text respond to taps; without it such
        // text would render but open nothing. Each link view below gets the same treatment.
        buttonApplink.setMovementMethod(LinkMovementMethod.getInstance());

        Button buttonGPlusLink = (Button) view.findViewById(R.id.fragment_about_gpluslink);
        buttonGPlusLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView buttonCropimageLink = (TextView) view.findViewById(R.id.fragment_about_cropimage_link);
        buttonCropimageLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView buttonMaterialIconsLink = (TextView) view.findViewById(R.id.fragment_about_materialicons_link);
        buttonMaterialIconsLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView buttonPicassoLink = (TextView) view.findViewById(R.id.fragment_about_picasso_link);
        buttonPicassoLink.setMovementMethod(LinkMovementMethod.getInstance());
        TextView buttonJtransformsLink = (TextView) view.findViewById(R.id.fragment_about_jtransforms_link);
        buttonJtransformsLink.setMovementMethod(LinkMovementMethod.getInstance());

        NewsDialogs newsDialogs = NewsDialogs.getInstance(getActivity());
        // The check uses App.versionCode, so the button only appears for a version that has a news
        // entry; otherwise it is removed from the layout rather than left inert.
        if (newsDialogs.hasDialog(App.versionCode)) {
            final View button = view.findViewById(R.id.fragment_about_whatsnew);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The singleton is fetched again at click time instead of reusing the instance
                    // from the check above.
                    NewsDialogs dialogs = NewsDialogs.getInstance(getActivity());
                    dialogs.showDialog(App.versionCode, true);
                }
            });
        } else { // ohne Dialog
            View button = view.findViewById(R.id.fragment_about_whatsnew);
            button.setVisibility(View.GONE);
        }

        // Share button
        view.findViewById(R.id.fragment_about_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "AudioVision Music Player");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Using AudioVision Music Player to visualize music! Try it too: https://play.google.com/store/apps/details?id=telvorix.visualplayer !");
                // createChooser shows the target picker on every share instead of letting the
                // system remember a default app.
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        });

        // Apache licence button
        view.findViewById(R.id.fragment_about_showlicence_apache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DocViewActivity.class);
                // DocViewActivity is given a raw resource id and a title under these string keys;
                // HelpFragment passes plain text under a content key to the same activity instead.
                intent.putExtra("telvorix.visualplayer.KEY_RESOURCE_ID", R.raw.apache_license_v2);
                intent.putExtra("telvorix.visualplayer.KEY_TITLE", "Apache Licence v2");
                startActivity(intent);
            }
        });

        // JTransforms licence button
        view.findViewById(R.id.fragment_about_showlicence_jtransforms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DocViewActivity.class);
                intent.putExtra("telvorix.visualplayer.KEY_RESOURCE_ID", R.raw.jtransforms_license);
                intent.putExtra("telvorix.visualplayer.KEY_TITLE", "JTransforms Licence");
                startActivity(intent);
            }
        });

        // Hide
        view.findViewById(R.id.fragment_about_share).setVisibility(View.GONE);
        // Hiding happens after the listeners are set, together with the share button on the line
        // above, so the share listener and this movement method stay attached but the views take
        // no space and cannot be tapped.
        view.findViewById(R.id.fragment_about_applink).setVisibility(View.GONE);

        return view;
    }

}
