// Stand-in for Minecraft's part of a launch: the client on the stand-ins in a run folder, driven by host actions.
package dev.weldera.stubs.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11631;
import net.minecraft.class_11659;
import net.minecraft.class_11683;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3675;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_9799;

/** Usage: ExampleHost RUN_DIR, then host actions on standard input, one a line (see {@link #act}).
 *  Launches the mods ({@link ModLauncher}) and runs the client on the stand-ins.
 *  In a world each frame places the camera at the local player's eye (4 blocks behind it in third person) and
 *  fires the world-render listeners. {@code player NAME [block]} adds another player 3 blocks in front of the
 *  local one (or finds it), with a shield raised or lowered; {@code world} prints the vertices the last world
 *  pass drew, the view, and the players (blocking, animated); F3+B toggles the entity hitboxes, as in the game. */
public final class ExampleHost {
    private static final long TICK_NANOS = 50_000_000L;
    private static ExampleHost started;

    private final class_310 mc = class_310.method_1551();
    private final CommandDispatcher<FabricClientCommandSource> commands = ClientCommandManager.getActiveDispatcher();

    // What the last frames showed, so an action prints only what changed.
    private List<String> hudShown = List.of();
    private final java.util.ArrayDeque<Long> frameTimes = new java.util.ArrayDeque<>();
    private final List<String> hudChanges = new ArrayList<>();
    private String clipboard = "";
    private final Set<String> errors = new LinkedHashSet<>();
    private List<String> screenText = List.of();
    private int chatSeen;
    private double mouseX, mouseY;
    private long worldVertices;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: ExampleHost RUN_DIR");
            System.exit(2);
        }
        ExampleHost host = start(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; host.mc.running && (line = in.readLine()) != null; ) {
            System.out.print(host.act(line));
            System.out.flush();
        }
        // Threads the mods left behind do not keep a quit game alive.
        System.exit(0);
    }

    /** Launches the client once per JVM in the run folder (config/, mods/, screenshots/ under it). */
    public static synchronized ExampleHost start(Path run) throws Exception {
        if (started != null) throw new IllegalStateException("the client already runs in this JVM");
        // There is no GLFW window (handle 0): polls of it answer "released" instead of failing LWJGL's check.
        System.setProperty("org.lwjgl.util.NoChecks", "true");
        run = run.toAbsolutePath();
        for (String dir : List.of("config", "mods", "screenshots")) Files.createDirectories(run.resolve(dir));
        FabricLoader.getInstance().setGameDir(run);
        started = new ExampleHost();
        started.mc.field_1697 = run.toFile();
        started.mc.method_22683().resize(854, 480, 2);
        started.launch();
        return started;
    }

    private void launch() throws Exception {
        new ModLauncher().launch();
        // The game lists the mods' bindings with its own, and hands the mods the command dispatcher.
        class_315 options = mc.field_1690;
        List<class_304> all = new ArrayList<>(List.of(options.field_1839));
        all.addAll(KeyBindingHelper.registered());
        options.field_1839 = all.toArray(new class_304[0]);
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, null);
        List<String> names = new ArrayList<>();
        commands.getRoot().getChildren().forEach(n -> names.add("/" + n.getLiteral()));
        System.out.println("[host] " + KeyBindingHelper.registered().size() + " mod key bindings; client commands "
                + names + "; window 854x480 at GUI scale 2 in " + mc.field_1697);
    }

    /** Runs one host action and returns what it printed, then the new chat and HUD lines and any error. */
    public synchronized String act(String line) {
        StringBuilder out = new StringBuilder();
        // Blank lines and # comments do nothing.
        if (line.isBlank() || line.trim().startsWith("#")) return "";
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        class_437 before = mc.field_1755;
        try {
            switch (w[0]) {
                case "tick" -> tick(a.length > 0 ? Integer.parseInt(a[0]) : 1);
                case "press" -> {
                    class_3675.press(key(a[0]));
                    // F3+B, the game's debug key pair for entity hitboxes.
                    if (key(a[0]) == 66 && class_3675.method_15987(null, 292)) {
                        boolean on = !mc.field_61504.method_72772(class_11631.field_61581);
                        mc.field_61504.set(class_11631.field_61581, on);
                        out.append("hitboxes: ").append(on ? "shown" : "hidden").append('\n');
                    }
                }
                case "release" -> class_3675.release(key(a[0]));
                case "click" -> click(num(a, 0), num(a, 1), a.length > 2 ? Integer.parseInt(a[2]) : 0);
                case "drag" -> drag(num(a, 0), num(a, 1), num(a, 2), num(a, 3));
                case "scroll" -> { move(num(a, 0), num(a, 1)); screen().method_25401(mouseX, mouseY, 0, num(a, 2)); }
                case "type" -> arg.codePoints().forEach(c -> screen().method_25400(new class_11905(c, 0)));
                case "key" -> {
                    class_11908 k = new class_11908(key(a[0]), 0, 0);
                    screen().method_25404(k);
                    // The key may have closed the screen; its release goes to whatever is open then.
                    if (mc.field_1755 != null) mc.field_1755.method_16803(k);
                }
                case "command" -> command(arg, out);
                case "join" -> join(out);
                case "player" -> player(a, out);
                case "world" -> {
                    frame();
                    out.append("world: ").append(mc.field_1687 == null ? "none" : worldVertices + " vertices drawn, "
                            + (mc.field_1690.method_31044().method_31034() ? "first" : "third") + " person").append('\n');
                    if (mc.field_1687 != null) for (class_742 p : mc.field_1687.method_18456()) {
                        out.append(String.format(java.util.Locale.ROOT, "  player %s at %.1f %.1f %.1f%s%s%n", p.method_7334().name(),
                                p.method_23317(), p.method_23318(), p.method_23321(), p.method_6039() ? " blocking" : "",
                                PlayerAnimationAccess.getPlayerAnimManager(p).isActive() ? " animated" : ""));
                    }
                }
                case "leave" -> leave();
                case "pause" -> mc.method_1507(new class_433(true));
                case "title" -> mc.method_1507(new class_442());
                case "screen" -> {
                    frame();
                    out.append("screen: ").append(name(mc.field_1755)).append('\n');
                    for (String s : screenText) out.append("  text: ").append(s).append('\n');
                    if (mc.field_1755 != null) for (class_339 b : mc.field_1755.buttons()) widget(b, out);
                }
                case "hud" -> {
                    frame();
                    out.append("hud:").append(mc.field_1687 == null ? " (drawn in a world only)" : "").append('\n');
                    for (String s : hudShown) out.append("  ").append(s).append('\n');
                    hudChanges.clear();
                }
                case "window" -> {
                    mc.method_22683().resize(Integer.parseInt(a[0]), Integer.parseInt(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 2);
                    // The open screen is laid out again for the new size, as the game does.
                    if (mc.field_1755 != null) mc.field_1755.method_25410(mc.method_22683().method_4486(), mc.method_22683().method_4502());
                }
                case "reload" -> {
                    mc.method_1521();
                    out.append("reloaded\n");
                }
                case "quit" -> {
                    mc.method_1592();
                    out.append("bye\n");
                }
                default -> out.append("unknown action: ").append(w[0]).append('\n');
            }
            if (mc.running && !w[0].equals("screen") && !w[0].equals("hud") && !w[0].equals("world")) frame();
        } catch (Throwable t) {
            error(t);
        }
        if (mc.field_1755 != before) out.append("screen -> ").append(name(mc.field_1755)).append('\n');
        List<class_2561> chat = mc.field_1705.method_1743().messages();
        for (; chatSeen < chat.size(); chatSeen++) out.append("chat: ").append(chat.get(chatSeen).getString()).append('\n');
        // Each HUD frame that differs from the one before, e.g. a toast coming and going.
        int shown = 0;
        for (String s : hudChanges) if (shown++ < 8) out.append("hud frame: ").append(s).append('\n');
        if (shown > 8) out.append("hud frame: (").append(shown - 8).append(" more frames)\n");
        hudChanges.clear();
        if (!mc.field_1774.method_1460().equals(clipboard)) {
            clipboard = mc.field_1774.method_1460();
            out.append("clipboard: ").append(clipboard).append('\n');
        }
        for (String e : errors) out.append("error: ").append(e).append('\n');
        errors.clear();
        return out.toString();
    }

    public class_310 client() {
        return mc;
    }

    /** Client ticks, 50 ms each as in the game, with one frame drawn at the end of each. */
    private void tick(int n) throws InterruptedException {
        long next = System.nanoTime();
        for (int i = 0; i < n && mc.running; i++) {
            try {
                mc.runTasks();
                ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
                if (mc.field_1755 != null) mc.field_1755.method_25393();
                bindings();
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
            } catch (Throwable t) {
                error(t);
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            if (i < n - 1) frame();
        }
    }

    /** The game's own bindings: presses while a screen is open went to the screen, so they are dropped;
     *  in game the hotbar keys pick a slot. The mods' bindings are left for the mods. */
    private void bindings() {
        class_304[] hotbar = mc.field_1690.field_1852;
        for (class_304 kb : mc.field_1690.field_1839) {
            if (KeyBindingHelper.registered().contains(kb)) continue;
            while (kb.wasPressed()) {
                if (mc.field_1755 != null || mc.field_1724 == null) continue;
                for (int i = 0; i < hotbar.length; i++) if (hotbar[i] == kb) mc.field_1724.method_31548().select(i);
            }
        }
    }

    /** One frame: the work handed to the client thread, as the game runs it each frame, then the HUD (in a world)
     *  under the open screen. */
    private void frame() {
        mc.runTasks();
        mc.method_61966().set(1f, 0f);
        // The game's FPS: frames drawn in the last second.
        long now = System.nanoTime();
        frameTimes.addLast(now);
        while (now - frameTimes.peekFirst() > 1_000_000_000L) frameTimes.removeFirst();
        mc.currentFps = frameTimes.size();
        if (mc.field_1687 != null && mc.field_1724 != null) world();
        if (mc.field_1687 != null && mc.field_1724 != null) {
            class_332 ctx = new class_332(mc.method_22683().method_4486(), mc.method_22683().method_4502());
            try {
                HudRenderCallback.EVENT.invoker().onHudRender(ctx, mc.method_61966());
            } catch (Throwable t) {
                error(t);
            }
            if (!ctx.drawnStrings.equals(hudShown)) hudChanges.add(ctx.drawnStrings.isEmpty() ? "(nothing)" : String.join(" | ", ctx.drawnStrings));
            hudShown = ctx.drawnStrings;
        } else {
            hudShown = List.of();
        }
        class_437 screen = mc.field_1755;
        screenText = List.of();
        if (screen == null) return;
        class_332 ctx = new class_332(mc.method_22683().method_4486(), mc.method_22683().method_4502());
        try {
            screen.method_47413(ctx, (int) mouseX, (int) mouseY, 1f);
        } catch (Throwable t) {
            error(t);
        }
        screenText = ctx.drawnStrings;
    }

    /** Draws the world's part the mods add: the camera placed, then each world-render listener on its own. */
    private void world() {
        class_746 p = mc.field_1724;
        class_243 eye = p.method_5836(1f);
        if (!mc.field_1690.method_31044().method_31034()) eye = eye.method_1020(p.method_5828(1f).method_1021(4.0));
        mc.field_1773.method_19418().set(eye, p.method_36454(), p.method_36455());
        class_4587 matrices = new class_4587();
        WorldRenderContext ctx = new WorldRenderContext() {
            @Override public class_4587 matrices() { return matrices; }
            @Override public class_11659 commandQueue() { return QUEUE; }
        };
        long before = class_4597.class_4598.drawn();
        for (WorldRenderEvents.BeforeEntities l : WorldRenderEvents.BEFORE_ENTITIES.listeners()) {
            try { l.beforeEntities(ctx); } catch (Throwable t) { error(t); }
        }
        for (WorldRenderEvents.AfterEntities l : WorldRenderEvents.AFTER_ENTITIES.listeners()) {
            try { l.afterEntities(ctx); } catch (Throwable t) { error(t); }
        }
        worldVertices = class_4597.class_4598.drawn() - before;
    }

    /** The game's command queue, drawing custom geometry when it is submitted: there is no later draw here. */
    private static final class_11683 QUEUE = new class_11683() {
        @Override
        public void method_73483(class_4587 pose, class_1921 layer, class_11659.class_11660 renderer) {
            class_4597.class_4598 draw = class_4597.method_22991(new class_9799(256));
            renderer.render(pose.method_23760(), draw.method_73477(layer));
            draw.method_22993();
        }
    };

    /** Another player, with an offline UUID from the name, 3 blocks in front of the local one and facing it. */
    private void player(String[] a, StringBuilder out) {
        if (mc.field_1687 == null) throw new IllegalStateException("not in a world: join first");
        class_742 p = null;
        for (class_742 q : mc.field_1687.method_18456()) if (q.method_7334().name().equals(a[0])) p = q;
        if (p == null) {
            GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[0]).getBytes(StandardCharsets.UTF_8)), a[0]);
            p = new class_742(mc.field_1687, profile);
            class_746 self = mc.field_1724;
            double yaw = Math.toRadians(self.method_36454());
            p.method_5808(self.method_23317() - Math.sin(yaw) * 3, self.method_23318(), self.method_23321() + Math.cos(yaw) * 3,
                    self.method_36454() + 180f, 0f);
            mc.field_1687.method_53875(p);
            mc.networkHandler.addPlayer(new class_640(profile));
            out.append("added ").append(a[0]).append(String.format(java.util.Locale.ROOT, " at %.1f %.1f %.1f%n",
                    p.method_23317(), p.method_23318(), p.method_23321()));
        }
        p.setBlocking(a.length > 1 && a[1].equals("block"));
    }

    private void click(double x, double y, int button) {
        move(x, y);
        class_11909 c = new class_11909(x, y, new class_11910(button, 0));
        screen().method_25402(c, false);
        // The click may have closed the screen.
        if (mc.field_1755 != null) mc.field_1755.method_25406(c);
    }

    private void drag(double x1, double y1, double x2, double y2) {
        move(x1, y1);
        class_11909 down = new class_11909(x1, y1, new class_11910(0, 0));
        screen().method_25402(down, false);
        int steps = 8;
        for (int i = 1; i <= steps && mc.field_1755 != null; i++) {
            double x = x1 + (x2 - x1) * i / steps, y = y1 + (y2 - y1) * i / steps;
            double dx = x - mouseX, dy = y - mouseY;
            move(x, y);
            mc.field_1755.method_25403(new class_11909(x, y, new class_11910(0, 0)), dx, dy);
        }
        if (mc.field_1755 != null) mc.field_1755.method_25406(new class_11909(x2, y2, new class_11910(0, 0)));
    }

    /** Mouse position in GUI units; the stand-in mouse keeps window pixels. */
    private void move(double x, double y) {
        mouseX = x;
        mouseY = y;
        int scale = mc.method_22683().method_4495();
        mc.field_1729.setPosition(x * scale, y * scale);
    }

    /** A client command, as typed after the slash; the game sends a command the client does not know to the server. */
    private void command(String text, StringBuilder out) {
        String line = text.startsWith("/") ? text.substring(1) : text;
        try {
            commands.execute(line, new FabricClientCommandSource(mc));
        } catch (CommandSyntaxException e) {
            if (mc.method_1562() != null && commands.getRoot().getChild(line.split(" ")[0]) == null) {
                mc.method_1562().method_45730(line);
                out.append("sent to the server: /").append(line).append('\n');
            } else {
                mc.field_1705.method_1743().method_1812(class_2561.method_43470(e.getMessage()));
            }
        }
    }

    /** A stand-in world with the local player (the session's profile) on a connection that lists them. */
    private void join(StringBuilder out) {
        if (mc.field_1687 != null) leave();
        GameProfile profile = new GameProfile(mc.method_1548().method_44717(), mc.method_1548().method_1676());
        class_638 world = new class_638();
        class_746 player = new class_746(world, profile);
        world.method_53875(player);
        class_634 handler = new class_634();
        handler.addPlayer(new class_640(profile));
        mc.field_1687 = world;
        mc.field_1724 = player;
        mc.networkHandler = handler;
        mc.method_1507(null);
        // What the mods send on joining goes to the server, as their other payloads do.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking::send, mc);
        out.append("joined as ").append(profile.name()).append('\n');
    }

    /** Leaves the world for the title screen, as the game does on disconnect. */
    private void leave() {
        if (mc.networkHandler != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.networkHandler, mc);
        mc.method_76795(new class_442(), false);
    }

    private class_437 screen() {
        if (mc.field_1755 == null) throw new IllegalStateException("no screen is open");
        return mc.field_1755;
    }

    private static void widget(class_339 b, StringBuilder out) {
        if (!b.field_22764) return;
        String label = b.method_25369() == null ? "" : b.method_25369().getString();
        out.append("  widget ").append(b.method_46426()).append(',').append(b.method_46427()).append(' ')
                .append(b.method_25368()).append('x').append(b.method_25364()).append(" \"").append(label).append('"');
        if (b.tooltip() != null) out.append(" tooltip \"").append(b.tooltip().message().getString()).append('"');
        out.append('\n');
    }

    private static String name(class_437 screen) {
        return screen == null ? "none" : screen.getClass().getName().replaceFirst("^.*\\.", "");
    }

    private static double num(String[] a, int i) {
        return Double.parseDouble(a[i]);
    }

    /** A GLFW key code, given as a number or a GLFW name such as RIGHT_CONTROL or F6. */
    private static int key(String s) throws ReflectiveOperationException {
        if (s.matches("-?\\d+")) return Integer.parseInt(s);
        return Class.forName("org.lwjgl.glfw.GLFW").getField("GLFW_KEY_" + s.toUpperCase()).getInt(null);
    }

    /** An error with the first frames that tell where it came from. */
    private void error(Throwable t) {
        StringBuilder s = new StringBuilder(t.toString());
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; i < Math.min(3, st.length); i++) s.append("\n    at ").append(st[i]);
        errors.add(s.toString());
    }
}
