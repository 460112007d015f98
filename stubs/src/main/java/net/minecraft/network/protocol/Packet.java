// Stand-in for Minecraft's network packet (held, not sent: the stand-in has no sockets).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
