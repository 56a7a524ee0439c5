package com.lantarex.android.c.gesture;

import android.content.Context;
import android.view.ViewConfiguration;

/**
 * Timeouts (ms) and squared distance thresholds (px²) for {@link MultiGestureDetector}, taken from
 * the platform's view configuration.
 */
public class GestureConfig {

	private final int slopSquared;

	public GestureConfig(Context context) {
		int slop = ViewConfiguration.get(context).getScaledTouchSlop();
		slopSquared = slop * slop;
	}

	public long getTapTimeout() { return ViewConfiguration.getDoubleTapTimeout(); }

	public long getPressTimeout() { return ViewConfiguration.getTapTimeout(); }

	public long getHoldTimeout() { return ViewConfiguration.getLongPressTimeout() - ViewConfiguration.getTapTimeout(); }

	public float getScaleThreshold() { return slopSquared; }

	public float getPanThreshold() { return slopSquared; }
}
