package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the game's profiled reload: times each listener and logs a plain summary at the end. */
public class ProfiledReloadInstance extends SimpleReloadInstance {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProfiledReloadInstance.class);
    private final long startNanos = System.nanoTime();
    private final List<State> states;

    ProfiledReloadInstance(List<PreparableReloadListener<?>> listeners) {
        states = listeners.stream().map(listener -> new State(listener.getClass().getSimpleName(), new AtomicLong(), new AtomicLong())).toList();
    }

    @Override
    protected Object prepare(int index, PreparableReloadListener<?> listener, ResourceManager manager) {
        long started = System.nanoTime();
        try {
            return super.prepare(index, listener, manager);
        } finally {
            states.get(index).preparationNanos().addAndGet(System.nanoTime() - started);
        }
    }

    @Override
    protected void apply(int index, PreparableReloadListener<?> listener, Object prepared, ResourceManager manager) {
        long started = System.nanoTime();
        try {
            super.apply(index, listener, prepared, manager);
        } finally {
            states.get(index).reloadNanos().addAndGet(System.nanoTime() - started);
        }
    }

    @Override
    protected void finished() {
        finish(states);
    }

    private List<State> finish(List<State> states) {
        LOGGER.info("Resource reload finished after {} ms", (System.nanoTime() - startNanos) / 1_000_000L);
        for (State state : states) {
            long preparing = state.preparationNanos().get() / 1_000_000L;
            long applying = state.reloadNanos().get() / 1_000_000L;
            LOGGER.info("{} took approximately {} ms ({} ms preparing, {} ms applying)", state.name(), preparing + applying, preparing, applying);
        }
        return states;
    }

    public record State(String name, AtomicLong preparationNanos, AtomicLong reloadNanos) {}
}
