/*
 * Draws the spectrum as 18 vertical bars centred on the view's middle row, spread evenly between
 * adjustable side margins. Each bar averages two neighbouring values. The constructor registers
 * settings and calls onSettingsChanged, which copies stored values into the fields that drawValues
 * reads. On each frame, drawValues converts dp widths to pixels, blends every bar height with its
 * previous value kept in barHeights, and draws an optional border line under each fill line.
 */
package telvorix.visualplayer.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import telvorix.visualplayer.library.MathUtils;

public class VerticalBarsVisualizer extends Visualizer{
    private Paint fillPaint;
    private Paint borderPaint;
    private float[] barHeights;
    private float sensitivity;
    private float barWidth, borderWidth;
    private boolean hueGradient;
    private float damping;
    private float horizontalPadding;
    private int[] colors = new int[2]; //main, border
    private int[] center = new int[]{0, 0};
    private final float barHeightFactor = 2.4f, minBarWidth = 1, maxBarWidth = 15, minBorderWidth = 0, maxBorderWidth = 12;
    /**
     * Each drawn bar reads values 2i and 2i + 1, so 18 bars consume the first 36 values.
     */
    private final int drawnBarCount = 18;

    public VerticalBarsVisualizer(final Context context){
        super(context);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        // Sized from barCount, but only the first 18 slots are used.
        barHeights = new float[barCount];
        settings.addAll(new FloatSetting("KEY_SENSITIVITY", "Sensitivity", 1.0f, 0.0f, 10.0f),
                new FloatSetting("KEY_BAR_WIDTH", "Bar Width", 5.0f, 1.0f, 16.0f),
                new FloatSetting("KEY_BORDER_WIDTH", "Border Width", 0.0f, 0.0f, 12.0f),
                new ColorSetting("KEY_FILL_COLOR", "Set Fill Color", 0xFF00FFFF),
                new CheckBoxSetting("KEY_FILL_TYPE_BOOL", "Hue Gradient", true),
                new ColorSetting("KEY_KEY_BORDER_COLOR", "Set Border Color", Color.WHITE),
                new FloatSetting("DAMPING", "Damping", 0.68f, 0.5f, 0.95f),
                new FloatSetting("SCALE", "Horizontal Padding", 0.0f, 0.0f, 300.0f));

        //add gaps after some settings:
        settings.addGap("KEY_SENSITIVITY");
        settings.addGap("KEY_BORDER_WIDTH");
        settings.addGap("KEY_FILL_TYPE_BOOL");
        settings.addGap("KEY_KEY_BORDER_COLOR");

        onSettingsChanged();
    }

    @Override
    public String getName(){
        return "VerticalBars";
    }

    @Override
    public void drawValues(int left, int top, int width, int height, Canvas canvas, float[] values, boolean isBeat){
        center[0] = width / 2 + left;
        center[1] = height / 2 + top;

        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float coreBarThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, barWidth, displayMetrics);
        float barBorderThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, displayMetrics);
        // The Horizontal Padding setting, stored under the key SCALE, becomes each side margin in
        // pixels. It is capped at width / 2.1 so that the two margins leave about 5% of the width;
        // for width 1080 the cap is about 514.
        float baseLineWidth = Math.min(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalPadding, displayMetrics), width / 2.1f);

        fillPaint.setStrokeWidth(coreBarThickness);
        borderPaint.setStrokeWidth(coreBarThickness + barBorderThickness);
        borderPaint.setColor(colors[1]);

        // The gap between bars is the inner width split into 19 parts and truncated to int, so
        // bars sit at positions 1 to 18 with a gap at each end. Width 1080 with no margin gives
        // 56, which places bars from 56 to 1008 pixels past left.
        int barPadding = (int)((width - 2 * baseLineWidth) / (drawnBarCount + 1));

        for(int i = 0; i < drawnBarCount; i++){
            float high = (values[i * 2] + values[i * 2 + 1]) / 2.0f;
            float value = barHeightFactor * high;
            if(isBeat)
                value *= 0.7f;
            // Adding 1 keeps each target at least one pixel. Example: values 40 and 60 average 50,
            // which times 2.4 is 120, or 84 on a beat, plus 1.
            float size = 1 + value * sensitivity;

            //smoothen the bar heights
            float smoothFactor = 1.0f;
            if(isBeat)
                smoothFactor = 0.95f;

            // The lerp weight is 1 - smoothFactor * damping: 0.32 at the default of 0.68, or 1 -
            // 0.95 * 0.68 = 0.354 on a beat.
            barHeights[i] = MathUtils.lerp(barHeights[i], size, 1.0f - smoothFactor * damping);

            float x = left + baseLineWidth + (i + 1) * barPadding;

            // True only when the border width is positive. The border is drawn first so that the
            // fill line covers its middle, and each line extends half its height above and half
            // below the centre row.
            if(barBorderThickness + coreBarThickness > coreBarThickness)
                canvas.drawLine(x, center[1] - barHeights[i] / 2, x, center[1] + barHeights[i] / 2, borderPaint);

            if(hueGradient){
                float ratio = i * 1.0f / drawnBarCount;
                float hue = ratio * 360;
                // Hue steps 20 degrees per bar, from 0 to 340. Brightness grows with height; for
                // example, 35 pixels gives 0.35 + 0.30 = 0.65.
                fillPaint.setColor(Color.HSVToColor(new float[]{hue, 1.0f, (barHeights[i] / 100.0f) + 0.30f}));
            }else{
                fillPaint.setColor(colors[0]);
            }

            canvas.drawLine(x, center[1] - barHeights[i] / 2, x, center[1] + barHeights[i] / 2, fillPaint);
        }
    }

    @Override
    protected int getBarCount(){
        return 36;
    }

    @Override
    public void onSettingsChanged(){
        // Stored preferences are loaded before they are read. The SCALE key feeds
        // horizontalPadding, not a canvas scale.
        settings.loadFromPrefs();
        sensitivity = settings.getFloat("KEY_SENSITIVITY").value;
        damping = settings.getFloat("DAMPING").value;
        horizontalPadding = settings.getFloat("SCALE").value;
        colors[0] = settings.getColor("KEY_FILL_COLOR").value;
        colors[1] = settings.getColor("KEY_KEY_BORDER_COLOR").value;
        barWidth = settings.getFloat("KEY_BAR_WIDTH").value;
        borderWidth = settings.getFloat("KEY_BORDER_WIDTH").value;
        hueGradient = settings.getCheckBox("KEY_FILL_TYPE_BOOL").value;
    }
}
