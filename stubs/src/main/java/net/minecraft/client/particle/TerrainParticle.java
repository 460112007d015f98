// Stand-in for Minecraft's block-fragment particle (remembers its block state).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends SingleQuadParticle {
    private final BlockState blockState;

    public TerrainParticle(ClientLevel level, double x, double y, double z,
                           double xd, double yd, double zd, BlockState state) {
        super(level, x, y, z, xd, yd, zd, null);
        // Passes no sprite, unlike Minecraft, which takes one from the block's particle texture.
        this.blockState = state;
        this.gravity = 1.0F;
        this.quadSize /= 2.0F;
    }

    public BlockState getBlockState() { return blockState; }

    @Override
    protected Layer getLayer() { return Layer.OPAQUE; }
}
