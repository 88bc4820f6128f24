// Stand-in for Minecraft under Fabric's names (the server chunk cache), which no registry here
// serves: a mixin target, empty as TorbeRia calls nothing on it.
package net.minecraft;

public class class_3215 {
}
