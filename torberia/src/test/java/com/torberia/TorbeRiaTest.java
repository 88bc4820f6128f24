/*
 * Drives each part of the mod the way its hosts would and checks the results through captured log
 * lines, private static fields and the packaged metadata files. Setup attaches a capturing
 * appender to the mod's logger before constructing the mod once, so the load messages are captured
 * and ticks posted on the shared Forge bus reach the mod. The log list, tick counter and NBT cache
 * are static and last for the whole run, so tests compare counts before and after, or expect
 * exactly one line where no other test writes that text.
 */
package com.torberia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.minecraft.server.Main.inject;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.google.gson.Gson;
import com.torberia.mixin.ChunkCacheMixin;
import com.torberia.mixin.NbtCacheMixin;
import com.torberia.mixin.ServerChunkManagerMixin;
import com.torberia.mixin.TextureCacheMixin;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Each job of the mod, run as its hosts run it: Forge constructs the mod and posts server ticks,
 * Fabric calls the server entry point, and each mixin hook is called where its injection would run.
 */
class TorbeRiaTest {

    /**
     * Every formatted message logged during the run, in order; nothing clears it, so counts add up
     * across tests.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void loadMod() {
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOG.add(event.getMessage().getFormattedMessage());
            }
        };
        // Log4j core does not hand events to an appender that is not started, so without this
        // nothing would be captured.
        capture.start();
        ((Logger) TorbeRia.LOGGER).addAppender(capture);
        // Built only after the appender is attached, so its load messages are in LOG when the
        // first test checks them.
        new TorbeRia();
    }

    /**
     * Matches substrings, so a prefix shared by several messages counts all of them.
     */
    private static long logged(String text) {
        return LOG.stream().filter(line -> line.contains(text)).count();
    }

    private static Object privateStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static int ticks() throws ReflectiveOperationException {
        return (int) privateStatic(TorbeRia.class, "tickCounter");
    }

    private static void tick(TickEvent.Phase phase) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(phase));
    }

    @Test
    void loadingLogsAndRegistersForServerTicks() throws Exception {
        assertEquals(1, logged("[TorbeRia] Memory optimization module loaded!"));
        assertEquals(1, logged("[TorbeRia] GC hint interval: 6000 ticks (5 minutes)"));
        assertEquals(1, logged("[TorbeRia] NBT cache limit: 2048"));
        int before = ticks();
        tick(TickEvent.Phase.END);
        assertEquals(before + 1, ticks());
    }

    @Test
    void onlyEndTicksCountAndTheGcIntervalTickRunsTheGcHint() throws Exception {
        int before = ticks();
        tick(TickEvent.Phase.START);
        assertEquals(before, ticks());
        // Brings the counter to GC_INTERVAL_TICKS - 1 from wherever earlier tests left it: after
        // the loading test's single END tick, it posts 5998 ticks, leaving 5999, and the END tick
        // below makes 6000.
        for (int tick = ticks(); tick < TorbeRia.GC_INTERVAL_TICKS - 1; tick++) {
            tick(TickEvent.Phase.END);
        }
        assertEquals(0, logged("GC hint at tick"));
        // Leaves 32 MiB (33,554,432 bytes) of unreachable garbage, so the GC hint has memory to
        // free and report.
        Arrays.fill(new byte[32 << 20], (byte) 1);
        tick(TickEvent.Phase.END);
        assertEquals(1, logged("[TorbeRia] GC hint at tick 6000 — freed ~"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void nbtCacheKeepsShortStringsAndEvictsTheLeastRecentlyRecorded() throws Exception {
        Map<String, String> cache = (Map<String, String>) privateStatic(NbtCacheMixin.class, "STRING_CACHE");
        NbtCacheMixin mixin = new NbtCacheMixin();
        // Each row pairs a target-method name with the string to tag, and hooks are matched by
        // name. The second and third rows therefore check the other names the hook targets, and
        // null and the 65-character string check the inputs that are not cached.
        String[][] tagged = {{"valueOf", "named"}, {"m_129297_", "srg"}, {"a", "obf"}, {"valueOf", null},
                {"valueOf", "x".repeat(65)}, {"valueOf", "x".repeat(64)}, {"valueOf", "kept"}, {"valueOf", "dropped"},
                {"valueOf", "kept"}};
        for (String[] call : tagged) {
            inject(mixin, call[0], call[1], new CallbackInfoReturnable<>(call[0], true));
        }
        assertTrue(cache.keySet().containsAll(List.of("named", "srg", "obf", "x".repeat(64))));
        assertFalse(cache.containsKey(null) || cache.containsKey("x".repeat(65)));

        // The six strings cached above plus 2047 fillers exceed the 2048 limit by five. Because
        // the second "kept" was recorded after "dropped", the five evicted are named, srg, obf,
        // the 64-character string and dropped, and kept survives.
        for (int i = 1; i < TorbeRia.NBT_CACHE_MAX_SIZE; i++) {
            inject(mixin, "valueOf", "filler" + i, new CallbackInfoReturnable<>("valueOf", true));
        }
        assertEquals(TorbeRia.NBT_CACHE_MAX_SIZE, cache.size());
        assertTrue(cache.containsKey("kept"));
        assertFalse(cache.containsKey("dropped"));
    }

    @Test
    void serverChunkCacheLogsMemoryOncePerThirtyMinutes() throws Exception {
        long before = logged("MB / ");
        ServerChunkManagerMixin mixin = new ServerChunkManagerMixin();
        // Two hooked ticks in a row log exactly one memory line, so the second falls inside the
        // interval; the count is relative because both chunk-cache tests log "MB / ".
        inject(mixin, "tick", new CallbackInfo("tick", false));
        inject(mixin, "tick", new CallbackInfo("tick", false));
        assertEquals(before + 1, logged("MB / "));
    }

    @Test
    void textureUploadLogsOnlyWhenMoreThanFiveMbWasFreed() throws Exception {
        TextureCacheMixin mixin = new TextureCacheMixin();
        // 64 MiB (67,108,864 bytes) of garbage lets the first upload free more than five MB. The
        // second upload has none to free, so the prefix count, which would catch any second upload
        // line, stays at 1.
        Arrays.fill(new byte[64 << 20], (byte) 1);
        inject(mixin, "upload", new CallbackInfo("upload", false));
        assertEquals(1, logged("[TorbeRia] Texture atlas uploaded - freed ~"));
        inject(mixin, "upload", new CallbackInfo("upload", false));
        assertEquals(1, logged("[TorbeRia] Texture atlas uploaded"));
    }

    @Test
    void fabricServerEntryPointLogsThatItIsActive() {
        DedicatedServerModInitializer entryPoint = new TorbeRiaServer();
        entryPoint.onInitializeServer();
        assertEquals(1, logged("[MemoryMod] Server-side memory optimizations active!"));
    }

    @Test
    void fabricChunkCacheLogsMemoryOncePerFiveMinutes() throws Exception {
        long before = logged("MB / ");
        ChunkCacheMixin mixin = new ChunkCacheMixin();
        BooleanSupplier keepTicking = () -> true;
        // The hook receives these arguments in order, so they must match its parameters: the
        // supplier, the boolean, then the callback info.
        inject(mixin, "method_12127", keepTicking, true, new CallbackInfo("method_12127", false));
        inject(mixin, "method_12127", keepTicking, true, new CallbackInfo("method_12127", false));
        assertEquals(before + 1, logged("MB / "));
    }

    private static Map<?, ?> json(String resource) {
        // The leading slash resolves from the classpath root; Gson turns JSON objects into Maps
        // and arrays into Lists, which equal List.of with the same elements.
        return new Gson().fromJson(new InputStreamReader(TorbeRia.class.getResourceAsStream("/" + resource),
                StandardCharsets.UTF_8), Map.class);
    }

    @Test
    void metadataNamesTheModEveryMixinAndTheServerEntryPoint() {
        Map<?, ?> forgeMixins = json("torberia.mixins.json");
        assertEquals("com.torberia.mixin", forgeMixins.get("package"));
        assertEquals(List.of("NbtCacheMixin", "ServerChunkManagerMixin"), forgeMixins.get("mixins"));
        assertEquals(List.of("TextureCacheMixin"), forgeMixins.get("client"));

        Map<?, ?> fabricMod = json("fabric.mod.json");
        assertEquals(TorbeRia.MOD_ID, fabricMod.get("id"));
        assertEquals(List.of(TorbeRiaServer.class.getName()), ((Map<?, ?>) fabricMod.get("entrypoints")).get("server"));
        // The Fabric mixin config is located through the first entry of the mixins list in
        // fabric.mod.json.
        Map<?, ?> fabricMixins = json((String) ((List<?>) fabricMod.get("mixins")).get(0));
        assertEquals("com.torberia.mixin", fabricMixins.get("package"));
        assertEquals(List.of("ChunkCacheMixin"), fabricMixins.get("mixins"));

        // The \A delimiter matches only at the start of input, so next() returns the whole file.
        String modsToml = new Scanner(TorbeRia.class.getResourceAsStream("/META-INF/mods.toml"), StandardCharsets.UTF_8)
                .useDelimiter("\\A").next();
        assertTrue(modsToml.contains("modId=\"" + TorbeRia.MOD_ID + "\""));
    }
}
