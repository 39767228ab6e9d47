/*
 * Splits a packed color into hue (0–360), saturation and value (0–1) so each part can be changed,
 * then rebuilds it.
 */
package telvorix.visualplayer.model;

import android.graphics.Color;

public class HsvColor {
    public float hue;
    public float saturation;
    public float value;

    public HsvColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
    }

    public int toColor() {
        // The rebuilt color is fully opaque, since alpha is not kept in the fields.
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }
}
