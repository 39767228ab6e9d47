/*
 * Provides the base for spectrum visualizers and the settings system they share. A subclass
 * supplies its name and bar count, which the base constructor reads before the subclass
 * constructor runs, and it draws each frame in drawValues; drawBytes first turns raw signed bytes
 * into that float array. Each visualizer owns a SettingsManager that keeps an ordered list of
 * typed settings. It stores them in the app-wide preferences under keys prefixed with the
 * visualizer name, builds an editing dialog from them, and on save calls back into
 * onSettingsChanged. drawProgressRing draws a loading indicator from progress state held in static
 * fields.
 */
package telvorix.visualplayer.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import telvorix.visualplayer.App;
import telvorix.visualplayer.activities.ImageManagerActivity;
import telvorix.visualplayer.dialog.HsvColorPickerDialog;
import telvorix.visualplayer.model.Vector;
import telvorix.visualplayer.videomaker.R;

public abstract class Visualizer {
    private static final int accentColor;
    private static final Paint arcPaint;
    private static final int trackColor = Color.argb(70, 0, 0, 0);
    private static final Paint textPaint;
    private static final Paint trackPaint;
    protected final int barCount;
    /**
     * Static, so setProgress or setLoadingText on any visualizer changes the ring drawn by all of
     * them.
     */
    private static String loadingText = "Loading...";
    private static int maxProgress = 100;
    private static int progress = 0;
    protected Context context;
    protected SettingsManager settings;
    /**
     * Reused buffer of barCount floats that drawBytes fills each frame.
     */
    protected float[] values;

    static {
        // Runs when the class loads, so the App context must exist by then; the three paints are
        // shared by every visualizer.
        accentColor = App.getAppContext().getResources().getColor(R.color.colorPrimary);
        trackPaint = new Paint();
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(7.0f);
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(trackColor);
        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(7.0f);
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(accentColor);
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(0.0f);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(accentColor);
    }

    /**
     * getName and getBarCount are virtual calls made before the subclass constructor body, so they
     * must not depend on subclass fields. The listener makes every save reach onSettingsChanged.
     */
    public Visualizer(Context context) {
        this.context = context;
        this.settings = new SettingsManager(context, getName());
        this.settings.setChangeListener(new SettingsManager.OnChangeListener() {
            public void onChange() {
                Visualizer.this.onSettingsChanged();
            }
        });
        this.barCount = getBarCount();
        this.values = new float[this.barCount];
    }

    public abstract String getName();

    public void setProgress(int val, int max) {
        progress = val;
        maxProgress = max;
    }

    /**
     * Clears the canvas, then draws a track circle, an arc clockwise from the top proportional to
     * progress/maxProgress, the percentage in the middle and the loading text below. For a 600x600
     * area: padding is 100, radius is min(300, 400)/2 = 150, the center is at (x+300, y+250), and
     * the loading text is centered on y+500.
     */
    public void drawProgressRing(int x, int y, int width, int height, Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int padding = Math.min(width, height) / 6;
        float radius = Math.min(height - (padding * 3), width - (padding * 2)) / 2.0f;
        Vector circleCenter = new Vector((width / 2) + x, y + padding + radius);
        RectF arcRect = new RectF(((float) circleCenter.x) - radius, ((float) circleCenter.y) - radius, ((float) circleCenter.x) + radius, ((float) circleCenter.y) + radius);
        canvas.drawCircle((float) circleCenter.x, (float) circleCenter.y, radius, trackPaint);
        canvas.drawArc(arcRect, -90.0f, (((float) progress) / ((float) maxProgress)) * 360.0f, false, arcPaint);
        textPaint.setTextSize(50.0f);
        // ascent is negative, so subtracting half of descent+ascent lowers the baseline until the
        // text is centered on the given y.
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2.0f;
        canvas.drawText(Math.round((((float) progress) / ((float) maxProgress)) * 100.0f) + "%", (float) circleCenter.x, ((float) circleCenter.y) - textOffset, textPaint);
        textPaint.setTextSize(22.0f);
        canvas.drawText(loadingText, (float) circleCenter.x, (radius + ((float) circleCenter.y)) + ((float) padding) - ((textPaint.descent() + textPaint.ascent()) / 2.0f), textPaint);
    }

    public void setLoadingText(String text) {
        loadingText = text;
    }

    /**
     * beat is always true on this path.
     */
    public void drawBytes(int x, int y, int width, int height, Canvas canvas, byte[] bytes) {
        convertBytes(this.values, bytes);
        drawValues(x, y, width, height, canvas, this.values, true);
    }

    public abstract void drawValues(int x, int y, int width, int height, Canvas canvas, float[] values, boolean beat);

    protected abstract int getBarCount();

    /**
     * Shifts each signed byte by 127, mapping -128..127 to -1..254 so that 0 becomes 127; bytes
     * needs at least vals.length entries.
     */
    protected void convertBytes(float[] vals, byte[] bytes) {
        for (int i = 0; i < vals.length; i++) {
            vals[i] = bytes[i] + 127.0f;
        }
    }

    public void showSettingsDialog() {
        this.settings.showDialog();
    }

    public abstract void onSettingsChanged();

    /**
     * A typed value with a preference key, a dialog row and a default that apply restores. index
     * is its position in the owning manager and also serves as the view id of its row.
     */
    protected abstract static class Setting {
        protected final String key;
        protected String label;
        protected SettingsManager owner;
        protected int index;

        public abstract void addToLayout(ViewGroup viewGroup);

        public abstract void apply();

        public abstract void loadFrom(SharedPreferences sharedPreferences);

        public abstract void readFromLayout(ViewGroup viewGroup);

        public abstract void saveTo(SharedPreferences.Editor editor);

        public Setting(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /**
         * The preference key is the owner's name, an underscore and the key, e.g. Circle_DAMPING;
         * before add assigns an owner it is just _DAMPING.
         */
        public String getKey() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.owner != null ? this.owner.prefsName : "");
            sb.append("_");
            sb.append(this.key);
            return sb.toString();
        }

        /**
         * add relies on this equality by key alone to reject duplicates.
         */
        public boolean equals(Object another) {
            return (another instanceof Setting) && ((Setting) another).key.equals(this.key);
        }
    }

    /**
     * Holds the settings in insertion order and the open dialog, if any. In the usual flow,
     * showDialog builds the rows, Done reads each row back, and save writes preferences and
     * notifies the listener, which reloads through loadFromPrefs.
     */
    protected static class SettingsManager {
        private final Context context;
        private OnChangeListener changeListener;
        private String prefsName;
        private AlertDialog dialog;

        private ArrayList<Setting> items = new ArrayList<>();
        /**
         * List positions after which a spacer row is inserted in the dialog.
         */
        private ArrayList<Integer> gapIndices = new ArrayList<>();
        /**
         * Next index to hand out; it equals items.size because only add increments it.
         */
        private int counter = 0;

        public SettingsManager(Context context, String prefsName) {
            this.context = context;
            this.prefsName = prefsName;
        }

        public void add(Setting setting) {
            // contains uses Setting.equals, so duplicates are detected by key.
            if (this.items.contains(setting)) {
                throw new IllegalArgumentException("Setting with name " + setting.key + " already exists in this Settings.");
            }
            setting.owner = this;
            setting.index = this.counter++;
            this.items.add(setting);
        }

        public void addAll(Setting... newSettings) {
            for (Setting setting : newSettings) {
                add(setting);
            }
        }

        public void addGap(String key) {
            // An unknown key stores -1, which matches no row position, so no gap appears.
            this.gapIndices.add(indexOf(key));
        }

        /**
         * Each setting finds its own view in the container, either by id or from state it kept
         * when its row was built.
         */
        private void readValues(AlertDialog dialog) {
            ViewGroup container = (ViewGroup) dialog.findViewById(R.id.dialog_vizsettings_container);
            Iterator<Setting> it = this.items.iterator();
            while (it.hasNext()) {
                it.next().readFromLayout(container);
            }
        }

        /**
         * Linear search by key; returns -1 when no setting has it.
         */
        private int indexOf(String key) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).key.equals(key)) {
                    return i;
                }
            }
            return -1;
        }

        public void save() {
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // listener below already sees the new values when it reloads.
            SharedPreferences.Editor editor = App.preferences.edit();
            Iterator<Setting> it = this.items.iterator();
            while (it.hasNext()) {
                it.next().saveTo(editor);
            }
            editor.apply();
            if (this.changeListener != null) {
                this.changeListener.onChange();
            }
        }

        /**
         * Reads from the app-wide preferences rather than this manager's context; each setting
         * falls back to its default when its key is absent.
         */
        public void loadFromPrefs() {
            Iterator<Setting> it = this.items.iterator();
            while (it.hasNext()) {
                it.next().loadFrom(App.preferences);
            }
        }

        /**
         * apply restores defaults for the typed settings and does nothing for the image picker;
         * save then stores them and notifies the listener.
         */
        public void resetToDefaults() {
            Iterator<Setting> it = this.items.iterator();
            while (it.hasNext()) {
                it.next().apply();
            }
            save();
        }

        /**
         * Builds a new dialog on each call, with one row per setting in list order, a spacer after
         * each position in gapIndices and a reset button at the end. The dialog stays in the field
         * while open so getDialog can reach its views, and each button handler clears it.
         */
        public void showDialog() {
            Setting s;
            AlertDialog.Builder b = new AlertDialog.Builder(this.context);
            b.setTitle("Visualizer Settings");
            b.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // readValues must run before save, or the old values would be written.
                    SettingsManager.this.readValues((AlertDialog) dialog);
                    SettingsManager.this.save();
                    SettingsManager.this.clearDialog();
                }
            });
            b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SettingsManager.this.clearDialog();
                }
            });
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            ViewGroup dialogLayout = (ViewGroup) layoutInflater.inflate(R.layout.dialog_vizsettings_base, null);
            ViewGroup container = (ViewGroup) dialogLayout.findViewById(R.id.dialog_vizsettings_container);
            int i = 0;
            Iterator<Setting> it = this.items.iterator();
            while (it.hasNext()) {
                s = it.next();
                s.addToLayout(container);
                // i equals each setting's index, since both count list positions from zero.
                if (this.gapIndices.contains(Integer.valueOf(i))) {
                    layoutInflater.inflate(R.layout.dialog_vizsettings_gap, container);
                }
                i++;
            }
            b.setView(dialogLayout);
            this.dialog = b.create();
            // Added after create so it sits below all setting rows; it resets and saves without
            // reading the rows, which discards edits made in this dialog.
            Button resetBtn = (Button) layoutInflater.inflate(R.layout.dialog_vizsettings_button, container, false);
            resetBtn.setText("Back To Defaults");
            resetBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SettingsManager.this.resetToDefaults();
                    SettingsManager.this.dialog.dismiss();
                    SettingsManager.this.clearDialog();
                }
            });
            container.addView(resetBtn);
            this.dialog.show();
        }

        private void clearDialog() {
            this.dialog = null;
        }

        public AlertDialog getDialog() {
            return this.dialog;
        }

        /**
         * These getters return null for an unknown key, and a key that belongs to another setting
         * type fails the cast with ClassCastException.
         */
        public FloatSetting getFloat(String key) {
            int index = indexOf(key);
            if (index != -1) {
                return (FloatSetting) this.items.get(index);
            }
            return null;
        }

        public CheckBoxSetting getCheckBox(String key) {
            int index = indexOf(key);
            if (index != -1) {
                return (CheckBoxSetting) this.items.get(index);
            }
            return null;
        }

        public ColorSetting getColor(String key) {
            int index = indexOf(key);
            if (index != -1) {
                return (ColorSetting) this.items.get(index);
            }
            return null;
        }

        public void setChangeListener(OnChangeListener listener) {
            this.changeListener = listener;
        }

        protected interface OnChangeListener {
            void onChange();
        }
    }

    /**
     * value is 0 until loadFrom or apply runs. This class builds no dialog row and reads none, so
     * a plain IntSetting is only stored and restored.
     */
    protected static class IntSetting extends Setting {
        protected final int defaultValue;
        public int value;

        public IntSetting(String key, String label, int defaultValue) {
            super(key, label);
            this.defaultValue = defaultValue;
        }

        public void apply() {
            this.value = this.defaultValue;
        }

        public void saveTo(SharedPreferences.Editor editor) {
            editor.putInt(getKey(), this.value);
        }

        public void loadFrom(SharedPreferences preferences) {
            this.value = preferences.getInt(getKey(), this.defaultValue);
        }

        public void addToLayout(ViewGroup container) {

        }

        public void readFromLayout(ViewGroup container) {

        }
    }

    /**
     * Stores a color as an int and edits it through a button that opens the HSV picker.
     */
    protected static class ColorSetting extends IntSetting {
        private int picked;

        public ColorSetting(String key, String label, int defaultColor) {
            super(key, label, defaultColor);
        }

        public void addToLayout(ViewGroup container) {
            Button button = (Button) LayoutInflater.from(this.owner.context).inflate(R.layout.dialog_vizsettings_button, container, false);
            button.setText(this.label);
            // Taken from value each time the row is built, so a choice dropped with Cancel does
            // not carry into the next dialog.
            picked = this.value;
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The picked color waits in picked until readFromLayout takes it on Done, so
                    // Cancel discards it.
                    new HsvColorPickerDialog(owner.context, picked).setListener(new HsvColorPickerDialog.OnColorSelectedListener() {
                        public void onColorSelected(int newColor) {
                            picked = newColor;
                        }
                    }).show();
                }
            });
            container.addView(button);
        }

        public void readFromLayout(ViewGroup container) {
            this.value = picked;
        }
    }

    /**
     * Stores nothing in preferences; its result is the image file named fileName, and the listener
     * handed in at construction decides what happens after a pick.
     */
    protected static class ImagePickerSetting extends Setting {
        private final String fileName;
        private final ImageManagerActivity.ImagePickListener listener;

        public ImagePickerSetting(String key, String label, String fileName, ImageManagerActivity.ImagePickListener listener) {
            super(key, label);
            this.fileName = fileName;
            this.listener = listener;
        }

        public void apply() {
        }

        public void saveTo(SharedPreferences.Editor editor) {
        }

        public void loadFrom(SharedPreferences preferences) {
        }

        public void addToLayout(ViewGroup container) {
            Button button = (Button) LayoutInflater.from(ImagePickerSetting.this.owner.context).inflate(R.layout.dialog_vizsettings_button, container, false);
            button.setText(ImagePickerSetting.this.label);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // owner.context must be an Activity here, or the cast throws.
                    Display display = ((Activity) owner.context).getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // Half the smaller screen side, e.g. 540 on a 1080x1920 display, is passed as
                    // both dimensions.
                    int side = Math.min(size.x / 2, size.y / 2);
                    ImageManagerActivity.startForPath(owner.context, fileName, Bitmap.CompressFormat.PNG, side, side, true, listener);
                }
            });
            container.addView(button);
        }

        public void readFromLayout(ViewGroup container) {
        }
    }

    /**
     * Boolean setting edited through a checkbox row.
     */
    protected static class CheckBoxSetting extends Setting {
        private final boolean defaultValue;
        public boolean value;

        public CheckBoxSetting(String key, String label, boolean defaultValue) {
            super(key, label);
            this.defaultValue = defaultValue;
        }

        public void apply() {
            this.value = this.defaultValue;
        }

        public void saveTo(SharedPreferences.Editor editor) {
            editor.putBoolean(getKey(), this.value);
        }

        public void loadFrom(SharedPreferences preferences) {
            this.value = preferences.getBoolean(getKey(), this.defaultValue);
        }

        public void addToLayout(ViewGroup container) {
            CheckBox checkBox = (CheckBox) LayoutInflater.from(this.owner.context).inflate(R.layout.dialog_vizsettings_checkbox, container, false);
            checkBox.setChecked(this.value);
            // Unique indices within one manager keep this id from clashing with the other rows, so
            // readFromLayout and the logo picker can find this checkbox by it.
            checkBox.setId(this.index);
            checkBox.setText(this.label);
            container.addView(checkBox);
        }

        public void readFromLayout(ViewGroup container) {
            // Expects the row to exist in container; only readValues calls this, on a dialog built
            // by showDialog.
            this.value = ((CheckBox) container.findViewById(this.index)).isChecked();
        }
    }

    /**
     * Edited with a SeekBar whose integer progress counts steps of 1/scale = 0.01 above min.
     */
    protected static class FloatSetting extends Setting {
        private final float defaultValue;
        private final float max;
        private final float min;
        private final float scale;
        public float value;

        public FloatSetting(String key, String label, float defaultValue, float min, float max) {
            super(key, label);
            this.scale = 100.0f;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
        }

        public void apply() {
            this.value = this.defaultValue;
        }

        public void saveTo(SharedPreferences.Editor editor) {
            editor.putFloat(getKey(), this.value);
        }

        public void loadFrom(SharedPreferences preferences) {
            this.value = preferences.getFloat(getKey(), this.defaultValue);
        }

        public void addToLayout(ViewGroup container) {
            LayoutInflater inflater = LayoutInflater.from(this.owner.context);
            TextView labelView = (TextView) inflater.inflate(R.layout.dialog_vizsettings_label, container, false);
            labelView.setText(this.label);
            container.addView(labelView);
            SeekBar slider = (SeekBar) inflater.inflate(R.layout.dialog_vizsettings_seekbar, container, false);
            // For Damping (0.4 to 0.95) the slider has 55 steps, and the value 0.68 maps to
            // progress 28.
            slider.setMax((int) ((this.max - this.min) * this.scale));
            slider.setId(this.index);
            slider.setProgress((int) ((this.value - this.min) * this.scale));
            container.addView(slider);
        }

        public void readFromLayout(ViewGroup container) {
            // Progress 28 reads back as 0.28 + 0.4 = 0.68. Because the cast in addToLayout
            // truncates, a stored value that is off the 0.01 grid drops to the step below when
            // saved.
            this.value = (((SeekBar) container.findViewById(this.index)).getProgress() / this.scale) + this.min;
        }
    }
}
