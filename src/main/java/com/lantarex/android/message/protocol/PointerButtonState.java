package com.lantarex.android.message.protocol;

import java.util.EnumSet;

/**
 * Pointer buttons held down; bit n of the mask is the button of ordinal n.
 */
public enum PointerButtonState {
    BUTTON_LEFT,
    BUTTON_RIGHT,
    BUTTON_MIDDLE;

    /** Null when the mask holds a bit no button has. */
    public static EnumSet<PointerButtonState> fromMask(int mask) {
        EnumSet<PointerButtonState> set = EnumSet.noneOf(PointerButtonState.class);
        for (PointerButtonState button : values()) {
            if ((mask & (1 << button.ordinal())) != 0) {
                set.add(button);
                mask &= ~(1 << button.ordinal());
            }
        }
        return mask == 0 ? set : null;
    }
}
