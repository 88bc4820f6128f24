/*
 * Hooks the start of ServerChunkCache's tick method and logs heap usage at most once per 30
 * minutes of wall-clock time. Usage of 85% or more is logged at warn level, and lower usage at
 * info level.
 */
package com.torberia.mixin;

import com.torberia.TorbeRia;

import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Periodically logs memory status, warning when usage is high.
 */
@Mixin(ServerChunkCache.class)
public class ServerChunkManagerMixin {

    /**
     * The field is static, so one timer is shared by all instances; starting at 0 makes the first
     * tick log.
     */
    private static long torberia$lastLogTime = 0;
    private static final long LOG_INTERVAL_MS = 30 * 60 * 1000; // 30 minutes

    /**
     * Injects into ServerChunkCache.tick() to log memory stats at most once per interval.
     */
    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void torberia$monitorMemory(CallbackInfo ci) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - torberia$lastLogTime < LOG_INTERVAL_MS) return;
        torberia$lastLogTime = currentTime;

        long usedMB = TorbeRia.usedMemoryMB();
        long freeMB = TorbeRia.freeMemoryMB();
        // Used plus free gives the heap maximum, since freeMemoryMB adds back the memory not yet
        // allocated.
        long totalMB = usedMB + freeMB;
        // Math.max avoids dividing by zero; for example, 3500MB of 4096MB gives 350000 / 4096 =
        // 85, which triggers the warning.
        int usedPercent = (int) (usedMB * 100 / Math.max(totalMB, 1));

        if (usedPercent >= 85) {
            TorbeRia.LOGGER.warn("[TorbeRia] HIGH MEMORY: {}MB / {}MB ({}% used) — consider reducing view-distance!",
                usedMB, totalMB, usedPercent);
        } else {
            TorbeRia.LOGGER.info("[TorbeRia] Memory status: {}MB / {}MB ({}% used)", usedMB, totalMB, usedPercent);
        }
    }
}
