package telvorix.visualplayer.model;

/**
 * sin acts as the y component and cos as the x component. angle() is atan2(sin, cos).
 */
public class Vector {
    public double sin = 0;
    public double cos = 0;

    public Vector() {
        this(0, 0);
    }

    /**
     * Builds a unit vector at the given angle in radians.
     */
    public Vector(double angle) {
        sin = Math.sin(angle);
        cos = Math.cos(angle);
    }

    public Vector(double _sin, double _cos) {
        sin = _sin;
        cos = _cos;
    }

    public static Vector midpoint(Vector v1, Vector v2) {
        // The component-wise average of the two vectors.
        return new Vector(v1.sin + ((v2.sin - v1.sin) / 2), v1.cos + ((v2.cos - v1.cos) / 2));
    }

    public double angle() {
        return Math.atan2(sin, cos);
    }

    public void scale(double s) {
        sin *= s;
        cos *= s;
    }

    /**
     * Turns the vector by a radians and keeps its length. A zero vector stays zero.
     */
    public void rotate(float a) {
        double newAngle = angle() + a;
        Vector rotated = new Vector(newAngle);
        rotated.scale(length());
        sin = rotated.sin;
        cos = rotated.cos;
    }

    public void add(Vector v) {
        sin += v.sin;
        cos += v.cos;
    }

    public double length() {
        return Math.sqrt(sin * sin + cos * cos);
    }

    public Vector copy() {
        return new Vector(sin, cos);
    }
}
