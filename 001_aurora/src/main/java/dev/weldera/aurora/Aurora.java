/*
 * Sets up the client side of the mod in onInitializeClient: it loads config and accounts,
 * registers optimizers, keybinds, tick, HUD and world-render listeners, two client commands, a
 * screen hook and a resource-reload listener, then starts cosmetics fetches and preloads GUI
 * classes. After that, onEndTick runs each client tick. It opens screens on the tick a key goes
 * from up to down, drives the module, trail, mace and social ticks, and resets cosmetic and social
 * state once when field_1687 becomes null. The AFTER_INIT hook lays out the pause and title menu
 * buttons again each time one of those screens is set up, using translationKey to recognise
 * buttons. INSTANCE, mc and booted are static state set during initialization.
 */
package dev.weldera.aurora;

import dev.weldera.aurora.auth.Accounts;
import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.cosmetics.EmoteEngine;
import dev.weldera.aurora.cosmetics.Emotes;
import dev.weldera.aurora.cosmetics.MaceEffects;
import dev.weldera.aurora.cosmetics.VanillaCapes;
import dev.weldera.aurora.glass.GlassGpu;
import dev.weldera.aurora.gui.AdminCreatorScreen;
import dev.weldera.aurora.gui.AuroraScreen;
import dev.weldera.aurora.gui.CosmeticsScreen;
import dev.weldera.aurora.gui.HudEditorScreen;
import dev.weldera.aurora.gui.Mannequin;
import dev.weldera.aurora.gui.MenuIcons;
import dev.weldera.aurora.gui.SocialToast;
import dev.weldera.aurora.gui.ToggleDisplay;
import dev.weldera.aurora.gui.UpdatePrompt;
import dev.weldera.aurora.input.AuroraKeys;
import dev.weldera.aurora.module.ModuleManager;
import dev.weldera.aurora.module.modules.ScreenshotModule;
import dev.weldera.aurora.optimize.ConsumableOptimizer;
import dev.weldera.aurora.optimize.CrystalPrediction;
import dev.weldera.aurora.optimize.GhostAnchor;
import dev.weldera.aurora.optimize.MarlowProtocol;
import dev.weldera.aurora.render.AuroraSky;
import dev.weldera.aurora.render.HatRenderer;
import dev.weldera.aurora.render.HitboxRenderer;
import dev.weldera.aurora.render.KillEffectRenderer;
import dev.weldera.aurora.render.MarkerRenderer;
import dev.weldera.aurora.render.PetRenderer;
import dev.weldera.aurora.render.StarField;
import dev.weldera.aurora.render.TrailRenderer;
import dev.weldera.aurora.render.WingRenderer;
import dev.weldera.aurora.social.Social;
import dev.weldera.aurora.util.BenchShots;
import dev.weldera.aurora.util.CrashReports;
import dev.weldera.aurora.util.KeyUtil;
import dev.weldera.aurora.util.TotemPops;
import dev.weldera.aurora.util.Updater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11515;
import net.minecraft.class_2246;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_442;
import net.minecraft.class_7919;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client initializer. Boots the module system, registers events, commands and
 * keybinds, and restyles the pause and title menus.
 */
public final class Aurora implements ClientModInitializer {

	public static final String MOD_ID = "aurora";
	public static final Logger LOG = LoggerFactory.getLogger("Aurora");

	/**
	 * Set to this instance at the start of onInitializeClient and null before that.
	 */
	public static Aurora INSTANCE;
	/**
	 * Captured from class_310.method_1551() during initialization; the reload listener posts its
	 * work through it.
	 */
	public static class_310 mc;

	/** Set once {@link #onInitializeClient()} has finished. */
	public static boolean booted;

	/**
	 * Created in onInitializeClient before the tick and HUD listeners that call into it are
	 * registered.
	 */
	private ModuleManager moduleManager;
	private int openGuiKey = 345; // Right Control by default
	/**
	 * Key state from the previous tick; a press counts only on the tick the key goes from up to
	 * down, so holding the key does not open the screen again on every tick.
	 */
	private boolean openKeyWasDown;
	private boolean creatorKeyWasDown;
	public static final String COSMETICS_URL = "https://cosmetics.example";
	/**
	 * True while field_1687 was non-null on the last tick, so the leave-world cleanup runs once
	 * per leave instead of on every tick without a world.
	 */
	private boolean worldWasLoaded;

	private void onEndTick(class_310 client) {
		final int openCode = AuroraKeys.menuCode();
		// menuCode() gives -1 when no key is set, and the short-circuit means KeyUtil is never
		// asked about -1.
		boolean openKeyDown = openCode != -1 && KeyUtil.isKeyPressed(openCode);
		if (openKeyDown && !openKeyWasDown) {
			// With field_1755 null a fresh AuroraScreen is opened; if an AuroraScreen is already
			// up, method_25419 is called on it unless isCapturingInput() is true; any other screen
			// leaves the key without effect.
			if (client.field_1755 == null) {
				client.method_1507(new AuroraScreen());
			} else if (client.field_1755 instanceof AuroraScreen gui && !gui.isCapturingInput()) {
				gui.method_25419();
			}
		}
		// Stored after the check so the next tick compares against this tick's state.
		openKeyWasDown = openKeyDown;

		// Creator screen: opens on its key when no screen is up, for admins and creators only.
		final int creatorCode = AuroraKeys.codeOf(AuroraKeys.creator);
		boolean creatorKeyDown = creatorCode != -1 && KeyUtil.isKeyPressed(creatorCode);
		if (creatorKeyDown && !creatorKeyWasDown
				&& client.field_1755 == null
				&& (Cosmetics.isAdmin() || Cosmetics.isCreator())) {
			client.method_1507(new AdminCreatorScreen(null));
		}
		creatorKeyWasDown = creatorKeyDown;

		// These updates run every tick whether or not field_1687 is set; Social.tick is passed
		// false here.
		moduleManager.onTick();
		TrailRenderer.tick();
		MaceEffects.tick();
		Social.tick(false);

		// Clear per-server cosmetic state when the player leaves a world.
		if (client.field_1687 == null) {
			if (worldWasLoaded) {
				CosmeticsSync.reset();
				Social.clear();
				worldWasLoaded = false;
			}
		} else {
			worldWasLoaded = true;
			// CosmeticsSync.tick runs only while field_1687 is set.
			CosmeticsSync.tick();
		}
	}

	/** First translation key found in the text or, depth-first, its siblings. */
	private static String translationKey(class_2561 text) {
		// Null text yields null, and so does a tree with no translation key anywhere; callers
		// compare with the constant first, so a null key never matches.
		if (text == null) return null;
		if (text.method_10851() instanceof class_2588 t) {
			return t.method_11022();
		}
		// Siblings are searched in order and the first hit wins, so for a literal label with a
		// translated sibling, the sibling's key is returned.
		for (class_2561 sibling : text.method_10855()) {
			String k = translationKey(sibling);
			if (k != null) return k;
		}
		return null;
	}

	/** Pause-menu entries hidden by the restyled menu. */
	private static final Set<String> HIDDEN_PAUSE_KEYS = Set.of(
			"menu.returnToGame", "gui.advancements", "gui.stats", "menu.playerReporting",
			"menu.shareToLan", "menu.sendFeedback", "menu.reportBugs", "menu.feedback");

	/**
	 * Order matters here: INSTANCE and mc are set first, moduleManager exists before any listener
	 * that uses it, and booted is set only after every registration and startup call has returned.
	 */
	@Override
	public void onInitializeClient() {
		INSTANCE = this;
		BenchShots.installIfAsked();
		mc = class_310.method_1551();
		// Turn AWT headless mode off so AWT classes can be used in-game.
		if (Boolean.getBoolean("java.awt.headless")) {
			System.setProperty("java.awt.headless", "false");
		}
		// The built-in pack is registered only when the mod container is found, and NORMAL
		// activation leaves it for the user to enable.
		FabricLoader.getInstance().getModContainer(Aurora.MOD_ID).ifPresent(mod ->
				ResourceManagerHelper.registerBuiltinResourcePack(
						class_2960.method_60655(Aurora.MOD_ID, "aurora-old-lighting"), mod,
						class_2561.method_43470("Aurora: pre-1.21.9 lighting"),
						ResourcePackActivationType.NORMAL));
		moduleManager = new ModuleManager();
		ConfigManager.load();
		Accounts.load();

		MarlowProtocol.register();
		GhostAnchor.register();
		ConsumableOptimizer.register();
		CrystalPrediction.register();
		BlockRenderLayerMap.putBlock(class_2246.field_10343, class_11515.field_60926);

		AuroraKeys.register();

		// Listeners on the same event run in registration order, so onEndTick comes before Emotes,
		// EmoteEngine and the updater check on each tick.
		ClientTickEvents.END_CLIENT_TICK.register(this::onEndTick);
		ClientTickEvents.END_CLIENT_TICK.register(Emotes::tick);
		ClientTickEvents.END_CLIENT_TICK.register(c -> EmoteEngine.tick());
		ClientTickEvents.END_CLIENT_TICK.register((client) -> Updater.checkOnce());

		HudRenderCallback.EVENT.register((context, tickCounter) -> {
			moduleManager.onHudRender(context);
			ToggleDisplay.render(context);
			UpdatePrompt.render(context,
					class_310.method_1551().method_22683().method_4486());
			SocialToast.render(context);
		});

		// These renderers run in the order listed, starting with StarField and AuroraSky.
		WorldRenderEvents.AFTER_ENTITIES.register(StarField::onWorldRender);
		WorldRenderEvents.AFTER_ENTITIES.register(AuroraSky::onWorldRender);
		WorldRenderEvents.AFTER_ENTITIES.register(MarkerRenderer::onWorldRender);
		WorldRenderEvents.AFTER_ENTITIES.register(HitboxRenderer::onWorldRender);
		WorldRenderEvents.AFTER_ENTITIES.register(TrailRenderer::onWorldRender);
		WorldRenderEvents.AFTER_ENTITIES.register(KillEffectRenderer::onWorldRender);
		WorldRenderEvents.AFTER_ENTITIES.register(WingRenderer::onWorldRender);
		WorldRenderEvents.AFTER_ENTITIES.register(HatRenderer::onWorldRender);
		WorldRenderEvents.AFTER_ENTITIES.register(PetRenderer::onWorldRender);
		// Mannequin.endGuiPass runs at BEFORE_ENTITIES, ahead of every AFTER_ENTITIES renderer
		// above.
		WorldRenderEvents.BEFORE_ENTITIES.register(c -> Mannequin.endGuiPass());

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			dispatcher.register(ClientCommandManager.literal("showpops")
					.executes(ctx -> {
						class_310 mc = class_310.method_1551();
						Map<UUID, Integer> pops = TotemPops.all();
						// With method_1562() null or an empty map, the command sends a single
						// reply and still returns 1.
						if (mc.method_1562() == null || pops.isEmpty()) {
							ctx.getSource().sendFeedback(class_2561.method_43470("No totem pops recorded yet."));
							return 1;
						}
						ctx.getSource().sendFeedback(class_2561.method_43470("Totem pops:"));
						// Sorted by count, highest first: for counts 5 and 2 the comparator gives
						// 2 - 5 = -3, so 5 comes first.
						pops.entrySet().stream()
								.sorted((x, y) -> y.getValue() - x.getValue())
								.forEach(e -> {
									var entry = mc.method_1562().method_2871(e.getKey());
									// Players that method_2871 cannot find are shown by the first
									// 8 characters of their UUID string.
									String name = entry != null ? entry.method_2966().name() : e.getKey().toString().substring(0, 8);
									ctx.getSource().sendFeedback(class_2561.method_43470("  " + name + " \u2716 " + e.getValue()));
								});
						return 1;
					}));
		});

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			dispatcher.register(ClientCommandManager.literal("auroracopy")
					.executes(ctx -> {
						var shot = ScreenshotModule.get();
						// copyLastReason returns null on success and a reason otherwise; a missing
						// module goes through the same failure message.
						String why = shot == null ? "screenshot module unavailable" : shot.copyLastReason();
						ctx.getSource().sendFeedback(class_2561.method_43470(why == null
								? "Screenshot copied to clipboard."
								: "Couldn't copy: " + why));
						return 1;
					}));
		});

		// Reformat vanilla's pause and title menus. Pause buttons are matched by
		// translation key, so localized labels still work.
		ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
			// Each class_4185 button is either hidden (field_22764 cleared) or added to tray with
			// an icon index appended to icons, so the two lists stay the same length and in step
			// for MenuIcons.attach.
			if (screen instanceof class_433) {
				List<class_339> buttons = Screens.getButtons(screen);
				ArrayList<class_339> tray = new ArrayList<>();
				ArrayList<Integer> icons = new ArrayList<>();
				for (class_339 b : buttons) {
					if (!(b instanceof class_4185)) {
						b.field_22764 = false;
						continue;
					}
					String msg = b.method_25369().getString();
					String key = translationKey(b.method_25369());
					int icon;
					// Icon 0 marks menu.options and icon 1 the leave and quit keys; the added HUD
					// Editor and Cosmetics buttons use 3 and 4.
					if ("menu.options".equals(key)) icon = 0;
					else if ("menu.disconnect".equals(key) || "menu.returnToMenu".equals(key)
							|| "menu.quit".equals(key)) icon = 1;
					else if (key != null && HIDDEN_PAUSE_KEYS.contains(key)) {
						b.field_22764 = false;
						continue;
					} else icon = msg.isEmpty() ? -1 : 2; // -1 = no glyph at all
					// A button with a glyph has its label cleared and keeps the old text as a
					// tooltip; an unlabelled button keeps its empty label and gets the tooltip
					// Mods.
					if (icon != -1) b.method_25355(class_2561.method_43473());
					b.method_47400(class_7919.method_47407(class_2561.method_43470(msg.isEmpty() ? "Mods" : msg)));
					tray.add(b);
					icons.add(icon);
				}
				// Our own entry, centered above the icon row.
				buttons.add(class_4185.method_46430(
						class_2561.method_43470("Modules"), btn -> client.method_1507(new AuroraScreen()))
						.method_46434(w / 2 - 78, h / 2 - 30, 156, 26).method_46431());
				// Icon-only buttons; placed with the rest of the tray below.
				var cos = class_4185.method_46430(
						class_2561.method_43473(),
						btn -> client.method_1507(new CosmeticsScreen(screen)))
						.method_46434(0, 0, 20, 20).method_46431();
				cos.method_47400(class_7919.method_47407(
						class_2561.method_43470("Cosmetics")));
				// Added to buttons so the screen holds it, and to tray with icon 4 so the layout
				// loop below replaces its 0, 0 position.
				buttons.add(cos);
				tray.add(cos);
				icons.add(4);

				var hud = class_4185.method_46430(
						class_2561.method_43473(),
						btn -> client.method_1507(new HudEditorScreen(screen)))
						.method_46434(0, 0, 20, 20).method_46431();
				hud.method_47400(class_7919.method_47407(
						class_2561.method_43470("HUD Editor")));
				buttons.add(hud);
				tray.add(hud);
				icons.add(3);

				// One centered row of icon buttons; their labels live in tooltips.
				int bs = 20, gap = 6;
				// Row width is n buttons plus n-1 gaps: four buttons give 4*20 + 3*6 = 98, and
				// with w = 427 the row starts at (427 - 98) / 2 = 164.
				int total = tray.size() * bs + Math.max(0, tray.size() - 1) * gap;
				int bx = (w - total) / 2;
				// The Modules button spans h/2-30 to h/2-4, so this row starts 6 pixels below it.
				int by = h / 2 + 2;
				for (class_339 b : tray) {
					b.method_25358(bs);
					b.method_46421(bx);
					b.method_46419(by);
					bx += bs + gap;
				}
				MenuIcons.attach(screen, tray, icons);
			} else if (screen instanceof class_442) {
				List<class_339> buttons = Screens.getButtons(screen);
				class_339 options = null, quit = null;
				ArrayList<class_339> column = new ArrayList<>();
				for (class_339 b : buttons) {
					if (!(b instanceof class_4185)) {
						b.field_22764 = false;
						continue;
					}
					String msg = b.method_25369().getString();
					if (msg.contains("Copyright") || msg.contains("Mojang")) {
						b.field_22764 = false;
						continue;
					}
					if (b.method_25368() <= 24) { b.field_22764 = false; continue; }
					if (msg.contains("Realms")) { b.field_22764 = false; continue; }
					String key = translationKey(b.method_25369());
					// The label-prefix test catches Options and Quit buttons whose text carries no
					// translation key.
					if ("menu.options".equals(key) || msg.startsWith("Options")) options = b;
					else if ("menu.quit".equals(key) || msg.startsWith("Quit")) quit = b;
					else column.add(b);
				}
				// Ours, with the rest of the main column.
				var aurora = class_4185.method_46430(
						class_2561.method_43470("\u2726 Aurora"),
						btn -> client.method_1507(new AuroraScreen()))
						.method_46434(w / 2 - 100, 0, 200, 20).method_46431();
				buttons.add(aurora);
				// Aurora becomes the third column entry, or goes at the end when fewer than two
				// buttons remain.
				column.add(Math.min(2, column.size()), aurora);
				int bh = 20, gap = 5;
				// Entries sit 25 apart from h/2 - 42: four entries take h/2-42, -17, +8 and +33,
				// leaving y0 at h/2+58.
				int y0 = h / 2 - 42;
				for (class_339 b : column) {
					b.method_25358(200);
					b.method_46421(w / 2 - 100);
					b.method_46419(y0);
					y0 += bh + gap;
				}
				if (quit != null) {
					quit.method_25358(200);
					quit.method_46421(w / 2 - 100);
					// Quit sits 8 below the next free column slot, so with four entries it lands
					// at h/2+66.
					quit.method_46419(y0 + 8);
				}
				if (options != null) {
					// Options becomes a 20-wide, label-less icon at (8, 8), given icon 0 through
					// MenuIcons.
					options.method_25355(class_2561.method_43473());
					options.method_25358(20);
					options.method_46421(8);
					options.method_46419(8);
					MenuIcons.attach(screen,
							List.of(options), List.of(0));
				}
			}
		});

		CosmeticsSync.configure(COSMETICS_URL);
		CosmeticsSync.fetchCatalogue();
		CosmeticsSync.fetchReleases();
		CrashReports.scan();
		VanillaCapes.prefetch();
		// Runs before booted is set, so the static initialization of these GUI classes happens at
		// startup rather than on first use.
		preloadGuiClasses();

		// Rebuild the glass pass after every resource reload.
		ResourceManagerHelper
				.get(class_3264.field_14188)
				.registerReloadListener(new SimpleSynchronousResourceReloadListener() {
					@Override
					public class_2960 getFabricId() {
						return class_2960.method_60655(MOD_ID, "glass");
					}

					@Override
					public void method_14491(class_3300 manager) {
						// Hand the rebuild to the client thread.
						mc.execute(() -> LOG.info("Glass pass {}",
								GlassGpu.reload()
										? "ready" : "unavailable, using flat panels"));
					}
				});

		booted = true;
		// The count is the size of moduleManager.getModules() once every registration has
		// finished.
		LOG.info("Aurora initialized ({} modules)", moduleManager.getModules().size());
	}

	/** Loads and initializes the GUI classes up front, at startup. */
	private static void preloadGuiClasses() {
		// Nested classes use their binary names with $, the form Class.forName expects.
		String[] names = {
				"dev.weldera.aurora.gui.Gradients",
				"dev.weldera.aurora.gui.Round",
				"dev.weldera.aurora.gui.Glass",
				"dev.weldera.aurora.gui.GlassFallback",
				"dev.weldera.aurora.gui.Theme",
				"dev.weldera.aurora.gui.HudStyle",
				"dev.weldera.aurora.gui.MenuIcons",
				"dev.weldera.aurora.gui.ModuleIcon",
				"dev.weldera.aurora.gui.AuroraBackdrop",
				"dev.weldera.aurora.gui.AuroraScreen",
				"dev.weldera.aurora.gui.AuroraScreen$Rect",
				"dev.weldera.aurora.gui.HudEditorScreen",
				"dev.weldera.aurora.gui.HudEditorScreen$Rect",
		};
		ClassLoader cl = Aurora.class.getClassLoader();
		for (String n : names) {
			try {
				// With initialize set to true, static initializers run now; catching Throwable
				// also covers errors such as ExceptionInInitializerError, which are not
				// Exceptions.
				Class.forName(n, true, cl);
			} catch (Throwable t) {
				// Log and go on with the rest.
				LOG.warn("Could not preload {}", n, t);
			}
		}
	}

	/** The module manager, exposed for the GUI and configuration screen. */
	public ModuleManager getModuleManager() {
		return moduleManager;
	}

	public int getOpenGuiKey() {
		return openGuiKey;
	}

	public void setOpenGuiKey(int key) {
		this.openGuiKey = key;
	}
}
