/*
 * A NeoForge mod that logs its settings, registers itself on the NeoForge event bus, and counts
 * server tick ends so it can request a garbage collection every GC_INTERVAL_TICKS ticks, logging
 * how much used heap dropped. Its static helpers turn Runtime heap figures into whole megabytes
 * and are shared with the mixins, which also log through LOGGER.
 */
package com.torberia;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * TorbeRia - 内存优化核心模块
 *
 * 通过 Mixin 注入原版关键代码路径，实现低侵入性的内存优化。
 *
 * 核心策略:
 * 1. NBT 字符串缓存 - 记录频繁出现的短字符串
 * 2. 内存监控 - 定期记录内存占用，占用过高时输出警告
 * 3. GC hint - 在关键时机提示 GC 释放内存
 */
@Mod("torberia")
public class TorbeRia {

    public static final String MOD_ID = "torberia";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** GC hint 触发间隔（tick 数），每 5 分钟（6000 tick）提示一次 */
    public static final int GC_INTERVAL_TICKS = 6000;

    /** 当前 tick 计数 */
    private static int tickCounter = 0;

    /** NBT 字符串缓存的最大容量 */
    public static final int NBT_CACHE_MAX_SIZE = 2048;

    public TorbeRia() {
        LOGGER.info("[TorbeRia] Memory optimization module loaded!");
        // Minutes assume 1200 ticks per minute at 20 ticks per second, so 6000 / 1200 gives 5.
        LOGGER.info("[TorbeRia] GC hint interval: {} ticks ({} minutes)",
                GC_INTERVAL_TICKS, GC_INTERVAL_TICKS / 1200);
        LOGGER.info("[TorbeRia] NBT cache limit: {}", NBT_CACHE_MAX_SIZE);

        // Registering the instance is what lets the non-static onServerTick handler receive
        // events.
        NeoForge.EVENT_BUS.register(this);
    }

    /**
     * 服务器 tick 事件 - 定期提示 GC 释放内存
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;

        // The counter is incremented before the check, so the first hint fires at tick 6000, then
        // at 12000.
        if (tickCounter % GC_INTERVAL_TICKS == 0) {
            long before = usedMemoryMB();
            System.gc();
            long after = usedMemoryMB();
            long freed = before - after;

            // Nothing is logged if usage stayed the same or rose, because System.gc is only a
            // request.
            if (freed > 0) {
                LOGGER.info("[TorbeRia] GC hint at tick {} - freed ~{}MB ({}MB -> {}MB)",
                        tickCounter, freed, before, after);
            }
        }
    }

    // ==================== 公共工具方法 ====================

    /**
     * 获取当前 JVM 已使用内存（MB）
     */
    public static long usedMemoryMB() {
        Runtime rt = Runtime.getRuntime();
        // Each division floors, so 1,572,864 bytes in use reports as 1 MB.
        return (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
    }

    /**
     * 获取当前 JVM 可用内存（MB），包括尚未分配的最大堆空间
     */
    public static long freeMemoryMB() {
        Runtime rt = Runtime.getRuntime();
        // Adds the heap not yet reserved (max minus total) to the free space inside the reserved
        // heap. For example, max 4096, total 2048 and free 512 MB give 2560 MB.
        return (rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) / 1024 / 1024;
    }
}
