// Stand-in for Minecraft's nether portal block: an entity standing in it travels between the overworld and the nether.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.portal.PortalForcer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class NetherPortalBlock extends Block implements Portal {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public NetherPortalBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.X));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AXIS); }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean precise) {
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    /** A player waits 80 ticks in the portal (one in creative); other entities travel at once. */
    @Override
    public int getPortalTransitionTime(ServerLevel level, Entity entity) {
        // Fixed 80 and 1 here, where Minecraft reads these delays from game rules.
        return entity instanceof Player player ? (player.getAbilities().invulnerable ? 1 : 80) : 0;
    }

    /** The other side: coordinates scaled by 8 into the nether (and back), at the closest portal there or a new one. */
    @Override
    public @Nullable TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        ServerLevel target = level.getServer().getLevel(level.dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER);
        if (target == null) return null;
        boolean toNether = target.dimension() == Level.NETHER;
        double scale = toNether ? 0.125 : 8.0;
        BlockPos mapped = target.getWorldBorder().clampToBounds(pos.getX() * scale, pos.getY(), pos.getZ() * scale);
        PortalForcer forcer = target.getPortalForcer();
        BlockPos exit = forcer.findClosestPortalPosition(mapped, toNether, target.getWorldBorder())
                .or(() -> forcer.createPortal(mapped, level.getBlockState(pos).getValue(AXIS)).map(portal -> portal.minCorner)).orElse(null);
        if (exit == null) return null;
        // The entity arrives at the bottom center of the found block, unlike Minecraft, which
        // keeps its offset inside the exit portal's frame, moved to free space.
        return new TeleportTransition(target, Vec3.atBottomCenterOf(exit), Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET));
    }
}
