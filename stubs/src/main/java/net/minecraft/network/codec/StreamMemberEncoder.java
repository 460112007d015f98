// Stand-in for Minecraft's member-style stream encoder (value writes itself).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
