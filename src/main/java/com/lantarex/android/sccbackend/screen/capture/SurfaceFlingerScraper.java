package com.lantarex.android.sccbackend.screen.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.lantarex.android.sccbackend.screen.ScreenGeometry;
import com.lantarex.android.util.DeviceInfo;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util.Reflection;

/**
 * A system level capture mechanism that takes screenshots through the hidden screenshot methods of the
 * surface class, invoked by reflection.
 *
 */
public class SurfaceFlingerScraper extends ScraperBase {
    protected Class<?> surfaceClass;

    public SurfaceFlingerScraper(Context context, Display display) {
        super(context, display);
    }

    /**
     * Loads the surface class and checks the surface flinger permission.
     *
     * @return true if the class is available and the application has the appropriate permissions.
     */
    @Override
    public boolean isAvailable() {
        boolean result = false;

        try {
            surfaceClass = getSurfaceClass();
            result = DeviceInfo.hasPermission(getContext(), "android.permission.ACCESS_SURFACE_FLINGER");
        } catch (ClassNotFoundException ex) {
            Logger.logDebug(this, ex);
        }

        return result;
    }

    /**
     * Returns the type used to capture the screen.
     *
     * @return the class providing the screenshot methods.
     */
    protected Class<?> getSurfaceClass() throws ClassNotFoundException {
        return Surface.class;
    }

    @Override
    protected void onStart() {
        // Intentionally blank.
    }

    @Override
    protected void onStop() {
        // Intentionally blank.
    }

    @Override
    protected FrameSink createFrameSink() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On devices that support kitkat or higher, extract the image data efficiently using image reader.
            return new BuiltInDisplayCapture();
        } else {
            return new ScreenshotCapture();
        }
    }

    @Override
    public boolean isSystemLevel() {
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private class BuiltInDisplayCapture implements FrameSink {
        private int             displayId;
        private IBinder         display;
        private ImageReader     reader;
        private DisplayMetrics  metrics;

        BuiltInDisplayCapture() {
            metrics = new DisplayMetrics();
            displayId = ((Integer) Reflection.getField(surfaceClass, "BUILT_IN_DISPLAY_ID_MAIN"));
            display = ((IBinder) Reflection.invokeMethod(surfaceClass, null, "getBuiltInDisplay",
                new Class[] { Integer.TYPE },
                new Object[] { Integer.valueOf(displayId) }));
        }

        @Override
        public boolean capturesOnRequest() {
            return false;
        }

        @Override
        public void capture(ScreenGeometry geom) {
            getDisplay().getRealMetrics(metrics);

            int rotation = getDisplay().getRotation();
            int width;
            int height;

            if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
                width = metrics.heightPixels;
                height = metrics.widthPixels;
            } else {
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }

            if ((reader == null) || (reader.getWidth() != width) || (reader.getHeight() != height)) {
                if (reader != null) {
                    reader.close();
                }

                reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
            }

            Reflection.invokeMethod(surfaceClass, null, "screenshot",
                new Class<?>[] { IBinder.class, Surface.class },
                new Object[] { display, reader.getSurface() });

            try {
                geom.configure(reader.acquireNextImage(), width, height, false, -DeviceInfo.rotationDegrees(rotation));
            } catch (IllegalStateException ex) {
                Logger.logDebug(this, ex);
            }
        }

        @Override
        public void release(ScreenGeometry geom) {
            ((Image) geom.source).close();
        }

        @Override
        public void reset() {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private class ScreenshotCapture implements FrameSink {
        @Override
        public void capture(ScreenGeometry geom) {
            Point rawDisplaySize = DeviceInfo.getRawDisplaySize(getContext());
            int width;
            int height;

            int rotation = getDisplay().getRotation();
            if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
                width = rawDisplaySize.y;
                height = rawDisplaySize.x;
            } else {
                width = rawDisplaySize.x;
                height = rawDisplaySize.y;
            }

            Bitmap bitmap = (Bitmap) Reflection.invokeMethod(surfaceClass, null, "screenshot",
                new Class<?>[] { Integer.TYPE, Integer.TYPE },
                new Object[] { width, height });

            if (bitmap != null) {
                geom.configure(bitmap, width, height, false, DeviceInfo.rotationDegrees(rotation));
            }
        }

        @Override
        public void release(ScreenGeometry geom) {
            ((Bitmap) geom.source).recycle();
        }

        @Override
        public boolean capturesOnRequest() {
            return false;
        }

        @Override
        public void reset() {
            // Intentionally blank.
        }
    }
}
