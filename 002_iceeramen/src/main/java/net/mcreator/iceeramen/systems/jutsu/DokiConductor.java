/*
 * Keeps per-summoner band state for an NPC Tayuya's three doki and drives it from Forge events on
 * the logical server. onLivingUpdate ticks each band through the summoning cast, threat sampling,
 * freezes and the riff state machine, and ticks each adopted doki into formation or hold.
 * castSummon starts a cast whose arrival step spawns and adopts the doki, linking them through
 * BANDS and SUMMONER_OF, which every query and handler reads. command picks a doki and a target
 * and arms a riff, and when the riff ends dispatch hands the action to DokiActions. Hurt,
 * knockback and non-music casts freeze the flute, death and lethal damage make doki vanish, and
 * world unload or server stop clear both maps.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSummons;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Server-side conductor for the Doki summoned by an NPC Tayuya in a scripted fight:
 * it runs the summoning cast, drives the flute commands and cleans the band up.
 * Identity is kept in the two maps {@link #BANDS} (summoner to band) and
 * {@link #SUMMONER_OF} (doki to summoner).
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DokiConductor {
	/**
	 * Only static members are used, so no instance is ever made.
	 */
	private DokiConductor() {
	}

	/** Speed modifier given to the doki from combat phase 2 on. */
	private static final UUID SEAL_SPEED_ID = UUID.fromString("2f6d9c1e-4b7a-4d2e-9a61-d0c1b9e7a3f4");

	/** True while the doki's summoner is alive and holds the flute stance. */
	public static boolean isConducted(@Nullable LivingEntity doki) {
		// A null argument or a doki with no recorded summoner is never conducted; stanceOn further
		// requires a live scripted fight whose phase loadout lists npc_demonic_flute.
		LivingEntity summoner = doki == null ? null : SUMMONER_OF.get(doki);
		return summoner != null && summoner.func_70089_S() && stanceOn(summoner);
	}

	/** Rooted or fully stunned doki take no commands. */
	public static boolean isIdled(@Nullable LivingEntity doki) {
		// Null yields false, so callers that need a live doki still test alive themselves, as
		// command and dispatch do.
		return doki != null && (CombatControlStatusSystem.isMovementRooted(doki)
				|| CombatControlStatusSystem.isFullyStunned(doki));
	}

	// ------------------------------------------------------------------ band state

	static final class Band {
		/**
		 * Indexed by kind as kindIndex maps it: 0 club, 1 claw, 2 needle. A slot is emptied when
		 * its doki vanishes or when the world refuses to add it.
		 */
		final DokiEntity[] doki = new DokiEntity[3];
		/** Every id ever summoned by this band. */
		final List<UUID> everSummoned = new ArrayList<>();
		/**
		 * Set by the first cast and never reset, so every later cast counts as a resummon; passed
		 * to DokiRules.maySummon together with resummonedThisPhase.
		 */
		boolean everSummonedBand;
		/**
		 * Cleared by tickBand whenever the combat phase number changes, but not on the very first
		 * phase it sees.
		 */
		boolean resummonedThisPhase;
		/**
		 * Starts at -1 so the first phase read is only recorded, without clearing
		 * resummonedThisPhase.
		 */
		int phaseSeen = -1;
		/**
		 * Sentinel far in the past; dividing by 4 leaves room so now - allDownAt in canSummon
		 * cannot overflow. tickBand sets it to now once all doki are down after a summon and
		 * restores the sentinel while any doki lives.
		 */
		long allDownAt = Long.MIN_VALUE / 4;

		// summon cast
		long summonStart = -1;

		// flute state machine
		long nextCommandAt;
		/**
		 * Written by freeze through DokiRules.freezeUntil and read by DokiRules.playing in
		 * tickBand.
		 */
		long frozenUntil;
		/**
		 * The playing decision of the last tickBand, read by isPlaying, isFrozen and tickDoki
		 * between band ticks.
		 */
		boolean playingLast;
		/**
		 * Lets tickBand roar only on the tick the transformation begins, not on every tick of it.
		 */
		boolean transformingLast;
		/**
		 * -1 means no riff is pending; otherwise the slot whose doki is dispatched at riffEndAt.
		 */
		int riffKind = -1;
		long riffEndAt;
		@Nullable
		UUID riffTarget;
		@Nullable
		DokiVfx.VfxEntity riffNotes;
		int lastCastCooldown;

		// per-target samples shared by every decision in this band
		final Map<UUID, Deque<double[]>> history = new HashMap<>();
		/**
		 * Distance from the last sample, used only to compute the per-tick approach rate.
		 */
		final Map<UUID, Double> lastDistance = new HashMap<>();
		/**
		 * Smoothed approach rate, positive while a target closes in. Example: last distance 10,
		 * now 8 gives rate 2; with a previous value of 1 it becomes 0.6 * 1 + 0.4 * 2 = 1.4.
		 */
		final Map<UUID, Double> closing = new HashMap<>();

		// master adapter handed to the doki, rebuilt if the summoner changes
		@Nullable
		NpcMaster master;

		/**
		 * Rebuilds the adapter whenever the stored NpcMaster wraps a different entity, so doki
		 * configured later always follow this summoner.
		 */
		NpcMaster master(ShinobiNpcEntity.CustomEntity tayuya) {
			if (master == null || master.tayuya != tayuya)
				master = new NpcMaster(tayuya);
			return master;
		}

		/**
		 * Counts only slots that pass alive, so removed or dead entities left in the array do not
		 * count.
		 */
		int liveCount() {
			int live = 0;
			for (DokiEntity doki : doki)
				if (alive(doki))
					live++;
			return live;
		}
	}

	/**
	 * Weak keys let an entity that is no longer referenced drop out of both maps. A band holds its
	 * summoner, so bands of dead or removed summoners are also dropped explicitly.
	 */
	private static final Map<LivingEntity, Band> BANDS = new WeakHashMap<>();
	/**
	 * Doki to summoner; filled in adopt and emptied in vanish. Its key set is also how the event
	 * handlers tell this conductor's doki from other entities.
	 */
	private static final Map<LivingEntity, LivingEntity> SUMMONER_OF = new WeakHashMap<>();

	/**
	 * Doki without an NPC summoner fight at scale 1.
	 */
	static float fightScale(@Nullable LivingEntity doki) {
		LivingEntity summoner = summonerOf(doki);
		return summoner instanceof ShinobiNpcEntity.CustomEntity
			? (float) NpcFightSummons.outgoingScale(
				(ShinobiNpcEntity.CustomEntity) summoner) : 1.0F;
	}
	/**
	 * Example: addLevel 11 gives 1 + 10 * 0.018 = 1.18; addLevel 1 or below clamps to 1.0.
	 */
	static float levelScale(@Nullable LivingEntity doki) {
		return (float) (1.0 + Math.max(0, addLevel(doki) - 1) * 0.018);
	}
	/**
	 * Falls back to 1 when the summoner is unknown or not an NPC, which levelScale turns into
	 * scale 1.0.
	 */
	static int addLevel(@Nullable LivingEntity doki) {
		LivingEntity summoner = summonerOf(doki);
		return summoner instanceof ShinobiNpcEntity.CustomEntity
			? NpcFightSummons.addLevel(
				(ShinobiNpcEntity.CustomEntity) summoner, -2) : 1;
	}

	/**
	 * Returns a fresh list, empty when the summoner has no band, holding only live doki in slot
	 * order.
	 */
	public static List<DokiEntity> dokiOf(@Nullable LivingEntity tayuya) {
		List<DokiEntity> out = new ArrayList<>();
		Band band = tayuya == null ? null : BANDS.get(tayuya);
		if (band == null)
			return out;
		for (DokiEntity doki : band.doki)
			if (alive(doki))
				out.add(doki);
		return out;
	}

	/**
	 * Out-of-range kinds and dead or empty slots both give null.
	 */
	@Nullable
	public static DokiEntity doki(@Nullable LivingEntity tayuya, int kind) {
		Band band = tayuya == null ? null : BANDS.get(tayuya);
		if (band == null || kind < 0 || kind >= 3)
			return null;
		return alive(band.doki[kind]) ? band.doki[kind] : null;
	}

	/**
	 * True from castSummon until tickSummon clears summonStart at cast age 64.
	 */
	public static boolean isSummoning(@Nullable LivingEntity tayuya) {
		Band band = tayuya == null ? null : BANDS.get(tayuya);
		return band != null && band.summonStart >= 0;
	}

	/**
	 * -1 without a band or a world; otherwise the wait, clamped to 0 once the command time has
	 * passed.
	 */
	public static long ticksToNextCommand(@Nullable LivingEntity tayuya) {
		Band band = tayuya == null ? null : BANDS.get(tayuya);
		if (band == null || tayuya.field_70170_p == null)
			return -1;
		return Math.max(0, band.nextCommandAt - tayuya.field_70170_p.func_82737_E());
	}

	/**
	 * Also -1 when the summoner has no band.
	 */
	public static int riffKind(@Nullable LivingEntity tayuya) {
		Band band = tayuya == null ? null : BANDS.get(tayuya);
		return band == null ? -1 : band.riffKind;
	}

	// ------------------------------------------------------------------ helpers

	static boolean alive(@Nullable Entity entity) {
		// Needs both a passing func_70089_S check and an unset field_70128_L flag.
		return entity != null && entity.func_70089_S() && !entity.field_70128_L;
	}

	/**
	 * Requires a live scripted fight whose current phase loadout contains the flute move; any
	 * other entity type fails.
	 */
	static boolean stanceOn(@Nullable LivingEntity tayuya) {
		if (!(tayuya instanceof ShinobiNpcEntity.CustomEntity))
			return false;
		ShinobiNpcEntity.CustomEntity npc =
			(ShinobiNpcEntity.CustomEntity) tayuya;
		if (!npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isFightLive(npc))
			return false;
		NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
		return phase != null && phase.getLoadout().contains("npc_demonic_flute");
	}

	/** Rooted, fully stunned or silenced: Tayuya can neither cast nor keep playing. */
	static boolean controlled(LivingEntity tayuya) {
		return CombatControlStatusSystem.isMovementRooted(tayuya)
			|| CombatControlStatusSystem.isFullyStunned(tayuya)
			|| CombatControlStatusSystem.isJutsuSilenced(tayuya);
	}

	// ------------------------------------------------------------------ summon cast

	public static boolean canSummon(@Nullable ShinobiNpcEntity.CustomEntity npc,
			@Nullable LivingEntity target) {
		// Checks run cheapest first: logical server world, the summoner's own state, fight
		// leadership, then control effects and the transformation.
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()
				|| !NpcFightRuntime.isFightLive(npc))
			return false;
		if (!NpcFightSummons.leadsLiveFight(npc)) return false;
		if (controlled(npc) || TayuyaCursedSeal.isTransforming(npc))
			return false;
		// Creates a band as a side effect even if the summon is then refused.
		Band band = band(npc);
		// A cast already in progress blocks another one.
		if (band.summonStart >= 0)
			return false;
		// With the sentinel in allDownAt the elapsed value is very large.
		long now = npc.field_70170_p.func_82737_E();
		return DokiRules.maySummon(band.liveCount(), band.everSummonedBand,
			band.resummonedThisPhase, now - band.allDownAt);
	}

	/** Starts the summoning cast; the doki arrive partway through it. */
	public static boolean castSummon(ShinobiNpcEntity.CustomEntity npc,
			@Nullable LivingEntity target) {
		if (!canSummon(npc, target))
			return false;
		Band band = band(npc);
		long now = npc.field_70170_p.func_82737_E();
		// From here tickBand drives the cast through tickSummon each tick.
		band.summonStart = now;
		// Any summon after the first counts as this phase's resummon.
		if (band.everSummonedBand)
			band.resummonedThisPhase = true;
		band.everSummonedBand = true;
		if (target != null)
			face(npc, target.func_213303_ch());
		TayuyaFlute.play(npc, 70, 0);
		play(npc, "doki_summon_bars", 1.6F, 1.0F);
		DokiVfx.notes(npc, null, 3, 54);
		// Raises the cast cooldown to at least 64, matching the 64-tick cast length in tickSummon,
		// and never lowers a longer one.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 64));
		NpcFightRuntime.bark(npc, "doki_summon");
		return true;
	}

	private static void tickSummon(ShinobiNpcEntity.CustomEntity npc, Band band,
			long now) {
		// Ages are counted in band ticks from summonStart; the steps below match exact ages, so
		// they rely on being called on every tick of the cast.
		int age = (int) (now - band.summonStart);
		// Applies to Tayuya the same pinning hold applies to a doki: path cleared and motion
		// reduced to its non-positive vertical part.
		npc.func_70661_as().func_75499_g();
		npc.func_213293_j(0, Math.min(0, npc.func_213322_ci().field_72448_b), 0);
		// Timeline: smoke at age 49, arrival at 54, end at 64, and the first command 40 ticks
		// after the end.
		if (age == 49)
			preSmoke(npc);
		if (age == 54)
			arrive(npc, band);
		if (age >= 64) {
			band.summonStart = -1;
			band.nextCommandAt = now + 40;
		}
	}

	/** Puffs smoke at the three landing spots just before the doki arrive, in the same
	 * circle the arrival places them in. */
	private static void preSmoke(ShinobiNpcEntity.CustomEntity npc) {
		// Picks the yaw exactly as arrive does, so the smoke lands where the doki will stand;
		// spots without ground are skipped.
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		LivingEntity threat = threat(npc);
		float yaw = threat != null
			? RockLeeTaijutsu.yawToward(npc.func_213303_ch(), threat.func_213303_ch()) : npc.field_70761_aq;
		for (int kind = 0; kind < 3; kind++) {
			double[] slot = DokiRules.slot(kind);
			double[] offset = DokiRules.rotate(slot[0], slot[1], yaw);
			Vector3d ground = NpcSubstitutionReaction.groundAt(world,
				npc.func_226277_ct_() + offset[0], npc.func_226278_cu_(), npc.func_226281_cx_() + offset[1]);
			if (ground != null)
				DokiVfx.smoke(npc, ground, 2.4F);
		}
	}

	/**
	 * Faces the formation toward the nearest player-side body, falling back to Tayuya's current
	 * body yaw.
	 */
	private static void arrive(ShinobiNpcEntity.CustomEntity npc, Band band) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		float yaw = npc.field_70761_aq;
		LivingEntity threat = threat(npc);
		if (threat != null)
			yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), threat.func_213303_ch());
		int landed = 0;
		for (int kind = 0; kind < 3; kind++) {
			if (alive(band.doki[kind]))
				continue; // only empty slots are refilled
			// The entity factory may yield null; that slot then stays empty until a later summon.
			DokiEntity doki = TayuyaClanDokiEntities.DOKI.func_200721_a(world);
			if (doki == null)
				continue;
			double[] slot = DokiRules.slot(kind);
			double[] offset = DokiRules.rotate(slot[0], slot[1], yaw);
			// The doki is first placed at Tayuya because standingSpot tests candidate positions by
			// moving this body and puts it back here afterwards.
			doki.func_70012_b(npc.func_226277_ct_(), npc.func_226278_cu_(), npc.func_226281_cx_(), yaw, 0f);
			Vector3d spot = standingSpot(world, doki, npc.func_226277_ct_() + offset[0], npc.func_226278_cu_(),
				npc.func_226281_cx_() + offset[1]);
			// With no free spot among the seven heights tried, the doki appears at Tayuya's
			// position.
			if (spot == null)
				spot = npc.func_213303_ch();
			doki.func_70012_b(spot.field_72450_a, spot.field_72448_b, spot.field_72449_c, yaw, 0f);
			doki.field_70759_as = yaw;
			doki.field_70761_aq = yaw;
			// Adoption is completed before the doki is added to the world.
			doki.configure(band.master(npc), kindOf(kind));
			doki.setMode(DokiEntityRules.Mode.RAMPAGE);
			doki.setFocused(true);
			// Links the doki in both the slot and SUMMONER_OF, so events during the add already
			// see it as a doki of this band.
			adopt(npc, band, doki, kind);
			// If the world refuses the entity, the slot and the summoner link are undone; the id
			// stays in everSummoned.
			if (!world.func_217376_c(doki)) {
				band.doki[kind] = null;
				SUMMONER_OF.remove(doki);
				continue;
			}
			DokiVfx.smoke(doki, doki.func_213303_ch(), 2.4F);
			landed++;
		}
		// One poof per arrival, placed 4.5 blocks ahead of Tayuya along the yaw and 1 block up.
		if (landed > 0) {
			SoundEvent poof = sound("animal_summon_poof");
			InuzukaStoryVisuals.playFor(npc, poof,
				npc.func_213303_ch().func_72441_c(DokiRules.rotate(0, 4.5, yaw)[0], 1.0, DokiRules.rotate(0, 4.5, yaw)[1]),
				2.0F, 0.85F);
		}
	}

	/** Puts the doki in its slot, links it to its summoner and scales its health to hers. */
	static void adopt(ShinobiNpcEntity.CustomEntity tayuya, Band band,
			DokiEntity doki, int kind) {
		band.doki[kind] = doki;
		band.everSummoned.add(doki.func_110124_au());
		SUMMONER_OF.put(doki, tayuya);
		// Max health derives from the summoner's value through DokiRules.dokiHealth.
		doki.setMaxHealthTo(DokiRules.dokiHealth(tayuya.func_110138_aP()));
		// The same two null calls are repeated every tick in tickDoki while the stance holds.
		doki.func_70624_b(null);
		doki.func_70604_c(null);
	}

	@Nullable
	static Vector3d standingSpot(ServerWorld world, LivingEntity body, double x, double y, double z) {
		double ox = body.func_226277_ct_(), oy = body.func_226278_cu_(), oz = body.func_226281_cx_();
		Vector3d found = null;
		for (int dy : new int[] { 0, 1, -1, 2, -2, 3, -3 }) {
			double ty = Math.floor(y) + dy;
			body.func_70107_b(x, ty, z);
			if (world.func_226669_j_(body) && !world.func_226665_a__(body,
					body.func_174813_aQ().func_72317_d(0, -0.2, 0)) && !world.func_72953_d(body.func_174813_aQ())) {
				found = new Vector3d(x, ty, z);
				break;
			}
		}
		body.func_70107_b(ox, oy, oz);
		return found;
	}

	// ------------------------------------------------------------------ per-band AI

	/** Doki master backed by an NPC Tayuya: the doki fight the player side of her fight. */
	static final class NpcMaster implements DokiMaster {
		/**
		 * Wraps one Tayuya; band.master swaps the instance when the summoner changes.
		 */
		private final ShinobiNpcEntity.CustomEntity tayuya;
		NpcMaster(ShinobiNpcEntity.CustomEntity tayuya) { this.tayuya = tayuya; }
		/**
		 * Reports no body once the summoner fails alive.
		 */
		@Override @Nullable public LivingEntity body() { return alive(tayuya) ? tayuya : null; }
		@Override public UUID id() { return tayuya.func_110124_au(); }
		@Override @Nullable public UUID playerId() { return null; }
		@Override public boolean legal(DokiEntity doki, LivingEntity target) {
			return DokiActions.legal(doki, target);
		}
		@Override public List<LivingEntity> candidates(DokiEntity doki) {
			// Copies the player side so callers cannot change the fight's own collection.
			return new ArrayList<>(NpcFightSummons.playerSide(tayuya));
		}
		@Override @Nullable public LivingEntity focusTarget() {
			// Follows Tayuya's own attack target.
			LivingEntity target = tayuya.func_70638_az();
			return target != null && target.func_70089_S() ? target : null;
		}
		@Override public boolean isRangedAttacker(LivingEntity entity) { return false; }
		// Damage comes from the stance-off hit table, not from the passed amount.
		@Override public boolean strike(DokiEntity doki, LivingEntity target, float damage, String cause) {
			// The passed damage and cause are ignored; the hit comes from DokiRules.stanceOffHit
			// for the doki's kind and level.
			return DokiActions.strike(doki, target,
				DokiRules.stanceOffHit(doki.kind(),
					DokiConductor.addLevel(doki)));
		}
		@Override public void onDokiFell(DokiEntity doki) {}
		@Override public boolean conducts(DokiEntity doki) {
			return DokiConductor.isConducted(doki);
		}
		/**
		 * Fixed leash of 48 blocks for every doki of this master.
		 */
		@Override public double leashRange() { return 48.0; }
		@Override public boolean shields(DokiEntity doki,
				@Nullable Entity attacker) {
			if (attacker == null) return false;
			LivingEntity responsible = attacker instanceof LivingEntity ? (LivingEntity) attacker : null;
			// Boss-side attackers are checked first and are always shielded.
			if (NpcFightSummons.onBossSide(tayuya, attacker)) return true;
			// A player failing the func_184812_l_ check is shielded against unless the fight
			// allows that player's id.
			if (attacker instanceof PlayerEntity
					&& !((PlayerEntity) attacker).func_184812_l_()) {
				boolean authorised = NpcFightSummons.allows(tayuya, attacker.func_110124_au());
				return !authorised;
			}
			// Hits from other doki are shielded.
			return responsible instanceof DokiEntity;
		}
		@Override @Nullable public Entity privacyCaster() { return tayuya; }
	}

	/**
	 * Lazily creates the band; only on creation are bands whose key has field_70128_L set swept
	 * from the map.
	 */
	private static Band band(LivingEntity tayuya) {
		Band band = BANDS.get(tayuya);
		if (band == null) {
			BANDS.keySet().removeIf(entity -> entity.field_70128_L);
			band = new Band();
			BANDS.put(tayuya, band);
		}
		return band;
	}

	/**
	 * Reflects the last band tick, so it lags live state by at most one tick.
	 */
	public static boolean isPlaying(@Nullable LivingEntity tayuya) {
		Band band = tayuya == null ? null : BANDS.get(tayuya);
		return band != null && band.playingLast;
	}

	/**
	 * Null for a null argument or any entity this conductor never adopted.
	 */
	@Nullable
	public static LivingEntity summonerOf(@Nullable LivingEntity doki) {
		return doki == null ? null : SUMMONER_OF.get(doki);
	}

	// ------------------------------------------------------------------ kind <-> int bridge

	public static int kindOf(@Nullable LivingEntity doki) {
		return doki instanceof DokiEntity
			? kindIndex(((DokiEntity) doki).kind()) : -1;
	}

	/**
	 * CLUB and CLAW map to 0 and 1; NEEDLE and any other kind fall to 2.
	 */
	static int kindIndex(TayuyaClanMath.DokiKind kind) {
		switch (kind) {
			case CLUB: return 0;
			case CLAW: return 1;
			default: return 2;
		}
	}

	/**
	 * Anything other than 0 or 1, including -1, yields NEEDLE.
	 */
	static TayuyaClanMath.DokiKind kindOf(int kind) {
		return kind == 0 ? TayuyaClanMath.DokiKind.CLUB
			: kind == 1 ? TayuyaClanMath.DokiKind.CLAW
			: TayuyaClanMath.DokiKind.NEEDLE;
	}

	// ------------------------------------------------------------------ sound event access

	@Nullable
	static SoundEvent sound(String name) {
		// Null when the name is not in the mod's sound map; play skips such sounds, while other
		// callers pass the result on as is.
		return IceeramenModElements.sounds.get(new ResourceLocation("iceeramen", name));
	}

	/**
	 * Sounds at the entity's eye height.
	 */
	static void play(LivingEntity at, String name, float volume, float pitch) {
		SoundEvent event = sound(name);
		if (event != null)
			InuzukaStoryVisuals.playFor(at, event,
				at.func_213303_ch().func_72441_c(0, at.func_70047_e(), 0), volume, pitch);
	}

	/**
	 * Sets all three yaw fields so the turn shows at once.
	 */
	static void face(LivingEntity body, Vector3d at) {
		float yaw = RockLeeTaijutsu.yawToward(body.func_213303_ch(), at);
		body.field_70177_z = yaw;
		body.field_70759_as = yaw;
		body.field_70761_aq = yaw;
	}

	/**
	 * True when the doki is conducted but the last band tick decided the flute is silent, as
	 * during a freeze, a transformation or the summoning cast.
	 */
	public static boolean isFrozen(@Nullable LivingEntity doki) {
		LivingEntity summoner = doki == null ? null : SUMMONER_OF.get(doki);
		Band band = summoner == null ? null : BANDS.get(summoner);
		return band != null && isConducted(doki) && !band.playingLast;
	}

	// ------------------------------------------------------------------ events

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		// Doki are handled first and return early, so a doki is never ticked as a band owner.
		LivingEntity entity = event.getEntityLiving();
		if (entity instanceof DokiEntity && entity.field_70170_p != null
				&& !entity.field_70170_p.field_72995_K && SUMMONER_OF.containsKey(entity)) {
			tickDoki((DokiEntity) entity);
			return;
		}
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)
				|| entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			return;
		ShinobiNpcEntity.CustomEntity npc =
			(ShinobiNpcEntity.CustomEntity) entity;
		Band band = BANDS.get(npc);
		// A band is only created once the flute stance is on, but an existing band keeps ticking
		// after the stance drops.
		if (band == null && !stanceOn(npc))
			return;
		if (band == null)
			band = band(npc);
		// Dead summoners are not ticked; onDeath removes their band.
		if (npc.func_70089_S())
			tickBand(npc, band);
	}

	private static void tickBand(ShinobiNpcEntity.CustomEntity npc, Band band) {
		// Order matters: phase bookkeeping, the cast, threat samples, freeze, the playing
		// decision, seal speed, then riff handling.
		long now = npc.field_70170_p.func_82737_E();
		int phase = npc.getCombatPhaseNumber();
		if (phase != band.phaseSeen) {
			if (band.phaseSeen >= 0)
				band.resummonedThisPhase = false;
			band.phaseSeen = phase;
		}
		int live = band.liveCount();
		// Example: the last doki falls at tick 5000 with allDownAt at the sentinel, so allDownAt
		// becomes 5000 and stays there while live stays 0.
		if (live == 0 && band.everSummonedBand && band.allDownAt < now - 100000)
			band.allDownAt = now;
		if (live > 0)
			band.allDownAt = Long.MIN_VALUE / 4;

		if (band.summonStart >= 0) {
			tickSummon(npc, band, now);
		}

		// Samples every tick, even while silent, so trails and closing rates are current when
		// music resumes.
		sampleThreats(npc, band);

		// The transformation blocks the riffs; the doki roar as it begins.
		boolean stance = stanceOn(npc);
		boolean transforming = TayuyaCursedSeal.isTransforming(npc);
		// Rising edge only: roar fires on the first transforming tick.
		if (transforming && !band.transformingLast)
			roar(npc, band);
		band.transformingLast = transforming;
		// Control effects or the transformation silence the flute.
		if (stance && (controlled(npc) || transforming))
			freeze(npc, band, now, true);

		// The flute also counts as silent for the whole summoning cast.
		boolean playing = DokiRules.playing(stance, controlled(npc) || transforming,
			now, band.frozenUntil, false) && band.summonStart < 0;
		// When music resumes, the next command comes no sooner than 10 ticks later.
		if (playing && !band.playingLast && band.nextCommandAt < now + 10)
			band.nextCommandAt = now + 10;
		band.playingLast = playing;

		applySealSpeed(band, phase);

		// Without music or live doki nothing is commanded; a pending riff is kept only while music
		// plays.
		if (!playing || live == 0) {
			if (band.riffKind >= 0 && !playing)
				band.riffKind = -1; // a pending riff is dropped when the music stops
			return;
		}

		// Keep the flute going once a second while the band is up.
		if (now % 20 == 0 && !TayuyaPhantomSoundChains.isPlayingPhrase(npc)
				&& (!TayuyaFlute.isPlaying(npc) || TayuyaFlute.playingStyle(npc) == 0))
			TayuyaFlute.play(npc, 30, 0);

		// While a riff is pending no new command is chosen; it is dispatched once due.
		if (band.riffKind >= 0) {
			if (now >= band.riffEndAt)
				dispatch(npc, band);
			return;
		}
		if (now < band.nextCommandAt || TayuyaPhantomSoundChains.isPlayingPhrase(npc)
				|| DokiRevolt.isTelling(npc))
			return;
		command(npc, band, now);
	}

	private static void command(ShinobiNpcEntity.CustomEntity npc, Band band,
			long now) {
		// A doki is available only when idle and within range + 8 of Tayuya; not hiding that is 22
		// + 8 = 30, compared squared as 900.
		boolean[] available = new boolean[3];
		for (int kind = 0; kind < 3; kind++) {
			DokiEntity doki = band.doki[kind];
			available[kind] = alive(doki) && !isIdled(doki)
				&& !DokiActions.isActing(doki)
				&& !DokiRevolt.isPouring(doki)
				&& doki.func_70068_e(npc) <= sq(range(npc) + 8);
		}
		LivingEntity rusher = rusher(npc, band);
		LivingEntity still = stillPlayer(npc, band, now);
		LivingEntity slowed = DokiRevolt.slowedNear(npc, now, range(npc));
		// The three reads become flags for DokiRules.choose; a negative result means no doki suits
		// the moment.
		int kind = DokiRules.choose(rusher != null, still != null, slowed != null, available);
		// Flute move parameters default to 60, 40 and 60 ticks when the phase sets none.
		int cadence = DokiRules.cadence(npc.getCombatPhaseNumber(),
			NpcFightRuntime.moveParam(npc, "npc_demonic_flute", "cadence", 60.0),
			NpcFightRuntime.moveParam(npc, "npc_demonic_flute", "cadence_seal", 40.0),
			NpcFightRuntime.moveParam(npc, "npc_demonic_flute", "cadence_level_two", 60.0),
			TayuyaFlute.commandDelayTicks(npc));
		// With no choice, or below with no target, the band retries in 10 ticks.
		if (kind < 0) {
			band.nextCommandAt = now + 10;
			return;
		}
		LivingEntity target;
		// Needle takes the rusher; club prefers a slowed body, then a still player, then the
		// nearest; claw takes the nearest to itself.
		if (kind == 2)
			target = rusher;                                    // the needle answers the rusher
		else if (kind == 0)
			target = slowed != null ? slowed : still != null ? still : nearestTo(band.doki[kind], npc);
		else
			target = nearestTo(band.doki[kind], npc);           // nearest to that doki
		if (target == null) {
			band.nextCommandAt = now + 10;
			return;
		}
		DokiEntity doki = band.doki[kind];
		// Example: riffTicks 20, delay 0 and cadence 60 put dispatch at now + 20 and the next
		// command at now + 80, with the flute held 40 ticks and notes 24.
		int riff = DokiRules.riffTicks(kind) + TayuyaFlute.commandDelayTicks(npc);
		band.riffKind = kind;
		band.riffTarget = target.func_110124_au();
		band.riffEndAt = now + riff;
		band.nextCommandAt = now + riff + cadence;
		TayuyaFlute.play(npc, riff + 20, 0);
		play(npc, kind == 0 ? "doki_riff_drone" : kind == 1 ? "doki_riff_trill" : "doki_riff_chirp",
			1.4F, 1.0F);
		band.riffNotes = DokiVfx.notes(npc, doki, kind, riff + 4);
		// The doki turns to its target during the riff, before acting.
		doki.func_70671_ap().func_75651_a(target, 30f, 30f);
	}

	private static void dispatch(ShinobiNpcEntity.CustomEntity npc, Band band) {
		int kind = band.riffKind;
		// The riff is cleared before the checks, so a failed check drops the command instead of
		// retrying it.
		band.riffKind = -1;
		band.riffNotes = null;
		DokiEntity doki = kind >= 0 ? band.doki[kind] : null;
		Entity found = band.riffTarget == null
			? null : ((ServerWorld) npc.field_70170_p).func_217461_a(band.riffTarget);
		if (!alive(doki) || isIdled(doki) || !(found instanceof LivingEntity) || !found.func_70089_S())
			return;
		DokiActions.start(doki, npc, kind, (LivingEntity) found);
	}

	/**
	 * Hiding widens the command range from 22 to 36 blocks.
	 */
	private static double range(LivingEntity tayuya) {
		return TayuyaHideAndPlay.isHiding(tayuya) ? 36.0 : 22.0;
	}

	/** Each doki drops its action and roars as Tayuya's transformation begins. */
	private static void roar(ShinobiNpcEntity.CustomEntity npc, Band band) {
		// Each doki's pitch is drawn from 1.3 to 1.45.
		SoundEvent roar = sound("tailed_beast_raid_roar_2");
		for (DokiEntity doki : band.doki)
			if (alive(doki)) {
				DokiActions.cancel(doki);
				InuzukaStoryVisuals.playFor(npc, roar,
					doki.func_213303_ch().func_72441_c(0, doki.func_70047_e(), 0), 1.1F,
					1.3F + npc.func_70681_au().nextFloat() * 0.15F);
			}
	}

	// ------------------------------------------------------------------ threat reads

	private static void sampleThreats(ShinobiNpcEntity.CustomEntity npc, Band band) {
		// Samples only the player side of this fight; trails of bodies that leave are kept but no
		// longer updated.
		for (LivingEntity body : NpcFightSummons.playerSide(npc)) {
			UUID id = body.func_110124_au();
			Deque<double[]> trail = band.history.get(id);
			if (trail == null) {
				trail = new ArrayDeque<>();
				band.history.put(id, trail);
			}
			trail.addLast(new double[] { body.func_226277_ct_(), body.func_226281_cx_() });
			// Capped at 31 samples, one more than stillPlayer's minimum.
			while (trail.size() > 31)
				trail.removeFirst();
			double distance = flat(npc, body);
			Double last = band.lastDistance.put(id, distance);
			// Positive when the body moved closer since the last sample; 0 on its first sample.
			double rate = last == null ? 0 : last - distance;
			Double smooth = band.closing.get(id);
			// Exponential smoothing weighting the new rate by 0.4.
			band.closing.put(id, smooth == null ? rate : smooth * 0.6 + rate * 0.4);
		}
	}

	@Nullable
	private static LivingEntity rusher(ShinobiNpcEntity.CustomEntity npc,
			Band band) {
		// Among bodies DokiRules.rushing accepts, picks the one nearest to Tayuya.
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity body : NpcFightSummons.playerSide(npc)) {
			double distance = flat(npc, body);
			Double closing = band.closing.get(body.func_110124_au());
			if (!DokiRules.rushing(distance, closing == null ? 0 : closing))
				continue;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = body;
			}
		}
		return best;
	}

	@Nullable
	private static LivingEntity stillPlayer(ShinobiNpcEntity.CustomEntity npc,
			Band band, long now) {
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		// Reads players rather than the whole player side, and needs a full trail of 31 samples.
		for (LivingEntity body : NpcFightSummons.players(npc)) {
			Deque<double[]> trail = band.history.get(body.func_110124_au());
			if (trail == null || trail.size() <= 30)
				continue;
			double moved = 0;
			// moved is the largest distance from the current position to any sampled spot.
			for (double[] at : trail)
				moved = Math.max(moved, Math.hypot(at[0] - body.func_226277_ct_(), at[1] - body.func_226281_cx_()));
			double distance = flat(npc, body);
			if (!DokiRules.still(moved) || distance > range(npc))
				continue;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = body;
			}
		}
		return best;
	}

	@Nullable
	static LivingEntity nearestTo(@Nullable LivingEntity from, ShinobiNpcEntity.CustomEntity npc) {
		if (from == null)
			return null;
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity body : NpcFightSummons.playerSide(npc)) {
			if (flat(npc, body) > range(npc))
				continue;
			double distance = from.func_70068_e(body);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = body;
			}
		}
		return best;
	}

	@Nullable
	static LivingEntity threat(ShinobiNpcEntity.CustomEntity npc) {
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity body : NpcFightSummons.playerSide(npc)) {
			double distance = npc.func_70068_e(body);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = body;
			}
		}
		return best;
	}

	/**
	 * Distance over dx and dz only, ignoring the third coordinate.
	 */
	static double flat(Entity a, Entity b) {
		double dx = a.func_226277_ct_() - b.func_226277_ct_();
		double dz = a.func_226281_cx_() - b.func_226281_cx_();
		return Math.sqrt(dx * dx + dz * dz);
	}

	private static double sq(double v) {
		return v * v;
	}

	// ------------------------------------------------------------------ doki husk

	private static void tickDoki(DokiEntity doki) {
		// A doki with no recorded summoner vanishes on its next tick.
		LivingEntity summoner = SUMMONER_OF.get(doki);
		if (summoner == null) {
			vanish(doki, false);
			return;
		}
		// A dead summoner, one in another world, one that is not an NPC or a fight that ended also
		// send the doki away.
		if (!alive(summoner) || summoner.field_70170_p != doki.field_70170_p
				|| !(summoner instanceof ShinobiNpcEntity.CustomEntity)
				|| !NpcFightRuntime.isFightLive(
					(ShinobiNpcEntity.CustomEntity) summoner)) {
			vanish(doki, false);
			return;
		}
		// Without the stance the doki is left to its own goals: neither held nor moved here.
		if (!stanceOn(summoner))
			return;
		doki.func_70624_b(null);
		doki.func_70604_c(null);
		Band band = BANDS.get(summoner);
		// An acting or pouring doki is left to that action.
		if (DokiActions.isActing(doki)
				|| DokiRevolt.isPouring(doki))
			return;
		// Formation only while the flute plays and the doki is neither idled nor in a
		// transformation; otherwise it holds still.
		if (band != null && band.playingLast && !isIdled(doki)
				&& !TayuyaCursedSeal.isTransforming(summoner))
			formation(doki, (ShinobiNpcEntity.CustomEntity) summoner,
				kindOf(doki));
		else
			hold(doki);
	}

	/**
	 * Clears the path and keeps only the non-positive vertical part of the motion, so the doki can
	 * fall but not move sideways.
	 */
	static void hold(DokiEntity doki) {
		doki.func_70661_as().func_75499_g();
		doki.func_213293_j(0, Math.min(0, doki.func_213322_ci().field_72448_b), 0);
	}

	private static void formation(DokiEntity doki,
			ShinobiNpcEntity.CustomEntity tayuya, int kind) {
		// Without a threat or a known kind the doki holds.
		LivingEntity threat = threat(tayuya);
		if (threat == null || kind < 0) {
			hold(doki);
			return;
		}
		Vector3d origin = tayuya.func_213303_ch();
		double distance = flat(tayuya, threat);
		float yaw = RockLeeTaijutsu.yawToward(origin, threat.func_213303_ch());
		// Slot depends on the threat's horizontal distance from Tayuya, in the frame that faces
		// the threat.
		double[] slot = DokiRules.formation(kind, distance);
		// While Tayuya hides, the doki form up around the threat instead.
		if (TayuyaHideAndPlay.isHiding(tayuya)) {
			origin = threat.func_213303_ch();
			yaw = RockLeeTaijutsu.yawToward(origin, tayuya.func_213303_ch());
			// Hiding slots sit 4 blocks from the threat toward Tayuya, with club 2.5 to one side,
			// claw 2.5 to the other and needle centred.
			slot = new double[] { kind == 0 ? -2.5 : kind == 1 ? 2.5 : 0, 4.0 };
		}
		double[] offset = DokiRules.rotate(slot[0], slot[1], yaw);
		double x = origin.field_72450_a + offset[0];
		double z = origin.field_72449_c + offset[1];
		double dx = x - doki.func_226277_ct_();
		double dz = z - doki.func_226281_cx_();
		// Within 1.4 blocks of its slot the doki stops and watches the threat.
		if (dx * dx + dz * dz < 1.4 * 1.4) {
			doki.func_70661_as().func_75499_g();
			doki.func_70671_ap().func_75651_a(threat, 20f, 20f);
			return;
		}
		// Paths are renewed every 10 ticks of the doki or when the func_75500_f check passes, not
		// on every tick.
		if (doki.field_70173_aa % 10 == 0 || doki.func_70661_as().func_75500_f())
			doki.func_70661_as().func_75492_a(x, origin.field_72448_b, z, 1.0);
	}

	// ------------------------------------------------------------------ cursed seal tempo

	private static void applySealSpeed(Band band, int phase) {
		for (DokiEntity doki : band.doki) {
			if (!alive(doki))
				continue;
			ModifiableAttributeInstance speed = doki.func_110148_a(Attributes.field_233821_d_);
			if (speed == null)
				continue;
			boolean has = speed.func_111127_a(SEAL_SPEED_ID) != null;
			if (phase >= 2 && !has)
				speed.func_233767_b_(new AttributeModifier(SEAL_SPEED_ID, "Doki seal tempo",
					0.25, AttributeModifier.Operation.MULTIPLY_TOTAL));
			else if (phase < 2 && has)
				speed.func_188479_b(SEAL_SPEED_ID);
		}
	}

	// ------------------------------------------------------------------ vanish

	static void vanish(DokiEntity doki, boolean defeated) {
		// Returns at once for an entity already flagged, so repeat calls only act once.
		if (doki.field_70128_L)
			return;
		DokiActions.cancel(doki);
		DokiRevolt.endFor(doki);
		DokiVfx.smoke(doki, doki.func_213303_ch(), 2.4F);
		InuzukaStoryVisuals.playFor(doki,
			sound("animal_summon_poof"), doki.func_213303_ch().func_72441_c(0, 1.5, 0), 1.6F, 1.0F);
		// The slot is cleared only if it still holds this doki, so a replacement in the same slot
		// survives.
		LivingEntity summoner = SUMMONER_OF.remove(doki);
		Band band = summoner == null ? null : BANDS.get(summoner);
		if (band != null) {
			int kind = kindOf(doki);
			if (kind >= 0 && band.doki[kind] == doki)
				band.doki[kind] = null;
		}
		doki.func_70106_y();
	}

	// ------------------------------------------------------------------ stagger

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onHurt(LivingHurtEvent event) {
		// Lowest priority runs after the other handlers, so the amount read is the one they leave.
		LivingEntity entity = event.getEntityLiving();
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K || event.isCanceled())
			return;
		Band band = BANDS.get(entity);
		if (band == null)
			return;
		DamageSource struck = event.getSource();
		// Counts as knockback when the direct entity exists and is not the victim itself.
		boolean knockback = struck != null && struck.func_76364_f() != null && struck.func_76364_f() != entity;
		if (stanceOn(entity) && event.getAmount() > 0) {
			if (DokiRules.isStagger(event.getAmount(), entity.func_110138_aP(), knockback))
				freeze(entity, band, entity.field_70170_p.func_82737_E(), true);
		}
	}

	// Any knockback interrupts the flute.
	@SubscribeEvent
	public static void onKnockBack(LivingKnockBackEvent event) {
		// Only summoners own bands, so only Tayuya in stance is frozen here.
		LivingEntity entity = event.getEntityLiving();
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K || event.isCanceled())
			return;
		Band band = BANDS.get(entity);
		if (band != null && stanceOn(entity))
			freeze(entity, band, entity.field_70170_p.func_82737_E(), true);
	}

	/** Called on each jutsu an NPC casts: any cast of Tayuya's that is not music interrupts the flute. */
	public static void onBossCast(ShinobiNpcEntity.CustomEntity npc, String jutsuId) {
		// Ignored for NPCs without a band or out of stance.
		Band band = npc == null ? null : BANDS.get(npc);
		if (band != null && stanceOn(npc) && !DokiRules.isMusic(jutsuId))
			freeze(npc, band, npc.field_70170_p.func_82737_E(), true);
	}

	/**
	 * Every caller here passes true; the flute is stopped only when it plays style 0.
	 */
	private static void freeze(LivingEntity tayuya, Band band, long now, boolean lowerFlute) {
		band.frozenUntil = DokiRules.freezeUntil(now, band.frozenUntil);
		band.riffKind = -1;
		if (band.riffNotes != null && band.riffNotes.func_70089_S())
			band.riffNotes.end();
		band.riffNotes = null;
		if (lowerFlute && TayuyaFlute.isPlaying(tayuya) && TayuyaFlute.playingStyle(tayuya) == 0)
			TayuyaFlute.stop(tayuya);
	}

	// ------------------------------------------------------------------ death

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onDeath(LivingDeathEvent event) {
		// Only summoners are keys of BANDS, so only their deaths clear a band.
		LivingEntity entity = event.getEntityLiving();
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K || event.isCanceled())
			return;
		Band band = BANDS.get(entity);
		if (band == null)
			return;
		// The band vanishes with its summoner.
		for (DokiEntity doki : band.doki)
			if (alive(doki))
				vanish(doki, false);
		BANDS.remove(entity);
	}

	// ------------------------------------------------------------------ one-hit protection

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDamage(LivingDamageEvent event) {
		// Only adopted doki are keys of SUMMONER_OF; DamageSource.field_76380_i passes through
		// untouched.
		LivingEntity entity = event.getEntityLiving();
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K || event.isCanceled())
			return;
		if (!SUMMONER_OF.containsKey(entity))
			return;
		if (event.getSource() == DamageSource.field_76380_i)
			return;
		// Example: health 5 and a hit of 5 count as lethal; a hit of 4.9 goes through.
		if (event.getAmount() < entity.func_110143_aJ())
			return;
		// A lethal hit makes the doki vanish instead of dying.
		event.setCanceled(true);
		// Health is set to 1 before vanish, so the cancelled hit leaves no death behind.
		entity.func_70606_j(1f);
		if (entity instanceof DokiEntity)
			vanish((DokiEntity) entity, true);
	}

	// ------------------------------------------------------------------ hostility

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttack(LivingAttackEvent event) {
		// Cheap exit while no doki exist; hits during DokiActions.applying come from doki actions
		// and go through.
		if (SUMMONER_OF.isEmpty())
			return;
		if (event.getSource() == null)
			return;
		if (DokiActions.applying())
			return;
		Entity immediate = event.getSource().func_76364_f();
		if (!(immediate instanceof LivingEntity) || !SUMMONER_OF.containsKey(immediate))
			return;
		// Any other direct hit by a conducted doki is cancelled, except on players passing the
		// func_184812_l_ check.
		if (isConducted((LivingEntity) immediate)
				&& !(event.getEntityLiving() instanceof PlayerEntity && ((PlayerEntity) event.getEntityLiving()).func_184812_l_()))
			event.setCanceled(true);
	}

	// ------------------------------------------------------------------ lifecycle

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Skipped when the func_201670_d check on the world passes; otherwise entries whose entity
		// belongs to the unloading world are dropped.
		if (event.getWorld() == null || event.getWorld().func_201670_d())
			return;
		BANDS.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
		SUMMONER_OF.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Both maps are cleared so no entity outlives a server run here.
		BANDS.clear();
		SUMMONER_OF.clear();
	}
}
