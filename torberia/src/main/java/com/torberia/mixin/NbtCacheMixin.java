/*
 * Hooks the start of the StringTag methods named valueOf, m_129297_ and a. Each passes its
 * incoming string to one shared helper. The helper stores strings of at most 64 characters in a
 * static map capped at TorbeRia.NBT_CACHE_MAX_SIZE entries, and every write holds a lock on that
 * map.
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
 * Records short NBT StringTag strings in a bounded, access-ordered cache.
 */
@Mixin(StringTag.class)
public class NbtCacheMixin {

    /**
     * The final constructor argument, true, orders iteration by access rather than insertion, so
     * the eldest entry is the least recently accessed one.
     */
    private static final Map<String, String> STRING_CACHE = new LinkedHashMap<String, String>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Called after each insertion: when a put brings the size to 2049, the eldest entry is
            // dropped, holding the map at 2048.
            return size() > TorbeRia.NBT_CACHE_MAX_SIZE;
        }
    };

    /**
     * Inject at the head of StringTag.valueOf to cache the incoming string.
     */
    @Inject(method = "valueOf", at = @At("HEAD"), require = 0, remap = false)
    private static void torberia$cacheNbtStringsNamed(String data, CallbackInfoReturnable<StringTag> cir) {
        torberia$cacheString(data);
    }

    @Inject(method = "m_129297_", at = @At("HEAD"), require = 0, remap = false)
    private static void torberia$cacheNbtStringsSrg(String data, CallbackInfoReturnable<StringTag> cir) {
        torberia$cacheString(data);
    }

    @Inject(method = "a", at = @At("HEAD"), require = 0, remap = false)
    private static void torberia$cacheNbtStringsObf(String data, CallbackInfoReturnable<StringTag> cir) {
        torberia$cacheString(data);
    }

    private static void torberia$cacheString(String data) {
        // A 64-character string is stored, but a 65-character string or null is skipped.
        if (data == null || data.length() > 64) {
            return;
        }
        // LinkedHashMap is not thread-safe, so every write synchronizes on the map itself.
        synchronized (STRING_CACHE) {
            STRING_CACHE.putIfAbsent(data, data);
        }
    }
}
