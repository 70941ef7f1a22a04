package net.minecraft.client.gui.screens;

import net.minecraft.server.packs.resources.SimpleReloadInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game's loading screen (nothing is drawn): once the reload is done and the overlay
 * is ready to fade out, it fades out for a second and closes.
 */
public class LoadingOverlay {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadingOverlay.class);
    private static final long FADE_OUT_MILLIS = 1000L;
    private static final long GRACE_MILLIS = 1000L;
    private final SimpleReloadInstance reload;
    private long reloadDoneMillis = -1L;
    private long fadeOutStart = -1L;

    public LoadingOverlay(SimpleReloadInstance reload) {
        this.reload = reload;
    }

    /** One frame; true once the overlay has closed. */
    public boolean render() {
        long now = System.currentTimeMillis();
        if (fadeOutStart < 0 && reload.isDone()) {
            reload.checkExceptions();
            if (reloadDoneMillis < 0) {
                reloadDoneMillis = now;
            }
            if (isReadyToFadeOut()) {
                fadeOutStart = now;
                LOGGER.info("Loading overlay fading out {} ms after the reload finished", now - reloadDoneMillis);
            }
        }
        return fadeOutStart >= 0 && now - fadeOutStart >= FADE_OUT_MILLIS;
    }

    /** The game's rule: a grace of one second after the reload finished. */
    private boolean isReadyToFadeOut() {
        return reloadDoneMillis >= 0 && System.currentTimeMillis() - reloadDoneMillis >= GRACE_MILLIS;
    }
}
