// Stand-in for Minecraft's client settings sent by a joining player (minimal; owned by the worldgen helper).
package net.minecraft.server.level;

import net.minecraft.world.entity.HumanoidArm;

public record ClientInformation(String language, int viewDistance, HumanoidArm mainHand) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2, HumanoidArm.RIGHT); }
}
