// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// The "connecting" screen. No game server answers here, so it only shows where it is connecting;
// closing it goes back to the screen it came from.
public class class_412 extends class_437 {
    private final class_437 parent;
    private final String address;

    private class_412(class_437 parent, String address) {
        super(class_2561.method_48322("connect.connecting", "Connecting to the server..."));
        this.parent = parent;
        this.address = address;
    }

    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info,
            boolean quickPlay, Object cookies) {
        client.method_1507(new class_412(parent, info.field_3761));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        ctx.method_25300(field_22793, field_22785.getString(), field_22789 / 2, field_22790 / 2 - 20, 0xFFFFFFFF);
        ctx.method_25300(field_22793, address, field_22789 / 2, field_22790 / 2, 0xFFA0A0A0);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
