/*
 * Circular audio control made of four stacked image views whose bitmaps are drawn in code: a full
 * ring, a play triangle (or a square when the view id is audioStop), a partial arc that spins, and
 * a two-bar pause glyph. The constructor computes the edge size pix from the screen area before
 * init draws, so every shape scales with the display. Callers switch states with
 * startSpin/stopSpin and showPlay/showPause, which only toggle visibility and run the arc
 * animation; both show methods stop the spinner first.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbeza.bible.R;

public class AudioButton extends FrameLayout {

    public ImageView full_circle_image, buttonimage, arc_image, pauseImageView;
    public RotateAnimation arcRotation;
    private Paint strokePaint;

    /**
     * Bitmap edge in pixels; it must be positive before init runs, since Bitmap.createBitmap
     * rejects zero sizes.
     */
    public int pix = 0;
    /**
     * Fraction of the screen area given to one button; changing it affects only buttons
     * constructed afterwards.
     */
    public static float SCALE_FACTOR = 0.005f;

    public AudioButton(Context context, AttributeSet attr) {
        super(context, attr);

        // Compute the button size from the screen area
        displayMetrics();

        init();
    }

    private void displayMetrics() {

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Find the pixels by area
        double PIXEL_COUNT = (width * height) * SCALE_FACTOR;

        // Square Root the Pixel Count to find how many per
        // edge of a square
        double size = Math.sqrt(PIXEL_COUNT);
        // For a 1080x1920 screen, 2,073,600 × 0.005 = 10,368, whose square root is about 101.8,
        // truncated to pix = 101.
        pix = (int) size;
    }

    public void init() {
        // Create the image views
        full_circle_image = new ImageView(getContext());

        buttonimage = new ImageView(getContext());

        arc_image = new ImageView(getContext());
        arc_image.setClickable(false);

        pauseImageView = new ImageView(getContext());

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.rgb(0, 161, 234));
        // The 3 px stroke width is fixed and does not scale with pix.
        strokePaint.setStrokeWidth(3);
        strokePaint.setStyle(Paint.Style.STROKE);

        // Full circle outline
        Bitmap bitmap = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bitmap);

        // Insets the circle by 5% per side so the stroke is not clipped at the bitmap edges; for
        // pix = 101 it spans 5.05 to 95.95.
        RectF rectF = new RectF((float) (pix * 0.05), (float) (pix * 0.05), (float) (pix * 0.95),
                (float) (pix * 0.95));
        mCanvas.drawArc(rectF, 0, 360, false, strokePaint);

        full_circle_image.setImageBitmap(bitmap);

        // play button, or a square for the stop button
        Path play = new Path();
        // During construction getId returns the id read from the layout attributes, so the stop
        // variant depends on android:id in XML, not a later setId.
        if (getId() == R.id.audioStop) {
            // Integer arithmetic: for pix = 101, 101*30/100 gives 30 and 101*70/100 gives 70.
            play.moveTo(pix * 30 / 100, pix * 30 / 100);
            play.lineTo(pix * 70 / 100, pix * 30 / 100);
            play.lineTo(pix * 70 / 100, pix * 70 / 100);
            play.lineTo(pix * 30 / 100, pix * 70 / 100);
        } else {
            // For pix = 101 the triangle vertices are (40,36), (40,63) and (69,50), pointing
            // right.
            play.moveTo(pix * 40 / 100, pix * 36 / 100);
            play.lineTo(pix * 40 / 100, pix * 63 / 100);
            play.lineTo(pix * 69 / 100, pix * 50 / 100);
        }
        play.close();

        Bitmap play_image = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
        Canvas playCanvas = new Canvas(play_image);

        Paint playPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        playPaint.setColor(Color.rgb(0, 161, 234));
        playPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        playPaint.setAntiAlias(true);

        playCanvas.drawPath(play, playPaint);
        buttonimage.setImageBitmap(play_image);

        // Open arc shown while spinning
        Bitmap arc_bitmap = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
        Canvas arc_canvas = new Canvas(arc_bitmap);

        // Starts at -80° and sweeps 340°, leaving a 20° gap so the rotation is visible.
        arc_canvas.drawArc(rectF, -80, 340, false, strokePaint);
        arc_image.setImageBitmap(arc_bitmap);

        initRotation();

        // pause button
        Path leftBar = new Path();
        leftBar.moveTo(pix * 30 / 100, pix * 30 / 100);
        leftBar.lineTo(pix * 30 / 100, pix * 70 / 100);
        leftBar.lineTo(pix * 45 / 100, pix * 70 / 100);
        leftBar.lineTo(pix * 45 / 100, pix * 30 / 100);
        leftBar.close();

        Path rightBar = new Path();
        rightBar.moveTo(pix * 70 / 100, pix * 30 / 100);
        rightBar.lineTo(pix * 70 / 100, pix * 70 / 100);
        rightBar.lineTo(pix * 55 / 100, pix * 70 / 100);
        rightBar.lineTo(pix * 55 / 100, pix * 30 / 100);
        rightBar.close();

        Bitmap pauseImage = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
        Canvas pauseCanvas = new Canvas(pauseImage);
        pauseCanvas.drawPath(leftBar, playPaint);
        pauseCanvas.drawPath(rightBar, playPaint);

        pauseImageView.setImageBitmap(pauseImage);

        FrameLayout.LayoutParams btnParms = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        btnParms.setMargins(2, 2, 2, 2);

        // Pause starts hidden, so the play (or stop) glyph is shown first.
        pauseImageView.setVisibility(View.GONE);

        // Children added later draw on top, so the arc and pause layers sit above the ring and
        // play glyph.
        addView(full_circle_image, btnParms);
        addView(buttonimage, btnParms);
        addView(arc_image, btnParms);
        addView(pauseImageView, btnParms);
    }

    void initRotation() {
        // Pivots at the view's center so the arc turns in place.
        arcRotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        arcRotation.setRepeatCount(Animation.INFINITE);
        arcRotation.setRepeatMode(Animation.RESTART);

        // -1 is Animation.START_ON_FIRST_FRAME, so timing begins on the first drawn frame.
        arcRotation.setStartTime(-1);
        // One full turn per 2000 ms at constant speed, repeating until cancelled.
        arcRotation.setDuration(2000);
        arcRotation.setFillAfter(true);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        arcRotation.setInterpolator(linearInterpolator);
    }

    public void startSpin() {
        full_circle_image.setVisibility(View.GONE);
        arc_image.setVisibility(View.VISIBLE);
        // Skips restarting a running spin, which would reset its angle; after stopSpin's cancel,
        // hasEnded is true, so the spin can start again.
        if (arcRotation.hasStarted() && !arcRotation.hasEnded())
            return;

        arc_image.startAnimation(arcRotation);
    }

    public void stopSpin() {
        arcRotation.cancel();
        arc_image.setVisibility(View.GONE);
        full_circle_image.setVisibility(View.VISIBLE);
    }

    public void showPlay() {
        // Both show methods stop the spinner first so the ring returns before the glyph switches.
        stopSpin();
        buttonimage.setVisibility(View.VISIBLE);
        pauseImageView.setVisibility(View.GONE);
    }

    public void showPause() {
        stopSpin();
        buttonimage.setVisibility(View.GONE);
        pauseImageView.setVisibility(View.VISIBLE);
    }
}
