/*
 * Applies a received movement state to the pilot entity owned by the local player, then pins that
 * player to it. A state is rejected with a diagnostic reason when the id resolves to a non-pilot
 * entity. It is also rejected when that entity is removed, fading out, owned by another player, or
 * has a UUID different from the state's. States are ignored silently when world or player is
 * missing.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.SusanooMovementDiagnostics;
import net.mcreator.iceeramen.systems.jutsu.SusanooMovementState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;

/**
 * Applies received movement state to the local player's SusanooPilotEntity.
 */
public final class SusanooMovementClient
{
	private SusanooMovementClient() {}
	public static void receive(SusanooMovementState state)
	{
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71441_e == null || mc.field_71439_g == null) return;
		// An id with no entity yields null, which the rejection text reports as "untracked-entity
		// null".
		Entity entity = mc.field_71441_e.func_73045_a(state.entityId);
		if (!(entity instanceof SusanooPilotEntity))
		{
			SusanooMovementDiagnostics.rejectedState(state, "untracked-entity " + entity);
			return;
		}
		SusanooPilotEntity proxy = (SusanooPilotEntity)entity;
		if (proxy.field_70128_L || proxy.isDismissalFading()
				|| !mc.field_71439_g.func_110124_au().equals(proxy.getOwnerUuid())
				|| !state.proxyId.equals(proxy.func_110124_au()))
		{
			SusanooMovementDiagnostics.rejectedState(state, "identity owner=" + proxy.getOwnerUuid()
					+ " uuid=" + proxy.func_110124_au() + " removed=" + proxy.field_70128_L
					+ " fading=" + proxy.isDismissalFading());
			return;
		}
		// A refused snapshot ends silently, with no rejection diagnostic, and the player is left
		// where it is.
		if (!proxy.applyOwnerAuthoritySnapshot(state)) return;
		SusanooMovementDiagnostics.resync(proxy, state);
		SusanooPilotClientView.anchorLocalPlayer(mc.field_71439_g, proxy);
		// Set the previous positions to the current one so the player is not interpolated from its old position.
		mc.field_71439_g.field_70169_q = mc.field_71439_g.field_70142_S = mc.field_71439_g.func_226277_ct_();
		mc.field_71439_g.field_70167_r = mc.field_71439_g.field_70137_T = mc.field_71439_g.func_226278_cu_();
		mc.field_71439_g.field_70166_s = mc.field_71439_g.field_70136_U = mc.field_71439_g.func_226281_cx_();
	}
}
