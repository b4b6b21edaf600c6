package net.mcreator.iceeramen.gui.scroll.hub;

import net.mcreator.iceeramen.gui.scroll.RevealSink;
import net.mcreator.iceeramen.gui.scroll.hub.pages.LoadoutPage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client entry points that open or steer the scroll hub.
 */
@OnlyIn(Dist.CLIENT)
public final class HubRouter {
	private HubRouter() {
	}

	public static boolean isHub(Screen screen) {
		return screen instanceof ScrollHubScreen;
	}

	public static Screen hub() {
		return new ScrollHubScreen();
	}

	public static Screen profile() {
		return new ScrollHubScreen(HubSection.SHINOBI, "profile");
	}

	public static Screen missionBoard() {
		// The Missions-board, vault and store-return entry points chain instant(). The plain hub
		// and profile do not.
		return new ScrollHubScreen(HubSection.MISSIONS, "board").instant();
	}

	/** Re-points an already open hub at the Missions board; no-op for any
	 * other screen. */
	public static void focusMissionBoard(Screen screen) {
		// instanceof is false for null, so having no open screen is also a no-op.
		if (screen instanceof ScrollHubScreen) {
			((ScrollHubScreen) screen).open(HubSection.MISSIONS, "board");
		}
	}

	/** Opens the hub on the Treasury vault, remembering the product to return
	 * to. Returns false for a missing client or a blank product. */
	public static boolean openStoreReturn(Minecraft minecraft, String productId) {
		if (minecraft == null || productId == null || productId.isEmpty()) {
			return false;
		}
		// The return product is set before the screen is handed to the client.
		ScrollHubScreen hub = new ScrollHubScreen(HubSection.TREASURY, "vault").instant();
		hub.setReturnProduct(productId);
		minecraft.func_147108_a(hub);
		return true;
	}

	/** The hub opened directly on the Treasury vault. */
	public static Screen vault() {
		return new ScrollHubScreen(HubSection.TREASURY, "vault").instant();
	}

	/** The return product an open hub holds for the given reveal type. */
	public static String storeReturnProduct(Screen screen, String revealType) {
		// Non-hub screens get the empty string.
		return screen instanceof ScrollHubScreen
				? ((ScrollHubScreen) screen).storeReturnProductForRevealType(revealType)
				: "";
	}

	/** Clears the loadout page's pending state after the combat hotbar changed. */
	public static void handleCombatHotbarChanged() {
		// No screen, a non-hub screen, or no page with id "loadout" each make this a silent no-op.
		Screen screen = Minecraft.func_71410_x().field_71462_r;
		if (screen instanceof ScrollHubScreen) {
			// Found by id, so renaming the loadout page's id silently disables both handlers.
			HubPage page = ((ScrollHubScreen) screen).pageById("loadout");
			if (page instanceof LoadoutPage) {
				((LoadoutPage) page).clearPending();
			}
		}
	}

	/** Passes a combat slot mutation result to the loadout page. */
	public static void handleCombatSlotMutationResult(int slot, String requirementId, boolean accepted) {
		Screen screen = Minecraft.func_71410_x().field_71462_r;
		if (screen instanceof ScrollHubScreen) {
			HubPage page = ((ScrollHubScreen) screen).pageById("loadout");
			if (page instanceof LoadoutPage) {
				((LoadoutPage) page).resolve(slot, requirementId, accepted);
			}
		}
	}

	/**
	 * A null reveal returns false without touching the screen. The screen receives a copy, so the
	 * caller's tag is not changed by the screen.
	 */
	public static boolean offerReveal(CompoundNBT reveal) {
		Screen screen = Minecraft.func_71410_x().field_71462_r;
		// Only a reveal-capable screen gets the payload; false lets the caller
		// route it elsewhere.
		return reveal != null && screen instanceof RevealSink
				&& ((RevealSink) screen)
						.acceptReveal(reveal.func_74737_b());
	}
}
