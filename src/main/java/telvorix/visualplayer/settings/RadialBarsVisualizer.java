/*
 * Draws an audio spectrum as bars that radiate from a circle, with an optional custom logo in the
 * middle. The constructor registers the user settings and then calls onSettingsChanged. That
 * method copies the stored values into fields and reloads the logo, and drawValues reads only
 * those fields on each frame. Every frame, drawValues centres the drawing, sizes the inner circle
 * from the mean of the values, draws one rotated bar per value outward from that circle, and
 * finally draws the logo. barHeights and bigCircleRadius keep their values between frames, so each
 * frame is blended with the previous one instead of replacing it.
 */
package telvorix.visualplayer.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.Toast;

import telvorix.visualplayer.activities.ImageManagerActivity;
import telvorix.visualplayer.library.ImageUtils;
import telvorix.visualplayer.library.MathUtils;

public class RadialBarsVisualizer extends Visualizer{
    private Paint fillPaint;
    private Paint borderPaint;
    private Paint logoPaint;
    private float scale;
    private float[] barHeights;
    private float sensitivity, beatSensitivity;
    private float barWidth, borderWidth;
    private boolean scaleToBeat, hueGradient;
    private boolean useCustomLogo;
    private float customLogoSize;
    private int[] colors = new int[3]; //fill, border, center
    private float damping, centerDamping;

    private int[] center = new int[]{0, 0};
    private int radius;
    /**
     * radiusFactor sets the base circle radius as a share of the shorter view side.
     * barHeightFactor multiplies each raw value before the sensitivity setting is applied.
     */
    private final float radiusFactor = 0.15f, barHeightFactor = 2.0f, minBarWidth = 1, maxBarWidth = 9, minBorderWidth = 0, maxBorderWidth = 12;

    public RadialBarsVisualizer(final Context context){
        super(context);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        logoPaint = new Paint();
        logoPaint.setFilterBitmap(true);
        logoPaint.setAntiAlias(true);

        // One smoothed height per bar, sized from the inherited barCount that the drawing loop
        // also iterates over; the contents carry over between frames.
        barHeights = new float[barCount];
        settings.addAll(new FloatSetting("KEY_SENSITIVITY", "Sensitivity", 1.0f, 0.0f, 10.0f),
                   new FloatSetting("KEY_CENTER_SENSITIVITY", "Beat Sensitivity", 1.0f, 0.0f, 10.0f),
                   new FloatSetting("KEY_BAR_WIDTH", "Bar Width", 5.0f, 1.0f, 10.0f),
                   new FloatSetting("KEY_BORDER_WIDTH", "Border Width", 0.0f, 0.0f, 12.0f),
                   new CheckBoxSetting("KEY_SCALE_TO_BEAT", "Scale to Beat", true),
                   new ColorSetting("KEY_FILL_COLOR", "Set Fill Color", 0xFFFF00FF),
                   new CheckBoxSetting("KEY_FILL_TYPE_BOOL", "Hue Gradient", true),
                   new ColorSetting("KEY_KEY_BORDER_COLOR", "Set Border Color", Color.WHITE),
                   new ColorSetting("KEY_COL_3", "Set Center Color", Color.rgb(40, 40, 40)),
                   new ImagePickerSetting("LOGO", "Pick Custom Logo", "RadialBars_customlogo.png", new ImageManagerActivity.ImagePickListener() {
                       // After an image is picked, this reloads the bitmap and ticks the Show
                       // Custom Logo checkbox in the open settings dialog, which it finds by using
                       // the setting's index as the view id. A null file name only shows a toast.
                       @Override
                       public void onPathSelected(String imageFileName) {
                           if(imageFileName != null){
                               loadCustomLogo();
                               android.support.v7.app.AlertDialog settingsDialog = settings.getDialog();
                               if(settings.getDialog() != null){
                                   CheckBoxSetting customLogoSetting = settings.getCheckBox("KEY_USE_CUSTOM_LOGO");
                                   if(customLogoSetting != null){
                                       CheckBox checkBox = (CheckBox) settingsDialog.findViewById(customLogoSetting.index);
                                       if(checkBox != null)
                                           checkBox.setChecked(true);
                                   }
                               }
                           }else{
                               Toast.makeText(context, "Logo couldn't be loaded.", Toast.LENGTH_SHORT).show();
                           }
                       }
                   }),
                   new CheckBoxSetting("KEY_USE_CUSTOM_LOGO", "Show Custom Logo", false),
                   new FloatSetting("KEY_CUSTOM_LOGO_SIZE", "Custom Logo Size", 1.0f, 0.0f, 5.0f),
                   new FloatSetting("DAMPING", "Damping", 0.68f, 0.5f, 0.95f),
                   new FloatSetting("CENTER_DAMPING", "Center Damping", 0.80f, 0.4f, 0.95f),
                   new FloatSetting("SCALE", "Scale", 1.0f, 0.1f, 2.5f));

        //add gaps after some settings:
        settings.addGap("KEY_CENTER_SENSITIVITY");
        settings.addGap("KEY_BORDER_WIDTH");
        settings.addGap("KEY_SCALE_TO_BEAT");
        settings.addGap("KEY_FILL_TYPE_BOOL");
        settings.addGap("KEY_COL_3");
        settings.addGap("KEY_CUSTOM_LOGO_SIZE");

        // Fills the fields from stored preferences before the first frame, because drawValues
        // reads only these fields.
        onSettingsChanged();
    }

    private Bitmap customLogo;
    private void loadCustomLogo(){
        // If loading returns null, the field stays null and drawValues skips the logo. setHasAlpha
        // keeps the picked image's transparent pixels transparent.
        customLogo = ImageUtils.loadBitmap(context, "RadialBars_customlogo.png");
        if(customLogo != null)
            customLogo.setHasAlpha(true);
    }

    @Override
    public String getName(){
        return "RadialBars";
    }

    /**
     * Multiplier for both the inner circle and the radius where bars start. It is kept across
     * frames so that each frame moves it only part of the way toward its new target.
     */
    private float bigCircleRadius = 1;
    @Override
    public void drawValues(int left, int top, int width, int height, Canvas canvas, float[] values, boolean isBeat){
        center[0] = width / 2 + left;
        center[1] = height / 2 + top;

        canvas.save();
        // Scaling about the centre keeps the drawing centred at any Scale setting. The save above
        // and the restore at the end undo the scaling for the caller.
        if(scale != 1.0f){
            canvas.scale(scale, scale, center[0], center[1]);
        }

        // The base radius is 15% of the shorter side; for example, 1080 x 1920 gives (int)(1080 *
        // 0.15) = 162.
        radius = (int)(Math.min(width, height) * radiusFactor);

        if(scaleToBeat){
            float staticBassFactor = 0;
            //center circle size = mean value of all intensities * settings
            for(int i = 0; i < barCount; i++){
                staticBassFactor += values[i];
            }
            // Divides the sum by barCount and then by a further 20, so a mean value of 40 gives a
            // factor of 2.
            staticBassFactor /= barCount * 20;

            // On a beat the target is scaled by 0.8. Example: factor 2, Beat Sensitivity 1 and no
            // beat give a target of 2 / 1.2 + 1 ≈ 2.67. At the default Center Damping of 0.80, the
            // lerp weight is 1 - 0.80 = 0.2.
            float scalingBeatFactor = 1.0f;
            if(isBeat)
                scalingBeatFactor = 0.8f;
            //smoothen the values
            bigCircleRadius = MathUtils.lerp(bigCircleRadius, scalingBeatFactor * (staticBassFactor * beatSensitivity) / 1.2f + 1.0f, 1.0f - centerDamping);
        }else{
            // With Scale to Beat off, the circle keeps a fixed multiplier and no smoothing is
            // applied.
            bigCircleRadius = 1.6f;
        }

        //draw inner circle
        fillPaint.setStrokeWidth(0);
        fillPaint.setColor(colors[2]);
        // setColor has just taken on the alpha of the centre colour. That alpha is saved, replaced
        // by 127 to draw a half transparent circle of radius * 0.67 * bigCircleRadius, and then
        // put back.
        int alpha = fillPaint.getAlpha();
        fillPaint.setAlpha(127);
        canvas.drawCircle(center[0], center[1], radius * 0.67f * bigCircleRadius, fillPaint);
        fillPaint.setAlpha(alpha);

        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Bar and border widths are stored in dp and converted to pixels for the current screen
        // density.
        float coreBarThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, barWidth, displayMetrics);
        float barBorderThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, displayMetrics);

        fillPaint.setStrokeWidth(coreBarThickness);
        // The border stroke is the core width plus the border width. Once the narrower fill line
        // is drawn over it, the border shows on both sides.
        borderPaint.setStrokeWidth(coreBarThickness + barBorderThickness);
        borderPaint.setColor(colors[1]);

        for(int i = 0; i < barCount; i++){
            // On a beat, raw heights shrink by 0.84. Example: value 50, factor 2 and sensitivity 1
            // give 100; with radius 162 the target length is 162 / 160 * 100 = 101.25 pixels.
            float barValue = (isBeat ? 0.84f : 1.0f) * (values[i] * barHeightFactor) * sensitivity;
            float size = radius / 160.0f * barValue;
            //smoothen the bar heights

            float smoothFactor = 1.0f;
            if(isBeat)
                smoothFactor = 0.9f;

            // The lerp weight is 1 - smoothFactor * damping. That is 0.32 at the default damping
            // of 0.68, or 1 - 0.9 * 0.68 = 0.388 on a beat.
            barHeights[i] = MathUtils.lerp(barHeights[i], size, 1.0f - smoothFactor * damping);

            if(hueGradient){
                // Hue rises with the bar index around the whole circle; with 36 bars, bar 9 gets 9
                // / 36 * 360 = 90 degrees.
                float ratio = i * 1.0f / barCount;
                float hue = ratio * 360;
                fillPaint.setColor(Color.HSVToColor(new float[]{hue, 1.0f, 1.0f}));
            }else{
                fillPaint.setColor(colors[0]);
            }

            canvas.save();
            canvas.translate(center[0], center[1]);
            // Rotation starts at -180 degrees for bar 0, so bar 0 points straight down and later
            // bars follow clockwise in equal steps. The save and restore stop each bar's transform
            // from adding to the next one.
            canvas.rotate((360.0f * i / barCount) - 180);
            // The border line is drawn first so that the fill line covers its middle. Both lines
            // start at the circle edge and end one pixel past the smoothed height, so even a zero
            // height gives a one pixel line.
            if(barBorderThickness > 0)
                canvas.drawLine(0, -radius * bigCircleRadius, 0, -radius * bigCircleRadius - barHeights[i] - 1, borderPaint);
            canvas.drawLine(0, -radius * bigCircleRadius, 0, -radius * bigCircleRadius - barHeights[i] - 1, fillPaint); //draw corresponding line for fill color
            canvas.restore();
        }

        //draw center circle with logo
        int logoSize = (int)(radius * 0.67f * bigCircleRadius * customLogoSize);
        // logoSize is half the side of the square the bitmap is stretched into, centred on the
        // view. It follows both bigCircleRadius and the Custom Logo Size setting.
        if(useCustomLogo && customLogo != null)
            canvas.drawBitmap(customLogo, null, new RectF(center[0] - logoSize, center[1] - logoSize, center[0] + logoSize, center[1] + logoSize), logoPaint);

        canvas.restore();
    }

    @Override
    protected int getBarCount(){
        return 36;
    }

    @Override
    public void onSettingsChanged(){
        // Stored preferences are loaded first so the getters below return saved values. The logo
        // file is read from storage again on every settings change.
        settings.loadFromPrefs();
        sensitivity = settings.getFloat("KEY_SENSITIVITY").value;
        beatSensitivity = settings.getFloat("KEY_CENTER_SENSITIVITY").value;
        scaleToBeat = settings.getCheckBox("KEY_SCALE_TO_BEAT").value;
        damping = settings.getFloat("DAMPING").value;
        centerDamping = settings.getFloat("CENTER_DAMPING").value;
        scale = settings.getFloat("SCALE").value;
        colors[0] = settings.getColor("KEY_FILL_COLOR").value;
        colors[1] = settings.getColor("KEY_KEY_BORDER_COLOR").value;
        colors[2] = settings.getColor("KEY_COL_3").value;
        barWidth = settings.getFloat("KEY_BAR_WIDTH").value;
        borderWidth = settings.getFloat("KEY_BORDER_WIDTH").value;
        hueGradient = settings.getCheckBox("KEY_FILL_TYPE_BOOL").value;
        useCustomLogo = settings.getCheckBox("KEY_USE_CUSTOM_LOGO").value;
        customLogoSize = settings.getFloat("KEY_CUSTOM_LOGO_SIZE").value;
        loadCustomLogo();
    }
}
