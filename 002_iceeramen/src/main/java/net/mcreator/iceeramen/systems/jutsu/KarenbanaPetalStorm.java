/*
 * Runs an NPC jutsu in which a caster, tracked per caster in STORMS, hides inside a server-spawned
 * storm entity, paths around its target and strikes on ticks taken from MoonMercenaryMath. cast
 * checks canCast, spawns and configures the StormEntity and records a Storm; onLivingUpdate then
 * drives tick for that caster on each server update until finish removes it. Damage, stun, silence
 * or a target breaking free go through breakStorm into a 20-tick stagger before finish. A stab
 * either deals fallback damage at once or leaves a marker in STAB_BONUS and STAB_STORM, which
 * onHurt consumes to boost the matching hit and start the vortex. The StormEntity carries tell,
 * end and vortex ages to the client as synced data and removes itself once those windows pass.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.MoonMercenaryRenderers;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * NPC petal storm: the caster fades into a petal storm, circles the target
 * while hidden and reappears for a series of timed stabs, each announced by
 * a tell on the storm entity. Damage to the caster, a stun, silence or the
 * target breaking free interrupts the storm with a short stagger.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KarenbanaPetalStorm {
	/**
	 * Only static members are used; the class is not instantiated.
	 */
	private KarenbanaPetalStorm() {
	}

	public static final String ID = "npc_hundred_blooming_flowers";

	/**
	 * Per-cast state for one caster: target is looked up by UUID each tick, start anchors the
	 * storm age, side (1 or -1) mirrors the strike angles, and modeAtStart records whether a
	 * player target already had combat mode on when the cast began.
	 */
	private static final class Storm {
		final UUID target;
		final long start;
		final StormEntity entity;
		final int side;
		final boolean modeAtStart;
		/**
		 * Stays -1 until the first strike commit, then holds the committed strike's slot in
		 * STRIKE_TICKS.
		 */
		int strikeIndex = -1;
		/**
		 * Zero while the storm runs; once broken, holds the world tick at which the stagger ends,
		 * which also marks the storm as already broken.
		 */
		long staggerUntil;
		/**
		 * Tracks whether the caster is shown; hide and show flip it, so finish knows whether a
		 * reveal is needed.
		 */
		boolean visible = true;

		Storm(UUID target, long start, StormEntity entity, int side, boolean modeAtStart) {
			this.target = target;
			this.start = start;
			this.entity = entity;
			this.side = side;
			this.modeAtStart = modeAtStart;
		}
	}

	/**
	 * Active storms keyed by caster; weak keys let discarded casters drop out, and the event
	 * handlers skip client worlds before touching the map.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, Storm> STORMS = new WeakHashMap<>();

	/**
	 * Stab bonus bookkeeping: a hit by the caster on the victim within 14
	 * ticks deals +25% and plays the vortex, consuming the marker.
	 * Keyed by caster, value [expireTick, targetUuidMsb, targetUuidLsb].
	 */
	private static final Map<LivingEntity, long[]> STAB_BONUS = new WeakHashMap<>();

	/**
	 * Example: a stab on world tick 1000 stores 1014; onHurt still honours a hit on tick 1014 and
	 * discards the marker on 1015.
	 */
	private static final int STAB_BONUS_TICKS = 14;

	/** The petal storm per caster awaiting the stab-bonus vortex. */
	private static final Map<LivingEntity, StormEntity> STAB_STORM = new WeakHashMap<>();

	/**
	 * A null npc fails the instanceof test, so the map is never queried with null.
	 */
	public static boolean isActive(@Nullable LivingEntity npc) {
		return npc instanceof ShinobiNpcEntity.CustomEntity && STORMS.containsKey(npc);
	}

	/** Whether this caster's tick is currently driven by a storm. */
	static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
		// Same lookup as isActive, for callers that already hold a typed caster.
		return STORMS.containsKey(npc);
	}

	/** State, range, sight and undulled-window checks for casting. */
	public static boolean canCast(
			@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (npc == null || target == null) {
			return false;
		}
		// Rejects casters outside a server world, a target in another world, a caster that already
		// has a storm, and the scripted, detached, silenced and rooted states; the remaining func_
		// calls are further state gates on caster and target.
		if (!(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S() || !target.func_70089_S()
				|| target.field_70170_p != npc.field_70170_p || isActive(npc) || npc.func_82150_aj()
				|| npc.func_184218_aH() || StoryKitMoves.isScripted(npc)
				|| !NpcFightRuntime.isAttached(npc)
				|| CombatControlStatusSystem.isJutsuSilenced(npc)
				|| CombatControlStatusSystem.isMovementRooted(npc)) {
			return false;
		}
		// Range uses true distance: a target 1.2 blocks away is too close, one 10.5 blocks away
		// too far, and line of sight is needed in between.
		double distance = Math.sqrt(npc.func_70068_e(target));
		if (distance < 1.5D || distance > 10.0D || !npc.func_70685_l(target)) {
			return false;
		}
		// A dulled target passes here; otherwise the caster needs MoonMercenaryMath's undulled
		// window, keyed by its entity id and the world tick.
		return MoonDullingPowder.isDulled(target) || MoonMercenaryMath.undulledWindowOpen(
				npc.func_145782_y(), npc.field_70170_p.func_82737_E());
	}

	public static boolean cast(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!canCast(npc, target)) {
			return false;
		}
		// The cast cannot fail because canCast required a ServerWorld.
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		StormEntity storm = new StormEntity(STORM, world);
		storm.configure(npc, target, npc.func_213303_ch(), npc.func_70681_au().nextInt());
		// If the world refuses the storm entity, nothing is recorded and the caster is left
		// untouched.
		if (!world.func_217376_c(storm)) {
			return false;
		}
		// Captured once, so brokenByTarget can tell a combat mode switched on mid-storm from one
		// that was already active.
		boolean modeAtStart = false;
		if (target instanceof ServerPlayerEntity) {
			modeAtStart = JutsuCombatService.hasActiveCombatMode((ServerPlayerEntity) target);
		}
		// Putting the caster in STORMS hands its updates to tick; the storm age counts from this
		// world tick, and side is chosen at random to mirror the strike pattern.
		STORMS.put(npc, new Storm(target.func_110124_au(), world.func_82737_E(), storm,
				npc.func_70681_au().nextBoolean() ? 1 : -1, modeAtStart));
		// Clears any running animation and path, so the caster stands still through the opening
		// ticks.
		EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
		npc.func_70661_as().func_75499_g();
		// Raises but never lowers the cooldown, to 126 ticks, a little longer than the 120-tick
		// cap in tick.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 126));
		NpcFightRuntime.bark(npc, "hundred_flowers");
		// The sounds play at 55% of the caster's height.
		Vector3d chest = npc.func_213303_ch().func_72441_c(0.0D, npc.func_213302_cg() * 0.55D, 0.0D);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_189426_aK, chest, 0.3F, 1.7F);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187571_bR, chest, 0.8F, 1.4F);
		return true;
	}

	private static void tick(ShinobiNpcEntity.CustomEntity npc, Storm storm) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		long now = world.func_82737_E();
		// Storm age in ticks since the cast; every phase below is measured against it.
		int age = (int) (now - storm.start);

		// Stagger after an interruption: the caster stands still until it
		// ends, then the cast finishes.
		if (storm.staggerUntil > 0L) {
			npc.func_70661_as().func_75499_g();
			// Horizontal motion is zeroed and upward motion clamped to zero, so the caster can
			// fall but not drift or rise.
			npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
			if (now >= storm.staggerUntil) {
				finish(npc, storm, false);
			}
			return;
		}

		// The target is resolved by UUID each tick and counts as gone if it is missing, not
		// living, fails its check or is in another world.
		Entity found = world.func_217461_a(storm.target);
		LivingEntity target = found instanceof LivingEntity && found.func_70089_S()
				&& found.field_70170_p == world ? (LivingEntity) found : null;
		// These exits end quietly: the caster died or was detached, the fight ended, the target is
		// gone, the 120-tick cap was reached or the storm entity was removed.
		if (!npc.func_70089_S() || NpcFightRuntime.isFightOver(npc)
				|| !NpcFightRuntime.isAttached(npc) || target == null
				|| age >= 120
				|| !storm.entity.func_70089_S()) {
			finish(npc, storm, true);
			return;
		}

		// A full stun, silence or the target breaking free interrupts the storm.
		if (CombatControlStatusSystem.isFullyStunned(npc)
				|| CombatControlStatusSystem.isJutsuSilenced(npc) || brokenByTarget(target, storm)) {
			breakStorm(npc, storm);
			return;
		}

		// Ages 0 to 7 are a wind-up in place while the caster is still visible.
		if (age < 8) {
			npc.func_70661_as().func_75499_g();
			npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
			return;
		}
		if (age == 8) {
			// At age 8 the caster fades into the storm.
			hide(npc, storm);
		}
		// next is the tick of the coming strike, or negative once every tick in STRIKE_TICKS has
		// passed.
		int next = MoonMercenaryMath.nextStrike(age);
		if (next < 0) {
			// After the last strike the caster lingers 7 ticks before a normal finish; if the last
			// strike tick were 100, the cast would end at age 107.
			if (age >= MoonMercenaryMath.STRIKE_TICKS[MoonMercenaryMath.STRIKE_TICKS.length - 1] + 7) {
				finish(npc, storm, false);
			}
			return;
		}
		// Maps the strike tick back to its slot, so strikeAngle can pick that strike's direction.
		int index = indexOf(next);
		// More than 10 ticks before a strike, the caster is in the roaming phase.
		if (age < next - 10) {
			// Re-hides the caster after a stab revealed it, once strikeVisible reports the reveal
			// is over.
			if (storm.visible && !MoonMercenaryMath.strikeVisible(age)) {
				hide(npc, storm);
			}
			// Walk toward the next striking spot around the target.
			if (age % 8 == 0) {
				// The base angle is offset by the target's horizontal look angle, so the spots
				// stay placed relative to where the target faces; the repath every 8 ticks aims
				// 4.5 blocks out at the target's height.
				double angle = Math.toRadians(MoonMercenaryMath.strikeAngle(index, storm.side, 0.0D))
						+ lookAngle(target, npc);
				Vector3d spot = around(target, angle, 4.5D);
				npc.func_70661_as().func_75492_a(spot.field_72450_a, target.func_226278_cu_(), spot.field_72449_c, 1.25D);
			}
			return;
		}
		if (age == next - 10) {
			// Strike commit: land near the target and start the tell.
			storm.strikeIndex = index;
			// Jitter in [-1, 1) goes to strikeAngle, so the committed spot differs slightly from
			// the roaming one.
			double jitter = npc.func_70681_au().nextDouble() * 2.0D - 1.0D;
			double angle = Math.toRadians(MoonMercenaryMath.strikeAngle(index, storm.side, jitter))
					+ lookAngle(target, npc);
			// The landing spot is 3.0 blocks out, closer than the 4.5-block roaming ring.
			Vector3d spot = around(target, angle, 3.0D);
			Vector3d ground = NpcSubstitutionReaction.groundAt(world, spot.field_72450_a, target.func_226278_cu_(),
					spot.field_72449_c);
			// Teleports only onto ground within 2.5 blocks of the target's height; otherwise the
			// caster stays put, but the tell still starts.
			if (ground != null && Math.abs(ground.field_72448_b - target.func_226278_cu_()) <= 2.5D) {
				npc.func_70634_a(ground.field_72450_a, ground.field_72448_b, ground.field_72449_c);
			}
			npc.func_70661_as().func_75499_g();
			// The tell opens exactly 10 ticks before the stab, matching the 10-tick span checked
			// in StormEntity.inTell.
			storm.entity.markTell(age);
			footstep(npc);
		}
		if (age < next) {
			// Close in on the target until the strike lands.
			npc.func_70661_as().func_75499_g();
			Vector3d to = target.func_213303_ch().func_178788_d(npc.func_213303_ch());
			Vector3d flat = new Vector3d(to.field_72450_a, 0.0D, to.field_72449_c);
			// Stops 1.4 blocks short of the target and spreads the remaining gap over the ticks
			// left, capped at 0.6 blocks per tick. Example: 4.4 blocks flat with 10 ticks left
			// gives a gap of 3.0 and a step of 0.3.
			double gap = Math.sqrt(flat.func_189985_c()) - 1.4D;
			// Clamped to at least 1, so the division never uses zero.
			int left = Math.max(1, next - age);
			// The second test avoids normalizing a near-zero vector when the caster stands on the
			// target.
			if (gap > 0.0D && flat.func_189985_c() > 1.0E-4D) {
				Vector3d step = flat.func_72432_b().func_186678_a(Math.min(0.6D, gap / left));
				npc.func_213293_j(step.field_72450_a, Math.min(0.0D, npc.func_213322_ci().field_72448_b),
						step.field_72449_c);
				npc.field_70133_I = true;
			}
			face(npc, target);
			// Footsteps sound every 4 ticks of the approach, counted down to the strike.
			if ((next - age) % 4 == 0) {
				footstep(npc);
			}
			return;
		}
		// The strike tick itself; on later ticks nextStrike moves on to the following strike.
		if (age == next) {
			stab(npc, storm, target);
		}
	}

	/** Index of the strike scheduled at the given tick. */
	private static int indexOf(int strikeTick) {
		// Returns 0 for an unknown tick, which falls back to the first slot.
		for (int i = 0; i < MoonMercenaryMath.STRIKE_TICKS.length; i++) {
			if (MoonMercenaryMath.STRIKE_TICKS[i] == strikeTick) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Angle of the target's horizontal look direction. Falls back to the
	 * caster->target direction when the target looks straight up or down.
	 */
	private static double lookAngle(LivingEntity target, LivingEntity npc) {
		Vector3d look = target.func_70040_Z();
		// A horizontal length squared below 1.0E-4 means the look is nearly vertical.
		if (look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c < 1.0E-4D) {
			return Math.atan2(target.func_226281_cx_() - npc.func_226281_cx_(),
					target.func_226277_ct_() - npc.func_226277_ct_());
		}
		// atan2 of z over x, the same convention around uses with cos for x and sin for z.
		return Math.atan2(look.field_72449_c, look.field_72450_a);
	}

	private static Vector3d around(LivingEntity target, double angle, double distance) {
		// A point on a flat circle around the target at its feet height; angle 0 and distance 3
		// give the target's x plus 3 with the same z.
		return new Vector3d(target.func_226277_ct_() + Math.cos(angle) * distance,
				target.func_226278_cu_(), target.func_226281_cx_() + Math.sin(angle) * distance);
	}

	private static boolean brokenByTarget(LivingEntity target, Storm storm) {
		// An unstoppable target breaks the storm whatever its combat mode.
		if (CombatControlBurstSystem.isUnstoppable(target)) {
			return true;
		}
		// A player who turned combat mode on after the cast began breaks the storm.
		return target instanceof ServerPlayerEntity && !storm.modeAtStart
				&& JutsuCombatService.hasActiveCombatMode((ServerPlayerEntity) target);
	}

	private static void hide(ShinobiNpcEntity.CustomEntity npc, Storm storm) {
		storm.visible = false;
		// Sets the caster's concealment flag and sends a drift effect from mid-height; the last
		// argument varies by entity and tick.
		npc.func_82142_c(true);
		NpcGenjutsuMoves.sendDrift(npc, npc.func_213303_ch().func_72441_c(0.0D, npc.func_213302_cg() * 0.5D, 0.0D),
				npc.func_213302_cg() * 0.5F, 0, npc.func_145782_y() * 31 + npc.field_70173_aa);
	}

	private static void show(ShinobiNpcEntity.CustomEntity npc, Storm storm, float scale) {
		// Unlike hide, the caller picks the drift size: 0.35 on a stab, 0.5 on finish and 0.6 on a
		// break.
		storm.visible = true;
		npc.func_82142_c(false);
		NpcGenjutsuMoves.sendDrift(npc, npc.func_213303_ch().func_72441_c(0.0D, npc.func_213302_cg() * 0.5D, 0.0D),
				npc.func_213302_cg() * scale, 1, npc.func_145782_y() * 37 + npc.field_70173_aa);
	}

	private static void footstep(ShinobiNpcEntity.CustomEntity npc) {
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187668_ca,
				npc.func_213303_ch(), 0.55F, 1.25F);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187579_bV, npc.func_213303_ch(), 0.35F, 1.4F);
	}

	private static void face(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// Turns the flat direction to the target into degrees minus 90 and writes the same yaw to
		// three rotation fields, so body and head face the target.
		float yaw = (float) (MathHelper.func_181159_b(target.func_226281_cx_() - npc.func_226281_cx_(),
				target.func_226277_ct_() - npc.func_226277_ct_()) * (180.0D / Math.PI)) - 90.0F;
		npc.field_70177_z = yaw;
		npc.field_70761_aq = yaw;
		npc.field_70759_as = yaw;
		npc.func_70671_ap().func_75651_a(target, 90.0F, 90.0F);
	}

	private static void stab(ShinobiNpcEntity.CustomEntity npc, Storm storm, LivingEntity target) {
		// Freezes horizontal motion, so the stab lands from where the approach ended.
		npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
		face(npc, target);
		show(npc, storm, 0.35F);
		// Reach is 3.4 blocks, compared squared (11.56) to skip a square root.
		if (npc.func_70068_e(target) > 3.4D * 3.4D) {
			// Target out of reach: swing without a hit.
			npc.func_184609_a(Hand.MAIN_HAND);
			return;
		}
		npc.func_184609_a(Hand.MAIN_HAND);
		// Let Epic Fight play the strike; if it cannot, the damage is applied here.
		EpicFightNpcAnimationBridge.HitOwnership fxOwnership = EpicFightNpcAnimationBridge.playFistStrike(npc, 0);
		if (fxOwnership == EpicFightNpcAnimationBridge.HitOwnership.FALLBACK_REQUIRED) {
			// server-authoritative damage
			int previous = target.field_70172_ad;
			// The target's field_70172_ad is zeroed so this stab can land right after another hit,
			// and restored if the hit is not legal or does not land.
			target.field_70172_ad = 0;
			if (YugitoMouseHairball.legalHit(npc, target)) {
				// The vortex starts only when the attack reports success; damage scales with the
				// caster's level.
				if (ShinobiDamageFeedbackAttribution.attack(npc, target, DamageSource.func_76358_a(npc),
						MoonMercenaryMath.stabDamage(NpcJutsuCaster.levelScale(npc)))) {
					storm.entity.vortex(target, npc);
				} else {
					target.field_70172_ad = previous;
				}
			} else {
				target.field_70172_ad = previous;
			}
		} else {
			// The hit lands through Epic Fight; the bonus and vortex apply when
			// it arrives within the STAB_BONUS window.
			STAB_STORM.put(npc, storm.entity);
			// The marker holds the expiry tick and the target UUID split into two longs; a new
			// stab overwrites any earlier marker for this caster.
			STAB_BONUS.put(npc, new long[] {
					npc.field_70170_p.func_82737_E() + STAB_BONUS_TICKS,
					target.func_110124_au().getMostSignificantBits(),
					target.func_110124_au().getLeastSignificantBits()
			});
		}
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187727_dV,
				target.func_213303_ch().func_72441_c(0.0D, 1.0D, 0.0D), 0.8F, 1.3F);
	}

	private static void breakStorm(ShinobiNpcEntity.CustomEntity npc, Storm storm) {
		// Breaking happens once: a second interruption during the stagger changes nothing.
		if (storm.staggerUntil > 0L) {
			return;
		}
		// The caster reappears with a larger drift than on a stab.
		show(npc, storm, 0.6F);
		// tick reads this and finishes the cast 20 ticks later.
		storm.staggerUntil = npc.field_70170_p.func_82737_E() + 20L;
		// Starts the storm entity's end fade; the entity removes itself once its end window
		// passes.
		storm.entity.end();
		// A broken storm drops any synchronized strike overlay before the stagger.
		EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
		npc.func_70661_as().func_75499_g();
		// A broken cast leaves at least 24 ticks of cooldown, against 10 for a normal finish.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 24));
		NpcFightRuntime.bark(npc, "petals_broken");
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187561_bM, npc.func_213303_ch().func_72441_c(0.0D, 1.0D, 0.0D), 0.6F, 1.5F);
	}

	private static void finish(ShinobiNpcEntity.CustomEntity npc, Storm storm, boolean quiet) {
		// Removed first, so the caster is no longer driven by the storm whatever the reveal below
		// does.
		STORMS.remove(npc);
		// Concealment is cleared whenever the storm hid the caster or the flag is still set; the
		// drift is skipped only for a quiet finish whose caster fails its check, as on death.
		if (!storm.visible || npc.func_82150_aj()) {
			npc.func_82142_c(false);
			if (!quiet || npc.func_70089_S()) {
				show(npc, storm, 0.5F);
			}
		}
		// end records a tick only once, so finishing after a break keeps the original end time.
		if (storm.entity.func_70089_S()) {
			storm.entity.end();
		}
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 10));
	}

	/**
	 * Ends, quietly, each storm whose caster UUID is in casters and returns how many ended; an
	 * empty set ends none.
	 */
	static int releaseFromCasters(Set<UUID> casters) {
		int released = 0;
		// Snapshot the key set: finish() removes the storm from STORMS.
		for (ShinobiNpcEntity.CustomEntity npc : new ArrayList<>(STORMS.keySet())) {
			if (!casters.contains(npc.func_110124_au())) {
				continue;
			}
			Storm storm = STORMS.get(npc);
			if (storm != null) {
				finish(npc, storm, true);
				released++;
			}
		}
		return released;
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// Client entities leave before STORMS is read: its weak keys purge on every read, which
		// the client thread must not race with the server thread's writes.
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || entity.field_70170_p.field_72995_K) {
			return;
		}
		// Cheap exit for the common case of no active storms.
		if (STORMS.isEmpty()) {
			return;
		}
		Storm storm = STORMS.get(entity);
		if (storm != null) {
			tick((ShinobiNpcEntity.CustomEntity) entity, storm);
		}
	}

	/** Any damage to a storm caster breaks the storm; also applies the stab bonus. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onHurt(LivingHurtEvent event) {
		// Runs at LOW priority and skips cancelled events, so earlier handlers can cancel or
		// change the amount first; client worlds are ignored.
		if (event.isCanceled() || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p.field_72995_K) {
			return;
		}
		if (!STORMS.isEmpty()
				&& event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity && event.getAmount() > 0.0F) {
			LivingEntity hurt = event.getEntityLiving();
			Storm storm = STORMS.get(hurt);
			// Checking staggerUntil keeps a storm that is already staggering from being broken
			// again.
			if (storm != null && storm.staggerUntil == 0L) {
				breakStorm((ShinobiNpcEntity.CustomEntity) hurt, storm);
			}
		}
		if (STAB_BONUS.isEmpty()) {
			return;
		}
		// Stab bonus: the caster's hit on the marked victim within the window.
		Entity attacker = event.getSource().func_76346_g();
		// The marker is looked up by the source's attacker, so another entity hitting the same
		// victim gets no boost.
		long[] bonus = attacker instanceof LivingEntity ? STAB_BONUS.get(attacker) : null;
		if (bonus == null) {
			return;
		}
		// An expired marker is dropped together with its storm entry.
		if (attacker.field_70170_p.func_82737_E() > bonus[0]) {
			STAB_BONUS.remove(attacker);
			STAB_STORM.remove(attacker);
			return;
		}
		UUID target = event.getEntityLiving().func_110124_au();
		// A hit on another entity inside the window leaves the marker in place for the marked
		// victim.
		if (target.getMostSignificantBits() == bonus[1] && target.getLeastSignificantBits() == bonus[2]) {
			STAB_BONUS.remove(attacker);
			// Bonus example: an 8.0 hit becomes 10.0.
			event.setAmount(event.getAmount() * 1.25F);
			StormEntity vortexStorm = STAB_STORM.remove(attacker);
			// The vortex plays only if the storm entity still exists.
			if (vortexStorm != null && vortexStorm.func_70089_S()) {
				vortexStorm.vortex(event.getEntityLiving(), (LivingEntity) attacker);
			}
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity entity = event.getEntityLiving();
		if (entity == null || entity.field_70170_p.field_72995_K || !(entity instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		// Death ends the storm quietly.
		Storm storm = STORMS.get(entity);
		if (storm != null) {
			finish((ShinobiNpcEntity.CustomEntity) entity, storm, true);
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() == null || event.getWorld().func_201670_d()) {
			return;
		}
		// Storms in the unloading world are dropped without finish, so no effects play; only the
		// concealment flag is reset.
		STORMS.keySet().removeIf(entity -> {
			if (entity.field_70170_p != event.getWorld()) {
				return false;
			}
			// Drop the concealment together with the abandoned storm.
			entity.func_82142_c(false);
			return true;
		});
		// Stab markers for casters in that world go too, so onHurt cannot boost a hit after a
		// reload.
		STAB_BONUS.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
		STAB_STORM.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// All three maps are cleared, so no caster state outlives the server.
		STORMS.clear();
		STAB_BONUS.clear();
		STAB_STORM.clear();
	}

	// ---- Visual entity ----------

	/** The petal storm visual: storm, strike tell and stab vortex. */
	public static final class StormEntity extends Entity
			implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
					NpcEncounterPrivacy.FollowsCasterPrivacy {
		/**
		 * Synced values: OWNER_ID names the caster by entity id, SEED is the random value from
		 * cast exposed by getSeed, TELL_AGE and END_AGE time the tell and the end fade, and the
		 * VORTEX fields describe the stab vortex.
		 */
		static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(StormEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Integer> SEED = EntityDataManager.func_187226_a(StormEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Integer> TELL_AGE = EntityDataManager.func_187226_a(StormEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Integer> END_AGE = EntityDataManager.func_187226_a(StormEntity.class, DataSerializers.field_187192_b);
		// Server-authoritative age, so the client follows the server's clock.
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(StormEntity.class, DataSerializers.field_187192_b);
		// Server-authoritative vortex state.
		static final DataParameter<Integer> VORTEX_AGE = EntityDataManager.func_187226_a(StormEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Integer> VORTEX_TARGET = EntityDataManager.func_187226_a(StormEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Float> VORTEX_DX = EntityDataManager.func_187226_a(StormEntity.class, DataSerializers.field_187193_c);
		static final DataParameter<Float> VORTEX_DZ = EntityDataManager.func_187226_a(StormEntity.class, DataSerializers.field_187193_c);

		/**
		 * Hard cap on entity age: the server removes the storm past it, and readSpawnData clamps
		 * the client age to it.
		 */
		private static final int MAX_LIFETIME_TICKS = 193;

		@Nullable
		ShinobiNpcEntity.CustomEntity owner;
		public final List<double[]> trail = new ArrayList<>();

		/**
		 * Client spawn factory set through setCustomClientFactory; it builds the same STORM type.
		 */
		public StormEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(KarenbanaPetalStorm.STORM, world);
		}

		public StormEntity(EntityType<? extends StormEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		/**
		 * Sets the owner reference on the server and syncs its entity id, so the client can
		 * resolve it through getOwnerEntity; the storm starts at the caster's position.
		 */
		void configure(ShinobiNpcEntity.CustomEntity owner, LivingEntity target, Vector3d center, int seed) {
			this.owner = owner;
			this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			this.field_70180_af.func_187227_b(SEED, seed);
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		}

		@Override
		protected void func_70088_a() {
			// Defaults: OWNER_ID -1 and END_AGE -1 mean no owner and not ended, VORTEX_AGE -1
			// means no vortex, and TELL_AGE -100 keeps inTell false for the non-negative ages of a
			// fresh storm.
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(SEED, 0);
			this.field_70180_af.func_187214_a(TELL_AGE, -100);
			this.field_70180_af.func_187214_a(END_AGE, -1);
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
			this.field_70180_af.func_187214_a(VORTEX_AGE, -1);
			this.field_70180_af.func_187214_a(VORTEX_TARGET, -1);
			this.field_70180_af.func_187214_a(VORTEX_DX, 0.0F);
			this.field_70180_af.func_187214_a(VORTEX_DZ, 1.0F);
		}

		/** Start the stab vortex, heading from the attacker through the victim. */
		void vortex(LivingEntity target, LivingEntity from) {
			// The heading is the normalized flat direction from attacker to victim; if they
			// overlap within 1.0E-3 the attacker's look is used, with the length floored so the
			// division stays finite.
			double dx = target.func_226277_ct_() - from.func_226277_ct_();
			double dz = target.func_226281_cx_() - from.func_226281_cx_();
			double length = Math.sqrt(dx * dx + dz * dz);
			if (length < 1.0E-3D) {
				Vector3d look = from.func_70040_Z();
				dx = look.field_72450_a;
				dz = look.field_72449_c;
				length = Math.max(1.0E-3D, Math.sqrt(dx * dx + dz * dz));
			}
			this.field_70180_af.func_187227_b(VORTEX_DX, (float) (dx / length));
			this.field_70180_af.func_187227_b(VORTEX_DZ, (float) (dz / length));
			this.field_70180_af.func_187227_b(VORTEX_TARGET, target.func_145782_y());
			// The vortex start is stored in entity ticks, the same clock END_AGE and the removal
			// check use.
			this.field_70180_af.func_187227_b(VORTEX_AGE, this.field_70173_aa);
			RockLeeTaijutsu.sound(from, SoundEvents.field_187730_dW, target.func_213303_ch().func_72441_c(0.0D, 1.0D, 0.0D), 0.55F, 1.6F);
		}

		public int getVortexAge() {
			return this.field_70180_af.func_187225_a(VORTEX_AGE);
		}

		public int getVortexTarget() {
			return this.field_70180_af.func_187225_a(VORTEX_TARGET);
		}

		public Vector3d vortexHeading() {
			return new Vector3d(this.field_70180_af.func_187225_a(VORTEX_DX), 0.0D, this.field_70180_af.func_187225_a(VORTEX_DZ));
		}

		/** Records the storm age at which the current strike tell starts. */
		void markTell(int age) {
			this.field_70180_af.func_187227_b(TELL_AGE, age);
		}

		void end() {
			// Only the first call records a tick, so repeated calls keep the earliest end.
			if (this.getEndAge() < 0) {
				this.field_70180_af.func_187227_b(END_AGE, this.field_70173_aa);
			}
		}

		public int getSeed() {
			return this.field_70180_af.func_187225_a(SEED);
		}

		public int getTellAge() {
			return this.field_70180_af.func_187225_a(TELL_AGE);
		}

		public int getEndAge() {
			return this.field_70180_af.func_187225_a(END_AGE);
		}

		@Nullable
		public LivingEntity getOwnerEntity() {
			Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		/** True during the tell window of the current strike while the storm runs. */
		public boolean inTell(float age) {
			int tell = this.getTellAge();
			// Example: a tell marked at 40 is active for ages 40 up to just below 51, and never
			// once the storm has ended.
			return this.getEndAge() < 0 && age >= tell && age < tell + 10 + 1;
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Motion is zeroed each tick, so the storm stays where it was placed.
			this.func_213317_d(Vector3d.field_186680_a);
			if (this.field_70170_p.field_72995_K) {
				// Follow the server age so end/vortex timing matches it.
				this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(SERVER_AGE));
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MoonMercenaryRenderers.tickStorm(this));
				return;
			}
			// The server publishes its age each tick for clients to catch up to.
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			int end = this.getEndAge();
			// Removed when there is no owner reference, the age passes 193, or the storm ended
			// more than 17 ticks ago and any vortex is more than 18 ticks old. Example: ended at
			// 60 with no vortex, it goes at 78; with a vortex at 70 it lasts until 89.
			if (this.owner == null || this.field_70173_aa > MAX_LIFETIME_TICKS
					|| (end >= 0 && this.field_70173_aa > end + 16 + 1
							&& (this.getVortexAge() < 0 || this.field_70173_aa > this.getVortexAge() + 17 + 1))) {
				this.func_70106_y();
			}
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			// Gives the encounter privacy code the caster, which only configure sets, on the
			// server.
			return this.owner;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			// Ignores all damage.
			return false;
		}

		@Override
		public boolean func_70112_a(double distance) {
			// The argument is compared with 96 squared, matching the 96-block tracking range of
			// STORM.
			return distance < 96.0D * 96.0D;
		}

		@Override
		public boolean func_70067_L() {
			// Neither collides nor is pushed, matching the flags set in the constructor.
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			// Any storm read from NBT is removed at once; saved state is never restored.
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Sends the current age, so a client that starts tracking mid-storm begins at the
			// right point.
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Petal storm spawn data");
			// The age is clamped to 0..193, so a malformed value cannot start the client past the
			// lifetime; the validator calls require a payload and no trailing bytes.
			this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAX_LIFETIME_TICKS);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Petal storm spawn data");
		}
	}

	/**
	 * Registered type: no velocity updates, since the storm holds still, tracking out to 96 blocks
	 * with updates every 3 ticks, and a 0.2-block box.
	 */
	public static final EntityType<StormEntity> STORM = (EntityType<StormEntity>) EntityType.Builder
			.<StormEntity>func_220322_a(StormEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96)
			.setUpdateInterval(3)
			.setCustomClientFactory(StormEntity::new)
			.func_220321_a(0.2F, 0.2F)
			.func_206830_a("npc_petal_storm").setRegistryName("npc_petal_storm");

}
