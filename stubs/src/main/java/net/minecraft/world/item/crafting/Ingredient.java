// Stand-in for Minecraft's recipe ingredient: a list of items, or an item tag ("#namespace:path").
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Codec<Ingredient> CODEC = Codec.STRING.comapFlatMap(Ingredient::parse, Ingredient::id);

    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = List.copyOf(items);
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(java.util.Arrays.stream(items).map(ItemLike::asItem).toList(), null);
    }

    public static Ingredient of(List<Item> items) {
        return new Ingredient(items, null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    static DataResult<Ingredient> parse(String text) {
        if (text.startsWith("#")) return DataResult.success(of(TagKey.create(Registries.ITEM, Identifier.parse(text.substring(1)))));
        Item air = Items.AIR; // makes sure the vanilla items are registered before the lookup
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(text));
        return item == null ? DataResult.error(() -> "Unknown item: " + text) : DataResult.success(of(item));
    }

    /**
     * Writes only the first listed item, so an ingredient of several items comes back as just that
     * one after a codec or network round trip. Minecraft's ingredient codec also reads and writes
     * lists of items.
     */
    String id() {
        if (tag != null) return "#" + tag.location();
        return items.isEmpty() ? "minecraft:air" : BuiltInRegistries.ITEM.getKey(items.get(0)).toString();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return tag != null ? stack.is(tag) : items.contains(stack.getItem());
    }

    public List<Item> items() {
        return items;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient other && items.equals(other.items) && java.util.Objects.equals(tag, other.tag);
    }

    @Override
    public int hashCode() {
        return items.hashCode() * 31 + java.util.Objects.hashCode(tag);
    }
}
