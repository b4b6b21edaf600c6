package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightMelee;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.IPacket;
import net.minecraft.network.play.server.SEntityVelocityPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sickle Weasel war-fan kit for scripted NPC fights.
 *
 * <p>Each move is a fan swing whose effect is released on a fixed tick of the swing:
 *
 * <ul>
 *   <li>{@code gust} — a short-range wind push in front of the wielder that also interrupts
 *       the targets' channels.
 *   <li>{@code cone} — a single propagating wind blade in a narrow cone.
 *   <li>{@code full} — three propagating blades in a wider cone (third moon only).
 *   <li>{@code tornado} — a traveling twister that steers toward its quarry, drags targets
 *       inside it and cuts them every 8 ticks (third moon only).
 *   <li>{@code club} — a melee fan strike following a recent gust.
 *   <li>{@code snap} — a one-time strong, wide gust when the third-moon phase opens.
 * </ul>
 *
 * <p>Area effects run inside a {@link JutsuEffectContext} scope and only hit valid targets.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TemariSickleWeasel {

	public static final String ID = "npc_sickle_weasel";

	public static final ResourceLocation WIND_SOUND =
		new ResourceLocation("iceeramen", "fang_over_fang_launch");
	public static final ResourceLocation TORNADO_SOUND =
		new ResourceLocation("iceeramen", "fang_over_fang_spin");

	/**
	 * Weak keys let an NPC's kit state go once nothing else holds the NPC. Nothing here removes
	 * entries, so state outlives the fight while the entity is still referenced.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, State> STATES = new WeakHashMap<>();

	private TemariSickleWeasel() {
	}

	/** Per-NPC kit state. */
	static final class State {
		int hits;
		boolean thirdMoon;
		boolean snapDone;
		/** Tick each move comes off cooldown. */
		long gustReady;
		long coneReady;
		long fullReady;
		long tornadoReady;
		/**
		 * A quarter of Long.MIN_VALUE keeps "now - lastGust" from overflowing. With MIN_VALUE
		 * itself the difference would wrap negative and pass the 80-tick club window.
		 */
		long lastGust = Long.MIN_VALUE / 4;
		/**
		 * Same overflow-safe sentinel, so the first damage event always passes the 10-tick check
		 * in onDamage.
		 */
		long lastHitAt = Long.MIN_VALUE / 4;
		boolean inside;
		/** In-flight fan swing, or {@code null}. */
		@Nullable
		Swing swing;
	}

	/** One fan swing: the move, its target, and the facing it is cast along (tracks the
	 * target until shortly before release). */
	static final class Swing {
		/**
		 * Move kinds are 0 gust, 1 cone, 2 full, 3 tornado, 4 club and 5 snap.
		 */
		final int kind;
		final long start;
		@Nullable
		final LivingEntity target;
		/** Swing facing (degrees). */
		float yaw;
		/** Whether the deferred effect already fired (exactly once per swing). */
		boolean released;
		/** Fallback pose-shape visual, when the real animation could not play. */
		@Nullable
		TemariFanFx.FxEntity pose;
		/** Whether the Epic Fight slash carries the move's damage this swing. */
		EpicFightNpcAnimationBridge.HitOwnership ownership = EpicFightNpcAnimationBridge.HitOwnership.FALLBACK_REQUIRED;

		Swing(int kind, long start, @Nullable LivingEntity target, float yaw) {
			this.kind = kind;
			this.start = start;
			this.target = target;
			this.yaw = yaw;
		}
	}

	private static State state(ShinobiNpcEntity.CustomEntity npc) {
		State s = STATES.get(npc);
		if (s == null) {
			s = new State();
			STATES.put(npc, s);
		}
		return s;
	}

	public static boolean hasKit(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || !npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isFightLive(npc)) {
			return false;
		}
		NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
		return phase != null && phase.getLoadout().contains(ID);
	}

	/** Whether a fan swing is in flight. */
	public static boolean isSwinging(@Nullable Entity entity) {
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
			return false;
		}
		State s = STATES.get(entity);
		return s != null && s.swing != null;
	}

	/** The in-flight move's kind ({@code -1} when idle). */
	public static int swingKind(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		State s = npc == null ? null : STATES.get(npc);
		return s != null && s.swing != null ? s.swing.kind : -1;
	}

	/** Start tick of the in-flight swing ({@code -1} when idle). */
	public static long swingStart(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		State s = npc == null ? null : STATES.get(npc);
		return s != null && s.swing != null ? s.swing.start : -1;
	}

	/** Whether the snap move already happened. */
	public static boolean snapped(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		State s = npc == null ? null : STATES.get(npc);
		return s != null && s.snapDone;
	}

	/** Whether this kit owns the entity this tick — a fan swing in flight. */
	public static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
		return isSwinging(npc);
	}

	/** Max moons for this NPC: two, or three once the third moon is open, capped by the
	 * configured {@code max_moon}. */
	public static int maxMoons(ShinobiNpcEntity.CustomEntity npc) {
		// The configured cap is clamped to 1..3 and truncated, so 2.7 becomes 2.
		int config = (int) MathHelper.func_151237_a(
			NpcFightRuntime.moveParam(npc, ID, "max_moon", 3.0), 1, 3);
		State s = STATES.get(npc);
		// && binds tighter than ||, so this is (s != null && s.thirdMoon) || inThirdMoonPhase.
		boolean third = s != null && s.thirdMoon || inThirdMoonPhase(npc);
		// With config 3 this gives 2 until the third moon opens, then 3. With config 1 it always
		// gives 1.
		return Math.min(config, third ? 3 : 2);
	}

	static boolean inThirdMoonPhase(ShinobiNpcEntity.CustomEntity npc) {
		// The phase number defaults to 2 and a fractional config value is truncated.
		int phase = (int) NpcFightRuntime.moveParam(npc, ID, "third_moon_phase", 2.0);
		return NpcFightRuntime.isFightLive(npc) && npc.getCombatPhaseNumber() >= phase;
	}

	/** Hits landed by this kit's wielder. */
	public static int hitsLanded(ShinobiNpcEntity.CustomEntity npc) {
		State s = STATES.get(npc);
		return s == null ? 0 : s.hits;
	}

	// ---------------------------------------------------------------------- targeting

	@Nullable
	private static LivingEntity validTarget(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (target == null || !target.func_70089_S() || target.field_70128_L
			|| target.field_70170_p != npc.field_70170_p) {
			return null;
		}
		return RockLeeTaijutsu.canHit(npc, target) ? target : null;
	}

	private static double flatDistance(Entity a, Entity b) {
		double dx = b.func_226277_ct_() - a.func_226277_ct_();
		double dz = b.func_226281_cx_() - a.func_226281_cx_();
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Move choice by distance: snap when the third-moon phase opens, gust or club up close,
	 * tornado / full / cone at mid range, tornado at long range.
	 *
	 * @return move kind, or {@code -1} when nothing is castable.
	 */
	static int choose(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, long now) {
		State s = state(npc);
		// The snap takes priority over every distance rule until it has fired once.
		if (!s.snapDone && inThirdMoonPhase(npc) && maxMoons(npc) >= 3) {
			return 5;
		}
		double d = flatDistance(npc, target);
		if (d < 6.5) {
			// Close in: follow a recent gust with the club, otherwise gust.
			if (now - s.lastGust <= 80L
				&& d <= 3.6) {
				return 4;
			}
			return now >= s.gustReady ? 0 : -1;
		}
		boolean third = maxMoons(npc) >= 3;
		if (d <= 20.5) {
			// Mid range: tornado or full wave with the third moon, else the cone.
			if (third) {
				boolean tornadoReady = now >= s.tornadoReady;
				boolean fullReady = now >= s.fullReady;
				// Tornado wins outright while the full wave is cooling down. When both are ready
				// it wins on a 40% roll.
				if (tornadoReady && (!fullReady || npc.func_70681_au().nextFloat() < 0.4F)) {
					return 3;
				}
				if (fullReady) {
					return 2;
				}
			}
			return now >= s.coneReady ? 1 : -1;
		}
		// Between 20.5 and 28 blocks only the tornado is castable. Beyond 28 nothing is.
		if (third && d <= 28.0 && now >= s.tornadoReady) {
			return 3;
		}
		return -1;
	}

	// ---------------------------------------------------------------------- casting

	/** Whether the wielder may begin a fan swing against {@code target} now. */
	public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (!hasKit(npc) || isSwinging(npc) || TemariFanGlide.isGliding(npc)) {
			return false;
		}
		if (CombatControlStatusSystem.isFullyStunned(npc)
			|| CombatControlStatusSystem.isJutsuSilenced(npc)) {
			return false;
		}
		LivingEntity t = validTarget(npc, target);
		if (t == null || !npc.func_70685_l(t)) {
			return false;
		}
		return choose(npc, t, npc.field_70170_p.func_82737_E()) >= 0;
	}

	/** Starts the chosen move against {@code target}. Returns whether a move started. */
	public static boolean cast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (!canCast(npc, target)) {
			return false;
		}
		// choose() runs again, so the 40% roll is redrawn and the move may differ from the one
		// canCast saw. It is still castable on the same tick.
		return start(npc, target, choose(npc, target, npc.field_70170_p.func_82737_E()));
	}

	/** The move-specific launch: cooldown, bark, fan open, swing animation or pose. */
	static boolean start(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target, int kind) {
		// Only kinds 0..5 exist.
		if (kind < 0 || kind >= 6) {
			return false;
		}
		State s = state(npc);
		long now = npc.field_70170_p.func_82737_E();
		// Without a target the swing follows the current head yaw.
		float yaw = target == null ? npc.field_70759_as : yawTo(npc, target.func_213303_ch());
		Swing swing = new Swing(kind, now, target, yaw);
		// The swing is recorded before anything else, so isSwinging and ownsTick are already true
		// for the rest of this launch.
		s.swing = swing;
		double cd = cooldownScale(npc);
		switch (kind) {
			case 0 -> {
				s.gustReady = now + scaled(50, cd);
				s.lastGust = now;
				NpcFightRuntime.bark(npc, "gust");
			}
			case 1 -> {
				s.coneReady = now + scaled(90, cd);
				NpcFightRuntime.bark(npc, "cone");
			}
			case 2 -> {
				s.fullReady = now + scaled(140, cd);
				// A full wave also holds the cone off for at least 30 ticks. The tornado below
				// holds the full wave for 40. Math.max keeps a longer cooldown already in place.
				s.coneReady = Math.max(s.coneReady, now + 30);
				NpcFightRuntime.bark(npc, "full");
			}
			case 3 -> {
				s.tornadoReady = now + scaled(220, cd);
				s.fullReady = Math.max(s.fullReady, now + 40);
				NpcFightRuntime.bark(npc, "tornado");
			}
			case 4 -> {
				// The club consumes the gust follow-up window.
				s.lastGust = Long.MIN_VALUE / 4;
				NpcFightRuntime.bark(npc, "club");
			}
			default -> {
				// Snap: happens once and opens the third moon.
				s.snapDone = true;
				s.thirdMoon = true;
			}
		}
		TemariWarFan.open(npc, TemariSickleWeaselMath.moonsFor(kind));
		int releaseTick = TemariSickleWeaselMath.releaseTick(kind);
		// Only the club tries the Epic Fight slash. Every other kind keeps FALLBACK_REQUIRED and
		// always gets the pose visual.
		if (kind == 4) {
			// The club plays the Epic Fight mob slash, which may own the hit.
			swing.ownership = EpicFightNpcAnimationBridge.playMobSlash(npc);
		}
		if (swing.ownership == EpicFightNpcAnimationBridge.HitOwnership.FALLBACK_REQUIRED) {
			// The club skips the cancel so the slash it has just started keeps playing.
			if (kind != 4) {
				// Drop any synchronized animation still playing.
				EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
			}
			swing.pose = TemariFanFx.spawn(npc, 0, npc.func_213303_ch(), yaw, 1.0F,
				TemariSickleWeaselMath.poseFor(kind), releaseTick);
		}
		npc.func_70661_as().func_75499_g();
		// The cast cooldown covers the whole swing plus 2 ticks, and never shortens one already
		// longer.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), TemariSickleWeaselMath.totalTicks(kind) + 2));
		face(npc, yaw);
		return true;
	}

	private static long scaled(int baseTicks, double cooldownScale) {
		// Example: a base of 90 at scale 0.4 gives 36 ticks. Ten ticks is the floor.
		return Math.max(10, Math.round(baseTicks * cooldownScale));
	}

	private static double cooldownScale(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
		// Without a scripted phase the scale is 1.0. Otherwise it is clamped to 0.4..2.0.
		return phase == null ? 1.0 : MathHelper.func_151237_a(phase.getCooldownScale(), 0.4, 2.0);
	}

	static float yawTo(Entity from, Vector3d to) {
		double dx = to.field_72450_a - from.func_226277_ct_();
		double dz = to.field_72449_c - from.func_226281_cx_();
		// atan2 is measured from +X. Subtracting 90 turns it into Minecraft yaw, where 0 faces +Z.
		// A target straight at +Z gives 90 - 90 = 0.
		return (float) (MathHelper.func_181159_b(dz, dx) * (180.0 / Math.PI)) - 90.0F;
	}

	static void face(LivingEntity npc, float yaw) {
		// Body, head and rotation yaw are set together so the swing faces one way.
		npc.field_70177_z = yaw;
		npc.field_70759_as = yaw;
		npc.field_70761_aq = yaw;
	}

	// ---------------------------------------------------------------------- swing driver

	/** Per-tick driver: runs an in-flight swing, opens the third moon, fires the snap and
	 * the close-range gust. */
	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		// Server side only. Clients never run swings or releases.
		if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
			|| event.getEntityLiving().field_70170_p.field_72995_K) {
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
		State s = STATES.get(npc);
		boolean kit = hasKit(npc);
		if (s == null && !kit) {
			return;
		}
		// The state is created only once the kit is active. After that, an in-flight swing keeps
		// ticking below even if the kit is lost.
		if (s == null) {
			s = state(npc);
		}
		long now = npc.field_70170_p.func_82737_E();
		if (s.swing != null) {
			tickSwing(npc, s, s.swing, now);
			return;
		}
		if (!kit || TemariFanGlide.isGliding(npc)) {
			// While gliding, TemariFanGlide drives the NPC.
			return;
		}
		// Two landed hits open the third moon.
		if (!s.thirdMoon && s.hits >= 2
			&& maxMoons(npc) >= 3) {
			s.thirdMoon = true;
		}
		LivingEntity target = validTarget(npc, npc.func_70638_az() != null
			? npc.func_70638_az() : NpcFightRuntime.storyOwner(npc));
		if (target == null) {
			// Clearing the flag makes the next approach count as a fresh entry.
			s.inside = false;
			return;
		}
		// The snap fires as soon as the third-moon phase opens, at any range.
		if (!s.snapDone && inThirdMoonPhase(npc) && maxMoons(npc) >= 3
			&& !CombatControlStatusSystem.isFullyStunned(npc)) {
			start(npc, target, 5);
			return;
		}
		// Close-range engage: gust or club only on the tick the target comes within 6 blocks.
		boolean inside = flatDistance(npc, target) < 6.0;
		boolean entered = inside && !s.inside;
		s.inside = inside;
		if (entered && npc.func_70685_l(target)
			&& !CombatControlStatusSystem.isFullyStunned(npc)
			&& !CombatControlStatusSystem.isJutsuSilenced(npc)) {
			int kind = choose(npc, target, now);
			// This path only starts gust or club. Ranged moves start only through cast().
			if (kind == 0
				|| kind == 4) {
				start(npc, target, kind);
			}
		}
	}

	/** Drive one in-flight swing: hold the wielder, track the target, and release the
	 * move's effect on its release tick. */
	private static void tickSwing(ShinobiNpcEntity.CustomEntity npc, State s, Swing swing, long now) {
		int age = (int) (now - swing.start);
		int releaseTick = TemariSickleWeaselMath.releaseTick(swing.kind);
		// Read as !alive || (stunned && !released). A stun after the release no longer cancels the
		// swing.
		if (!npc.func_70089_S() || CombatControlStatusSystem.isFullyStunned(npc) && !swing.released) {
			end(npc, s, swing);
			return;
		}
		// Held in place, no upward motion, through the swing.
		npc.func_70661_as().func_75499_g();
		// Vertical speed is capped at 0: falling continues, rising is removed.
		npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
		LivingEntity t = swing.target;
		// The yaw stops tracking at releaseTick - 2, so the last two ticks of the wind-up commit
		// to a direction.
		if (!swing.released && age < releaseTick - 2 && t != null && t.func_70089_S()) {
			// Track the target through the wind-up; the last two ticks commit.
			swing.yaw = yawTo(npc, t.func_213303_ch());
		}
		face(npc, swing.yaw);
		TemariWarFan.touch(npc);
		// The released flag makes the effect fire exactly once, on the first tick at or past the
		// release tick.
		if (!swing.released && age >= releaseTick) {
			swing.released = true;
			release(npc, s, swing);
		}
		if (age >= TemariSickleWeaselMath.totalTicks(swing.kind)) {
			end(npc, s, swing);
		}
	}

	private static void end(ShinobiNpcEntity.CustomEntity npc, State s, Swing swing) {
		s.swing = null;
		if (swing.pose != null && swing.pose.func_70089_S()) {
			swing.pose = null;
		}
	}

	// ---------------------------------------------------------------------- the release

	static Vector3d chest(LivingEntity npc) {
		// The chest point is 62% of the wielder's height above the feet.
		return npc.func_213303_ch().func_72441_c(0.0, npc.func_213302_cg() * 0.62, 0.0);
	}

	/** The deferred effect of the swing's release tick. */
	private static void release(ShinobiNpcEntity.CustomEntity npc, State s, Swing swing) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		Vector3d forward = StoryKitVisuals.facing(swing.yaw);
		Vector3d chest = chest(npc);
		switch (swing.kind) {
			case 0 -> {
				TemariFanFx.spawn(npc, 1, chest.func_178787_e(forward.func_186678_a(0.7)),
					swing.yaw, 6.5F, 0, 0);
				sound(npc, WIND_SOUND, chest, 0.8F, 1.35F);
				gust(npc, world, chest, swing.yaw, 6.5,
					55.0, 0.95, 0.32, true);
			}
			case 1 -> {
				TemariFanFx.spawn(npc, 2, chest, swing.yaw,
					20.0F, 0, 0);
				sound(npc, WIND_SOUND, chest, 1.0F, 1.1F);
			}
			case 2 -> {
				TemariFanFx.spawn(npc, 3, chest, swing.yaw,
					20.0F, 0, 0);
				sound(npc, WIND_SOUND, chest, 1.2F, 0.85F);
			}
			case 3 -> {
				// Plants the twister 3 blocks ahead on the floor and sends it after the target.
				Vector3d at = npc.func_213303_ch().func_178787_e(forward.func_186678_a(3.0));
				// The floor search starts one block above the NPC's feet. If no floor is found,
				// the twister sits at the NPC's feet height.
				double floor = floorY(world, at.field_72450_a, npc.func_226278_cu_() + 1.0, at.field_72449_c);
				TemariFanFx.FxEntity twister = TemariFanFx.spawn(npc, 4,
					new Vector3d(at.field_72450_a, Double.isNaN(floor) ? npc.func_226278_cu_() : floor,
						at.field_72449_c),
					swing.yaw, 1.7F, 0, 0);
				// spawn may return null. Then no twister gets a quarry.
				if (twister != null) {
					twister.quarry = swing.target;
				}
				sound(npc, TORNADO_SOUND, at.func_72441_c(0.0, 1.0, 0.0), 1.1F, 0.8F);
			}
			case 4 -> {
				// The club: a melee strike with the fan plus knockback.
				LivingEntity t = swing.target;
				// Range is checked again at release: a target that moved beyond 4.2 blocks takes
				// no club hit, but the arm still swings.
				if (t != null && validTarget(npc, t) != null
					&& flatDistance(npc, t) <= 4.2) {
					// When Epic Fight owns the hit for this swing, its damage counts as
					// landed; otherwise strike directly.
					boolean landed = swing.ownership
						!= EpicFightNpcAnimationBridge.HitOwnership.FALLBACK_REQUIRED
						|| strikeWith(npc, t, DamageSource.func_76358_a(npc),
							NpcFightMelee.strikeDamage(npc) * 1.25F);
					if (landed) {
						Vector3d away = flatAway(npc.func_213303_ch(), t.func_213303_ch(), forward);
						push(t, away, 0.7, 0.25);
					}
				}
				npc.func_184609_a(Hand.MAIN_HAND);
			}
			default -> {
				// Snap: a wide, strong gust with the ring visual.
				TemariFanFx.spawn(npc, 5,
					npc.func_213303_ch().func_72441_c(0.0, 0.1, 0.0), swing.yaw, 9.0F, 0, 0);
				sound(npc, WIND_SOUND, chest, 1.3F, 0.7F);
				gust(npc, world, chest, swing.yaw, 9.0,
					180.0, 1.15, 0.36, true);
				NpcFightRuntime.bark(npc, "snap");
			}
		}
	}

	/** The shared gust: push and (optional) interrupt for valid targets in the cone with
	 * line of effect. */
	private static void gust(ShinobiNpcEntity.CustomEntity npc, ServerWorld world, Vector3d center, float yaw,
			double reach, double halfArc, double speed, double lift, boolean interrupt) {
		// The box is only a coarse scan, one block wider than the reach and ±2.5 tall. Range and
		// cone are checked exactly per target.
		AxisAlignedBB box = new AxisAlignedBB(center, center).func_72314_b(reach + 1.0, 2.5, reach + 1.0);
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(world,
			TemariSickleWeasel.ID, npc, center, reach + 0.5)) {
			// An absorbed gust affects nobody.
			if (JutsuEffectContext.current().tryAbsorb()) {
				return;
			}
			for (LivingEntity living : MultipartCombatTargets.livingEntities(world, box,
					e -> e != npc && e.func_70089_S())) {
				if (validTarget(npc, living) == null) {
					continue;
				}
				double dx = living.func_226277_ct_() - npc.func_226277_ct_();
				double dz = living.func_226281_cx_() - npc.func_226281_cx_();
				// Reach grows by half the target's width, so touching the hitbox edge counts.
				double targetReach = reach + living.func_213311_cf() * 0.5;
				if (dx * dx + dz * dz > targetReach * targetReach
					|| !TemariSickleWeaselMath.inCone(yaw, dx, dz, halfArc)
					|| !JutsuRadialCombat.hasAreaLineOfEffect(world, center, living)
					|| YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(npc, living)) {
					continue;
				}
				Vector3d away = flatAway(npc.func_213303_ch(), living.func_213303_ch(),
					StoryKitVisuals.facing(yaw));
				push(living, away, speed, lift);
				if (interrupt) {
					interrupt(living);
				}
			}
		}
	}

	/** Break the victim's casting: players lose their active channels, NPCs get at least a
	 * 20-tick cast cooldown. */
	private static void interrupt(LivingEntity living) {
		if (living instanceof ServerPlayerEntity) {
			JutsuCombatService.interruptActiveModernChannels((ServerPlayerEntity) living);
		} else if (living instanceof ShinobiNpcEntity.CustomEntity) {
			((ShinobiNpcEntity.CustomEntity) living).setCastCooldown(
				Math.max(((ShinobiNpcEntity.CustomEntity) living).getCastCooldown(), 20));
		}
	}

	/** Flat unit vector from {@code from} to {@code to}; {@code fallback} when the points
	 * overlap. */
	static Vector3d flatAway(Vector3d from, Vector3d to, Vector3d fallback) {
		Vector3d away = new Vector3d(to.field_72450_a - from.field_72450_a, 0.0,
			to.field_72449_c - from.field_72449_c);
		// A squared length under 1.0e-4 means the points are within 0.01 blocks. Normalizing that
		// would give a meaningless direction.
		return away.func_189985_c() < 1.0e-4 ? fallback : away.func_72432_b();
	}

	/** Velocity impulse + server-authoritative knock (velocity packet). */
	static void push(LivingEntity living, Vector3d away, double speed, double lift) {
		Vector3d velocity = new Vector3d(away.field_72450_a * speed, lift, away.field_72449_c * speed);
		living.func_213317_d(velocity);
		living.field_70160_al = true;
		// Players get the new velocity sent to them directly in a velocity packet.
		if (living instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) living;
			player.field_71135_a.func_147359_a(new SEntityVelocityPacket(player));
			player.field_70133_I = false;
		} else {
			living.field_70133_I = true;
		}
	}

	/** Strikes past the target's hit invulnerability, restoring it if the hit did not
	 * land. */
	static boolean strikeWith(LivingEntity npc, LivingEntity target, DamageSource source, float damage) {
		// Hit invulnerability is zeroed so wave blades and tornado pulses that land close together
		// are not swallowed. It is restored only when the hit fails, so a miss does not strip the
		// target's protection.
		int previousInvulnerability = target.field_70172_ad;
		target.field_70172_ad = 0;
		boolean landed = ShinobiDamageFeedbackAttribution.attack(npc, target, source, damage);
		if (!landed) {
			target.field_70172_ad = previousInvulnerability;
		}
		return landed;
	}

	/** Plays a registered mod sound at a world point, if the sound exists. */
	static void sound(LivingEntity npc, ResourceLocation id, Vector3d at, float volume, float pitch) {
		SoundEvent se = IceeramenModElements.sounds.get(id);
		if (se != null) {
			RockLeeTaijutsu.sound(npc, se, at, volume, pitch);
		}
	}

	/** Top of the first solid block with open space above at {@code (x, z)}, searching from
	 * two blocks above {@code fromY} down to four below; NaN when none. */
	static double floorY(ServerWorld world, double x, double fromY, double z) {
		BlockPos.Mutable pos = new BlockPos.Mutable();
		int startY = MathHelper.func_76128_c(fromY);
		// Seven cells are scanned from the top down, so the highest floor in the window wins. A
		// bottom slab at y=64 returns 64.5.
		for (int dy = 2; dy >= -4; dy--) {
			pos.func_181079_c(MathHelper.func_76128_c(x), startY + dy, MathHelper.func_76128_c(z));
			BlockState state = world.func_180495_p(pos);
			BlockState above = world.func_180495_p(pos.func_177984_a());
			if (!state.func_196952_d(world, pos).func_197766_b()
				&& above.func_196952_d(world, pos.func_177984_a()).func_197766_b()) {
				return pos.func_177956_o() + state.func_196952_d(world, pos).func_197758_c(Direction.Axis.Y);
			}
		}
		return Double.NaN;
	}

	// ---------------------------------------------------------------------- fx ticks

	static void tickFx(TemariFanFx.FxEntity fx, LivingEntity caster) {
		if (!(caster instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) caster;
		// Only waves (2, 3) and the twister (4) have per-tick behavior here.
		if (fx.kind() == 2 || fx.kind() == 3) {
			tickWave(fx, npc);
		} else if (fx.kind() == 4) {
			tickTornado(fx, npc);
		}
	}

	/** Propagating wind wave: each blade's front advances outward, and a victim in the cone
	 * is cut once per blade when that front crosses it. */
	private static void tickWave(TemariFanFx.FxEntity fx, ShinobiNpcEntity.CustomEntity npc) {
		ServerWorld world = (ServerWorld) fx.field_70170_p;
		boolean full = fx.kind() == 3;
		int moons = full ? 3 : 1;
		double arc = full ? 38.0 : 28.0;
		double reach = fx.reach();
		Vector3d apex = fx.func_213303_ch();
		float level = NpcJutsuCaster.levelScale(npc);
		float damage = full ? TemariSickleWeaselMath.fullBladeDamage(level)
			: TemariSickleWeaselMath.coneDamage(level);
		int tick = fx.field_70173_aa;
		AxisAlignedBB scan = new AxisAlignedBB(apex, apex).func_72314_b(reach + 1.5, 3.0, reach + 1.5);
		Vector3d locked = StoryKitVisuals.facing(fx.yaw());
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(world,
			TemariSickleWeasel.ID, npc, apex, reach + 1.0)) {
			if (JutsuEffectContext.current().tryAbsorb()) {
				return;
			}
			for (LivingEntity victim : MultipartCombatTargets.livingEntities(world, scan,
					e -> e != npc && e.func_70089_S())) {
				if (validTarget(npc, victim) == null) {
					continue;
				}
				double dx = victim.func_226277_ct_() - apex.field_72450_a;
				double dz = victim.func_226281_cx_() - apex.field_72449_c;
				double dy = victim.func_226278_cu_() + victim.func_213302_cg() * 0.5 - apex.field_72448_b;
				// Only victims whose mid-height is within 2.6 blocks of the blade's apex height
				// count.
				if (Math.abs(dy) > 2.6) {
					continue;
				}
				// Flat distance to the near edge of the victim's hitbox.
				double radial = Math.max(0.0,
					Math.sqrt(dx * dx + dz * dz) - victim.func_213311_cf() * 0.5);
				if (radial > reach || !TemariSickleWeaselMath.inCone(fx.yaw(), dx, dz, arc)) {
					continue;
				}
				// Per entity id, bit n marks that blade n has already been resolved for this
				// victim.
				int hit = fx.cut.getOrDefault(victim.func_145782_y(), 0);
				for (int moon = 0; moon < moons; moon++) {
					if ((hit & (1 << moon)) != 0) {
						continue;
					}
					double from = TemariSickleWeaselMath.frontAt(tick - 1, moon);
					double to = TemariSickleWeaselMath.frontAt(tick, moon);
					// On the first tick the first blade also hits anything already inside
					// its front.
					if (TemariSickleWeaselMath.frontCrossed(from, to, radial)
						|| (moon == 0 && tick == 1 && radial <= to)) {
						// The bit is set before the line-of-effect and strike checks, so a blocked
						// or failed cut is not retried by the same blade.
						hit |= 1 << moon;
						if (JutsuRadialCombat.hasAreaLineOfEffect(world, apex, victim)
							&& !YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(
								npc, victim)
							&& strikeWith(npc, victim, ElementalJutsuDamage.wind(npc), damage)) {
							push(victim,
								flatAway(apex, victim.func_213303_ch(), locked),
								0.42, 0.12);
							sound(npc, WIND_SOUND, victim.func_213303_ch()
								.func_72441_c(0.0, 1.0, 0.0), 0.6F, 1.6F);
						}
					}
				}
				fx.cut.put(victim.func_145782_y(), hit);
			}
		}
	}

	/** The traveling twister: steers toward the quarry, follows the floor, drags targets
	 * inside every tick and cuts them every 8 ticks. Stops moving after 60 ticks. */
	private static void tickTornado(TemariFanFx.FxEntity fx, ShinobiNpcEntity.CustomEntity npc) {
		ServerWorld world = (ServerWorld) fx.field_70170_p;
		int age = fx.field_70173_aa;
		// After 60 ticks the twister stands still and neither drags nor cuts from here.
		if (age >= 60) {
			fx.func_213317_d(Vector3d.field_186680_a);
			return;
		}
		LivingEntity quarry = fx.quarry;
		// A dead or cross-world quarry is ignored only for this tick. fx.quarry is left as is and
		// checked again next tick.
		if (quarry != null && (!quarry.func_70089_S() || quarry.field_70170_p != fx.field_70170_p)) {
			quarry = null;
		}
		if (quarry != null) {
			fx.heading = TemariSickleWeaselMath.steerHeading(fx.heading,
				quarry.func_226277_ct_() - fx.func_226277_ct_(),
				quarry.func_226281_cx_() - fx.func_226281_cx_());
		}
		// Ground following: ride the floor.
		Vector3d step = StoryKitVisuals.facing(fx.heading).func_186678_a(0.17);
		double nx = fx.func_226277_ct_() + step.field_72450_a;
		double nz = fx.func_226281_cx_() + step.field_72449_c;
		double floor = floorY(world, nx, fx.func_226278_cu_() + 0.6, nz);
		double ny = Double.isNaN(floor) ? fx.func_226278_cu_() : floor;
		// A rise over 1.1 blocks holds the twister in place, while its heading keeps steering.
		if (ny - fx.func_226278_cu_() > 1.1) {
			// Too high a step up: hold position.
			nx = fx.func_226277_ct_();
			nz = fx.func_226281_cx_();
			ny = fx.func_226278_cu_();
		}
		Vector3d velocity = new Vector3d(nx - fx.func_226277_ct_(),
			(ny - fx.func_226278_cu_()) * 0.5, nz - fx.func_226281_cx_());
		fx.func_213317_d(velocity);
		fx.func_70107_b(fx.func_226277_ct_() + velocity.field_72450_a,
			fx.func_226278_cu_() + velocity.field_72448_b,
			fx.func_226281_cx_() + velocity.field_72449_c);
		fx.field_70133_I = true;
		// Drag every tick; every 8th tick is a pulse that also cuts.
		if (age % 8 != 0) {
			drag(fx, npc, world, false);
			return;
		}
		drag(fx, npc, world, true);
		if (age % 20 == 0) {
			sound(npc, TORNADO_SOUND, fx.func_213303_ch().func_72441_c(0.0, 1.5, 0.0), 0.8F, 0.9F);
		}
	}

	/** One victim pass of the tornado: swirl + inward pull + lift, and on a pulse tick, a
	 * wind cut. */
	private static void drag(TemariFanFx.FxEntity fx, ShinobiNpcEntity.CustomEntity npc, ServerWorld world,
			boolean strike) {
		Vector3d center = fx.func_213303_ch();
		// This matches the 1.7 reach the twister is spawned with.
		double radius = 1.7;
		// The scan box spans 0.5 below to 4.6 above the center, the same height as the cylinder
		// scope.
		AxisAlignedBB scan = new AxisAlignedBB(center.field_72450_a - radius - 0.6, center.field_72448_b - 0.5,
			center.field_72449_c - radius - 0.6, center.field_72450_a + radius + 0.6,
			center.field_72448_b + 4.6, center.field_72449_c + radius + 0.6);
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterCylinder(world,
			TemariSickleWeasel.ID, npc, center, radius + 0.6, 0.5, 4.6)) {
			if (JutsuEffectContext.current().tryAbsorb()) {
				return;
			}
			float damage = TemariSickleWeaselMath.tornadoPulseDamage(
				NpcJutsuCaster.levelScale(npc));
			for (LivingEntity victim : MultipartCombatTargets.livingEntities(world, scan,
					e -> e != npc && e.func_70089_S())) {
				if (validTarget(npc, victim) == null) {
					continue;
				}
				double dx = center.field_72450_a - victim.func_226277_ct_();
				double dz = center.field_72449_c - victim.func_226281_cx_();
				double targetRadius = radius + victim.func_213311_cf() * 0.5;
				if (dx * dx + dz * dz > targetRadius * targetRadius
					|| !JutsuRadialCombat.hasAreaLineOfEffect(
						world, center.func_72441_c(0.0, 1.0, 0.0), victim)) {
					continue;
				}
				// Inward pull plus a sideways swirl, carried along with the twister's motion.
				Vector3d pull = new Vector3d(dx, 0.0, dz);
				// A victim at the exact center gets no pull, and so no swirl either.
				pull = pull.func_189985_c() < 1.0e-4 ? Vector3d.field_186680_a : pull.func_72432_b();
				// (-z, x) turns the pull direction by 90 degrees, giving the sideways swirl.
				Vector3d swirl = new Vector3d(-pull.field_72449_c, 0.0, pull.field_72450_a)
					.func_186678_a(0.12);
				// 60% of the victim's own velocity is kept, then pull (0.11), swirl (0.12) and the
				// twister's own motion are added.
				Vector3d velocity = victim.func_213322_ci().func_186678_a(0.6)
					.func_178787_e(pull.func_186678_a(0.11))
					.func_178787_e(swirl).func_178787_e(fx.func_213322_ci());
				// Lift: stronger on pulse ticks, never cancelling upward motion.
				double lift = Math.max(victim.func_213322_ci().field_72448_b, strike ? 0.16 : 0.04);
				victim.func_213293_j(velocity.field_72450_a, lift, velocity.field_72449_c);
				victim.field_70160_al = true;
				if (victim instanceof ServerPlayerEntity) {
					ServerPlayerEntity player = (ServerPlayerEntity) victim;
					player.field_71135_a.func_147359_a(new SEntityVelocityPacket(player));
				} else {
					victim.field_70133_I = true;
				}
				victim.field_70143_R = 0.0F;
				if (strike) {
					// The drag applies whether or not the cut lands.
					strikeWith(npc, victim, ElementalJutsuDamage.wind(npc), damage);
				}
			}
		}
	}

	// ---------------------------------------------------------------------- hit tracking

	/** Counts hits landed by the kit's wielder; the second one opens the third moon. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDamage(LivingDamageEvent event) {
		if (event.getAmount() <= 0.0F || event.getEntityLiving() == null
			|| event.getEntityLiving().field_70170_p.field_72995_K) {
			return;
		}
		Entity attacker = event.getSource().func_76346_g();
		if (!(attacker instanceof ShinobiNpcEntity.CustomEntity)
			|| attacker == event.getEntityLiving()) {
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) attacker;
		if (!hasKit(npc)) {
			return;
		}
		State s = state(npc);
		long now = npc.field_70170_p.func_82737_E();
		// Damage within 10 ticks of the last counted hit is not counted again.
		if (now - s.lastHitAt < 10) {
			return;
		}
		s.lastHitAt = now;
		s.hits++;
		// maxMoons() stays below 3 until the third moon is open or its phase is reached, so only
		// the config cap can open it here.
		if (!s.thirdMoon && s.hits >= 2 && maxMoonsCap(npc) >= 3) {
			s.thirdMoon = true;
			NpcFightRuntime.bark(npc, "third_moon_open");
			// During a swing the fan keeps the moon count the swing opened it with.
			if (s.swing == null) {
				TemariWarFan.open(npc, 3);
			}
		}
	}

	private static int maxMoonsCap(ShinobiNpcEntity.CustomEntity npc) {
		// Config-only cap (not phase-gated).
		return (int) MathHelper.func_151237_a(
			NpcFightRuntime.moveParam(npc, ID, "max_moon", 3.0), 1, 3);
	}
}
