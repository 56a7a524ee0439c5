package com.lantarex.android.scc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The camera preview: a surface sized to the camera frame and fitted into this layout, the frozen
 * annotated frame laid over it, and the zoom label in the middle.
 */
public class LantarexInsightView extends RelativeLayout {
    public final SurfaceView surfaceView;
    public final ImageView annotationOverlay;
    public final TextView statusText;

    public LantarexInsightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.setId(View.generateViewId());
        LayoutParams surfaceParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        surfaceParams.addRule(CENTER_IN_PARENT);
        addView(surfaceView, surfaceParams);

        annotationOverlay = new ImageView(context);
        annotationOverlay.setScaleType(ImageView.ScaleType.FIT_XY);
        annotationOverlay.setVisibility(GONE);
        LayoutParams overlayParams = new LayoutParams(0, 0);
        overlayParams.addRule(ALIGN_LEFT, surfaceView.getId());
        overlayParams.addRule(ALIGN_TOP, surfaceView.getId());
        overlayParams.addRule(ALIGN_RIGHT, surfaceView.getId());
        overlayParams.addRule(ALIGN_BOTTOM, surfaceView.getId());
        addView(annotationOverlay, overlayParams);

        statusText = new TextView(context);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(32);
        LayoutParams statusParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusParams.addRule(CENTER_IN_PARENT);
        addView(statusText, statusParams);
    }

    /** Largest difference between the picture and preview aspect ratios for a preview size to match. */
    public double getMaximumPreviewRatioTolerance() {
        return 0.05;
    }

    /** Preview heights at or above this are preferred, the smallest of them first. */
    public int getMinimumPreviewHeight() {
        return 480;
    }

    /** Scales the surface, keeping its aspect ratio, to the largest size that fits width x height. */
    public void fitPreviewToSize(int width, int height) {
        LayoutParams params = (LayoutParams) surfaceView.getLayoutParams();
        if (width <= 0 || height <= 0 || params.width <= 0 || params.height <= 0) {
            return;
        }
        float scale = Math.min((float) width / params.width, (float) height / params.height);
        params.width = Math.round(params.width * scale);
        params.height = Math.round(params.height * scale);
        surfaceView.setLayoutParams(params);
    }

    public void bringOverlayToFront() {
        annotationOverlay.bringToFront();
    }
}
