/*
 * Checks the shared bitmap helpers under Robolectric's native graphics mode, which draws real
 * pixels so colours can be read back exactly. Each test builds its input with marked, whose red
 * top-left quarter acts as an orientation marker. The test then asserts the result's size and
 * where that red ends up after resize, scale, rotate, flip and both blurs.
 */
package com.prirovik.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    /** A w x h bitmap, white with a red top-left quarter. */
    private static Bitmap marked(int w, int h) {
        // ARGB_8888 keeps full 8-bit channels, so getPixel returns exactly Color.RED or
        // Color.WHITE, which the exact assertEquals checks below depend on.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Float halves give the quarter even for odd sizes; for 640x360 the red rectangle spans x
        // 0 to 320 and y 0 to 180.
        new Canvas(bitmap).drawRect(0, 0, w / 2f, h / 2f, red);
        return bitmap;
    }

    @Test
    public void resizeAndScaleGiveTheSizesTheCallersCentre() {
        Bitmap wide = marked(640, 360);
        Bitmap square = BitmapUtils.getInstance().resize(wide, 480, 480);
        assertEquals(480, square.getWidth());
        assertEquals(480, square.getHeight());
        // Sample points sit well inside a quarter, far from its edges, so smoothing from the
        // resample cannot change their colour.
        assertEquals(Color.RED, square.getPixel(100, 100));
        assertEquals(Color.WHITE, square.getPixel(380, 380));

        // The longer side becomes 480, so the callers' centring offset is (480 - 270) / 2.
        Bitmap scaled = BitmapUtils.scale(wide, 480f);
        // The aspect ratio is kept: 360 * 480 / 640 = 270.
        assertEquals(480, scaled.getWidth());
        assertEquals(270, scaled.getHeight());
        // In the 480x270 result the red quarter covers x below 240 and y below 135, so (100, 60)
        // is inside it and (380, 200) is outside.
        assertEquals(Color.RED, scaled.getPixel(100, 60));
        assertEquals(Color.WHITE, scaled.getPixel(380, 200));
        // Here the height is the longer side: 360 * 320 / 640 = 180 for the width.
        Bitmap tall = BitmapUtils.scale(marked(360, 640), 320f);
        assertEquals(180, tall.getWidth());
        assertEquals(320, tall.getHeight());
    }

    @Test
    public void rotateAndFlipMovePixelsAndKeepSquaresSquare() {
        Bitmap wide = marked(200, 100);
        // A quarter turn swaps the sides, so 200x100 becomes 100x200.
        Bitmap quarter = BitmapUtils.rotate(wide, 90);
        assertEquals(100, quarter.getWidth());
        assertEquals(200, quarter.getHeight());
        // Clockwise: the top-left corner goes to the top right.
        assertEquals(Color.RED, quarter.getPixel(75, 50));
        assertEquals(Color.WHITE, quarter.getPixel(25, 50));

        Bitmap half = BitmapUtils.rotate(marked(480, 480), 180);
        assertEquals(480, half.getWidth());
        assertEquals(480, half.getHeight());
        // Half a turn moves the red quarter to the bottom right, from 240 to 480 on both axes.
        assertEquals(Color.RED, half.getPixel(360, 360));
        assertEquals(Color.WHITE, half.getPixel(120, 120));

        Bitmap mirrored = BitmapUtils.flip(marked(480, 480));
        assertEquals(480, mirrored.getWidth());
        assertEquals(480, mirrored.getHeight());
        // Red moves to the top right while the bottom right stays white, which tells a horizontal
        // mirror apart from a vertical one or a turn.
        assertEquals(Color.RED, mirrored.getPixel(360, 120));
        assertEquals(Color.WHITE, mirrored.getPixel(120, 120));
        assertEquals(Color.WHITE, mirrored.getPixel(360, 360));
    }

    @Test
    public void blursMixNeighboursAndKeepTheInput() {
        Bitmap input = marked(100, 100);
        Bitmap[] blurred = {BitmapUtils.fastBlur(input, 10, false),
                BitmapUtils.blur(RuntimeEnvironment.getApplication(), input, 10f)};
        // Read after both blurs have run, to show that neither wrote into the input bitmap.
        assertEquals(Color.RED, input.getPixel(49, 20));
        for (Bitmap bitmap : blurred) {
            assertEquals(100, bitmap.getWidth());
            // (49, 20) is one pixel inside the red quarter's right edge at x = 50, so a radius-10
            // blur mixes in white. Green and blue rise above 0, while red stays 255 because both
            // source colours have full red.
            int edge = bitmap.getPixel(49, 20);
            assertNotEquals(Color.RED, edge);
            assertNotEquals(Color.WHITE, edge);
            assertEquals(255, Color.red(edge));
            // Far from the border nothing changes.
            assertEquals(Color.WHITE, bitmap.getPixel(90, 90));
        }
    }
}
