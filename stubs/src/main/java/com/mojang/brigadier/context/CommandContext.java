// Stand-in for brigadier (not served by any registry here): only what Aurora calls.
package com.mojang.brigadier.context;

/** The source that ran a command. */
public class CommandContext<S> {
    private final S source;

    public CommandContext(S source, String input) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
