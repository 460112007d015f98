// Stand-in for Minecraft's dropped item entity: a stack, a pickup delay and an age.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

import java.util.UUID;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private @Nullable UUID thrower;
    private @Nullable UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    /**
     * No random starting motion here, unlike Minecraft, which gives the new item a small random
     * push.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        setDeltaMovement(dx, dy, dz);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public int getAge() { return age; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setTarget(@Nullable UUID target) { this.target = target; }
    public @Nullable UUID getTarget() { return target; }

    /** A player touching the item takes as much of the stack as fits in its inventory. */
    @Override public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0 || target != null && !target.equals(player.getUUID())) return;
        ItemStack stack = getItem();
        int before = stack.getCount();
        if (player.getInventory().add(stack) || stack.getCount() < before) {
            if (stack.isEmpty()) discard();
        }
    }

    @Override public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        // Age always counts up here, while Minecraft leaves an age of -32768 unchanged so that
        // such an item never despawns.
        age++;
        if (item.isEmpty() || age >= 6000) discard();
    }

    @Override public Component getName() { return item.isEmpty() ? super.getName() : item.getHoverName(); }
    @Override public boolean isAttackable() { return false; }
}
