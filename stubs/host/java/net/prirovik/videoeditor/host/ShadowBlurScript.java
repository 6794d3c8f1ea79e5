package net.prirovik.videoeditor.host;

import android.renderscript.Allocation;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the device's RenderScript blur kernel, which Robolectric runs as a no-op:
 * forEach box-blurs the input allocation's pixels, over the radius set, into the output's.
 */
@Implements(ScriptIntrinsicBlur.class)
public class ShadowBlurScript {
    /** The intrinsic's radius until setRadius. */
    private float radius = 5f;
    private Allocation input;

    @Implementation
    protected void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        ShadowBitmapAllocation in = Shadow.extract(input);
        ShadowBitmapAllocation out = Shadow.extract(aout);
        if (in.width != out.width || in.height != out.height) {
            throw new RSIllegalArgumentException("Input and output sizes differ.");
        }
        int r = (int) Math.ceil(radius);
        int[] rows = new int[in.pixels.length];
        blurLines(in.pixels, rows, in.width, in.height, 1, in.width, r);
        blurLines(rows, out.pixels, in.height, in.width, in.width, 1, r);
    }

    /**
     * Averages each of count lines of n pixels (step apart; lines lineStep apart) over a window
     * of 2r+1 pixels, channel by channel, the edge pixels repeated beyond the ends.
     */
    private static void blurLines(int[] src, int[] dst, int n, int count, int step, int lineStep,
            int r) {
        int size = 2 * r + 1;
        for (int line = 0; line < count; line++) {
            int base = line * lineStep;
            int[] sum = new int[4];
            for (int i = -r; i <= r; i++) {
                add(sum, src[base + Math.min(Math.max(i, 0), n - 1) * step], 1);
            }
            for (int i = 0; i < n; i++) {
                dst[base + i * step] = (sum[0] / size) << 24 | (sum[1] / size) << 16
                        | (sum[2] / size) << 8 | sum[3] / size;
                add(sum, src[base + Math.min(i + r + 1, n - 1) * step], 1);
                add(sum, src[base + Math.max(i - r, 0) * step], -1);
            }
        }
    }

    private static void add(int[] sum, int argb, int sign) {
        for (int c = 0; c < 4; c++) {
            sum[c] += sign * (argb >>> (24 - 8 * c) & 0xff);
        }
    }
}
