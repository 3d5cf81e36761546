package dev.weldera.aurora.module;

import java.util.List;

/**
 * A module implements this when it renders additional, independently-movable
 * HUD elements besides its own.
 */
public interface ExtraHuds {
    /**
     * Each returned element persists under its own hudKey(), so their keys need to differ.
     */
    List<DraggableHud> extraHuds();
}
