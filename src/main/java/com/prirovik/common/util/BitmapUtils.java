package com.prirovik.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Bitmap operations behind the preview backgrounds and the saved frames. Every result is a new
 * mutable ARGB_8888 bitmap, so callers may copy RenderScript output into it.
 */
public class BitmapUtils {

    private static final BitmapUtils instance = new BitmapUtils();

    public static BitmapUtils getInstance() {
        return instance;
    }

    /**
     * Stretches the bitmap to exactly width x height.
     */
    public Bitmap resize(Bitmap bitmap, int width, int height) {
        Matrix matrix = new Matrix();
        matrix.setScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return draw(bitmap, width, height, matrix);
    }

    /**
     * Scales the bitmap so that its longer side is size, keeping the aspect ratio. For example,
     * 640x360 at 480 gives 480x270, which callers centre in their 480x480 square.
     */
    public static Bitmap scale(Bitmap bitmap, float size) {
        float factor = size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int height = Math.max(1, Math.round(bitmap.getHeight() * factor));
        return getInstance().resize(bitmap, width, height);
    }

    /**
     * Turns the bitmap clockwise by degrees. 90 and 270 swap width and height; 0 and 180 keep
     * the size, so a 480x480 input stays 480x480.
     */
    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        return draw(bitmap, Math.round(bounds.width()), Math.round(bounds.height()), matrix);
    }

    /**
     * Mirrors the bitmap horizontally.
     */
    public static Bitmap flip(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        matrix.postTranslate(bitmap.getWidth(), 0);
        return draw(bitmap, bitmap.getWidth(), bitmap.getHeight(), matrix);
    }

    /**
     * Blurs through RenderScript's ScriptIntrinsicBlur, which takes radii above 0 up to 25.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation input = Allocation.createFromBitmap(rs, bitmap);
        Allocation result = Allocation.createFromBitmap(rs, output);
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(result);
        result.copyTo(output);
        rs.destroy();
        return output;
    }

    /**
     * Box blur done on the pixels in Java: each pixel becomes the average of the square of
     * radius pixels around it (edges repeat), in one pass along the rows and one along the
     * columns. With reuse the given bitmap is blurred in place, otherwise a copy is.
     */
    public static Bitmap fastBlur(Bitmap source, int radius, boolean reuse) {
        Bitmap bitmap = reuse ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] rows = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, rows, width, height, 1, width, radius);
        boxBlur(rows, pixels, height, width, width, 1, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages lines of length pixels, step apart inside a line and lineStep apart between
     * lines, over a sliding window of radius pixels on either side.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
                int leaving = in[base + clamp(i - radius, length) * step];
                int entering = in[base + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }

    /**
     * Draws the bitmap through the matrix onto a new width x height ARGB_8888 bitmap.
     */
    private static Bitmap draw(Bitmap bitmap, int width, int height, Matrix matrix) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        new Canvas(result).drawBitmap(bitmap, matrix, paint);
        return result;
    }
}
