package com.lantarex.android.sccbackend.screen;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.lantarex.android.sccbackend.screen.capture.ActivityScraper;
import com.lantarex.android.sccbackend.screen.capture.MediaProjectionScraper;
import com.lantarex.android.sccbackend.screen.capture.ScraperBase;
import com.lantarex.android.sccbackend.screen.capture.SurfaceControlScraper;
import com.lantarex.android.sccbackend.screen.capture.SurfaceFlingerScraper;
import com.lantarex.android.util.Logger;

public class ScreenScraperSelector {
    private ScreenScraperSelector() {
    }

    /**
     * Returns null if no scraper is available, so callers must handle null.
     */
    public static ScraperBase chooseScraper(Context context, boolean allowUserProjection) {
        String bestName = null;
        ScraperBase best = null;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Order matters. Every candidate is checked and the last available one wins, so later
        // entries take priority over earlier ones.
        ScraperBase[] scrapers = new ScraperBase[]{
                new ActivityScraper(context, display),
                new MediaProjectionScraper(context, display),
                new SurfaceFlingerScraper(context, display),
                new SurfaceControlScraper(context, display),
        };

        for (ScraperBase ss : scrapers) {
            // Don't consider the media projection scraper if we aren't OK with user interaction.
            if (ss instanceof MediaProjectionScraper && !allowUserProjection) {
                continue;
            }

            String currentName = ss.getClass().toString();

            if (ss.isAvailable()) {
                Logger.logInfo(ScreenScraperSelector.class, "Screen scraper " + currentName + " supported!");
                best = ss;
                bestName = currentName;
            } else {
                Logger.logInfo(ScreenScraperSelector.class, "Screen scraper " + currentName + " is NOT supported!");
            }
        }

        if (null == best) {
            Logger.logError(ScreenScraperSelector.class, "No scraper was supported on this system, returning null.");
        } else {
            Logger.logInfo(ScreenScraperSelector.class, "Choosing " + bestName + " as the best supported screen scraper.");
        }

        return best;
    }
}
