// Stand-in for the client mod entrypoint (Fabric Loader API).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
