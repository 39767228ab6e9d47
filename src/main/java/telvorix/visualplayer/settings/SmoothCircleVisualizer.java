/*
 * Draws the spectrum as a closed, mirror-symmetric shape around the centre, with three stacked
 * discs and an optional logo inside it. The constructor registers settings and calls
 * onSettingsChanged, which copies stored values into fields that drawValues reads on each frame.
 * drawValues smooths a disc scale from the mean of all values and turns the first 19 values into
 * smoothed distances along a half turn. It then mirrors those points to close the shape and joins
 * all 36 points with cubic Bézier segments. barHeights and centerFactor keep their values between
 * frames for smoothing, while the barDraw points are rebuilt every frame.
 */
package telvorix.visualplayer.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.Toast;

import telvorix.visualplayer.activities.ImageManagerActivity;
import telvorix.visualplayer.library.ImageUtils;
import telvorix.visualplayer.library.MathUtils;
import telvorix.visualplayer.model.Vector;
import telvorix.visualplayer.videomaker.R;

public class SmoothCircleVisualizer extends Visualizer{
    private Paint strokePaint;
    private Paint logoPaint;
    private int[] center = new int[]{0, 0};
    private int[] centerPadding = new int[]{0, 0};
    private int radius;
    /**
     * Scale for the three discs and the logo, kept across frames so that it eases toward each new
     * target.
     */
    private float centerFactor = 1.0f;
    /**
     * Points 0 to 18 are computed from the values, and the remaining points mirror them.
     */
    private final int sidePointCount = 19;
    private final float barHeightFactor = 0.9f;
    private float sensitivity = 1.0f, beatSensitivity = 1.0f;
    private float[] barHeights;
    private boolean useCustomLogo;
    private float customLogoSize;
    private float damping, centerDamping;
    private float scale;

    private int[] colors = new int[4]; //main, inner ring, outer ring, center
    private Vector[] barDraw;

    private Bitmap customLogo;
    public SmoothCircleVisualizer(final Context context){
        super(context);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // Fixed at 36 points regardless of barCount; the mirror rule in drawValues, which maps i
        // to 36 - i, relies on this length.
        barHeights = new float[36];
        barDraw = new Vector[barHeights.length];
        // Every slot needs a Vector because drawValues writes x and y into slots 0 to 18 before
        // adding to them.
        for(int i = 0; i < barDraw.length; i++){
            barDraw[i] = new Vector();
        }

        logoPaint = new Paint();
        logoPaint.setFilterBitmap(true);
        logoPaint.setAntiAlias(true);

        settings.addAll(new FloatSetting("KEY_SENSITIVITY", "Sensitivity", 1.0f, 0.0f, 10.0f),
                   new FloatSetting("KEY_CENTER_SENSITIVITY", "Beat Sensitivity", 1.0f, 0.0f, 10.0f),
                   new ColorSetting("KEY_COL_0", "Set Main Color", Color.YELLOW),
                   new ColorSetting("KEY_COL_2", "Set Color 1", 0xFFFF00FF),
                   new ColorSetting("KEY_COL_1", "Set Color 2", 0xFF00FFFF),
                   new ColorSetting("KEY_COL_3", "Set Center Color", context.getResources().getColor(R.color.visualizerBackground)),
                   new ImagePickerSetting("LOGO", "Pick Custom Logo", "SmoothCircle_customlogo.png", new ImageManagerActivity.ImagePickListener() {
                       @Override
                       public void onPathSelected(String imageFileName) {
                           // Same flow as the other visualizers' logo picker: reload the bitmap,
                           // then tick Show Custom Logo in the open dialog. A null name only shows
                           // a toast.
                           if(imageFileName != null){
                               loadLogo();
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
                   new FloatSetting("DAMPING", "Damping", 0.68f, 0.4f, 0.95f),
                   new FloatSetting("CENTER_DAMPING", "Center Damping", 0.80f, 0.4f, 0.95f),
                   new FloatSetting("SCALE", "Scale", 1.0f, 0.1f, 2.5f));

        //add gaps after some settings
        settings.addGap("KEY_CENTER_SENSITIVITY");
        settings.addGap("KEY_COL_3");
        settings.addGap("KEY_CUSTOM_LOGO_SIZE");

        // Fills the fields from stored preferences before the first frame.
        onSettingsChanged();
    }

    private void loadLogo(){
        // If loading returns null, the field stays null and the logo is not drawn.
        customLogo = ImageUtils.loadBitmap(context, "SmoothCircle_customlogo.png");
        if(customLogo != null)
            customLogo.setHasAlpha(true);
    }

    @Override
    public String getName(){
        return "SmoothCircle";
    }

    @Override
    public void drawValues(int left, int top, int width, int height, Canvas canvas, float[] values, boolean isBeat){
        center[0] = width / 2 + left;
        center[1] = height / 2 + top;

        canvas.save();
        if(scale != 1.0f){
            canvas.scale(scale, scale, center[0], center[1]);
        }

        //circle size = mean value of all intensities * settings
        float overallAmplitude = 0;
        for(float barAmplitude: values)
            overallAmplitude += barAmplitude;
        // The mean of all values divided by 20; for example, a mean of 30 gives 1.5.
        overallAmplitude /= values.length * 20;

        // On a beat the disc target is scaled by 0.6. Example: amplitude 1.5, Beat Sensitivity 1
        // and no beat give 1.5 / 1.2 + 1 = 2.25, approached with lerp weight 1 - 0.80 = 0.2 at the
        // default Center Damping.
        float usedBeatSensitivity = 0.6f;
        float scalingBeatFactor = 1.0f;
        if(isBeat)
            scalingBeatFactor *= usedBeatSensitivity;
        //smoothen the values
        centerFactor = MathUtils.lerp(centerFactor, scalingBeatFactor * overallAmplitude * beatSensitivity / 1.2f + 1.0f, 1.0f - centerDamping);

        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 0 dp converts to 0 pixels at any density, and a stroke width of 0 draws a hairline. The
        // paint keeps its default fill style, so the path and circles come out as filled shapes.
        float coreBarThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, displayMetrics);

        strokePaint.setStrokeWidth(coreBarThickness);
        strokePaint.setColor(colors[0]);

        // Narrow views are sized from width alone and wider ones from the shorter side. Width 400
        // gives 100, and a 1080 x 720 view gives 180.
        if(width < 500)
            radius = width / 4;
        else
            radius = Math.min(width, height) / 4;

        // From here on, all points and circles are relative to the centre. The restore at the end
        // removes this translation along with the scale.
        canvas.translate(center[0], center[1]);

        //curve points: the first half is computed, the second half mirrors it
        for(int i = 0; i < barDraw.length; i++){
            if(i < sidePointCount){
                // On a beat, the value is cut by 0.7 and the smoothing factor is lowered to 0.93.
                // The target distance is the base radius plus the value, so zero input settles
                // into a plain circle of that radius.
                float barValue = values[i] * barHeightFactor * sensitivity;
                float factor = 1.0f;
                if(isBeat)
                    factor *= 0.7f;
                barValue *= factor;

                //smoothen the bar heights
                float smooth = 1.0f;
                if(isBeat)
                    smooth *= 0.93f;
                // The lerp weight is 1 - smooth * damping: 0.32 at the default damping of 0.68, or
                // 1 - 0.93 * 0.68 ≈ 0.368 on a beat.
                barHeights[i] = MathUtils.lerp(barHeights[i], radius + barValue, 1.0f - smooth * damping);

                // The point is zeroed first because add builds on whatever position the slot
                // already holds, which may be last frame's value.
                barDraw[i].x = 0;
                barDraw[i].y = 0;
                //angle:
                Vector rotated = new Vector(0, barHeights[i]);
                // An angle of i / 18 * π radians spreads points 0 to 18 over half a turn in 10
                // degree steps, so point 18 ends up opposite point 0.
                rotated.rotate((float)(i / (sidePointCount - 1.0f) * Math.PI));
                barDraw[i].add(rotated);
            }else{
                // i - (i - 18) * 2 equals 36 - i, so 19 copies 17 and 35 copies 1. Negating x
                // mirrors the point.
                barDraw[i] = barDraw[i - (i - sidePointCount + 1) * 2].copy();
                barDraw[i].x *= -1;
            }
        }
        //patch point 0
        barDraw[0] = Vector.midpoint(barDraw[1], barDraw[barDraw.length - 1]);

        Path path = new Path();
        // The path starts at point 0, which has just been replaced by the midpoint of its
        // neighbours, points 1 and 35.
        path.moveTo((float)barDraw[0].x, (float)barDraw[0].y);

        // Each step overwrites point i + 3 with the midpoint of points i + 2 and i + 4. It then
        // draws a cubic to that point, using i + 1 and i + 2 as control points, so the curve
        // passes through midpoints and bends smoothly at every join. i takes the values 0, 3, ...
        // 30, giving 11 segments that end at point 33.
        for(int i = 0; i < barDraw.length - 3; i += 3){
            barDraw[i + 3] = Vector.midpoint(barDraw[i + 2], barDraw[i + 4]); // midpoint
            path.cubicTo((float)barDraw[i + 1].x,
                         (float)barDraw[i + 1].y,

                         (float)barDraw[i + 2].x,
                         (float)barDraw[i + 2].y,

                         (float)barDraw[i + 3].x,
                         (float)barDraw[i + 3].y);
        }
        // The closing segment uses points 34 and 35 as controls and returns to point 0, making 12
        // segments in all.
        path.cubicTo((float)barDraw[barDraw.length - 2].x,
                     (float)barDraw[barDraw.length - 2].y,

                     (float)barDraw[barDraw.length - 1].x,
                     (float)barDraw[barDraw.length - 1].y,

                     (float)barDraw[0].x,
                     (float)barDraw[0].y);

        strokePaint.setColor(colors[0]);
        canvas.drawPath(path, strokePaint);

        strokePaint.setStrokeWidth(0);

        //outer ring center
        strokePaint.setColor(colors[2]);
        // Discs are drawn largest first so that each smaller one covers the middle of the one
        // before. Their radii are 0.47, 0.37 and 0.27 of the base radius, each multiplied by
        // centerFactor.
        canvas.drawCircle(0, 0, radius * 0.47f * centerFactor, strokePaint);

        //inner ring center
        strokePaint.setColor(colors[1]);
        canvas.drawCircle(0, 0, radius * 0.37f * centerFactor, strokePaint);

        //center
        strokePaint.setColor(colors[3]);
        canvas.drawCircle(0, 0, radius * 0.27f * centerFactor, strokePaint);

        //tile image
        int tileImageSize = (int)(radius * 0.3f * centerFactor * customLogoSize);
        // Half the side of the logo square, centred on the origin after the translate. Radius 180,
        // centerFactor 1 and size 1 give 54, which is a 108 pixel square.
        if(useCustomLogo && customLogo != null)
            canvas.drawBitmap(customLogo, null, new RectF(-tileImageSize, -tileImageSize, tileImageSize, tileImageSize), logoPaint);

        canvas.restore();
    }

    @Override
    protected int getBarCount(){
        return 36;
    }

    @Override
    public void onSettingsChanged(){
        // Stored preferences are loaded before the values are copied. colors[1] (the inner ring)
        // and colors[2] (the outer ring) come from KEY_COL_1 and KEY_COL_2, which the dialog
        // labels Color 2 and Color 1.
        settings.loadFromPrefs();
        sensitivity = settings.getFloat("KEY_SENSITIVITY").value;
        beatSensitivity = settings.getFloat("KEY_CENTER_SENSITIVITY").value;
        damping = settings.getFloat("DAMPING").value;
        centerDamping = settings.getFloat("CENTER_DAMPING").value;
        scale = settings.getFloat("SCALE").value;
        colors[0] = settings.getColor("KEY_COL_0").value;
        colors[1] = settings.getColor("KEY_COL_1").value;
        colors[2] = settings.getColor("KEY_COL_2").value;
        colors[3] = settings.getColor("KEY_COL_3").value;
        useCustomLogo = settings.getCheckBox("KEY_USE_CUSTOM_LOGO").value;
        customLogoSize = settings.getFloat("KEY_CUSTOM_LOGO_SIZE").value;
        loadLogo();
    }
}
