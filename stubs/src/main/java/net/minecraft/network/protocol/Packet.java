// Stand-in for Minecraft's network packet (held, not sent: the stand-in has no sockets).
package net.minecraft.network.protocol;

public interface Packet<T> {
    /** Hands the packet to its listener's handler on the receiving side (a packet no handler reads does nothing). */
    default void handle(T listener) {}
}
