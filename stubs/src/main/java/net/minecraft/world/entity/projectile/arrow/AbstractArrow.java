// Stand-in for Minecraft's arrow base: flight, hits, damage, pickup rule, pickup stack, firing weapon, crit and pierce.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    private double baseDamage = 2.0;
    private boolean inGround;
    private boolean critArrow;
    private byte pierceLevel;
    private ItemStack pickupItemStack = getDefaultPickupItem();
    private @Nullable ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItemStack.copy();
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItemStack, firedFromWeapon);
        setOwner(owner);
        if (owner instanceof Player) pickup = Pickup.ALLOWED;
    }

    protected ItemStack getDefaultPickupItem() { return ItemStack.EMPTY; }
    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public boolean isCritArrow() { return critArrow; }
    public void setCritArrow(boolean crit) { this.critArrow = crit; }
    public byte getPierceLevel() { return pierceLevel; }
    public boolean isInGround() { return inGround; }
    protected void setInGround(boolean inGround) { this.inGround = inGround; }
    @Override protected double getDefaultGravity() { return 0.05; }

    /** Flies by its motion: the first block on the way (or an entity before it) is hit; then drag and gravity. Stuck in a block, it stays while the block does. */
    @Override public void tick() {
        super.tick();
        if (inGround) {
            // While stuck, this stub only returns, unlike Minecraft, which counts the ticks spent
            // in the ground and removes the arrow after 1200 of them.
            if (!level().noCollision(getBoundingBox().inflate(0.06))) return;
            inGround = false;
        }
        Vec3 from = position(), to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        EntityHitResult entityHit = findHitEntity(from, hit.getType() == HitResult.Type.MISS ? to : hit.getLocation());
        if (entityHit != null) hit = entityHit;
        if (hit.getType() == HitResult.Type.MISS || noPhysics) {
            setPos(to);
        } else {
            setPos(hit.getLocation());
            hitTargetOrDeflectSelf(hit);
        }
        if (inGround || isRemoved()) return;
        setDeltaMovement(getDeltaMovement().scale(isInWater() ? 0.6 : 0.99));
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -getGravity(), 0.0));
    }

    /** Damage by speed times base damage; the arrow is gone after a hit, and bounces back off what it could not hurt. */
    @Override protected void onHitEntity(EntityHitResult hit) {
        Entity owner = getOwner();
        // Damage here is speed times base damage only, unlike Minecraft, which adds a random bonus
        // for a crit arrow and lets piercing arrows pass on through their targets.
        int damage = (int) Math.ceil(Math.clamp(getDeltaMovement().length() * baseDamage, 0.0, Integer.MAX_VALUE));
        if (level() instanceof ServerLevel server && hit.getEntity().hurtServer(server, damageSources().arrow(this, owner != null ? owner : this), damage)) discard();
        else setDeltaMovement(getDeltaMovement().scale(-0.1));
    }

    /** The arrow sticks where it hit the block. */
    @Override protected void onHitBlock(BlockHitResult hit) {
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        shakeTime = 7;
        critArrow = false;
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) { return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal]; }
    }
}
