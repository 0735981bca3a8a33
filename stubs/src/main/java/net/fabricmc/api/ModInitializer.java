// Stand-in for the common mod entrypoint (Fabric Loader API).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
