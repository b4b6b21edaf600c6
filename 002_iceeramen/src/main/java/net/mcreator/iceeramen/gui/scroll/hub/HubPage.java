package net.mcreator.iceeramen.gui.scroll.hub;

import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.minecraft.nbt.CompoundNBT;

/**
 * One content page in the scroll-hub menu. The hub ({@link ScrollHubScreen})
 * owns the frame; a page draws ONLY its own content area.
 *
 * A page that wants to hide itself overrides {@link #visible()}.
 */
public interface HubPage {
	/** Stable id used for deep links and page lookup. */
	String id();

	/** Label shown for the page in the section's navigation. */
	String label();

	/** A short line describing the page. Empty (the default) means no line. */
	default String tip() {
		return "";
	}

	/** Whether this page is shown in the active section's sub-nav. */
	default boolean visible() {
		return true;
	}

	/** Badge count for the page (0 renders no pill). */
	default int badge() {
		return 0;
	}

	/** Called when this page becomes the active page. */
	default void onShow(ScrollHubScreen hub) {
	}

	/** Per-frame client tick; keep cheap. */
	default void tick(ScrollHubScreen hub) {
	}

	/** Draws the content area. */
	void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h);

	/** @return true if the page consumed ESC/back; false lets the hub handle it. */
	default boolean back(ScrollHubScreen hub) {
		// The default never swallows ESC, so pages without inner navigation leave back handling to
		// the hub.
		return false;
	}

	/** true means the page draws its own key hints via {@link #renderHints};
	 * false keeps the hub's default hints. */
	default boolean customHints() {
		// A page returning true should also override renderHints, since the default draws nothing.
		return false;
	}

	/** Draws this page's own hint strip (only when customHints() is true). */
	default void renderHints(ScrollUi ui, ScrollHubScreen hub, int x0, int y, int w) {
	}

	/** Accepts a server-pushed reveal into this page. Returns whether it was
	 * accepted; false (the default) leaves the reveal to the caller. */
	default boolean acceptReveal(ScrollHubScreen hub, CompoundNBT reveal) {
		// Pages opt in by overriding. The default declines every reveal.
		return false;
	}
}
