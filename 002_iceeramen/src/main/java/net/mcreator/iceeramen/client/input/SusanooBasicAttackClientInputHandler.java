/*
 * Turns M1 into Susanoo basic attack requests when the player has a linked Susanoo proxy or an
 * active grounded stage-three torso. Each accepted click sends one sequenced AttackRequest for the
 * main hand and reports ACTIVATED to M1JutsuClientInputRouter. Any rejected click reports PASS, so
 * other handlers can take it.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.render.mode.GroundedSusanooStageThreeView;
import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.SusanooBasicAttackNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Hand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

/**
 * Sends Susanoo basic attack requests on M1.
 * When Epic Fight is loaded, it handles the attack instead in the cases checked below.
 */
@OnlyIn(Dist.CLIENT)
public final class SusanooBasicAttackClientInputHandler {
	private static int nextSequence = 1;
	/**
	 * Starts at Integer.MIN_VALUE so the first click is never mistaken for a same-tick repeat.
	 */
	private static int lastRequestTick = Integer.MIN_VALUE;

	private SusanooBasicAttackClientInputHandler() {
	}

	public static void register() {
		M1JutsuClientInputRouter.register();
	}

	static M1JutsuClientInputRouter.DispatchResult handleM1(Minecraft minecraft) {
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null
				|| minecraft.field_71462_r != null) {
			return M1JutsuClientInputRouter.DispatchResult.PASS;
		}
		SusanooPilotEntity linkedProxy = SusanooPilotClientView.linkedProxy(minecraft.field_71439_g);
		boolean groundedTorso = GroundedSusanooStageThreeView.isActive(minecraft.field_71439_g);
		// With && binding tighter than ||, Epic Fight takes the click for a linked proxy whose
		// logical stage is not 4, for any proxy while combat mode is on, and for the grounded
		// torso only while combat mode is on.
		boolean vanillaCombatOwned = ModList.get().isLoaded("epicfight")
				&& (linkedProxy != null && (linkedProxy.getLogicalStage() != 4
						|| IceeMenuClientState.isCombatModeActive())
						|| groundedTorso && IceeMenuClientState.isCombatModeActive());
		// Besides having no Susanoo form or ceding to Epic Fight, the click passes if a request
		// was already sent on this player tick or if func_184825_o(0.5f) is below 0.9.
		if (linkedProxy == null && !groundedTorso || vanillaCombatOwned
				|| minecraft.field_71439_g.field_70173_aa == lastRequestTick
				|| minecraft.field_71439_g.func_184825_o(0.5f) < 0.9f) {
			return M1JutsuClientInputRouter.DispatchResult.PASS;
		}
		lastRequestTick = minecraft.field_71439_g.field_70173_aa;
		int sequence = nextSequence;
		// The sequence wraps to 1 after 1_000_000_000, like the Rasengan counter, but uses its own
		// separate counter.
		nextSequence = sequence >= 1_000_000_000 ? 1 : sequence + 1;
		IceeramenMod.PACKET_HANDLER.sendToServer(new SusanooBasicAttackNetwork.AttackRequest(
				sequence, Hand.MAIN_HAND));
		return M1JutsuClientInputRouter.DispatchResult.ACTIVATED;
	}
}
