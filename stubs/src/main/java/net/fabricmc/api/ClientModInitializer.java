package net.fabricmc.api;

/** Stand-in for Fabric Loader's client entrypoint type: called once on the render thread at start. */
public interface ClientModInitializer {
    void onInitializeClient();
}
