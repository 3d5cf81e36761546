// Stand-in for brigadier (not served by any registry here): only what Aurora calls.
package com.mojang.brigadier.exceptions;

/** A command line that does not parse: unknown or incomplete command. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return super.getMessage();
    }

    @Override
    public String getMessage() {
        return input == null ? getRawMessage() : getRawMessage() + " at position " + cursor + ": " + input;
    }
}
