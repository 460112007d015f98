// Stand-in for Brigadier's dispatcher: holds the command tree, parses a line along it and runs the command reached.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader reader, S source) throws CommandSyntaxException {
        String input = reader.getString();
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor());
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            List<CommandNode<S>> candidates = new ArrayList<>();
            for (CommandNode<S> child : node.getChildren()) if (child instanceof LiteralCommandNode<S>) candidates.add(child);
            for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode<S>)) candidates.add(child);
            for (CommandNode<S> child : candidates) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                Map<String, Object> parsed = new LinkedHashMap<>(arguments);
                try {
                    child.parse(reader, parsed);
                } catch (CommandSyntaxException e) {
                    failure = e;
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    failure = new CommandSyntaxException("Expected whitespace at position " + reader.getCursor());
                    continue;
                }
                // The first child that parses is kept, and its siblings are not retried if later
                // words fail, while Brigadier's dispatcher parses every relevant child down the
                // tree and keeps the best result.
                arguments = parsed;
                next = child;
                break;
            }
            if (next == null) {
                reader.setCursor(start);
                throw failure != null ? failure : new CommandSyntaxException("Unknown or incomplete command at position " + start);
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }
}
