/*
 * Intercepts the left mouse button on the client before other listeners see it, and decides
 * whether the click goes on to vanilla handling. Both listeners subscribe at HIGHEST priority with
 * receiveCanceled, so they still run after an earlier listener has cancelled the event. Each
 * listener calls dispatch. In dispatch, creative structure removal gets the first claim; otherwise
 * the results of the Hyuga air palm, Chidori and Kirin handlers are merged into one
 * DispatchResult. The listener then cancels the event and chooses whether the main hand swings.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.client.structures.CreativeStructureRemovalClientInteraction;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Hand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Single owner for mouse-1 jutsu consumption. Jutsu modules provide context-specific handlers; this router owns hook
 * priority and merges their results so one left click is either passed on, consumed, or consumed with a swing.
 */
@OnlyIn(Dist.CLIENT)
public final class M1JutsuClientInputRouter {
	private static final M1JutsuClientInputRouter INSTANCE = new M1JutsuClientInputRouter();

	private boolean registered;

	private M1JutsuClientInputRouter() {
	}

	public static void register() {
		INSTANCE.registerInternal();
	}

	private void registerInternal() {
		if (registered)
			return;
		MinecraftForge.EVENT_BUS.register(this);
		registered = true;
	}

	/**
	 * Only the press of GLFW_MOUSE_BUTTON_1 is handled. Releases and other buttons return at once,
	 * so a hold does not trigger a jutsu twice.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public void onRawMouseInput(InputEvent.RawMouseEvent event) {
		if (event == null)
			return;
		if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_1 || event.getAction() != GLFW.GLFW_PRESS)
			return;

		Minecraft minecraft = Minecraft.func_71410_x();
		DispatchResult result = dispatch(minecraft);
		if (!result.isConsumed())
			return;

		// Cancelling the raw event is what keeps the click from reaching vanilla. With ACTIVATED,
		// the swing is played by calling func_184609_a directly, because this event has no swing
		// flag.
		event.setCanceled(true);
		if (result.shouldSwing()) {
			minecraft.field_71439_g.func_184609_a(Hand.MAIN_HAND);
		}
	}

	/**
	 * Fallback path: also suppresses the normal attack click.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public void onClickInput(InputEvent.ClickInputEvent event) {
		if (event == null || !event.isAttack())
			return;
		DispatchResult result = dispatch(Minecraft.func_71410_x());
		if (!result.isConsumed())
			return;

		event.setCanceled(true);
		event.setSwingHand(result.shouldSwing());
	}

	/**
	 * The three jutsu handlers are all called, even after one has consumed the click. Each one can
	 * send its own packet or change its own state on the same click, so reordering or
	 * short-circuiting these calls changes behaviour.
	 */
	private static DispatchResult dispatch(Minecraft minecraft) {
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71462_r != null)
			return DispatchResult.PASS;

		// A true result here skips every jutsu handler and counts as ACTIVATED, so the hand
		// swings.
		if (CreativeStructureRemovalClientInteraction.handleCreativeAttack(minecraft))
			return DispatchResult.ACTIVATED;

		DispatchResult result = DispatchResult.PASS;
		result = result.merge(HyugaAirPalmClientInputHandler.handleM1(minecraft));
		result = result.merge(ChidoriClientInputHandler.handleM1(minecraft));
		result = result.merge(KirinClientInputHandler.handleM1(minecraft));
		return result;
	}

	/**
	 * Three outcomes: pass the click on, consume it silently, or consume it and swing.
	 */
	enum DispatchResult {
		PASS(false, false),
		CONSUMED(true, false),
		ACTIVATED(true, true);

		private final boolean consumed;
		private final boolean swing;

		DispatchResult(boolean consumed, boolean swing) {
			this.consumed = consumed;
			this.swing = swing;
		}

		boolean isConsumed() {
			return consumed;
		}

		boolean shouldSwing() {
			return swing;
		}

		/**
		 * PASS and null leave the current result as it is, and ACTIVATED beats everything. For
		 * example, PASS.merge(CONSUMED) is CONSUMED, and CONSUMED.merge(ACTIVATED) is ACTIVATED.
		 * The merge order of the handlers therefore never changes the final value.
		 */
		DispatchResult merge(DispatchResult other) {
			if (other == null || other == PASS)
				return this;
			if (this == ACTIVATED || other == ACTIVATED)
				return ACTIVATED;
			return CONSUMED;
		}
	}
}
