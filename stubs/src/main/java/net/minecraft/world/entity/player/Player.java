// Stand-in for Minecraft's player: profile, abilities, inventory, food, cooldowns, menus and experience.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityDimensions;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

import java.util.OptionalInt;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int takeXpDelay;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private GameType gameMode = GameType.SURVIVAL;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    private static final EntityDimensions CROUCHING_DIMENSIONS = EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
    @Override public EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pose) {
        return pose == net.minecraft.world.entity.Pose.CROUCHING ? CROUCHING_DIMENSIONS : super.getDefaultDimensions(pose);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
            .add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_SPEED).add(Attributes.LUCK)
            .add(Attributes.BLOCK_INTERACTION_RANGE, 4.5).add(Attributes.ENTITY_INTERACTION_RANGE, 3.0).add(Attributes.BLOCK_BREAK_SPEED)
            .add(Attributes.SUBMERGED_MINING_SPEED).add(Attributes.SNEAKING_SPEED).add(Attributes.MINING_EFFICIENCY)
            .add(Attributes.SWEEPING_DAMAGE_RATIO);
    }

    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        output.putInt("XpLevel", experienceLevel);
        output.putInt("XpTotal", totalExperience);
        output.putFloat("XpP", experienceProgress);
        output.putInt("foodLevel", foodData.getFoodLevel());
        output.putFloat("foodSaturationLevel", foodData.getSaturationLevel());
        java.util.List<net.minecraft.nbt.CompoundTag> items = new java.util.ArrayList<>();
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            net.minecraft.nbt.CompoundTag item = (net.minecraft.nbt.CompoundTag) ItemStack.CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, stack).getOrThrow();
            item.putByte("Slot", (byte) slot);
            items.add(item);
        }
        output.store("Inventory", net.minecraft.nbt.CompoundTag.CODEC.listOf(), items);
    }
    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
        experienceLevel = input.getIntOr("XpLevel", 0);
        totalExperience = input.getIntOr("XpTotal", 0);
        experienceProgress = input.getFloatOr("XpP", 0.0F);
        foodData.setFoodLevel(input.getIntOr("foodLevel", 20));
        foodData.setSaturation(input.getFloatOr("foodSaturationLevel", 5.0F));
        for (net.minecraft.nbt.CompoundTag item : input.read("Inventory", net.minecraft.nbt.CompoundTag.CODEC.listOf()).orElse(java.util.List.of())) {
            int slot = item.getByteOr("Slot", (byte) 0) & 255;
            if (slot < Inventory.INVENTORY_SIZE) inventory.setItem(slot, ItemStack.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, item).result().orElse(ItemStack.EMPTY));
        }
    }

    // ---- identity ----
    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public String getScoreboardName() { return gameProfile.name(); }
    public net.minecraft.server.players.NameAndId nameAndId() { return new net.minecraft.server.players.NameAndId(gameProfile.id(), gameProfile.name()); }
    public boolean isLocalPlayer() { return false; }
    /** A player simulates its movement on the server too (its connection puts it back where its client last put it), and on its own client. */
    @Override public boolean canSimulateMovement() { return !level().isClientSide() || isLocalPlayer(); }

    // ---- game mode and abilities ----
    public @Nullable GameType gameMode() { return gameMode; }
    protected void setGameModeField(GameType gameMode) {
        this.gameMode = gameMode;
        abilities.instabuild = gameMode == GameType.CREATIVE;
        abilities.mayfly = gameMode == GameType.CREATIVE || gameMode == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.flying = gameMode == GameType.SPECTATOR || abilities.flying && abilities.mayfly;
        abilities.mayBuild = gameMode == GameType.SURVIVAL || gameMode == GameType.CREATIVE;
        onUpdateAbilities();
    }
    @Override public boolean isSpectator() { return gameMode() == GameType.SPECTATOR; }
    public boolean isCreative() { return gameMode() == GameType.CREATIVE; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean mayBuild() { return abilities.mayBuild; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}

    // ---- inventory and menus ----
    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack);
        else super.setItemSlot(slot, stack);
    }
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
    public @Nullable ItemEntity drop(ItemStack stack, boolean randomly) { return drop(stack, randomly, Prediction.SERVER_ONLY); }
    public @Nullable ItemEntity drop(ItemStack stack, boolean randomly, Prediction prediction) {
        if (stack.isEmpty()) return null;
        // The randomly flag is ignored and the item gets no throw motion and no thrower, unlike
        // Minecraft, which throws it forward or, when randomly is true, in a random direction.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }
    public boolean canDropItems() { return true; }
    private int containerCounter;
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    // ---- food and experience ----
    public FoodData getFoodData() { return foodData; }
    public boolean canEat(boolean canAlwaysEat) { return abilities.invulnerable || canAlwaysEat || foodData.needsFood(); }
    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(amount);
    }
    public void giveExperiencePoints(int points) {
        // Negative points can leave experienceProgress below zero with no level taken back, and no
        // score is added, while Minecraft lowers the level until progress is no longer negative.
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }
    /**
     * A level below zero is only clamped here, unlike Minecraft, which then also zeroes progress
     * and total experience and can play a level-up sound at every fifth level.
     */
    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }
    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    // ---- reach ----
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    public boolean isWithinEntityInteractionRange(Entity entity, double buffer) { return !entity.isRemoved() && isWithinEntityInteractionRange(entity.getBoundingBox(), buffer); }
    public boolean isWithinEntityInteractionRange(AABB box, double buffer) {
        double range = entityInteractionRange() + buffer;
        return box.distanceToSqr(getEyePosition()) < range * range;
    }
    public boolean isWithinBlockInteractionRange(BlockPos pos, double buffer) {
        double range = blockInteractionRange() + buffer;
        return new AABB(pos).distanceToSqr(getEyePosition()) < range * range;
    }

    // ---- combat ----
    public AttackRange getAttackRangeWith(ItemStack stack) { return AttackRange.DEFAULT; }
    /**
     * Always true here, while Minecraft refuses when both players are on a team that does not
     * allow friendly fire.
     */
    public boolean canHarmPlayer(Player other) { return true; }
    @Override public boolean isAlliedTo(Entity other) { return false; }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Mob damage is not scaled by difficulty here, unlike Minecraft, which makes it zero on
        // peaceful, half plus one (capped at the full amount) on easy and half again as much on
        // hard.
        if (abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurtServer(level, source, amount);
    }
    public void attack(Entity target) {
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        // Flat attribute damage only, with no attack-strength charge, critical hit, sweep,
        // knockback or enchantment bonus as in Minecraft.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurtOrSimulate(damageSources().playerAttack(this), damage)) setLastHurtMob(target);
        causeFoodExhaustion(0.1F);
    }
    public void displayClientMessage(Component message, boolean overlay) {}
    protected boolean wantsToStopRiding() { return isShiftKeyDown(); }
    public void startFallFlying() { setFallFlying(true); }
    public void stopFallFlying() { setFallFlying(false); }
    @Override public boolean isPushable() { return !abilities.flying && super.isPushable(); }

    // ---- ticking ----
    @Override public void tick() {
        super.tick();
        if (takeXpDelay > 0) takeXpDelay--;
        cooldowns.tick();
        if (this instanceof ServerPlayer server) foodData.tick(server);
        if (!isDeadOrDying()) updatePlayerPose();
    }
    /** Gliding, swimming, or crouching while sneak is held (or where standing does not fit), else standing. */
    protected void updatePlayerPose() {
        Pose pose = isFallFlying() ? Pose.FALL_FLYING : isSwimming() ? Pose.SWIMMING : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING;
        // Only standing is tested for room, and a crouch that does not fit either stays a crouch,
        // while Minecraft then falls back to swimming and also has sleeping and spin-attack poses.
        if (pose == Pose.STANDING && !isSpectator() && !isPassenger()
                && !level().noCollision(this, getDimensions(Pose.STANDING).makeBoundingBox(position()).deflate(1.0E-7))) pose = Pose.CROUCHING;
        setPose(pose);
    }
    /** Walks at its movement speed, then touches the entities within reach (item entities are picked up). */
    @Override public void aiStep() {
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.aiStep();
        inventory.tick();
        if (getHealth() > 0.0F && !isSpectator()) {
            // Removed entities and every nearby experience orb are touched here, while Minecraft
            // skips removed ones and touches one random orb per tick.
            for (Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) entity.playerTouch(this);
        }
    }
    @Override public void travel(Vec3 input) { super.travel(input); }
}
