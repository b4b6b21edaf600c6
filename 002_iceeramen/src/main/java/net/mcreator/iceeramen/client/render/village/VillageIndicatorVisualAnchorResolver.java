package net.mcreator.iceeramen.client.render.village;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.akimichi.AkimichiPlayerRenderHandler;
import net.mcreator.iceeramen.client.render.mode.PlayerSusanooVisualState;
import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Resolves the anchor point used for a player's village rank badge.
 * Susanoo stages 1-5 use fixed center heights, independent of the owner's animation or model bounds.
 */
@OnlyIn(Dist.CLIENT)
public final class VillageIndicatorVisualAnchorResolver {

	/**
	 * These are offsets above the ground Y, in blocks, chosen by Susanoo stage 1-5 in
	 * fixedBadgeCenterHeightForSusanooStage.
	 */
	public static final double NORMAL_BADGE_CENTER_HEIGHT = 3.0d;
	public static final double SKELETON_SUSANOO_BADGE_CENTER_HEIGHT = 5.0d;
	public static final double HUMANOID_SUSANOO_BADGE_CENTER_HEIGHT = 7.0d;
	public static final double COMPLETE_SUSANOO_BADGE_CENTER_HEIGHT = 11.0d;
	public static final double PERFECT_SUSANOO_BADGE_CENTER_HEIGHT = 35.0d;

	/**
	 * Extra lift added above the visual top from multi-size stage 5 upwards.
	 */
	public static final double FULL_SIZE_AKIMICHI_TOP_LIFT = 1.0d;

	/** Which visual state determined the anchor. */
	public enum Owner {
		PLAYER_SUSANOO,
		HUMAN_BOULDER,
		AKIMICHI,
		ORDINARY_PLAYER
	}

	private VillageIndicatorVisualAnchorResolver() {
	}

	/** Returns the fixed badge center height for Susanoo stages 1-5, or NaN for any other stage. */
	public static double fixedBadgeCenterHeightForSusanooStage(int stage) {
		switch (stage) {
		case 1:
			return NORMAL_BADGE_CENTER_HEIGHT;
		case 2:
			return SKELETON_SUSANOO_BADGE_CENTER_HEIGHT;
		case 3:
			return HUMANOID_SUSANOO_BADGE_CENTER_HEIGHT;
		case 4:
			return COMPLETE_SUSANOO_BADGE_CENTER_HEIGHT;
		case 5:
			return PERFECT_SUSANOO_BADGE_CENTER_HEIGHT;
		default:
			// NaN makes fixedSusanooBadgeCenter return null, so its finiteness check also rejects
			// unsupported stages.
			return Double.NaN;
		}
	}

	/** Ordinary player uses the exact three-block Susanoo stage 1 center. */
	@Nullable
	public static Vector3d fixedOrdinaryBadgeCenter(Vector3d playerFeet) {
		return finite(playerFeet)
				? playerFeet.func_72441_c(0.0d, NORMAL_BADGE_CENTER_HEIGHT, 0.0d)
				: null;
	}

	/**
	 * Builds the badge center at the given ground height plus the stage's fixed offset, or null if any
	 * input is not finite.
	 */
	@Nullable
	public static Vector3d fixedSusanooBadgeCenter(Vector3d playerFeet, double groundY, int stage) {
		double centerHeight = fixedBadgeCenterHeightForSusanooStage(stage);
		if (!finite(playerFeet) || !finite(groundY) || !finite(centerHeight))
			return null;
		// X and Z follow the player's feet and only Y uses groundY. A stage 4-5 badge therefore
		// stays above the player horizontally but sits at the proxy's height.
		return new Vector3d(playerFeet.field_72450_a, groundY + centerHeight, playerFeet.field_72449_c);
	}

	/**
	 * Visual top offset for an Akimichi multi-size stage: the live scaled height, plus one extra block
	 * from stage 5 upwards.
	 */
	public static double multiSizeVisualTopOffset(double liveScaledHeight, int stage) {
		// A non-positive, NaN or infinite height falls back to 0.1. A height of 9.0 gives 10.0 at
		// stage 5 and 9.0 at stage 4.
		double height = positiveFinite(liveScaledHeight) ? liveScaledHeight : 0.1d;
		return height + (stage >= 5 ? FULL_SIZE_AKIMICHI_TOP_LIFT : 0.0d);
	}

	/**
	 * Resolves the current client-side interpolated anchor, or null if the player has none.
	 */
	@Nullable
	public static Anchor resolve(AbstractClientPlayerEntity player, float partialTicks) {
		if (player == null || player.field_70170_p == null || player.field_70128_L)
			return null;
		// Values outside 0..1 are treated as 0 or 1 before interpolating.
		float time = MathHelper.func_76131_a(partialTicks, 0.0f, 1.0f);
		Vector3d playerFeet = interpolatedPosition(player, time);

		PlayerSusanooVisualState.Snapshot visual = PlayerSusanooVisualState.get(player);
		int susanooStage = visual == null ? 0 : visual.getStage();
		// Susanoo is checked first, so it takes precedence over any Akimichi state.
		if (susanooStage >= 1 && susanooStage <= 5) {
			double centerHeight = fixedBadgeCenterHeightForSusanooStage(susanooStage);
			// Stages 4 and 5 measure their fixed offset from the piloted proxy's position.
			double groundY = susanooStage >= 4 ? pilotedSusanooGroundY(player, playerFeet.field_72448_b, time)
					: playerFeet.field_72448_b;
			Vector3d center = fixedSusanooBadgeCenter(playerFeet, groundY, susanooStage);
			if (center == null)
				return null;
			// Stages 1-2 report the player's own height, at least 0.1. Stages 3-5 report the fixed
			// center height instead.
			double visualHeight = susanooStage <= 2 ? Math.max(0.1d, player.func_213302_cg())
					: centerHeight;
			// Only stage 5 marks the badge as enlarged.
			return Anchor.fixedBadgeCenter(center, visualHeight, Owner.PLAYER_SUSANOO,
					susanooStage == 5);
		}

		// Stages at or below 1 all behave as stage 1 and skip the multi-size branch.
		int akimichiStage = Math.max(1, AkimichiJutsuSystem.getMultiSizeStage(player));
		// Human boulder is checked before multi-size, so it wins even when the stage is above 1.
		// Its envelope height is both the offset and the visual height.
		if (AkimichiJutsuSystem.isHumanBoulderActive(player)) {
			double top = AkimichiPlayerRenderHandler.humanBoulderVisualEnvelopeHeightForStage(akimichiStage);
			return Anchor.visualTop(playerFeet.func_72441_c(0.0d, top, 0.0d), top, Owner.HUMAN_BOULDER);
		}

		if (akimichiStage > 1) {
			double height = Math.max(0.1d, player.func_213302_cg());
			double top = multiSizeVisualTopOffset(height, akimichiStage);
			// The point includes the stage-5 lift, but the reported visual height does not.
			return Anchor.visualTop(playerFeet.func_72441_c(0.0d, top, 0.0d), height, Owner.AKIMICHI);
		}

		double visualHeight = Math.max(0.1d, player.func_213302_cg());
		Vector3d center = fixedOrdinaryBadgeCenter(playerFeet);
		return center == null ? null : Anchor.fixedBadgeCenter(center, visualHeight,
				Owner.ORDINARY_PLAYER, false);
	}

	/**
	 * Interpolated Y of the piloted Susanoo proxy, or the fallback when there is no live proxy in the
	 * player's world.
	 */
	private static double pilotedSusanooGroundY(AbstractClientPlayerEntity player, double fallbackGroundY,
			float partialTicks) {
		// The rendered proxy is preferred over the linked one.
		SusanooPilotEntity proxy = SusanooPilotClientView.currentlyRenderedProxy(player);
		if (proxy == null)
			proxy = SusanooPilotClientView.linkedProxy(player);
		// Without a proxy, when the proxy's field_70128_L is set, or when the proxy is in another
		// world, the player's feet Y is used.
		if (proxy == null || proxy.field_70128_L || proxy.field_70170_p != player.field_70170_p)
			return fallbackGroundY;
		return interpolatedPosition(proxy, partialTicks).field_72448_b;
	}

	private static Vector3d interpolatedPosition(Entity entity, float partialTicks) {
		return new Vector3d(
				MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
	}

	private static boolean positiveFinite(double value) {
		return finite(value) && value > 0.0d;
	}

	private static boolean finite(Vector3d point) {
		return point != null && finite(point.field_72450_a) && finite(point.field_72448_b)
				&& finite(point.field_72449_c);
	}

	private static boolean finite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	/** Resolved badge anchor. */
	public static final class Anchor {
		private final Vector3d point;
		private final double visualHeight;
		private final Owner owner;
		private final boolean fixedBadgeCenter;
		private final boolean enlargedBadge;

		private Anchor(Vector3d point, double visualHeight, Owner owner, boolean fixedBadgeCenter,
				boolean enlargedBadge) {
			this.point = point;
			this.visualHeight = visualHeight;
			this.owner = owner;
			this.fixedBadgeCenter = fixedBadgeCenter;
			this.enlargedBadge = enlargedBadge;
		}

		private static Anchor visualTop(Vector3d top, double visualHeight, Owner owner) {
			return new Anchor(top, visualHeight, owner, false, false);
		}

		private static Anchor fixedBadgeCenter(Vector3d center, double visualHeight, Owner owner,
				boolean enlargedBadge) {
			return new Anchor(center, visualHeight, owner, true, enlargedBadge);
		}

		public Vector3d getPoint() {
			return point;
		}

		public double getVisualHeight() {
			return visualHeight;
		}

		public Owner getOwner() {
			return owner;
		}

		public boolean isFixedBadgeCenter() {
			return fixedBadgeCenter;
		}

		public boolean isEnlargedBadge() {
			return enlargedBadge;
		}
	}
}
