/*
 * Draws a spectrum as nine nested arc pairs, each mirrored on the right and left of the center.
 * Each arc's sweep angle follows the average of four input values and is smoothed across frames
 * through barHeights. The constructor registers the settings and ends by calling
 * onSettingsChanged, which copies the stored preferences into fields that drawValues reads on each
 * frame. drawValues reads the first 36 entries of the values array.
 */
package telvorix.visualplayer.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import telvorix.visualplayer.library.MathUtils;

public class ArcBarsVisualizer extends Visualizer {

	////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////

	public ArcBarsVisualizer(Context context) {
		super(context);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStrokeCap(Paint.Cap.ROUND);
		fillPaint.setStyle(Paint.Style.STROKE);
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeCap(Paint.Cap.ROUND);
		borderPaint.setStyle(Paint.Style.STROKE);

		// Sized from the inherited barCount; drawValues only uses the first drawnBarCount entries,
		// which carry the smoothed sweep angles between frames.
		barHeights = new float[barCount];

		settings.addAll(
			new FloatSetting("KEY_SENSITIVITY", "Sensitivity", 1.0f, 0, 10),
			new FloatSetting("KEY_BAR_WIDTH", "Bar Width", 4.0f, minBarWidth, 8.0f),
			new FloatSetting("KEY_BORDER_WIDTH", "Border Width", 0.0f, minBorderWidth, maxBorderWidth),
			new ColorSetting("KEY_FILL_COLOR", "Set Fill Color", Color.YELLOW),
			new CheckBoxSetting("KEY_FILL_TYPE_BOOL", "Hue Gradient", true),
			new ColorSetting("KEY_KEY_BORDER_COLOR", "Set Border Color", Color.WHITE),
			new FloatSetting("DAMPING", "Damping", 0.66f, 0.5f, 0.95f),
			new FloatSetting("SCALE", "Scale", 1.0f, 0.1f, 5.0f));

		settings.addGap("KEY_SENSITIVITY");
		settings.addGap("KEY_BORDER_WIDTH");
		settings.addGap("KEY_FILL_TYPE_BOOL");
		settings.addGap("KEY_KEY_BORDER_COLOR");

		// Loads the saved preferences into the fields, so the first draw already uses them.
		onSettingsChanged();
	}

	@Override
	public String getName() {
		return "ArcBars";
	}

	// 9 bars with 4 samples each
	@Override
	protected int getBarCount() {
		// 36 equals drawnBarCount times samplesPerBar (9 × 4), the number of values drawValues
		// reads.
		return 36;
	}

	@Override
	public void onSettingsChanged() {
		// Preferences are reloaded before the fields are read, so each call picks up changes saved
		// elsewhere.
		settings.loadFromPrefs();
		sensitivity = settings.getFloat("KEY_SENSITIVITY").value;
		damping = settings.getFloat("DAMPING").value;
		scale = settings.getFloat("SCALE").value;
		fillColors[0] = settings.getColor("KEY_FILL_COLOR").value;
		// Index 1 holds the border color, even though the array is named for fill colors.
		fillColors[1] = settings.getColor("KEY_KEY_BORDER_COLOR").value;
		barWidth = settings.getFloat("KEY_BAR_WIDTH").value;
		borderWidth = settings.getFloat("KEY_BORDER_WIDTH").value;
		hueGradient = settings.getCheckBox("KEY_FILL_TYPE_BOOL").value;
	}

	@Override
	public void drawValues(int left, int top, int width, int height, Canvas canvas, float[] values, boolean fullScreenComplete) {

		center[0] = left + (width / 2);
		center[1] = top + (height / 2);

		// Paired with the restore at the end, so the scale does not affect anything drawn on the
		// canvas afterwards.
		canvas.save();
		if (scale != 1) {
			canvas.scale(scale, scale, center[0], center[1]);
		}

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The settings are in dp and are converted to pixels for the current display density.
		float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, barWidth, metrics);
		float edgeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, metrics);
		fillPaint.setStrokeWidth(lineWidth);
		// The border stroke is wider by edgeWidth and is drawn first, so edgeWidth/2 of it shows
		// on each side of the fill.
		borderPaint.setStrokeWidth(lineWidth + edgeWidth);
		borderPaint.setColor(fillColors[1]);

		// Example: width 1080 gives namePadding 77 and barPadding (1080 - 154) / 17 = 54, leaving
		// 17 gaps for nine arcs.
		int namePadding = width / 14;
		int barPadding = (width - (namePadding * 2)) / ((9 * 2) - 1);

		for (int b = 0; b < drawnBarCount; b++) {
			// average a range of samples for each bar
			float sum = 0;
			for (int sample = 0; sample < samplesPerBar; sample++) {
				// Groups are read in reverse: b = 0 averages values 32..35 and b = 8 averages
				// values 0..3.
				sum += values[((drawnBarCount - 1 - b) * samplesPerBar) + sample];
			}

			// fullscreen drawing uses a lower amplitude and less damping
			float animationScale = (fullScreenComplete ? 0.84f : 1);
			// The result is used as a sweep in degrees; with an average of 0.5, sensitivity 1 and
			// no fullscreen, the target is 1 + 0.5 × 1.9 = 1.95.
			float factor = 1.0f + animationScale * ((sum / samplesPerBar) * gainMultiplier * sensitivity);
			// With damping 0.66 the lerp factor is 0.34 normally and 1 - 0.594 = 0.406 in
			// fullscreen.
			float drawDamping = (1 - (fullScreenComplete ? 0.9f : 1) * damping);
			barHeights[b] = MathUtils.lerp(barHeights[b], factor, drawDamping);

			// Both offsets are equal and only move the left and right edges inward, so arcs with
			// higher b become narrower but keep the same height.
			int offset_h = (b * barPadding);
			int offset_w = (b * barPadding);
			RectF arcBox = new RectF(
				center[0] - (width / 2) + namePadding + offset_w,
				center[1] - (Math.min(height, width) / 2) + namePadding,
				center[0] +(width / 2) - namePadding - offset_h,
				center[1] + (Math.min(height, width) / 2) - namePadding);

			// border
			if (edgeWidth + lineWidth > lineWidth) {
				// Canvas angles start at the 3 o'clock position, so this arc is centered on the
				// right side and the one at 180 mirrors it on the left.
				canvas.drawArc(arcBox,
					-barHeights[b] / 2,
					barHeights[b],
					false, borderPaint);
				canvas.drawArc(arcBox,
					180 - barHeights[b] / 2,
					barHeights[b],
					false, borderPaint);
			}

			// fill
			if (hueGradient) {
				// hue from bar index, brightness from bar height
				fillPaint.setColor(Color.HSVToColor(new float[]{(drawnBarCount - 1 - b) * 1.0f / drawnBarCount * 360, 1, 0.3f + barHeights[b] / 100.0f}));
			} else {
				fillPaint.setColor(fillColors[0]);
			}
			canvas.drawArc(arcBox,
				-barHeights[b] / 2,
				barHeights[b],
				false, fillPaint);
			canvas.drawArc(arcBox,
				180 - barHeights[b] / 2,
				barHeights[b],
				false, fillPaint);
		}
		canvas.restore();
	}

	private final float gainMultiplier = 1.9f;
	private static final int samplesPerBar = 4;
	private static final int drawnBarCount = 9;
	private static final float minBarWidth = 1.0f;
	private static final float maxBarWidth = 7.0f;
	private static final float minBorderWidth = 0.0f;
	private static final float maxBorderWidth = 12.0f;
	private float sensitivity;
	private float barWidth;
	private float borderWidth;
	private float damping;
	private float scale;
	private int[] fillColors = new int[2];
	private boolean hueGradient;
	/**
	 * Overwritten at the start of every drawValues call.
	 */
	private int[] center = new int[] { 0, 0 };
	private Paint fillPaint;
	private Paint borderPaint;
	private float[] barHeights;
}
