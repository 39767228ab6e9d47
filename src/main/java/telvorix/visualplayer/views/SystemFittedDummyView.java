/*
 * Lets a layout report the system window insets to other code through a registered listener, while
 * the view keeps its default handling of those insets.
 */
package telvorix.visualplayer.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.FitWindowsViewGroup;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dummy view that captures the fitSystemWindows hint and passes the insets on to a listener.
 */
public class SystemFittedDummyView extends View {

    /**
     * Null until set; with no listener the view behaves as a plain View.
     */
    private FitWindowsViewGroup.OnFitSystemWindowsListener listener;

    public SystemFittedDummyView(Context context) {
        super(context);
    }

    public SystemFittedDummyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SystemFittedDummyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (listener != null) {
            listener.onFitSystemWindows(insets);
        }
        return super.fitSystemWindows(insets);
    }

    public void setOnFitSystemWindowsListener(FitWindowsViewGroup.OnFitSystemWindowsListener listener) {
        this.listener = listener;
    }
}
