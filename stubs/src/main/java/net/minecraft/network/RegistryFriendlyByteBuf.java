// Stand-in for Minecraft's network buffer that also carries registry access.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

import java.util.function.Function;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    /**
     * Makes its own empty buffer; Minecraft's constructor needs a ByteBuf to wrap.
     */
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }
    public RegistryFriendlyByteBuf(FriendlyByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public static Function<FriendlyByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess access) {
        return buf -> new RegistryFriendlyByteBuf(buf, access);
    }
}
