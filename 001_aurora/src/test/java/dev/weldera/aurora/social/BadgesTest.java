/*
 * Tests badges against a local cosmetics backend started with an admin password: Alex signs in
 * through the client, and Blake uses a token fetched over HTTP for checks from another player's
 * side. The single test runs in order: it starts with an empty own list, unlocks admin, grants a
 * badge to oneself (status, toast and sound), hides and shows it, grants and revokes on Blake,
 * then checks what the service refuses. Badges keeps static state (mine, status, adminHeld), and
 * every change is awaited because the calls return before the backend answers.
 */
package dev.weldera.aurora.social;

import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.await;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.backend;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.get;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.json;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.post;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.signIn;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonElement;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.gui.SocialToast;
import dev.weldera.stubs.servers.LocalServers;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;

/** Badges against the local cosmetics backend: Alex is an unlocked admin; Blake speaks plain HTTP. */
class BadgesTest {
    /**
     * JUnit fills the shared temp directory that the backend uses for its files.
     */
    @TempDir static Path dir;
    static LocalServers servers;
    static final class_310 MC = class_310.method_1551();
    static final UUID ALEX = uuid("Alex"), BLAKE = uuid("Blake");
    static String blake;

    @BeforeAll
    static void start() throws Exception {
        // The admin password given here is the one unlockAdmin sends later.
        servers = backend(dir, "--admin-password", "pw");
        // Blake's token lets the test read Alex's badges as another player would, and send refused
        // requests as Blake.
        blake = post("/cosmetics/auth", json("uuid", BLAKE.toString(), "name", "Blake")).get("token").getAsString();
        signIn("Alex");
    }

    @AfterAll
    static void stop() {
        servers.stop();
    }

    @Test
    void badgesShownHiddenGrantedAndRevoked() throws Exception {
        // The first sight of one's own list is silent: nothing to compare with.
        await(() -> Badges.mine() != null);
        // The first fetch of one's own list has nothing to compare with, so it announces nothing.
        assertEquals(List.of(), Badges.mine());
        CosmeticsSync.unlockAdmin("pw");
        await(Cosmetics::isAdmin);

        // A grant to oneself: the list is fetched again and the new badge is announced.
        Badges.grant(ALEX.toString(), "beta", true);
        await(() -> Badges.mine() != null && Badges.mine().size() == 1);
        assertEquals("beta granted", Badges.status);
        // Runs the client's queued tasks before the toast and the sound are checked.
        MC.runTasks();
        // The slip cuts the line to its width.
        assertEquals(List.of("Badge unlocked", "Beta is now on you\u2026"), toasts());
        assertEquals(1, SocialTest.played(class_3417.field_14709));
        assertEquals(new Badges.Badge("beta", "Beta", "granted", false), Badges.mine().get(0));

        // Hidden: still on one's own list, gone for others; shown again for both.
        Badges.setHidden("beta", true);
        // A hidden badge drops out of the list Blake sees but stays on Alex's own list, with
        // hidden set.
        await(() -> badgesOf(ALEX).isEmpty());
        await(() -> Badges.mine().get(0).hidden());
        Badges.setHidden("beta", false);
        await(() -> badgesOf(ALEX).equals(List.of("beta")));
        await(() -> !Badges.mine().get(0).hidden());

        // To another player, named by undashed upper-case uuid; then revoked.
        String target = BLAKE.toString().replace("-", "").toUpperCase();
        Badges.grant(target, "tester", true);
        await(() -> Badges.adminHeld(target).equals(List.of("tester")));
        await(() -> List.of(new Badges.Badge("tester", "Tester", "granted", false)).equals(Badges.of(BLAKE)));
        assertEquals(List.of("tester"), badgesOf(BLAKE));
        Badges.grant(target, "tester", false);
        // adminKnows tells an empty list after revoking apart from a list that has not been loaded
        // yet.
        await(() -> Badges.adminHeld(target).isEmpty() && Badges.adminKnows(target));
        assertEquals(List.of(), badgesOf(BLAKE));

        // What the service refuses: a badge that is not grantable, another machine, a badge not held.
        Badges.grant(target, "veteran", true);
        // The service's HTTP status is copied into the status text.
        await(() -> "Badge failed (400)".equals(Badges.status));
        // A machine that does not match Blake's token gets 403, and hiding a badge Blake does not
        // hold gets 404.
        assertEquals(403, code("/cosmetics/admin/badge",
                "{\"token\":\"" + blake + "\",\"machine\":\"elsewhere\",\"target\":\"" + BLAKE + "\",\"badge\":\"beta\",\"grant\":true}"));
        assertEquals(404, code("/cosmetics/social/badges/hide", "{\"token\":\"" + blake + "\",\"badge\":\"beta\",\"hidden\":true}"));
    }

    static List<String> badgesOf(UUID who) {
        // The ids of who's badges as Blake sees them, through the social endpoint.
        return get("/cosmetics/social/badges?target=" + who, blake).getAsJsonArray("badges").asList().stream()
                .map(JsonElement::getAsJsonObject).map(b -> b.get("id").getAsString()).toList();
    }

    static List<String> toasts() {
        // Renders the toasts onto a 427 by 240 context and returns the strings that were drawn.
        class_332 ctx = new class_332(427, 240);
        SocialToast.render(ctx);
        return List.copyOf(ctx.drawnStrings);
    }

    /**
     * Posts the raw body, discards the reply and returns only the status code.
     */
    static int code(String path, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(CosmeticsSync.baseUrl() + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
