/*
 * Handles casting of the Kamui intangibility move. A cast passes through four gates in order: the
 * owner must be authorized, the owner must not be anchored, locked out or already phased, an eye
 * or copy grant is required, and chakra must be paid. Only after all of these pass does it start
 * both phasing effects with one shared duration, set the cooldown and play the phase sound.
 * Because chakra is spent after every check, a refused cast costs nothing and leaves the cooldown
 * untouched.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.UchihaKakashiObitoCombo;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;

public final class KamuiIntangibilityCastHelper {
	public static final String REQUIREMENT_ID = "uchiha_obito_kamui_intangibility";
	public static final String UNLOCK_ID = "iceeramen:uchiha_obito_kamui_intangibility_unlock";
	public static final String SELECTED_MOVE = "Kamui Intangibility";
	public static final String ICON = "textures/jutsu/obito/kamui_intangibility.png";
	public static final double CHAKRA_COST = 120.0D;
	public static final int COOLDOWN_TICKS = 600;
	public static final int DURATION_TICKS = 100;
	public static final int JP_COST = 4;
	static final String EYE_REQUIRED_MESSAGE = "Kamui requires your Mangekyo Sharingan to be active.";

	private KamuiIntangibilityCastHelper() {
	}

	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, SELECTED_MOVE, REQUIREMENT_ID);
		ServerPlayerEntity owner = cast.getPlayer();
		// These refusals return false and let the context show its usual failure message, whatever
		// that may be.
		if (!isOwnerAuthorized(owner, cast.getRequirement()) || DeepForestEmergenceCastHelper.isCastingAnchored(owner)
				|| JutsuCombatService.blocksJutsuForLiveExclusiveLockout(owner, REQUIREMENT_ID) || KamuiPhasing.isPhased(owner)) {
			return false;
		}
		// The missing-eye case sends its own message and then suppresses the context's generic
		// failure message, so the player gets only the specific reason.
		if (!hasKamuiEye(owner, REQUIREMENT_ID)) {
			owner.func_146105_b(new StringTextComponent(EYE_REQUIRED_MESSAGE), true);
			cast.suppressFailureMessage();
			return false;
		}
		if (!cast.spendChakra(CHAKRA_COST)) {
			return false;
		}
		// The combo helper may change the 100-tick base. Both phasing systems receive this same
		// value so their lengths match.
		int duration = UchihaKakashiObitoCombo.kamuiDuration(owner, DURATION_TICKS);
		KamuiPhasing.begin(owner, duration, REQUIREMENT_ID);
		KamuiBlockPhasing.begin(owner, duration);
		cast.setCooldown(COOLDOWN_TICKS);
		KamuiSounds.playOn(owner, KamuiSounds.PHASE, 1.2F, 1.0F);
		return true;
	}

	/**
	 * True if the Obito Mangekyo or EMS is active, or if copy authority grants the given
	 * requirement id. Either one is enough.
	 */
	static boolean hasKamuiEye(ServerPlayerEntity owner, String requirementId) {
		return UchihaJutsuCastHelper.isObitoMangekyoOrEmsActive(owner) || JutsuCopyAuthority.grants(owner, requirementId);
	}

	/**
	 * A null owner or requirement, or an owner failing any of the entity-state checks, is refused.
	 * A copy grant skips the unlock list entirely. Otherwise every use-unlock must be held, so an
	 * empty unlock list authorizes.
	 */
	static boolean isOwnerAuthorized(ServerPlayerEntity owner, JutsuRequirement requirement) {
		if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.func_175149_v() || owner.field_71135_a == null
				|| requirement == null) {
			return false;
		}
		if (JutsuCopyAuthority.grants(owner, requirement.getId())) {
			return true;
		}
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (!JutsuRequirementHelper.hasUnlock(owner, unlock.getId())) {
				return false;
			}
		}
		return true;
	}
}
