/*
 * Draws 18 vertical bars spaced across the view. Each bar is two strokes that grow toward each
 * other from baselines above and below the centre. Every draw turns a pair of input values into a
 * target height and eases the stored height toward it with damping. The bar is coloured by its
 * position in a hue gradient or with one fill colour, optionally under a wider border stroke.
 * onSettingsChanged copies the stored setting values into the fields that drawValues reads.
 */
package telvorix.visualplayer.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import telvorix.visualplayer.library.MathUtils;

public class VerticalGroundedBars extends Visualizer {
	private Paint fillPaint;
	private Paint borderPaint;
	private float sensitivity;
	private float damping;
	private float scale;
	private final float gain = 2.5f;
	private boolean hueGradient;
	private float barWidth;
	private float borderWidth;
	/**
	 * Smoothed height per bar, kept between draws; only the first drawnBarCount entries are used.
	 */
	private float barHeights[];
	private final int drawnBarCount = 18;
	private final float minBarWidth = 1;
	private int[] fillColors = new int[2];
	/**
	 * Centre of the drawing area, rewritten on each draw.
	 */
	private int origin[] = new int[]{0, 0};
	private final float maxBarWidth = 15;
	private final float minBorderWidth = 0;
	private final float maxBorderWidth = 12;

	public VerticalGroundedBars(Context context) {
		super(context);
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStrokeCap(Paint.Cap.SQUARE);

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeCap(Paint.Cap.SQUARE);

		barHeights = new float[barCount];

		settings.addAll(

				new FloatSetting("KEY_SENSITIVITY", "Sensitivity", 1f, 0f, 10f),
				new FloatSetting("KEY_BAR_WIDTH", "Bar Width", 5f, minBarWidth, 16f),
				new FloatSetting("KEY_BORDER_WIDTH", "Border Width", 0f, 0f, 12f),
				new ColorSetting("KEY_FILL_COLOR", "Set Fill Color", Color.rgb(255, 128, 0)),
				new CheckBoxSetting("KEY_FILL_TYPE_BOOL", "Hue Gradient", true),
				new ColorSetting("KEY_KEY_BORDER_COLOR", "Set Border Color", Color.WHITE),
				new FloatSetting("DAMPING", "Damping", 0.68f, 0.5f, 0.95f),
				new FloatSetting("SCALE", "Horizontal Padding", 0.0f, 0.0f, 300.0f)
		);
		settings.addGap("KEY_SENSITIVITY");
		settings.addGap("KEY_BORDER_WIDTH");
		settings.addGap("KEY_FILL_TYPE_BOOL");
		settings.addGap("KEY_KEY_BORDER_COLOR");

		// Must follow settings.addAll, since it looks up every key added there; the gaps only
		// space out the dialog, so every setting's value keeps applying.
		onSettingsChanged();
	}

	@Override
	public String getName() {
		return "VerticalGroundedBars";
	}

	@Override
	public void drawValues(int xOffset, int yOffset, int width,
						   int height, Canvas canvas, float values[], boolean quiet) {

		origin[0] = width / 2 + xOffset;
		origin[1] = height / 2 + yOffset;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		float realBarWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, barWidth, dm);
		float realBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, dm);

		float realScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scale, dm);
		// Caps the padding so that both sides together take at most width / 1.05, leaving room for
		// spacing; at width 1080 the cap is about 514 px.
		realScale = Math.min(realScale, width / 2.1f);

		fillPaint.setStrokeWidth(realBarWidth);
		// The border is a wider stroke drawn under the fill, so it shows realBorderWidth / 2 on
		// each side of the bar.
		borderPaint.setStrokeWidth(realBarWidth + realBorderWidth);


		float barHeight;
		float smoothFactor;
		float currentDamping;

		borderPaint.setColor(fillColors[1]);

		// Spacing splits the width left after padding into drawnBarCount + 1 gaps, so the 18 bars sit
		// one gap in from each edge; width 1080 with no padding gives 56 px, with bars at
		// 56..1008.
		int spacing = (int) ((width - realScale * 2) / (drawnBarCount + 1));

		float x;
		int y;


		for (int i = 0; i < drawnBarCount; i++) {
			// Each bar averages a pair of input values, so values needs at least 2 * drawnBarCount
			// entries, matching getBarCount.
			barHeight = ((quiet) ? 0.6f : 1.0f) * ((values[i * 2] + values[(i * 2) + 1]) / 2 * gain);
			barHeight *= sensitivity;
			// Adding 1 keeps a bar visible when the input is zero.
			barHeight += 1.0f;

			smoothFactor = (quiet) ? 0.9f : 1.0f;
			// Quiet mode lowers the damping: 0.68 becomes 0.612, so the bar moves 38.8% of the way
			// to its target per draw instead of 32%.
			currentDamping = smoothFactor * damping;

			barHeights[i] = MathUtils.lerp(barHeights[i], barHeight, 1.0f - currentDamping);
			// The baselines sit height / 2.5 from the centre. For height 1920 with no offset that
			// puts them at 1728 and 192, and each stroke extends half the bar height toward the
			// centre.
			y = (int) (height / 2.5);
			x = xOffset + realScale + (i + 1) * spacing;

			// True only when the border width is positive.
			if (realBorderWidth + realBarWidth > realBarWidth) {
				canvas.drawLine(x, origin[1] + y,
						x, origin[1] + y - barHeights[i] / 2, borderPaint);
				canvas.drawLine(x, origin[1] - y,
						x, origin[1] - y + barHeights[i] / 2, borderPaint);
			}

			// Hue runs from 0° for the first bar to 340° for the last, and brightness grows with
			// the smoothed height.
			if (hueGradient)
				fillPaint.setColor(Color.HSVToColor(new float[]{(i * 1.0f / drawnBarCount * 360f), 1.0f, 0.3f + (barHeights[i] / 100f)}));
			else
				fillPaint.setColor(fillColors[0]);


			canvas.drawLine(x, origin[1] + y,
					x, origin[1] + y - barHeights[i] / 2, fillPaint);
			canvas.drawLine(x, origin[1] - y,
					x, origin[1] - y + barHeights[i] / 2, fillPaint);
		}
	}

	@Override
	protected int getBarCount() {
	   return (2 * drawnBarCount);
	}

	/**
	 * Reads each setting after loadFromPrefs and keeps it in the field that drawValues uses. The
	 * key strings must match those added in the constructor.
	 */
	@Override
	public void onSettingsChanged() {
		settings.loadFromPrefs();
		sensitivity = settings.getFloat("KEY_SENSITIVITY").value;
		damping = settings.getFloat("DAMPING").value;
		scale = settings.getFloat("SCALE").value;
		fillColors[0] = settings.getColor("KEY_FILL_COLOR").value;
		fillColors[1] = settings.getColor("KEY_KEY_BORDER_COLOR").value;
		barWidth = settings.getFloat("KEY_BAR_WIDTH").value;
		borderWidth = settings.getFloat("KEY_BORDER_WIDTH").value;
		hueGradient = settings.getCheckBox("KEY_FILL_TYPE_BOOL").value;
	}
}
