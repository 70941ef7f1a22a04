/*
 * Runs once at client start: loads the shared config, logs which loading strategies are on, and
 * starts the watchdog when it is enabled.
 */
package me.ralnotia.fastpackload.client;

import me.ralnotia.fastpackload.FastPackLoad;
import me.ralnotia.fastpackload.RenderThreadWatchdog;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.fabricmc.api.ClientModInitializer;

/** Client init: reports the active strategies and starts the render-thread watchdog. */
public class FastPackLoadClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        FastPackLoadConfig config = FastPackLoadConfig.get();
        FastPackLoad.LOGGER.info(
            "[FastPackLoad] parallel discovery: {} ({} threads), thread-safe zip access: {}, direct zip reads: {}",
            config.parallelPackDiscovery, config.effectiveDiscoveryThreads(), config.threadSafeZipAccess, config.directZipReads);
        // profileReloads can be true while shouldProfileReloads is false only when another mod
        // owns the reload pipeline, so this line explains why no reload summary will appear.
        if (config.profileReloads && !config.shouldProfileReloads()) {
            FastPackLoad.LOGGER.info("[FastPackLoad] Reload summary is off: another mod owns the reload pipeline");
        }
        if (config.renderThreadWatchdog) {
            // The thread running client init is passed as the thread to watch.
            RenderThreadWatchdog.start(Thread.currentThread(), config.watchdogThresholdMs);
        }
    }
}
