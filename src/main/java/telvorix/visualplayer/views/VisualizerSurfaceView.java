/*
 * Draws the audio visualizer onto a transparent surface from a background thread at about 60
 * frames per second, and lets the user swipe between visualizers. The loop in run() locks the
 * canvas and derives the current frame from the playback start time. It then draws by renderMode:
 * nothing, the live visualizer fed with the audio source's heights, or an export progress ring.
 * Touches on an attached target view move swipeOffset; on release, settleSwipe picks the next,
 * previous or same visualizer, and animateToVisualizer eases the offset back to zero while the
 * loop also draws the neighbour. The chosen index is kept in preferences and restored when the
 * view is created.
 */
package telvorix.visualplayer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import telvorix.visualplayer.App;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.analysis.WaveformAnalyzer;
import telvorix.visualplayer.library.MathUtils;
import telvorix.visualplayer.model.Vector;
import telvorix.visualplayer.services.PlayerService;
import telvorix.visualplayer.settings.Visualizer;
import telvorix.visualplayer.settings.VisualizerFactory;
import telvorix.visualplayer.videomaker.R;

public class VisualizerSurfaceView extends SurfaceView implements Runnable {

    /**
     * An offset in milliseconds that is added to the playback time
     * when calculating the current frame of the visualizer.
     */
    private final long startOffsetMs = -300;

    private SurfaceHolder holder;
    /**
     * The render thread reads this while other threads write it, hence volatile; the loop ends
     * once it turns false.
     */
    private volatile boolean running = false;
    private Thread renderThread = null;

    /**
     * 0 clears the surface, 1 draws the live visualizer from audioSource, and 2 draws the export
     * progress ring; any other value behaves like 0.
     */
    private int renderMode = 0;
    /**
     * The frame of the audio analysis to draw, counted at 60 per second from the start of
     * playback.
     */
    private int frameIndex = 0;
    private int visualizerIndex;
    /**
     * Treated as the wall-clock time in milliseconds at which playback started, because
     * updateFrame subtracts it from the current time.
     */
    private long playbackPosition;
    private WaveformAnalyzer audioSource;
    public Visualizer visualizer;
    private Visualizer[] visualizers;
    private boolean interactive = true;
    /**
     * The view whose size, and whose position inside the visualizer root, define where drawing
     * happens; it also receives the swipe touches.
     */
    private View touchTarget;

    /**
     * Swipe progress as a fraction of the target width, kept between -1 and 1; a positive value
     * shifts the current visualizer left and reveals the next one on the right.
     */
    public float swipeOffset = 0;
    /**
     * Non-null only while a finger is down; it also pauses the ease-back animation.
     */
    Vector dragStart = null;
    long lastTouchTime;
    /**
     * Measured in pixels per second and averaged over moves; it is negative while the finger moves
     * left.
     */
    float swipeVelocity = 0;
    // Stores the last touch position during a swipe
    Vector touchPosition = new Vector();
    private Context hostContext;

    /**
     * Uses the CLEAR mode, so anything drawn with it erases pixels back to transparent.
     */
    Paint clearPaint;

    public VisualizerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VisualizerSurfaceView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Sums left offsets up the parent chain until the parent is the visualizer-space root, e.g. a
     * view at 10 inside a parent at 30 that sits in the root gives 40; the view must lie inside
     * that root.
     */
    private int absoluteLeft(View view) {
        if (((View) view.getParent()).getId() == R.id.player_visualizerspace_root) {
            return view.getLeft();
        } else {
            return view.getLeft() + absoluteLeft(((View) view.getParent()));
        }
    }

    /**
     * Same walk as absoluteLeft, applied to the top offset.
     */
    private int absoluteTop(View view) {
        if (((View) view.getParent()).getId() == R.id.player_visualizerspace_root) {
            return view.getTop();
        } else {
            return view.getTop() + absoluteTop(((View) view.getParent()));
        }
    }

    private void init(Context context) {
        // Skip setup when shown in the layout editor
        if (isInEditMode())
            return;

        this.hostContext = context;

        // Top z-order and a translucent format let the surface sit over the other views, with its
        // transparent areas showing them through.
        setZOrderOnTop(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));


        // All visualizers are created up front, so the neighbours drawn during a swipe already
        // exist.
        visualizers = VisualizerFactory.createAll(context);
        restoreVisualizer();

        // Register as PlayerService position listener
        if (App.playerService != null) {
            // Registered only if the player service exists when this view is created; each
            // callback resets the reference time and recomputes the frame at once.
            App.playerService.setPositionListener(new PlayerService.PositionListener() {
                @Override
                public void onPositionChanged(long position) {
                    playbackPosition = position;
                    updateFrame();
                }
            });
        }
    }

    /**
     * Erases everything right of x + width to the view's right edge, so a neighbour that extends
     * past the target's right edge is cut off there; y and height are not used. E.g. with x 0 and
     * width 1000 on a 1200-wide view, pixels 1000 to 1200 are cleared.
     */
    private void clearRegion(Canvas canvas, int x, int y, int width, int height) {
        canvas.drawRect(x + width, 0, getWidth(), getHeight(), clearPaint);
    }

    private void settleSwipe() {
        // A fling faster than 300 px/s or a drag past half the width decides the result; e.g.
        // offset 0.6 with little speed goes to the next visualizer, offset 0.3 with velocity 400
        // goes to the previous, and offset 0.3 at rest snaps back to the current one.
        if (swipeVelocity < -300 || swipeOffset > .5f)
            animateToVisualizer(getNextVisualizerIndex());
        else if (swipeVelocity > 300 || swipeOffset < -.5f)
            animateToVisualizer(getPrevVisualizerIndex());
        else
            animateToVisualizer(visualizerIndex);
    }

    private void restoreVisualizer() {
        // Falls back to the current index, which is 0 before anything has been stored; the stored
        // value is used directly as an array index.
        visualizerIndex = App.preferences.getInt("telvorix.visualplayer.KEY_VISUALIZER_INDEX", visualizerIndex);
        visualizer = visualizers[visualizerIndex];
    }

    public void reloadVisualizers() {
        restoreVisualizer();
        // Each visualizer re-reads its own settings, in addition to the selected index being
        // restored.
        for (Visualizer v : visualizers)
            v.onSettingsChanged();
    }

    /**
     * setVisualizerByIndex shifts swipeOffset by one width when moving to a neighbour, so the
     * picture does not jump. The runnable then moves it 10% closer to 0 every 10 ms on the calling
     * thread's looper until it is within 0.005. E.g. releasing at 0.6 and moving to the next gives
     * -0.4, then -0.36, then -0.324. A new drag stops the easing, because the runnable reposts
     * only while dragStart is null.
     */
    public void animateToVisualizer(int index) {
        setVisualizerByIndex(index);
        final Handler handler = new Handler();
        Runnable easeBack = new Runnable() {
            public void run() {
                if (dragStart == null) {
                    float t = 0.1f;
                    swipeOffset = MathUtils.lerp(swipeOffset, 0, t);
                    if (Math.abs(swipeOffset) < 0.005f)
                        swipeOffset = 0;
                    else
                        handler.postDelayed(this, 10);
                }
            }
        };
        easeBack.run();
    }

    public void setExportProgress(int current, int max, String label) {
        // Switches to export drawing and passes progress and label to whichever visualizer is
        // current at that moment.
        renderMode = 2;
        visualizer.setProgress(current, max);
        visualizer.setLoadingText(label);
    }

    /**
     * The target is kept even when not interactive, because the render loop uses its size and
     * position; the listeners are attached only when interactive is true.
     */
    public void attachTouchHandling(View view, boolean interactive) {
        touchTarget = view;
        if (interactive) {
            touchTarget.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumed = false;
                    float x = event.getX(),
                            y = event.getY();
                    switch (event.getAction()) {
                        // DOWN and UP leave consumed false, so the target's own touch handling
                        // still receives them and can detect a long press; moves and other actions
                        // return true.
                        case MotionEvent.ACTION_DOWN:
                            dragStart = new Vector(x, y);
                            swipeVelocity = 0;
                            lastTouchTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                            dragStart = null;
                            settleSwipe();
                            // Allow long click after swipe ends
                            touchTarget.setLongClickable(true);
                            touchTarget.setHapticFeedbackEnabled(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (dragStart != null) {
                                // Move swipe offset and update the averaged swipe velocity
                                float diff = (float) (x - touchPosition.x);
                                long now = System.currentTimeMillis();
                                // Averages the new speed with the previous one. For example, 12 px
                                // in 10 ms is 1200 px/s, and averaging with 0 gives 600. A move in
                                // the same millisecond as the last one leaves the speed as it was.
                                if (now != lastTouchTime) {
                                    swipeVelocity += diff / (now - lastTouchTime) * 1000f;
                                    swipeVelocity = swipeVelocity / 2f;
                                    lastTouchTime = now;
                                }
                                // Dragging right lowers the offset and dragging left raises it,
                                // e.g. a 50 px move left on a 1000 px wide target adds 0.05.
                                swipeOffset = MathUtils.clamp(
                                        swipeOffset - (diff) / touchTarget.getWidth(),
                                        -1f, 1f);

                                // If we're dragging a bit, then don't allow long click anymore
                                if (Math.abs(diff) > 2) {
                                    touchTarget.setLongClickable(false);
                                    touchTarget.setHapticFeedbackEnabled(false);
                                }
                            }
                            consumed = true;
                            break;
                        default:
                            consumed = true;
                            break;
                    }
                    // Store new touch position
                    touchPosition.x = x;
                    touchPosition.y = y;
                    return consumed;
                }
            });
            touchTarget.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // A drag clears long-clickable, so a press that turned into a swipe does not
                    // open the settings dialog.
                    if (touchTarget.isLongClickable())
                        visualizer.showSettingsDialog();
                    return true;
                }
            });
        }
    }

    /**
     * Must be set before live rendering, because mode 1 reads heights from this source on every
     * frame.
     */
    public void setAudioSource(WaveformAnalyzer source) {
        audioSource = source;
        renderMode = 1;
    }

    public void setExportMode() {
        renderMode = 2;
    }

    public void setIdleMode() {
        renderMode = 0;
    }

    public void stopRendering() {
        // The render thread finishes its current frame and then leaves the loop.
        running = false;
    }

    /**
     * Each call starts a new thread; because run() is synchronized on this view, the new thread
     * waits until any earlier render thread has left its loop.
     */
    public void startRendering() {
        running = true;
        renderThread = new Thread(this);
        renderThread.start();
    }

    /**
     * Wraps around, e.g. with 5 visualizers index 4 is followed by 0, and 0 is preceded by 4.
     */
    public int getNextVisualizerIndex() {
        int index = visualizerIndex + 1;
        if (index >= visualizers.length)
            index = 0;
        return index;
    }

    public int getPrevVisualizerIndex() {
        int index = visualizerIndex - 1;
        if (index < 0)
            index = visualizers.length - 1;
        return index;
    }

    public int getStatus() {
        return renderMode;
    }

    public int getVisualizerIndex() {
        return visualizerIndex;
    }

    private void updatePlaybackPosition() {
        // Read once when rendering begins, to give the frame computation its reference time.
        if (App.playerService != null && App.playerService.getMediaPlayer() != null)
            playbackPosition = App.playerService.getPlaybackStartTime();
    }

    private void updateFrame() {
        // E.g. 2300 ms after playback started, (2300 - 300) / 1000 * 60 gives frame 120; during
        // the first 300 ms the result is negative and is held at 0.
        frameIndex = (int) Math.round((System.currentTimeMillis() - playbackPosition + startOffsetMs) / 1000f * 60f);
        frameIndex = Math.max(0, frameIndex);
    }

    public synchronized void run() {
        long startTime, passedTime;
        int fps = 60;
        // About 16 ms per frame, since integer division drops the fraction.
        int sleepTime = 1000 / fps;
        boolean firstFrame = true;
        while (running) {
            startTime = System.currentTimeMillis();
            if (holder.getSurface().isValid()) {
                int left = 0;
                int top = 0;
                int width = getWidth();
                int height = getHeight();
                // With a target attached, drawing is confined to the target's size and its
                // position within the visualizer root instead of covering this whole view.
                if (touchTarget != null) {
                    width = touchTarget.getWidth();
                    height = touchTarget.getHeight();
                    left = absoluteLeft(touchTarget);
                    top = absoluteTop(touchTarget);
                }

                Canvas canvas = holder.lockCanvas();
                // Null when the surface went away after the check above
                if (canvas == null)
                    continue;
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                if (firstFrame) {
                    updatePlaybackPosition();
                    firstFrame = false;
                }

                // Frames advance only while the media player is playing, so a paused track keeps
                // showing the same frame.
                if ((App.playerService != null &&
                        App.playerService.getMediaPlayer() != null && App.playerService.getMediaPlayer().isPlaying()))
                    updateFrame();

                switch (renderMode) {
                    default:
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        break;
                    case 1: // Live-Rendering
                        byte[] bytes = audioSource.getHeights(frameIndex);

                        // Draw current visualizer
                        int currOffset = (int) (left + width * -swipeOffset);
                        visualizer.drawBytes(currOffset, top, width, height, canvas, bytes);

                        // Draw adjacent visualizer, and clear a bit around the current one
                        // Visualizers should not overlap:
                        // They should cut off at the position where neighboring touchTarget starts
                        if (swipeOffset > 0) {
                            int nextOffset = (int) (left + width * -swipeOffset + width);
                            visualizers[getNextVisualizerIndex()].drawBytes(nextOffset, top, width, height, canvas, bytes);
                            clearRegion(canvas, left, top, width, height);
                        } else if (swipeOffset < 0) {
                            int prevOffset = (int) (left + width * -swipeOffset - width);
                            visualizers[getPrevVisualizerIndex()].drawBytes(prevOffset, top, width, height, canvas, bytes);
                            clearRegion(canvas, left, top, width, height);
                        }
                        break;
                    case 2: // Video Export
                        visualizer.drawProgressRing(left, top, width, height, canvas);
                        break;
                }
                holder.unlockCanvasAndPost(canvas);
                // Drawing time is taken off the 16 ms budget, e.g. a 6 ms frame sleeps for 10 ms,
                // and a frame that took longer does not sleep.
                passedTime = System.currentTimeMillis() - startTime;
                try {
                    if (sleepTime - passedTime > 0)
                        Thread.sleep(sleepTime - passedTime);
                } catch (InterruptedException e) {
                    // If interrupted, skip frame
                    continue;
                }
            }
        }
    }

    /**
     * Sets the current visualizer. When the index changes, the tutorial for swiping
     * through visualizers is deactivated.
     *
     * @param index Index of the new visualizer
     */
    public void setVisualizerByIndex(int index) {
        // Determine swipe direction so we can animate it
        if (index == getNextVisualizerIndex())
            swipeOffset -= 1;
        else if (index == getPrevVisualizerIndex())
            swipeOffset += 1;

        // Disable tutorial for swiping visualizers
        if (index != visualizerIndex && hostContext instanceof PlayerActivity) {
            ((PlayerActivity) hostContext).setTutorialShown("telvorix.visualplayer.KEY_TUTORIAL_VIZSWIPE_SHOWN", false);
        }

        // Save selected visualizer id in preferences
        visualizerIndex = index;
        visualizer = visualizers[visualizerIndex];
        // Stored with apply, which writes to disk asynchronously; restoreVisualizer reads this key
        // back.
        App.preferences.edit().putInt("telvorix.visualplayer.KEY_VISUALIZER_INDEX", visualizerIndex).apply();
    }
}
