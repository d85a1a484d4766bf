/*
 * Draws a seek bar as stacked waveform bitmaps with a floating time label, and turns taps and
 * drags into progress changes. Progress and max are held in this class, and the SeekBar getters
 * and setters are overridden to use them. onDraw fills the width with the "available" waveform,
 * then clips to the progress fraction and draws the played or playing waveform over it. While
 * playing, a rounded label showing thumbText follows the progress edge. Each waveform bitmap has a
 * scaling matrix, rebuilt on size changes and when setWaveforms swaps the bitmaps. Touch events
 * pass through a GestureDetector whose listener maps the finger's x position to progress and calls
 * the stored listener.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;

/**
 * Seek bar for use in Cogi app. Doesn't support thumb/progress images, but implements simple thumb that appears when
 * playback in progress.
 * <p>
 * Use {@code setIsPlaying()} method to indicate whether or not the amplitude should be color coded to indicate that
 * playback is occurring.
 */
public class WaveformSeekBar extends SeekBar
{
    public static final String LOG_TAG = "WaveformSeekBar";

    /**
     * The available bitmap always spans the full width; the played or playing bitmap is drawn over
     * it only up to the progress edge.
     */
    private Bitmap waveformAvailable;
    private Bitmap waveformPlayed;
    private Bitmap waveformPlaying;

    /**
     * These shadow SeekBar's own state; setProgress keeps progress within 0..max, and onDraw reads
     * both.
     */
    private int progress = 0;
    private int max = 100;

    /**
     * Starts true. It picks the playing waveform over the played one and decides whether the thumb
     * label is drawn.
     */
    private boolean isPlaying = true;
    /**
     * Kept here rather than passed to SeekBar, so only GestureListener calls it.
     */
    private OnSeekBarChangeListener listener;
    private final GestureDetector gestureDetector;

    /**
     * Built by updateWaveformMatrices; each stays null until its bitmap exists and the view has a
     * size.
     */
    private Matrix waveformAvailableMatrix;
    private Matrix waveformPlayedMatrix;
    private Matrix waveformPlayingMatrix;

    /**
     * setThumbText does not invalidate, so a new text shows at the next redraw from progress,
     * playing state or layout.
     */
    private String thumbText = "0:00";
    /**
     * Reused on every onDraw so that drawing allocates nothing.
     */
    private final RectF thumbBgRect = new RectF();
    private final Rect thumbTextBounds = new Rect();
    private final Paint thumbTextPaint;
    private final float thumbBgShadowRad;
    private final Paint thumbBgPaint;
    private final float thumbBgRad;
    private final float thumbMarginTop;
    private final float thumbPaddingVertical;
    private final float thumbPaddingHorizontal;

    public WaveformSeekBar(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        final Resources res = context.getResources();

        thumbTextPaint = new Paint();
        thumbTextPaint.setColor(res.getColor(R.color.text_dark));
        thumbTextPaint.setTextAlign(Paint.Align.CENTER);
        thumbTextPaint.setTextSize(res.getDimension(R.dimen.seek_bar_text_size));

        thumbBgShadowRad = res.getDimension(R.dimen.seek_bar_thumb_shadow_radius);
        thumbBgPaint = new Paint();
        thumbBgPaint.setColor(res.getColor(R.color.text_primary_light_color));
        thumbBgPaint.setShadowLayer(thumbBgShadowRad, 0, 0, res.getColor(R.color.seek_bar_shadow));
        if (Build.VERSION.SDK_INT >= 11)
        {
            // Software rendering so the shadow layer is drawn
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        thumbBgRad = res.getDimension(R.dimen.seek_bar_thumb_radius);
        thumbMarginTop = res.getDimension(R.dimen.seek_bar_thumb_margin_top);
        thumbPaddingVertical = res.getDimension(R.dimen.seek_bar_thumb_padding_vertical);
        thumbPaddingHorizontal = res.getDimension(R.dimen.seek_bar_thumb_padding_horizontal);

        // In the layout editor no detector or bitmaps are created; onDraw then draws only the
        // label.
        if (isInEditMode())
        {
            gestureDetector = null;
        }
        else
        {
            gestureDetector = new GestureDetector(context, new GestureListener());
            waveformAvailable = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_default_waveform_available);
            waveformPlayed = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_default_waveform_played);
            waveformPlaying = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_default_waveform_playing);
            // Old size 0x0 means matrices are built here only if the view already has a size;
            // otherwise the first real onSizeChanged builds them.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH)
    {
        // Rebuilds only on an actual change, so a 300x50 to 300x50 call does nothing.
        if (!isInEditMode() && (w != oldW || h != oldH))
        {
            updateWaveformMatrices(w, h);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // Every touch goes through the detector instead of SeekBar's own thumb tracking.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas)
    {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
        {
            Log.d(LOG_TAG, "onDraw");
        }

        // Pixel position of the progress edge, e.g. width 300, progress 25, max 100 gives 75.
        final float barWidth = (float)canvas.getWidth() * progress / max;
        if (!isInEditMode())
        {
            canvas.save();

            canvas.drawBitmap(waveformAvailable, waveformAvailableMatrix, null);
            // Everything drawn after this is cut off at the progress edge, so the coloured
            // waveform covers only the part already reached.
            canvas.clipRect(0.0f, 0.0f, barWidth, canvas.getHeight());
            if (isPlaying)
            {
                canvas.drawBitmap(waveformPlaying, waveformPlayingMatrix, null);
            }
            else
            {
                canvas.drawBitmap(waveformPlayed, waveformPlayedMatrix, null);
            }

            // Restoring here removes the clip so that the label below can extend past the progress
            // edge.
            canvas.restore();
        }

        if (isPlaying)
        {
            canvas.save();

            // Measures the current text so the background box fits it plus the padding on every
            // side.
            thumbTextPaint.getTextBounds(thumbText, 0, thumbText.length(), thumbTextBounds);
            thumbBgRect.set(thumbTextBounds);
            thumbBgRect.left -= thumbPaddingHorizontal;
            thumbBgRect.right += thumbPaddingHorizontal;
            thumbBgRect.top -= thumbPaddingVertical;
            thumbBgRect.bottom += thumbPaddingVertical;
            // Centres the box on the progress edge, shifted right by the corner radius.
            float xVal = barWidth - thumbBgRect.width() / 2 + thumbBgRad;
            // Keeps the box on screen. E.g. width 300, box 60, radius 4: progress 0 gives -26,
            // raised to 5; progress at the end gives 274, lowered to 244.
            if (xVal < 1 + thumbBgRad)
            {
                xVal = 1 + thumbBgRad;
            }
            else if (xVal > canvas.getWidth() - thumbBgRect.width() + thumbBgRad)
            {
                xVal = canvas.getWidth() - thumbBgRect.width() + thumbBgRad;
            }
            // Text bounds lie above the baseline (negative top), so moving down by the box height
            // plus the margin puts the box below the top edge.
            canvas.translate(xVal, thumbBgRect.height() + thumbMarginTop);

            canvas.drawRoundRect(thumbBgRect, thumbBgRad, thumbBgRad, thumbBgPaint);
            // Baseline sits above the box bottom by the paint's descent plus half the corner
            // radius; horizontal centring comes from the paint's CENTER alignment.
            canvas.drawText(thumbText, thumbBgRect.centerX(), thumbBgRect.bottom - thumbTextPaint.descent() -
                thumbBgRad / 2, thumbTextPaint);

            canvas.restore();
        }

        setWillNotDraw(false);
    }

    @Override
    public void setMax(final int max)
    {
        setMax(max, true);
    }

    /**
     * Does nothing when max is unchanged; pass false to change max without a redraw. progress is
     * not clamped to a new, smaller max here.
     */
    public synchronized void setMax(final int max, final boolean invalidate)
    {
        if (this.max != max)
        {
            this.max = max;
            if (invalidate)
            {
                postInvalidate();
            }
        }
    }

    @Override
    public synchronized void setProgress(int progress)
    {
        // Out-of-range values are clamped: 150 with max 100 becomes 100 with a warning, and -5
        // becomes 0.
        if (progress > max)
        {
            Log.w(LOG_TAG, "setProgress called with progress > max");
            progress = max;
        }
        else if (progress < 0)
        {
            progress = 0;
        }
        // Redraws only on a real change; postInvalidate lets callers set progress from a non-UI
        // thread.
        if (progress != this.progress)
        {
            this.progress = progress;
            postInvalidate();
        }
    }

    public synchronized void setThumbText(final String text)
    {
        thumbText = text;
    }

    @Override
    public synchronized int getMax()
    {
        return max;
    }

    @Override
    public synchronized int getProgress()
    {
        return progress;
    }

    @Override
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * All three bitmaps are required; if any is null, nothing changes and the previous set stays
     * in use.
     */
    public synchronized void setWaveforms(final Bitmap default_, final Bitmap played, final Bitmap playing)
    {
        if (default_ == null || played == null || playing == null)
        {
            Log.w(LOG_TAG, "null waveform passed to setWaveforms(" + default_ + ", " + played +
                ", " + playing + ")");
        }
        else
        {
            waveformAvailable = default_;
            waveformPlayed = played;
            waveformPlaying = playing;

            // New bitmaps may have other dimensions, so every matrix is rebuilt for the current
            // view size.
            updateWaveformMatrices(getWidth(), getHeight());

            postInvalidate();
        }
    }

    /**
     * Always redraws, even if the value is unchanged, so the colour and label update.
     */
    public synchronized void setIsPlaying(final boolean isPlaying)
    {
        this.isPlaying = isPlaying;
        postInvalidate();
    }

    /**
     * FILL stretches each axis on its own: a 600x100 bitmap in a 300x50 view scales by 0.5 and
     * 0.5, while in a 300x100 view it scales by 0.5 and 1.
     */
    private synchronized void updateWaveformMatrices(final int w, final int h)
    {
        if (waveformAvailable != null)
        {
            waveformAvailableMatrix = new Matrix();
            waveformAvailableMatrix.setRectToRect(new RectF(0.0f, 0.0f, waveformAvailable.getWidth(),
                waveformAvailable.getHeight()), new RectF(0.0f, 0.0f, w, h), Matrix.ScaleToFit.FILL);
        }

        if (waveformPlayed != null)
        {
            waveformPlayedMatrix = new Matrix();
            waveformPlayedMatrix.setRectToRect(new RectF(0.0f, 0.0f, waveformPlayed.getWidth(), waveformPlayed
                .getHeight()), new RectF(0.0f, 0.0f, w, h), Matrix.ScaleToFit.FILL);
        }

        if (waveformPlaying != null)
        {
            waveformPlayingMatrix = new Matrix();
            waveformPlayingMatrix.setRectToRect(new RectF(0.0f, 0.0f, waveformPlaying.getWidth(), waveformPlaying
                .getHeight()), new RectF(0.0f, 0.0f, w, h), Matrix.ScaleToFit.FILL);
        }
    }

    private class GestureListener implements GestureDetector.OnGestureListener
    {
        @Override
        public boolean onDown(final MotionEvent e)
        {
            // Returning true makes the view claim the gesture, so later move and up events still
            // reach the detector.
            if (listener != null)
            {
                listener.onStartTrackingTouch(WaveformSeekBar.this);
            }
            return true;
        }

        @Override
        public void onShowPress(final MotionEvent e)
        {
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e)
        {
            // Maps x to progress, e.g. x 150 on width 300 with max 100 gives 50. setProgress clamps
            // it to 0..max, and the listener gets the clamped value.
            final int prog = (int)(e.getX() / getWidth() * max);
            setProgress(prog);

            if (listener != null)
            {
                // Stop-tracking is reported before the progress change, and the value reported is
                // the clamped one read back through getProgress.
                listener.onStopTrackingTouch(WaveformSeekBar.this);
                listener.onProgressChanged(WaveformSeekBar.this, getProgress(), true);
            }
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
                                final float distanceY)
        {
            // Each drag step jumps progress to the finger's current x and fires the stop and
            // progress callbacks again.
            return onSingleTapUp(e2);
        }

        @Override
        public void onLongPress(final MotionEvent e)
        {
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                               final float velocityY)
        {
            // Flings are ignored; the scroll events before them have already set the position.
            return false;
        }
    }
}
