package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

/** Stand-in for the game's resource reload: every listener prepares in the background, then all apply in order on the main thread. */
public class SimpleReloadInstance {
    private CompletableFuture<Void> done;

    /** profiled: the game passes true only with debug logging on. */
    public static SimpleReloadInstance create(ResourceManager manager, List<PreparableReloadListener<?>> listeners,
                                              Executor background, Executor main, boolean profiled) {
        SimpleReloadInstance instance = profiled ? new ProfiledReloadInstance(listeners) : new SimpleReloadInstance();
        instance.start(manager, listeners, background, main);
        return instance;
    }

    private void start(ResourceManager manager, List<PreparableReloadListener<?>> listeners, Executor background, Executor main) {
        List<CompletableFuture<Object>> prepared = new ArrayList<>();
        for (int i = 0; i < listeners.size(); i++) {
            int index = i;
            prepared.add(CompletableFuture.supplyAsync(() -> prepare(index, listeners.get(index), manager), background));
        }
        done = CompletableFuture.allOf(prepared.toArray(CompletableFuture[]::new)).thenRunAsync(() -> {
            for (int i = 0; i < listeners.size(); i++) {
                apply(i, listeners.get(i), prepared.get(i).join(), manager);
            }
            finished();
        }, main);
    }

    protected Object prepare(int index, PreparableReloadListener<?> listener, ResourceManager manager) {
        try {
            return listener.prepare(manager);
        } catch (Exception e) {
            throw new CompletionException(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected void apply(int index, PreparableReloadListener<?> listener, Object prepared, ResourceManager manager) {
        ((PreparableReloadListener<Object>) listener).apply(prepared, manager);
    }

    protected void finished() {}

    public boolean isDone() {
        return done.isDone();
    }

    /** Rethrows what failed the reload, if anything. */
    public void checkExceptions() {
        if (done.isCompletedExceptionally()) {
            done.join();
        }
    }
}
