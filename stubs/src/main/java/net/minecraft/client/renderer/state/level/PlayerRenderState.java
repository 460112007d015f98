// Stand-in for Minecraft's first-person player render state.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.entity.HumanoidArm;

public class PlayerRenderState {
    public boolean isInvisible;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
}
