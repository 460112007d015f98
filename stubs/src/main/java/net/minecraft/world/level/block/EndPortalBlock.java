// Stand-in for Minecraft's end portal block: an entity standing in it travels to the End, or out of the End to its respawn point.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class EndPortalBlock extends Block implements Portal {
    /** Where an entity arrives in the End. */
    private static final BlockPos END_SPAWN_POINT = new BlockPos(100, 50, 0);

    public EndPortalBlock(Properties properties) { super(properties); }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean precise) {
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    @Override
    public @Nullable TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        boolean toEnd = level.dimension() != Level.END;
        ServerLevel target = level.getServer().getLevel(toEnd ? Level.END : Level.OVERWORLD);
        if (target == null) return null;
        if (!toEnd && entity instanceof ServerPlayer player) return player.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
        // Other entities leaving the End land at the origin here, where Minecraft uses the
        // overworld spawn point raised to the surface; no obsidian platform is made in the End.
        BlockPos arrival = toEnd ? END_SPAWN_POINT : BlockPos.ZERO;
        return new TeleportTransition(target, Vec3.atBottomCenterOf(arrival), Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET));
    }
}
