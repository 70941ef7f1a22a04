package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Stand-in loader part for tests: boots the same loader as the launcher and makes it the context
 * class loader, so the test classes, the mod and the game load through it with the mixins applied.
 */
public final class TestSessionListener implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            Thread.currentThread().setContextClassLoader(Launcher.boot(FabricLoader.getInstance().getGameDir()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
