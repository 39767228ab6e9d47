/*
 * A SeekBar shown upright with its maximum at the top. Measuring swaps width and height, drawing
 * rotates the canvas a quarter turn, and touch handling maps the vertical position to progress
 * directly.
 */
package telvorix.visualplayer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    @SuppressWarnings("UnusedDeclaration")
    public VerticalSeekBar(Context context) {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees stands the bar up with its start at the bottom, and shifting by
        // the height brings the rotated drawing back into the view.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent specs are passed in swapped and the measured size is swapped back, so the
        // bar's long side becomes its vertical extent.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // Position counts up from the bottom, e.g. with max 100 and height 200, a touch at
                // y 50 gives 100 - 25 = 75, and the top edge gives the maximum.
                int i = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(i);
                // Feeding the swapped size back in refreshes the bar's internal layout after the
                // progress change.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // While enabled, every action is reported as handled, so parents do not receive these
        // touches.
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
