// Stand-in for Minecraft's recipe manager: the loaded recipes by id, looked up by type and input.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    /** Reads one recipe file's contents: its "type" names the serializer whose codec reads the rest. */
    public static <T> DataResult<Recipe<?>> decode(DynamicOps<T> ops, T input) {
        return Codec.STRING.fieldOf("type").decode(ops, input).flatMap(type -> {
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getValue(Identifier.parse(type));
            if (serializer == null) return DataResult.error(() -> "Unknown recipe serializer: " + type);
            return serializer.codec().decode(ops, input).map(recipe -> (Recipe<?>) recipe);
        });
    }

    public void add(RecipeHolder<?> holder) {
        recipes.put(holder.id(), holder);
    }

    public void replaceRecipes(Collection<RecipeHolder<?>> holders) {
        recipes.clear();
        holders.forEach(this::add);
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes.values();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.get(key));
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        // Tests every recipe of the type even when the input holds no items, unlike Minecraft,
        // which returns nothing for an empty input before testing any recipe.
        for (RecipeHolder<?> holder : recipes.values()) {
            Recipe<?> recipe = holder.value();
            if (recipe.getType() == type && ((T) recipe).matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        }
        return Optional.empty();
    }
}
