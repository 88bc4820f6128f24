package com.torberia.mixin;

import com.torberia.TorbeRia;

import java.util.function.BooleanSupplier;

import net.minecraft.class_3215;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3215.class)
public class ChunkCacheMixin {

    // Track when we last logged to avoid spamming
    private static long torberia$lastLogTime = 0;
    /**
     * Equals 300000 milliseconds.
     */
    private static final long LOG_INTERVAL_MS = 5 * 60 * 1000; // 5 minutes

    /**
     * Inject at the beginning of tick to check memory periodically.
     * This logs a warning when memory is getting too high.
     */
    @Inject(method = "method_12127(Ljava/util/function/BooleanSupplier;Z)V", at = @At("HEAD"))
    private void torberia$monitorMemory(BooleanSupplier shouldKeepTicking, boolean tickChunks, CallbackInfo ci) {
        long now = System.currentTimeMillis();
        // The gate is shared by every instance, so at most one report goes out per five minutes
        // across all caches; the first tick always reports since the stamp starts at zero.
        if (now - torberia$lastLogTime < LOG_INTERVAL_MS) return;
        torberia$lastLogTime = now;

        long used  = TorbeRia.usedMemoryMB();
        long free  = TorbeRia.freeMemoryMB();
        long total = used + free;
        // The floor of one avoids division by zero; for example 1700 used of 2000 gives 85 and a
        // warning.
        int  pct   = (int) (used * 100L / Math.max(total, 1));

        if (pct >= 85) {
            TorbeRia.LOGGER.warn("[TorbeRia] HIGH MEMORY: {}MB / {}MB ({}% used) — consider reducing view-distance!",
                    used, total, pct);
        } else {
            TorbeRia.LOGGER.info("[TorbeRia] Memory status: {}MB / {}MB ({}% used)", used, total, pct);
        }
    }
}
