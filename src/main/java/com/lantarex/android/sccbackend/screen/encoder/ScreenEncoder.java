package com.lantarex.android.sccbackend.screen.encoder;

import com.lantarex.android.command.DeviceCommandSender;
import com.lantarex.android.c.geometry.IntVector;
import com.lantarex.android.message.FileProtocol;
import com.lantarex.android.sccbackend.screen.ScreenGeometry;
import com.lantarex.android.util.ByteArray;

/**
 * Subclasses supply the codec. encode() first reacts to size and format changes and only then
 * encodes the frame, so the subclass state always matches frameSize and format.
 */
public abstract class ScreenEncoder {
    // Current screen format
    protected FileProtocol.ScreenFormat format = FileProtocol.ScreenFormat.thinScreenFormat16z;
    // Current frame size
    protected IntVector frameSize = new IntVector(0, 0);
    // This is where the encoder encodes captured screens for sending.
    protected DeviceCommandSender sink;

    /**
     * Encoder type
     */
    public enum EncoderType {
        NSTV,
        VP9
    }

    ScreenEncoder(DeviceCommandSender sink) {
        this.sink = sink;
    }

    /**
     * Notifies the remote party that the dimensions of the screen has changed.
     * After this has been executed the encoder calls configure
     * @param returnAddress    Packet sent to this address
     * @param geometry         Screen geometry parameters
     */
    private void onSizeChanged(ByteArray returnAddress, ScreenGeometry geometry) {
        // Only a change in display size resends the dimensions, clears the device and
        // reconfigures. An unchanged size skips all three.
        if (!frameSize.sameAs(geometry.displaySize)) {
            sink.sendScreenSize(geometry.displaySize.horizontal,
                    geometry.displaySize.vertical,
                    returnAddress);
            sink.clearDevice(returnAddress);
            // frameSize must be set before configure(), because implementations size their buffers
            // and encoders from it.
            frameSize = geometry.displaySize;
            configure(returnAddress);
        }
    }

    /**
     * Resets the encoder if the screen format has changed
     * @param newFormat Suggestion for the new screen format
     */
    private void onFormatChanged(ByteArray returnAddress, FileProtocol.ScreenFormat newFormat) {
        // The default format does not trigger a reset; only a different value does.
        if (format != newFormat) {
            format = newFormat;
            reset(returnAddress);
        }
    }

    /**
     * Encodes a frame using the specified parameters.
     * @param returnAddress    Packet sent to this address
     * @param geometry         Screen geometry parameters
     * @param blocked          Encode the frame block by block
     * @param format           Compression algorithm
     * @param clearCache       Clear blocks sent in previous frames
     */
    public void encode(ByteArray returnAddress, ScreenGeometry geometry, boolean blocked, FileProtocol.ScreenFormat format, boolean clearCache) {
        // Size is handled before format, so reset() already sees the new frameSize.
        onSizeChanged(returnAddress, geometry);
        onFormatChanged(returnAddress, format);
        encodeFrame(returnAddress, geometry, blocked, clearCache);
    }

    @Override
    protected void finalize() throws Throwable {
        // close() can run here after an explicit close(), so implementations must tolerate being
        // closed twice.
        super.finalize();
        close();
    }

    /**
     * @return Encoder type
     */
    public abstract EncoderType getType();

    /**
     * Resets the encoder to its initial state
     * @param returnAddress   Return address
     */
    protected abstract void reset(ByteArray returnAddress);

    /**
     * Encodes a frame using the specified parameters.
     * @param returnAddress     Packet sent to this address
     * @param geometry          Screen geometry parameters
     * @param blocked           Encode the frame block by block
     * @param clearCache        Clear the hash table
     */
    protected abstract void encodeFrame(ByteArray returnAddress, ScreenGeometry geometry, boolean blocked, boolean clearCache);

    /**
     * Releases the resources held by the encoder. Does not send anything to the other party.
     */
    protected abstract void close();

    /**
     * The implementation should properly configure itself according to the specified parameters.
     * @param returnAddress Return address
     */
    protected abstract void configure(ByteArray returnAddress);
}
