// Stand-in for Minecraft's client game mode (local game type; interactions report what they would send).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private BlockPos destroyBlockPos;
    private boolean isDestroying;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    public GameType getPlayerMode() { return localPlayerMode; }
    public void setLocalMode(GameType mode) { this.localPlayerMode = mode; }
    public boolean canHurtPlayer() { return localPlayerMode != GameType.SPECTATOR; }

    public boolean isDestroying() { return isDestroying; }
    public BlockPos getDestroyBlockPos() { return destroyBlockPos; }

    public boolean startDestroyBlock(BlockPos pos, Direction direction) {
        if (localPlayerMode == GameType.SPECTATOR || localPlayerMode == GameType.ADVENTURE) return false;
        destroyBlockPos = pos;
        isDestroying = true;
        return true;
    }

    public boolean continueDestroyBlock(BlockPos pos, Direction direction) {
        if (!pos.equals(destroyBlockPos)) return startDestroyBlock(pos, direction);
        return isDestroying;
    }

    public void stopDestroyBlock() {
        isDestroying = false;
        destroyBlockPos = null;
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        return InteractionResult.PASS;
    }

    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        if (player.containerMenu.containerId == containerId)
            player.containerMenu.clicked(slotId, button, input, player);
    }
}
