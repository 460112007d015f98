// Stand-in for Minecraft's mob effect update packet (holds the entity id and effect).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Keeps the empty inherited handle, whereas Minecraft's packet calls its listener.
 */
public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final MobEffectInstance effect;
    private final boolean blend;

    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect, boolean blend) {
        this.entityId = entityId; this.effect = effect; this.blend = blend;
    }

    public int getEntityId() { return entityId; }
    public MobEffectInstance getEffect() { return effect; }
    public boolean shouldBlend() { return blend; }
}
