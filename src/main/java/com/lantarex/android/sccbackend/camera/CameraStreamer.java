/*
 * Streams a device camera's preview into a remote session's screen scraper, and swaps in a frozen
 * annotation image while drawing is active. The constructor checks the camera permission and opens
 * and configures the camera through openCamera. It then calls startStreaming once the preview
 * surface exists, either at once or from a surface callback. Preview frames arrive in preallocated
 * buffers; the newest one is parked in pendingFrame under frameLock. A FrameProcessor sink's
 * capture() hands that frame, raw or converted to RGBA, to the scraper's ScreenGeometry.
 * DrawingController signals switch the scraper's sink between the processor and the stroke store,
 * and stopPreview releases the camera, the processor and the signal connections.
 */
package com.lantarex.android.sccbackend.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.lantarex.android.message.FileProtocol.EnvVariable;
import com.lantarex.android.sccbackend.AnnotationProvider;
import com.lantarex.android.scc.ui.LantarexInsightView;
import com.lantarex.android.sccbackend.DrawingController;
import com.lantarex.android.sccbackend.RemoteSession;
import com.lantarex.android.sccbackend.screen.ScreenGeometry;
import com.lantarex.android.sccbackend.screen.capture.ScraperBase;
import com.lantarex.android.util.DeviceInfo;
import com.lantarex.android.util.Logger;
import com.lantarex.android.c.geometry.IntVector;
import com.lantarex.android.c.geometry.base.NumericPoint;
import com.lantarex.android.c.gesture.GestureConfig;
import com.lantarex.android.c.gesture.MultiGestureDetector;
import com.lantarex.android.observer.ActionSignal;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.observer.VoidSlot;
import com.lantarex.android.observer.Signal.SlotHandler;

import java.util.ArrayList;
import java.util.List;

public class CameraStreamer {
    /**
     * Chosen in openCamera from the scraper's encoder type and replaced on each camera switch;
     * stopPreview destroys it and sets it to null.
     */
    private FrameProcessor frameProcessor;
    private SurfaceHolder surfaceHolder;
    private LantarexInsightView cameraView;
    private DrawingController annotations;
    private RemoteSession backend;

    private Camera.Size previewSize;
    /**
     * Rotation of the default display in degrees, read once in the constructor before openCamera,
     * which subtracts it from the sensor orientation.
     */
    private int displayRotation;
    /**
     * Clockwise degrees needed to turn a raw sensor frame upright on screen, kept in the range 0
     * to 360; used for layout, bitmap rotation and ScreenGeometry.
     */
    private int previewRotation;
    private boolean frontFacing;
    private int cameraId;
    /**
     * Zoom ratios in hundredths per zoom index, so 150 is shown as 1.5x; set only when the camera
     * supports zoom, and indexed by the pinch handler.
     */
    private List<Integer> zoomRatios;
    private int maxZoom;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * Owner of the connections made in startStreaming; disposing it in stopPreview ends both
     * subscriptions.
     */
    private EnvironmentListener stateTracker = new EnvironmentListener();

    private RenderScript renderScript;
    private Camera camera;

    private ScraperBase scraper;

    public ActionSignal startedEvent = new ActionSignal(new SlotHandler<VoidSlot>() {
        @Override
        public void handle(VoidSlot slot) {
            // Slots connected to startedEvent run only while annotation is active.
            if (annotations.isActive()) {
                slot.perform();
            }
        }
    });

    /**
     * Fired from stopAnnotating with no filter, unlike startedEvent.
     */
    public ActionSignal stoppedEvent = new ActionSignal();

    /**
     * Guards pendingFrame, which the preview callback, both processors' capture methods and
     * stopPreview all read or replace.
     */
    private final Object frameLock = new Object();
    /**
     * Newest preview buffer not yet taken by a processor; when a newer one arrives, the older one
     * goes straight back to the camera, so stale frames are dropped rather than queued.
     */
    private byte[] pendingFrame;

    private ZoomTouchListener touchListener;

    public CameraStreamer(Activity parentActivity, final LantarexInsightView cameraView, int cameraId,
                          RemoteSession remoteService) throws Exception {
        // Checked up front so a missing grant fails with a clear message instead of a later
        // failure inside Camera.open.
        if (cameraView.getContext().getPackageManager().checkPermission(Manifest.permission.CAMERA,
                cameraView.getContext().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            throw new Exception("The android.permission.CAMERA permission is required to use insight functionality.");
        }

        this.cameraView = cameraView;
        this.backend = remoteService;
        // Scraper and annotations must be set before openCamera, which reads the scraper's encoder
        // type and installs a preview callback that queries the annotations.
        this.scraper = remoteService.getScreenScraper();
        this.annotations = remoteService.getAnnotations();
        // Releases every RenderScript context already created in the process before creating the
        // one both processors use for YUV to RGBA conversion.
        RenderScript.releaseAllContexts();
        renderScript = RenderScript.create(parentActivity);

        // Current rotation of the default display, in degrees
        WindowManager wm = (WindowManager) parentActivity.getSystemService(Context.WINDOW_SERVICE);
        this.displayRotation = DeviceInfo.rotationDegrees(wm.getDefaultDisplay().getRotation());

        // Both fades drive the zoom label: fade-in is started when a pinch begins and fade-out
        // when it ends.
        fadeInAnimation = AnimationUtils.loadAnimation(parentActivity, android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(parentActivity, android.R.anim.fade_out);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so the label shows for the whole fade-in.
                CameraStreamer.this.cameraView.statusText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden only once the fade-out has finished, so the label does not vanish
                // mid-animation.
                CameraStreamer.this.cameraView.statusText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Created before openCamera because that method attaches it to the view when zoom is
        // supported.
        touchListener = new ZoomTouchListener(parentActivity);

        this.surfaceHolder = cameraView.surfaceView.getHolder();

        openCamera(cameraId);

        // If the surface already exists no creation event will come, so the display is attached
        // and streaming starts immediately; otherwise both wait for surfaceCreated.
        if (this.surfaceHolder.getSurface() != null && this.surfaceHolder.getSurface().isValid()) {
            this.camera.setPreviewDisplay(surfaceHolder);
            startStreaming();
        } else {
            this.surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        // Removed first so a later recreation of the surface does not start
                        // streaming a second time.
                        CameraStreamer.this.surfaceHolder.removeCallback(this);

                        // Must ensure we call setPreviewDisplay prior to starting.
                        CameraStreamer.this.camera.setPreviewDisplay(CameraStreamer.this.surfaceHolder);
                        startStreaming();

                    } catch (Exception e) {
                        Logger.logWarning(this, e);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
        }

        // Covers a session that is already annotating when the streamer is built, since the
        // activeSignal connection only reports later changes.
        if (annotations.isActive()) {
            startAnnotating();
        }
    }

    @SuppressLint("DefaultLocale")
    private void openCamera(int cameraId) throws Exception {
        try {
            // Camera.open reports a busy or missing camera as a RuntimeException; it is logged and
            // rethrown as a checked exception naming the id.
            camera = Camera.open(cameraId);
        } catch (RuntimeException exc) {
            Logger.logWarning(this, exc);

            throw new Exception("Error opening camera with id: " + cameraId);
        }
        this.cameraId = cameraId;

        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera camera) {
                // Errors are only logged; the camera is neither reopened nor released here.
                Logger.logError(this, "Camera error callback: " + Integer.toString(error));
            }
        });

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int cameraOrientationDegrees = cameraInfo.orientation;
        this.frontFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        // Degrees to rotate the image to composite to the screen.
        previewRotation = cameraOrientationDegrees - displayRotation;

        // Keep the rotation non-negative.
        if (previewRotation < 0) {
            previewRotation += 360;
        }

        /*
        * Choose a preview size and pixel format.
        */
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();

        List<Camera.Size> matchingSizes = new ArrayList<Camera.Size>();

        // The picture size sets the target aspect ratio; for example, 4000x3000 gives 1.333, so
        // 640x480 matches and 1280x720 (1.778) matches only if the view's tolerance exceeds 0.444.
        Camera.Size preferredSize = parameters.getPictureSize();
        double preferredAspectRatio = (double) preferredSize.width / preferredSize.height;

        Logger.logInfo(this, "Preferred ratio: " + preferredAspectRatio);

        for (Camera.Size size : supportedSizes) {
            Logger.logInfo(this, "Possible w x h: " + size.width + " x " + size.height);

            if (Math.abs(preferredAspectRatio - ((double) size.width / size.height)) < cameraView.getMaximumPreviewRatioTolerance()) {
                Logger.logInfo(this, "Adding preferred size: " + size.width + " x " + size.height);
                matchingSizes.add(size);
            }
        }

        // A single matching size is used as is; with none, every supported size competes, so the
        // aspect ratio is dropped rather than failing.
        if (matchingSizes.size() == 1) {
            this.previewSize = matchingSizes.get(0);
        } else if (matchingSizes.size() == 0) {
            this.previewSize = selectPreviewSize(supportedSizes);
        } else {
            this.previewSize = selectPreviewSize(matchingSizes);
        }

        /* Apply preview size parameters. */
        parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);

        // The VP9 encoder gets raw NV21 buffers through the preallocated processor; every other
        // encoder gets frames converted to RGBA.
        switch (scraper.getEncoderType()) {
            case VP9:
                frameProcessor = new PreallocatedRenderScriptProcessor();
                break;

            default:
                frameProcessor = new RenderScriptProcessor();
                break;
        }

        /* Apply pixel format parameter. */
        parameters.setPreviewFormat(frameProcessor.getFormat());

        final IntVector surfaceViewSize;

        // A quarter-turn swaps the axes, so a 640x480 preview rotated by 90 is laid out 480 wide
        // and 640 tall.
        if (previewRotation == 90 || previewRotation == 270) {
            // Reverse.
            surfaceViewSize = new IntVector(previewSize.height, previewSize.width);
        } else {
            surfaceViewSize = new IntVector(previewSize.width, previewSize.height);
        }

        // Posted so the view's width and height are read when the runnable runs on the UI thread,
        // after the layout change below has been requested.
        cameraView.post(new Runnable() {
            @Override
            public void run() {
                cameraView.fitPreviewToSize(cameraView.getWidth(), cameraView.getHeight());
            }
        });

        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) cameraView.surfaceView.getLayoutParams());
        layoutParams.width = surfaceViewSize.horizontal;
        layoutParams.height = surfaceViewSize.vertical;
        cameraView.surfaceView.setLayoutParams(layoutParams);
        cameraView.requestLayout();
        cameraView.postInvalidate();

        List<String> focusModes = parameters.getSupportedFocusModes();

        // Continuous-picture is tried first, then continuous-video; if neither is supported the
        // camera's default focus mode is left unchanged.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            // Otherwise fall back to continuous-video.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        if (parameters.isZoomSupported()) {
            zoomRatios = parameters.getZoomRatios();
            maxZoom = parameters.getMaxZoom();

            // Each open starts at zoom index 0, and the label is primed with that index's ratio
            // but kept hidden until a pinch fades it in.
            parameters.setZoom(0);

            cameraView.statusText.setVisibility(View.INVISIBLE);
            cameraView.statusText.setText(String.format("%.1fx", zoomRatios.get(0) / 100f));
            cameraView.setOnTouchListener(touchListener);
        } else {
            cameraView.statusText.setVisibility(View.GONE);
            // Without zoom the label takes no space and pinch handling is detached.
            cameraView.setOnTouchListener(null);
        }

        // All preview size, format, focus and zoom changes reach the camera in this single call,
        // before any buffers are added.
        camera.setParameters(parameters);

        int displayOrientation = previewRotation;

        // Front-facing output is turned a further 180 degrees, wrapping into range; for example, a
        // previewRotation of 90 gives -90, which becomes 270.
        if (frontFacing) {
            displayOrientation -= 180;
            if (displayOrientation < 0) {
                displayOrientation += 360;
            }
        }

        // Every buffer must hold a whole NV21 frame, because the camera only fills buffers it was
        // given and skips frames when none is free.
        int framesize = frameProcessor.getFrameSize();

        // Preallocate the preview callback buffers.
        for (int i = 0; i < frameProcessor.getBufferCount(); i++) {
            camera.addCallbackBuffer(new byte[framesize]);
        }

        camera.setDisplayOrientation(displayOrientation);

        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] frame, Camera camera) {
                // While annotating, the streamed image is the stroke store, so camera frames are
                // recycled at once and pendingFrame keeps whatever frame it held before.
                if (annotations.isActive()) {
                    // If annotating, feed back the buffer that was just returned, without copying it.
                    CameraStreamer.this.camera.addCallbackBuffer(frame);
                } else {
                    synchronized (frameLock) {
                        if (pendingFrame != null) {
                            CameraStreamer.this.camera.addCallbackBuffer(pendingFrame);
                        }

                        pendingFrame = frame;
                    }
                }
            }
        });
    }

    /**
     * Returns null for an empty list; among equal heights the earliest size wins, because every
     * comparison is strict.
     */
    private Camera.Size selectPreviewSize(List<Camera.Size> supportedSizes) {
        Camera.Size selected = null;

        boolean empty = true;

        /*
        * Prefer the smallest height at or above the minimum preview height;
        * below the minimum, prefer the largest height.
        */

        for (Camera.Size size : supportedSizes) {
            Logger.logInfo(this, "Considering w x h: " + size.width + " x " + size.height);

            // Example with a minimum of 480 and heights 240, 720, 480: 240 is taken first, 720
            // replaces it for reaching the minimum, then 480 replaces 720 as smaller but still at
            // or above it; with heights 240 and 360 only, 360 wins as the largest below.
            if (empty || (size.height >= cameraView.getMinimumPreviewHeight() && (size.height < selected.height || selected.height < cameraView.getMinimumPreviewHeight())) ||
                    (size.height < cameraView.getMinimumPreviewHeight() && size.height > selected.height)) {
                Logger.logInfo(this, "Replaced.");
                selected = size;
                empty = false;
            }
        }

        return selected;
    }

    private void startStreaming() {
        // Connections made here outlive annotation toggles and are cut when stopPreview disposes
        // stateTracker.
        annotations.activeSignal.connect(stateTracker, new SingleSlot<Boolean>() {
            @Override
            public void handle(Boolean active) {
                if (active) {
                    startAnnotating();
                } else {
                    stopAnnotating();
                }
            }
        });

        annotations.drawingState.connect(stateTracker, new VoidSlot() {
            @Override
            public void perform() {
                // Each drawing-state change re-posts the stroke store's output bitmap so the
                // overlay shows the latest strokes.
                showFrozenFrame();
            }
        });

        // The sink choice mirrors startAnnotating and stopAnnotating, so the scraper matches
        // whatever state annotation is already in when streaming starts.
        if (camera != null) {
            if (!annotations.isActive()) {
                scraper.setFrameSink(frameProcessor);
                scraper.setBlockwise(false);
            } else {
                // While annotating, the scraper keeps sending the stroke store.
                scraper.setFrameSink(annotations.getStrokeStore());
                scraper.setBlockwise(true);
            }

            camera.startPreview();
            // Written with "2" when the preview starts and with "1" in stopPreview.
            backend.getEventBus().setVariable(EnvVariable.ENV_CAP_WHITEBOARD, "2", true);
        }
    }

    public void stopPreview() {
        if (camera != null) {
            // The callback is cleared before release so no further frames are delivered into
            // buffers this object is about to drop.
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }

        stateTracker.dispose();

        backend.getEventBus().setVariable(EnvVariable.ENV_CAP_WHITEBOARD, "1", true);
        // The scraper is detached before the processor is destroyed, so it keeps no reference to a
        // processor whose RenderScript allocations are gone.
        scraper.setFrameSink(null);
        scraper.setBlockwise(true);
        frameProcessor.destroy();
        frameProcessor = null;

        synchronized (frameLock) {
            // Cleared so a buffer from the released camera is never handed to the next processor's
            // capture.
            pendingFrame = null;
        }
    }

    public void switchCamera(int cameraId) throws Exception {
        // If trying to switch to a camera that is currently streaming, don't do anything.
        if (this.cameraId == cameraId) {
            Logger.logWarning(this, "Camera with the given Id is already streaming.");
        } else {
            // stopPreview disposes the current processor and cuts the signal connections, and
            // openCamera then builds a new processor for the new camera's preview size before
            // streaming restarts on the existing surface.
            stopPreview();
            openCamera(cameraId);
            camera.setPreviewDisplay(surfaceHolder);
            startStreaming();
        }
    }

    public boolean isTorchSupported() {
        // getSupportedFlashModes returns null on a camera without flash, hence the null check.
        List<String> supportedFlashModes = camera.getParameters().getSupportedFlashModes();
        return supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean setTorch(boolean on) {
        Camera.Parameters params = camera.getParameters();
        List<String> supportedFlashModes = params.getSupportedFlashModes();

        // Returns false without touching the camera when torch mode is unsupported; otherwise
        // switches between torch and off and returns true.
        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);

            return true;
        }

        return false;
    }

    private void stopAnnotating() {
        cameraView.post(new Runnable() {
            @Override
            public void run() {
                // Overlay changes are posted because this method runs from the activeSignal
                // handler, and views must be changed on the UI thread.
                cameraView.annotationOverlay.setVisibility(View.GONE);
            }
        });

        scraper.setFrameSink(frameProcessor);
        scraper.setBlockwise(false);
        stoppedEvent.fire();
        // Pinch zoom is re-enabled only once the live camera image is streamed again.
        touchListener.setTouchEnabled(true);
    }

    private void startAnnotating() {
        AnnotationProvider strokeStore = annotations.getStrokeStore();

        // The stroke store is seeded once with the current camera frame as its background, taken
        // from the processor before the scraper's sink is switched.
        if (!strokeStore.isInitialized()) {
            strokeStore.initialize(frameProcessor.captureBitmap());
        }

        scraper.setFrameSink(strokeStore);
        scraper.setBlockwise(true);
        startedEvent.fire();
        // While disabled, the touch listener consumes every event without zooming, so the frozen
        // frame cannot drift from the live camera.
        touchListener.setTouchEnabled(false);
        showFrozenFrame();
    }

    private void showFrozenFrame() {
        cameraView.post(new Runnable() {
            @Override
            public void run() {
                cameraView.annotationOverlay.setImageBitmap(annotations.getStrokeStore().getOutputBitmap());
                cameraView.annotationOverlay.setVisibility(View.VISIBLE);
                // Brought to front after becoming visible so the frozen image covers the live
                // preview surface.
                cameraView.bringOverlayToFront();
            }
        });
    }

    /**
     * Base for the scraper sinks: subclasses decide how many camera buffers to preallocate and how
     * a pending frame reaches ScreenGeometry, and share the frame size, pixel format and bitmap
     * orientation logic.
     */
    private abstract class FrameProcessor implements ScraperBase.FrameSink {
        public abstract int getBufferCount();

        public abstract Bitmap captureBitmap();

        public int getFrameSize() {
            // NV21 uses 12 bits per pixel, rounded up to whole bytes; for 640x480 that is (307200
            // * 12 + 7) / 8 = 460800 bytes.
            return ((previewSize.width * previewSize.height) *
                    ImageFormat.getBitsPerPixel(ImageFormat.NV21) + 8 - 1) / 8;
        }

        public Bitmap rotateBitmap(Bitmap bitmap) {
            Matrix matrix = new Matrix();

            if (frontFacing) {
                // Mirror front-facing frames.
                matrix.postScale(1.0f, -1.0f);
            }

            // Mirroring is applied before rotation, so the flip happens along the unrotated sensor
            // axes.
            matrix.postRotate(previewRotation);

            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);

            // createBitmap can return the source itself when the matrix changes nothing, and
            // recycling it then would destroy the returned bitmap.
            if (rotated != bitmap) {
                bitmap.recycle();
            }

            return rotated;
        }

        public int getFormat() {
            return ImageFormat.NV21;
        }

        public void destroy() {
        }

        @Override
        public boolean capturesOnRequest() {
            return false;
        }
    }

    private class PreallocatedRenderScriptProcessor extends FrameProcessor {
        /**
         * Frame currently lent to ScreenGeometry; it stays out of the camera's buffer pool until a
         * newer pending frame replaces it or reset() returns it.
         */
        private byte[] frameBuffer;

        @Override
        public int getBufferCount() {
            // Three buffers let one be held here, one wait in pendingFrame and one be filled by
            // the camera.
            return 3;
        }

        @Override
        public void reset() {
            // Returns the held buffer to the camera, so the next capture has to wait for a fresh
            // pending frame.
            if (camera != null && frameBuffer != null) {
                camera.addCallbackBuffer(frameBuffer);
                frameBuffer = null;
            }
        }

        @Override
        public Bitmap captureBitmap() {
            // Allocations are created on every call, reading the frame currently held in
            // frameBuffer, and destroyed once the bitmap is filled. Before the first capture there
            // is no frame and the bitmap stays blank.
            ScriptIntrinsicYuvToRGB yuvConverter = ScriptIntrinsicYuvToRGB.create(renderScript,
                    Element.RGBA_8888(renderScript));

            Type.Builder yuvBuilder = new Type.Builder(renderScript, Element.U8(renderScript));
            yuvBuilder.setX(previewSize.width);
            yuvBuilder.setY(previewSize.height);
            yuvBuilder.setYuvFormat(getFormat());
            Allocation yuvInput = Allocation.createTyped(renderScript, yuvBuilder.create());

            Type.Builder rgbaBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
            rgbaBuilder.setX(previewSize.width);
            rgbaBuilder.setY(previewSize.height);
            Allocation rgbaOutput = Allocation.createTyped(renderScript, rgbaBuilder.create());

            if (frameBuffer != null) {
                yuvInput.copyFrom(frameBuffer);
                yuvConverter.setInput(yuvInput);
                yuvConverter.forEach(rgbaOutput);
            }

            Bitmap b = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
            rgbaOutput.copyTo(b);
            yuvConverter.destroy();
            yuvInput.destroy();
            rgbaOutput.destroy();

            return rotateBitmap(b);
        }

        @Override
        public void capture(ScreenGeometry screenGeometry) {
            synchronized (frameLock) {
                // There may not be a pending frame, but we still may have a frame buffer
                // from the last time around.
                if (pendingFrame != null) {
                    if (camera != null && frameBuffer != null) {
                        // Give the last buffer back to the camera.
                        camera.addCallbackBuffer(frameBuffer);
                    }

                    frameBuffer = pendingFrame;
                    pendingFrame = null;
                } else if (frameBuffer == null) {
                    // With no new frame and none held from an earlier call, there is nothing to
                    // configure, so ScreenGeometry is left unchanged.
                    return;
                }

                // Passes the raw NV21 bytes plus orientation data, so ScreenGeometry handles
                // rotation and mirroring for this encoder path.
                screenGeometry.configure(frameBuffer, previewSize.width, previewSize.height, frontFacing, previewRotation);
            }
        }

        @Override
        public void release(ScreenGeometry screenGeometry) {
        }
    }

    private class RenderScriptProcessor extends FrameProcessor {
        private ScriptIntrinsicYuvToRGB yuvConverter;
        private Allocation yuvInput;
        private Allocation rgbaOutput;

        /**
         * The allocations are built once and reused for every frame, across sink switches;
         * stopPreview() destroys them.
         */
        RenderScriptProcessor() {
            yuvConverter = ScriptIntrinsicYuvToRGB.create(renderScript,
                    Element.RGBA_8888(renderScript));

            Type.Builder yuvBuilder = new Type.Builder(renderScript, Element.U8(renderScript));
            yuvBuilder.setX(previewSize.width);
            yuvBuilder.setY(previewSize.height);
            yuvBuilder.setYuvFormat(getFormat());
            yuvInput = Allocation.createTyped(renderScript, yuvBuilder.create(),
                    Allocation.USAGE_SCRIPT);

            Type.Builder rgbaBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
            rgbaBuilder.setX(previewSize.width);
            rgbaBuilder.setY(previewSize.height);
            rgbaOutput = Allocation.createTyped(renderScript, rgbaBuilder.create(),
                    Allocation.USAGE_SCRIPT);
        }

        /**
         * Reads the RGBA output left by the most recent capture; before any capture ran, it holds
         * whatever the new allocation contains.
         */
        public Bitmap captureBitmap() {
            Bitmap b = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
            rgbaOutput.copyTo(b);
            return rotateBitmap(b);
        }

        @Override
        public int getBufferCount() {
            // Two buffers suffice because each frame is copied into yuvInput during capture, so no
            // buffer is held beyond pendingFrame.
            return 2;
        }

        @Override
        public void reset() {
        }

        @Override
        public void destroy() {
            yuvConverter.destroy();
            yuvInput.destroy();
            rgbaOutput.destroy();
        }

        @Override
        public void capture(ScreenGeometry screenGeometry) {
            synchronized (frameLock) {
                // pendingFrame is not cleared here, so later calls convert the same frame again
                // until the callback replaces it and returns the old buffer to the camera.
                if (pendingFrame != null) {
                    yuvInput.copyFrom(pendingFrame);
                    yuvConverter.setInput(yuvInput);
                    yuvConverter.forEach(rgbaOutput);
                    // Hands over the RGBA allocation's buffer, so the bytes change in place on the
                    // next conversion.
                    screenGeometry.configure(rgbaOutput.getByteBuffer(), previewSize.width, previewSize.height, frontFacing, previewRotation);
                }
            }
        }

        @Override
        public void release(ScreenGeometry screenGeometry) {
        }
    }

    private class ZoomTouchListener extends MultiGestureDetector implements View.OnTouchListener {
        private boolean touchEnabled = true;

        ZoomTouchListener(Activity parentActivity) {
            // Zoom changes follow pinch gestures only; every other gesture callback keeps the
            // no-op behaviour.
            super(new GestureConfig(parentActivity), new NoOpGestureCallback() {
                @Override
                public void onGestureStart() {
                    cameraView.statusText.startAnimation(fadeInAnimation);
                }

                @Override
                public void onGestureEnd() {
                    cameraView.statusText.startAnimation(fadeOutAnimation);
                }

                @SuppressLint("DefaultLocale")
                @Override
                public void onScale(NumericPoint<Float> touch, float scaleMul) {
                    Camera.Parameters params = camera.getParameters();
                    int oldZoom = params.getZoom();
                    // Zoom is treated as an offset above 100 and scaled; example: zoom 10 with
                    // scale 1.5 gives 110 * 1.5 - 100 = 65, then clamped to the range 0 to
                    // maxZoom.
                    int zoom = ((int) ((oldZoom + 100) * scaleMul - 100));

                    if (zoom > maxZoom) {
                        zoom = maxZoom;
                    } else if (zoom < 0) {
                        zoom = 0;
                    }

                    // The clamped zoom is a valid index into zoomRatios, so the label shows that
                    // ratio, such as 250 as 2.5x.
                    cameraView.statusText.setText(String.format("%.1fx", zoomRatios.get(zoom) / 100f));
                    params.setZoom(zoom);
                    camera.setParameters(params);
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // When disabled, it returns true without running gesture detection, so events are
            // consumed and zoom cannot change.
            return !touchEnabled || handleTouch(event);
        }

        public void setTouchEnabled(boolean enabled) {
            touchEnabled = enabled;
        }
    }
}
