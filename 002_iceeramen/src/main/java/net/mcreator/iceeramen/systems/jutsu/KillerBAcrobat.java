package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Killer B: Acrobat — an NPC sword flurry of three to six cuts scheduled at fixed ticks off a per-NPC
 * flurry record. Each cut spawns slash effects, damages living entities inside its sweep arc, and the
 * final cut can impale the target, rooting and silencing it. The {@link LivingEvent.LivingUpdateEvent}
 * handler returns immediately when no flurry is live.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KillerBAcrobat {
	public static final String NPC_JUTSU_ID = "npc_acrobat";

	/** Ticks after the start of the flurry before the first cut. */
	public static final int TELL_TICKS = 4;
	/** Inclusive cut range for each flurry. */
	public static final int MIN_CUTS = 3;
	/** Inclusive cut range for each flurry. */
	public static final int MAX_CUTS = 6;
	/** Minimum ticks between cuts inside one flurry. */
	public static final int MIN_GAP_TICKS = 5;
	/** Maximum ticks between cuts inside one flurry. */
	public static final int MAX_GAP_TICKS = 12;

	/** Horizontal distance to the target within which the flurry can start. */
	public static final double CAST_RANGE = 3.4;
	/** Horizontal sweep reach of every cut except the spin. */
	public static final double CUT_REACH = 2.8;
	/** Horizontal reach of the wide spinning sweep. */
	public static final double SPIN_REACH = 2.6;
	/** Base damage of each cut, scaled by the NPC's level. */
	public static final float CUT_DAMAGE = 3f;
	/** Base damage of the impaling final cut, scaled by the NPC's level. */
	public static final float IMPALE_DAMAGE = 6.5f;
	/** How long the impale pins its victim in place (the final-cut root + silence window). */
	public static final int IMPALE_PIN_TICKS = 20;
	/** Horizontal shove handed to a struck victim. */
	public static final double CUT_KNOCKBACK = 0.25;
	/** Horizontal lunge speed while the acrobat closes in on the target. */
	public static final double STEP_SPEED = 0.32;

	/** Nominal cooldown of the move. */
	public static final int COOLDOWN_TICKS = 150;
	/** Minimum cast cooldown left after the flurry ends. */
	public static final int RECOVERY_TICKS = 12;

	/** Cut types picked at random for each cut. */
	static final int[] CUT_ORDER = {0, 1, 2, 3}; // 0 standard, 1 spin, 2 overhead, 3 diagonal; 4 is the impale

	/** NPC -> live flurry. */
	private static final Map<ShinobiNpcEntity.CustomEntity, Flurry> FLURRIES = new WeakHashMap<>();
	/** Set while a cut's damage is applied so onLivingAttack lets it through. */
	private static boolean applyingCut;

	private KillerBAcrobat() {
	}

	/** One live flurry: tick-scheduled cuts off a single world timestamp. */
	private static final class Flurry {
		final UUID target;
		/** World game time the flurry started; cut ticks are relative to it. */
		final long start;
		/** Ticks-after-start of every scheduled cut, strictly ascending, first at {@link #TELL_TICKS}. */
		final int[] cutTicks;
		/** Per-cut sweep type, one per cutTick. */
		final int[] cutTypes;
		final boolean wooden;
		/** Pose entity shown while the flurry runs, or null when missing. */
		@Nullable final StoryKitPose.PoseEntity pose;
		/** Index of the next cut to commit. */
		int next;
		/** Consecutive cuts that landed, the final cut's impale gate. */
		int landedInARow;

		Flurry(UUID target, long start, int[] cutTicks, int[] cutTypes, boolean wooden,
			@Nullable StoryKitPose.PoseEntity pose) {
			this.target = target;
			this.start = start;
			this.cutTicks = cutTicks;
			this.cutTypes = cutTypes;
			this.wooden = wooden;
			this.pose = pose;
		}
	}

	// ===================== pure helpers (no Minecraft state) =====================

	/**
	 * The three-to-six cut tick schedule: first cut at {@link #TELL_TICKS},
	 * every following cut {@link #MIN_GAP_TICKS}–{@link #MAX_GAP_TICKS} later, strictly ascending.
	 */
	public static int[] cutTicks(Random random, int cuts) {
		// Out-of-range requests are clamped, so the result always has 3 to 6 entries.
		int count = MathHelper.func_76125_a(cuts, MIN_CUTS, MAX_CUTS);
		int[] ticks = new int[count];
		int at = TELL_TICKS;
		for (int index = 0; index < count; index++) {
			ticks[index] = at;
			// Gap is uniform over 5 to 12 inclusive. Example: gaps of 5, 12 and 8 give ticks 4, 9,
			// 21, 29. Six cuts end no later than tick 64.
			at += MIN_GAP_TICKS + random.nextInt(MAX_GAP_TICKS - MIN_GAP_TICKS + 1);
		}
		return ticks;
	}

	/** Per-cut sweep types, guaranteeing no two adjacent cuts share the same type. */
	public static int[] cutTypes(Random random, int count) {
		int[] types = new int[count];
		int previous = -1;
		for (int index = 0; index < count; index++) {
			int type = CUT_ORDER[random.nextInt(CUT_ORDER.length)];
			if (type == previous) {
				// Pick uniformly among the other types.
				type = CUT_ORDER[(indexOf(type) + 1 + random.nextInt(CUT_ORDER.length - 1)) % CUT_ORDER.length];
			}
			types[index] = type;
			previous = type;
		}
		return types;
	}

	private static int indexOf(int type) {
		for (int index = 0; index < CUT_ORDER.length; index++) {
			if (CUT_ORDER[index] == type) {
				return index;
			}
		}
		// Every type passed in comes from CUT_ORDER, so cutTypes never reaches this fallback.
		return 0;
	}

	/**
	 * Whether a cut of {@code type} reaches a horizontal offset {@code (toX, toZ)} from the acrobat: a
	 * distance band plus a facing cone. The spin and very close targets ignore facing; the overhead
	 * has a narrow cone.
	 */
	public static boolean cutReaches(int type, double facingX, double facingZ, double toX, double toZ, double width) {
		double distance = Math.sqrt(toX * toX + toZ * toZ);
		// Half the victim's width is added so wide mobs are caught at their edge. Example: a
		// 0.6-wide victim of a standard cut is reached within 3.1.
		double reach = (type == 1 ? SPIN_REACH : CUT_REACH) + width * 0.5;
		if (distance > reach) {
			return false;
		}
		// Spin is omnidirectional close range; the other cuts keep a facing cone so backward targets never eat a stray blow.
		if (type == 1 || distance < 0.6) {
			return true;
		}
		double facing = Math.sqrt(facingX * facingX + facingZ * facingZ);
		// A zero facing vector cannot define a cone, so the hit is allowed.
		if (facing < 1.0E-6) {
			return true;
		}
		double cos = (facingX * toX + facingZ * toZ) / (facing * distance);
		double half = type == 2 ? 40.0 : 75.0; // overhead is a tight front cone; the others are wide
		// Cosine limits are about 0.766 for 40 degrees and 0.259 for 75. The impale (type 4) uses
		// the normal reach and the wide cone.
		return cos >= Math.cos(Math.toRadians(half));
	}

	/** The final cut impales only in a flurry of five or more cuts whose last two cuts landed. */
	public static boolean impales(int cuts, int landedInARow) {
		// landedInARow counts only the cuts before the final one, so the two cuts just before it
		// must both have struck the target.
		return cuts >= 5 && landedInARow >= 2;
	}

	public static float cutDamage(float levelScale) {
		return CUT_DAMAGE * Math.max(1f, levelScale);
	}

	public static float impaleDamage(float levelScale) {
		return IMPALE_DAMAGE * Math.max(1f, levelScale);
	}

	// ===================== runtime =====================

	public static boolean isFlurrying(@Nullable LivingEntity npc) {
		return npc instanceof ShinobiNpcEntity.CustomEntity && FLURRIES.containsKey(npc);
	}

	/** True while {@code npc} has a live flurry. */
	static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
		return FLURRIES.containsKey(npc);
	}

	/** Whether the flurry can start now; the cooldown is not checked here. */
	public static boolean canCastNpc(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()
			|| !target.func_70089_S() || target.field_70170_p != npc.field_70170_p
			|| FLURRIES.containsKey(npc) || !NpcFightRuntime.isAttached(npc)
			// A running scripted story move blocks casting.
			|| StoryKitMoves.isScripted(npc) || npc.func_184218_aH()
			|| CombatControlStatusSystem.isMovementRooted(npc) || CombatControlStatusSystem.isJutsuSilenced(npc)) {
			return false;
		}
		double dx = target.func_226277_ct_() - npc.func_226277_ct_();
		double dz = target.func_226281_cx_() - npc.func_226281_cx_();
		// Squared distances avoid a square root; the vertical gap and line of sight are checked
		// separately.
		return dx * dx + dz * dz <= CAST_RANGE * CAST_RANGE
			&& Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) <= 1.8
			&& npc.func_70685_l(target);
	}

	/** Draw the blades, start the pose, and schedule the flurry. */
	public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!canCastNpc(npc, target)) {
			return false;
		}
		// A separate generator seeded once from the NPC's own, used for the whole schedule and the
		// cut types.
		Random random = new Random(npc.func_70681_au().nextLong());
		// Draws 3 to 6 cuts inclusive, so the clamp in cutTicks leaves the count unchanged here.
		int[] ticks = cutTicks(random, MIN_CUTS + random.nextInt(MAX_CUTS - MIN_CUTS + 1));
		int[] types = cutTypes(random, ticks.length);
		boolean wooden = NpcFightRuntime.moveParam(npc, NPC_JUTSU_ID, "wooden", 0.0) > 0.5;
		StoryKitPose.PoseEntity pose = StoryKitPose.start(npc, 3);
		FLURRIES.put(npc, new Flurry(target.func_110124_au(), npc.field_70170_p.func_82737_E(), ticks, types, wooden, pose));
		StoryNpcBlades.draw(npc, wooden ? StoryNpcBlades.WOOD : StoryNpcBlades.STEEL);
		EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
		npc.func_70661_as().func_75499_g();
		// Hold the cooldown past the final cut plus the recovery.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), ticks[ticks.length - 1] + RECOVERY_TICKS));
		NpcFightRuntime.bark(npc, "acrobat");
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187676_dE, npc.func_213303_ch().func_72441_c(0, 1.5, 0), 0.9F, 0.8F);
		return true;
	}

	/** Returns at once when no flurry is live. */
	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// Client-side entities are skipped; only the server runs the flurry. They leave before
		// FLURRIES is read, since its weak keys purge on every read and would race the server.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			return;
		}
		if (FLURRIES.isEmpty()) {
			return;
		}
		Flurry flurry = FLURRIES.get(entity);
		if (flurry == null) {
			return;
		}
		// The cast is safe because only CustomEntity keys are ever put into FLURRIES.
		tick((ShinobiNpcEntity.CustomEntity) entity, flurry);
	}

	private static void tick(ShinobiNpcEntity.CustomEntity npc, Flurry flurry) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		int age = (int) (world.func_82737_E() - flurry.start);
		Entity found = world.func_217461_a(flurry.target);
		LivingEntity target = found instanceof LivingEntity && found.func_70089_S() && found.field_70170_p == world
			? (LivingEntity) found : null;
		boolean aborted = !npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isAttached(npc)
			|| target == null || CombatControlStatusSystem.isMovementRooted(npc)
			// The flurry ends a few ticks after its final cut.
			|| age > flurry.cutTicks[flurry.cutTicks.length - 1] + 4;
		if (aborted) {
			end(npc, flurry);
			return;
		}
		// Face the target and step in while out of reach; otherwise stand still.
		npc.func_70661_as().func_75499_g();
		face(npc, target.func_213303_ch());
		double dx = target.func_226277_ct_() - npc.func_226277_ct_();
		double dz = target.func_226281_cx_() - npc.func_226281_cx_();
		double flat = Math.sqrt(dx * dx + dz * dz);
		// The step-in only happens on the ground and beyond 2.2 blocks, inside the 2.8 cut reach.
		if (flat > 2.2 && npc.func_233570_aj_()) {
			npc.func_213293_j(dx / flat * STEP_SPEED, npc.func_213322_ci().field_72448_b, dz / flat * STEP_SPEED);
			// Marks the velocity change so the new motion is sent to clients.
			npc.field_70133_I = true;
		} else {
			// Horizontal motion stops and upward motion is capped at zero, so the NPC cannot rise
			// while it stands and cuts, but it can still fall.
			npc.func_213293_j(0, Math.min(0, npc.func_213322_ci().field_72448_b), 0);
		}
		if (age == 1) {
			RockLeeTaijutsu.sound(npc, SoundEvents.field_187685_dH,
				npc.func_213303_ch().func_72441_c(0, 1.5, 0), 0.8F, 1.2F);
		}
		// A loop rather than an if, so every cut whose tick has passed is committed in order even
		// if an update was skipped.
		while (flurry.next < flurry.cutTicks.length && age >= flurry.cutTicks[flurry.next]) {
			boolean last = flurry.next == flurry.cutTicks.length - 1;
			int type = flurry.cutTypes[flurry.next];
			if (last && impales(flurry.cutTicks.length, flurry.landedInARow)) {
				type = 4;
			}
			boolean landed = cut(npc, flurry, target, type);
			// The streak is updated before the next cut is picked, so the final cut's impale check
			// sees exactly the cuts before it. One miss resets it to zero.
			flurry.landedInARow = landed ? flurry.landedInARow + 1 : 0;
			flurry.next++;
		}
	}

	/**
	 * Render one cut and deal its arc's damage. Returns whether the target was struck. A miss still plays the
	 * swing; the impale (type 4) renders as a fan of seven slashes.
	 */
	private static boolean cut(ShinobiNpcEntity.CustomEntity npc, Flurry flurry, LivingEntity target, int type) {
		if (flurry.pose != null && flurry.pose.func_70089_S()) {
			flurry.pose.accent(type);
		}
		// Horizontal facing vector from the body yaw.
		double yawRad = Math.toRadians(npc.field_70177_z);
		// Yaw 0 faces +Z and yaw 90 faces -X, matching how face() turns the NPC toward the target.
		double facingX = -Math.sin(yawRad);
		double facingZ = Math.cos(yawRad);
		Vector3d feet = npc.func_213303_ch();
		// Slash effect kind depends on the blade set; heights and angles make each sweep a distinct stroke.
		int kind = flurry.wooden ? 4 : 2;
		float yaw = npc.field_70177_z;
		switch (type) {
			case 1: // spin: a wide horizontal sweep at belly level.
				StoryKitSlash.spawn(npc, kind, feet.func_72441_c(0, 1.25, 0), yaw, 0f, 0f, 2.6f, 320f);
				break;
			case 2: // overhead: a downward swipe at chest height.
				StoryKitSlash.spawn(npc, kind, feet.func_72441_c(0, 1.45, 0), yaw, -6f, 90f, 2.2f, 46f);
				break;
			case 3: // diagonal: a cut at the lower body.
				StoryKitSlash.spawn(npc, kind, feet.func_72441_c(0, 0.35, 0), yaw, -4f, -8f, 2.5f, -140f);
				break;
			case 4: // impale: a fan of seven slashes at chest height.
				for (int blade = -3; blade <= 3; blade++) {
					StoryKitSlash.spawn(npc, kind, feet.func_72441_c(0, 1.2 + blade * 0.06, 0), yaw + blade * 9f, -4f, 90f, 2.4f, 30f);
				}
				break;
			default: // standard horizontal cut at chest level.
				StoryKitSlash.spawn(npc, kind, feet.func_72441_c(0, 1.2, 0), yaw, 0f, -32f, 2.3f, -130f);
				break;
		}
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW,
			feet.func_72441_c(0, 1.2, 0), 0.8F, 1.25F + npc.func_70681_au().nextFloat() * 0.3F);
		if (flurry.wooden) {
			RockLeeTaijutsu.sound(npc, SoundEvents.field_187889_gU, feet.func_72441_c(0, 1.2, 0), 0.5F, 1.4F);
		}
		boolean any = false;
		// Broad candidate box; the exact arc gate does the work.
		List<LivingEntity> candidates = npc.field_70170_p.func_175647_a(LivingEntity.class,
			npc.func_174813_aQ().func_72314_b(3.8, 1.5, 3.8),
			candidate -> candidate != npc && candidate.func_70089_S());
		for (LivingEntity victim : candidates) {
			double toX = victim.func_226277_ct_() - npc.func_226277_ct_();
			double toZ = victim.func_226281_cx_() - npc.func_226281_cx_();
			if (!cutReaches(type, facingX, facingZ, toX, toZ, victim.func_213311_cf())) {
				continue;
			}
			// Allows a slightly taller height band than the 1.8 cast check.
			if (Math.abs(victim.func_226278_cu_() - npc.func_226278_cu_()) > 2.0
				|| !npc.func_70685_l(victim) || !YugitoMouseHairball.legalHit(npc, victim)) {
				continue;
			}
			float damage = type == 4 ? impaleDamage(NpcJutsuCaster.levelScale(npc))
				: cutDamage(NpcJutsuCaster.levelScale(npc));
			// Each sub-cut is its own hit: clear hurt-resistance so cuts chain, and restore it if the hit did not land.
			int previous = victim.field_70172_ad;
			victim.field_70172_ad = 0;
			// The cut's damage source has the flurrying NPC as its immediate source, so without
			// this flag onLivingAttack would cancel the flurry's own hits. The finally block
			// clears it even if the attack throws.
			applyingCut = true;
			boolean landed;
			try {
				landed = ShinobiDamageFeedbackAttribution.attack(
					npc, victim, DamageSource.func_76358_a(npc), damage);
			} finally {
				applyingCut = false;
			}
			Vector3d center = victim.func_213303_ch().func_72441_c(0, victim.func_213302_cg() * 0.6, 0);
			if (!landed) {
				victim.field_70172_ad = previous;
				RockLeeTaijutsu.sound(npc, SoundEvents.field_187767_eL, center, 0.7F, 1.3F);
				continue;
			}
			// Only a hit on the tracked target counts as landed for the impale gate; bystanders
			// still take damage but do not build the streak.
			any = any || victim == target;
			Vector3d away = new Vector3d(victim.func_226277_ct_() - npc.func_226277_ct_(), 0,
				victim.func_226281_cx_() - npc.func_226281_cx_());
			// A victim standing exactly on the NPC's column has no horizontal direction to
			// normalize, so it gets no shove.
			if (away.func_189985_c() > 1.0E-6) {
				away = away.func_72432_b().func_186678_a(CUT_KNOCKBACK);
				victim.func_70024_g(away.field_72450_a, 0.05, away.field_72449_c);
				victim.field_70133_I = true;
			}
			RockLeeTaijutsu.sound(npc, flurry.wooden ? SoundEvents.field_187881_gQ : SoundEvents.field_187727_dV,
				center, 0.8F, 1.1F);
			if (type == 4 && victim == target) {
				// Pin the impaled target: root and silence it when the impact is a legal hostile one.
				if (YamatoWoodClonePassiveSystem.isLegalHostileImpact(npc, victim)) {
					CombatControlStatusSystem.tryRootAndSilenceFrom(npc, victim, IMPALE_PIN_TICKS, victim.func_213303_ch());
				}
				NpcFightRuntime.bark(npc, "impale");
			}
		}
		return any;
	}

	private static void end(ShinobiNpcEntity.CustomEntity npc, Flurry flurry) {
		FLURRIES.remove(npc);
		StoryNpcBlades.sheathe(npc);
		if (flurry.pose != null && flurry.pose.func_70089_S()) {
			flurry.pose.end();
		}
		// An early abort still leaves at least the recovery cooldown.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), RECOVERY_TICKS));
	}

	private static void face(ShinobiNpcEntity.CustomEntity npc, Vector3d at) {
		float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), at);
		npc.field_70177_z = yaw;
		// Head and body yaw are set with the main yaw so the cut's facing vector and the visible
		// pose agree.
		npc.field_70759_as = yaw;
		npc.field_70761_aq = yaw;
	}

	/**
	 * While an NPC is flurrying, its ordinary attacks are cancelled; only the scheduled cuts deal damage.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		// A HIGHEST-priority cancel stops the NPC's ordinary melee before other handlers see it.
		if (FLURRIES.isEmpty() || applyingCut || event.getSource() == null) {
			return;
		}
		Entity immediate = event.getSource().func_76364_f();
		if (immediate instanceof ShinobiNpcEntity.CustomEntity && FLURRIES.containsKey(immediate)) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only server worlds hold flurries; the entries of NPCs in the unloading world are
		// dropped.
		if (event.getWorld() == null || event.getWorld().func_201670_d()) {
			return;
		}
		FLURRIES.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		FLURRIES.clear();
	}
}
