/*
 * Draws a spectrum as a closed polygon whose 36 vertex distances from the center follow the bar
 * values, with two rotated colored copies behind it and three concentric filled circles plus an
 * optional logo in the middle. The constructor registers its settings and then calls
 * onSettingsChanged, which copies the stored values into plain fields and reloads the logo.
 * drawValues reads only those fields. radii and beatScale persist between frames, so each call
 * eases them toward new targets instead of jumping.
 */
package telvorix.visualplayer.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.Toast;

import telvorix.visualplayer.activities.ImageManagerActivity;
import telvorix.visualplayer.library.ImageUtils;
import telvorix.visualplayer.library.MathUtils;
import telvorix.visualplayer.model.Vector;
import telvorix.visualplayer.videomaker.R;

public class CircleVisualizer extends Visualizer {
    /**
     * Cached custom logo set by loadLogo; it stays null when no file can be loaded, and drawing
     * then skips it.
     */
    private Bitmap logoBitmap;

    /**
     * Indexed by the number in the KEY_COL_n key: 0 is the main polygon, 1 and 2 are the rotated
     * copies and the two outer circles, and 3 is the innermost circle.
     */
    private int[] colors;
    private Paint bitmapPaint;
    private float sensitivity;
    private float centerSensitivity;
    private int radius;
    private float damping;
    private float centerDamping;
    /**
     * Grows the inner circles, the logo and the rotation of the colored copies; it starts at 1 and
     * is eased each frame toward a target derived from the average bar value.
     */
    private float beatScale;
    private int[] center;
    private boolean useCustomLogo;
    private float customLogoSize;
    private float scale;
    private final float smoothing;
    /**
     * Two values eased each frame toward random numbers below the color shift computed in
     * drawValues.
     */
    private int[] offsets;
    private Paint strokePaint;

    /**
     * Smoothed radius per bar in pixels, carried from frame to frame; it starts at zero, so the
     * shape grows out from the center over the first frames.
     */
    private float[] radii;

    public CircleVisualizer(final Context context) {
        super(context);

        this.smoothing = 0.9f;

        this.colors = new int[4];
        this.beatScale = 1.0f;
        this.center = new int[] {0, 0};
        this.offsets = new int[] {0, 0};

        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);

        // barCount is already set here because the base constructor calls getBarCount before this
        // body runs.
        this.radii = new float[this.barCount];

        this.bitmapPaint = new Paint();
        this.bitmapPaint.setFilterBitmap(true);
        this.bitmapPaint.setAntiAlias(true);

        // Each key is stored in preferences prefixed by this visualizer's name, and this order is
        // the order of the dialog rows; a repeated key makes add throw.
        this.settings.addAll(
                new FloatSetting("KEY_SENSITIVITY", "Sensitivity", 1.0f, 0.0f, 10.0f),
                new FloatSetting("KEY_CENTER_SENSITIVITY", "Beat Sensitivity", 1.0f, 0.0f, 10.0f),
                new ColorSetting("KEY_COL_0", "Set Main Color", Color.YELLOW),
                new ColorSetting("KEY_COL_2", "Set Color 1", Color.MAGENTA),
                new ColorSetting("KEY_COL_1", "Set Color 2", Color.CYAN),
                new ColorSetting("KEY_COL_3", "Set Center Color", context.getResources().getColor(R.color.visualizerBackground)),
                new ImagePickerSetting("LOGO", "Pick Custom Logo", "Circle_customlogo.png", new ImageManagerActivity.ImagePickListener() {
                    // A non-null path means the logo file was written, so it is reloaded. If the
                    // settings dialog is still open, its custom-logo checkbox is ticked so that
                    // pressing Done stores the choice.
                    public void onPathSelected(final String imagePath) {
                        if (imagePath != null) {
                            CircleVisualizer.this.loadLogo();
                            final AlertDialog currentDialog = CircleVisualizer.this.settings.getDialog();
                            if (CircleVisualizer.this.settings.getDialog() != null) {
                                final CheckBoxSetting setting = CircleVisualizer.this.settings.getCheckBox("KEY_USE_CUSTOM_LOGO");
                                if (setting != null) {
                                    // addToLayout gave the checkbox its setting's index as view
                                    // id, which is how it is found here.
                                    final CheckBox checkBox = (CheckBox) currentDialog.findViewById(setting.index);
                                    if (checkBox != null) {
                                        checkBox.setChecked(true);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        Toast.makeText(context, "Logo couldn't be loaded.", Toast.LENGTH_SHORT).show();
                    }
                }),
                new CheckBoxSetting("KEY_USE_CUSTOM_LOGO", "Show Custom Logo", false),
                new FloatSetting("KEY_CUSTOM_LOGO_SIZE", "Custom Logo Size", 1.0f, 0.0f, 5.0f),
                new FloatSetting("DAMPING", "Damping", 0.68f, 0.4f, 0.95f),
                new FloatSetting("CENTER_DAMPING", "Center Damping", 0.8f, 0.4f, 0.95f),
                new FloatSetting("SCALE", "Scale", 1.0f, 0.1f, 2.5f)
        );
        // Each gap goes after the named row; these calls must follow addAll because the key is
        // resolved to a list position at call time.
        this.settings.addGap("KEY_CENTER_SENSITIVITY");
        this.settings.addGap("KEY_COL_3");
        this.settings.addGap("KEY_CUSTOM_LOGO_SIZE");

        // Loads stored values into the fields before the first frame is drawn.
        onSettingsChanged();
    }

    /**
     * Called on every settings change and after a new pick, so a replaced file is read again.
     */
    private void loadLogo() {
        this.logoBitmap = ImageUtils.loadBitmap(this.context, "Circle_customlogo.png");
        if (this.logoBitmap != null) {
            this.logoBitmap.setHasAlpha(true);
        }
    }

    public String getName() {
        return "Circle";
    }

    /**
     * Each frame eases beatScale and every radius toward targets taken from values, builds the
     * polygon, then draws it and the center circles around the midpoint of the area; values must
     * hold at least barCount entries.
     */
    public void drawValues(int x, int y, int width, int height, Canvas canvas, float[] values, boolean beat) {
        int i;
        this.center[0] = (width / 2) + x;
        this.center[1] = (height / 2) + y;

        canvas.save();
        if (this.scale != 1.0f) {
            canvas.scale(this.scale, this.scale, this.center[0], this.center[1]);
        }

        // avg is the mean bar value divided by 20; if every value is 127 it is 127*36/720 = 6.35.
        float avg = 0.0f;
        for (i = 0; i < this.barCount; i++) {
            avg += values[i];
        }
        avg /= this.barCount * 20;

        float scaleTarget = 1.0f;
        if (beat) {
            scaleTarget = 0.6f;
        }
        // The target is avg*scaleTarget*centerSensitivity/1.2 + 1; with avg 6.35, a beat (0.6) and
        // sensitivity 1 it is 4.175. The last argument, 1 - centerDamping (0.2 by default), sets
        // how far beatScale moves per frame, so higher damping gives slower change.
        this.beatScale = MathUtils.lerp(this.beatScale, ((((avg * scaleTarget) * this.centerSensitivity) / 1.2f) + 1.0f) * 1.0f, 1.0f - this.centerDamping);

        // A width of 0 dip is 0 pixels; the paint keeps its default fill style, so the polygon and
        // the circles are drawn filled.
        float strokeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0f, this.context.getResources().getDisplayMetrics());
        this.strokePaint.setStrokeWidth(strokeSize);

        // Narrow areas are sized by width alone: 1080x1920 gives 270 and 400x800 gives 100.
        if (width < 500) {
            this.radius = width / 4;
        } else {
            this.radius = Math.min(width, height) / 4;
        }

        Path circle = new Path();
        // The path starts at (0, radii[0]), read before this frame's update, and the loop adds no
        // line for bar 0, so its newly computed vertex is not part of the outline.
        circle.moveTo(0.0f, this.radii[0]);

        for (i = 0; i < this.barCount; i++) {
            float amp = values[i] * 0.9f * this.sensitivity;
            if (beat) {
                amp *= 0.7f;
            }
            float targetRadius = this.radius + amp;
            float lerpAmount = 1.0f;
            if (beat) {
                lerpAmount = 0.9f;
            }
            // On a beat the amplitude is scaled by 0.7 and the blend is 1 - damping*0.9. With
            // damping 0.68, value 127, sensitivity 1 and radius 270, the target is 270 + 80.01 and
            // the radius moves about 0.388 of the way there.
            this.radii[i] = MathUtils.lerp(this.radii[i], targetRadius, 1.0f - (this.damping * lerpAmount));

            // Angles run down from 2π in steps of 2π/barCount, which is 10 degrees for 36 bars.
            Vector pos = new Vector((Math.PI * 2) - (i * ((Math.PI * 2) / this.barCount)));
            pos.scale(this.radii[i]);
            if (i > 0) {
                circle.lineTo((float) pos.x, (float) pos.y);
            }
        }
        circle.close();

        // colorShift is the mean radius of the first barCount/5 bars (7 of 36) divided by 5; radii
        // of 300 give 2100/35 = 60. Values under 30 are pulled 30% toward zero.
        float colorShift = 0.0f;
        for (i = 0; i < this.barCount / 5; i++) {
            colorShift += this.radii[i];
        }
        colorShift /= (this.barCount / 5) * 5;
        if (colorShift < 30.0f) {
            colorShift = MathUtils.lerp(colorShift, 0.0f, 0.3f);
        }
        this.offsets[0] = (int) MathUtils.lerp(this.offsets[0], MathUtils.randomBelow((int) colorShift), 0.4f);
        this.offsets[1] = (int) MathUtils.lerp(this.offsets[1], MathUtils.randomBelow((int) colorShift), 0.4f);

        // The rotations add up to -3, then +3, then 0 times beatScale degrees, so the colors[1]
        // and colors[2] copies sit on either side of the main shape, which is drawn last,
        // unrotated and on top.
        canvas.translate(this.center[0], this.center[1]);
        canvas.rotate(-3.0f * this.beatScale);
        this.strokePaint.setColor(this.colors[1]);
        canvas.drawPath(circle, this.strokePaint);
        canvas.rotate(6.0f * this.beatScale);
        this.strokePaint.setColor(this.colors[2]);
        canvas.drawPath(circle, this.strokePaint);
        canvas.rotate(-3.0f * this.beatScale);
        this.strokePaint.setColor(this.colors[0]);
        canvas.drawPath(circle, this.strokePaint);

        // The circles are drawn largest first, so each smaller one covers the middle of the one
        // before and leaves rings; all three scale with beatScale.
        this.strokePaint.setStrokeWidth(0.0f);
        this.strokePaint.setColor(this.colors[2]);
        canvas.drawCircle(0.0f, 0.0f, (this.radius * 0.47f) * this.beatScale, this.strokePaint);
        this.strokePaint.setColor(this.colors[1]);
        canvas.drawCircle(0.0f, 0.0f, (this.radius * 0.37f) * this.beatScale, this.strokePaint);
        this.strokePaint.setColor(this.colors[3]);
        canvas.drawCircle(0.0f, 0.0f, (this.radius * 0.27f) * this.beatScale, this.strokePaint);

        // This is half the side of the logo square; at size 1 it matches the innermost circle,
        // e.g. 0.27*270*1*1 = 72.9, truncated to 72, for a 144-pixel square.
        int scaledHalfLogoSize = (int) (((0.27f * this.radius) * this.beatScale) * this.customLogoSize);
        if (this.useCustomLogo && this.logoBitmap != null) {
            canvas.drawBitmap(this.logoBitmap, null, new RectF(-scaledHalfLogoSize, -scaledHalfLogoSize, scaledHalfLogoSize, scaledHalfLogoSize), this.bitmapPaint);
        }

        // Undoes the scale, translation and rotations, leaving the canvas as the caller had it.
        canvas.restore();
    }

    /**
     * Returned as a constant because the base constructor calls it before this class's fields are
     * set.
     */
    protected int getBarCount() {
        return 36;
    }

    /**
     * Runs from the constructor and after each settings save; loadFromPrefs must come first so the
     * getters return stored values rather than unset zeros.
     */
    public void onSettingsChanged() {
        this.settings.loadFromPrefs();

        this.sensitivity = this.settings.getFloat("KEY_SENSITIVITY").value;
        this.centerSensitivity = this.settings.getFloat("KEY_CENTER_SENSITIVITY").value;
        this.damping = this.settings.getFloat("DAMPING").value;
        this.centerDamping = this.settings.getFloat("CENTER_DAMPING").value;
        this.scale = this.settings.getFloat("SCALE").value;

        this.colors[0] = this.settings.getColor("KEY_COL_0").value;
        this.colors[1] = this.settings.getColor("KEY_COL_1").value;
        this.colors[2] = this.settings.getColor("KEY_COL_2").value;
        this.colors[3] = this.settings.getColor("KEY_COL_3").value;
        this.useCustomLogo = this.settings.getCheckBox("KEY_USE_CUSTOM_LOGO").value;
        this.customLogoSize = this.settings.getFloat("KEY_CUSTOM_LOGO_SIZE").value;

        loadLogo();
    }
}
