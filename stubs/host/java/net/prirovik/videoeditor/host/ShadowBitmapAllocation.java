package net.prirovik.videoeditor.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stands in for the device's RenderScript memory behind an Allocation made from a bitmap, which
 * Robolectric leaves empty: the allocation keeps the bitmap's pixels, ShadowBlurScript writes its
 * result into them, and copyTo copies them into a bitmap.
 */
@Implements(Allocation.class)
public class ShadowBitmapAllocation {
    int width;
    int height;
    int[] pixels;

    /** Also serves createFromBitmap(rs, b), which calls this one. */
    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap b,
            Allocation.MipmapControl mips, int usage) {
        Allocation allocation = reflector(AllocationReflector.class)
                .createFromBitmap(rs, b, mips, usage);
        ShadowBitmapAllocation shadow = Shadow.extract(allocation);
        shadow.width = b.getWidth();
        shadow.height = b.getHeight();
        shadow.pixels = new int[shadow.width * shadow.height];
        b.getPixels(shadow.pixels, 0, shadow.width, 0, 0, shadow.width, shadow.height);
        return allocation;
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        if (b.getWidth() != width || b.getHeight() != height) {
            throw new RSIllegalArgumentException("Cannot copy to a bitmap of another size.");
        }
        b.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Static
        @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips,
                int usage);
    }
}
