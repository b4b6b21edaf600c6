/*
 * Routes left mouse presses to the mod's technique handlers before the game acts on them. It
 * listens to both the raw mouse event and the attack click event at highest priority, and also
 * receives events that are already cancelled. dispatch returns a DispatchResult: any consumed
 * result cancels the event, and ACTIVATED also swings the main hand. Handlers are tried in a fixed
 * order, with merge combining their results.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.client.structures.CreativeStructureRemovalClientInteraction;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenController;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Hand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class M1JutsuClientInputRouter
{
	private static final M1JutsuClientInputRouter INSTANCE = new M1JutsuClientInputRouter();

	private boolean registered;

	private M1JutsuClientInputRouter()
	{
	}

	public static void register()
	{
		INSTANCE.registerInternal();
	}

	private void registerInternal()
	{
		if (registered) return;
		MinecraftForge.EVENT_BUS.register(this);
		registered = true;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public void onRawMouseInput(InputEvent.RawMouseEvent event)
	{
		// Only a left-button press counts, so releases and repeats pass through untouched.
		if (event == null
			|| event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT
			|| event.getAction() != GLFW.GLFW_PRESS) return;
		Minecraft minecraft = Minecraft.func_71410_x();
		DispatchResult result = dispatch(minecraft);
		if (!result.isConsumed()) return;
		event.setCanceled(true);
		// Cancelling the raw event also cancels any vanilla swing, so the swing is played here by
		// hand for ACTIVATED.
		if (result.shouldSwing()) minecraft.field_71439_g.func_184609_a(Hand.MAIN_HAND);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public void onClickInput(InputEvent.ClickInputEvent event)
	{
		if (event == null || !event.isAttack()) return;
		DispatchResult result = dispatch(Minecraft.func_71410_x());
		if (!result.isConsumed()) return;
		event.setCanceled(true);
		// The click event carries its own swing flag, so ACTIVATED swings and CONSUMED does not.
		event.setSwingHand(result.shouldSwing());
	}

	// Offers the left click to each technique handler in priority order.
	private static DispatchResult dispatch(Minecraft minecraft)
	{
		if (minecraft == null
			|| minecraft.field_71439_g == null
			|| minecraft.field_71441_e == null
			|| minecraft.field_71462_r != null)
		{
			return DispatchResult.PASS;
		}
		// Riding a mount or an active bomb swallows the click without a swing.
		if (AnimalMountInput.riding(minecraft))
		{
			return DispatchResult.CONSUMED;
		}
		if (TailedBeastFormClientInput.isBombPlaying())
		{
			return DispatchResult.CONSUMED;
		}
		if (CreativeStructureRemovalClientInteraction.handleCreativeAttack(minecraft))
		{
			return DispatchResult.ACTIVATED;
		}
		DispatchResult result = KirinClientInputHandler.handleM1(minecraft);
		// A Kirin activation wins at once. A CONSUMED result from a not-yet-ready dragon is kept
		// and merged with later results.
		if (result == DispatchResult.ACTIVATED)
		{
			return result;
		}
		if (RasenshurikenController.findHeld(minecraft.field_71439_g) != null)
		{
			// While a rasenshuriken is held, Rasengan's result is returned on its own and replaces
			// the Kirin result.
			return RasenganClientInputHandler.handleM1(minecraft);
		}
		result = result.merge(HyugaAirPalmClientInputHandler.handleM1(minecraft));
		result = result.merge(ChidoriClientInputHandler.handleM1(minecraft));
		result = result.merge(RasenganClientInputHandler.handleM1(minecraft));
		// Any consumed result from these three handlers stops the chain before melee handling.
		if (result.isConsumed())
		{
			return result;
		}
		// Tailed beast melee is tried only after no armed technique took the click.
		if (TailedBeastFormClientInput.handleMelee())
		{
			return DispatchResult.CONSUMED;
		}
		result = result.merge(FrogKumiteClientInputHandler.handleM1(minecraft));
		// Susanoo is asked only if the frog kumite result did not consume the click.
		if (!result.isConsumed())
		{
			result = result.merge(SusanooBasicAttackClientInputHandler.handleM1(minecraft));
		}
		return result;
	}

	public static boolean armedTechniqueOwnsM1(Minecraft minecraft)
	{
		// This is an ownership query with no side effects. It short-circuits in the order Kirin,
		// Rasengan, Chidori, then Hyuga.
		return KirinClientInputHandler.ownsM1(minecraft)
			|| RasenganClientInputHandler.ownsM1(minecraft)
			|| ChidoriClientInputHandler.ownsM1(minecraft)
			|| HyugaAirPalmClientInputHandler.ownsM1(minecraft);
	}

	/**
	 * PASS leaves the click alone, CONSUMED cancels it without a swing, and ACTIVATED cancels it
	 * and swings.
	 */
	enum DispatchResult
	{
		PASS(false, false),
		CONSUMED(true, false),
		ACTIVATED(true, true);

		private final boolean consumed;
		private final boolean swing;

		DispatchResult(boolean consumed, boolean swing)
		{
			this.consumed = consumed;
			this.swing = swing;
		}

		boolean isConsumed()
		{
			return consumed;
		}

		boolean shouldSwing()
		{
			return swing;
		}

		DispatchResult merge(DispatchResult other)
		{
			// A null or PASS argument is ignored, and ACTIVATED on either side wins. For example,
			// PASS.merge(CONSUMED) gives CONSUMED, and CONSUMED.merge(ACTIVATED) gives ACTIVATED.
			if (other == null || other == PASS) return this;
			if (this == ACTIVATED || other == ACTIVATED) return ACTIVATED;
			return CONSUMED;
		}
	}
}
