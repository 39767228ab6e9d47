/*
 * A 2D vector whose angle is measured from +y toward +x. It is used for midpoints, scaling,
 * rotation and addition, and each operation changes the vector in place except midpoint and copy.
 */
package telvorix.visualplayer.model;

/**
 * An angle gives x = sin(angle) and y = cos(angle), and angle() is atan2(x, y).
 */
public class Vector {
    public double x = 0;
    public double y = 0;

    public Vector() {
        this(0, 0);
    }

    public Vector(double angle) {
        x = Math.sin(angle);
        y = Math.cos(angle);
    }

    public Vector(double _x, double _y) {
        x = _x;
        y = _y;
    }

    public static Vector midpoint(Vector v1, Vector v2) {
        // Returns a new vector halfway between the two; the inputs are left unchanged.
        return new Vector(v1.x + ((v2.x - v1.x) / 2), v1.y + ((v2.y - v1.y) / 2));
    }

    public double angle() {
        return Math.atan2(x, y);
    }

    public void scale(double s) {
        x *= s;
        y *= s;
    }

    public void rotate(float a) {
        // Builds a unit vector at the new angle, then scales it by the old length. For example,
        // (0, 2) rotated by π/2 becomes (2, 0), and a zero vector stays zero.
        double newAngle = angle() + a;
        Vector rotated = new Vector(newAngle);
        rotated.scale(length());
        x = rotated.x;
        y = rotated.y;
    }

    public void add(Vector v) {
        x += v.x;
        y += v.y;
    }

    public double length() {
        return Math.sqrt(x * x + y * y);
    }

    public Vector copy() {
        return new Vector(x, y);
    }
}
