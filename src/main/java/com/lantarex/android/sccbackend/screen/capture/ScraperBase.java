package com.lantarex.android.sccbackend.screen.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.view.Display;

import com.lantarex.android.command.DeviceCommandSender;
import com.lantarex.android.message.FileProtocol.ScreenFormat;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.sccbackend.screen.ScreenGeometry;
import com.lantarex.android.sccbackend.screen.encoder.NstvEncoder;
import com.lantarex.android.sccbackend.screen.encoder.ScreenEncoder;
import com.lantarex.android.sccbackend.screen.encoder.Vp9Encoder;
import com.lantarex.android.util.ArrayUtils;
import com.lantarex.android.util.ByteArray;
import com.lantarex.android.util.Logger;

import java.nio.ByteBuffer;

public abstract class ScraperBase implements Runnable {
    public interface FrameSink {
        boolean capturesOnRequest();

        void capture(ScreenGeometry geom);

        void release(ScreenGeometry geom);

        void reset();
    }

    public SingleSignal<Boolean> enabledObservable = new SingleSignal<>();

    protected FrameSink            frameSink;
    private boolean stopRequested;
    private boolean pending;
    private boolean started;
    private boolean firstFrame;
    private ScreenEncoder encoder;

    private final Object         lock           = new Object();
    private       DeviceCommandSender commandSender;
    private       Thread               thread;
    private       boolean              enabled        = true;
    private       boolean              blockwise      = true;
    private       ScreenGeometry frame          = new ScreenGeometry();
    private       ScreenFormat         format         = ScreenFormat.thinScreenFormat16z;
    private       ByteArray            target         = ArrayUtils.EMPTY_BYTE_ARRAY;
    private Context context;
    private Display display;

    /**
     * Constructs the base instance of the {@link ScraperBase} which can be used to subclass in specific classes.
     *
     * @param context The context used by the scraper.
     */
    public ScraperBase(Context context, Display display) {
        this.context = context;
        this.display = display;
    }

    public ScreenEncoder.EncoderType getEncoderType() {
        return encoder.getType();
    }

    public void setEncoderType(ScreenEncoder.EncoderType type) {
        if (encoder == null || encoder.getType() != type) {
            switch (type) {
                case VP9:
                    Logger.logDebug(this, "Stream Encoding: VP9");
                    encoder = new Vp9Encoder(commandSender);
                    break;

                default:
                    Logger.logDebug(this, "Stream Encoding: LEGACY");
                    encoder = new NstvEncoder(commandSender);
                    break;
            }
        }

        setFrameSink(null);
    }

    /**
     * Requests that the manager invoke a one-shot capture (if it not already doing so).
     *
     * @param refresh when true, the next frame is not marked as the first frame.
     */
    public void requestUpdate(boolean refresh) {
        if (! enabled) {
            Logger.logDebug(this, "Ignoring onScreenGetUpdates since we cannot scrape the screen at this time.");
            return;
        }

        if (!started) {
            started = true;
            setFrameSink(frameSink);

            thread = new Thread(this, "ScraperLoop");
            thread.start();

            onStart();
        }

        firstFrame = ! refresh;

        if (pending) {
            Logger.logWarning(this, "Already processing capture, ignoring onScreenGetUpdates.");
            return;
        }

        if (frameSink.capturesOnRequest()) {
            frameSink.capture(frame);
        }

        pending = true;

        synchronized (lock) {
            lock.notify();
        }
    }

    // Thread Entry Point
    @Override
    public void run() {
        stopRequested = false;
        firstFrame = true;

        while (! stopRequested) {
            try {
                if (pending) {
                    if (! frameSink.capturesOnRequest() && enabled) {
                        frameSink.capture(frame);
                    }

                    if (frame.source != null) {
                        encoder.encode(target, frame, blockwise, format, firstFrame);
                        frameSink.release(frame);

                        frame = new ScreenGeometry();
                        firstFrame = false;
                    } else {
                        // If the capture was empty, pause for a moment before further processing.
                        synchronized (lock) {
                            Logger.logWarning(this, "Image data was null.");
                            lock.wait(250);
                        }
                    }

                    pending = false;
                    commandSender.sendUpdateFlush(target);
                }

                synchronized (lock) {
                    lock.wait(1000 * 3);
                }
            } catch (Exception ex) {
                Logger.logWarning(this, ex);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {}
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (started) {
            onStop();
            started = false;
        }
    }

    public void onLayoutChanged(boolean layoutChanged) {}

    public void setBlockwise(boolean blockwise) {
        synchronized (lock) {
            this.blockwise = blockwise;
            firstFrame = true;
        }
    }

    /**
     * Sets the canvas type used for capturing the screen.
     *
     * @param sink The new canvas type to be used, or {@code null} to use the default canvas.
     */
    public void setFrameSink(FrameSink sink) {
        if (frameSink != null && frameSink != sink) {
            frameSink.reset();
        }

        if (sink == null) {
            frameSink = createFrameSink();
        } else {
            frameSink = sink;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean newEnabled) {
        if (enabled != newEnabled) {
            enabled = newEnabled;

            enabledObservable.emitSingle(enabled);

            if (enabled && (thread != null) && thread.isAlive()) {
                requestUpdate(true);
            }
        }
    }

    public void setCommandSender(DeviceCommandSender sender) {
        commandSender = sender;
        if (commandSender != null) {
            commandSender.clearDevice(target);
        }
    }

    public void stop() {
        synchronized (lock) {
            stopRequested = true;
            lock.notify();

            thread = null;

            if (commandSender != null) {
                commandSender.clearDevice(target);
            }

            encoder = null;
            
            started = false;
            onStop();
        }
    }

    /**
     * The screen as it is now, as a Bitmap to draw on; null while a camera streams instead of the
     * screen (blockwise is off) or nothing can be captured. Runs where capture runs.
     */
    public Bitmap captureBitmap() {
        ScreenGeometry geom = new ScreenGeometry();
        if (blockwise) {
            createFrameSink().capture(geom);
        }
        if (geom.source == null || geom.source instanceof Bitmap) {
            return (Bitmap) geom.source;
        }
        ByteBuffer pixels = geom.source instanceof Image ? ((Image) geom.source).getPlanes()[0].getBuffer() : (ByteBuffer) geom.source;
        int stride = geom.source instanceof Image ? ((Image) geom.source).getPlanes()[0].getRowStride() / 4 : geom.sourceSize.horizontal;
        Bitmap bitmap = Bitmap.createBitmap(stride, geom.sourceSize.vertical, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        pixels.rewind();
        return Bitmap.createBitmap(bitmap, 0, 0, geom.sourceSize.horizontal, geom.sourceSize.vertical);
    }

    public void setFormat(ScreenFormat fmt) {
        format = fmt;
        commandSender.getDeviceCache(target).clear();
    }

    Display getDisplay() {
        return display;
    }

    Context getContext() {
        return context;
    }

    public abstract boolean isAvailable();
    public abstract boolean isSystemLevel();

    protected abstract void onStart();
    protected abstract void onStop();
    protected abstract FrameSink createFrameSink();
}
