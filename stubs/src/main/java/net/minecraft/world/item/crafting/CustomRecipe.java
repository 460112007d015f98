// Stand-in for Minecraft's code-defined crafting recipe.
package net.minecraft.world.item.crafting;

public abstract class CustomRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;

    public CustomRecipe() {
        this(CraftingBookCategory.MISC);
    }

    public CustomRecipe(CraftingBookCategory category) {
        this.category = category;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    @Override
    public abstract RecipeSerializer<? extends CustomRecipe> getSerializer();
}
