// Stand-in for Minecraft's item stack: item, count, damage and data components kept in a map.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Models an item stack as an item, a count and a map of component changes over the item's
 * defaults, but keeps enchantments in a separate field, unlike Minecraft, which stores them as the
 * enchantments component, so enchantments never pass through get, set, the codecs or components().
 */
public final class ItemStack implements ItemInstance {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    // The codecs carry the item id, count, damage and custom data (the parts a save of the stand-in keeps).
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            Codec.INT.optionalFieldOf("damage", 0).forGetter(ItemStack::getDamageValue),
            CompoundTag.CODEC.optionalFieldOf("custom_data").forGetter(stack -> Optional.ofNullable(stack.get(DataComponents.CUSTOM_DATA)).map(CustomData::copyTag))
    ).apply(instance, ItemStack::decoded));
    public static final Codec<ItemStack> OPTIONAL_CODEC = CODEC.xmap(stack -> stack.isEmpty() ? EMPTY : stack, stack -> stack);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::write, ItemStack::read);
    /**
     * Accepts and writes empty stacks just like the optional codec, unlike Minecraft's
     * STREAM_CODEC, which throws on an empty stack.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private static ItemStack decoded(String id, int count, int damage, Optional<CompoundTag> customData) {
        Item air = Items.AIR; // makes sure the vanilla items are registered before the lookup
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        // Air and non-positive counts decode to EMPTY here, whereas Minecraft's non-optional codec
        // rejects them.
        if (item == null || item == air || count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(item, count);
        if (damage > 0) stack.setDamageValue(damage);
        customData.ifPresent(tag -> stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)));
        return stack;
    }

    /**
     * Sends only damage and custom data after the id, unlike Minecraft, which sends the whole
     * component patch.
     */
    private static void write(RegistryFriendlyByteBuf buffer, ItemStack stack) {
        buffer.writeVarInt(stack.getCount());
        if (stack.isEmpty()) return;
        buffer.writeIdentifier(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        buffer.writeVarInt(stack.getDamageValue());
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        buffer.writeBoolean(data != null);
        if (data != null) buffer.writeNbt(data.copyTag());
    }

    private static ItemStack read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count <= 0) return EMPTY;
        Identifier id = buffer.readIdentifier();
        int damage = buffer.readVarInt();
        Optional<CompoundTag> data = buffer.readBoolean() ? Optional.of(buffer.readNbt()) : Optional.empty();
        return decoded(id.toString(), count, damage, data);
    }

    private final Item item;
    private int count;
    private ItemEnchantments enchantments = ItemEnchantments.EMPTY;
    // Components set or removed on this stack; an empty Optional marks a removed default.
    private final Map<DataComponentType<?>, Optional<Object>> patch = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    @Override
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    @Override
    public Holder<Item> typeHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public Holder<Item> getItemHolder() {
        return typeHolder();
    }

    @Override
    public int count() {
        return getCount();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return typeHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public boolean is(Predicate<Holder<Item>> predicate) {
        return predicate.test(typeHolder());
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this == EMPTY) return;
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof Player player && player.hasInfiniteMaterials())) shrink(amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, newCount);
        copy.enchantments = enchantments;
        copy.patch.putAll(patch);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack transmuteCopy(ItemLike newItem, int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(newItem, newCount);
        copy.patch.putAll(patch);
        copy.enchantments = enchantments;
        return copy;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, getItem().getDefaultMaxStackSize());
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    // Data components

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<Object> value = patch.get(type);
        if (value != null) return (T) value.orElse(null);
        return (T) item.defaultComponent(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        T previous = (T) get(type);
        if (value == null) return remove(type);
        patch.put(type, Optional.of(value));
        return previous;
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    public <T, U> T update(DataComponentType<T> type, T fallback, U argument, java.util.function.BiFunction<T, U, T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback), argument));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T previous = (T) get(type);
        if (item != null && item.defaultComponent(type) != null) patch.put(type, Optional.empty());
        else patch.remove(type);
        return previous;
    }

    /** The components set or removed on this stack relative to its item's defaults. */
    public Map<DataComponentType<?>, Optional<Object>> componentPatch() {
        return java.util.Collections.unmodifiableMap(patch);
    }

    public DataComponentPatch getComponentsPatch() {
        return new DataComponentPatch(patch);
    }

    public void applyComponents(DataComponentPatch changes) {
        changes.entries().forEach((type, value) -> patch.put(type, value.map(v -> (Object) v)));
    }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Reads only the attribute modifiers component; Minecraft also adds the modifiers granted
        // by the stack's enchantments.
        getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).forEach(slot, action);
    }

    public DamageSource getDamageSource(LivingEntity attacker) {
        return attacker instanceof Player player ? attacker.damageSources().playerAttack(player) : attacker.damageSources().mobAttack(attacker);
    }

    public void applyPatch(Map<DataComponentType<?>, Optional<Object>> changes) {
        patch.putAll(changes);
    }

    /** All components currently on this stack (defaults plus the stack's own). */
    public Map<DataComponentType<?>, Object> components() {
        Map<DataComponentType<?>, Object> all = new HashMap<>();
        if (!isEmpty()) all.putAll(item.defaultComponents());
        patch.forEach((type, value) -> {
            if (value.isPresent()) all.put(type, value.get());
            else all.remove(type);
        });
        return all;
    }

    // Damage

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage());
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage()));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isBroken() {
        return isDamageableItem() && getDamageValue() >= getMaxDamage();
    }

    public boolean nextDamageWillBreak() {
        return isDamageableItem() && getDamageValue() >= getMaxDamage() - 1;
    }

    public void hurtAndBreak(int amount, ServerLevel level, ServerPlayer player, Consumer<Item> onBreak) {
        // Minecraft reduces the damage through enchantments such as unbreaking and lets a negative
        // amount repair; here the raw amount is applied and amounts of zero or less do nothing.
        if (!isDamageableItem() || player != null && player.hasInfiniteMaterials() || amount <= 0) return;
        int next = getDamageValue() + amount;
        setDamageValue(next);
        if (next >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (entity.level() instanceof ServerLevel level) {
            // The slot is ignored and breaking runs no action, whereas Minecraft runs the entity's
            // equipped-item-broken handling for that slot.
            hurtAndBreak(amount, level, entity instanceof ServerPlayer p ? p : null, broken -> { });
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        hurtAndBreak(amount, entity, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    // Enchantments

    public ItemEnchantments getEnchantments() {
        return enchantments;
    }

    public void setEnchantments(ItemEnchantments enchantments) {
        this.enchantments = enchantments;
    }

    public boolean isEnchanted() {
        return !enchantments.isEmpty();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        if (this == EMPTY) return;
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(enchantments);
        mutable.upgrade(enchantment, level);
        enchantments = mutable.toImmutable();
    }

    public boolean hasFoil() {
        // Skips the glint override component that Minecraft checks before asking the item.
        return !isEmpty() && item.isFoil(this);
    }

    // Names

    public Component getCustomName() {
        return get(DataComponents.CUSTOM_NAME);
    }

    public Component getHoverName() {
        Component customName = getCustomName();
        if (customName != null) return customName;
        Component itemName = get(DataComponents.ITEM_NAME);
        if (itemName != null) return itemName;
        return getItem().getName(this);
    }

    public Component getItemName() {
        return getItem().getName(this);
    }

    public Component getDisplayName() {
        // Plain brackets around the hover name; Minecraft also colours it by rarity, italicises
        // custom names and adds an item hover event.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public Rarity getRarity() {
        // Takes the rarity from the item; Minecraft reads the stack's rarity component and, when
        // the stack is enchanted, raises common and uncommon to rare and rare to epic.
        return getItem().getRarity();
    }

    // Use

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public boolean releaseUsing(Level level, LivingEntity entity, int remaining) {
        return getItem().releaseUsing(this, level, entity, remaining);
    }

    public void onUseTick(Level level, LivingEntity entity, int remaining) {
        getItem().onUseTick(level, entity, this, remaining);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public ItemUseAnimation getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void inventoryTick(Level level, Entity entity, EquipmentSlot slot) {
        if (level instanceof ServerLevel server) getItem().inventoryTick(this, server, entity, slot);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public void hurtEnemy(LivingEntity target, LivingEntity attacker) {
        getItem().hurtEnemy(this, target, attacker);
    }

    public void postHurtEnemy(LivingEntity target, LivingEntity attacker) {
        getItem().postHurtEnemy(this, target, attacker);
    }

    public void onCraftedBy(Player player, int amount) {
        // The amount is ignored; Minecraft also awards the crafted-item statistic by that amount.
        getItem().onCraftedBy(this, player);
    }

    // Comparison

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return Objects.equals(a.enchantments, b.enchantments) && a.components().equals(b.components());
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.components().hashCode();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
