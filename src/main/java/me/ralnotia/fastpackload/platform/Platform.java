package me.ralnotia.fastpackload.platform;

import java.nio.file.Path;
import java.util.ServiceLoader;

/**
 * Loader seam. Each loader module registers one implementation through
 * META-INF/services, resolved lazily on first use.
 */
public interface Platform {

    /** Directory this loader writes its config into. */
    Path configDir();

    boolean isModLoaded(String id);

    static Platform get() {
        return Holder.INSTANCE;
    }

    final class Holder {

        /**
         * Class-holder idiom: the service lookup runs once, on first get(), under JVM
         * class-initialisation locking.
         */
        static final Platform INSTANCE = load();
        private Holder() {}

        private static Platform load() {
            // Only the first registered implementation is used; none at all fails fast.
            return ServiceLoader.load(Platform.class, Platform.class.getClassLoader())
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(
                            "No FastPackLoad Platform implementation on the classpath. Each loader " +
                            "module must register one in META-INF/services."));
        }
    }
}
