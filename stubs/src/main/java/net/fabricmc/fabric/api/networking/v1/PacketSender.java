// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_8710;

/** Sends payloads to the other side of a connection; the host supplies it. */
@FunctionalInterface
public interface PacketSender {
    void sendPacket(class_8710 payload);
}
