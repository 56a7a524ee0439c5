package com.lantarex.android.sccbackend.screen.capture;

import android.content.Context;
import android.view.Display;

public class SurfaceControlScraper extends SurfaceFlingerScraper {

    public SurfaceControlScraper(Context context, Display display) {
        super(context, display);
    }

    @Override
    protected Class<?> getSurfaceClass() throws ClassNotFoundException {
        return Class.forName("android.view.SurfaceControl");
    }
}
