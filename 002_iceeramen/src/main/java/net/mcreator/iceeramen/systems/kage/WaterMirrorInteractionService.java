/*
 * Intercepts jutsu attacks on a player holding Water Mirror, modelling the mirror as an elliptical
 * disc 1.5 blocks ahead of the eye that faces along the look direction. tickProjectiles tests each
 * nearby jutsu projectile's last step against the disc and passes crossing ones to the projectile
 * interaction service. onLivingHurt uses wouldInterceptDirectHit and classify to cancel direct
 * hits and drain capacity, and for REFLECT only it deals the damage back to the attacker.
 */
package net.mcreator.iceeramen.systems.kage;

import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.JutsuProjectileInteractionService;
import net.mcreator.iceeramen.systems.jutsu.KamuiPhasing;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies Water Mirror to jutsu projectiles crossing the mirror and to direct jutsu hits.
 *
 * <p>Direct hits that cross the mirror are cancelled; reflectable jutsu damage is
 * sent back to the attacker.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class WaterMirrorInteractionService {
	/**
	 * Set only while reflected damage is being dealt. onLivingHurt and wouldInterceptDirectHit
	 * both skip when it is TRUE, so a reflected hit landing on another mirror holder is not
	 * bounced back again.
	 */
	private static final ThreadLocal<Boolean> APPLYING_REFLECTION = new ThreadLocal<>();

	private WaterMirrorInteractionService() {
	}

	/**
	 * BREAKING_BEAM hits are still cancelled and still drain capacity, but only REFLECT sends
	 * damage back to the attacker.
	 */
	public enum Policy { EXCLUDED, REFLECT, BREAKING_BEAM }

	public static void tickProjectiles(ServerPlayerEntity owner) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K || !KageClanRuntimeSystem.hasWaterMirror(owner)) return;
		Vector3d look = normalize(owner.func_70040_Z(), new Vector3d(0, 0, 1));
		Vector3d center = owner.func_174824_e(1F).func_178787_e(look.func_186678_a(1.5D));
		// The box extends 1.2 blocks horizontally and 1.65 blocks vertically each way from the
		// disc centre.
		AxisAlignedBB scan = new AxisAlignedBB(center, center).func_72314_b(1.2D, 1.65D, 1.2D);
		List<Entity> projectiles = owner.field_70170_p.func_175647_a(Entity.class, scan,
				JutsuProjectileInteractionService::isInteractionCandidate);
		for (Entity projectile : projectiles) {
			// Position minus motion approximates where the projectile was on the previous tick,
			// which gives the segment tested against the mirror.
			Vector3d previous = projectile.func_213303_ch().func_178788_d(projectile.func_213322_ci());
			if (!intersectsMirror(previous, projectile.func_213303_ch(), center, look)) continue;
			JutsuProjectileInteractionService.Result result =
					JutsuProjectileInteractionService.interact(owner, projectile, look.func_186678_a(-1D));
			if (result != JutsuProjectileInteractionService.Result.IGNORED) {
				// Each handled projectile costs one unit of capacity, whatever its damage.
				KageClanRuntimeSystem.consumeWaterMirrorCapacity(owner, 1F);
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event.isCanceled() || event.getAmount() <= 0F
				|| !(event.getEntityLiving() instanceof ServerPlayerEntity)
				|| Boolean.TRUE.equals(APPLYING_REFLECTION.get())) return;
		ServerPlayerEntity defender = (ServerPlayerEntity) event.getEntityLiving();
		DamageSource source = event.getSource();
		if (!wouldInterceptDirectHit(defender, source)) return;
		Policy policy = classify(source);
		// Capacity drain is at least 1, so a 0.4 hit costs 1, while the reflected damage uses the
		// raw amount.
		float incoming = Math.max(1F, event.getAmount());
		YamatoWoodClonePassiveSystem.markPendingDamageDefended(defender, source);
		event.setCanceled(true);
		KageClanRuntimeSystem.consumeWaterMirrorCapacity(defender, incoming);
		if (policy != Policy.REFLECT) return;
		Entity attacker = source.func_76346_g();
		// Without a living, alive attacker in the same world, the hit is simply absorbed.
		if (attacker instanceof LivingEntity && attacker != defender && attacker.func_70089_S()
				&& attacker.field_70170_p == defender.field_70170_p) {
			APPLYING_REFLECTION.set(Boolean.TRUE);
			try {
				DamageSource reflected = ElementalJutsuDamage.fromDamageType(source.func_76355_l(), defender);
				attacker.func_70097_a(reflected, event.getAmount());
			} finally {
				// Cleared in finally so that a throwing attack cannot leave interception disabled
				// on this thread.
				APPLYING_REFLECTION.remove();
			}
		}
	}

	public static boolean wouldInterceptDirectHit(ServerPlayerEntity defender, DamageSource source) {
		// The cheap checks come first, and the geometric crossesMirror test runs last.
		return defender != null && source != null && defender.field_70170_p != null && !defender.field_70170_p.field_72995_K
				&& !Boolean.TRUE.equals(APPLYING_REFLECTION.get())
				&& !KamuiPhasing.passesThroughDamage(defender, source)
				&& KageClanRuntimeSystem.hasWaterMirror(defender)
				&& classify(source) != Policy.EXCLUDED
				&& crossesMirror(defender, source);
	}

	public static Policy classify(DamageSource source) {
		if (!ElementalJutsuDamage.isJutsuDamage(source)) return Policy.EXCLUDED;
		String type = source.func_76355_l();
		String requirement = ElementalJutsuDamage.requirementFromDamageType(type);
		// The dust beam type breaks the mirror whatever its requirement, and other jutsu types
		// with no requirement reflect.
		if ("iceeramen_dust_beam".equals(type)) return Policy.BREAKING_BEAM;
		if (!requirement.isEmpty()) return WaterMirrorPolicyCatalog.policyForRequirement(requirement);
		return Policy.REFLECT;
	}

	private static boolean crossesMirror(ServerPlayerEntity defender, DamageSource source) {
		Entity immediate = source.func_76364_f();
		Entity trueSource = source.func_76346_g();
		// Prefers the immediate source, such as a projectile, unless it is the defender; damage
		// with no other origin never crosses.
		Entity originEntity = immediate != null && immediate != defender ? immediate : trueSource;
		if (originEntity == null || originEntity == defender) return false;
		// The segment runs from the origin's mid-height to 55% of the defender's height.
		Vector3d start = originEntity.func_213303_ch().func_72441_c(0D, originEntity.func_213302_cg() * 0.5D, 0D);
		Vector3d end = defender.func_213303_ch().func_72441_c(0D, defender.func_213302_cg() * 0.55D, 0D);
		Vector3d look = normalize(defender.func_70040_Z(), new Vector3d(0, 0, 1));
		Vector3d center = defender.func_174824_e(1F).func_178787_e(look.func_186678_a(1.5D));
		return intersectsMirror(start, end, center, look);
	}

	public static boolean intersectsMirror(Vector3d start, Vector3d end, Vector3d center, Vector3d normal) {
		if (start == null || end == null || center == null || normal == null) return false;
		Vector3d n = normalize(normal, new Vector3d(0, 0, 1));
		Vector3d segment = end.func_178788_d(start);
		double denominator = segment.func_72430_b(n);
		if (Math.abs(denominator) < 1e-7D) return false;
		double t = center.func_178788_d(start).func_72430_b(n) / denominator;
		// A t outside 0..1 means the plane lies before the start or beyond the end of the segment.
		if (t < 0D || t > 1D) return false;
		// Hit point projected onto the mirror plane, tested against an ellipse of 0.9 x 1.4
		Vector3d hit = start.func_178787_e(segment.func_186678_a(t)).func_178788_d(center);
		// right is horizontal and perpendicular to the normal; a vertical normal makes it
		// zero-length, so the x axis is used instead.
		Vector3d right = normalize(new Vector3d(n.field_72449_c, 0D, -n.field_72450_a), new Vector3d(1, 0, 0));
		Vector3d up = normalize(right.func_72431_c(n), new Vector3d(0, 1, 0));
		double x = hit.func_72430_b(right) / 0.9D;
		double y = hit.func_72430_b(up) / 1.4D;
		// For example, a hit 0.45 right and 0.7 up gives 0.25 + 0.25 = 0.5, which is inside; a hit
		// 0.9 right and 0.7 up gives 1.25, which is outside.
		return x * x + y * y <= 1D;
	}

	private static Vector3d normalize(Vector3d value, Vector3d fallback) {
		return value != null && !(value.func_189985_c() < 1e-7D) ? value.func_72432_b() : fallback.func_72432_b();
	}
}
