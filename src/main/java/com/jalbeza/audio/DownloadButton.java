/*
 * Builds its two images once, in the constructor, and switches between them and a percent label.
 * startDownload and setDownloadProgress hide the image and show the label. reset and
 * setDownloadSuccess both go through showImage, which stops the spin, hides the label and shows
 * the chosen bitmap.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * AudioButton's round control as a download button: a blue arrow to download, the percent done
 * while downloading (the arc spins while it waits), and a green dot once the file is here.
 */
public class DownloadButton extends AudioButton {
    /**
     * The id of the view that started the download.
     */
    public int tag;

    public TextView progressText;
    public Bitmap arrowBitmap, doneBitmap;

    public DownloadButton(Context context, AttributeSet attr) {
        super(context, attr);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0, 161, 234));
        Path arrow = new Path();
        // The arrow is laid out in hundredths of pix, multiplying before dividing so that integers
        // keep their precision: with pix 48, 48 * 44 / 100 gives 21, where 44 / 100 first would
        // give 0.
        arrow.addRect(pix * 44 / 100, pix * 28 / 100, pix * 56 / 100, pix * 46 / 100, Path.Direction.CW);
        arrow.moveTo(pix * 34 / 100, pix * 46 / 100);
        arrow.lineTo(pix * 66 / 100, pix * 46 / 100);
        arrow.lineTo(pix * 50 / 100, pix * 68 / 100);
        arrow.close();
        arrowBitmap = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
        new Canvas(arrowBitmap).drawPath(arrow, paint);

        // The one paint is reused, so the arrow has to be drawn before its colour turns green.
        paint.setColor(Color.rgb(46, 125, 50));
        doneBitmap = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
        new Canvas(doneBitmap).drawCircle(pix / 2f, pix / 2f, pix * 0.3f, paint);

        progressText = new TextView(context);
        progressText.setGravity(Gravity.CENTER);
        progressText.setTextColor(Color.rgb(0, 161, 234));
        progressText.setTextSize(10);
        // The label fills the same pix by pix square as the image, so either of them centres on
        // the button.
        addView(progressText, new LayoutParams(pix, pix));

        // Starts on the arrow, with the label hidden.
        reset();
    }

    public void startDownload() {
        setDownloadProgress(0);
    }

    public void setDownloadProgress(int progress) {
        // Only the image and the label are switched here; the spin is left as it is.
        buttonimage.setVisibility(GONE);
        progressText.setText(progress + "%");
        progressText.setVisibility(VISIBLE);
    }

    public void setDownloadSuccess() {
        showImage(doneBitmap);
    }

    public void reset() {
        showImage(arrowBitmap);
    }

    void showImage(Bitmap bitmap) {
        stopSpin();
        progressText.setVisibility(GONE);
        buttonimage.setImageBitmap(bitmap);
        buttonimage.setVisibility(VISIBLE);
    }
}
