package dev.weldera.aurora.module;

/**
 * Marks a HUD as laid out in full native resolution, immune to the global
 * "HUD Font" scale.
 */
public interface UnscaledHud {
}
