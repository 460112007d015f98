// Stand-in for Minecraft's NBT read failure.
package net.minecraft.nbt;

public class NbtException extends RuntimeException {
    public NbtException(String message) { super(message); }
}
