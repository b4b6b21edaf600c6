/*
 * Runs the server-side Cursed Seal release for Tayuya NPCs and keeps it going tick by tick.
 * release checks canRelease and picks level 2 or 1 from the scripted phase loadout. It then stores
 * a Transform (start tick, end tick, level) in a weak map keyed by the entity. onLivingUpdate
 * reads that map on each living update: while the entry lasts it holds the NPC in place and keeps
 * its cast cooldown up, and at level 2 it re-breaks control and fires one shockwave. The entry is
 * dropped when it expires or the entity no longer qualifies. resist lets the same resilience
 * stance shorten incoming control durations through TayuyaKitMath.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.fight.NpcAllyController;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcPhaseDirector;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SEntityVelocityPacket;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tayuya's Cursed Seal release. Level II breaks hard control and live genjutsu, then pushes
 * nearby opponents away with a shockwave during the transform.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TayuyaCursedSeal {
	private static final ResourceLocation SCREECH = new ResourceLocation("iceeramen",
			"tayuya_cursed_seal_screech");
	private static final ResourceLocation SHOCK = new ResourceLocation("iceeramen", "rinnegan_almighty_push");
	private static final ResourceLocation DARK_CUE = new ResourceLocation("iceeramen", "shadow_sfx");

	/**
	 * Duration passed to the flute visual that shockwave plays.
	 */
	static final int SHOCKWAVE_VISUAL_TICKS = 28;
	/**
	 * Weak keys let an entry vanish once its entity is otherwise unreachable; a key present here
	 * is what isTransforming and canRelease test.
	 */
	private static final Map<LivingEntity, Transform> TRANSFORMING = new WeakHashMap<>();

	private TayuyaCursedSeal() {
	}

	public static boolean canRelease(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		// A release is refused while one is already in the map, so a second call cannot restart or
		// stack a transform.
		return npc != null && npc.func_70089_S() && npc.field_70170_p instanceof ServerWorld
				&& !TRANSFORMING.containsKey(npc) && !NpcFightRuntime.isFightOver(npc);
	}

	/** Level 2 when the current phase loadout carries Cursed Seal Resilience, otherwise 1. */
	public static int level(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return hasStance(npc, "npc_cursed_seal_resilience") ? 2 : 1;
	}

	/** Starts the release. @return true when the release started. */
	public static boolean release(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (!canRelease(npc, null))
			return false;
		// The cast is safe because canRelease already required a ServerWorld.
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		long now = world.func_82737_E();
		int level = level(npc);
		TayuyaPhantomSoundChainsHook.cancelPhrase(npc);
		npc.func_70661_as().func_75499_g();
		// Level 2 grants 50 ticks of invulnerability to match its 50-tick transform. Its cooldown
		// floor of 56 outlasts the transform by 6 ticks; level 1 uses 20 and 26. Math.max keeps
		// any longer cooldown already set.
		if (level >= 2) {
			NpcPhaseDirector.grantInvulnerability(npc, 50);
			breakControls(npc);
			TRANSFORMING.put(npc, new Transform(now, now + 50, 2));
			TayuyaFlute.play(npc, 46, 2);
			TayuyaFlute.effect(npc, 3, 1f, npc.field_70761_aq, 60, false);
			TayuyaPhantomSoundChains.playTo(npc, SCREECH, 2.2f, 1f);
			npc.setCastCooldown(Math.max(npc.getCastCooldown(), 56));
		} else {
			TRANSFORMING.put(npc, new Transform(now, now + 20, 1));
			TayuyaFlute.stop(npc);
			TayuyaFlute.effect(npc, 2, 1f, npc.field_70761_aq, 50, false);
			TayuyaPhantomSoundChains.playTo(npc, DARK_CUE, 1.4f, .55f);
			npc.setCastCooldown(Math.max(npc.getCastCooldown(), 26));
		}
		return true;
	}

	public static boolean isTransforming(@Nullable LivingEntity npc) {
		return npc != null && TRANSFORMING.containsKey(npc);
	}

	/** Ticks since the active Cursed Seal transform began, or -1 when there is none. */
	public static int transformAge(@Nullable LivingEntity npc) {
		Transform transform = npc == null ? null : TRANSFORMING.get(npc);
		// Example: a transform started at tick 1000 and read at tick 1016 gives 16, the age at
		// which level 2 fires its shockwave.
		return transform == null ? -1 : (int) (npc.field_70170_p.func_82737_E() - transform.start);
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// Client-side worlds are skipped; transforms are tracked only on the server. They leave
		// before TRANSFORMING is read, since its weak keys purge on every read and would race the
		// server thread's writes.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			return;
		// The empty check skips the map lookup for the many entities updated while no transform
		// runs.
		if (TRANSFORMING.isEmpty())
			return;
		Transform transform = TRANSFORMING.get(entity);
		if (transform == null)
			return;
		// Entries for entities that fail the check or are not CustomEntity are dropped without
		// running any effect.
		if (!entity.func_70089_S() || !(entity instanceof ShinobiNpcEntity.CustomEntity)) {
			TRANSFORMING.remove(entity);
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		long now = npc.field_70170_p.func_82737_E();
		npc.func_70661_as().func_75499_g();
		// Both horizontal components are passed as zero and the vertical one is clamped to at most
		// zero, so any upward value is removed while falling is kept.
		npc.func_213293_j(0, Math.min(0, npc.func_213322_ci().field_72448_b), 0);
		// Re-raising the cooldown floor to 4 on each tick stops the NPC from casting during the
		// transform.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 4));
		// Level 2 re-breaks rooting, full stun or genjutsu applied after release, not just those
		// present at start.
		if (transform.level >= 2) {
			if (CombatControlStatusSystem.isMovementRooted(npc) || CombatControlStatusSystem.isFullyStunned(npc)
					|| GenjutsuSessions.isActive(npc))
				breakControls(npc);
			// The flag makes the shockwave fire once. The comparison is >= so it still fires on
			// the first update at or past age 16, even if that exact tick is missed.
			if (!transform.shockwave && now - transform.start >= 16) {
				transform.shockwave = true;
				shockwave(npc);
			}
		}
		// Level 2 stops the flute that release started; level 1 already stopped it in release.
		if (now >= transform.end) {
			TRANSFORMING.remove(npc);
			if (transform.level >= 2)
				TayuyaFlute.stop(npc);
		}
	}

	static void breakControls(ShinobiNpcEntity.CustomEntity npc) {
		CombatControlStatusSystem.clearAllHardControlForUnstoppable(npc);
		if (GenjutsuSessions.isActive(npc))
			GenjutsuSessions.end(npc, GenjutsuSessions.EndReason.BROKEN);
	}

	static int shockwave(ShinobiNpcEntity.CustomEntity npc) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		// Clears the caster's own controls again before pushing, so it is free at the moment of
		// impact.
		breakControls(npc);
		Vector3d center = npc.func_213303_ch();
		// Candidates come from the NPC's box widened by 7, 3 and 7, then filtered to other
		// entities that pass isOpponent.
		List<LivingEntity> near = world.func_175647_a(LivingEntity.class,
				npc.func_174813_aQ().func_72314_b(7, 3, 7),
				candidate -> candidate != npc && candidate.func_70089_S() && !candidate.func_175149_v()
						&& isOpponent(npc, candidate));
		int pushed = 0;
		for (LivingEntity body : near) {
			Vector3d away = body.func_213303_ch().func_178788_d(center);
			// Only horizontal distance counts, so height differences inside the box do not weaken
			// the push.
			double flat = Math.sqrt(away.field_72450_a * away.field_72450_a + away.field_72449_c * away.field_72449_c);
			// A push of zero or less, as TayuyaKitMath returns for the given distance, skips that
			// body and leaves it uncounted.
			double push = TayuyaKitMath.shockwavePush(flat);
			if (push <= 0)
				continue;
			// Within 0.001 blocks of the centre there is no usable direction, so the NPC's facing
			// is used instead of dividing by a near-zero length.
			Vector3d dir = flat < 1.0E-3 ? StoryKitVisuals.facing(npc.field_70761_aq)
					: new Vector3d(away.field_72450_a / flat, 0, away.field_72449_c / flat);
			// The horizontal speed scales with push while the lift is a fixed 0.35.
			body.func_213293_j(dir.field_72450_a * push, 0.35, dir.field_72449_c * push);
			body.field_70133_I = true;
			body.field_70160_al = true;
			// Players are sent an SEntityVelocityPacket so their client receives the new motion.
			if (body instanceof ServerPlayerEntity && ((ServerPlayerEntity) body).field_71135_a != null)
				((ServerPlayerEntity) body).field_71135_a.func_147359_a(new SEntityVelocityPacket(body));
			body.field_70143_R = 0;
			pushed++;
		}
		TayuyaFlute.effect(npc, 4, 7f, npc.field_70761_aq, SHOCKWAVE_VISUAL_TICKS, true);
		MagnetJutsuEffects.shake(world, npc, center, 16, .7f, 8, npc.func_145782_y() ^ 0x5A17);
		TayuyaPhantomSoundChains.playTo(npc, SHOCK, 2f, .62f);
		// Returns how many bodies were actually pushed.
		return pushed;
	}

	private static boolean isOpponent(LivingEntity npc, Entity other) {
		if (!(other instanceof LivingEntity))
			return false;
		// Watching or downed entities are never opponents.
		if (NpcAllyController.isWatching(other) || NpcAllyController.isDowned(other))
			return false;
		// An encounter alliance answer wins when it is non-null: true means same side, so not an
		// opponent. Otherwise only fight-legal players and CustomEntity NPCs count.
		Boolean side = NpcEncounterAlliance.resolve(npc, (LivingEntity) other);
		if (side != null)
			return !side;
		return NpcGenjutsuMoves.isFightLegalTarget(npc, (LivingEntity) other)
				&& (other instanceof ServerPlayerEntity || other instanceof ShinobiNpcEntity.CustomEntity);
	}

	public static boolean canCastStance(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		return false;
	}

	/** Lets Resilience shorten control durations on server-side NPCs; effects of one tick or less are unchanged. */
	public static int resist(@Nullable Entity target, int ticks) {
		// Durations of one tick or less, non-NPC targets and client-side NPCs all return ticks
		// unchanged.
		if (ticks <= 1 || !(target instanceof ShinobiNpcEntity.CustomEntity))
			return ticks;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) target;
		if (npc.field_70170_p == null || npc.field_70170_p.field_72995_K)
			return ticks;
		return TayuyaKitMath.resistedTicks(ticks, hasStance(npc, "npc_cursed_seal_resilience"));
	}

	static boolean hasStance(@Nullable ShinobiNpcEntity.CustomEntity npc, String id) {
		// Null NPCs, NPCs failing the entity check and NPCs with no live fight never have a
		// stance, so level() falls back to 1 for them.
		if (npc == null || !npc.func_70089_S() || !NpcFightRuntime.isFightLive(npc))
			return false;
		NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
		return phase != null && phase.getLoadout().contains(id);
	}

	private static final class Transform {
		final long start;
		final long end;
		final int level;
		/**
		 * Set only once per transform, by onLivingUpdate, on the instance held in the map.
		 */
		boolean shockwave;

		Transform(long start, long end, int level) {
			this.start = start;
			this.end = end;
			this.level = level;
		}
	}

	/** Stops any phrase TayuyaPhantomSoundChains is playing for the npc. */
	private static final class TayuyaPhantomSoundChainsHook {
		static void cancelPhrase(LivingEntity npc) {
			TayuyaPhantomSoundChains.interrupt(npc);
		}
	}
}
