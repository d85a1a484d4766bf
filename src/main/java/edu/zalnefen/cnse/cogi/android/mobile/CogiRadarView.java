/*
 * Draws a circular radar whose white starting hand sweeps clockwise once a minute, with a glow
 * that shows the audio buffer and the progress of a snapshot. A Timer started by start() requests
 * a redraw about every 40 ms. Each onDraw asks the StateMachine to advance its current State for
 * the uptime clock and then draw it, so the animation follows frame time rather than timer ticks.
 * AudioBufferTimeUpdater binds to CogiService and polls its buffer time on a second Timer, feeding
 * updateBufferTime from a background thread, which is why the StateMachine entry points are
 * synchronized. Snapshot events from the owner move the machine between idle, rewinding,
 * first-minute, active and fast-forward states, and a StateListener is told when a rewind
 * animation finishes.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This view represents the recording timer in a circular graphic.
 */
public class CogiRadarView extends View {

    public static final String             LOG_TAG                 = "CogiRadarView";

    /**
     * Colour for the glow paints; each of those paints also gets a shader that supplies the
     * gradient.
     */
    public static final int                GRADIENT_PAINT_A        = 128;
    public static final int                GRADIENT_PAINT_R        = 255;
    public static final int                GRADIENT_PAINT_G        = 255;
    public static final int                GRADIENT_PAINT_B        = 255;
    public static final int                RECORDING_HAND_PAINT_A  = 255;
    public static final int                RECORDING_HAND_PAINT_R  = 251;
    public static final int                RECORDING_HAND_PAINT_G  = 175;
    public static final int                RECORDING_HAND_PAINT_B  = 34;
    /**
     * GRADIENT_IN is white at alpha 0x80 and GRADIENT_OUT is fully transparent white, so blending
     * between them changes only transparency, never hue.
     */
    public static final int                GRADIENT_IN             = 0x80FFFFFF;
    public static final int                GRADIENT_OUT            = 0x00FFFFFF;
    /**
     * Radial stops: transparent from the centre out to 60% of the glow radius, then ramping to
     * GRADIENT_IN at the rim, which gives a ring-shaped glow; for a glow radius of 130 the ring
     * begins at 78.
     */
    public static final float              GRADIENT_RADIAL_POSITIONS[]  = new float[] { 0, 0.6f, 1 };
    public static final int                GRADIENT_RADIAL_COLORS[] = new int[] { GRADIENT_OUT, GRADIENT_OUT, GRADIENT_IN };

    /**
     * Intervals in milliseconds: the frame timer waits 20 ms before its first tick, and the buffer
     * poll runs every 101 ms.
     */
    private static final long ANIMATE_UPDATE_TIME = 20l;
    private static final long BUFFER_UPDATE_TIME  = 101l;

    /**
     * Reference width in pixels. scale is width / WIDTH_NORM, and every centre, radius and corner
     * is this norm times scale, so the drawing fills a square as wide as the view.
     */
    private static final int    WIDTH_NORM              = 264;

    /**
     * Created by start() and cancelled by stop(); a new one is made on each start because a
     * cancelled Timer cannot accept new tasks.
     */
    private Timer                                               timer              = null;
    private float                                               scale              = 1f;
    /**
     * Set only by the two-argument onStartSnapshot and kept for later snapshots; while it is null
     * the states skip the notification.
     */
    private StateListener callback;

    private final AudioBufferTimeUpdater bufferTimeUpdater;
    private final StateMachine stateMachine;


    /**
     * The main constructor for CogiRadarView, all initialization and attribute processing should
     * occur here.
     *
     * @param context - the main context that should be provided by the client activity.
     * @param attributes - the defined xml attributes used to initialize the view.
     */
    public CogiRadarView(Context context, AttributeSet attributes) {
        super(context, attributes);

        // The StateMachine is built before calcScale runs, so its IdleState uses the field's
        // default scale of 1; onSizeChanged later rebuilds the geometry.
        stateMachine = new StateMachine();
        bufferTimeUpdater = new AudioBufferTimeUpdater();

        // Before layout getWidth() returns 0, so calcScale falls back to a scale of 1 here; the
        // real value arrives through onSizeChanged.
        int width = getWidth();

        calcScale(width);

        // setLayerType exists only from API 11, so the software layer is requested only on those
        // versions.
        if (Build.VERSION.SDK_INT >= 11) {
            disableHardwareAcceleration();
        }
    }

    /**
     * Restarts both timers. A second call cancels the old frame timer first, and the buffer
     * updater binds only if it is not already bound.
     */
    public void start() {
        if (timer != null) { timer.cancel(); }

        timer = new Timer();
        // The period is twice ANIMATE_UPDATE_TIME, so frames are requested every 40 ms after a 20
        // ms delay, about 25 per second. postInvalidate is used because a TimerTask runs off the
        // UI thread.
        timer.scheduleAtFixedRate(new AnimatorThread(), ANIMATE_UPDATE_TIME, ANIMATE_UPDATE_TIME*2);

        bufferTimeUpdater.start();
    }

    /**
     * Cancels frame requests, stops polling and unbinds, then lets the state react. Only the
     * fast-forward states change, to IdleState; every other state is kept as is.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }

        bufferTimeUpdater.stop();
        stateMachine.onStop();
    }

    /**
     * Replaces the state outright from a wall-clock start time, without playing the rewinding
     * animation; StateMachine.snapshotActive holds the rule.
     */
    public void snapshotActive(long startTime) {
        stateMachine.snapshotActive(startTime);
    }

    /**
     * Takes a wall-clock start time. The buffer time is set before the state event, because
     * RewindingState reads bufferTime and bufferAngle in its constructor.
     */
    public void onStartSnapshot(long startTime) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onStartSnapshot(" + startTime + ")");
        }

        // A start time of zero or less, or one not in the past, sets a buffer of 0. For example, a
        // start 30000 ms ago gives bufferTime 30000 and bufferAngle π, a half turn.
        if (startTime <= 0 || startTime >= System.currentTimeMillis()) {
            stateMachine.updateBufferTime(0);
        } else {
            stateMachine.updateBufferTime(System.currentTimeMillis() - startTime);
        }

        // Only IdleState and FastForwardState react. IdleState goes to SnapshotIdleState for a
        // future start and to RewindingState otherwise, while FastForwardState begins a
        // FastForwardRewindingState.
        stateMachine.onStartSnapshot(startTime);
    }

    /**
     * The listener is stored before delegating, so it is in place when the resulting rewind
     * finishes.
     */
    public void onStartSnapshot(StateListener callback, long startTime) {
        this.callback = callback;
        onStartSnapshot(startTime);
    }

    /**
     * From FirstMinuteState or ActiveState this starts fast-forwarding, and from RewindingState or
     * SnapshotIdleState it returns to IdleState. FastForwardRewindingState resumes fast-forwarding
     * from its current progress.
     */
    public void onStopSnapshot() {
        stateMachine.onStopSnapshot();
    }

    /**
     * Only FastForwardState itself goes to IdleState here; its rewinding subclass and the snapshot
     * states log a warning and stay, and IdleState stays.
     */
    public void onStopSession() {
        stateMachine.onStopSession();
    }

    @Override
    public void onSizeChanged(int width, int height, int prevWidth, int preHeight) {
        calcScale(width);  // derives the overall scale of the radar based on display dimensions.

        // Only the current state recomputes its geometry and shaders; states created later call
        // onSizeChanged in their constructors and so pick up the new scale.
        stateMachine.onSizeChanged();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        stateMachine.onDraw(canvas);
    }

    /**
     * Example: width 528 gives scale 2.0, so the centre is at (264, 264), the hand length is 264
     * and the glow radius is 260. A width of 0 gives 0, which the guard replaces with 1.
     */
    private void calcScale(int width) {
        scale = (float) width / (float) WIDTH_NORM;
        if (scale <= 0) {
            scale = 1;
        }
    }


    /**
     * With no paint argument, everything this view draws is rasterised into a software layer.
     */
    private void disableHardwareAcceleration() {
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    /**
     * Does no drawing itself. The state machine derives each frame from
     * SystemClock.uptimeMillis(), so late or skipped ticks cause no slowdown, only fewer frames.
     */
    private class AnimatorThread extends TimerTask {
        @Override
        public void run() {
            postInvalidate();
        }
    }

    /**
     * Acts as its own ServiceConnection to CogiService and runs its own Timer. start(), stop() and
     * onServiceDisconnected are synchronized on this object.
     */
    private class AudioBufferTimeUpdater implements ServiceConnection {

        /**
         * Set as soon as bindService is requested, not when the connection arrives. It is cleared
         * on unbind and on disconnection, so the next start() binds again.
         */
        private boolean isBound = false;

        /**
         * Last value read from the service, starting at 0; it survives stop/start so start() can
         * show it before the first poll.
         */
        private long bufferTime = 0;

        // this is a very similar timer task to the AnimatorThread, only it updates the buffer
        // time value if bound to the audio recording service.
        private Timer bufferTimer;

        public synchronized void start() {
            if (!isBound) {
                Context context = getContext();
                Intent i = new Intent(context, CogiService.class);
                context.bindService(i, this, Context.BIND_AUTO_CREATE);
                isBound = true;
            }

            // Pushes the cached value at once. On the first start this is 0, which replaces the
            // state machine's initial 45000.
            stateMachine.updateBufferTime(bufferTime);

            // Cancels any earlier polling timer so a repeated start() does not leave two timers
            // polling.
            if (bufferTimer != null) {
                bufferTimer.cancel();
            }
            bufferTimer = new Timer();
            // First poll after 20 ms, then every 101 ms; polls that run before the connection
            // arrives do nothing.
            bufferTimer.scheduleAtFixedRate(new BufferUpdaterThread(), ANIMATE_UPDATE_TIME,
                                            BUFFER_UPDATE_TIME);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "BufferUpdaterThread scheduled.");
            }
        }


        /**
         * Each step is guarded, so calling stop() without a prior start() does nothing.
         */
        public synchronized void stop() {
            if (bufferTimer != null) {
                bufferTimer.cancel();
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "BufferUpdaterThread scheduled timer canceled.");
                }
            }
            // isBound is cleared so that a later start() calls bindService again.
            if (isBound) {
                getContext().unbindService(this);
                isBound = false;
            }
        }

        /**
         * Binder proxy, set on connection and cleared on disconnection; the connection callbacks
         * run on the main thread and the polling thread reads it.
         */
        private CogiServiceProvider service;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the IBinder in the AIDL proxy, or returns the local object when
            // the service runs in this process.
            this.service = CogiServiceProvider.Stub.asInterface(service);

        }

        @Override
        public synchronized void onServiceDisconnected(ComponentName name) {
            // Clearing isBound means the next start() binds afresh instead of assuming the old
            // binding still holds.
            service = null;
            isBound = false;
        }

        /**
         * Its own LOG_TAG shadows the view's, so its messages and isLoggable checks use the tag
         * declared here.
         */
        private class BufferUpdaterThread extends TimerTask {

            public final static String LOG_TAG = "RadarBufferUpdater";

            @Override
            public void run() {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "BufferUpdaterThread.run");
                }
                // get the buffer time value from the audio recording service.
                // post an event to the state machine that the buffer time changed.
                CogiServiceProvider currentService = service;
                // The field is read once into a local, so the null check and the call use the same
                // proxy even if a disconnection clears the field between them.
                if (currentService != null) {
                    try {
                        bufferTime = currentService.getAudioBufferTime();
                        // Runs on the Timer thread; updateBufferTime is synchronized on the state
                        // machine and ignores a value equal to the current one.
                        stateMachine.updateBufferTime(bufferTime);
                    } catch (RemoteException e) {
                        // On failure the cached bufferTime is left unchanged, and the next tick
                        // tries again.
                        Log.e(LOG_TAG,
                              "Failed to get buffer time from the cogi service in CogiRadarView",
                              e);
                    }
                }
            }
        }
    }

    /**
     * Holds the current State and the values every state reads: the buffer time, its angle, this
     * frame's hand angle and the two hand paints. Each entry point is synchronized because events
     * come from the UI thread and buffer updates from the polling thread. Every State handler
     * returns the next state, often itself, and the machine stores it.
     */
    private class StateMachine {

        /**
         * One full turn of the starting hand takes 60000 ms; ROTATION_RATE is 360 / 60000 degrees
         * per millisecond, so the two agree.
         */
        public static final float ROTATION_TIME = 1000*60f;
        public static final float ROTATION_RATE = 0.006f; // degrees per millisecond

        /**
         * Angle of the starting hand in degrees, recomputed at the start of every draw from uptime
         * and read by all states. Positive angles turn clockwise on the Canvas.
         */
        public float currentTimeAngle;
        private long bufferTime;
        /**
         * Buffer time expressed as radians of a one-minute turn; 45000 ms gives 1.5π, which is
         * 270°.
         */
        private double bufferAngle;
        private Paint recordingHandPaint;
        private Paint startingHandPaint;

        /**
         * Duration of the fast-forward animation; it always equals bufferTime, because the two are
         * only ever assigned together.
         */
        private long      fastForwardTime;
        private State     state;

        public StateMachine() {
            // A 45 s buffer is shown until updateBufferTime brings a different value.
            bufferTime = 45000L;
            bufferAngle = bufferTime * 2.0 * Math.PI / ROTATION_TIME;
            fastForwardTime = bufferTime;
            currentTimeAngle = 0;
            startingHandPaint = new Paint();
            startingHandPaint.setARGB(255,255,255,255);
            startingHandPaint.setAntiAlias(true);
            startingHandPaint.setStrokeWidth(1.5f);
            recordingHandPaint = getNewRecordingHandPaint();
            state = new IdleState();
        }

        private Paint getNewRecordingHandPaint() {
            Paint recordingHandPaint = new Paint();
            recordingHandPaint.setARGB(RECORDING_HAND_PAINT_A, RECORDING_HAND_PAINT_R, RECORDING_HAND_PAINT_G, RECORDING_HAND_PAINT_B);
            recordingHandPaint.setAntiAlias(true);
            recordingHandPaint.setStrokeWidth(1.1f);
            return recordingHandPaint;
        }

        public synchronized void onStop() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onStop");
            }
            // Only FastForwardState and its subclass override onStop, going to IdleState; every
            // other state returns itself.
            state = state.onStop();
        }

        public void updateBufferTime(long newBufferTime) {
            synchronized (this) {
                // Repeated values are ignored, so states are told only of real changes. The angle
                // and fast-forward time are updated before onBufferTimeUpdate, so IdleState
                // rebuilds its sweep with the new time.
                if (newBufferTime != bufferTime) {
                    bufferTime = newBufferTime;
                    State s = state;
                    bufferAngle = bufferTime * 2.0 * Math.PI / ROTATION_TIME;
                    fastForwardTime = bufferTime;
                    state = state.onBufferTimeUpdate();
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        Log.v(LOG_TAG, "StateMachine.updateBufferTime(" + bufferTime + ") ["
                                       + s.getClass().getSimpleName() + "] -> ["
                                       + state.getClass().getSimpleName() + "]");
                    }
                }
            }
        }

        public synchronized void onDraw(Canvas canvas) {
            long time = SystemClock.uptimeMillis();
            // Uptime times 0.006 degrees per millisecond, modulo 360. At an uptime of 15000 ms
            // this is 90°, so the hand points straight down.
            currentTimeAngle = (ROTATION_RATE * time) % 360f;
            State prevState = state;
            // Advancing before drawing means a frame shows the state the current time leads to,
            // for example FirstMinuteState on the frame where a rewind ends.
            state = this.state.onTimeUpdate(time);
            state.onDraw(canvas, time);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG) && state != prevState) {
                Log.d(LOG_TAG, "onDraw, next state: " + state.getClass().getSimpleName());
            }
        }

        public synchronized void onStartSnapshot(long timeMillis) {
            State s = this.state;
            state = state.onStartSnapshot(timeMillis);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "StateMachine.onStartSnapshot(" + timeMillis + ") [" + s.getClass().getSimpleName() +
                               "] -> [" + state.getClass().getSimpleName() + "]");
            }
        }

        public synchronized void onStopSnapshot() {
            State s = this.state;
            state = this.state.onStopSnapshot();
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "StateMachine.onStopSnapshot() [" + s.getClass().getSimpleName() +
                               "] -> [" + state.getClass().getSimpleName() + "]");
            }
        }


        public synchronized void onStopSession() {
            State s = this.state;
            state = this.state.onStopSession();
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "StateMachine.onStopSession() [" + s.getClass().getSimpleName() +
                               "] -> [" + state.getClass().getSimpleName() + "]");
            }
        }

        /**
         * The state itself does not change; the current one only recomputes its geometry.
         */
        public synchronized void onSizeChanged() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onSizeChanged");
            }
            state.onSizeChanged();
        }

        public synchronized void snapshotActive(long startTimeMillis) {
            long currentTimeMillis = System.currentTimeMillis();
            // Offset between the wall clock and uptime; subtracting it turns a wall-clock time
            // into uptime. Example: wall 1000000 and uptime 50000 give 950000, so a start at wall
            // 980000 becomes uptime 30000, twenty seconds ago.
            long diff = System.currentTimeMillis() - SystemClock.uptimeMillis();
            // A start within the last minute resumes the first-minute sweep directly, with its
            // start already on the uptime clock.
            if (startTimeMillis > 0 && startTimeMillis < currentTimeMillis &&
                currentTimeMillis - startTimeMillis < ROTATION_TIME) {
                state = new FirstMinuteState(startTimeMillis - diff);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "snapshotActive, next state: " + state.getClass().getSimpleName());
                }
            } else {
                // Otherwise it waits in SnapshotIdleState. If the start lies a minute or more
                // back, or is not positive, the first onTimeUpdate moves to FirstMinuteState and
                // the next one to ActiveState.
                state = new SnapshotIdleState(startTimeMillis);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "snapshotActive, next state: " + state.getClass().getSimpleName());
                }
            }

        }

        /**
         * Base of every state. The geometry fields belong to each state object and are filled by
         * onSizeChanged, which every concrete state's constructor calls.
         */
        private abstract class State {

            /**
             * HAND_RADIUS is half of WIDTH_NORM, so the centre lands in the middle of the square;
             * the glow ends 2 units, times scale, short of the hand tip.
             */
            public static final int    HAND_RADIUS   = 132;
            public static final int    GLOW_RADIUS   = 130;
            /**
             * Divides the buffer's share of a turn to shorten the fade-in ramp. Example: 45000 ms
             * is 0.75 of a turn and 0.75 / 1.05 ≈ 0.714, so the sweep ramps from position ≈ 0.286
             * to 1.
             */
            public static final float  GRADIENT_OVERRUN = 1.05f;


            protected float centerX;
            protected float centerY;
            protected float glowRadius;
            protected float handRadius;

            /**
             * The state's own drawing sits between save and restore, so its rotations and clips do
             * not move the starting hand, which is drawn last and on top.
             */
            public final synchronized void onDraw(Canvas canvas, long time) {
                canvas.save();
                draw(canvas, time);
                canvas.restore();
                canvas.rotate(currentTimeAngle, centerX, centerY);
                canvas.drawLine(centerX, centerY, centerX + handRadius, centerY,
                                startingHandPaint);
            }

            /**
             * Draws along the Canvas's current x axis, so callers rotate the Canvas first to aim
             * the hand.
             */
            protected void drawRecordingHand(Canvas canvas, Paint paint) {
                canvas.drawLine(centerX, centerY, centerX + handRadius, centerY,
                                paint);
            }

            public void onSizeChanged() {
                centerX = scale * HAND_RADIUS;
                centerY = scale * HAND_RADIUS;
                glowRadius = scale * GLOW_RADIUS;
                handRadius = scale * HAND_RADIUS;
            }

            public State onStop() {
                return this;
            }

            public abstract void draw(Canvas canvas, long time);

            /**
             * Each handler returns the state to use next; returning this keeps the current one.
             */
            public abstract State onStartSnapshot(long endTime);

            public abstract State onStopSnapshot();


            public abstract State onStopSession();

            public abstract State onTimeUpdate(long time);

            public abstract State onBufferTimeUpdate();

        }

        ///////////////////////////////////////
        // Idle State Definition
        ////////////////////////////////////// 

        private final class IdleState extends State {

            /**
             * Rebuilt whenever the size or the buffer time changes, because the sweep's stops
             * depend on bufferTime.
             */
            private Paint paint;

            public IdleState() {
                onSizeChanged();
            }

            @Override
            public void draw(Canvas canvas, long time) {
                // Android's sweep runs clockwise from angle 0, so rotating with the hand puts the
                // sweep's bright end just counterclockwise of the starting hand, with the glow
                // trailing behind it.
                canvas.rotate(currentTimeAngle, centerX, centerY);
                canvas.drawCircle(centerX, centerY, glowRadius, paint);
            }

            @Override
            public void onSizeChanged() {
                super.onSizeChanged();
                RadialGradient bufferRadial = new RadialGradient(centerX, centerY, glowRadius,
                                                                 GRADIENT_RADIAL_COLORS,
                                                                 GRADIENT_RADIAL_POSITIONS,
                                                                 Shader.TileMode.CLAMP);
                // Transparent up to 1 - (buffer fraction / 1.05), then ramping to GRADIENT_IN at
                // 1; with 45000 ms the glow spans from about 103° to 360°.
                SweepGradient bufferSweep = new SweepGradient(centerX, centerY,
                                                              new int[] { GRADIENT_OUT,
                                                                          GRADIENT_OUT,
                                                                          GRADIENT_IN },
                                                              new float[] { 0, 1 - (((float) bufferTime / 60000f) / GRADIENT_OVERRUN), 1f });

                // DST_IN keeps the radial ring only where the sweep has alpha, scaled by that
                // alpha, so the ring shows just over the buffered arc.
                ComposeShader bufferShader = new ComposeShader(bufferRadial, bufferSweep,
                                                               PorterDuff.Mode.DST_IN);

                paint = new Paint();
                paint.setARGB(GRADIENT_PAINT_A, GRADIENT_PAINT_R, GRADIENT_PAINT_G,
                              GRADIENT_PAINT_B);
                paint.setShader(bufferShader);
            }

            @Override
            public State onTimeUpdate(long time) {
                return this;
            }

            @Override
            public State onStartSnapshot(long startTime) {
                if(startTime > System.currentTimeMillis()) {
                    return new SnapshotIdleState(startTime);
                } else {
                    return new RewindingState();
                }
            }

            @Override
            public State onStopSnapshot() {
                return this;
            }

            @Override
            public State onStopSession() {
                return this;
            }

            @Override
            public State onBufferTimeUpdate() {
                // The sweep stops depend on bufferTime, so a new buffer time rebuilds the paint.
                onSizeChanged();
                return this;
            }
        }


        ///////////////////////////////////////
        // Rewinding State Definition
        ///////////////////////////////////////

        private final class RewindingState extends State {

            /**
             * The rewind lasts 2000 ms; REWINDING_RATE is the base of its exponential ease-out.
             */
            private static final long REWINDING_TIME = 2000l;   // rewinding duration in milliseconds
            private static final double REWINDING_RATE = 30f;

            private final long stateEndTime;
            private final double rewinding_coef;
            /**
             * Uptime at which the buffered audio begins, now minus bufferTime; it is handed to
             * FirstMinuteState when the rewind ends.
             */
            private final long snapshotStartTime;
            /**
             * Hand angle when the rewind began. The drawing is rotated by it, so the rewind stays
             * anchored there while the starting hand moves on.
             */
            private final float startTimeAngle;;

            /**
             * Corners of the bounding square, indexed by quadrant counterclockwise from the x
             * axis: 0 top-right, 1 top-left, 2 bottom-left, 3 bottom-right. Adding them to clip
             * paths lets a wedge wider than a quadrant still cover the circle.
             */
            private float[][] corners = new float[][]{{scale * WIDTH_NORM,0},{0,0},{0,scale * WIDTH_NORM},{scale * WIDTH_NORM,scale * WIDTH_NORM}};

            /**
             * Radians counterclockwise from startTimeAngle to the moving recording hand; it grows
             * from 0 to bufferAngle during the rewind.
             */
            private double snapStartAngle;

            /**
             * The point on the glow circle at bufferAngle, the far end of the buffered arc,
             * computed in onSizeChanged.
             */
            private float bufferY;
            private float bufferX;
            private Paint bufferPaint;
            private Paint snapshotPaint;

            public RewindingState() {

                long time = SystemClock.uptimeMillis();
                startTimeAngle = currentTimeAngle;
                stateEndTime = time + REWINDING_TIME;
                snapStartAngle = bufferAngle;
                snapshotStartTime = time - bufferTime;
                // 1.9333... is 2 * (1 - 1 / REWINDING_RATE)
                rewinding_coef = bufferAngle * 2.0 / 1.9333333333333333;
                onSizeChanged();
            }

            @Override
            public State onTimeUpdate(long time) {
                if (time < stateEndTime) {
                    // Fraction of the rewind elapsed: 0 when the state starts and 1 at
                    // stateEndTime.
                    double elapsedTime = (time - stateEndTime + REWINDING_TIME)/(double)(REWINDING_TIME);
                    // Eases out from 0 to bufferAngle. At elapsed 0.5 the factor is (1 - 30^-0.5)
                    // × 2 / 1.9333 ≈ 0.846, so most of the travel happens early, and at 1 it
                    // reaches exactly bufferAngle.
                    snapStartAngle = rewinding_coef * (1.0 - Math.pow(REWINDING_RATE, -1.0 * elapsedTime));
                    return this;
                } else {
                    // Notifies the listener during the draw pass, then starts the first-minute
                    // sweep from the buffer's start, so that sweep already includes the rewound
                    // span.
                    if (callback != null) {
                        callback.onDoneRewinding(getContext());
                    }
                    return new FirstMinuteState(snapshotStartTime);
                }
            }

            @Override
            public State onBufferTimeUpdate() {
                return this;
            }

            @Override
            public State onStartSnapshot(long startTime) {
                return this;
            }

            @Override
            public State onStopSnapshot() {
                // Stopping during the rewind skips fast-forward and goes back to idle.
                return new IdleState();
            }

            @Override
            public State onStopSession() {
                Log.w(LOG_TAG,"onStopSession called in " + getClass().getSimpleName() + " - this shouldn't ever happen as a snapshot is currently occurring");
                return this;
            }

            @Override
            public void onSizeChanged() {
                super.onSizeChanged();

                corners = new float[][]{{scale * WIDTH_NORM,0},{0,0},{0,scale * WIDTH_NORM},{scale * WIDTH_NORM,scale * WIDTH_NORM}};

                // Screen y grows downward, so subtracting the sine places positive angles
                // counterclockwise.
                bufferX = (float) ((double) centerX + (double) glowRadius * Math.cos(bufferAngle));
                bufferY = (float) ((double) centerY - (double) glowRadius * Math.sin(bufferAngle));

                // paint the glow radial - bounded by a circle with a defined radius.
                RadialGradient glow = new RadialGradient(centerX, centerY, glowRadius,
                                                         GRADIENT_RADIAL_COLORS,
                                                         GRADIENT_RADIAL_POSITIONS,
                                                         Shader.TileMode.CLAMP);

                // A uniform sweep; composed with DST_IN it only scales the ring by GRADIENT_IN's
                // alpha, which gives the snapshot area an even glow.
                SweepGradient snapshot = new SweepGradient(centerX, centerY,
                                                           new int[] {GRADIENT_IN, GRADIENT_IN},
                                                           new float[] { 0, 1f});

                SweepGradient buffer = new SweepGradient(centerX, centerY,
                                                         new int[] {GRADIENT_OUT, GRADIENT_OUT, GRADIENT_IN},
                                                         new float[] { 0, 1 - (((float) bufferTime / ROTATION_TIME) / GRADIENT_OVERRUN), 1f});

                ComposeShader bufferShader = new ComposeShader(glow, buffer, PorterDuff.Mode.DST_IN);
                ComposeShader snapshotShader = new ComposeShader(glow, snapshot, PorterDuff.Mode.DST_IN);

                bufferPaint = new Paint();
                bufferPaint.setARGB(GRADIENT_PAINT_A, GRADIENT_PAINT_R, GRADIENT_PAINT_G, GRADIENT_PAINT_B);
                bufferPaint.setShader(bufferShader);

                snapshotPaint = new Paint();
                snapshotPaint.setARGB(GRADIENT_PAINT_A, GRADIENT_PAINT_R, GRADIENT_PAINT_G, GRADIENT_PAINT_B);
                snapshotPaint.setShader(snapshotShader);

            }

            @Override
            public void draw(Canvas canvas, long time) {

                Path bufferGlowClipPath = new Path();
                Path snapshotGlowClipPath = new Path();


                // Recording-hand point, counterclockwise at snapStartAngle.
                float lessX = (float) (centerX + glowRadius * Math.cos(snapStartAngle));
                float lessY = (float) (centerY - glowRadius * Math.sin(snapStartAngle));

                // Degrees the starting hand has turned since the rewind began, wrapped past 360
                // and converted to radians. Example: a start at 350° and a current 10° give 10 +
                // 360 - 350 = 20°, about 0.349 rad.
                float endAngle = (float) ((currentTimeAngle > startTimeAngle ? currentTimeAngle - startTimeAngle : currentTimeAngle + 360.0f - startTimeAngle) * (Math.PI / 180.0));

                // Adding the sine places this point clockwise, on the starting hand's side.
                float lessThanX = (float) (centerX + glowRadius * Math.cos(endAngle));
                float lessThanY = (float) (centerY + glowRadius * Math.sin(endAngle));

                // Quadrant index of each angle, from 0 to 3. Example: snapStartAngle 2.0 rad gives
                // floor(2.0 / 1.571) = 1, and a 40000 ms buffer (about 4.19 rad) gives 2.
                int lessX_index = (int)Math.floor(snapStartAngle/(Math.PI/2))%4;
                int lessTopX_index = (int)Math.floor(bufferAngle/(Math.PI/2))%4;

                // Wedge from the recording hand counterclockwise through the quadrant corners to
                // the buffer's far end: the buffered part the recording hand has not reached yet.
                bufferGlowClipPath.moveTo(centerX, centerY); // start at circle center
                bufferGlowClipPath.lineTo(lessX, lessY);

                for(int i = lessX_index; i <= lessTopX_index; i++) {
                    bufferGlowClipPath.lineTo(corners[i][0], corners[i][1]);
                }

                bufferGlowClipPath.lineTo(bufferX, bufferY);
                bufferGlowClipPath.close();

                // Wedge from the recording hand clockwise back through angle 0 and on to the
                // starting hand at endAngle: the rewound span plus the time recorded since.
                snapshotGlowClipPath.moveTo(centerX, centerY); // start at circle center
                snapshotGlowClipPath.lineTo(lessX,lessY);

                for(int i = lessX_index; i >= 0; i--) {
                    snapshotGlowClipPath.lineTo(corners[i][0], corners[i][1]);
                }

                snapshotGlowClipPath.lineTo(scale * WIDTH_NORM, scale * WIDTH_NORM); // bottom-right corner
                if(endAngle > Math.PI/2) {
                    snapshotGlowClipPath.lineTo(0, scale * WIDTH_NORM); // bottom-left corner
                    if(endAngle > Math.PI) {
                        snapshotGlowClipPath.lineTo(0, 0); // top-left corner
                        if(endAngle > 3*Math.PI/2) {
                            snapshotGlowClipPath.lineTo(scale * WIDTH_NORM, 0); // top-right corner
                        }
                    }
                }
                snapshotGlowClipPath.lineTo(lessThanX,lessThanY);

                snapshotGlowClipPath.close();

                // Moves the wedges, built relative to the rewind's start angle, into place. The
                // save comes after the rotation, so the restore keeps it and the recording hand is
                // aimed in the same frame.
                canvas.rotate(startTimeAngle,centerX,centerY);
                canvas.save();

                // Region.Op.REPLACE is deprecated from API 26, so there each clip is confined by
                // save and restore; older versions replace the clip in place.
                if (Build.VERSION.SDK_INT >= 26) {
                    canvas.clipPath(bufferGlowClipPath);
                    canvas.drawCircle(centerX, centerY, glowRadius, bufferPaint);
                    canvas.restore();
                    canvas.save();
                } else {
                    canvas.clipPath(bufferGlowClipPath, Region.Op.REPLACE);
                    canvas.drawCircle(centerX, centerY, glowRadius, bufferPaint);
                }

                if (Build.VERSION.SDK_INT >= 26) {
                    canvas.clipPath(snapshotGlowClipPath);
                } else {
                    canvas.clipPath(snapshotGlowClipPath, Region.Op.REPLACE);
                }
                canvas.drawCircle(centerX, centerY, glowRadius, snapshotPaint);
                canvas.restore();

                // Turns counterclockwise by snapStartAngle, converted to degrees, so the recording
                // hand sits on the edge between the two wedges.
                canvas.rotate((float) (-1.0 * snapStartAngle * 180.0 / Math.PI),centerX,centerY);

                drawRecordingHand(canvas, recordingHandPaint);
            }

        }



        ///////////////////////////////////////
        // Snapshot Idle State Definition
        ///////////////////////////////////////
        private final class SnapshotIdleState extends State {
            /**
             * The start time moved onto the uptime clock that onTimeUpdate compares against.
             */
            private final long startTimeUptime;
            private boolean hasNotified = false;

            /**
             * Example: a start 5000 ms in the future gives the current uptime plus 5000.
             */
            public SnapshotIdleState(long startTimeMillis) {
                // compute uptime analog to start time
                startTimeUptime = SystemClock.uptimeMillis() + (startTimeMillis - System.currentTimeMillis());
                onSizeChanged();
            }

            /**
             * Draws nothing of its own, so only the starting hand shows while waiting.
             */
            @Override
            public void draw(Canvas canvas, long time) {
            }

            @Override
            public State onTimeUpdate(long time) {
                if (time >= startTimeUptime) {
                    return new FirstMinuteState(startTimeUptime);
                } else {
                    // Fires once, on the first frame before the start time; hasNotified stops
                    // repeats. If the start has already passed on the first frame, the state moves
                    // on without notifying.
                    if (!hasNotified) {
                        hasNotified = true;
                        if (callback != null) {
                            callback.onDoneRewinding(getContext());
                         }
                    }
                }
                return this;
            }

            @Override
            public State onBufferTimeUpdate() {
                // Only the base geometry is refreshed, because this state has no shader.
                super.onSizeChanged();
                return this;
            }

            @Override
            public State onStartSnapshot(long startTime) {
                return this;
            }

            @Override
            public State onStopSnapshot() {
                return new IdleState();
            }

            @Override
            public State onStopSession() {
                Log.w(LOG_TAG,"onStopSession called in " + getClass().getSimpleName() + " - this shouldn't ever happen as a snapshot is currently occurring");
                return this;
            }
        }


        ///////////////////////////////////////
        // First Minute State Definition
        ///////////////////////////////////////
        private class FirstMinuteState extends State {

            private Paint paint;
            /**
             * Uptime when the snapshot began; endTime is one minute later.
             */
            private final long startTime;
            private final long endTime;
            /**
             * Same formula as currentTimeAngle, so currentTimeAngle minus this is the angle swept
             * since the start.
             */
            private final float snapshotStartAngle;

            public FirstMinuteState(long startTimeMillis) {
                startTime = startTimeMillis;
                endTime = startTime + 60000;
                snapshotStartAngle = (ROTATION_RATE * (float) startTime) % 360f;
                onSizeChanged();
            }

            @Override
            public void onSizeChanged() {
                super.onSizeChanged();
                Shader glowShader = new RadialGradient(centerX, centerY, glowRadius,
                                                         GRADIENT_RADIAL_COLORS,
                                                         GRADIENT_RADIAL_POSITIONS,
                                                         Shader.TileMode.CLAMP);
                // A uniform mask: the ring is scaled evenly by GRADIENT_IN's alpha, and the swept
                // sector comes from the clip path instead.
                SweepGradient maskShader = new SweepGradient(centerX, centerY,
                                                           new int[] { GRADIENT_IN,
                                                                        GRADIENT_IN },
                                                           new float[] { 0, 1f });
                ComposeShader bufferShader = new ComposeShader(glowShader, maskShader,
                                                               PorterDuff.Mode.DST_IN);
                paint = new Paint();
                paint.setARGB(GRADIENT_PAINT_A, GRADIENT_PAINT_R, GRADIENT_PAINT_G,
                                GRADIENT_PAINT_B);
                paint.setShader(bufferShader);
            }

            @Override
            public void draw(Canvas canvas, long time) {
                // Angle swept since the start, wrapped into 0 to 360 degrees. Example: 15 s after
                // the start it is 90°, about 1.571 rad, so a quarter of the ring glows.
                float angle = currentTimeAngle - snapshotStartAngle;
                if (angle < 0){
                    angle += 360;
                } else if (angle > 360) {
                    angle -= 360;
                }
                angle = angle * (float) Math.PI / 180f;
                float lessX = (float) (centerX + glowRadius * Math.cos(angle));
                float lessY = (float) (centerY + glowRadius * Math.sin(angle));
                // Runs from the centre along angle 0, clockwise through each corner the sweep has
                // passed, to the point under the starting hand; this bounds the swept sector.
                Path glowClipPath = new Path();
                glowClipPath.moveTo(centerX, centerY); // start at circle center
                glowClipPath.lineTo(scale * WIDTH_NORM, centerY); // right side middle
                glowClipPath.lineTo(scale * WIDTH_NORM, scale * WIDTH_NORM); // bottom-right corner
                if(angle > Math.PI/2) {
                    glowClipPath.lineTo(0, scale * WIDTH_NORM); // bottom-left corner
                    if(angle > Math.PI) {
                        glowClipPath.lineTo(0, 0); // top-left corner
                        if(angle > 3*Math.PI/2) {
                            glowClipPath.lineTo(scale * WIDTH_NORM, 0); // top-right corner
                        }
                    }
                }
                glowClipPath.lineTo(lessX,lessY);
                glowClipPath.close();

                // Aligns angle 0 with the snapshot's start. The save follows the rotation, so the
                // recording hand drawn afterwards marks that start.
                canvas.rotate(snapshotStartAngle, centerX, centerY);
                canvas.save();

                // clipPath without an op intersects, and the restore drops the clip before the
                // hand is drawn.
                canvas.clipPath(glowClipPath);
                canvas.drawCircle(centerX, centerY, glowRadius, paint);
                canvas.restore();

                drawRecordingHand(canvas, recordingHandPaint);

            }

            @Override
            public State onTimeUpdate(long time) {
                // A minute on, the sector would be a full ring, so ActiveState takes over.
                if (time > endTime) {
                    return new ActiveState(startTime);
                }
                return this;
            }

            @Override
            public State onBufferTimeUpdate() {
                return this;
            }

            @Override
            public State onStartSnapshot(long startTime) {
                return this;
            }

            @Override
            public State onStopSnapshot() {
                // Fast-forward starts from progress 0 at the current uptime, keeping the snapshot
                // start for the recording hand.
                return new FastForwardState(startTime, SystemClock.uptimeMillis(), 0,
                                            SystemClock.uptimeMillis());
            }


            @Override
            public State onStopSession() {
                Log.w(LOG_TAG,"onStopSession called in " + getClass().getSimpleName() + " - this shouldn't ever happen as a snapshot is currently occurring");
                return this;
            }
        }

        ///////////////////////////////////////     
        // Active State Definition  
        ///////////////////////////////////////     

        private class ActiveState extends State {

            /**
             * Passed on to FastForwardState when the snapshot stops.
             */
            private final long snapshotStartTime;

            private Paint paint;

            public ActiveState(long snapshotStartTime) {
                this.snapshotStartTime = snapshotStartTime;
                onSizeChanged();
            }

            @Override
            public void onSizeChanged() {
                super.onSizeChanged();
                // paint the glow radial - bounded by a circle with a defined radius.
                Shader glowShader = new RadialGradient(centerX, centerY, glowRadius,
                                                         GRADIENT_RADIAL_COLORS,
                                                         GRADIENT_RADIAL_POSITIONS,
                                                         Shader.TileMode.CLAMP);
                SweepGradient maskShader = new SweepGradient(centerX, centerY,
                                                           new int[] { GRADIENT_IN,
                                                                        GRADIENT_IN },
                                                           new float[] { 0, 1f });
                ComposeShader bufferShader = new ComposeShader(glowShader, maskShader,
                                                               PorterDuff.Mode.DST_IN);
                paint = new Paint();
                paint.setARGB(GRADIENT_PAINT_A, GRADIENT_PAINT_R, GRADIENT_PAINT_G,
                              GRADIENT_PAINT_B);
                paint.setShader(bufferShader);
            }

            @Override
            public void draw(Canvas canvas, long time) {
                // An even, full ring with no recording hand.
                canvas.drawCircle(centerX, centerY, glowRadius, paint);
            }

            @Override
            public State onTimeUpdate(long time) {
                return this;
            }

            @Override
            public State onBufferTimeUpdate() {
                return this;
            }

            @Override
            public State onStartSnapshot(long startTime) {
                return this;
            }

            @Override
            public State onStopSnapshot() {
                return new FastForwardState(snapshotStartTime, SystemClock.uptimeMillis(), 0,
                                            SystemClock.uptimeMillis());
            }

            @Override
            public State onStopSession() {
                Log.w(LOG_TAG,"onStopSession called in " + getClass().getSimpleName() + " - this shouldn't ever happen as a snapshot is currently occurring");
                return this;
            }
        }

        ///////////////////////////////////////     
        // Fast Forward State Definition  
        ///////////////////////////////////////     

        private class FastForwardState extends State {

            /**
             * snapshotStartUptime places the recording hand, startingProgress (0 to 1) is where to
             * resume, and startingTime is the uptime at which this state began.
             */
            protected final long snapshotStartUptime;
            protected final long ffTime;
            protected final double startingProgress;
            protected final long startingTime;

            /**
             * Exponent of the progress curve; a small exponent makes progress jump early and then
             * creep toward 1.
             */
            private static final double  FF_RATE                = 0.05;

            /**
             * A paint of its own, so the alpha fade in calculate() leaves the machine's shared
             * recording-hand paint alone.
             */
            private Paint                recordingHandPaint;
            /**
             * Its shader is replaced on every calculate(), because the ring's rim alpha follows
             * the recording hand's fade.
             */
            private Paint                fadePaint;
            private SweepGradient        solidSweepGradient;
            private Paint bufferPaint;

            /**
             * Both are radians counterclockwise from the starting hand, set by calculate():
             * ffAngle is the fast-forward front and startAngle the snapshot start.
             */
            private float                ffAngle;
            private float                startAngle;

            public FastForwardState(long snapshotStartUptime, long ffTime,
                                    double startingProgress, long time) {
                this.snapshotStartUptime = snapshotStartUptime;
                this.ffTime = ffTime;
                this.startingProgress = startingProgress;
                startingTime = time;

                recordingHandPaint = getNewRecordingHandPaint();

                fadePaint = new Paint();
                fadePaint.setARGB(GRADIENT_PAINT_A, GRADIENT_PAINT_R, GRADIENT_PAINT_G,
                                  GRADIENT_PAINT_B);

                solidSweepGradient = new SweepGradient(centerX, centerY,
                                                       new int[] { GRADIENT_IN,
                                                                   GRADIENT_IN },
                                                       new float[] { 0, 1f });
                onSizeChanged();
            }

            @Override
            public void onSizeChanged() {
                super.onSizeChanged();

                // paint the glow radial - bounded by a circle with a defined radius.
                Shader radialGradient = new RadialGradient(centerX, centerY, glowRadius,
                                                           GRADIENT_RADIAL_COLORS,
                                                           GRADIENT_RADIAL_POSITIONS,
                                                           Shader.TileMode.CLAMP);

                SweepGradient sweep = new SweepGradient(centerX, centerY,
                        new int[] {GRADIENT_OUT, GRADIENT_OUT, GRADIENT_IN},
                        new float[] { 0, 1-(((float)bufferTime/ROTATION_TIME)/GRADIENT_OVERRUN), 1f});


                Shader bufferShader = new ComposeShader(radialGradient, sweep,
                                                        PorterDuff.Mode.DST_IN);

                bufferPaint = new Paint();
                bufferPaint.setARGB(GRADIENT_PAINT_A, GRADIENT_PAINT_R, GRADIENT_PAINT_G,
                                    GRADIENT_PAINT_B);
                bufferPaint.setShader(bufferShader);

            }

            @Override
            public void draw(Canvas canvas, long time) {

                Path bufferGlowClipPath = new Path();
                Path snapshotGlowClipPath = new Path();

                // Point at ffAngle, counterclockwise from the starting hand.
                float lessX = centerX + (float) ((double) glowRadius * Math.cos(ffAngle));
                float lessY = centerY - (float) ((double) glowRadius * Math.sin(ffAngle));

                float lessThanX = centerX + (float) ((double) glowRadius * Math.cos(startAngle));
                float lessThanY = centerY - (float) ((double) glowRadius * Math.sin(startAngle));

                // Wedge from angle 0 counterclockwise to ffAngle, drawn with the buffer gradient:
                // the buffer arc reappearing behind the hand as fast-forward advances.
                bufferGlowClipPath.moveTo(centerX, centerY); // start at circle center
                bufferGlowClipPath.lineTo(scale * WIDTH_NORM, centerY); // right side middle
                bufferGlowClipPath.lineTo(scale * WIDTH_NORM, 0); // top-right corner
                if(ffAngle > Math.PI/2) {
                    bufferGlowClipPath.lineTo(0, 0); // top-left corner
                    if(ffAngle > Math.PI) {
                        bufferGlowClipPath.lineTo(0, scale * WIDTH_NORM); // bottom-left corner
                        if(ffAngle > 3*Math.PI/2) {
                            bufferGlowClipPath.lineTo(scale * WIDTH_NORM, scale * WIDTH_NORM); // bottom-right corner
                        }
                    }
                }
                bufferGlowClipPath.lineTo(lessX,lessY);
                bufferGlowClipPath.close();

                // Goes out to startAngle, clockwise back to angle 0, then counterclockwise to
                // ffAngle; the overlapping part cancels, so the clip covers the sector between
                // ffAngle and startAngle, the fading snapshot area.
                snapshotGlowClipPath.moveTo(centerX, centerY); // start at circle center
                snapshotGlowClipPath.lineTo(lessThanX,lessThanY);
                if(startAngle > 3*Math.PI/2) {
                    snapshotGlowClipPath.lineTo(scale * WIDTH_NORM, scale * WIDTH_NORM); // bottom-right corner
                }
                if(startAngle > Math.PI) {
                    snapshotGlowClipPath.lineTo(0, scale * WIDTH_NORM); // bottom-left corner
                }
                if(startAngle > Math.PI/2) {
                    snapshotGlowClipPath.lineTo(0, 0); // top-left corner
                }
                snapshotGlowClipPath.lineTo(scale * WIDTH_NORM, 0); // top-right corner
                if(ffAngle > Math.PI/2) {
                    snapshotGlowClipPath.lineTo(0, 0); // top-left corner
                    if(ffAngle > Math.PI) {
                        snapshotGlowClipPath.lineTo(0, scale * WIDTH_NORM);  // bottom-left corner
                        if(ffAngle > 3*Math.PI/2) {
                            snapshotGlowClipPath.lineTo(scale * WIDTH_NORM, scale * WIDTH_NORM); // bottom-right corner
                        }
                    }
                }
                snapshotGlowClipPath.lineTo(lessX,lessY);
                snapshotGlowClipPath.close();

                // Angle 0 follows the starting hand, so both wedges trail it as it turns.
                canvas.rotate(currentTimeAngle, centerX, centerY);
                // As in RewindingState, API 26 and later confine each clip with save and restore
                // instead of Region.Op.REPLACE.
                if (Build.VERSION.SDK_INT >= 26) {
                    canvas.save();
                    canvas.clipPath(bufferGlowClipPath);
                    canvas.drawCircle(centerX,centerY,glowRadius,bufferPaint);
                    canvas.restore();
                    canvas.save();
                    canvas.clipPath(snapshotGlowClipPath);
                } else {
                    canvas.save();
                    canvas.clipPath(bufferGlowClipPath, Region.Op.REPLACE);
                    canvas.drawCircle(centerX, centerY, glowRadius, bufferPaint);
                    canvas.clipPath(snapshotGlowClipPath, Region.Op.REPLACE);
                }
                canvas.drawCircle(centerX, centerY, glowRadius, fadePaint);
                canvas.restore();

                // startAngle is capped at 2π, so the recording hand disappears once the snapshot
                // began about a minute or more ago.
                if(startAngle < 2*Math.PI) {
                    canvas.rotate((float) (-180f*startAngle / Math.PI), centerX, centerY);
                    drawRecordingHand(canvas, recordingHandPaint);
                }

            }

            @Override
            public State onTimeUpdate(long time) {
                // Ends once elapsed time exceeds (1 - startingProgress) × fastForwardTime.
                // Example: resuming at progress 0.6 with a 45000 ms buffer ends 18000 ms later.
                if ((double) time+startingProgress*fastForwardTime > startingTime+fastForwardTime) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "onTimeUpdate leaving FastForwardState for IdleState");
                    }
                    return new IdleState();
                } else {
                    double progress = calculateProgress(time);
                    calculate(progress, time);
                    return this;
                }
            }

            @Override
            public State onBufferTimeUpdate() {
                return this;
            }

            /**
             * Maps elapsed time to progress from startingProgress toward 1 with a power of 0.05.
             * Example: from 0 with a 45000 ms buffer, 450 ms gives 0.01^0.05 ≈ 0.794, so about
             * four fifths of the arc is back within half a second.
             */
            private double calculateProgress(long time) {
                return startingProgress +
                    ((1.0-startingProgress) * Math.pow(((double) (time - startingTime)) / fastForwardTime,  FF_RATE));
            }

            protected void calculate(double progress, long time) {
                // Example: progress 0.794 with bufferAngle 1.5π (4.712) gives ffAngle ≈ 3.74 rad.
                ffAngle = (float) (progress*bufferAngle);
                // Alpha falls as progress rises: progress 0.794 gives (1 - 0.794) × 255 ≈ 52.
                // Shifting it into the top byte and OR-ing 0x00FFFFFF gives white at that alpha
                // for the rim colour.
                int recordingHandAlpha = (int)((1.0-progress) * 255.0);
                recordingHandPaint.setAlpha(recordingHandAlpha);
                // the outer edge of the glow fades out together with the recording hand.
                Shader radGrad = new RadialGradient(centerX, centerY, glowRadius,
                                                    new int[] { GRADIENT_OUT,
                                                                GRADIENT_OUT,
                                                                (recordingHandAlpha << 24) | 0x00FFFFFF },
                                                    GRADIENT_RADIAL_POSITIONS,
                                                    Shader.TileMode.CLAMP);
                Shader composeShader = new ComposeShader(radGrad, solidSweepGradient,
                                                         PorterDuff.Mode.DST_IN);
                fadePaint.setShader(composeShader);

                // Angle swept since the snapshot began, in radians, capped at a full turn.
                // Example: 20000 ms gives 0.006 × 20000 = 120°, about 2.094 rad.
                startAngle = (float) (ROTATION_RATE * (double)(time - snapshotStartUptime) * Math.PI / 180.0);
                if (startAngle > 2* Math.PI) {
                    startAngle = (float) (2* Math.PI);
                }
            }


            @Override
            public State onStartSnapshot(long startTime) {
                // A new snapshot during fast-forward reverses it, starting the rewinding subclass
                // from the current progress at the current uptime.
                return new FastForwardRewindingState(snapshotStartUptime, ffTime, calculateProgress(SystemClock.uptimeMillis()), SystemClock.uptimeMillis());
            }

            @Override
            public State onStopSnapshot() {
                return this;
            }

            @Override
            public State onStopSession() {
                // we have to send everything into an idle state.
                return new IdleState();
            }

            @Override
            public State onStop() {
                // Stopping the view mid-fast-forward drops straight to idle; the rewinding
                // subclass inherits this.
                return new IdleState();
            }
        }

        ///////////////////////////////////////
        // Fast Forward Rewinding State Definition
        ///////////////////////////////////////

        private class FastForwardRewindingState extends FastForwardState {

            /**
             * The reverse lasts 1500 ms; FF_REWINDING_RATE is the ease-out base for the recording
             * hand's travel back.
             */
            private static final long FF_REWINDING_TIME = 1500;
            private static final double  FF_REWINDING_RATE                = 30.0;

            /**
             * Degrees from the starting hand back to the snapshot start when this state began,
             * capped at 360.
             */
            private final float                rwAngleStart;
            private float                rwAngle;


            public FastForwardRewindingState(long snapshotStartUptime, long ffTime,
                                             double startingProgress, long time) {
                super(snapshotStartUptime, ffTime, startingProgress, time);

                // Example: a startingTime 20000 ms after the snapshot start gives 0.006 × 20000 =
                // 120°.
                float tmpAngle = (float) (ROTATION_RATE * (double)(startingTime - snapshotStartUptime));
                rwAngleStart = (tmpAngle > 360) ? 360 : tmpAngle;
            }

            @Override
            public void draw(Canvas canvas, long time) {

                // The parent's drawing rotates the Canvas, so it is wrapped in save and restore,
                // and the extra hand is then placed from the unrotated Canvas.
                canvas.save();
                super.draw(canvas, time);    // draws the underlying fast forward state
                canvas.restore();

                // rwAngle degrees counterclockwise of the starting hand; as rwAngle grows to
                // rwAngleStart, this hand travels back to the snapshot start.
                canvas.rotate(currentTimeAngle-rwAngle, centerX, centerY);
                drawRecordingHand(canvas, recordingHandPaint);

            }

            @Override
            public State onTimeUpdate(long time) {
                long timeDiff = time - startingTime;
                if (timeDiff < FF_REWINDING_TIME) {
                    // Private methods are not overridden, so this call uses this class's
                    // calculateProgress. Progress falls linearly to 0, shrinking the buffer wedge
                    // and raising the fade alpha.
                    double progress = calculateProgress(time);
                    // calculate() also refreshes ffAngle and startAngle. rwAngle then eases out:
                    // at 750 ms the factor is (1 - 30^-0.5) × 1.0345 ≈ 0.846, and at 1500 ms it is
                    // exactly 1.
                    calculate(progress, time);
                    // 1.0344... is 1 / (1 - 1 / FF_REWINDING_RATE)
                    rwAngle = (float) (rwAngleStart * ((1-Math.pow(FF_REWINDING_RATE,-1.0 * (double)(time - startingTime)/(double)(FF_REWINDING_TIME))) * 1.0344827586206897));
                    return this;
                } else {
                    // Once the reverse is done, the listener is told and the snapshot continues in
                    // ActiveState if it began at least 60000 ms ago, otherwise in
                    // FirstMinuteState.
                    if (callback != null) {
                        callback.onDoneRewinding(getContext());
                    }

                    if (SystemClock.uptimeMillis() - snapshotStartUptime >= 60000) {
                        return new ActiveState(snapshotStartUptime);
                    } else {
                        return new FirstMinuteState(snapshotStartUptime);
                    }
                }
            }

            @Override
            public State onStartSnapshot(long startTime) {
                return this;
            }

            /**
             * Linear: a startingProgress of 0.8 gives 0.4 at 750 ms and 0 at 1500 ms.
             */
            private double calculateProgress(long time) {
                return startingProgress *
                    (1.0 - (double) (time - startingTime) / (double)(FF_REWINDING_TIME));
            }

            @Override
            public State onStopSnapshot() {
                // Stopping again mid-reverse resumes fast-forward from the reduced progress.
                return new FastForwardState(snapshotStartUptime, ffTime, calculateProgress(SystemClock.uptimeMillis()), SystemClock.uptimeMillis());
            }

            @Override
            public State onStopSession() {
                Log.w(LOG_TAG,"onStopSession called in " + getClass().getSimpleName() + " - this shouldn't ever happen as a snapshot is currently occurring");
                return this;
            }

        }


    }

    /**
     * Receives onDoneRewinding during onDraw, on the UI thread: when a rewind or a fast-forward
     * reverse ends, or on the first waiting frame of SnapshotIdleState.
     */
    public interface StateListener {

        void onDoneRewinding(Context context);
    }
}
