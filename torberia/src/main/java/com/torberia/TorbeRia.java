package com.torberia;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TorbeRia — Memory optimization for Minecraft servers experiencing memory issues.
 *
 * Features:
 *   1. Periodic System.gc() hints
 *   2. NBT/StringTag string caching
 *   3. Periodic memory status logging for diagnostics
 */
@Mod(TorbeRia.MOD_ID)
public class TorbeRia {

    /**
     * Prefixing log lines with the ID keeps this module's output separate from other loggers.
     */
    public static final String MOD_ID = "torberia";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    /**
     * Minecraft ticks between GC hints. 6000 ticks = 5 minutes.
     */
    public static final int GC_INTERVAL_TICKS = 6000;

    /**
     * Maximum cached strings in StringTag cache.
     */
    public static final int NBT_CACHE_MAX_SIZE = 2048;

    /**
     * Counts only END-phase server ticks, so one full server tick adds exactly one.
     */
    private static int tickCounter = 0;

    public TorbeRia() {
        LOGGER.info("[TorbeRia] Memory optimization module loaded!");
        // Integer division at 20 ticks per second: 6000 / 1200 = 5 minutes.
        LOGGER.info("[TorbeRia] GC hint interval: {} ticks ({} minutes)", GC_INTERVAL_TICKS, GC_INTERVAL_TICKS / 1200);
        LOGGER.info("[TorbeRia] NBT cache limit: {}", NBT_CACHE_MAX_SIZE);
        MinecraftForge.EVENT_BUS.register(this);
    }

    /**
     * Server tick event — every GC_INTERVAL_TICKS ticks, hint to the JVM to perform GC.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Each server tick fires twice, once per phase, so counting only END counts each tick
        // once.
        if (event.phase != TickEvent.Phase.END) return;

        tickCounter++;
        if (tickCounter % GC_INTERVAL_TICKS == 0) {
            long beforeMB = usedMemoryMB();
            // This is only a request; the JVM may ignore it, and the logged difference reflects
            // whatever happened.
            System.gc();
            long afterMB = usedMemoryMB();
            long freedMB = beforeMB - afterMB;

            // Nothing is logged when usage stayed the same or grew across the call.
            if (freedMB > 0) {
                LOGGER.info("[TorbeRia] GC hint at tick {} — freed ~{}MB ({}MB -> {}MB)", tickCounter, freedMB, beforeMB, afterMB);
            }
        }
    }

    /**
     * Utility: get used memory in MB.
     */
    public static long usedMemoryMB() {
        Runtime rt = Runtime.getRuntime();
        // Heap in use within the committed heap, in whole MB, rounded down.
        return (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
    }

    /**
     * Utility: get free/available memory in MB.
     */
    public static long freeMemoryMB() {
        Runtime rt = Runtime.getRuntime();
        // Unclaimed heap plus free committed heap, e.g. max 4096, total 2048, free 512 gives 2560
        // MB.
        return (rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) / 1024 / 1024;
    }
}
