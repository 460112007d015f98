// Stand-in for Minecraft's item argument: reads an item id (no components) from the item registry.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ItemArgument implements ArgumentType<ItemInput> {
    /**
     * Ignores the context and looks ids up in the built-in registry, unlike the game, which uses
     * the context.
     */
    public static ItemArgument item(CommandBuildContext context) { return new ItemArgument(); }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.readUnquotedString();
        Identifier id = Identifier.tryParse(text);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) throw new CommandSyntaxException("Unknown item '" + text + "'");
        return new ItemInput(BuiltInRegistries.ITEM.wrapAsHolder(BuiltInRegistries.ITEM.getValue(id)));
    }

    public static <S> ItemInput getItem(CommandContext<S> context, String name) { return context.getArgument(name, ItemInput.class); }
}
