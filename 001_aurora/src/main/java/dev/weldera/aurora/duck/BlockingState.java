/*
 * Declares getter and setter pairs for blocking, local-player and hurt flags and a UUID, with no
 * logic.
 */
package dev.weldera.aurora.duck;

import java.util.UUID;

public interface BlockingState {
  boolean divine$isBlocking();

  void divine$setBlocking(boolean v);

  UUID aurora$getUuid();

  void aurora$setUuid(UUID u);

  boolean divine$isLocalPlayer();

  void divine$setLocalPlayer(boolean v);

  boolean divine$isHurt();

  void divine$setHurt(boolean v);
}
