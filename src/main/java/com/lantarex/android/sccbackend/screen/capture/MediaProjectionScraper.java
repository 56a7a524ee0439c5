package com.lantarex.android.sccbackend.screen.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.lantarex.android.sccbackend.screen.ScreenGeometry;
import com.lantarex.android.util.Logger;

/**
 * A system level capture mechanism based on media projection.
 *
 * <p>This form of capture is only available on devices that run Lollipop or higher.</p>
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaProjectionScraper extends ScraperBase implements ScraperBase.FrameSink {

    private MediaProjectionManager projectionManager;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private Image image;

    private final Object lock = new Object();

    private DisplayMetrics metrics = new DisplayMetrics();
    private DisplayMetrics lastMetrics = new DisplayMetrics();

    /**
     * Constructs the scraper and looks up the media projection service where available.
     *
     * @param context The context used to look up the service.
     */
    public MediaProjectionScraper(Context context, Display display) {
        super(context, display);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            projectionManager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
    }

    /**
     * Requests that the system prompt the user for the necessary capabilities to permit system level screen capture.
     *
     * @param activity The activity nessary to show a user interface and subsequently retrieve the result.
     * @param requestCode The unique code to use when looking up the request.
     */
    public void startCaptureRequest(Activity activity, int requestCode) {
        Intent intent = projectionManager.createScreenCaptureIntent();
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Callback for when the user finishes the process of authorizing system level capture.
     *
     * @param result The integral result of the permission decision process.
     * @param data The data required to capture the screen.
     */
    public void onProjectionResult(int result, Intent data) {
        try {
            if (projection == null) {
                projection = projectionManager.getMediaProjection(result, data);

                // A refused or cancelled prompt gives no projection, and nothing to set up.
                if (projection != null) {
                    setupCapture();
                }
            }
        } catch(IllegalStateException ex) {
            Logger.logDebug(this, ex);
        }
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
        // The display and reader are released; the next capture sets them up again on the same
        // projection.
        reset();
    }

    // ===============================
    // Base Actions Implementation
    // ===============================

    @Override
    protected FrameSink createFrameSink() {
        return this;
    }

    @Override
    public boolean isAvailable() {
        return (projectionManager != null);
    }

    @Override
    public boolean isSystemLevel() {
        return true;
    }

    // ===============================
    // Private Implementation
    // ===============================

    private void setupCapture() {
        // Based on the defined metrics, default the capture size.
        getDisplay().getRealMetrics(metrics);

        // A virtual display mirrors the screen onto the image reader's surface, from which the frames are read.
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 3);
        virtualDisplay = projection.createVirtualDisplay("ScreenSharing", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
    }

    // ===============================
    // Canvas Interface Implementation
    // ===============================

    @Override
    public void release(ScreenGeometry geom) {
    }

    @Override
    public void reset() {
        synchronized (lock) {
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }

            if (image != null) {
                image.close();
                image = null;
            }

            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }

            metrics = new DisplayMetrics();
            lastMetrics = new DisplayMetrics();
        }
    }

    @Override
    public boolean capturesOnRequest() {
        return false;
    }

    @Override
    public void capture(ScreenGeometry geom) {
        synchronized (lock) {
            getDisplay().getRealMetrics(lastMetrics);
            if (! lastMetrics.equals(metrics) || metrics.equals(new DisplayMetrics())) {
                reset();
                setupCapture();
            }
            
            Image img = imageReader.acquireLatestImage();
            if (img != null) {
                if (image != null) {
                    image.close();
                }
                
                image = img;
            }
            
            /* If no new image is available, the previous image is sent again. */
            geom.configure(image, imageReader.getWidth(), imageReader.getHeight());
        }
    }
}
