// Stand-in for Minecraft's shaped crafting recipe (pattern rows, a key of symbols, a result).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    /**
     * Reads no show_notification field and runs no checks on the pattern. Minecraft's codec
     * rejects a key symbol that is unused or undefined, rows of uneven width and a pattern larger
     * than three by three, and it trims blank border rows and columns; this stub does none of
     * these.
     */
    public static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(ShapedRecipe::group),
            Codec.STRING.optionalFieldOf("category", "misc").forGetter(r -> r.category.getSerializedName()),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(r -> r.pattern),
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(r -> r.key),
            ItemStack.CODEC.fieldOf("result").forGetter(r -> r.result)
    ).apply(instance, (group, category, pattern, key, result) -> new ShapedRecipe(group, CraftingBookCategory.bySerializedName(category), pattern, key, result)));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = StreamCodec.of(ShapedRecipe::write, ShapedRecipe::read);

    private final String group;
    private final CraftingBookCategory category;
    private final List<String> pattern;
    private final Map<String, Ingredient> key;
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final ItemStack result;

    public ShapedRecipe(String group, CraftingBookCategory category, List<String> pattern, Map<String, Ingredient> key, ItemStack result) {
        this.group = group;
        this.category = category;
        this.pattern = List.copyOf(pattern);
        this.key = Map.copyOf(key);
        this.result = result;
        this.height = pattern.size();
        this.width = pattern.isEmpty() ? 0 : pattern.get(0).length();
        List<Optional<Ingredient>> list = new ArrayList<>();
        for (String row : pattern) {
            for (int x = 0; x < width; x++) {
                // Takes the first row's length as the width. A shorter row is padded with empty
                // cells and a longer row is cut off, where Minecraft rejects rows of uneven width.
                String symbol = x < row.length() ? String.valueOf(row.charAt(x)) : " ";
                list.add(Optional.ofNullable(key.get(symbol)));
            }
        }
        this.ingredients = List.copyOf(list);
    }

    private static void write(RegistryFriendlyByteBuf buffer, ShapedRecipe recipe) {
        buffer.writeUtf(recipe.group);
        buffer.writeEnum(recipe.category);
        buffer.writeVarInt(recipe.pattern.size());
        for (String row : recipe.pattern) buffer.writeUtf(row);
        buffer.writeVarInt(recipe.key.size());
        recipe.key.forEach((symbol, ingredient) -> {
            buffer.writeUtf(symbol);
            buffer.writeUtf(ingredient.id());
        });
        ItemStack.STREAM_CODEC.encode(buffer, recipe.result);
    }

    private static ShapedRecipe read(RegistryFriendlyByteBuf buffer) {
        String group = buffer.readUtf();
        CraftingBookCategory category = buffer.readEnum(CraftingBookCategory.class);
        List<String> pattern = new ArrayList<>();
        for (int i = buffer.readVarInt(); i > 0; i--) pattern.add(buffer.readUtf());
        Map<String, Ingredient> key = new LinkedHashMap<>();
        for (int i = buffer.readVarInt(); i > 0; i--) {
            String symbol = buffer.readUtf();
            key.put(symbol, Ingredient.parse(buffer.readUtf()).getOrThrow());
        }
        return new ShapedRecipe(group, category, pattern, key, ItemStack.STREAM_CODEC.decode(buffer));
    }

    @Override
    public RecipeSerializer<? extends ShapedRecipe> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<Optional<Ingredient>> getIngredients() {
        return ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> ingredient = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack stack = input.getItem(x, y);
                if (ingredient.isPresent() ? !ingredient.get().test(stack) : !stack.isEmpty()) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }
}
