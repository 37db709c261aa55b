package com.lorletra.proptt.upload.captcha;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Random;

/**
 * Base of the captcha images: size, the drawn image, the expected answer and the colors used so far.
 */
public abstract class Captcha {
    protected Bitmap image;
    protected String answer = "";
    protected int width;
    protected int height;
    protected int x = 0;
    protected int y = 0;
    protected ArrayList<Integer> usedColors;

    protected abstract Bitmap image();

    /** A random color not handed out before by this captcha. */
    public int color() {
        Random r = new Random();
        int c;
        // Draws again until the color is new, so usedColors must be non-null before the first
        // call; it grows by one entry per call.
        do {
            c = Color.rgb(r.nextInt(256), r.nextInt(256), r.nextInt(256));
        } while (usedColors.contains(c));
        usedColors.add(c);
        return c;
    }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
}
