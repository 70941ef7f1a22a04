package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in loader part: loads the game, the mods and (in tests) the test classes itself, passing
 * their bytes through the Mixin transformer; libraries, the loader and Mixin come from the parent.
 */
final class ModClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final String[] PARENT_ONLY = {"java.", "javax.", "jdk.", "sun.", "net.fabricmc.", "org.junit.",
            "org.spongepowered.", "com.llamalad7.", "org.objectweb."};
    volatile IMixinTransformer transformer;

    ModClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = ownBytes(name);
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                if (transformer != null) {
                    bytes = transformer.transformClassBytes(name, name, bytes);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** The class's bytes when this loader owns it: game classes, mod jars and class folders (mod and tests). */
    private byte[] ownBytes(String name) throws ClassNotFoundException {
        for (String prefix : PARENT_ONLY) {
            if (name.startsWith(prefix)) {
                return null;
            }
        }
        String path = name.replace('.', '/') + ".class";
        URL url = getResource(path);
        boolean game = name.startsWith("net.minecraft.") || name.startsWith("com.mojang.");
        if (url == null || !(game || "file".equals(url.getProtocol()) || findResource(path) != null)) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
