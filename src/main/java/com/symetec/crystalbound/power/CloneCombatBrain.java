/*
 * Runs a clone mob's fighting and recovery each tick. It keeps its own nine-slot hotbar, copied
 * from an owner, and picks between a melee weapon, a bow or crossbow, a shield and healing
 * supplies, while moving the mob by pathfinding, strafing or short escape paths. tick is the
 * per-tick entry point and returns the point the mob is heading for. finishNativeUse advances
 * every countdown and pays out banked healing, and captureNativeUse has to see the last tick of
 * eating while the item is still in use, or the food is not credited. Every method shares the
 * hotbar list and selected index, and the mob's main hand holds hotbar.get(selected).
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.item.CrystalItems;
import com.bridaza.gravitychanger.util.RotationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One instance per mob. Nearly all timers are tick counts decremented in finishNativeUse, and
 * nothing here is synchronized, so every call belongs on the server thread that ticks the mob.
 */
public final class CloneCombatBrain {
    private final PathfinderMob mob;
    /**
     * Applied to each projectile this class spawns or fires: thrown splash potions, bow arrows,
     * and every projectile near the mob that it owns after a crossbow shot.
     */
    private final Consumer<Projectile> tagger;
    /**
     * Always exactly nine entries; code only replaces entries by index and never adds or removes
     * them, so indexes 0-8 stay valid.
     */
    private final List<ItemStack> hotbar = new ArrayList<>(
            Collections.nCopies(9, ItemStack.EMPTY));

    /**
     * Kept in 0-8 by clamping in bind, select and load.
     */
    private int selected;
    /**
     * Ticks before the next melee swing or ranged shot. Melee waits while it is above zero, and
     * ranged fires only when it is exactly zero.
     */
    private int attackDelay;
    /**
     * Counts calls to finishNativeUse and drives the repeating cycles: the strafe flip every 60,
     * the shield phase over 48, the stall check every 12, and the jump checks every 12 and 10.
     */
    private int decisionClock;
    /**
     * Counts bow draw ticks; the arrow is loosed once it reaches 24.
     */
    private int useClock;
    /**
     * Health points banked from finished food, capped at 20, and paid out one point per 40 ticks
     * of healing.
     */
    private int healingBudget;
    private int healClock;
    private int shieldCooldown;
    /**
     * Set to 40 after any consume so supplies are not used back to back.
     */
    private int recoveryDelay;
    /**
     * Set to 1 whenever the held slot changes; melee skips the tick while it is above zero.
     */
    private int equipmentWait;
    /**
     * Ticks left in a critical hop. It is cleared early on landing, and tick freezes movement
     * while it runs.
     */
    private int criticalHopTicks;
    private int criticalHopCooldown;
    /**
     * Ticks spent below 75% health with a usable supply that was not yet safe to take. At 120,
     * safeToConsume allows it anyway.
     */
    private int recoveryWait;
    /**
     * Id of the transient attack-damage modifier added only around a critical swing and removed
     * right after.
     */
    private static final Identifier CRITICAL = Identifier.fromNamespaceAndPath("crystalbound", "clone_falling_critical");
    private boolean consumingFood;
    private boolean completedFood;
    private int consumedNutrition;
    /**
     * Either 1 or -1; flips every 60 ticks and on dodges, and sets the direction for strafing,
     * escape sideways offsets and the retreat drift.
     */
    private double strafeSign = 1.0D;
    /**
     * Last seen target centre. With targetMotion it gives a smoothed per-tick velocity used to
     * lead ranged shots; idle clears both.
     */
    private Vec3 previousTargetCenter;
    private Vec3 targetMotion = Vec3.ZERO;
    private Vec3 navigationAnchor;
    /**
     * The navigation and escape fields hold per-target path state. They are reset whenever the
     * target UUID or the retreat mode changes.
     */
    private UUID navigationTarget;
    private int navigationCheckedAt;
    private int stalledNavigation;
    private int escapeUntil;
    private int escapeRetryAt;
    private Path escapePath;
    private boolean escapeRetreat;
    /**
     * Toggled after every swing, so at most every other melee attack first tries a critical hop.
     */
    private boolean preferCriticalHop;
    /**
     * Made lazily once and reused only as the direct entity of an arrow damage source when scoring
     * ranged weapons; it is never spawned.
     */
    private AbstractArrow rangedDamagePreview;

    public CloneCombatBrain(PathfinderMob mob, Consumer<Projectile> tagger) {
        this.mob = mob;
        this.tagger = tagger;
    }

    /**
     * True only for a CloneEntity on a server whose owner id resolves to an online player, and
     * only when the target is that owner, is owned by that owner per GraveMinions, or is allied to
     * them. With no owner id or an offline owner the result is false.
     */
    public static boolean friendlyDamage(Entity attacker, Entity target) {
        if (!(attacker instanceof CloneEntity clone)
                || !(clone.level() instanceof ServerLevel level) || clone.ownerId() == null) return false;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(clone.ownerId());
        return owner != null && (target == owner
                || GraveMinions.isOwnedBy(target, owner) || owner.isAlliedTo(target));
    }

    /**
     * Returns EMPTY for PowerCrystal items: every crystal when allCrystals is set, otherwise only
     * EXTREME-rated ones. Any other stack is copied, and its container and bundle contents are
     * always removed. With allCrystals the copy also loses charged projectiles, death protection,
     * and any max-health or max-absorption attribute modifiers, while its other modifiers are
     * kept.
     */
    public static ItemStack copy(ItemStack source, boolean allCrystals) {
        if (source.getItem() instanceof CrystalItems.PowerCrystal crystal
                && (allCrystals || crystal.power.rating == CrystalRating.EXTREME)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = source.copy();
        stack.remove(DataComponents.CONTAINER);
        stack.remove(DataComponents.BUNDLE_CONTENTS);
        if (allCrystals) {
            stack.remove(DataComponents.CHARGED_PROJECTILES);
            stack.remove(DataComponents.DEATH_PROTECTION);
            ItemAttributeModifiers modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
            if (modifiers != null) {
                stack.set(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(modifiers.modifiers().stream()
                        .filter(entry -> !entry.attribute().equals(Attributes.MAX_HEALTH)
                                && !entry.attribute().equals(Attributes.MAX_ABSORPTION)).toList()));
            }
        }
        return stack;
    }

    public void bind(ServerPlayer owner, boolean allCrystals) {
        for (int slot = 0; slot < 9; slot++) {
            hotbar.set(slot, copy(owner.getInventory().getItem(slot), allCrystals));
        }
        // selected is assigned before select, so select sees no change. It then neither stops item
        // use nor sets equipmentWait, and only puts the stack in the main hand.
        selected = Math.clamp(owner.getInventory().getSelectedSlot(), 0, 8);
        select(selected);
    }

    /**
     * Fallback used by restore for an empty tag: slot 0 takes whatever the mob already holds in
     * its main hand, and the rest is cleared. The main hand is untouched, so no select call is
     * needed.
     */
    public void legacyEquipment() {
        hotbar.replaceAll(stack -> ItemStack.EMPTY);
        selected = 0;
        hotbar.set(0, mob.getMainHandItem());
    }

    public List<ItemStack> copiedHotbar() {
        // Each stack is copied and Stream.toList gives an unmodifiable list, so callers cannot
        // change the live hotbar through it.
        return hotbar.stream().map(ItemStack::copy).toList();
    }

    public int selectedSlot() {
        return selected;
    }

    /**
     * Out-of-range slots are clamped; for example select(12) picks slot 8. A real slot change
     * cancels any item use and blocks melee for one tick through equipmentWait, while re-selecting
     * the current slot only refreshes the main hand.
     */
    public void select(int slot) {
        int target = Math.clamp(slot, 0, 8);
        if (target != selected) {
            if (mob.isUsingItem()) mob.stopUsingItem();
            equipmentWait = 1;
        }
        selected = target;
        mob.setItemSlot(EquipmentSlot.MAINHAND, hotbar.get(selected));
    }

    public boolean defensive() {
        // With 20 max health this is true below 9 health.
        return mob.getHealth() < mob.getMaxHealth() * 0.45F;
    }

    public boolean shieldAvailable() {
        return shieldCooldown <= 0;
    }

    /**
     * Offhand first, then hotbar slots in order. The live stack is returned, not a copy, so
     * shootBow shrinking it changes the inventory. EMPTY means the item is not a projectile weapon
     * or there is no ammunition.
     */
    public ItemStack projectile(ItemStack bow) {
        if (!(bow.getItem() instanceof ProjectileWeaponItem weapon)) return ItemStack.EMPTY;
        Predicate<ItemStack> allowed = weapon.getAllSupportedProjectiles();
        if (allowed.test(mob.getOffhandItem())) return mob.getOffhandItem();
        for (ItemStack stack : hotbar) if (allowed.test(stack)) return stack;
        return ItemStack.EMPTY;
    }

    public void captureNativeUse() {
        // True only while food is being eaten and at most one use tick remains. finishNativeUse
        // reads this once use has stopped, to tell a finished meal from an interrupted one.
        completedFood = consumingFood && mob.isUsingItem() && mob.getUseItemRemainingTicks() <= 1;
    }

    public void finishNativeUse() {
        // Sensing is refreshed here so line-of-sight checks in the next tick use current results.
        mob.getSensing().tick();
        // Copies the main hand back into the selected slot so durability, count or item changes
        // made during use land in the hotbar.
        hotbar.set(selected, mob.getMainHandItem());
        if (consumingFood && !mob.isUsingItem()) {
            // For example, a budget of 15 plus food with nutrition 8 gives min(20, 23) = 20.
            // Interrupted eating adds nothing.
            if (completedFood) healingBudget = Math.min(20, healingBudget + consumedNutrition);
            consumingFood = false;
            consumedNutrition = 0;
        }
        // Short-circuiting means healClock only advances while there is budget and missing health.
        // Budget is spent only when heal actually raised health.
        if (healingBudget > 0 && mob.getHealth() < mob.getMaxHealth() && ++healClock >= 40) {
            healClock = 0;
            float before = mob.getHealth();
            mob.heal(1.0F);
            if (mob.getHealth() > before) healingBudget--;
        }
        if (attackDelay > 0) attackDelay--;
        if (shieldCooldown > 0) shieldCooldown--;
        if (recoveryDelay > 0) recoveryDelay--;
        decisionClock++;
        if (equipmentWait > 0) equipmentWait--;
        if (criticalHopCooldown > 0) criticalHopCooldown--;
        if (criticalHopTicks > 0) {
            criticalHopTicks--;
            if (mob.onGround()) criticalHopTicks = 0;
        }
        // decisionClock is bumped first, so the sign flips on ticks 60, 120 and so on.
        if (decisionClock % 60 == 0) strafeSign = -strafeSign;
    }

    /**
     * Drops all target tracking and path state. Item use is stopped unless the item is a
     * consumable, so eating or drinking carries on when combat ends.
     */
    public void idle() {
        if (mob.isUsingItem() && !mob.getUseItem().has(DataComponents.CONSUMABLE)) mob.stopUsingItem();
        previousTargetCenter = null;
        targetMotion = Vec3.ZERO;
        navigationTarget = null;
        navigationAnchor = null;
        escapePath = null;
        stalledNavigation = 0;
    }

    /**
     * Returns how much of amount the item in the blocking hand absorbs, or 0 when nothing blocks.
     * Nothing is blocked when there is no blocking stack, amount is not positive, the stack lacks
     * BLOCKS_ATTACKS, the damage type is in its bypass set, or the hit comes from a piercing
     * arrow.
     */
    public float blockedDamage(ServerLevel level, DamageSource source, float amount,
                               java.util.function.Consumer<Boolean> nativeBlock) {
        ItemStack stack = mob.getItemBlockingWith();
        if (amount <= 0.0F || stack == null) return 0.0F;
        BlocksAttacks blocker = stack.get(DataComponents.BLOCKS_ATTACKS);
        if (blocker == null || blocker.bypassedBy().map(types -> types.contains(source.typeHolder()))
                .orElse(false) || source.getDirectEntity() instanceof AbstractArrow arrow && arrow.getPierceLevel() > 0) return 0.0F;
        // Living attackers are measured from their hitbox centre; other sources use the source
        // position, which may be null.
        Vec3 sourcePosition = source.getDirectEntity() instanceof LivingEntity attacker
                ? attacker.getBoundingBox().getCenter() : source.getSourcePosition();
        // Angle between the look direction and the attack origin; unknown origins count as from behind
        double angle = sourcePosition == null ? Math.PI : Math.acos(Math.clamp(sourcePosition.subtract(mob.getEyePosition())
                .normalize().dot(mob.getLookAngle()), -1, 1));
        // For example, an attacker straight ahead gives a dot product of 1 and an angle of 0, and
        // the component decides how much is blocked at that angle. Clamping to -1..1 keeps
        // rounding from making acos return NaN.
        float blocked = blocker.resolveBlockedDamage(source, amount, angle);
        if (blocked > 0.0F) {
            int durability = blocker.itemDamage().apply(blocked);
            if (durability > 0) stack.hurtAndBreak(durability, mob, mob.getUsedItemHand().asEquipmentSlot());
            // The callback only fires for direct non-projectile hits by a living entity, and gets
            // true when the whole amount was blocked.
            if (!source.is(DamageTypeTags.IS_PROJECTILE) && source.getDirectEntity() instanceof LivingEntity) {
                nativeBlock.accept(blocked >= amount);
            }
        }
        return blocked;
    }

    /**
     * Applies only on the server and only to a stack that blocks. The shield cooldown becomes
     * seconds times the component's scale times 20 ticks, and an already longer cooldown is kept;
     * for example 5 seconds at scale 1 gives 100 ticks.
     */
    public void disabledBy(LivingEntity attacker, ItemStack stack) {
        BlocksAttacks blocker = stack == null ? null : stack.get(DataComponents.BLOCKS_ATTACKS);
        float seconds = attacker.getSecondsToDisableBlocking();
        if (blocker != null && seconds > 0.0F && mob.level() instanceof ServerLevel level) {
            shieldCooldown = Math.max(shieldCooldown, Math.round(seconds * blocker.disableCooldownScale() * 20.0F));
            blocker.disable(level, mob, seconds, stack);
        }
    }

    /**
     * Slot 0-8 is a hotbar index and 9 means the offhand; score comes from supplyScore.
     */
    private record Supply(int slot, InteractionHand hand, int score) {}

    /**
     * Collects potion effects plus the effects of every consume action with a non-zero chance. A
     * stack with neither yields an empty list, which supplyScore treats as plain food.
     */
    private List<MobEffectInstance> supplyEffects(ItemStack stack) {
        java.util.ArrayList<MobEffectInstance> effects = new java.util.ArrayList<>();
        stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)
                .getAllEffects().forEach(effects::add);
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable != null) for (ConsumeEffect action : consumable.onConsumeEffects()) {
            if (action instanceof ApplyStatusEffectsConsumeEffect apply && apply.probability() > 0.0F) {
                effects.addAll(apply.effects());
            }
        }
        return effects;
    }

    // Higher scores mean a better supply; -1 means the stack should not be used
    private int supplyScore(ItemStack stack, boolean preparing) {
        // By operator precedence this rejects empty stacks, stacks that are neither consumable nor
        // splash potions, and all lingering potions.
        if (stack.isEmpty() || !stack.has(DataComponents.CONSUMABLE)
                && !stack.is(Items.SPLASH_POTION)
                || stack.is(Items.LINGERING_POTION)) return -1;
        List<MobEffectInstance> effects = supplyEffects(stack);
        // One harmful effect disqualifies the whole stack, whatever its other effects.
        if (effects.stream().anyMatch(effect -> !effect.getEffect().value().isBeneficial())) return -1;
        int best = -1;
        for (MobEffectInstance effect : effects) {
            Holder<MobEffect> type = effect.getEffect();
            MobEffectInstance active = mob.getEffect(type);
            if (type.equals(MobEffects.INSTANT_HEALTH)) {
                // Instant health only counts in combat and only when missing health exceeds min(1,
                // 10% of max). With 20 max health the clone must be missing more than 1 point.
                // While preparing it never scores.
                if (!preparing && mob.getMaxHealth() - mob.getHealth()
                        > Math.min(1.0F, mob.getMaxHealth() * 0.10F)) {
                    best = Math.max(best, 80 + effect.getAmplifier());
                }
                continue;
            }
            // Saturation is ignored, as is any effect already active at an equal or higher
            // amplifier. Outside preparation only regeneration and absorption count.
            if (type.equals(MobEffects.SATURATION)
                    || active != null && effect.getAmplifier() <= active.getAmplifier()
                    || !preparing && !type.equals(MobEffects.REGENERATION) && !type.equals(MobEffects.ABSORPTION)) continue;
            // Ranking: instant health 80, regeneration 60, absorption 50, any other helpful effect
            // 30, each plus its amplifier, so a supply is worth its best effect.
            best = Math.max(best, type.equals(MobEffects.REGENERATION) ? 60 + effect.getAmplifier()
                    : type.equals(MobEffects.ABSORPTION) ? 50 + effect.getAmplifier() : 30 + effect.getAmplifier());
        }
        FoodProperties food = stack.get(DataComponents.FOOD);
        // Reserve is half of max health rounded up, kept within 2..10; for example 20 max gives 10
        // and 6 max gives 3.
        int reserve = Math.clamp((int) Math.ceil(mob.getMaxHealth() * 0.50D), 2, 10);
        // Plain food with no effects scores 10 plus nutrition, always below any potion. It only
        // qualifies while preparing with the budget under reserve, or in combat with the budget
        // empty.
        if (best < 0 && food != null && effects.isEmpty()
                && (preparing ? healingBudget < reserve : healingBudget == 0)) best = 10 + food.nutrition();
        return best;
    }

    // Slots 0-8 are the hotbar, slot 9 stands for the offhand
    private Supply supply(boolean preparing) {
        Supply best = null;
        for (int i = 0; i < 10; i++) {
            InteractionHand hand = i == 9 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            ItemStack stack = i == 9 ? mob.getOffhandItem() : hotbar.get(i);
            int score = supplyScore(stack, preparing);
            // The comparison is strict, so on equal scores the earlier slot wins and the offhand
            // loses ties to the hotbar. null means nothing usable.
            if (score >= 0 && (best == null || score > best.score)) best = new Supply(i, hand, score);
        }
        return best;
    }

    /**
     * Like supply(true) but limited to food without effects. Because scoring is in preparing mode,
     * it finds nothing once the healing budget reaches the reserve.
     */
    private Supply nutrition() {
        Supply best = null;
        for (int i = 0; i < 10; i++) {
            InteractionHand hand = i == 9 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            ItemStack stack = i == 9 ? mob.getOffhandItem() : hotbar.get(i);
            if (stack.has(DataComponents.FOOD) && supplyEffects(stack).isEmpty()) {
                int score = supplyScore(stack, true);
                if (score >= 0 && (best == null || score > best.score)) best = new Supply(i, hand, score);
            }
        }
        return best;
    }

    private boolean consume(ServerLevel level, Supply supply) {
        // recoveryDelay spaces out consumption; a null supply is a normal no-op.
        if (supply == null || recoveryDelay > 0) return false;
        ItemStack selectedSupply = supply.hand == InteractionHand.OFF_HAND
                ? mob.getOffhandItem() : hotbar.get(supply.slot);
        // Eating or drinking cannot start while another item is in use. The current use is
        // cancelled and false returned, so a later call can start it. Splash potions skip this
        // because they are thrown at once.
        if (!selectedSupply.is(Items.SPLASH_POTION) && mob.isUsingItem()) {
            mob.stopUsingItem();
            return false;
        }
        recoveryWait = 0;
        mob.stopUsingItem();
        // Selecting first makes getItemInHand below return the chosen hotbar stack.
        if (supply.hand == InteractionHand.MAIN_HAND) select(supply.slot);
        ItemStack stack = mob.getItemInHand(supply.hand);
        recoveryDelay = 40;
        if (stack.is(Items.SPLASH_POTION)) {
            // Splash potions are thrown straight down along the clone's gravity
            ItemStack thrown = stack.copyWithCount(1);
            ThrownSplashPotion potion = new ThrownSplashPotion(level, mob, thrown);
            // Spawns 0.10 past the eye along the gravity direction, then is launched along it at
            // speed 0.5 with no spread. Only one potion is shrunk from the live stack.
            potion.setPos(mob.getEyePosition()
                    .add(Vec3.atLowerCornerOf(GravityPhysics.direction(mob).getUnitVec3i()).scale(0.10D)));
            tagger.accept(potion);
            Vec3 direction = Vec3.atLowerCornerOf(GravityPhysics.direction(mob).getUnitVec3i());
            Projectile.spawnProjectileUsingShoot(potion, level, thrown,
                    direction.x, direction.y, direction.z, 0.5F, 0.0F);
            stack.shrink(1);
            mob.playSound(SoundEvents.SPLASH_POTION_THROW, 0.7F, 1.0F);
        } else {
            FoodProperties food = stack.get(DataComponents.FOOD);
            // Nutrition is stored now and credited to the healing budget only if finishNativeUse
            // later sees the meal completed. Non-food consumables start with consumingFood false,
            // so they bank nothing.
            consumingFood = food != null;
            consumedNutrition = food == null ? 0 : food.nutrition();
            mob.startUsingItem(supply.hand);
        }
        return true;
    }

    private boolean recover(ServerLevel level) {
        // Only below 75% health, using combat scoring, so it can pick instant health.
        return mob.getHealth() < mob.getMaxHealth() * 0.75F && consume(level, supply(false));
    }

    private boolean lineOfSight(LivingEntity target) {
        // Before the ray check, CloneEntity.terrainBoundsLoaded must accept the box spanning both
        // eye positions, padded by 0.02; otherwise this is false.
        return mob.level() instanceof ServerLevel level
                && CloneEntity.terrainBoundsLoaded(level, new AABB(mob.getEyePosition(), target.getEyePosition()).inflate(0.02D))
                && mob.getSensing().hasLineOfSight(target);
    }

    /**
     * True if any holds: at or below 25% health with an instant-health splash potion chosen; 8.5
     * or more blocks away; over 3.5 blocks away without line of sight; or below 75% health after
     * 120 ticks of waiting. For example, 5 blocks away in sight at 60% health with recoveryWait 30
     * gives false.
     */
    private boolean safeToConsume(LivingEntity target, double distance, Supply supply) {
        ItemStack selectedSupply = supply.hand == InteractionHand.OFF_HAND
                ? mob.getOffhandItem() : hotbar.get(supply.slot);
        boolean emergencySplash = mob.getHealth() <= mob.getMaxHealth() * 0.25F
                && selectedSupply.is(Items.SPLASH_POTION) && supplyEffects(selectedSupply).stream()
                .anyMatch(effect -> effect.getEffect().equals(MobEffects.INSTANT_HEALTH));
        return emergencySplash || distance >= 8.5D || distance > 3.5D && !lineOfSight(target)
                || mob.getHealth() < mob.getMaxHealth() * 0.75F && recoveryWait >= 120;
    }

    private double expectedDamage(ServerLevel level, ItemStack stack, LivingEntity target) {
        // Starts from the mob's base attack damage plus only the item's main-hand modifiers, then
        // applies enchantment damage against the target. Other modifiers on the mob are left out.
        double base = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)
                .compute(Attributes.ATTACK_DAMAGE, mob.getAttributeBaseValue(Attributes.ATTACK_DAMAGE), EquipmentSlot.MAINHAND);
        return EnchantmentHelper.modifyDamage(level, stack, target, stack.getDamageSource(mob), (float) base);
    }

    /**
     * Returns the hotbar slot with the highest damage times the square root of attack speed, speed
     * kept within 0.5..8. For example, damage 7 at speed 1.6 scores about 8.85. An empty slot
     * still scores from base damage, so fists can win. If every slot is excluded the result falls
     * back to 0.
     */
    private int bestMelee(ServerLevel level, LivingEntity target) {
        int best = 0;
        double bestScore = -1.0D;
        for (int i = 0; i < 9; i++) {
            ItemStack stack = hotbar.get(i);
            double damage = expectedDamage(level, stack, target);
            double speed = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)
                    .compute(Attributes.ATTACK_SPEED, mob.getAttributeBaseValue(Attributes.ATTACK_SPEED), EquipmentSlot.MAINHAND);
            double score = damage * Math.sqrt(Math.clamp(speed, 0.5D, 8.0D));
            Weapon weapon = stack.get(DataComponents.WEAPON);
            // Strongly prefer a weapon that can break an active block
            if (target.isBlocking() && weapon != null && weapon.disableBlockingForSeconds() > 0.0F) score += 100.0D;
            // Excluded stacks get -1, and since bestScore starts at -1 and the comparison is
            // strict, they can never be chosen.
            if (stack.isBroken() || stack.getItem() instanceof ProjectileWeaponItem || stack.has(DataComponents.CONSUMABLE)) score = -1.0D;
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    /**
     * Only unbroken bows and crossbows with ammunition, or a crossbow already charged, are
     * eligible. Each scores its enchanted damage on a base of 2, and a charged crossbow gets 100
     * more so it always wins. -1 means no ranged option.
     */
    private int rangedSlot(ServerLevel level, LivingEntity target) {
        int best = -1;
        double bestScore = -1.0D;
        for (int i = 0; i < 9; i++) {
            ItemStack stack = hotbar.get(i);
            if (stack.isBroken() || !(stack.is(Items.BOW) || stack.is(Items.CROSSBOW))) continue;
            if (projectile(stack).isEmpty() && !CrossbowItem.isCharged(stack)) continue;
            if (rangedDamagePreview == null) {
                rangedDamagePreview = ProjectileUtil.getMobArrow(mob, new ItemStack(Items.ARROW),
                        1.0F, new ItemStack(Items.BOW));
            }
            double score = EnchantmentHelper.modifyDamage(level, stack, target,
                            mob.damageSources().arrow(rangedDamagePreview, mob), 2.0F)
                    + (CrossbowItem.isCharged(stack) ? 100.0D : 0.0D);
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    /**
     * The offhand blocker comes first, otherwise the first blocking item in the hotbar. true means
     * the clone is guarding this tick and tick should skip attacking.
     */
    private boolean shield(LivingEntity target, double distance) {
        if (shieldCooldown > 0) return false;
        int slot = -1;
        InteractionHand hand = InteractionHand.OFF_HAND;
        if (!mob.getOffhandItem().has(DataComponents.BLOCKS_ATTACKS)) {
            for (int i = 0; i < 9; i++) if (hotbar.get(i).has(DataComponents.BLOCKS_ATTACKS)) {
                slot = i;
                break;
            }
            if (slot < 0) return false;
            hand = InteractionHand.MAIN_HAND;
        }
        boolean danger = incoming(target, 7.0D);
        boolean loadingRanged = target.isUsingItem()
                && target.getUseItem().getItem() instanceof ProjectileWeaponItem;
        // When merely defensive, guard only during part of a repeating cycle
        int shieldPhase = decisionClock % 48;
        // Reads as danger OR (defensive AND close-or-target-loading AND phase 6..29). Guarding
        // while merely defensive covers 24 of every 48 ticks, and an incoming projectile overrides
        // the cycle.
        boolean blocking = danger || defensive() && (distance < 10.0D || loadingRanged)
                && shieldPhase >= 6 && shieldPhase < 30;
        if (blocking) {
            if (slot >= 0) select(slot);
            // Other item uses are cancelled first so the blocking item can start.
            if (mob.isUsingItem() && !mob.getUseItem().has(DataComponents.BLOCKS_ATTACKS)) mob.stopUsingItem();
            if (!mob.isUsingItem()) mob.startUsingItem(hand);
            return true;
        }
        // Lowers the shield once there is no reason to guard, so melee and movement can resume.
        if (mob.isUsingItem() && mob.getUseItem().has(DataComponents.BLOCKS_ATTACKS)) mob.stopUsingItem();
        return false;
    }

    private boolean incoming(LivingEntity target, double radius) {
        // Matches projectiles owned by the target within radius whose velocity has a positive dot
        // product with the line to the clone's centre, meaning they are at least partly heading
        // toward it.
        return !mob.level().getEntitiesOfClass(Projectile.class, mob.getBoundingBox().inflate(radius),
                projectile -> projectile.getOwner() == target
                        && projectile.getDeltaMovement().dot(mob.getBoundingBox().getCenter()
                        .subtract(projectile.position())) > 0.0D).isEmpty();
    }

    public void aim(LivingEntity target) {
        // The offset to the target is turned into the clone's gravity-relative frame before angles
        // are taken. For example, a target straight ahead on local +z gives yaw 0, and one on
        // local +x gives yaw -90.
        Vec3 local = RotationUtil.vecWorldToPlayer(target.getBoundingBox().getCenter()
                .subtract(mob.getEyePosition()), GravityPhysics.direction(mob));
        float yaw = (float) Math.toDegrees(Math.atan2(-local.x, local.z));
        mob.setYRot(yaw);
        mob.yBodyRot = yaw;
        mob.yHeadRot = yaw;
        mob.setXRot((float) -Math.toDegrees(Math.atan2(local.y,
                Math.sqrt(local.x * local.x + local.z * local.z))));
    }

    public boolean canReachMelee(LivingEntity target) {
        // Reach margins are smaller along the gravity axis
        Vec3 margins = switch (GravityPhysics.direction(mob).getAxis()) {
            case X -> new Vec3(0.30D, 0.90D, 0.90D);
            case Y -> new Vec3(0.90D, 0.30D, 0.90D);
            case Z -> new Vec3(0.90D, 0.90D, 0.30D);
        };
        return mob.getBoundingBox().inflate(margins.x, margins.y, margins.z)
                .intersects(target.getBoundingBox()) && lineOfSight(target);
    }

    /**
     * False for a null or empty path. Otherwise every node must have a loaded, mob-sized box
     * centred on it, padded by 0.1, so the clone never walks into unloaded terrain.
     */
    private boolean loadedPath(ServerLevel level, Path path) {
        if (path == null || path.getNodeCount() == 0) return false;
        for (int i = 0; i < path.getNodeCount(); i++) {
            var node = path.getNode(i);
            AABB cells = mob.getBoundingBox().move(new Vec3(node.x + 0.5D, node.y, node.z + 0.5D)
                    .subtract(mob.position()));
            if (!CloneEntity.terrainBoundsLoaded(level, cells.inflate(0.10D))) return false;
        }
        return true;
    }

    private void navigate(LivingEntity target, Vec3 target3D,
                          Vec3 direction, boolean retreat) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        PathNavigation navigation = mob.getNavigation();
        // A new target or a switch between chasing and retreating drops all stall and escape
        // state.
        if (!target.getUUID().equals(navigationTarget) || retreat != escapeRetreat) {
            navigationTarget = target.getUUID();
            escapeRetreat = retreat;
            navigationAnchor = mob.position();
            navigationCheckedAt = decisionClock;
            stalledNavigation = 0;
            escapePath = null;
            escapeRetryAt = 0;
        }
        // Every 12 ticks, count the mob as stalled if it barely moved
        if (decisionClock - navigationCheckedAt >= 12) {
            // 0.0225 is 0.15 squared. Each 12-tick window with less than 0.15 blocks of horizontal
            // movement adds 12, so two windows in a row reach the stall limit of 24, and any real
            // movement resets it.
            stalledNavigation = mob.position().subtract(navigationAnchor)
                    .horizontalDistanceSqr() < 0.0225D ? stalledNavigation + 12 : 0;
            navigationAnchor = mob.position();
            navigationCheckedAt = decisionClock;
        }
        // A live escape path is followed for up to 60 ticks, as long as the clone is not stalled
        // and the path is unfinished and loaded.
        if (escapePath != null && stalledNavigation < 24 && decisionClock < escapeUntil
                && !escapePath.isDone() && loadedPath(level, escapePath)) {
            navigation.moveTo(escapePath, 1.0D);
            return;
        }
        escapePath = null;
        // Retreating targets the block at target3D; chasing paths to the target entity itself.
        Path vanilla = retreat ? navigation.createPath(BlockPos.containing(target3D), 0)
                : navigation.createPath(target, 0);
        boolean vanillaSafe = loadedPath(level, vanilla);
        // vanillaSafe is false for a null path, so canReach and isDone are never called on null.
        if (stalledNavigation < 24 && vanillaSafe && (vanilla.canReach() || !vanilla.isDone())) {
            navigation.moveTo(vanilla, 1.0D);
            return;
        }
        // After a failed escape search the clone waits 20 ticks before searching again, falling
        // back to the ordinary path or stopping.
        if (decisionClock < escapeRetryAt) {
            if (vanillaSafe) navigation.moveTo(vanilla, 1.0D);
            else navigation.stop();
            return;
        }
        // Try a few nearby side and forward spots to get unstuck
        escapeRetryAt = decisionClock + 20;
        Direction gravity = GravityPhysics.direction(mob);
        // sideways is toward rotated a quarter turn in the local frame and signed by strafeSign.
        // The six candidates are two 4-block diagonals, 3 blocks to each side, and 3 blocks
        // forward and back, rotated into world space by gravity.
        Vec3 sideways = new Vec3(direction.z, 0.0D, -direction.x).scale(strafeSign);
        Vec3 forward = retreat ? direction.scale(-1.0D) : direction;
        Path candidatePath = null;
        double candidateScore = Double.MAX_VALUE;
        for (Vec3 localDelta : List.of(forward.add(sideways).normalize().scale(4.0D),
                forward.subtract(sideways).normalize().scale(4.0D), sideways.scale(3.0D),
                sideways.scale(-3.0D), forward.scale(3.0D), forward.scale(-3.0D))) {
            Vec3 candidate = mob.position().add(RotationUtil.vecPlayerToWorld(localDelta, gravity));
            AABB cells = mob.getBoundingBox().move(candidate.subtract(mob.position()));
            // A candidate is skipped if its mob-sized box is unloaded or hits blocks, or if its
            // path is missing, unreachable, already done, unloaded, or ends within 1 block of the
            // clone.
            if (!CloneEntity.terrainBoundsLoaded(level, cells.inflate(0.10D))
                    || !level.noBlockCollision(mob, cells)) continue;
            Path path = navigation.createPath(BlockPos.containing(candidate), 0);
            if (path == null || !path.canReach() || path.isDone()
                    || !loadedPath(level, path)) continue;
            var end = path.getEndNode();
            Vec3 endPosition = new Vec3(end.x + 0.5D, end.y, end.z + 0.5D);
            if (endPosition.distanceToSqr(mob.position()) < 1.0D) continue;
            // Lower is better: squared distance from the path's end to target3D plus 0.25 per
            // node, so a slightly farther but much shorter path can win.
            double score = endPosition.distanceToSqr(target3D) + path.getNodeCount() * 0.25D;
            if (score < candidateScore) {
                candidateScore = score;
                candidatePath = path;
            }
        }
        if (candidatePath != null) {
            escapePath = candidatePath;
            escapeUntil = decisionClock + 60;
            stalledNavigation = 0;
            navigationAnchor = mob.position();
            navigationCheckedAt = decisionClock;
            navigation.moveTo(candidatePath, 1.0D);
        } else if (vanillaSafe) navigation.moveTo(vanilla, 1.0D);
        else navigation.stop();
    }

    /**
     * Only moves the mob when servedThisTick is set. It always sets sprinting and returns the
     * point being headed for, which tick passes back to its caller.
     */
    private Vec3 tactics(LivingEntity target, double distance, boolean ranged, boolean recovering,
                         boolean servedThisTick) {
        Direction gravity = GravityPhysics.direction(mob);
        Vec3 local = RotationUtil.vecWorldToPlayer(target.position().subtract(mob.position()), gravity);
        Vec3 toward = new Vec3(local.x, 0.0D, local.z).normalize();
        // When the target sits almost directly along the gravity axis, local horizontal direction
        // is undefined, so the clone's own facing is used instead.
        if (toward.lengthSqr() < 1.0E-8D) {
            double yaw = Math.toRadians(mob.getYRot());
            toward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        }
        Vec3 side = new Vec3(toward.z, 0.0D, -toward.x).scale(strafeSign);
        // The default goal is the target's centre shifted half the clone's height along gravity.
        Vec3 navTarget = target.getBoundingBox().getCenter()
                .add(Vec3.atLowerCornerOf(gravity.getUnitVec3i()).scale(mob.getBbHeight() / 2.0F));
        // Retreat goal: 4 blocks back and 2 to the strafing side. It is used while recovering,
        // when defensive within 8 blocks, or with a ranged weapon inside 5 blocks.
        if (recovering || defensive() && distance < 8.0D || ranged && distance < 5.0D) {
            navTarget = mob.position().add(RotationUtil.vecPlayerToWorld(
                    toward.scale(-4.0D).add(side.scale(2.0D)), gravity));
        } else if (!servedThisTick && ranged && distance <= 15.0D && lineOfSight(target)) {
            navTarget = mob.position().add(RotationUtil.vecPlayerToWorld(side.scale(0.8D), gravity));
        }
        if (servedThisTick) {
            // Priority: retreat; strafe sideways slowly when ranged with sight within 15; strafe
            // around the target when melee is in reach; otherwise chase.
            if (recovering || defensive() && distance < 8.0D || ranged && distance < 5.0D) {
                navigate(target, navTarget, toward, true);
            } else if (ranged && distance <= 15.0D && lineOfSight(target)) {
                mob.getNavigation().stop();
                mob.getMoveControl().strafe(0.15F, (float) (0.7D * strafeSign));
            } else if (!ranged && canReachMelee(target)) {
                mob.getNavigation().stop();
                mob.getMoveControl().strafe(0.45F, (float) (0.35D * strafeSign));
                navigationAnchor = mob.position();
                stalledNavigation = 0;
                escapePath = null;
            } else {
                navigate(target, navTarget, toward, false);
            }
            // Jumps every 12 ticks when pushing into a wall on the ground.
            if (mob.horizontalCollision && mob.onGround() && decisionClock % 12 == 0) {
                mob.getJumpControl().jump();
            }
            // Every 10 ticks an incoming projectile within 5 blocks makes the clone jump and
            // reverse its strafe direction.
            if (mob.onGround() && decisionClock % 10 == 0 && incoming(target, 5.0D)) {
                strafeSign = -strafeSign;
                mob.getJumpControl().jump();
            }
            if (mob.isInWater()) mob.getJumpControl().jump();
        }
        // Sprints only when not using an item, and either defensive or closing in for melee.
        mob.setSprinting(!mob.isUsingItem() && (defensive() || !ranged && !canReachMelee(target)));
        return navTarget;
    }

    private void shootBow(ServerLevel level, LivingEntity target) {
        ItemStack bow = mob.getMainHandItem();
        ItemStack ammunition = projectile(bow);
        if (ammunition.isEmpty()) return;
        // Enchantments decide how many items one shot uses. If that is more than the stack holds,
        // nothing is fired, and a count of 0 leaves the stack untouched.
        int consumed = EnchantmentHelper.processAmmoUse(level, bow, ammunition, 1);
        if (consumed > ammunition.getCount()) return;
        ItemStack fired = ammunition.copyWithCount(1);
        if (consumed > 0) ammunition.shrink(consumed);
        AbstractArrow arrow = ProjectileUtil.getMobArrow(mob, fired, 1.0F, bow);
        arrow.setPos(mob.getEyePosition());
        // Fixed base damage 2 and always critical; the arrow cannot be picked up.
        arrow.setBaseDamage(2.0D);
        arrow.setCritArrow(true);
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        tagger.accept(arrow);
        // Lead the target by its recent motion over the estimated flight time
        double flightTime = Math.min(8.0D, mob.getEyePosition().distanceTo(
                target.getBoundingBox().getCenter()) / 3.0D);
        Vec3 trajectory = ArrowFlight.direction(arrow.position(), target.getBoundingBox()
                .getCenter().add(targetMotion.scale(flightTime)), 3.0D, false);
        Projectile.spawnProjectileUsingShoot(arrow, level, fired,
                trajectory.x, trajectory.y, trajectory.z, 3.0F, 1.5F);
        bow.hurtAndBreak(1, mob, EquipmentSlot.MAINHAND);
        mob.playSound(SoundEvents.ARROW_SHOOT, 0.8F, 1.05F);
    }

    /**
     * Fires a charged crossbow at once. Otherwise it holds the bow or crossbow in use: a bow
     * shoots after 24 ticks of drawing, and a crossbow is released once fully charged so a later
     * call can fire it.
     */
    private void ranged(ServerLevel level, LivingEntity target, int slot) {
        select(slot);
        ItemStack stack = mob.getMainHandItem();
        if (stack.is(Items.CROSSBOW) && CrossbowItem.isCharged(stack)) {
            ChargedProjectiles charged = stack.get(DataComponents.CHARGED_PROJECTILES);
            boolean firework = charged != null && charged.contains(Items.FIREWORK_ROCKET);
            // Firework loads travel at 1.6 and other loads at 3.15, and the flight time for
            // leading the target uses the same speed.
            float velocity = firework ? 1.6F : 3.15F;
            double flightTime = Math.min(8.0D, mob.getEyePosition()
                    .distanceTo(target.getBoundingBox().getCenter()) / velocity);
            Vec3 world = ArrowFlight.direction(mob.getEyePosition(), target.getBoundingBox()
                    .getCenter().add(targetMotion.scale(flightTime)), velocity, firework);
            Vec3 local = RotationUtil.vecWorldToPlayer(world, GravityPhysics.direction(mob));
            mob.setYRot((float) Math.toDegrees(Math.atan2(-local.x, local.z)));
            mob.setXRot((float) -Math.toDegrees(Math.atan2(local.y, Math.sqrt(local.x * local.x + local.z * local.z))));
            mob.stopUsingItem();
            ((CrossbowItem) stack.getItem()).performShooting(level, mob, InteractionHand.MAIN_HAND,
                    stack, velocity, 1.5F, null);
            // Every projectile the clone owns within 4 blocks is tagged and made non-pickable,
            // which catches the ones performShooting just spawned.
            for (Projectile spawned : level.getEntitiesOfClass(Projectile.class,
                    mob.getBoundingBox().inflate(4.0D), projectile -> projectile.getOwner() == mob)) {
                tagger.accept(spawned);
                if (spawned instanceof AbstractArrow arrow) {
                    arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
                }
            }
            attackDelay = 22;
            return;
        }
        if (!mob.isUsingItem()) {
            mob.startUsingItem(InteractionHand.MAIN_HAND);
            useClock = 0;
        }
        // Stops here when the item in use is in the offhand, so offhand use is not counted as
        // drawing.
        if (mob.getUsedItemHand() != InteractionHand.MAIN_HAND) return;
        if (++useClock >= 24 && stack.is(Items.BOW)) {
            shootBow(level, target);
            mob.stopUsingItem();
            attackDelay = 18;
            useClock = 0;
        } else if (stack.is(Items.CROSSBOW)
                && mob.getTicksUsingItem() >= CrossbowItem.getChargeDuration(stack, mob)) {
            mob.releaseUsingItem();
            useClock = 0;
        }
    }

    /**
     * A swing only counts as critical while all of these hold, including moving downward in the
     * clone's gravity-relative frame.
     */
    private boolean criticalConditions() {
        return mob.fallDistance > 0.0D && !mob.onGround() && !mob.onClimbable()
                && !mob.isInWater() && !mob.hasEffect(MobEffects.BLINDNESS)
                && !mob.isPassenger() && !mob.isSprinting()
                && RotationUtil.vecWorldToPlayer(mob.getDeltaMovement(),
                GravityPhysics.direction(mob)).y < 0.0D;
    }

    /**
     * Starts a jump meant to end in a critical hit. It refuses when on cooldown, airborne,
     * defensive, climbing, in water, blind or riding, and returns true only after a jump begins.
     */
    private boolean beginCriticalHop(ServerLevel level) {
        if (criticalHopCooldown > 0 || !mob.onGround() || defensive() || mob.onClimbable()
                || mob.isInWater() || mob.hasEffect(MobEffects.BLINDNESS) || mob.isPassenger()) return false;
        Direction gravity = GravityPhysics.direction(mob);
        double jumpStrength = mob.getAttributeValue(Attributes.JUMP_STRENGTH) + mob.getJumpBoostPower();
        // Expected rise is at least 1.4; for example, jump strength 0.42 gives 0.1764 / 0.16 + 0.2
        // = 1.30, which becomes 1.4. The swept box over that rise must be loaded and free of
        // blocks.
        Vec3 jump = RotationUtil.vecPlayerToWorld(new Vec3(0.0D, Math.max(1.4D,
                jumpStrength * jumpStrength / 0.16D + 0.2D), 0.0D), gravity);
        AABB swept = mob.getBoundingBox().expandTowards(jump).deflate(0.01D);
        if (!CloneEntity.terrainBoundsLoaded(level, swept) || !level.noBlockCollision(mob, swept)) return false;
        // Require solid ground under every corner of the hitbox
        double reach = mob.getBbWidth() * 0.5D + 0.04D;
        for (Vec3 local : List.of(new Vec3(reach, 0.0D, reach), new Vec3(reach, 0.0D, -reach),
                new Vec3(-reach, 0.0D, reach), new Vec3(-reach, 0.0D, -reach))) {
            Vec3 from = mob.position().add(RotationUtil.vecPlayerToWorld(local.add(0.0D, 0.10D, 0.0D), gravity));
            Vec3 to = from.add(RotationUtil.vecPlayerToWorld(new Vec3(0.0D, -0.35D, 0.0D), gravity));
            if (!CloneEntity.terrainBoundsLoaded(level, new AABB(from, to).inflate(0.015D))) return false;
            if (level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, mob)).getType() != HitResult.Type.BLOCK) return false;
        }
        // Stopping sprint, navigation and strafing before the jump keeps the hop vertical, and
        // sprinting would also rule out a critical.
        mob.setSprinting(false);
        mob.getNavigation().stop();
        mob.getMoveControl().strafe(0.0F, 0.0F);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.jumpFromGround();
        mob.setOnGround(false);
        // For example, strength 0.42 gives ceil(10.5) + 10 = 21 ticks, within the 20..80 range.
        criticalHopTicks = Math.clamp((int) Math.ceil(jumpStrength / 0.04D) + 10, 20, 80);
        criticalHopCooldown = 40;
        return true;
    }

    public boolean criticalHopActive() {
        return criticalHopTicks > 0;
    }

    private void melee(ServerLevel level, LivingEntity target) {
        select(bestMelee(level, target));
        // Nothing happens while waiting on attackDelay or a slot switch, or while the main-hand
        // item is in use.
        if (attackDelay > 0 || equipmentWait > 0
                || mob.isUsingItem() && mob.getUsedItemHand() == InteractionHand.MAIN_HAND) return;
        if (!canReachMelee(target)) return;
        if (mob.isBlocking()) mob.stopUsingItem();
        // When a hop starts the swing is skipped, and preferCriticalHop is not toggled. Later
        // calls fail to hop while airborne and wait below until falling, then land a critical and
        // toggle.
        if (preferCriticalHop && beginCriticalHop(level)) return;
        if (criticalHopTicks > 0 && !criticalConditions()) return;
        mob.swingForAttack(InteractionHand.MAIN_HAND);
        ItemStack weapon = mob.getMainHandItem();
        boolean critical = criticalConditions();
        var attackDamage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        // Adds 50% of the total attack damage for this one hit. finally removes it even if
        // doHurtTarget throws, so it never stays on the attribute.
        if (critical) attackDamage.addTransientModifier(new AttributeModifier(CRITICAL, 0.5D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        boolean landed;
        try {
            landed = mob.doHurtTarget(level, target);
        } finally {
            attackDamage.removeModifier(CRITICAL);
        }
        if (landed) {
            weapon.postHurtEnemy(target, mob);
            if (critical) {
                mob.playSound(SoundEvents.PLAYER_ATTACK_CRIT, 0.8F, 1.0F);
                Vec3 hit = target.getBoundingBox().getCenter();
                level.sendParticles(ParticleTypes.CRIT, hit.x, hit.y, hit.z, 8, 0.25D, 0.3D, 0.25D, 0.05D);
            }
        }
        preferCriticalHop = !preferCriticalHop;
        // Cooldown is 20 over attack speed, rounded up and kept within 5..40; speed 1.6 gives 13
        // ticks and speed 4 gives 5.
        attackDelay = Math.clamp((int) Math.ceil(20.0D / Math.max(0.5D,
                mob.getAttributeValue(Attributes.ATTACK_SPEED))), 5, 40);
    }

    /**
     * Drives one tick of combat and returns the point being moved toward, or null when there is no
     * target.
     */
    public Vec3 tick(ServerLevel level, LivingEntity target, boolean servedThisTick) {
        if (target == null) {
            boolean stoppedNonConsumableUse = mob.isUsingItem() && !mob.getUseItem().has(DataComponents.CONSUMABLE);
            idle();
            recoveryWait = 0;
            Supply recovery = mob.getHealth() < mob.getMaxHealth() * 0.75F ? supply(false) : null;
            boolean instantSplash = recovery != null && (recovery.hand == InteractionHand.OFF_HAND
                    ? mob.getOffhandItem() : hotbar.get(recovery.slot)).is(Items.SPLASH_POTION);
            // If this tick just cancelled a non-consumable use, nothing is consumed unless the
            // pick is an instant splash potion. Otherwise healing is tried first, then plain food.
            if ((!stoppedNonConsumableUse || instantSplash)
                    && !mob.isUsingItem() && !recover(level)) consume(level, nutrition());
            return null;
        }
        // Smoothed per-tick target motion, reset on teleport-sized jumps
        Vec3 targetCenter = target.getBoundingBox().getCenter();
        if (previousTargetCenter != null) {
            Vec3 step = targetCenter.subtract(previousTargetCenter);
            // Smoothed motion is 25% of the previous estimate plus 75% of this tick's step. A step
            // of 4 blocks or more (squared 16) resets it to zero.
            targetMotion = step.lengthSqr() < 16.0D ? targetMotion.scale(0.25D)
                    .add(step.scale(0.75D)) : Vec3.ZERO;
        }
        previousTargetCenter = targetCenter;
        aim(target);
        double distance = mob.distanceTo(target);
        int ranged = rangedSlot(level, target);
        // While eating or drinking, the clone only retreats and does not attack.
        if (mob.isUsingItem() && mob.getUseItem().has(DataComponents.CONSUMABLE)) {
            return tactics(target, distance, false, true, servedThisTick);
        }
        // Below 75% health, combat scoring is used so healing potions count; above it, preparation
        // scoring looks for buffs or food.
        Supply supply = mob.getHealth() < mob.getMaxHealth() * 0.75F ? supply(false) : supply(true);
        if (supply != null && recoveryDelay <= 0) {
            boolean recovering = mob.getHealth() < mob.getMaxHealth() * 0.75F;
            if (recovering) recoveryWait++;
            else recoveryWait = 0;
            // A not-yet-safe supply still triggers a retreat when health is low, and the clone
            // guards until it is safe. At healthy levels it keeps fighting instead.
            if (recovering || safeToConsume(target, distance, supply)) {
                Vec3 retreat = tactics(target, distance, false, true, servedThisTick);
                if (safeToConsume(target, distance, supply)) consume(level, supply);
                else shield(target, distance);
                return retreat;
            }
        } else {
            recoveryWait = 0;
        }
        // Ranged is only wanted beyond 4 blocks. tactics still backs off while under 5, so between
        // 4 and 5 the clone shoots while retreating.
        boolean wantsRanged = ranged >= 0 && distance > 4.0D;
        if (!wantsRanged && !mob.isUsingItem()) select(bestMelee(level, target));
        Vec3 navigationTarget = tactics(target, distance, wantsRanged, false, servedThisTick);
        // A running hop overrides movement so the jump stays vertical and sprinting does not
        // cancel the critical.
        if (criticalHopActive()) {
            mob.setSprinting(false);
            mob.getNavigation().stop();
            mob.getMoveControl().strafe(0.0F, 0.0F);
            navigationTarget = mob.position();
        }
        // Guarding takes the whole tick, so no attack is made while the shield is up.
        if (shield(target, distance)) return navigationTarget;
        if (wantsRanged && lineOfSight(target) && attackDelay == 0) ranged(level, target, ranged);
        else if (!wantsRanged) melee(level, target);
        return navigationTarget;
    }

    /**
     * The main hand is copied back first so the saved hotbar has current durability and counts.
     * Path state, target tracking, hop ticks and recoveryWait are not saved.
     */
    public void save(ValueOutput output) {
        hotbar.set(selected, mob.getMainHandItem());
        output.putInt("CloneSelected", selected);
        output.store("CloneHotbar", ItemStack.OPTIONAL_CODEC.listOf(), hotbar);
        output.putInt("CloneHealBudget", healingBudget);
        output.putInt("CloneHealClock", healClock);
        output.putInt("CloneAttackDelay", attackDelay);
        output.putInt("CloneShieldCooldown", shieldCooldown);
        output.putInt("CloneRecoveryDelay", recoveryDelay);
        output.putInt("CloneDecisionClock", decisionClock);
        output.putInt("CloneUseClock", useClock);
        output.putBoolean("CloneConsumingFood", consumingFood);
        output.putInt("CloneNutrition", consumedNutrition);
        output.putInt("CloneCriticalHopCooldown", criticalHopCooldown);
    }

    public void load(ValueInput input) {
        List<ItemStack> stored = input.read("CloneHotbar", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        // A missing list loads as empty; missing slots become EMPTY and entries past nine are
        // ignored.
        for (int i = 0; i < 9; i++) hotbar.set(i, i < stored.size() ? stored.get(i).copy() : ItemStack.EMPTY);
        selected = Math.clamp(input.getIntOr("CloneSelected", 0), 0, 8);
        // selected already equals the clamped value, so select only restores the main hand;
        // equipmentWait is then set to 1 to hold off the first swing.
        select(selected);
        healingBudget = Math.clamp(input.getIntOr("CloneHealBudget", 0), 0, 20);
        healClock = Math.clamp(input.getIntOr("CloneHealClock", 0), 0, 40);
        attackDelay = Math.clamp(input.getIntOr("CloneAttackDelay", 0), 0, 40);
        shieldCooldown = Math.clamp(input.getIntOr("CloneShieldCooldown", 0), 0, 1200);
        recoveryDelay = Math.clamp(input.getIntOr("CloneRecoveryDelay", 0), 0, 40);
        decisionClock = Math.max(0, input.getIntOr("CloneDecisionClock", 0));
        useClock = Math.clamp(input.getIntOr("CloneUseClock", 0), 0, 24);
        criticalHopCooldown = Math.clamp(input.getIntOr("CloneCriticalHopCooldown", 0), 0, 40);
        criticalHopTicks = 0;
        equipmentWait = 1;
        consumingFood = input.getBooleanOr("CloneConsumingFood", false);
        consumedNutrition = Math.clamp(input.getIntOr("CloneNutrition", 0), 0, 20);
    }

    public CompoundTag snapshot() {
        // Problems found while encoding are discarded, not reported.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                mob.registryAccess());
        save(output);
        return output.buildResult();
    }

    public void restore(CompoundTag brain) {
        // An empty tag means there is no saved state, so the clone's current main-hand item
        // becomes slot 0.
        if (brain.isEmpty()) legacyEquipment();
        else load(TagValueInput.create(ProblemReporter.DISCARDING,
                    mob.registryAccess(), brain));
    }
}
