/*
 * Gives NPCs whose scripted fight phase lists this guard a passive fan defense, run by two
 * server-side event handlers. Each tick, onLivingUpdate collects small jutsu projectiles closing
 * in from the front sector and hands each to JutsuProjectileInteractionService. For each
 * projectile that is turned, it plays a gust, then plants the NPC. onAttack cancels direct melee
 * hits from the front, plants the NPC toward the attacker and strikes back. Both handlers share a
 * per-NPC pair of ready ticks: planting pauses the projectile scan for PLANT_TICKS, and each melee
 * block locks out further blocks for MELEE_REARM_TICKS.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightMelee;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Passive Uchiwa guard for NPCs whose scripted phase loads {@link #ID}. While the fan is up,
 * small projectile jutsu approaching from the front sector are turned away (see
 * {@link JutsuProjectileInteractionService}), and melee hits from the front are blocked and
 * answered, re-arming after {@link #MELEE_REARM_TICKS} ticks.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TemariFanDeflection {
	public static final String ID = "npc_fan_deflection";
	/**
	 * Half-width on each side of the head's facing, so the guarded sector spans 140 degrees.
	 */
	public static final double FRONT_HALF_ARC_DEGREES = 70.0;
	/**
	 * Blocks added on every side of the NPC's bounding box when searching for incoming
	 * projectiles.
	 */
	public static final double DEFLECT_RANGE = 3.4;
	/** Largest projectile width/height the fan can turn. */
	public static final double MAX_DEFLECT_SIZE = 1.4;
	public static final int PLANT_TICKS = 12;
	public static final int MELEE_REARM_TICKS = 60;

	/**
	 * Per-NPC ready ticks indexed by PROJECTILE_READY and MELEE_READY; weak keys let an entry go
	 * once its NPC object is collected. A new entry holds zeros, so both defenses start ready.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, long[]> STATE = new WeakHashMap<>();
	private static final int PROJECTILE_READY = 0;
	private static final int MELEE_READY = 1;

	private static final Vector3d UP = new Vector3d(0, 1, 0);

	private TemariFanDeflection() {
	}

	/**
	 * Compares only the horizontal part of a direction with the forward vector (-sin yaw, cos
	 * yaw). For yaw 0 forward is +Z: toward (1,0,1) gives a cosine of 0.707, above cos 70 (about
	 * 0.342), so it is in front; toward (1,0,0) gives 0, so it is not.
	 */
	public static boolean inFrontArc(float npcYaw, Vector3d toward) {
		double horizontal = Math.sqrt(toward.field_72450_a * toward.field_72450_a + toward.field_72449_c * toward.field_72449_c);
		// A direction with almost no horizontal part, straight above or below, counts as in front.
		if (horizontal < 1e-4)
			return true;
		double yawRad = Math.toRadians(npcYaw);
		double forwardX = -Math.sin(yawRad);
		double forwardZ = Math.cos(yawRad);
		double cos = (forwardX * toward.field_72450_a + forwardZ * toward.field_72449_c) / horizontal;
		return cos >= Math.cos(Math.toRadians(FRONT_HALF_ARC_DEGREES));
	}

	public static boolean smallEnough(double width, double height) {
		return width <= MAX_DEFLECT_SIZE && height <= MAX_DEFLECT_SIZE;
	}

	/**
	 * True only when the velocity is not near zero and has a positive dot product with the vector
	 * from the position to the center.
	 */
	static boolean approaching(Vector3d position, Vector3d velocity, Vector3d center) {
		Vector3d toward = center.func_178788_d(position);
		return velocity.func_189985_c() > 1e-5 && velocity.func_72430_b(toward) > 0.0;
	}

	public static boolean hasFan(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// The guard needs a living, present NPC in a live fight whose scripted phase loadout
		// contains ID; a full stun or a jutsu silence switches it off.
		if (npc == null || !npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isFightLive(npc))
			return false;
		NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
		if (phase == null || !phase.getLoadout().contains(ID))
			return false;
		return !CombatControlStatusSystem.isFullyStunned(npc) && !CombatControlStatusSystem.isJutsuSilenced(npc);
	}

	public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		// Fan Deflection is passive guard, not an offensive/deliberately cast jutsu for AI picking.
		return false;
	}

	private static long[] state(ShinobiNpcEntity.CustomEntity npc) {
		long[] state = STATE.get(npc);
		if (state == null) {
			state = new long[2];
			STATE.put(npc, state);
		}
		return state;
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity candidate = event.getEntityLiving();
		if (!(candidate instanceof ShinobiNpcEntity.CustomEntity) || candidate.field_70170_p.field_72995_K)
			return;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) candidate;
		if (!hasFan(npc))
			return;
		long now = npc.field_70170_p.func_82737_E();
		long[] state = state(npc);
		// Still planted from the last deflection or block, so this tick does no scan.
		if (now < state[PROJECTILE_READY]) {
			// While planted, stay in place and keep only downward motion.
			npc.func_70661_as().func_75499_g();
			// Zeroes horizontal motion and caps vertical motion at 0: a rising NPC stops (0.3
			// becomes 0), a falling one keeps falling.
			npc.func_213293_j(0, Math.min(0, npc.func_213322_ci().field_72448_b), 0);
			return;
		}
		ServerWorld level = (ServerWorld) npc.field_70170_p;
		// Aim point at 55 percent of the NPC's height; projectiles are tested against it and
		// pushed away from it.
		Vector3d center = npc.func_213303_ch().func_72441_c(0, npc.func_213302_cg() * 0.55, 0);
		AxisAlignedBB zone = npc.func_174813_aQ().func_186662_g(DEFLECT_RANGE);
		List<Entity> incoming = new ArrayList<>();
		// Drops oversized bodies, anything not closing on the aim point, anything outside the
		// front arc of the head yaw, and projectiles from the NPC or its allies.
		for (Entity entity : level.func_175674_a(npc, zone,
				JutsuProjectileInteractionService::isInteractionCandidate)) {
			Vector3d velocity = entity.func_213322_ci();
			if (!smallEnough(entity.func_213311_cf(), entity.func_213302_cg()))
				continue;
			if (!approaching(entity.func_213303_ch(), velocity, center))
				continue;
			if (!inFrontArc(npc.field_70759_as,
						entity.func_213303_ch().func_178788_d(npc.func_213303_ch())))
				continue;
			if (fromOwnSide(npc, level, entity))
				continue;
			incoming.add(entity);
		}
		if (incoming.isEmpty())
			return;
		int turned = 0;
		for (Entity projectile : incoming) {
			// The push direction runs from the aim point out through the projectile.
			Vector3d away = projectile.func_213303_ch().func_178788_d(center);
			JutsuProjectileInteractionService.Result result =
					JutsuProjectileInteractionService.interact(npc, projectile, away);
			if (result == JutsuProjectileInteractionService.Result.IGNORED)
				continue;
			turned++;
			gust(npc, projectile.func_213303_ch(), away);
		}
		if (turned == 0)
			return;
		// Faces the first candidate in scan order, which need not be one that was actually turned.
		plant(npc, incoming.get(0).func_213303_ch(), now);
		NpcFightRuntime.bark(npc, "deflect");
	}

	/**
	 * Never turn the NPC's own projectiles or those owned by an ally of the NPC.
	 * Projectiles whose owner cannot be resolved are treated as enemy ones.
	 */
	private static boolean fromOwnSide(ShinobiNpcEntity.CustomEntity npc, ServerWorld level, Entity projectile) {
		// The owner is looked up in order: redirectable-projectile owner, vanilla projectile
		// owner, then the stored owner UUID resolved in this server world.
		Entity owner = null;
		if (projectile instanceof RedirectableJutsuProjectile)
			owner = ((RedirectableJutsuProjectile) projectile).getJutsuProjectileOwner();
		if (owner == null && projectile instanceof ProjectileEntity)
			owner = ((ProjectileEntity) projectile).func_234616_v_();
		if (owner == null && projectile instanceof ElementalJutsuEntity
				&& ((ElementalJutsuEntity) projectile).getJutsuOwnerUuid() != null)
			owner = level.func_217461_a(((ElementalJutsuEntity) projectile).getJutsuOwnerUuid());
		if (owner == null)
			return false;
		if (owner == npc)
			return true;
		return owner instanceof LivingEntity
				&& Boolean.TRUE.equals(NpcEncounterAlliance.resolve(npc, (LivingEntity) owner));
	}

	/**
	 * HIGH priority lets the block cancel the hit before normal-priority listeners run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onAttack(LivingAttackEvent event) {
		if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity) || event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
		DamageSource source = event.getSource();
		// Void, armor-bypassing, projectile and explosion damage are never blocked by the fan.
		if (source == null || source == DamageSource.field_76380_i || source.func_76363_c() || source.func_76352_a()
				|| source.func_94541_c())
			return;
		if (!hasFan(npc))
			return;
		Entity sourceEntity = source.func_76346_g();
		// Only direct melee counts: the attacker must be living and also be the direct source, and
		// self-damage is ignored.
		if (!(sourceEntity instanceof LivingEntity) || source.func_76364_f() != sourceEntity || sourceEntity == npc)
			return;
		if (!inFrontArc(npc.field_70759_as,
					sourceEntity.func_213303_ch().func_178788_d(npc.func_213303_ch())))
			return;
		long now = npc.field_70170_p.func_82737_E();
		long[] state = state(npc);
		if (now < state[MELEE_READY])
			return;
		event.setCanceled(true);
		// With 60 rearm ticks, a block at tick 1000 allows the next block from tick 1060.
		state[MELEE_READY] = now + MELEE_REARM_TICKS;
		// The gust appears halfway between the NPC and the attacker, raised to 55 percent of the
		// NPC's height, and blows toward the attacker.
		Vector3d contact = npc.func_213303_ch().func_178787_e(sourceEntity.func_213303_ch()).func_186678_a(0.5)
				.func_72441_c(0, npc.func_213302_cg() * 0.55, 0);
		gust(npc, contact, sourceEntity.func_213303_ch().func_178788_d(npc.func_213303_ch()));
		plant(npc, sourceEntity.func_213303_ch(), now);
		// The counter-strike is dealt here only when the animation bridge reports that it did not
		// take over the hit.
		if (EpicFightNpcAnimationBridge.playMobSlash(npc)
				== EpicFightNpcAnimationBridge.HitOwnership.FALLBACK_REQUIRED)
			NpcFightMelee.strike(npc, (LivingEntity) sourceEntity);
		NpcFightRuntime.bark(npc, "fan_block");
	}

	/**
	 * Roots the NPC for PLANT_TICKS and turns it toward a point. It also swings and opens the war
	 * fan unless a sickle weasel swing is running. The cast cooldown is raised to at least
	 * PLANT_TICKS.
	 */
	private static void plant(ShinobiNpcEntity.CustomEntity npc, Vector3d facing, long now) {
		long[] state = state(npc);
		state[PROJECTILE_READY] = now + PLANT_TICKS;
		npc.func_70661_as().func_75499_g();
		npc.func_213293_j(0, Math.min(0, npc.func_213322_ci().field_72448_b), 0);
		Vector3d toward = facing.func_178788_d(npc.func_213303_ch());
		// Skips turning when the point is almost straight above or below, where no horizontal
		// angle exists.
		if (toward.field_72450_a * toward.field_72450_a + toward.field_72449_c * toward.field_72449_c > 1e-4) {
			// Uses the same yaw convention as inFrontArc: toward +Z gives atan2(1,0) = 90 degrees,
			// minus 90, so yaw 0.
			float yaw = (float) (MathHelper.func_181159_b(toward.field_72449_c, toward.field_72450_a) * (180 / Math.PI)) - 90.0F;
			npc.field_70177_z = yaw;
			npc.field_70759_as = yaw;
			npc.field_70761_aq = yaw;
		}
		npc.func_184609_a(Hand.MAIN_HAND);
		if (!TemariSickleWeasel.isSwinging(npc))
			TemariWarFan.open(npc, TemariSickleWeasel.maxMoons(npc));
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), PLANT_TICKS));
	}

	private static void gust(ShinobiNpcEntity.CustomEntity npc, Vector3d at, Vector3d direction) {
		// Falls back to the look vector when the direction is too short to normalize.
		Vector3d dir = direction.func_189985_c() < 1e-6 ? npc.func_70040_Z() : direction.func_72432_b();
		// The main burst sits 0.8 blocks ahead in the horizontal push direction, at 60 percent of
		// the NPC's height.
		Vector3d front = npc.func_213303_ch().func_72441_c(0, npc.func_213302_cg() * 0.6, 0)
				.func_72441_c(dir.field_72450_a * 0.8, 0, dir.field_72449_c * 0.8);
		// A squared distance above 2.25 puts the contact point more than 1.5 blocks from the main
		// burst, which earns a second, smaller burst there.
		boolean far = at.func_72436_e(front) > 2.25;
		int seed = npc.func_70681_au().nextInt();
		// Only players listed as viewers of this NPC's boss bar get the bursts and sound; all of
		// them get the same seed.
		for (ServerPlayerEntity near : NpcEncounterBossBars.viewers(npc)) {
			JutsuVisualBurstNetwork.sendTo(near, 57, front, dir, 1.0F, 1, seed);
			if (far)
				JutsuVisualBurstNetwork.sendTo(near, 57,
						at, dir, 0.55F, 1, seed ^ 0x51);
			near.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187730_dW, SoundCategory.HOSTILE,
					at.field_72450_a, at.field_72448_b, at.field_72449_c, 0.6F, 1.55F + npc.func_70681_au().nextFloat() * 0.15F));
		}
	}
}
