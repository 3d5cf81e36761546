// Stand-in for brigadier (not served by any registry here): only what Aurora calls.
package com.mojang.brigadier.context;

/** The source that ran a command and the line it typed. */
public class CommandContext<S> {
    private final S source;
    private final String input;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }
}
