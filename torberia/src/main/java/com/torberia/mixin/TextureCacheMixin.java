/*
 * Hooks the end of the TextureAtlas methods named upload, m_247065_ and a, each calling one
 * helper. The helper requests System.gc() and measures used heap before and after it. Because
 * require = 0, a hook whose target method is absent is skipped instead of failing.
 */
package com.torberia.mixin;

import com.torberia.TorbeRia;

import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forces GC hints after texture atlas uploads to free texture buffer memory.
 */
@Mixin(TextureAtlas.class)
public class TextureCacheMixin {

    @Inject(method = "upload", at = @At("TAIL"), require = 0, remap = false)
    private void torberia$gcAfterAtlasUploadNamed(CallbackInfo ci) {
        torberia$runGcHint();
    }

    @Inject(method = "m_247065_", at = @At("TAIL"), require = 0, remap = false)
    private void torberia$gcAfterAtlasUploadSrg(CallbackInfo ci) {
        torberia$runGcHint();
    }

    @Inject(method = "a", at = @At("TAIL"), require = 0, remap = false)
    private void torberia$gcAfterAtlasUploadObf(CallbackInfo ci) {
        torberia$runGcHint();
    }

    private static void torberia$runGcHint() {
        long beforeMB = TorbeRia.usedMemoryMB();
        System.gc();
        long afterMB = TorbeRia.usedMemoryMB();
        long freedMB = beforeMB - afterMB;
        // A drop of 6MB is logged, but a drop of 5MB is not, nor is a negative value when usage
        // rose during the call.
        if (freedMB > 5) {
            TorbeRia.LOGGER.info("[TorbeRia] Texture atlas uploaded - freed ~{}MB of texture buffers", freedMB);
        }
    }
}
