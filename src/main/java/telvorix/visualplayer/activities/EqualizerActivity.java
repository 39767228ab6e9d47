/*
 * Shows one vertical slider per band of the player service's shared Equalizer and maps slider
 * progress 0–100 linearly onto the equalizer's band level range, in both directions. It also
 * offers an on/off switch in the toolbar and a preset picker. onCreate takes the equalizer from
 * App.playerService, builds the bars and syncs them. The switch only exists once
 * onCreateOptionsMenu runs, and that method then calls setEqualizerEnabled, which needs the
 * switch. Each band or preset change is followed by saveEqualizerSettings on the service, and
 * slider moves only reach the equalizer while enabled is true.
 */
package telvorix.visualplayer.activities;

import android.content.DialogInterface;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import telvorix.visualplayer.App;
import telvorix.visualplayer.videomaker.R;
import telvorix.visualplayer.views.VerticalSeekBar;

public class EqualizerActivity extends AppCompatActivity {

    /**
     * Assigned only in onCreateOptionsMenu; setEqualizerEnabled dereferences it, so it must not
     * run before the menu is built.
     */
    private SwitchCompat enabledSwitch;

    private Equalizer equalizer;
    private VerticalSeekBar[] sliders;

    /**
     * Set in createBars from the equalizer, in its millibel units; levelRange is the scale for the
     * percent mapping, e.g. -1500..1500 gives 3000.
     */
    short bandCount;
    short minLevel, maxLevel, levelRange;

    /**
     * True when the service had an equalizer with at least one band; otherwise createBars adds no
     * sliders and sliders stays null.
     */
    private boolean supported;
    /**
     * Checked by each slider listener, so moving a slider while disabled changes nothing.
     */
    private boolean enabled;

    /**
     * Updates the info views, the switch, the service and the local flag, then resyncs the
     * sliders. With no player service it returns before any of this, so the switch is not touched
     * either.
     */
    private void setEqualizerEnabled(boolean enabled) {
        if (App.playerService == null)
            return;

        if (enabled) {

            findViewById(R.id.activity_equalizer_disabled_info).setVisibility(View.GONE);

            // The not-supported notice is only changed while enabling; when disabling, the
            // disabled notice is shown and this view keeps its last visibility.
            if (supported)
                findViewById(R.id.activity_equalizer_not_supported_info).setVisibility(View.GONE);
            else
                findViewById(R.id.activity_equalizer_not_supported_info).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.activity_equalizer_disabled_info).setVisibility(View.VISIBLE);
        }
        // setChecked with the value the switch already has does not fire the change listener
        // again, so calling this from that listener does not recurse.
        enabledSwitch.setChecked(enabled);
        App.playerService.setEqualizerEnabled(enabled);
        this.enabled = enabled;
        updateSliders();
    }

    private void createBars() {

        // The whole layout is inflated here and set as content only at the end, after the bars are
        // added.
        LinearLayout root = (LinearLayout) View.inflate(this, R.layout.activity_equalizer, null);
        LinearLayout barsContainer = (LinearLayout) root.findViewById(R.id.equalizer_bars_container);

        if (supported) {

            bandCount = equalizer.getNumberOfBands();
            minLevel = equalizer.getBandLevelRange()[0];
            maxLevel = equalizer.getBandLevelRange()[1];
            levelRange = (short) (maxLevel - minLevel);

            sliders = new VerticalSeekBar[bandCount];

            for (short bandIndex = 0; bandIndex < bandCount; bandIndex++) {
                // get stuff from inflated layout
                LinearLayout linearLayout = (LinearLayout) ((ViewGroup) View.inflate(this, R.layout.child_equalizer_bar, barsContainer)).getChildAt(bandIndex);
                // getCenterFreq returns milliHertz, so dividing by 1000 gives whole Hz; values
                // ending in "000" are shortened, e.g. 14000 becomes "14k", while 60 and 3600 stay
                // as they are.
                String frequencyString = "" + equalizer.getCenterFreq(bandIndex) / 1000;
                if (frequencyString.length() >= 4 && frequencyString.substring(frequencyString.length() - 3, frequencyString.length()).equals("000"))
                    frequencyString = frequencyString.substring(0, frequencyString.length() - 3) + "k";
                ((TextView) linearLayout.findViewById(R.id.equalizer_bar_freq)).setText(frequencyString);

                // Final copy of the loop index so the listener below can capture it.
                final short band = bandIndex;
                final VerticalSeekBar seekBar = (VerticalSeekBar) linearLayout.getChildAt(0);
                sliders[band] = seekBar;
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (!enabled)
                            return;

                        // Maps progress to a level, e.g. progress 50 on -1500..1500 gives -1500 +
                        // 0.5 * 3000 = 0. fromUser is not checked, so setProgress calls from
                        // updateSliders also write and save levels.
                        equalizer.setBandLevel(band, (short) (minLevel + progress / 100f * levelRange));
                        if (App.playerService != null)
                            App.playerService.saveEqualizerSettings();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
        }
        setContentView(root);
    }

    /**
     * Inverse of the listener mapping: level 0 on -1500..1500 gives (0 + 1500) / 3000 * 100 = 50.
     * Does nothing when no sliders were built.
     */
    public void updateSliders() {
        if (sliders != null) {
            for (short band = 0; band < sliders.length; band++)
                sliders[band].setProgress((int) ((float) (equalizer.getBandLevel(band) - minLevel) / levelRange * 100f));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs only when redirectToMainActivity returns true.
        if (App.redirectToMainActivity(this, getIntent())) {

            equalizer = App.playerService.equalizer;
            // Needs a non-null equalizer with at least one band.
            supported = equalizer != null && equalizer.getNumberOfBands() > 0;

            createBars();
            updateSliders();

            setSupportActionBar(((Toolbar) findViewById(R.id.main_toolbar)));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.equalizer, menu);

        MenuItem switchItem = menu.findItem(R.id.equalizer_state_switch);
        enabledSwitch = (SwitchCompat) MenuItemCompat.getActionView(switchItem).findViewById(R.id.toolbar_switch);
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setEqualizerEnabled(isChecked);
            }
        });
        // Applies the state stored in the service once the switch exists, which also sets the
        // switch position and the info views.
        setEqualizerEnabled(App.playerService.isEqualizerEnabled());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item reports as handled; the home button closes this screen.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
            default:
                break;
        }
        return true;
    }

    /**
     * Item positions in the dialog equal preset numbers, because the names array is filled in
     * preset order.
     */
    public void showPresetsDialog(View v) {
        if (App.playerService == null || App.playerService.equalizer == null)
            return;

        short presetCount = App.playerService.equalizer.getNumberOfPresets();
        String[] presetStrings = new String[presetCount];
        for (short i = 0; i < presetCount; i++)
            presetStrings[i] = App.playerService.equalizer.getPresetName(i);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Preset:");
        builder.setItems(presetStrings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The service or its equalizer may be gone by the time the user picks, so both are
                // checked again.
                if (App.playerService != null && App.playerService.equalizer != null) {
                    App.playerService.equalizer.usePreset((short) which);
                    App.playerService.saveEqualizerSettings();
                    // Moves the sliders to the preset's levels.
                    updateSliders();
                }
            }
        });
        builder.show();
    }

}
