// Stand-in for Minecraft's damage type (data-driven: message id and hunger exhaustion).
package net.minecraft.world.damagesource;

/**
 * Only message id and exhaustion here; Minecraft's type also carries scaling, effects and death
 * message type.
 */
public record DamageType(String msgId, float exhaustion) {
}
