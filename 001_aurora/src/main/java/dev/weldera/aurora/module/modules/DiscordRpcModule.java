/*
 * Publishes a rich-presence activity through DiscordIpc, with onTick allowing at most one attempt
 * per five seconds. Each attempt joins the details line, state line and start timestamp into a
 * payload, and skips sending while connected if it matches the last one. IPC sends, closes and
 * resets run on daemon threads so the tick never blocks on them.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.ActionSetting;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.rpc.DiscordIpc;

import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Rich presence: shows what the user is playing on Discord.
 */
public final class DiscordRpcModule extends Module {

    /** Discord application id. */
    private static final String APP_ID = "YOUR_DISCORD_APP_ID";
    /** Large image asset key. */
    private static final String IMAGE = "aurora";

    private final BooleanSetting showServer =
            new BooleanSetting("Show server", true);
    private final BooleanSetting showElapsed =
            new BooleanSetting("Show elapsed time", true);
    private final ActionSetting connection = new ActionSetting(
            "Connection", () -> trim(DiscordIpc.getStatus()), this::reconnect);

    private static final long INTERVAL_MS = 5000L;
    private long lastPush;
    private long startedAt;
    private String lastPayload = "";

    public DiscordRpcModule() {
        super("Discord RPC", "Show session on Discord", Category.MISC, true);
        // Seconds, not milliseconds, for the elapsed-time timestamp; onEnable resets it so the
        // clock restarts on each enable.
        startedAt = System.currentTimeMillis() / 1000L;
        addSettings(connection, showServer, showElapsed);
    }

    @Override
    public void onEnable() {
        startedAt = System.currentTimeMillis() / 1000L;
        pushNow();
    }

    @Override
    public void onDisable() {
        // Closing on a daemon thread keeps disable from blocking.
        Thread t = new Thread(DiscordIpc::close, "Aurora-DiscordRpc-close");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void onSettingsChanged() {
        pushNow();
    }

    @Override
    public void onTick() {
        long now = System.currentTimeMillis();
        if (now - lastPush < INTERVAL_MS) return;
        long start = showElapsed.getValue() ? startedAt : 0L;
        String details = detailsLine();
        String state = stateLine();
        String payload = details + "|" + state + "|" + start;
        // Skip the push outright if the connected account already shows this exact activity.
        if (DiscordIpc.isConnected() && payload.equals(lastPayload)) {
            // lastPush still advances here, so even the equality check only runs once per
            // interval.
            lastPush = now;
            return;
        }
        lastPush = now;
        lastPayload = payload;
        // details, state and start are effectively final locals captured by the lambda, so the
        // thread sends exactly what went into the payload.
        Thread t = new Thread(() -> DiscordIpc.update(APP_ID, details, state, IMAGE,
                "Aurora Client", start), "Aurora-DiscordRpc");
        t.setDaemon(true);
        t.start();
    }

    private void reconnect() {
        pushNow();
        // Close and reset the backoff off-thread.
        Thread t = new Thread(() -> { DiscordIpc.close(); DiscordIpc.resetBackoff(); },
                "Aurora-DiscordRpc-reconnect");
        t.setDaemon(true);
        t.start();
    }

    private void pushNow() {
        // Zero lastPush makes now - lastPush exceed INTERVAL_MS, and an empty lastPayload can
        // never equal a built payload, which always holds two '|', so the next tick sends.
        lastPush = 0;
        lastPayload = "";
    }

    private static String trim(String s) {
        if (s == null) return "";
        // Example: a 40-character status becomes its first 29 characters plus an ellipsis, 30 in
        // all; strings of 30 or fewer pass unchanged.
        return s.length() <= 30 ? s : s.substring(0, 29) + "…";
    }

    private String detailsLine() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 == null
                ? "In the menus"
                : "Playing as " + mc.field_1724.method_7334().name();
    }

    private String stateLine() {
        class_310 mc = class_310.method_1551();
        if (!showServer.getValue()) return "Aurora Client";
        if (mc.method_1542()) return "Singleplayer";
        class_642 info = mc.method_1558();
        return info != null && info.field_3761 != null ? "on " + info.field_3761 : "Multiplayer";
    }
}
