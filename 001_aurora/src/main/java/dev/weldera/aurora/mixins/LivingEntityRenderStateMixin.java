/*
 * Adds extra per-entity values to the living-entity render state so later render code can read
 * them: blocking, local-player and hurt flags and a UUID. Each value is kept behind a getter and
 * setter pair of the BlockingState interface, and LivingEntityRendererMixin writes them when
 * vanilla fills the state.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.duck.BlockingState;

import java.util.UUID;

import net.minecraft.class_10042;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_10042.class)
public abstract class LivingEntityRenderStateMixin implements BlockingState {

	@Unique private boolean divine$blocking;
	@Unique private boolean divine$localPlayer;
	@Unique private boolean divine$hurt;
	/**
	 * Stays null until the state-update injection first writes it.
	 */
	@Unique private UUID aurora$uuid;

	@Override
	public boolean divine$isBlocking() {
		return divine$blocking;
	}
	@Override
	public void divine$setBlocking(boolean blocking) {
		this.divine$blocking = blocking;
	}
	@Override
	public boolean divine$isLocalPlayer() {
		return divine$localPlayer;
	}
	@Override
	public void divine$setLocalPlayer(boolean isLocalPlayer) {
		this.divine$localPlayer = isLocalPlayer;
	}

	@Override
	public UUID aurora$getUuid() {
		return aurora$uuid;
	}
	@Override
	public void aurora$setUuid(UUID uuid) {
		this.aurora$uuid = uuid;
	}

	@Override
	public boolean divine$isHurt() {
		return divine$hurt;
	}
	@Override
	public void divine$setHurt(boolean hurt) {
		this.divine$hurt = hurt;
	}
}
