package dev.weldera.aurora.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.OutsideHosts;
import dev.weldera.aurora.module.modules.DiscordRpcModule;
import dev.weldera.aurora.module.setting.ActionSetting;
import dev.weldera.stubs.discord.DiscordPeer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Rich presence through the module, first with no Discord running, then against the stand-in peer. */
class DiscordRpcTest {
    @Test
    void presenceReachesThePeerElseDiscordIsNotFound() throws Exception {
        // Surefire sets XDG_RUNTIME_DIR to target/, where both sides look first: no Discord of this machine answers.
        Path socket = Path.of(System.getenv("XDG_RUNTIME_DIR"), "discord-ipc-0");
        DiscordRpcModule rpc = new DiscordRpcModule();
        rpc.onTick();
        OutsideHosts.await(() -> DiscordIpc.getStatus().equals("Discord not found"));
        assertEquals("Discord not found", connection(rpc).getLabel());

        // The peer prints what it gets; its lines are kept beside the usual output.
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream(), true) {
            @Override public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                synchronized (seen) { seen.write(b, off, len); }
            }
        });
        Thread peer = new Thread(() -> {
            try {
                DiscordPeer.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "discord-peer");
        peer.setDaemon(true);
        peer.start();
        OutsideHosts.await(() -> Files.exists(socket));

        // The Connection action retries at once instead of after the 30 s back-off; the module pushes every 5 s.
        connection(rpc).run();
        OutsideHosts.await(() -> {
            rpc.onTick();
            return DiscordIpc.getStatus().equals("Connected") && seen.toString().contains("SET_ACTIVITY");
        });
        String log = seen.toString();
        assertTrue(log.contains("[discord] handshake, client id YOUR_DISCORD_APP_ID"), log);
        assertTrue(log.contains("\"details\":\"In the menus\",\"state\":\"Multiplayer\""), log);
        assertTrue(log.contains("\"large_image\":\"aurora\",\"large_text\":\"Aurora Client\""), log);
        System.setOut(console);
        DiscordIpc.close();
    }

    static ActionSetting connection(DiscordRpcModule rpc) {
        return (ActionSetting) rpc.getSettings().stream().filter(s -> s.getName().equals("Connection")).findFirst().orElseThrow();
    }
}
