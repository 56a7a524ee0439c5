/*
 * Stands in for the device's RenderScript driver, which the host lacks (there Robolectric's
 * ShadowRenderScript creates contexts and allocations that hold nothing): an Allocation holds its
 * bytes (sized from its Type and element; a YUV type by its format's bits per pixel), and
 * ScriptIntrinsicYuvToRGB converts its NV21 input to RGBA8888, in Java. Only the members
 * CameraStreamer calls. Registered with every Robolectric run through META-INF/services.
 */
package com.lantarex.android.stub;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DeviceRenderScript implements ShadowProvider {
    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        Map<String, String> shadows = new HashMap<String, String>();
        shadows.put(Allocation.class.getName(), ShadowAllocation.class.getName());
        shadows.put(ScriptIntrinsicYuvToRGB.class.getName(), ShadowScriptIntrinsicYuvToRGB.class.getName());
        return shadows.entrySet();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public void reset(ClassTracker classTracker) {
    }

    @Implements(Allocation.class)
    public static class ShadowAllocation {
        @RealObject
        private Allocation realAllocation;
        private ByteBuffer memory;

        /** The allocation's memory, direct as on a device (the encoders read it natively). */
        ByteBuffer memory() {
            if (memory == null) {
                Type type = realAllocation.getType();
                int size = type.getCount() * type.getElement().getBytesSize();
                memory = ByteBuffer.allocateDirect(type.getYuv() == 0 ? size : size * ImageFormat.getBitsPerPixel(type.getYuv()) / 8);
            }
            return memory;
        }

        @Implementation
        protected void copyFrom(byte[] d) {
            memory().duplicate().put(d);
        }

        @Implementation
        protected ByteBuffer getByteBuffer() {
            return memory();
        }

        @Implementation
        protected void copyTo(Bitmap b) {
            ByteBuffer m = memory();
            int[] pixels = new int[b.getWidth() * b.getHeight()];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = Color.argb(m.get(4 * i + 3) & 0xFF, m.get(4 * i) & 0xFF, m.get(4 * i + 1) & 0xFF, m.get(4 * i + 2) & 0xFF);
            }
            b.setPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        }
    }

    @Implements(ScriptIntrinsicYuvToRGB.class)
    public static class ShadowScriptIntrinsicYuvToRGB {
        private Allocation input;

        @Implementation
        protected void setInput(Allocation ain) {
            input = ain;
        }

        /** NV21 (a Y plane, then V and U interleaved for each 2x2 block) to RGBA8888, BT.601. */
        @Implementation
        protected void forEach(Allocation aout) {
            ByteBuffer yuv = ((ShadowAllocation) Shadow.extract(input)).memory();
            ByteBuffer rgba = ((ShadowAllocation) Shadow.extract(aout)).memory();
            int w = input.getType().getX(), h = input.getType().getY();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = 298 * ((yuv.get(y * w + x) & 0xFF) - 16) + 128;
                    int vu = w * h + (y / 2) * w + (x / 2) * 2;
                    int v = (yuv.get(vu) & 0xFF) - 128, u = (yuv.get(vu + 1) & 0xFF) - 128;
                    int o = 4 * (y * w + x);
                    rgba.put(o, clamp((c + 409 * v) >> 8));
                    rgba.put(o + 1, clamp((c - 100 * u - 208 * v) >> 8));
                    rgba.put(o + 2, clamp((c + 516 * u) >> 8));
                    rgba.put(o + 3, (byte) 0xFF);
                }
            }
        }

        private static byte clamp(int value) {
            return (byte) Math.max(0, Math.min(255, value));
        }
    }
}
