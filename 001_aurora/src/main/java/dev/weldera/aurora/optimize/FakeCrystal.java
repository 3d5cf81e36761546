package dev.weldera.aurora.optimize;

import net.minecraft.class_1511;
import net.minecraft.class_1937;

/**
 * Client-only stand-in end crystal, never sent to the server.
 */
public final class FakeCrystal extends class_1511 {
	// Negative ids stay clear of the ids the server hands out.
	private static int nextId = -1000;

	public FakeCrystal(class_1937 world, double x, double y, double z) {
		super(world, x, y, z);
		method_6839(false);
		field_5960 = true;
		method_5838(nextId--);
	}
}
