// Stand-in for Minecraft's living entity: health, absorption, effects map, attributes, equipment and item use.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DeathProtection;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipmentItems = new EnumMap<>(EquipmentSlot.class);
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    private float health;
    private float absorptionAmount;
    protected float lastHurt;
    public int damageCooldownTime;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    protected boolean dead;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    private boolean jumping;
    private int noJumpDelay;
    private float speed;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public int swingTime;
    public float attackAnim;
    public float oAttackAnim;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private @Nullable InteractionHand usedHand;
    private boolean fallFlying;
    private @Nullable LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private @Nullable LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private @Nullable Player lastHurtByPlayer;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // A type without registered default attributes falls back to the plain living set here;
        // the game uses only the registered defaults.
        this.attributes = new AttributeMap(DefaultAttributes.hasSupplier(type) ? DefaultAttributes.getSupplier(type) : createLivingAttributes().build());
        this.health = getMaxHealth();
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, ItemStack.EMPTY);
        this.yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
            .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR)
            .add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT).add(Attributes.SCALE)
            .add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.JUMP_STRENGTH)
            .add(Attributes.OXYGEN_BONUS).add(Attributes.BURNING_TIME).add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)
            .add(Attributes.WATER_MOVEMENT_EFFICIENCY).add(Attributes.MOVEMENT_EFFICIENCY).add(Attributes.ATTACK_KNOCKBACK)
            .add(Attributes.CAMERA_DISTANCE).add(Attributes.AIR_DRAG_MODIFIER).add(Attributes.FRICTION_MODIFIER);
    }

    // ---- attributes ----
    public AttributeMap getAttributes() { return attributes; }
    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public final float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    @Override public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }
    @Override protected double getDefaultGravity() { return getAttributeValue(Attributes.GRAVITY); }

    private void refreshDirtyAttributes() {
        var changed = attributes.getAttributesToUpdate();
        if (changed.isEmpty()) return;
        for (AttributeInstance instance : List.copyOf(changed)) onAttributeUpdated(instance.getAttribute());
        changed.clear();
    }
    protected void onAttributeUpdated(Holder<Attribute> attribute) {
        if (attribute.equals(Attributes.MAX_HEALTH)) {
            if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        } else if (attribute.equals(Attributes.MAX_ABSORPTION)) {
            if (getAbsorptionAmount() > getMaxAbsorption()) setAbsorptionAmount(getMaxAbsorption());
        } else if (attribute.equals(Attributes.SCALE)) {
            refreshDimensions();
        }
    }

    /**
     * Only health, absorption and hurt time are saved, where the game also saves active effects,
     * attributes, equipment and death time. Loaded health also skips the clamp to max health that
     * the game applies through setHealth.
     */
    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorptionAmount);
        output.putShort("HurtTime", (short) hurtTime);
    }
    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        health = input.getFloatOr("Health", getMaxHealth());
        absorptionAmount = input.getFloatOr("AbsorptionAmount", 0.0F);
        hurtTime = input.getShortOr("HurtTime", (short) 0);
    }

    // ---- health ----
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.clamp(health, 0.0F, getMaxHealth()); }
    public void heal(float amount) {
        float current = getHealth();
        if (current > 0.0F) setHealth(current + amount);
    }
    public boolean isHurt() { return getHealth() > 0.0F && getHealth() < getMaxHealth(); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float amount) { absorptionAmount = Math.clamp(amount, 0.0F, getMaxAbsorption()); }
    public @Nullable LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(@Nullable LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    /**
     * The tick count is ignored, where the game remembers the player for that long; the player is
     * also recorded as the last attacking mob.
     */
    public void setLastHurtByPlayer(@Nullable Player player, int ticks) { lastHurtByPlayer = player; setLastHurtByMob(player); }
    public @Nullable Player getLastHurtByPlayer() { return lastHurtByPlayer; }
    public @Nullable LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity entity) { if (entity instanceof LivingEntity living) { lastHurtMob = living; lastHurtMobTimestamp = tickCount; } }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        float base = amount;
        float blocked = 0.0F;
        if (amount > 0.0F && isBlocking()) {
            blocked = applyItemBlocking(level, source, amount);
            amount -= blocked;
        }
        boolean fullyBlocked = amount <= 0.0F && blocked > 0.0F;
        if (fullyBlocked) {
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, base, 0.0F, true);
            return false;
        }
        boolean took = true;
        // Unlike the game, damage tagged to bypass the cooldown is still limited here. A hit
        // within the cooldown deals only its excess over the last one, so 6 after 4 deals 2.
        // Knockback below also skips the game's no-knockback tag check.
        if (damageCooldownTime > 10.0F) {
            if (amount <= lastHurt) return false;
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
            took = false;
        } else {
            lastHurt = amount;
            damageCooldownTime = 20;
            actuallyHurt(level, source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        if (took && direct != null && direct != this) {
            knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ(), source, amount, false);
        }
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
            if (living instanceof Player player) lastHurtByPlayer = player;
        }
        if (isDeadOrDying()) {
            boolean allowDeath = ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount);
            if (allowDeath && !checkTotemDeathProtection(source)) die(source);
        }
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, base, amount, blocked > 0.0F);
        return true;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return isInvulnerableToBase(source); }

    /**
     * Armor, toughness and protection enchantments reduce nothing here, unlike the game; only
     * Resistance and absorption apply. With Resistance II, 10 damage becomes 6, and 4 absorption
     * leaves 2 to come off health.
     */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return;
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) amount = Math.max(amount * (1.0F - (resistance.getAmplifier() + 1) * 0.2F), 0.0F);
        float afterAbsorption = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorption));
        if (afterAbsorption != 0.0F) setHealth(getHealth() - afterAbsorption);
    }

    protected boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = getItemInHand(hand);
            DeathProtection protection = stack.get(DataComponents.DEATH_PROTECTION);
            if (protection == null) continue;
            ItemStack used = stack.copy();
            stack.shrink(1);
            setHealth(1.0F);
            protection.applyEffects(used, this);
            return true;
        }
        return false;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        setPose(Pose.DYING);
        if (level() instanceof ServerLevel server) {
            dropAllDeathLoot(server, source);
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
    }

    /**
     * Empty, so a death drops nothing here; the game drops loot-table items, equipment and
     * experience.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {}

    /**
     * Always 0 here, so a raised shield takes nothing off and the fully blocked branch in
     * hurtServer is never reached. The game reduces damage by the item's blocks-attacks component.
     */
    public float applyItemBlocking(ServerLevel level, DamageSource source, float damage) { return 0.0F; }
    /** Landing hurts by the blocks fallen beyond the safe fall distance, scaled by the fall damage multiplier. */
    @Override public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        double beyond = fallDistance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        int damage = (int) Math.ceil(beyond * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage <= 0 || !(level() instanceof ServerLevel server)) return false;
        hurtServer(server, source, damage);
        return true;
    }
    protected void blockUsingItem(ServerLevel level, LivingEntity attacker, DamageSource source, float damage, boolean fullyBlocked) {}
    public float getSecondsToDisableBlocking() { return 0.0F; }
    public void hurtArmor(DamageSource source, float damage) {}
    public void hurtHelmet(DamageSource source, float damage) {}
    /**
     * The game also checks the item's equippable damage-on-hurt setting. Here any damageable item
     * in a listed slot wears: 10 damage costs 2, and any positive hit below 8 costs 1.
     */
    protected void doHurtEquipment(DamageSource source, float damage, EquipmentSlot... slots) {
        if (damage <= 0.0F) return;
        int amount = (int) Math.max(1.0F, damage / 4.0F);
        for (EquipmentSlot slot : slots) {
            ItemStack stack = getItemBySlot(slot);
            if (stack.isDamageableItem()) stack.hurtAndBreak(amount, this, slot);
        }
    }
    public void knockback(double strength, double x, double z) { knockback(strength, x, z, null, 0.0F, false); }
    public void knockback(double strength, double x, double z, @Nullable DamageSource source, float damage, boolean comesFromEffect) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hurtMarked = true;
        Vec3 motion = getDeltaMovement();
        // The game swaps a near-zero direction for a tiny random one; here a hit from straight
        // above only halves horizontal motion and may lift.
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player player && player.getAbilities().invulnerable) && target.canBeSeenAsEnemy(); }
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level() || other.distanceToSqr(this) >= 128.0 * 128.0) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    // ---- effects ----
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean canBeAffected(MobEffectInstance instance) { return true; }
    public final boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }
    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (!canBeAffected(instance)) return false;
        MobEffectInstance previous = activeEffects.get(instance.getEffect());
        if (previous == null) {
            activeEffects.put(instance.getEffect(), instance);
            onEffectAdded(instance, source);
            instance.onEffectAdded(this);
            return true;
        }
        if (previous.update(instance)) {
            onEffectUpdated(previous, true, source);
            return true;
        }
        return false;
    }
    public @Nullable MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return activeEffects.remove(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = removeEffectNoUpdate(effect);
        if (removed == null) return false;
        onEffectsRemoved(List.of(removed));
        return true;
    }
    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        List<MobEffectInstance> removed = new ArrayList<>(activeEffects.values());
        activeEffects.clear();
        onEffectsRemoved(removed);
        return true;
    }
    protected void onEffectAdded(MobEffectInstance instance, @Nullable Entity source) {
        instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
        instance.onEffectStarted(this);
    }
    protected void onEffectUpdated(MobEffectInstance instance, boolean doRefreshAttributes, @Nullable Entity source) {
        if (doRefreshAttributes) {
            MobEffect effect = instance.getEffect().value();
            effect.removeAttributeModifiers(attributes);
            effect.addAttributeModifiers(attributes, instance.getAmplifier());
        }
    }
    protected void onEffectsRemoved(Collection<MobEffectInstance> effects) {
        for (MobEffectInstance instance : effects) instance.getEffect().value().removeAttributeModifiers(attributes);
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }
    protected void tickEffects() {
        if (!(level() instanceof ServerLevel server)) {
            for (MobEffectInstance instance : List.copyOf(activeEffects.values())) instance.tickClient();
            return;
        }
        List<MobEffectInstance> ended = new ArrayList<>();
        for (Iterator<MobEffectInstance> it = new ArrayList<>(activeEffects.values()).iterator(); it.hasNext(); ) {
            MobEffectInstance instance = it.next();
            if (!instance.tickServer(server, this, () -> onEffectUpdated(instance, true, null))) {
                activeEffects.remove(instance.getEffect());
                ended.add(instance);
            }
        }
        if (!ended.isEmpty()) onEffectsRemoved(ended);
    }

    // ---- equipment and item use ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    /**
     * Always right here; the game's mobs and players can be left-handed.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    /** The slots whose item differs from the given last-seen items (the caller records them), with the old item's attribute modifiers taken off and the new one's put on; null when none changed. */
    private @Nullable Map<EquipmentSlot, ItemStack> collectEquipmentChanges(Map<EquipmentSlot, ItemStack> lastSeen) {
        Map<EquipmentSlot, ItemStack> changes = null;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastSeen.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack current = getItemBySlot(slot);
            if (!ItemStack.matches(last, current)) {
                if (changes == null) changes = new EnumMap<>(EquipmentSlot.class);
                changes.put(slot, current);
                last.forEachModifier(slot, (attribute, modifier) -> {
                    AttributeInstance instance = attributes.getInstance(attribute);
                    if (instance != null) instance.removeModifier(modifier);
                });
            }
        }
        if (changes != null) changes.forEach((slot, current) -> {
            if (!current.isEmpty() && !current.isBroken()) current.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = attributes.getInstance(attribute);
                if (instance != null) instance.addOrUpdateTransientModifier(modifier);
            });
        });
        return changes;
    }
    /** The equipment step of the tick: what changed since the last tick applies its attributes, and is recorded. */
    private void detectEquipmentUpdates() {
        Map<EquipmentSlot, ItemStack> changes = collectEquipmentChanges(lastEquipmentItems);
        if (changes != null) changes.forEach((slot, stack) -> lastEquipmentItems.put(slot, stack.copy()));
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usedHand = hand;
    }
    /**
     * The game stops use when the held item no longer matches the used one; here swapping items
     * mid-use keeps ticking the old stack.
     */
    protected void updatingUsingItem() { updateUsingItem(useItem); }
    protected void updateUsingItem(ItemStack stack) {
        stack.onUseTick(level(), this, getUseItemRemainingTicks());
        // Finishes on either side and even for items used on release, while the game finishes only
        // on the server and skips those items.
        if (--useItemRemaining <= 0) completeUsingItem();
    }
    protected void completeUsingItem() {
        if (!isUsingItem()) return;
        ItemStack result = useItem.finishUsingItem(level(), this);
        setItemInHand(getUsedItemHand(), result);
        stopUsingItem();
    }
    public void releaseUsingItem() {
        if (isUsingItem()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        usedHand = null;
    }
    public boolean isBlocking() { return getItemBlockingWith() != null; }
    /** The used item when it blocks attacks and has been raised for its block delay. */
    public @Nullable ItemStack getItemBlockingWith() {
        if (!isUsingItem()) return null;
        ItemStack stack = getUseItem();
        net.minecraft.world.item.component.BlocksAttacks blocking = stack.get(DataComponents.BLOCKS_ATTACKS);
        if (blocking == null) return null;
        int raised = stack.getItem().getUseDuration(stack, this) - getUseItemRemainingTicks();
        return raised >= blocking.blockDelayTicks() ? stack : null;
    }

    public void swing(InteractionHand hand) { swing(hand, SwingAnimation.DEFAULT); }
    /**
     * The animation argument is ignored, and a swing under way always restarts. The game restarts
     * only a swing past its midpoint, sends it to clients and lets Haste or Mining Fatigue change
     * its length; here every swing lasts six ticks.
     */
    public void swing(InteractionHand hand, SwingAnimation animation) {
        swinging = true;
        swingingArm = hand;
        swingTime = 0;
    }
    public void swingForAttack(InteractionHand hand) { swing(hand); }
    public float getSwingAnimation(float partialTick) { return oAttackAnim + (attackAnim - oAttackAnim) * partialTick; }

    // ---- movement ----
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public boolean isJumping() { return jumping; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    /**
     * Unlike the game, the jump-factor of the block stood on (honey, for example) does not scale
     * the strength here.
     */
    protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH) + getJumpBoostPower(); }
    public float getJumpBoostPower() {
        MobEffectInstance boost = getEffect(MobEffects.JUMP_BOOST);
        return boost == null ? 0.0F : 0.1F * (boost.getAmplifier() + 1.0F);
    }
    public void jumpFromGround() {
        float power = getJumpPower();
        if (power <= 1.0E-5F) return;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(power, motion.y), motion.z);
        if (isSprinting()) {
            float angle = getYRot() * (float) (Math.PI / 180.0);
            addDeltaMovement(new Vec3(-Math.sin(angle) * 0.2, 0.0, Math.cos(angle) * 0.2));
        }
    }
    protected void jumpInLiquid(TagKey<Fluid> fluid) { setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0)); }
    /** Moves the entity by its motion and the input: in a fluid it swims, with wings it glides, else it walks or falls. */
    public void travel(Vec3 input) {
        FluidState fluid = level().getFluidState(blockPosition());
        if ((isInWater() || isInLava()) && shouldTravelInFluid(fluid)) {
            double gravity = getGravity();
            boolean falling = getDeltaMovement().y <= 0.0;
            if (fluid.is(FluidTags.WATER)) travelInWater(input, gravity, falling, getY());
            else travelInLava(input, gravity, falling, getY());
        } else if (isFallFlying()) {
            travelFallFlying(input);
        } else {
            travelInAir(input);
        }
    }
    protected boolean shouldTravelInFluid(FluidState fluid) { return !fluid.isEmpty(); }
    private void travelInAir(Vec3 input) {
        BlockPos below = getBlockPosBelowThatAffectsMyMovement();
        float friction = onGround() ? level().getBlockState(below).getBlock().getFriction() : 1.0F;
        Vec3 movement = handleRelativeFrictionAndCalculateMovement(input, friction);
        double y = movement.y;
        MobEffectInstance levitation = getEffect(MobEffects.LEVITATION);
        if (levitation != null) y += (0.05 * (levitation.getAmplifier() + 1) - y) * 0.2;
        else y -= movement.y <= 0.0 && hasEffect(MobEffects.SLOW_FALLING) ? Math.min(getGravity(), 0.01) : getGravity();
        if (shouldDiscardFriction()) {
            setDeltaMovement(movement.x, y, movement.z);
        } else {
            float drag = friction * (float) Math.clamp(1.0 - 0.09 * getAttributeValue(Attributes.AIR_DRAG_MODIFIER), 0.0, 1.0);
            setDeltaMovement(movement.x * drag, y * 0.98, movement.z * drag);
        }
    }
    private void travelInWater(Vec3 input, double gravity, boolean falling, double startY) {
        float drag = isSprinting() ? 0.9F : 0.8F;
        float speed = 0.02F;
        float efficiency = (float) getAttributeValue(Attributes.WATER_MOVEMENT_EFFICIENCY) * (onGround() ? 1.0F : 0.5F);
        if (efficiency > 0.0F) {
            drag += (0.546F - drag) * efficiency;
            speed += (getSpeed() - speed) * efficiency;
        }
        if (hasEffect(MobEffects.DOLPHINS_GRACE)) drag = 0.96F;
        moveRelative(speed, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement().multiply(drag, 0.8, drag);
        setDeltaMovement(getFluidFallingAdjustedMovement(gravity, falling, motion));
        jumpOutOfFluid(startY);
    }
    /**
     * The game just halves all motion when the entity is deeper in lava than its jump threshold;
     * here the shallow rule with the gravity adjustment applies at any depth.
     */
    private void travelInLava(Vec3 input, double gravity, boolean falling, double startY) {
        moveRelative(0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getFluidFallingAdjustedMovement(gravity, falling, getDeltaMovement().multiply(0.5, 0.8, 0.5)));
        if (gravity != 0.0) setDeltaMovement(getDeltaMovement().add(0.0, -gravity / 4.0, 0.0));
        jumpOutOfFluid(startY);
    }
    /** In a fluid gravity pulls at a sixteenth, and a slowly sinking entity hovers. */
    public Vec3 getFluidFallingAdjustedMovement(double gravity, boolean falling, Vec3 movement) {
        if (gravity == 0.0 || isSprinting()) return movement;
        double y = falling && Math.abs(movement.y - 0.005) >= 0.003 && Math.abs(movement.y - gravity / 16.0) < 0.003 ? -0.003 : movement.y - gravity / 16.0;
        return new Vec3(movement.x, y, movement.z);
    }
    /** Against a bank with room above, the swimmer is lifted out. */
    private void jumpOutOfFluid(double startY) {
        Vec3 motion = getDeltaMovement();
        if (horizontalCollision && isFree(motion.x, motion.y + 0.6 - getY() + startY, motion.z)) setDeltaMovement(motion.x, 0.3, motion.z);
    }
    /** Gliding; hitting a wall fast, the glide ends. */
    private void travelFallFlying(Vec3 input) {
        double before = getDeltaMovement().horizontalDistance();
        setDeltaMovement(updateFallFlyingMovement(getDeltaMovement()));
        move(MoverType.SELF, getDeltaMovement());
        // A fast wall hit ends the glide but, unlike the game, deals no damage for the speed lost.
        if (onGround() || horizontalCollision && before - getDeltaMovement().horizontalDistance() > 0.3) setFallFlying(false);
    }
    /** Gliding: the motion turns toward the look, and gravity is eased by the lift of a level pitch. */
    private Vec3 updateFallFlyingMovement(Vec3 movement) {
        // This glide is simpler than the game's, which also trades height for speed when diving
        // and speed for height when pulling up.
        double lift = Math.cos(getXRot() * (Math.PI / 180.0));
        Vec3 turned = movement.scale(0.9).add(getLookAngle().scale(movement.length() * 0.1));
        return turned.add(0.0, -getGravity() * (1.0 - 0.75 * lift * lift), 0.0).multiply(0.99, 0.98, 0.99);
    }
    private Vec3 handleRelativeFrictionAndCalculateMovement(Vec3 input, float friction) {
        moveRelative(getFrictionInfluencedSpeed(friction), input);
        move(MoverType.SELF, getDeltaMovement());
        return getDeltaMovement();
    }
    private float getFrictionInfluencedSpeed(float friction) {
        return onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F;
    }
    public boolean shouldDiscardFriction() { return false; }
    protected void updateWalkAnimation(float distance) { walkAnimation.setSpeed(Math.min(distance * 4.0F, 1.0F)); }
    public void calculateEntityAnimation(boolean useY) {
        double dx = getX() - xo, dy = useY ? getY() - yo : 0.0, dz = getZ() - zo;
        updateWalkAnimation((float) Math.sqrt(dx * dx + dy * dy + dz * dz));
    }
    /**
     * Always false, so ladders and vines neither hold nor lift the entity as they do in the game.
     */
    public boolean onClimbable() { return false; }
    public boolean isSuppressingSlidingDownLadder() { return isShiftKeyDown(); }
    public boolean isFallFlying() { return fallFlying; }
    public void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }
    public boolean isSleeping() { return false; }
    public boolean showVehicleHealth() { return false; }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    @Override public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }
    public float getVisualRotationYInDegrees() { return yBodyRot; }
    /**
     * Unlike the game, no fixed sleeping size or baby age scale applies; only the scale attribute
     * does, so a scale of 1.5 makes a zombie 0.9 wide and 2.925 tall.
     */
    @Override public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }
    public EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }
    @Override public boolean isPickable() { return isAlive() && !isSpectator(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    @Override public boolean isAttackable() { return true; }

    // ---- ticking ----
    @Override public void tick() {
        super.tick();
        if (!level().isClientSide()) detectEquipmentUpdates();
        refreshDirtyAttributes();
        if (damageCooldownTime > 0) damageCooldownTime--;
        if (hurtTime > 0) hurtTime--;
        if (isUsingItem()) updatingUsingItem();
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
        oAttackAnim = attackAnim;
        attackAnim = swinging ? swingTime / 6.0F : 0.0F;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        aiStep();
        double dx = getX() - xo, dz = getZ() - zo;
        float bodyRot = yBodyRot;
        if (dx * dx + dz * dz > 0.0025) {
            float moving = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
            float difference = Math.abs(Mth.wrapDegrees(getYRot()) - moving);
            bodyRot = difference > 95.0F && difference < 265.0F ? moving - 180.0F : moving;
        }
        if (attackAnim > 0.0F) bodyRot = getYRot();
        tickHeadTurn(bodyRot);
        if (isDeadOrDying()) tickDeath();
    }
    /** The body turns toward the given rotation, staying within 75 degrees of the head. */
    protected void tickHeadTurn(float bodyRot) {
        yBodyRot += Mth.wrapDegrees(bodyRot - yBodyRot) * 0.3F;
        float head = Mth.wrapDegrees(getYRot() - yBodyRot);
        if (Math.abs(head) > 75.0F) yBodyRot = getYRot() - Math.copySign(75.0F, head);
    }
    /**
     * Unlike the game, motion axes below 0.003 are not zeroed here and nearby entities are not
     * pushed.
     */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        getInterpolation().interpolate();
        tickEffects();
        calculateEntityAnimation(false);
        if (!level().isClientSide()) applyEffectsFromBlocks();
        if (!canSimulateMovement()) return;
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (level() instanceof ServerLevel) {
            serverAiStep();
        }
        if (jumping && !isImmobile()) {
            if (isInWater() || isInLava()) jumpInLiquid(isInWater() ? FluidTags.WATER : FluidTags.LAVA);
            else if (onGround() && noJumpDelay == 0) { jumpFromGround(); noJumpDelay = 10; }
        } else {
            noJumpDelay = 0;
        }
        if (isAlive()) travel(new Vec3(xxa * 0.98, yya, zza * 0.98));
    }
    protected void serverAiStep() {}
    protected boolean isImmobile() { return isDeadOrDying(); }
    /** A living entity steps toward the positions the server sends its client copy. */
    @Override protected InterpolationHandler createInterpolationHandler() { return new InterpolationHandler(this); }
    protected void tickDeath() {
        // Removal after 20 death ticks happens on either side here; the game removes only on the
        // server and first broadcasts the death effect.
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }
}
