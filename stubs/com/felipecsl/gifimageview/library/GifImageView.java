package com.felipecsl.gifimageview.library;

/*
 * Stand-in for GifImageView of the GIF view library com.felipecsl.gifimageview (no registry serves
 * it). An ImageView that shows the GIF bytes it is given: the first frame through BitmapFactory, and
 * the animation through android.graphics.Movie while it is started.
 */

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    private Movie movie;
    private long startTime;
    private boolean animating;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the first frame of the GIF; startAnimation() animates it. */
    public void setBytes(byte[] bytes) {
        Bitmap firstFrame = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        setImageBitmap(firstFrame);
        movie = bytes == null ? null : Movie.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Any other image replaces the GIF.
        movie = null;
        animating = false;
        super.setImageDrawable(drawable);
    }

    public void stopAnimation() {
        animating = false;
        invalidate();
    }

    public void startAnimation() {
        animating = movie != null && movie.duration() > 0;
        startTime = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!animating || movie == null || movie.width() <= 0 || movie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime == 0)
            startTime = now;
        movie.setTime((int) ((now - startTime) % movie.duration()));
        canvas.save();
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        postInvalidateOnAnimation();
    }
}
