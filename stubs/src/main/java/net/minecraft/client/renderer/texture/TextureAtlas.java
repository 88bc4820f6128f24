// Stand-in for Minecraft, which no registry here serves: a mixin target, empty as TorbeRia calls
// nothing on it.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
