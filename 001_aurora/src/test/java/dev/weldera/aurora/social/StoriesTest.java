package dev.weldera.aurora.social;

import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.await;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.backend;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.get;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.json;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.png;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.post;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.signIn;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.stubs.servers.LocalServers;
import net.minecraft.class_310;

/**
 * Stories and memories through Stories and Clips against the local cosmetics backend. Alex posts and keeps;
 * Blake, a friend, views through the same classes after switching the signed-in identity; Carol,
 * not a friend, asks over plain HTTP. In order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoriesTest {
    @TempDir static Path dir;
    static LocalServers servers;
    static final class_310 MC = class_310.method_1551();
    static final UUID ALEX = uuid("Alex"), BLAKE = uuid("Blake");
    static String carol;
    static Stories.Story picture, clip;

    @BeforeAll
    static void start() throws Exception {
        servers = backend(dir);
        carol = post("/cosmetics/auth", json("uuid", uuid("Carol").toString(), "name", "Carol")).get("token").getAsString();
        signIn("Blake");
        String blake = CosmeticsSync.token();
        as("Alex");
        post("/cosmetics/social/friend/request", json("token", CosmeticsSync.token(), "target", "Blake"));
        post("/cosmetics/social/friend/accept", json("token", blake, "target", "Alex"));
    }

    @AfterAll
    static void stop() {
        servers.stop();
    }

    @Test
    @Order(1)
    void storiesPostedViewedRecaptionedKeptAndDeleted() throws Exception {
        // A screenshot for friends, and a clip trimmed to its end (key frames at 0 s and 2.5 s) for everyone.
        Path shot = Files.write(dir.resolve("2030-01-01_12.00.00.png"), png());
        assertNull(done(d -> Stories.post(shot, "First light", "friends", 1, d)));
        Path mp4 = mp4(dir.resolve("clip.mp4"), 30);
        assertEquals(3.0, Clips.duration(mp4), 0.05);
        AtomicReference<Path> cut = new AtomicReference<>();
        Clips.remux(mp4, 2.6, 1.0, cut::set);
        await(() -> cut.get() != null);
        assertEquals(0.5, Clips.duration(cut.get()), 0.05);
        assertNull(done(d -> Stories.postClip(cut.get(), "Clip", "public", 0.0, 1.0, d)));
        assertTrue(Stories.rail().stream().anyMatch(t -> t.mine() && t.count() == 2));

        // Blake sees both on the rail, unseen; the picture and the clip's frames come down.
        as("Blake");
        pull(() -> Stories.rail().stream().anyMatch(t -> t.uuid().equals(ALEX) && t.unseen() == 2));
        open(ALEX);
        List<Stories.Story> seen = Stories.storiesOf(ALEX);
        assertEquals(List.of("First light", "Clip"), seen.stream().map(Stories.Story::caption).toList());
        picture = seen.get(0);
        clip = seen.get(1);
        assertTrue(Clips.isClip(clip.media()) && !Clips.isClip(picture.media()));
        await(() -> Stories.picture(picture.media()) != null);
        assertEquals(64, Stories.picture(picture.media()).width());
        assertNotNull(MC.method_1531().method_4619(Stories.picture(picture.media()).id()));
        try (Clips.Player player = new Clips.Player(clip.media())) {
            await(() -> player.frame() != null);
            assertEquals(64, player.frame().width());
        }
        Stories.markSeen(picture.id());
        Stories.markSeen(clip.id());
        pull(() -> Stories.rail().stream().anyMatch(t -> t.uuid().equals(ALEX) && t.unseen() == 0));
        // Only the author may change it.
        assertEquals("Not your story", done(d -> Stories.delete(ALEX, clip.id(), d)));

        // Carol is no friend: the public clip is all she gets, in her public grid.
        assertEquals(1, get("/cosmetics/social/story?author=" + ALEX, carol).getAsJsonArray("stories").size());
        assertEquals(1, get("/cosmetics/social/stories?scope=public", carol).getAsJsonArray("rail").get(0)
                .getAsJsonObject().get("count").getAsInt());

        // Alex sees the views, edits a caption, keeps the picture, then deletes it.
        as("Alex");
        open(ALEX);
        assertEquals(List.of(1, 1), Stories.storiesOf(ALEX).stream().map(Stories.Story::views).toList());
        assertNull(done(d -> Stories.recaption(ALEX, picture.id(), "Golden hour", d)));
        open(ALEX);
        assertEquals("Golden hour", Stories.storiesOf(ALEX).get(0).caption());
        Stories.saveMemory(picture.id(), null);
        await(() -> Stories.kept(picture.media()));
        assertNull(done(d -> Stories.delete(ALEX, picture.id(), d)));
        open(ALEX);
        assertEquals(List.of(clip.id()), Stories.storiesOf(ALEX).stream().map(Stories.Story::id).toList());
        assertEquals(200, status(picture.media()));
    }

    @Test
    @Order(2)
    void memoriesListedAndDeleted() throws Exception {
        Stories.saveMemory(clip.id(), null);
        await(() -> Stories.memories().size() == 2);
        List<Stories.Memory> kept = Stories.memories();
        assertEquals(List.of(clip.media(), picture.media()), kept.stream().map(Stories.Memory::media).toList());
        assertEquals("Golden hour", kept.get(1).caption());
        await(() -> Clips.thumbnail(clip.media()) != null);

        Stories.deleteMemory(kept.get(1).id(), null);
        await(() -> Stories.memories().size() == 1);
        // Neither a story nor a memory names the picture any more.
        assertEquals(404, status(picture.media()));
        Stories.pullMemories();
        await(() -> Stories.memories().size() == 1 && Stories.memories().get(0).media().equals(clip.media()));
    }

    @Test
    @Order(3)
    void captionsAndClipsHaveCaps() throws Exception {
        String long201 = "a".repeat(201);
        assertEquals("Captions are 200 characters at most", done(d -> Stories.recaption(ALEX, clip.id(), long201, d)));
        Path shot = Files.write(dir.resolve("big.png"), png());
        assertEquals("Captions are 200 characters at most", done(d -> Stories.post(shot, long201, "friends", 1, d)));
        // Over 256 MiB: refused before anything is sent (a sparse file, so nothing is written).
        Path big = dir.resolve("big.mp4");
        try (RandomAccessFile f = new RandomAccessFile(big.toFile(), "rw")) {
            f.setLength(256L * 1024 * 1024 + 1);
        }
        assertEquals("That clip is over 256MB", done(d -> Stories.postClip(big, "", "friends", 0, 1, d)));
        // Not an MP4 the service can cut.
        Path junk = Files.write(dir.resolve("junk.mp4"), new byte[64]);
        assertEquals("That is not an MP4 clip", done(d -> Stories.postClip(junk, "", "friends", 0, 1, d)));
    }

    // ── helpers ──

    /** Signs in as another player, dropping the last one's social state as an account switch does. */
    static void as(String name) {
        signIn(name);
        Social.clear();
    }

    /** Runs a story call and waits for its callback: null on success, else the reason shown. */
    static String done(Consumer<Consumer<String>> call) {
        AtomicReference<String> problem = new AtomicReference<>("pending");
        call.accept(problem::set);
        await(() -> !"pending".equals(problem.get()));
        return problem.get();
    }

    static void open(UUID author) {
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        Stories.open(author, () -> done.set(true));
        await(done::get);
    }

    /** Ticks the rail as the open social screen does (a pull every 200) until it shows what is wanted. */
    static void pull(java.util.function.BooleanSupplier wanted) {
        await(() -> {
            for (int i = 0; i < 200; i++) Stories.tick(true);
            return wanted.getAsBoolean();
        });
    }

    static int status(String media) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(CosmeticsSync.baseUrl() + media)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** An H.264 MP4 of the given frames at 10 per second, a colour sweep. */
    static Path mp4(Path file, int frames) throws Exception {
        AWTSequenceEncoder enc = AWTSequenceEncoder.createSequenceEncoder(file.toFile(), 10);
        for (int i = 0; i < frames; i++) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor(i / (float) frames, 0.8f, 0.9f));
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            enc.encodeImage(img);
        }
        enc.finish();
        return file;
    }
}
