/*
 * Fabric dedicated-server entry point that only writes one startup message to the shared logger.
 */
package com.torberia;

import net.fabricmc.api.DedicatedServerModInitializer;

public class TorbeRiaServer implements DedicatedServerModInitializer {

    @Override
    public void onInitializeServer() {
        TorbeRia.LOGGER.info("[MemoryMod] Server-side memory optimizations active!");
    }
}
