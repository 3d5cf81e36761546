package dev.weldera.aurora.module;

/**
 * Anything that renders a movable HUD element implements this so the {@link
 * dev.weldera.aurora.gui.HudEditorScreen} can drag it, scale it, and reset it.
 * Modules get sensible defaults (independently scalable); other elements
 * implement just {@code getHudX/Y} + {@code setHudPos} and override what they need.
 */
public interface DraggableHud {
    /**
     * Anchor X — the element is positioned around this point and scales about it.
     */
    int getHudX();

    int getHudY();

    void setHudPos(int x, int y);

    /**
     * The {x, y, w, h} box of the element as last drawn.
     */
    int[] getLastBounds();

    /**
     * Scale multiplier (1.0 = native size).
     */
    default float getHudScale() {
        // Keyed by hudKey(), so elements that share a key also share one scale and one hidden
        // flag.
        return HudScales.get(hudKey());
    }

    default void setHudScale(float s) {
        HudScales.set(hudKey(), s);
    }

    /**
     * Resets this element to its spawn home, full size, and shown.
     */
    default void resetHudPos() {
        int[] h = HudScales.home(hudKey());
        // With no recorded home the position is left as it is, but scale and visibility are still
        // reset.
        if (h != null) setHudPos(h[0], h[1]);
        setHudScale(1f);
        setHudHidden(false);
    }

    /**
     * Whether this element is hidden (excluded from default, non-edit rendering).
     */
    default boolean hudHidden() {
        return HudScales.hidden(hudKey());
    }

    default void setHudHidden(boolean hidden) {
        HudScales.setHidden(hudKey(), hidden);
    }

    /**
     * Record this element's current position as its spawn home (call once at
     * spawn). Also what "reset" restores.
     */
    default void rememberHome() {
        // Only the first call per key is stored, so calling again after the element moves does not
        // change its home.
        HudScales.rememberHome(hudKey(), getHudX(), getHudY());
    }

    /**
     * Can be resized independently via the editor. False when the element
     * must not have its own scale applied to the matrix.
     */
    default boolean hudScalable() {
        return true;
    }

    /**
     * Drag/scale in GUI-scaled pixels.
     */
    default boolean hudInGuiSpace() {
        return false;
    }

    /**
     * Unique key used to persist this element's scale and hidden state.
     */
    default String hudKey() {
        // Simple class name, so two instances of one class collide; elements that can exist side
        // by side override this.
        return getClass().getSimpleName();
    }

    /**
     * True for HUDs that compute and apply their own scale internally. The
     * manager renders them straight through without a per-element scale.
     */
    default boolean scalesItself() {
        return false;
    }
}
