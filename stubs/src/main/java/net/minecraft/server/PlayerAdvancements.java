// Stand-in for Minecraft's per-player advancement progress (none is tracked by the stand-in).
package net.minecraft.server;

public class PlayerAdvancements {
}
