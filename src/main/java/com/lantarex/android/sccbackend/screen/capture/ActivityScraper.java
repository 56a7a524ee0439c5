package com.lantarex.android.sccbackend.screen.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.View;

import com.lantarex.android.sccbackend.screen.ScreenGeometry;
import com.lantarex.android.c.geometry.IntVector;
import com.lantarex.android.util.Logger;

import java.nio.ByteBuffer;

public class ActivityScraper extends ScraperBase implements ScraperBase.FrameSink {
    private Activity activity;
    private ByteBuffer pixelBuffer;

    public ActivityScraper(Context context, Display display) {
        super(context, display);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        /* Only enable capture if there's an activity to capture. */
        setEnabled(activity != null);
    }

    // ===============================
    // Action Implementations
    // ===============================

    @Override
    protected void onStart() {
        // Intentionally blank.
    }

    @Override
    protected void onStop() {
        // Intentionally blank.
    }

    @Override
    public void capture(ScreenGeometry geom) {
        if (activity == null) {
            Logger.logWarning(this, "Activity is null, nothing to capture.");
            return;
        }

        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        view.setDrawingCacheEnabled(true);

        Bitmap bitmap = view.getDrawingCache();
        if (bitmap != null) {
            IntVector sz = new IntVector(bitmap.getWidth(), bitmap.getHeight());

            int len = bitmap.getByteCount();
            if (pixelBuffer == null || (pixelBuffer.capacity() != len)) {
                pixelBuffer = ByteBuffer.allocateDirect(len);
            }

            // Fill the buffer with the data in the bitmap.
            bitmap.copyPixelsToBuffer(pixelBuffer);
            bitmap.recycle();

            pixelBuffer.rewind();
            geom.configure(pixelBuffer, sz.horizontal, sz.vertical);
        }

        view.setDrawingCacheEnabled(false);
    }

    // ===============================
    // Canvas Implementation
    // ===============================

    @Override
    protected FrameSink createFrameSink() {
        return this;
    }

    @Override
    public void release(ScreenGeometry geom) {
        // Intentionally blank.
    }

    @Override
    public void reset() {
        pixelBuffer = null;
    }

    // ===============================
    // Base Actions Implementation
    // ===============================

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isSystemLevel() {
        return false;
    }

    // ===============================
    // Canvas Interface Implementation
    // ===============================

    @Override
    public boolean capturesOnRequest() {
        return true;
    }
}
