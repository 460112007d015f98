// Stand-in for Minecraft's client game mode (local game type, block breaking progress, item use and container clicks).
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private BlockPos destroyBlockPos;
    private boolean isDestroying;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    public void setLocalMode(GameType mode) { this.localPlayerMode = mode; }
    public boolean canHurtPlayer() { return localPlayerMode != GameType.SPECTATOR; }

    /**
     * Adventure is refused outright and only the target is recorded, with no packet sent and no
     * progress; Minecraft lets adventure break blocks the item allows and sends a start action.
     */
    public boolean startDestroyBlock(BlockPos pos, Direction direction) {
        if (localPlayerMode == GameType.SPECTATOR || localPlayerMode == GameType.ADVENTURE) return false;
        if (AttackBlockCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, InteractionHand.MAIN_HAND, pos, direction) != InteractionResult.PASS) return false;
        destroyBlockPos = pos;
        isDestroying = true;
        return true;
    }

    public boolean continueDestroyBlock(BlockPos pos, Direction direction) {
        if (!pos.equals(destroyBlockPos)) return startDestroyBlock(pos, direction);
        return isDestroying;
    }

    /** Uses the held item on the hit block, as the client does before telling the server. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, player.level(), hand, hit);
        if (result != InteractionResult.PASS) return result;
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** Uses the held item, as the client does before telling the server: Fabric's item use callback, then the item. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, player.level(), hand);
        return result != InteractionResult.PASS ? result : player.getItemInHand(hand).use(player.level(), player, hand);
    }

    /** A click on a slot of the open menu: done on the client's menu and sent to the server, which does it on its own. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        if (player.containerMenu.containerId != containerId) return;
        player.containerMenu.clicked(slotId, button, input, player);
        if (minecraft.getConnection() != null)
            minecraft.getConnection().send(new ServerboundContainerClickPacket(containerId, player.containerMenu.getStateId(), slotId, button, input));
    }
}
