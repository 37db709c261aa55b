/*
 * Builds an arithmetic captcha bitmap once, at construction. Each image has a gradient background
 * and a formula of two single-digit operands around one operator, drawn character by character at
 * random positions. The expected result is stored in answer as a decimal string. The constructor
 * sets the dimensions and options before calling image(), because image() reads them.
 */
package com.lorletra.proptt.upload.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Random;

public class MathCaptcha extends Captcha {

    /**
     * Operation available
     */
    public enum MathOptions {
        PLUS_MINUS,
        PLUS_MINUS_MULTIPLY
    }

    /**
     * Chooses between two and three possible operations for the formula.
     */
    protected MathOptions options;

    /**
     * Creates a math captcha
     * @param width Image width
     * @param height Image height
     * @param options Operations used
     */
    public MathCaptcha(int width, int height, MathOptions options) {
        this.height = height;
        this.setWidth(width);
        this.options = options;
        usedColors = new ArrayList<>();
        this.image = image();
    }

    /**
     * Generates a captcha image
     * @return Image
     */
    @Override
    protected Bitmap image() {
        LinearGradient lgd = new LinearGradient(0f, 0f, this.getWidth() / 2, this.getHeight() / 2, color(), color(), Shader.TileMode.MIRROR);

        Paint p = new Paint();
        p.setDither(true);
        p.setShader(lgd);

        Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), p);

        lgd = new LinearGradient(0f, 0f, this.getWidth() / 2, this.getHeight() / 2, color(), color(), Shader.TileMode.CLAMP);

        p = new Paint();
        p.setDither(true);
        p.setShader(lgd);
        // The text size uses integer division. A 300x100 image gives 3 * 20 = 60, and any image
        // taller than it is wide gives 0.
        p.setTextSize((this.getWidth() / this.getHeight()) * 20);

        // Seeded from the current time, so two captchas built in the same millisecond get the same
        // formula.
        Random rnd = new Random(System.currentTimeMillis());

        // Each operand is in 1..9. The operation index o is 0..1, or 0..2 when multiply is
        // allowed.
        int n1 = rnd.nextInt(9) + 1;
        int n2 = rnd.nextInt(9) + 1;
        int o = rnd.nextInt(options == MathOptions.PLUS_MINUS_MULTIPLY ? 3 : 2);

        // Swapping keeps n1 >= n2, so subtraction never goes negative: 3 and 7 become 7 - 3 = 4.
        if (n1 < n2) {
            int swp = n1;
            n1 = n2;
            n2 = swp;
        }

        switch (o) {
            case 0: {
                answer = "" + (n1 + n2);
                break;
            }
            case 1: {
                answer = "" + (n1 - n2);
                break;
            }
            case 2: {
                answer = "" + (n1 * n2);
                break;
            }
        }

        // Operands are single digits, so the first char is the whole number; 7, 2 and 3 give "7*3"
        // with answer "21".
        char[] data = { String.valueOf(n1).toCharArray()[0], oper(o), String.valueOf(n2).toCharArray()[0] };

        for (int i = 0; i < 3; i++) {
            // x grows by 30..94 on each of the three characters and starts from the field's
            // current value. y is chosen fresh for each character.
            x += 30 + ((Math.abs(rnd.nextInt())) % 65);
            y = 50 + ((Math.abs(rnd.nextInt()) % 50));

            Canvas c = new Canvas(bitmap);

            // Only the operands get a random skew in the open range -1 to 1, and the skew is reset
            // after each draw so the operator stays upright.
            if (i != 1)
                p.setTextSkewX(0.0F + (rnd.nextFloat() - rnd.nextFloat()));

            c.drawText(data, i, 1, x, y, p);

            p.setTextSkewX(0);
        }

        return bitmap;
    }

    /**
     * Gets the operator char for an operation index
     * @param data The index
     * @return The operation char
     */
    public static char oper(Integer data) {
        // Maps 0, 1 and 2 to '+', '-' and '*', and any other index falls back to '+'.
        switch (data) {
            case 0:
                return '+';
            case 1:
                return '-';
            case 2:
                return '*';
        }
        return '+';
    }
}
