package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Stand-in for Fabric Loader's client launcher: finds the mods (fabric.mod.json on the class path and
 * in gameDir/mods/*.jar), applies their mixins with the real Mixin library, calls their "client"
 * entrypoints on this (the render) thread, then runs the game's main.
 */
public final class Launcher {
    private static ModClassLoader loader;
    private static final Map<String, JsonObject> MODS = new LinkedHashMap<>();

    private Launcher() {}

    public static void main(String[] args) throws Throwable {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        ClassLoader classLoader = boot(gameDir);
        for (JsonObject mod : MODS.values()) {
            // Only "client" entrypoints run here, and only as class names created through their
            // no-argument constructor; Fabric Loader also runs "main" entrypoints before them and
            // accepts other entrypoint forms.
            JsonArray client = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints").getAsJsonArray("client") : null;
            for (JsonElement entrypoint : client != null ? client : new JsonArray()) {
                Class<?> type = Class.forName(entrypoint.getAsString(), true, classLoader);
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        Method main = Class.forName("net.minecraft.client.main.Main", true, classLoader).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Finds the mods, bootstraps Mixin with their configs and returns the class loader that applies them; once per JVM. */
    public static synchronized ClassLoader boot(Path gameDir) throws IOException {
        if (loader != null) {
            return loader;
        }
        loader = new ModClassLoader(Launcher.class.getClassLoader());
        StandInMixinService.loader = loader;
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            addMod(url);
        }
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> jars = Files.list(mods)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    URL root = jar.toUri().toURL();
                    loader.addURL(root);
                    // Only each jar's own fabric.mod.json is read; nested jars listed under
                    // "jars", which Fabric Loader also loads, are not.
                    addMod(new URL("jar:" + root + "!/fabric.mod.json"));
                }
            }
        }
        FabricLoader.getInstance().setup(gameDir, MODS.keySet());
        Thread.currentThread().setContextClassLoader(loader);

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        MixinExtrasBootstrap.init();
        for (JsonObject mod : MODS.values()) {
            for (JsonElement config : mod.has("mixins") ? mod.getAsJsonArray("mixins") : new JsonArray()) {
                // Each entry here must be a plain config name; Fabric Loader also accepts objects
                // with "config" and "environment".
                Mixins.addConfiguration(config.getAsString());
            }
        }
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not start Mixin", e);
        }
        if (StandInMixinService.transformer == null) {
            throw new IllegalStateException("Mixin offered no transformer");
        }
        loader.transformer = StandInMixinService.transformer;
        return loader;
    }

    private static void addMod(URL metadata) throws IOException {
        try (InputStream in = metadata.openStream()) {
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            MODS.putIfAbsent(mod.get("id").getAsString(), mod);
        }
    }
}
