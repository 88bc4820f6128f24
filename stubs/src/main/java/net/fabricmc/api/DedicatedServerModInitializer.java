// Stand-in for the Fabric loader, which no registry here serves: only what TorbeRia uses.
package net.fabricmc.api;

/**
 * The entry point that the loader calls once a dedicated server starts.
 */
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
