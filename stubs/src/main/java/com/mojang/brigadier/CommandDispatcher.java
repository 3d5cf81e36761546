// Stand-in for brigadier (not served by any registry here): only what Aurora calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

/** Literal command trees; a command line is words separated by spaces. */
public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return root.getChild(command.getLiteral());
    }

    public LiteralCommandNode<S> getRoot() {
        return root;
    }

    /** Runs the command the words name; an unknown word or a node without a command throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        LiteralCommandNode<S> node = root;
        int cursor = 0;
        for (String word : line.trim().split(" +")) {
            LiteralCommandNode<S> next = word.isEmpty() ? null : node.getChild(word);
            if (next == null) {
                String message = node == root ? "Unknown command" : "Incorrect argument for command";
                throw new CommandSyntaxException(message, line, Math.max(0, line.indexOf(word, cursor)));
            }
            cursor = line.indexOf(word, cursor) + word.length();
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", line, line.length());
        }
        return node.getCommand().run(new CommandContext<>(source, line));
    }
}
