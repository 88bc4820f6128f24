/*
 * Hooks the start of StringTag.valueOf and records each non-null string of at most 64 characters
 * in one shared map. The map is bounded in size, keeps recently accessed entries and drops the
 * least recently accessed one once it grows past the limit.
 */
package com.torberia.mixin;

import java.util.LinkedHashMap;
import java.util.Map;

import com.torberia.TorbeRia;

import net.minecraft.nbt.StringTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * NBT 字符串缓存
 *
 * 注入 StringTag 的 valueOf 方法，将长度不超过 64 的短字符串（键名、类型标识等）
 * 记录到 LRU 缓存中。
 */
@Mixin(StringTag.class)
public class NbtCacheMixin {

    /**
     * 简单的 LRU 字符串缓存
     */
    private static final Map<String, String> STRING_CACHE =
            new LinkedHashMap<String, String>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    // This runs after each insert. With access ordering, the 2049th entry pushes
                    // out the least recently accessed one, so the map holds at most 2048.
                    return size() > TorbeRia.NBT_CACHE_MAX_SIZE;
                }
            };

    /**
     * 注入 NBT valueOf 方法（创建字符串标签时调用）
     * 使用 require = 0，注入目标不存在时不会导致启动失败。
     */
    @Inject(method = "valueOf", at = @At("HEAD"), require = 0)
    private static void torberia$cacheNbtStrings(String data, CallbackInfoReturnable<StringTag> cir) {
        if (data != null && data.length() <= 64) {
            // LinkedHashMap is not synchronized, and access ordering changes it even when a key
            // already exists, so each update holds the map's lock.
            synchronized (STRING_CACHE) {
                STRING_CACHE.putIfAbsent(data, data);
            }
        }
    }
}
