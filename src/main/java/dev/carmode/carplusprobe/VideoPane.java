/*
 * Hosts the video SurfaceView in a black container, sizing and placing it from the current video
 * size and the persisted stretch-or-fit setting, and turns touches on the shown picture into
 * session touch calls. videoSize and fitChanged request a relayout, and onMeasure and onLayout
 * compute VideoGeometry from the pane size. onLayout pushes touch geometry to both gesture
 * trackers only when it changes. onTouchEvent routes either to TwoFingerTouch or to the
 * single-pointer SingleTouch path, and cancelGesture resets both, so a size or mode change never
 * leaves a gesture half-finished.
 */
package dev.carmode.carplusprobe;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public final class VideoPane extends FrameLayout {
    private final ProbeApplication app;
    private final SurfaceView surface;
    private final SingleTouch touch;
    private final TwoFingerTouch twoFinger;
    /**
     * The video size defaults to 1280x720 until videoSize reports a real size, so layout works
     * before the first frame.
     */
    private int width = 1280;
    private int height = 720;
    /**
     * Id of the finger tracked on the single-pointer path; -1 means no gesture is being followed.
     */
    private int pointer = -1;
    /**
     * Starts empty, so the first layout always pushes geometry to the trackers.
     */
    private String geometryKey = "";

    public VideoPane(Context context, ProbeApplication app, SurfaceHolder.Callback callback) {
        super(context);
        this.app = app;
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        surface = new SurfaceView(context);
        surface.getHolder().addCallback(callback);
        addView(surface);
        surface.setContentDescription("原厂车联画面");
        // The session is read on each event, so once it is gone, touches send nothing and report
        // false.
        touch = new SingleTouch((eventType, x, y, reason) -> {
            LoopbackSession session = app.session;
            return session != null && session.touch(eventType, x, y, reason);
        });
        twoFinger = new TwoFingerTouch(packet -> {
            LoopbackSession session = app.session;
            return session != null && session.touch(packet);
        });
    }

    public void videoSize(int width, int height) {
        // Non-positive and unchanged sizes are ignored; a real change cancels gestures first
        // because points mapped with the old size would land wrongly.
        if (width > 0 && height > 0 && (width != this.width || height != this.height)) {
            cancelGesture("VIDEO_SIZE_CHANGED");
            this.width = width;
            this.height = height;
            requestLayout();
        }
    }

    public void cancelGesture(String reason) {
        touch.cancel(reason);
        twoFinger.cancel(reason);
        pointer = -1;
    }

    public SurfaceHolder holder() { return surface.getHolder(); }

    public VideoGeometry geometry() { return bounds(getWidth(), getHeight()); }

    private VideoGeometry bounds(int paneWidth, int paneHeight) {
        return app.settings.stretch()
                ? VideoGeometry.stretch(paneWidth, paneHeight, width, height)
                : VideoGeometry.fit(paneWidth, paneHeight, width, height);
    }

    /** Applies the persisted scale mode to the already configured video size. */
    public void fitChanged() {
        cancelGesture("FIT_CHANGED");
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int paneWidth = MeasureSpec.getSize(widthSpec);
        int paneHeight = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(paneWidth, paneHeight);
        VideoGeometry geometry = bounds(paneWidth, paneHeight);
        // The pane keeps the full spec size while the child is measured exactly to the video
        // rectangle, leaving bars around it in fit mode.
        surface.measure(MeasureSpec.makeMeasureSpec(geometry.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(geometry.height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        VideoGeometry geometry = geometry();
        LoopbackSession session = app.session;
        // For the HONOR source, touch coordinates map onto the session's touch size, while the
        // displayed rectangle stays the same.
        VideoGeometry touchGeometry = session != null && session.source == SourceProfile.HONOR
                ? geometry.retarget(session.touchWidth(), session.touchHeight())
                : geometry;
        String key = getWidth() + "x" + getHeight() + " " + geometry
                + " touch=" + touchGeometry.videoWidth + "x" + touchGeometry.videoHeight;
        // The key changes only with pane size, geometry or touch size, so trackers are updated and
        // the viewport diagnostic is logged once per change, not on every layout pass.
        if (!key.equals(geometryKey)) {
            geometryKey = key;
            touch.geometry(touchGeometry);
            twoFinger.geometry(touchGeometry);
            pointer = -1;
            int[] screenOrigin = new int[2];
            getLocationOnScreen(screenOrigin);
            app.diagnostic("VIDEO_VIEWPORT", "container=" + key
                    + " screenOrigin=" + screenOrigin[0] + "," + screenOrigin[1]
                    + " source=" + (app.videoWidth > 0 ? "SPS" : "request-provisional")
                    + " portrait=" + (getHeight() > getWidth()));
        }
        surface.layout(geometry.left, geometry.top,
                geometry.left + geometry.width, geometry.top + geometry.height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A new gesture is refused when there is no session, touch is not ready, or the press
        // falls outside the video rectangle (for example in letterbox bars); returning false stops
        // the rest of that gesture from arriving here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            LoopbackSession current = app.session;
            if (current == null || !current.touchReady()
                    || !geometry().contains(event.getX(), event.getY())) return false;
        }
        // In two-finger mode every event goes to TwoFingerTouch with all pointers; HONOR always
        // takes the single-pointer path.
        if (app.settings.twoFinger() && app.selectedSource() != SourceProfile.HONOR) {
            int count = event.getPointerCount();
            int[] pointers = new int[count];
            float[] x = new float[count];
            float[] y = new float[count];
            for (int i = 0; i < count; i++) {
                pointers[i] = event.getPointerId(i);
                x[i] = event.getX(i);
                y[i] = event.getY(i);
            }
            LoopbackSession current = app.session;
            twoFinger.event(event.getAction(), pointers, x, y, event.getEventTime(),
                    current != null && current.touchReady());
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
            return true;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            LoopbackSession current = app.session;
            pointer = event.getPointerId(0);
            // If SingleTouch rejects the press, pointer is cleared, so the following moves and ups
            // are consumed but ignored.
            if (!touch.down(event.getX(), event.getY(), event.getEventTime(),
                    current != null && current.touchReady())) pointer = -1;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        case MotionEvent.ACTION_POINTER_DOWN:
            // The single-pointer path treats a second finger as unsupported and drops the whole
            // gesture.
            cancelGesture("MULTITOUCH_UNSUPPORTED");
            return true;
        case MotionEvent.ACTION_CANCEL:
            cancelGesture("ANDROID_CANCEL");
            return true;
        default:
            break;
        }
        if (pointer < 0) return true;
        int index = event.findPointerIndex(pointer);
        // The tracked finger no longer appears in the event, so the gesture cannot continue.
        if (index < 0) { cancelGesture("POINTER_LOST"); return true; }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            touch.move(event.getX(index), event.getY(index), event.getEventTime());
            // SingleTouch can end the press during a move itself; tracking stops so later events
            // are ignored.
            if (!touch.pressed()) pointer = -1;
            return true;
        case MotionEvent.ACTION_UP:
            touch.up(event.getX(index), event.getY(index));
            pointer = -1;
            performClick();
            return true;
        case MotionEvent.ACTION_POINTER_UP:
            // Only lifting the tracked finger cancels the gesture; other fingers lifting are
            // ignored.
            if (event.getPointerId(event.getActionIndex()) == pointer)
                cancelGesture("POINTER_UP");
            return true;
        default:
            return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
