/*
 * An ImageView that always measures as a square whose side follows the height given by its parent.
 */
package telvorix.visualplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is passed for both dimensions, so the width is measured against the same
        // limit; if the results still differ, the height wins, e.g. 120 by 80 becomes 80 by 80.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width != height) {
            setMeasuredDimension(height, height);
        }
    }

}
