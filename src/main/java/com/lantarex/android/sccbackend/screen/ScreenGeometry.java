package com.lantarex.android.sccbackend.screen;

import com.lantarex.android.c.geometry.IntVector;

/**
 * For 1081x721 at rotation 90, sizes are source 1081x721, encoded 1080x720, and display 720x1080.
 */
public class ScreenGeometry {
    public IntVector sourceSize = new IntVector(); // Source screen size (before cropping or rotation).
    public IntVector encodedSize = new IntVector(); // Final bitmap size (after cropping, but before rotation).
    public IntVector displaySize = new IntVector(); // Final bitmap size (after cropping, after rotation).
    public Object source; // The source object.
    public int rotation;
    public boolean mirror;

    public ScreenGeometry() {}

    @SuppressWarnings("WeakerAccess")
    public void configure(Object source, int width, int height) {
        configure(source, width, height, false, 0);
    }

    public void configure(Object source, int width, int height, boolean mirror, int rotation) {
        this.source = source;
        this.mirror = mirror;

        // Make the rotation non-negative.
        while (rotation < 0) {
            rotation += 360;
        }
        this.rotation = rotation;

        // Update the source size.
        sourceSize.horizontal = width;
        sourceSize.vertical = height;

        // Round the size down to even numbers.
        width = (width / 2) * 2;
        height = (height / 2) * 2;

        // Update the encoded size.
        encodedSize.horizontal = width;
        encodedSize.vertical = height;

        // Update the display size (post rotation).
        if (this.rotation == 90 || this.rotation == 270) {
            displaySize.horizontal = height;
            displaySize.vertical = width;
        } else {
            displaySize.horizontal = width;
            displaySize.vertical = height;
        }
    }

    @Override
    public String toString() {
        // "src" shows the encoded size, not sourceSize.
        return "src: " + encodedSize.horizontal + "x" + encodedSize.vertical +
                ", dst: " + displaySize.horizontal + "x" + displaySize.vertical +
                ", rotation: " + rotation +
                ", mirror: " + mirror;
    }
}
