package dev.weldera.aurora.optimize;

import dev.weldera.aurora.module.modules.OptimizersModule;

import java.util.Locale;

import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_642;

/** Elytra optimizations. */
public final class ElytraOptimizer {
	private ElytraOptimizer() {
	}

	/** Domains on which gliding is left to the server. */
	private static final String[] SERVER_GLIDE_DOMAINS = {
			"cpvp.gg"
	};

	private static boolean serverFliesYou() {
		class_642 entry = class_310.method_1551().method_1558();
		if (entry == null || entry.field_3761 == null) {
			return false;
		}
		String host = entry.field_3761.toLowerCase(Locale.ROOT);
		// The port is cut off at the first colon before the host is compared.
		int port = host.indexOf(':');
		if (port >= 0) {
			host = host.substring(0, port);
		}
		for (String domain : SERVER_GLIDE_DOMAINS) {
			// The host matches "cpvp.gg" or any of its subdomains, but not a name like "xcpvp.gg".
			if (host.equals(domain) || host.endsWith("." + domain)) {
				return true;
			}
		}
		return false;
	}

	/** Should the player stop gliding? Only when the module is on, the server isn't listed, and no elytra is worn. */
	public static boolean stopGliding(class_1657 player) {
		OptimizersModule mod = OptimizersModule.get();
		if (mod == null || !mod.elytra() || serverFliesYou()) {
			return false;
		}
		// A null player never stops gliding.
		return player != null && player.method_6128()
				&& !player.method_6118(class_1304.field_6174).method_31574(class_1802.field_8833);
	}
}
