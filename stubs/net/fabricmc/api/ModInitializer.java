package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's entrypoint of the same name: the loader calls onInitialize() of
 * each mod's "main" entrypoint.
 */
public interface ModInitializer {
    void onInitialize();
}
