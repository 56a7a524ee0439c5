/*
 * Captures screen frames through a native library and hands them to a FrameSink, but only when
 * Knox licensing and device-admin permission allow it. start checks that the Knox SDK classes and
 * the native library are present, and that the admin receiver is active and the remote-control
 * permission is held. It then obtains the frame buffer from nativeInit. captureFrame asks native
 * code to fill that buffer and passes it on with a size and rotation taken from the current
 * display state. ensureBuffer and releaseBuffer create and free the buffer outside start, and the
 * object acts as its own ScraperSink.
 */
package com.lantarex.android.scc.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;

import base.android.agent.media.video.capture.FrameSink;
import base.android.agent.media.video.capture.source.Scraper;
import base.android.agent.media.video.capture.source.ScraperSink;
import base.android.agent.util.Logger;
import base.android.agent.util.ScreenUtils;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.nio.ByteBuffer;

/**
 * Java wrapper for the native Knox screen scraper.
 */
public class KnoxScreenScraper implements Scraper, ScraperSink {
    private final Context context;

    private final Display display;
    private final DevicePolicyManager policyManager;
    private final ComponentName adminComponent;
    /**
     * Buffer returned by native code; null means not yet initialised or already released, and
     * captureFrame does nothing while it is null.
     */
    private ByteBuffer frameBuffer;

    public KnoxScreenScraper(Context context, Display display) {
        this.context = context;
        this.display = display;

        policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, KnoxAdminReceiver.class);
    }

    @Override
    public boolean start() {
        if (!isLicensed()) {
            return false;
        }

        if (!hasRequiredPermissions()) {
            return false;
        }

        if (frameBuffer == null) {
            frameBuffer = (ByteBuffer) nativeInit();
        }

        // Returns false when nativeInit returns null, which leaves the field unset so a later
        // start tries again.
        return frameBuffer != null;
    }

    @Override
    public void captureFrame(FrameSink sink) {
        if (frameBuffer != null) {
            // Trigger the native scraper to read the next frame
            nativeCaptureScreen();

            // Get the screen size (note that the result depends on the device orientation)
            Point screenSize = ScreenUtils.getScreenSize(context);
            int width;
            int height;

            // Swap the dimensions when the display is rotated by 90 or 270 degrees
            int rotation = display.getRotation();
            // At rotation 90 or 270 the reported size is used with x and y swapped, so 1080x2340
            // becomes width 2340 and height 1080; at 0 or 180 it is used as is.
            boolean portrait = rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270;
            if (portrait) {
                width = screenSize.y;
                height = screenSize.x;
            } else {
                width = screenSize.x;
                height = screenSize.y;
            }

            // Use current orientation as the rotation.
            int degrees = -ScreenUtils.rotationToDegrees(rotation);

            // Send the frame
            sink.onFrame(frameBuffer, width, height, false, degrees);
        }
    }

    @Override
    public void reset() {
        // no-op
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setListener(Listener listener) {
        // no-op
    }

    @Override
    public void setSink(FrameSink sink) {
        // no-op
    }

    /**
     * Returns itself, so frames go out through captureFrame, and setSink has no effect.
     */
    @Override
    public ScraperSink getSink() {
        return this;
    }

    @Override
    public void ensureBuffer() {
        if (frameBuffer == null) {
            frameBuffer = (ByteBuffer) nativeInit();
        }
    }

    @Override
    public void releaseBuffer() {
        if (frameBuffer != null) {
            // Native code receives the buffer's capacity on close. Clearing the field afterwards
            // makes a second call do nothing and lets ensureBuffer or start create a new buffer.
            nativeClose(frameBuffer.capacity());
            frameBuffer = null;
        }
    }

    public boolean hasRequiredPermissions() {
        boolean administrator = policyManager.isAdminActive(adminComponent);
        Logger.debug(this, "Admin is active: " + administrator);

        boolean knoxRemote = ScreenUtils.hasPermission(context, "com.samsung.android.knox.permission.KNOX_REMOTE_CONTROL");
        Logger.debug(this, "Has KNOX_REMOTE_CONTROL permission: " + knoxRemote);

        // Both checks must pass; if either fails, start returns false.
        return administrator && knoxRemote;
    }

    public boolean isLicensed() {
        try {
            // Getting the license manager throws NoClassDefFoundError if the Knox SDK is not available.
            KnoxEnterpriseLicenseManager.getInstance(context);

            // The SDK class resolved, so the result now depends on whether the static block loaded
            // the native library.
            return libraryLoaded;
        } catch (NoClassDefFoundError e) {
            // Ignored: the Knox SDK classes are not available.
        }

        return false;
    }

    /**
     * Set once by the static initializer when the class loads.
     */
    private static boolean libraryLoaded = false;

    static {
        try {
            // A missing library is logged and leaves the flag false rather than failing class
            // loading, so isLicensed reports false.
            System.loadLibrary("knox_scraper");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.warn(KnoxScreenScraper.class, e.getMessage());
            libraryLoaded = false;
        }
    }

    private static native Object nativeInit();
    private static native void nativeClose(int capacity);
    private static native void nativeCaptureScreen();
}
