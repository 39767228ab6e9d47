/*
 * Lets the user set up and start an export of a song's visualization as an MP4 file or as a folder
 * of JPEG or PNG frames. onCreate resolves the song and visualizer from intent extras and closes
 * the screen if either is missing; findViews and then initViews wire the controls. The chosen
 * format drives updateVisibility, which reloads the presets, resets the quality range and
 * recomputes the output folder, path and size estimate. Several listeners read and write the
 * shared fields outputFormatIndex, selectedPreset, qualityOffset, filename and outputDir. The save
 * button builds a preset from these fields and hands it to exportVideo, which refuses to start
 * while another export runs or the song is not cached.
 */
package telvorix.visualplayer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import telvorix.visualplayer.App;
import telvorix.visualplayer.Diagnostics;
import telvorix.visualplayer.export.ExportManager;
import telvorix.visualplayer.export.VideoPresets;
import telvorix.visualplayer.analysis.VisualizationCacheManager;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.settings.Visualizer;
import telvorix.visualplayer.settings.VisualizerFactory;
import telvorix.visualplayer.library.MathUtils;
import telvorix.visualplayer.library.StorageUtils;
import telvorix.visualplayer.videomaker.R;

public class VideoSaveActivity extends AppCompatActivity {

    /**
     * Kept so anonymous listeners can pass the activity where a Context is needed, as the save
     * handler does for its toast and dialog.
     */
    private final Context context = this;

    private CheckBox transparentBgCheckBox;
    private CheckBox customResolutionCheckBox;
    private CheckBox portraitCheckBox;
    private CheckBox includeAudioCheckBox;
    private SeekBar qualitySeekBar;
    private EditText filenameEdit;
    private EditText widthEdit;
    private EditText heightEdit;
    private Spinner presetSpinner;
    private Spinner formatSpinner;
    private ViewGroup qualityControls;
    private ViewGroup customResolutionControls;
    private Button saveButton;
    private TextView detailsText;
    private TextView filePathText;
    private TextView messageText;
    private ViewGroup messageLayout;

    /**
     * Set by updateOutputDir whenever the format changes; getOutputFile joins it with filename to
     * build the target path.
     */
    private File outputDir;
    /**
     * Holds the raw text from the edit field; every getOutputFile call sanitizes it and writes the
     * cleaned value back.
     */
    private String filename = "";
    /**
     * Index into formats: 0 is MP4, 1 JPEG, 2 PNG. Most methods branch on it, and updateVisibility
     * throws for any other value.
     */
    private int outputFormatIndex = 0;
    /**
     * Lower bound of the quality range. The seek bar starts at zero, so the quality in use is this
     * offset plus its progress.
     */
    private int qualityOffset = 0;
    private VideoPresets.Preset selectedPreset;

    /**
     * Current spinner contents, replaced by setupPresetSpinner; the selection listener indexes
     * into it by position.
     */
    private VideoPresets.Preset[] presets;
    private final String[] formats = { "MP4", "JPEG", "PNG"};

    private Song song;
    private Visualizer visualizer;

    /**
     * Removes characters outside the allowed class one at a time. The index steps back after each
     * removal so the character that slides into that slot is also checked; for example "My*Song!"
     * becomes "MySong". Input that is blank after trimming, including the empty string, is
     * replaced with a fixed default name, so the result is never blank.
     */
    private String sanitizeFilename (String original) {
        // The whole string is checked first, so names that already match skip the per-character
        // loop.
        if (!original.matches("[a-zA-Z0-9-_ ]*")) {
            for (int i = 0; i < original.length(); i++) {
                String curChar = String.valueOf(original.charAt(i));
                if (!curChar.matches("[a-zA-Z0-9-_ ]*")) {
                    original = original.substring(0, i) + original.substring(i + 1);
                    i--;
                }
            }
        }
        if (original.trim().isEmpty()) {
            return "AudioVisionExport";
        } else {
            return original;
        }
    }

    /**
     * Shows a toast and returns without starting anything when an export is already running or the
     * song has no cached visualization data. Otherwise it clears any progress listener, logs the
     * parameters, builds an ExportManager and reports in a short toast whether startExport
     * returned true.
     */
    private void exportVideo(int format, Song song, Visualizer visualizer, File outputDestination, VideoPresets.Preset setting, boolean
            includeAudio, boolean transparentBG, int bitrate) {
        if (ExportManager.isExporting()) {
            Toast.makeText(this, "Please, wait until current video export is finished!", Toast.LENGTH_LONG).show();
            return;
        }
        if(!VisualizationCacheManager.contains(song)){
            Toast.makeText(this, "Song is not cached!", Toast.LENGTH_LONG).show();
            return;
        }

        ExportManager.setProgressListener(null);
        Diagnostics.log("Saving video:");
        Diagnostics.log("Output dir = " + outputDir);
        Diagnostics.log("Output dir exists = " + outputDir.exists());
        Diagnostics.log("Output file = " + outputDestination);
        Diagnostics.log("VideoSettings = " + setting);
        Diagnostics.log("includeAudio = " + includeAudio);
        Diagnostics.log("transparentBG = " + transparentBG);
        ExportManager renderer = new ExportManager(format, song, visualizer, outputDestination, setting, includeAudio, transparentBG, bitrate);
        boolean result = renderer.startExport();
        if (!result) Toast.makeText(this, "Video creating failed!", Toast.LENGTH_SHORT).show();
        else Toast.makeText(this, "Video export started.", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The rest of the setup runs only when this call returns true.
        if (App.redirectToMainActivity(this, getIntent())) {

            setContentView(R.layout.activity_videosave);

            Intent intent = getIntent();
            // Defaults to -1 when the extra is missing.
            final long songId = intent.getLongExtra("telvorix.visualplayer.EXTRA_SONG_ID", -1);
            final Song song = new Song(songId);
            // A throwaway Song with only the id serves as the probe. Getting that same object back
            // is treated as no match, so the reference check below ends the activity.
            this.song = MathUtils.findExisting(song, App.getSongs());
            if (this.song == song) {
                Toast.makeText(this, "No song was found for id: " + songId, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            int visualizerIndex = intent.getIntExtra("telvorix.visualplayer.EXTRA_VISUALIZER_INDEX", -1);
            this.visualizer = VisualizerFactory.create(visualizerIndex, this);
            if (visualizer == null) {
                Toast.makeText(this, "No visualizer was found for index: " + visualizerIndex, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
            toolbar.setTitle("Save as Video");
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Only a fresh start fills the filename field from the song title; after recreation
            // the field keeps the text the framework restored.
            boolean firstCreate = savedInstanceState == null;
            findViews();
            initViews(firstCreate);
        }
    }


    /**
     * The filename watcher is attached before the text is set, so setText passes through it and
     * fills filename. The format spinner is set up later, and updateVisibility then derives
     * presets, quality range, output folder, path and details for the current format.
     */
    private void initViews(boolean firstCreate) {
        setupFilenameField();
        setupSaveButton();
        setupPresetSpinner();
        if (firstCreate) {
            // Spaces are stripped first, then any other disallowed character: the title "Night
            // Drive #2" gives "NightDrive2".
            filename = song.title.replace(" ", "");
            filename = sanitizeFilename(filename);
            filenameEdit.setText(filename);
        }
        setupFormatSpinner();
        setupCustomResolutionListeners();
        setupPortraitCheckBox();
        updateVisibility();
        updateWarning();
    }

    private void updateQualitySeekBar(boolean reset) {
        // Position as a fraction of the old maximum, so a preset change without reset keeps the
        // slider at the same relative spot.
        float oldProgressPercent = (float) qualitySeekBar.getProgress() / (float) qualitySeekBar.getMax();
        if (outputFormatIndex == 0) {
            // The MP4 range runs from bitrate/8 up to the full preset bitrate. A bitrate of 8000
            // gives offset 1000 and max 7000, and a reset puts progress at 7000 for a quality of
            // 8000. Keeping 50% when switching to bitrate 4000 gives offset 500, max 3500,
            // progress 1750 and a quality of 2250.
            qualityOffset = selectedPreset.bitrate / 8;
            int max = selectedPreset.bitrate - qualityOffset;
            qualitySeekBar.setMax(max);
            if (reset) {
                oldProgressPercent = 1.0f;
            }
            qualitySeekBar.setProgress((int) (oldProgressPercent * max));
        } else if (outputFormatIndex == 1) {
            // The JPEG range is 10 to 100. A reset lands at 0.8 of max 90, which is progress 72
            // and a quality of 82.
            qualityOffset = 10;
            int max = 100 - qualityOffset;
            qualitySeekBar.setMax(max);
            if (reset) {
                oldProgressPercent = 0.8f;
            }
            qualitySeekBar.setProgress((int) (oldProgressPercent * max));
        }
        // PNG takes neither branch, so max and offset keep their last values while its quality
        // controls are hidden. The listener is replaced on every call and only refreshes the
        // details text.
        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateDetails();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    /**
     * Must run before initViews, since every setup and update method uses these references.
     */
    private void findViews() {
        filenameEdit = (EditText) findViewById(R.id.activity_videosave_filename_edittext);
        widthEdit = (EditText) findViewById(R.id.activity_videosave_customresolution_width);
        heightEdit = (EditText) findViewById(R.id.activity_videosave_customresolution_height);
        presetSpinner = (Spinner) findViewById(R.id.activity_videosave_video_preset_spinner);
        formatSpinner = (Spinner) findViewById(R.id.activity_videosave_outputformat_spinner);
        includeAudioCheckBox = (CheckBox) findViewById(R.id.activity_videosave_includeaudio_checkbox);
        portraitCheckBox = (CheckBox) findViewById(R.id.activity_videosave_portrait_checkbox);
        transparentBgCheckBox = (CheckBox) findViewById(R.id.activity_videosave_transpbackground_checkbox);
        customResolutionCheckBox = (CheckBox) findViewById(R.id.activity_videosave_customresolution_checkbox);
        qualitySeekBar = (SeekBar) findViewById(R.id.activity_videosave_quality_seekbar);
        qualityControls = (ViewGroup) findViewById(R.id.activity_videosave_quality_controls);
        customResolutionControls = (ViewGroup) findViewById(R.id.activity_videosave_customresolution_controls);
        saveButton = (Button) findViewById(R.id.activity_videosave_save_button);
        filePathText = (TextView) findViewById(R.id.activity_videosave_filepath);
        detailsText = (TextView) findViewById(R.id.activity_videosave_details);
        messageText = (TextView) findViewById(R.id.activity_videosave_message_text);
        messageLayout = (ViewGroup) findViewById(R.id.activity_videosave_message);
    }

    /**
     * Shows only the controls that apply to the chosen format, then rebuilds everything derived
     * from it. Order matters: presets are reloaded before the quality range, which reads
     * selectedPreset, and the output folder is set before the file path, which is built from it.
     */
    private void updateVisibility() {
        if (outputFormatIndex == 0) { // mp4
            includeAudioCheckBox.setVisibility(View.VISIBLE);
            qualityControls.setVisibility(View.VISIBLE);
            transparentBgCheckBox.setVisibility(View.GONE);
            customResolutionCheckBox.setVisibility(View.GONE);

        } else if (outputFormatIndex == 1) { // jpeg
            customResolutionCheckBox.setVisibility(View.VISIBLE);
            qualityControls.setVisibility(View.VISIBLE);
            transparentBgCheckBox.setVisibility(View.GONE);
            includeAudioCheckBox.setVisibility(View.GONE);

        } else if (outputFormatIndex == 2) { //png
            customResolutionCheckBox.setVisibility(View.VISIBLE);
            transparentBgCheckBox.setVisibility(View.VISIBLE);
            qualityControls.setVisibility(View.GONE);
            includeAudioCheckBox.setVisibility(View.GONE);
        } else {
            throw new IllegalArgumentException("Unsupported video output format : " + outputFormatIndex);
        }
        setupPresetSpinner();
        updateQualitySeekBar(true);
        updateCustomResolution();
        updateOutputDir();
        updateFilePath();
        updateDetails();
    }

    /**
     * A custom size applies only when its checkbox is visible, enabled and checked. In that case
     * the typed width and height replace both the preset and the portrait swap, so those two
     * controls are disabled and the size fields are shown.
     */
    private void updateCustomResolution() {
        boolean customResolutionCBVisible = customResolutionCheckBox.getVisibility() == View.VISIBLE;
        boolean customResolutionCBChecked = customResolutionCheckBox.isEnabled() && customResolutionCheckBox.isChecked();
        boolean customResolutionEnabled = customResolutionCBVisible && customResolutionCBChecked;

        presetSpinner.setEnabled(!customResolutionEnabled);
        portraitCheckBox.setEnabled(!customResolutionEnabled);
        customResolutionControls.setVisibility(customResolutionEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Editing the width or height refreshes the size estimate. The Done key on either field drops
     * focus and hides the keyboard, and returns true so the action counts as handled.
     */
    private void setupCustomResolutionListeners() {
        customResolutionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCustomResolution();
            }
        });
        final TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDetails();
            }
        };
        widthEdit.addTextChangedListener(afterTextChangedListener);
        heightEdit.addTextChangedListener(afterTextChangedListener);
        widthEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    widthEdit.clearFocus();
                    InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        heightEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    heightEdit.clearFocus();
                    InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * On click, gathers the current choices into a one-off preset and starts the export, asking
     * first when the target already exists.
     */
    private void setupSaveButton() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final File outputFile = getOutputFile();
                final boolean includeAudio = includeAudioCheckBox.isChecked();
                final boolean portrait = portraitCheckBox.isChecked();
                final boolean transparentBG = transparentBgCheckBox.isChecked();
                // Portrait swaps the preset's sides, so a 1920x1080 preset becomes 1080x1920.
                int w = portrait ? selectedPreset.height : selectedPreset.width;
                int h = portrait ? selectedPreset.width : selectedPreset.height;

                // Typed sizes override the preset only while the checkbox is shown, which is the
                // case for the image formats. Non-numeric text, or a value of zero or less, shows
                // a toast and aborts the save.
                if ((customResolutionCheckBox.getVisibility() == View.VISIBLE) && customResolutionCheckBox.isChecked()) {
                    try {
                        w = Integer.parseInt(widthEdit.getText().toString());
                        h = Integer.parseInt(heightEdit.getText().toString());
                        if (w <= 0 || h <= 0) {
                            throw new IllegalArgumentException("Zero or negative width ot height.");
                        }
                    } catch (Exception ex) {
                        Toast.makeText(context, "Invalid width or height set!", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The same sum updateDetails shows. It is placed in the new preset and also passed
                // as the separate bitrate argument.
                final int quality = qualityOffset + qualitySeekBar.getProgress();
                final VideoPresets.Preset preset = new VideoPresets.Preset(
                        "", w, h, selectedPreset.frameRate, quality, selectedPreset.iFrameInterval);

                // Starts the export and then closes this screen, whatever exportVideo reported.
                final DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exportVideo(outputFormatIndex, song, visualizer, outputFile, preset, includeAudio, transparentBG, quality);
                        finish();
                    }
                };

                // For MP4 the target is a file and for images a folder, which is why the prompt
                // wording differs.
                if (outputFile.exists()) {

                    final String message = (outputFormatIndex == 0 ? "File " : "Folder ") + "with same name already exists, " +
                            "do you want to overwrite it?";

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(message);
                    builder.setPositiveButton("Overwrite", positiveButtonListener);
                    builder.setNegativeButton("Cancel", null);
                    builder.show();

                } else {
                    // The listener ignores both arguments, so a null dialog is fine.
                    positiveButtonListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
    }

    /**
     * Each edit stores the raw text and then the sanitized text into filename, refreshing the
     * shown path both times. The field's own text is never changed by sanitizing.
     */
    private void setupFilenameField() {
        filenameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                readFilename();
                updateFilePath();
            }

            @Override
            public void afterTextChanged(Editable s) {
                filename = s.toString();
                filename = sanitizeFilename(filename);
                updateFilePath();
            }
        });
        filenameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    filenameEdit.clearFocus();
                    InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * MP4 offers only the presets VideoPresets reports as supported, while image formats get the
     * full list. An empty list throws, because nothing could be selected.
     */
    private void setupPresetSpinner() {
        int preselectedIndex = 0;
        if (outputFormatIndex == 0) {
            presets = VideoPresets.getSupportedPresets();
        } else {
            presets = VideoPresets.PRESETS;
        }
        if(presets.length == 0){
            throw new IllegalStateException("No supported video preset found for this device.");
        }
        final String[] presetNames = new String[presets.length];
        for (int i = 0; i < presetNames.length; i++) {
            presetNames[i] = presets[i].name;
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, presetNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(adapter);
        // A user selection updates selectedPreset and keeps the quality slider at its relative
        // position instead of resetting it.
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedPreset = presets[pos];
                updateDetails();
                updateQualitySeekBar(false);
                updateWarning();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Touching the spinner takes focus away from a text field being edited. Returning false
        // still lets the spinner open.
        presetSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                presetSpinner.requestFocus();
                return false;
            }
        });
        //Pick first option which doesnt exceed the screen resolution (if there are some)
        if(outputFormatIndex == 0){
            // For MP4, if every preset exceeds the screen, index 0 stays selected; the image
            // formats always start at index 0.
            for(int i = 0; i < presets.length; i++){
                VideoPresets.Preset p = presets[i];
                if(!VideoPresets.exceedsScreen(p, 80)){
                    preselectedIndex = i;
                    break;
                }
            }
        }
        //this calls updateQualitySeekbar to set appropriate quality
        selectedPreset = presets[preselectedIndex];
        presetSpinner.setSelection(preselectedIndex);
    }

    /**
     * Spinner positions map directly onto outputFormatIndex, and each selection rebuilds the
     * screen through updateVisibility.
     */
    private void setupFormatSpinner() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(adapter);
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                outputFormatIndex = pos;
                updateVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the index falls back to MP4, but no view is refreshed.
                outputFormatIndex = 0;
            }
        });
        formatSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                formatSpinner.requestFocus();
                return false;
            }
        });
    }

    /**
     * Only the details need refreshing, since width and height are swapped at save time.
     */
    private void setupPortraitCheckBox() {
        portraitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateDetails();
            }
        });
    }

    /**
     * Copies the unsanitized field text; getOutputFile cleans it later.
     */
    private void readFilename() {
        filename = filenameEdit.getText().toString();
    }

    /**
     * Shows the absolute target path. As a side effect, getOutputFile rewrites filename with its
     * sanitized form.
     */
    private void updateFilePath() {
        final File outputFile = getOutputFile();
        filePathText.setText(outputFile.getAbsolutePath());
    }

    /**
     * Rebuilds the estimate text from the preset, the portrait and custom-size choices, the slider
     * and the song duration.
     */
    private void updateDetails() {

        String newDetails = "";
        if (outputFormatIndex == 0) { //mp4

            // Portrait shows the preset with width and height swapped.
            if (!portraitCheckBox.isChecked()) {
                newDetails += "Resolution: " + selectedPreset.width + "x" + selectedPreset.height + "\n";
            } else {
                newDetails += "Resolution: " + selectedPreset.height + "x" + selectedPreset.width + "\n";
            }
            newDetails += "Framerate: " + selectedPreset.frameRate + "\n";
            int quality = qualityOffset + qualitySeekBar.getProgress();
            String msg = "Print:" + quality + "; dur: " + this.song.duration.millis;
            System.out.println(msg);
            // Uses integer math until the final division. A quality of 4,000,000 over a 60 s song
            // gives 4,000,000*60/8 = 30,000,000, then /1024 = 29296, /100 = 292, shown as 29.2.
            // Only whole seconds count, so 59.9 s counts as 59.
            float size = (long) quality * (this.song.duration.millis / 1000) / 8 / 1024 / 100;
            size = size / 10.0f;
            newDetails += "Filesize: cca " + size + " MB\n";
            // quality/10 is integer division before /100f, so 4,000,000 shows as 4000.0.
            float br = quality / 10 / 100f;
            newDetails += "Video Bitrate: " + br + " Kbps\n";

        } else { //jpeg or png

            int w = 0, h = 0;

            // Unparsable custom text sets the width to 0, which makes the estimate 0.
            if (!customResolutionCheckBox.isChecked()) {
                if (!portraitCheckBox.isChecked()) {
                    w = selectedPreset.width;
                    h = selectedPreset.height;
                } else {
                    w = selectedPreset.height;
                    h = selectedPreset.width;
                }
            } else {
                try {
                    w = Integer.parseInt(widthEdit.getText().toString());
                    h = Integer.parseInt(heightEdit.getText().toString());
                } catch (Exception ex) {
                    w = 0;
                }
            }

            newDetails += "Resolution: " + w + "x" + h + "\n";
            newDetails += "Framerate: " + selectedPreset.frameRate + "\n";

            // estimated size of all frames in tenths of a GB, then scaled down
            long frameCount = this.song.duration.millis / 1000 * selectedPreset.frameRate;
            // Computed in long arithmetic because frameCount is long. For 1280x720 at 30 fps over
            // 60 s: 1800 frames, 1,658,880,000 pixels, *4/3 = 2,211,840,000, /1024/1024 = 2109,
            // /100 = 21, shown as 2.1.
            float filesize = h * (frameCount * w) * 4L / 3L / 1024L / 1024L / 100L / 10.0f;
            if(outputFormatIndex == 2){
                newDetails += "Filesize: cca " + filesize + " GB\n";
            } else if(outputFormatIndex == 1){
                // JPEG scales the PNG figure by quality/100, then truncates it to two decimals.
                float coef = (qualityOffset + qualitySeekBar.getProgress()) / 100f;
                filesize = ((int)(filesize * coef * 100f)) / 100f;
                newDetails += "Filesize: cca " + filesize + " GB\n";
            }

        }

        detailsText.setText(newDetails);
    }

    /**
     * For MP4, shows a warning on the warning colour when the preset fails the same screen test
     * used for preselection. The image formats always show the info text, and otherwise the
     * message area is hidden.
     */
    private void updateWarning(){
        String msg = "";
        if(outputFormatIndex == 0 && VideoPresets.exceedsScreen(selectedPreset, 80)){
            msg = "Warning: The chosen video resolution is larger than your device's screen resolution, what may cause artifacts in " +
                    "resulting video.";
            messageLayout.setVisibility(View.VISIBLE);
            messageLayout.setBackgroundColor(getResources().getColor(R.color.warning));
            messageText.setText(msg);
        } else if(outputFormatIndex == 1 || outputFormatIndex == 2 ){
            msg = "Info: The video will be exported as sequence of image files. You will have to use external software to convert them to movie.\n\n" +
                    "Please, note the output filepath of the exported images (shown below).";
            messageLayout.setVisibility(View.VISIBLE);
            messageLayout.setBackgroundColor(getResources().getColor(R.color.info));
            messageText.setText(msg);
        } else {
            messageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * MP4 targets filename.mp4 inside outputDir; the image formats target a folder named just
     * filename, with no extension.
     */
    private File getOutputFile() {
        filename = sanitizeFilename(filename);
        return outputFormatIndex == 0 ? new File(outputDir, filename + ".mp4") : new File(outputDir + "/" + filename);
    }

    /**
     * MP4 goes to the shared Movies directory and images to the folder StorageUtils picks. If that
     * path is neither an existing directory nor creatable, the external storage root is used
     * instead.
     */
    private void updateOutputDir() {
        if (outputFormatIndex == 0) {
            outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        } else {
            outputDir = StorageUtils.getBestStorageDir();
        }
        if ((!outputDir.isDirectory() && !outputDir.mkdirs())) {
            outputDir = Environment.getExternalStorageDirectory();
        }
    }

    /**
     * The Up button acts like Back; every other item is also reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return true;
        }
    }
}
