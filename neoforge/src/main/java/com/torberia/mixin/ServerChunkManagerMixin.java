/*
 * Hooks the start of ServerChunkCache.tick and, at most once per 30 minutes of wall-clock time,
 * logs used heap against used plus available heap. It logs at warning level when usage is 85% or
 * more.
 */
package com.torberia.mixin;

import com.torberia.TorbeRia;

import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 内存监控
 *
 * 注入 ServerChunkCache 的 tick 方法，每 30 分钟记录一次内存占用。
 * 当内存使用率达到 85% 及以上时，记录警告日志以便管理员调整 view-distance。
 */
@Mixin(ServerChunkCache.class)
public class ServerChunkManagerMixin {

    /**
     * Because this starts at 0, the first tick after startup logs at once. The field is static, so
     * every chunk cache shares one timer.
     */
    private static long torberia$lastLogTime = 0;
    private static final long LOG_INTERVAL_MS = 30 * 60 * 1000; // 每 30 分钟记录一次

    /**
     * 注入 ServerChunkCache.tick 方法，定期记录内存状态。
     * 使用 require = 0，注入目标不存在时不会导致启动失败。
     */
    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void torberia$monitorMemory(CallbackInfo ci) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - torberia$lastLogTime < LOG_INTERVAL_MS) {
            return;
        }
        // The timestamp is updated before measuring, so the next log waits the full interval.
        torberia$lastLogTime = currentTime;

        long used = TorbeRia.usedMemoryMB();
        long free = TorbeRia.freeMemoryMB();
        long total = used + free;
        // Math.max avoids dividing by zero when both figures round to 0 MB. For example, 3400 used
        // of 4000 total gives 85, which takes the warning branch.
        int usagePercent = (int) (used * 100 / Math.max(total, 1));

        if (usagePercent >= 85) {
            TorbeRia.LOGGER.warn("[TorbeRia] HIGH MEMORY: {}MB / {}MB ({}% used) - consider reducing view-distance!",
                    used, total, usagePercent);
        } else {
            TorbeRia.LOGGER.info("[TorbeRia] Memory status: {}MB / {}MB ({}% used)",
                    used, total, usagePercent);
        }
    }
}
