/*
 * Turns a creative-mode attack on a resolved structure target into a single removal claim, sent
 * through the mining facility or pasture client interaction. The static fields remember the last
 * claimed kind, structure ID and world tick, so rapid repeat clicks on the same structure are
 * swallowed. invalidateStructure clears that memory so that the next click on the structure sends
 * again.
 */
package net.mcreator.iceeramen.client.structures;

import java.util.UUID;

import net.mcreator.iceeramen.client.facilities.MiningFacilityClientInteraction;
import net.mcreator.iceeramen.client.pasture.PastureClientInteraction;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalTargeting;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Sends creative structure removal claims from attacks. */
@OnlyIn(Dist.CLIENT)
public final class CreativeStructureRemovalClientInteraction {
	/**
	 * These three fields form one dedupe key and are set and cleared together. A tick of
	 * Long.MIN_VALUE means no click has been recorded yet.
	 */
	private static UUID lastStructureId;
	private static CreativeStructureRemovalTargeting.Kind lastKind;
	private static long lastClickTick = Long.MIN_VALUE;

	private CreativeStructureRemovalClientInteraction() {
	}

	/**
	 * Returns false when any guard check fails or no target is resolved. Returns true both when a
	 * claim is sent and when a repeat is swallowed.
	 */
	public static boolean handleCreativeAttack(Minecraft minecraft) {
		if (minecraft == null || minecraft.field_71439_g == null
				|| minecraft.field_71441_e == null || minecraft.field_71462_r != null
				|| !minecraft.field_71439_g.func_184812_l_()
				|| minecraft.field_71439_g.func_175149_v()) {
			return false;
		}
		CreativeStructureRemovalTargeting.Target target =
				CreativeStructureRemovalTargeting.resolve(minecraft.field_71441_e,
						minecraft.field_71439_g);
		if (target == null) {
			return false;
		}
		// With the last click at tick 100, a click at tick 102 is swallowed and one at tick 103
		// sends again. If the tick is lower than the stored one, the repeat window does not apply.
		long now = minecraft.field_71441_e.func_82737_E();
		// Repeated clicks on the same structure within two ticks are consumed without resending.
		if (target.getKind() == lastKind
				&& target.getStructureId().equals(lastStructureId)
				&& now >= lastClickTick && now - lastClickTick <= 2L) {
			return true;
		}
		// The key is recorded before the claim is sent.
		lastKind = target.getKind();
		lastStructureId = target.getStructureId();
		lastClickTick = now;
		// Any kind other than MINING_FACILITY is sent as a pasture claim.
		if (target.getKind() == CreativeStructureRemovalTargeting.Kind.MINING_FACILITY) {
			MiningFacilityClientInteraction.sendCreativeRemovalClaim(
					target.getStructureId(), target.getRoot());
		} else {
			PastureClientInteraction.sendCreativeRemovalClaim(
					target.getStructureId(), target.getRoot());
		}
		return true;
	}

	/** Clears the double-click dedupe for the given structure. */
	public static void invalidateStructure(UUID structureId) {
		// Only clears the memory when the ID matches the remembered one. A null ID or any other ID
		// leaves it as it is.
		if (structureId != null && structureId.equals(lastStructureId)) {
			lastStructureId = null;
			lastKind = null;
			lastClickTick = Long.MIN_VALUE;
		}
	}
}
