/*
 * Draws an animated GIF, decoded by setGif into a Movie, as a custom View. Each onDraw takes the
 * frame position from the wall clock modulo the movie duration, clips to the corner radii, scales
 * the movie per ScaleType inside a nested canvas save, and draws the optional border in unscaled
 * view coordinates. It then requests another frame, so the animation keeps going. onMeasure
 * derives height from width through the aspect ratio. Of the setters, only setBorder calls
 * invalidate.
 */
package app.proactive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import logging.Logger;

public class GifView extends View {

    private Movie movie;
    private Paint strokePaint;

    /**
     * Eight radius values, zero by default, handed unchanged to the clip helper on every draw.
     */
    private float[] cornerRadii = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    private final String logTag = "GifView";
    private ScaleType scaleType = ScaleType.CENTER_CROP;
    /**
     * Used by onMeasure as height = width / aspectRatio.
     */
    private float aspectRatio = 1.0f;
    /**
     * Stays 0, so the playback position is wall-clock time modulo the duration, not time since the
     * GIF was set.
     */
    private long startTime = 0;
    private float scaleX=1;
    private float scaleY=1;
    public GifView(Context context) {
        super(context);
    }


    public enum ScaleType {
        CENTER_CROP,
        FIT_CENTER,
        FIT_XY
    }


    /**
     * Returns without touching the canvas if any size is non-positive, which also keeps the
     * divisions below from dividing by zero.
     */
    private void applyScaleType(Canvas canvas, float viewWidth, float viewHeight, float movieWidth, float movieHeight) {
        if (movieWidth <= 0 || movieHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return;

        float scale, dx = 0, dy = 0;
        float scaleXLocal = viewWidth / movieWidth;
        float scaleYLocal = viewHeight / movieHeight;
        float minScale = Math.min(scaleXLocal, scaleYLocal);
        float maxScale = Math.max(scaleXLocal, scaleYLocal);

        // Example: a 200x100 view and a 100x100 movie give ratios 2 and 1. FIT_CENTER uses 1 with
        // dx 50 and dy 0, so the movie is centred with side bars. CENTER_CROP uses 2 with dx 0 and
        // dy -50, so top and bottom are cut off.
        switch (scaleType) {
            case FIT_CENTER:
                scale = minScale;
                dx = (viewWidth - movieWidth * scale) / 2f;
                dy = (viewHeight - movieHeight * scale) / 2f;
                break;

            case CENTER_CROP:
                scale = maxScale;
                dx = (viewWidth - movieWidth * scale) / 2f;
                dy = (viewHeight - movieHeight * scale) / 2f;
                break;

            // Each axis is stretched on its own, so the aspect ratio is not kept and no centring
            // offset is needed. The extra save pushed here is popped by the caller's
            // restoreToCount.
            case FIT_XY:
                canvas.save();
                canvas.translate(0,0);
                canvas.scale(scaleXLocal, scaleYLocal); // non-uniform scaling
                return; // Scaling already applied
            default:
                scale = 1;
                break;
        }

        // Translating before scaling keeps the offset in view pixels rather than scaled movie
        // pixels.
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
     * color stops before invalidate runs.
     */
    public void setBorder(int width, String color){
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(width);
        strokePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A draw exception is logged and swallowed, and postInvalidateOnAnimation is then skipped,
        // so no further frame is scheduled.
        try {
            if (movie == null) return;

            float viewW = getWidth();
            float viewH = getHeight();
            float movieW = movie.width();
            float movieH = movie.height();

            long now = System.currentTimeMillis();
            // The loop period is at least 1000 ms, so the modulo never divides by zero. For
            // example, now = 12345 ms with duration 2000 gives relTime 345.
            int duration = Math.max(movie.duration(), 1000); // avoid 0 duration
            int relTime = (int) ((now - startTime) % duration);

            // This outer save lets the rounded-corner clip be undone after the border is drawn.
            int save = canvas.save();

            // Apply rounded corners
            CanvasUtils.clipToRoundedRect(canvas, cornerRadii, viewW, viewH);

            // Apply scale transformations (crop, fit center, fit xy)
            int scaleSave = canvas.save();
            applyScaleType(canvas, viewW, viewH, movieW, movieH);
            movie.setTime(relTime);
            movie.draw(canvas, 0, 0);
            // Restoring before the border keeps its stroke width free of the movie's scale.
            canvas.restoreToCount(scaleSave);

            // Apply stroke border, in the view's own coordinates
            CanvasUtils.drawBorder(canvas, strokePaint, viewW, viewH, 0);

            canvas.restoreToCount(save);
            postInvalidateOnAnimation();
        } catch (Exception e) {
            Logger.error(logTag, "Error in drawing canvas in GifView", e);
        }
    }

    /**
     * A width spec that is EXACTLY or AT_MOST is used in full, and height follows as width /
     * aspectRatio, so 300 px at ratio 1.5 gives 200. If only height is constrained, width stays
     * the movie's own width. With no movie and UNSPECIFIED specs, the size is 0x0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = movie != null ? movie.width() : 0;
        int h = movie != null ? movie.height() : 0;

        float aspectRatio = this.aspectRatio;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            w = widthSize;
            h = (int) (w / aspectRatio);
        } else if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
            h = heightSize;
        }

        setMeasuredDimension(w, h);
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setCornerRadius(float[] cornerRadius) {
        this.cornerRadii = cornerRadius;
    }

    /**
     * The stream is closed after decoding. No layout or redraw is requested, and a file Movie
     * cannot decode leaves movie null, so onDraw draws nothing.
     */
    public void setGif(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            this.movie = Movie.decodeStream(in);
        }
    }

    public void setScaleType(ScaleType type) {
        this.scaleType = type;
    }
}
