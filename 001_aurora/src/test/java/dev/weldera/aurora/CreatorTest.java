package dev.weldera.aurora;

import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.await;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.backend;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.signIn;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.Trails;
import dev.weldera.aurora.cosmetics.Wings;
import dev.weldera.aurora.gui.AdminCreatorScreen;
import dev.weldera.aurora.gui.ModelerScreen;
import dev.weldera.stubs.servers.LocalServers;

import org.junit.jupiter.api.Test;

/** A creator, on a machine without admin, publishes a trail from the creator form and wings from the modeler. */
class CreatorTest {
    // In a 1280x800 window (640x400 GUI) both screens are 592x352 at (24, 24). The kinds go down the rail
    // from (40, 70), Wing second; the form's rows are every 28 from y 70, their boxes from x 246 (the
    // modeler's from x 102); Testing starts the form's button row at (184, 324) (the modeler's at x 40),
    // Publish spans x 466 to 534.
    private static final String PUBLISH = "click 500 335";

    @Test
    void creatorPublishesAndANonCreatorIsRefused() throws Exception {
        GameHost.fresh();
        LocalServers servers = backend(GameHost.run(), "--creators", "Alex");
        try {
            signIn("Alex");
            await(Cosmetics::isCreator);
            GameHost.act("window 1280 800", "press F6", "tick", "release F6");
            assertInstanceOf(AdminCreatorScreen.class, GameHost.mc().field_1755);
            // A trail, live rather than for testing: it comes back in this creator's catalogue.
            GameHost.act("click 300 81", "type comet_x", "click 300 109", "type Comet X", "click 200 335", PUBLISH);
            await(() -> Trails.design("comet_x") != null);
            assertTrue(GameHost.act("screen").contains("text: comet_x is live for everyone\n"));

            GameHost.act("click 100 105");
            assertInstanceOf(ModelerScreen.class, GameHost.mc().field_1755);
            GameHost.act("click 150 81", "type moth", "click 150 109", "type Moth", "click 60 335", PUBLISH);
            await(() -> Wings.design("moth") != null);

            // Another player, no creator, on the same machine.
            signIn("Blake");
            GameHost.act(PUBLISH);
            await(() -> GameHost.act("screen").contains("text: Unlock admin on this machine first\n"));
        } finally {
            servers.stop();
        }
    }
}
