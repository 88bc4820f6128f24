// Stand-in for the dedicated server and the loaders that start TorbeRia in it, which no registry
// here serves. It does the hosts' part and no more: Forge constructs the @Mod class, Fabric calls
// the server entry point, Mixin runs each hook where its injection would run, and the server ticks.
package net.minecraft.server;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Main {

    /**
     * Strings that the game tags as NBT while it loads: short keys and ids, and one over 64 characters.
     */
    private static final String[] TAGGED = {"id", "Count", "minecraft:stone", "minecraft:" + "stone_".repeat(10)};

    private Main() {
    }

    /**
     * Runs the number of server ticks given as the argument, 6000 (one GC hint interval) by default.
     */
    public static void main(String[] args) throws ReflectiveOperationException {
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 6000;
        load("com.torberia.TorbeRia");
        ((DedicatedServerModInitializer) load("com.torberia.TorbeRiaServer")).onInitializeServer();

        Object nbt = load("com.torberia.mixin.NbtCacheMixin");
        for (String data : TAGGED) {
            inject(nbt, "valueOf", data, new CallbackInfoReturnable<>("valueOf", true));
        }

        // A client's atlas upload fills its texture buffers and drops them before the TAIL hook.
        Arrays.fill(new byte[64 << 20], (byte) 1);
        inject(load("com.torberia.mixin.TextureCacheMixin"), "upload", new CallbackInfo("upload", false));

        Object serverChunkCache = load("com.torberia.mixin.ServerChunkManagerMixin");
        Object fabricChunkCache = load("com.torberia.mixin.ChunkCacheMixin");
        BooleanSupplier keepTicking = () -> true;
        for (int tick = 0; tick < ticks; tick++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            inject(serverChunkCache, "tick", new CallbackInfo("tick", false));
            inject(fabricChunkCache, "method_12127", keepTicking, true, new CallbackInfo("method_12127", false));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    private static Object load(String className) throws ReflectiveOperationException {
        return Class.forName(className).getConstructor().newInstance();
    }

    /**
     * Runs each @Inject hook of the mixin that targets the named method, with the arguments that
     * the woven method would hand it.
     */
    public static void inject(Object mixin, String method, Object... args) throws ReflectiveOperationException {
        for (Method hook : mixin.getClass().getDeclaredMethods()) {
            Inject inject = hook.getAnnotation(Inject.class);
            // Only the name before any "(" is compared, so a descriptor in the selector is ignored
            // and all overloads match; Mixin uses the descriptor to pick one target.
            if (inject != null && Arrays.stream(inject.method()).anyMatch(m -> m.split("\\(")[0].equals(method))) {
                hook.setAccessible(true);
                hook.invoke(mixin, args);
            }
        }
    }
}
