/*
 * Hooks the end of TextureAtlas.upload to request a garbage collection after each atlas upload. It
 * logs the drop in used heap only when that drop is more than 5 MB.
 */
package com.torberia.mixin;

import com.torberia.TorbeRia;

import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 纹理资源内存优化
 *
 * 客户端侧，注入 TextureAtlas 的上传方法，
 * 在纹理上传完成后通过 GC hint 缓解内存压力。
 *
 * 仅在客户端有效，服务器端此注入不会生效。
 */
@Mixin(TextureAtlas.class)
public class TextureCacheMixin {

    /**
     * 注入 TextureAtlas.upload 方法，在纹理上传完成后触发 GC hint。
     * 使用 require = 0，注入目标不存在时不会导致启动失败。
     */
    @Inject(method = "upload", at = @At("TAIL"), require = 0)
    private void torberia$gcAfterAtlasUpload(CallbackInfo ci) {
        long before = TorbeRia.usedMemoryMB();
        // The readings bracket this request. Because each reading is floored to whole megabytes
        // and the request may do nothing, drops of 5 MB or less go unreported.
        System.gc();
        long after = TorbeRia.usedMemoryMB();
        long freed = before - after;

        if (freed > 5) {
            TorbeRia.LOGGER.info("[TorbeRia] Texture atlas uploaded - freed ~{}MB of texture buffers",
                    freed);
        }
    }
}
