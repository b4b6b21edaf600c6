/*
 * Runs two NPC wind jutsu as a server-driven cast held in a spawned FxEntity. castAirwaves and
 * castExtreme check range, sight and status, then start spawns the effect entity and registers it
 * in ACTIVE. Each server tick of that entity calls tickFx, which pins the caster and re-aims
 * through the wind-up, calls release once at the fire age, and then lets sweep advance the blast
 * front, striking each body and blowing away each projectile at most once. Event handlers apply
 * the queued knockdowns, backfire damage and stagger on the affected entity's own update, turn a
 * heavy hit during an Extreme charge into a backfire, and purge the weak maps on death, world
 * unload and server stop. The client copy of the entity keeps its age within the synced server age
 * and follows its owner for rendering.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity;
import net.mcreator.iceeramen.entity.renderer.ZakuAirwaveRenderer;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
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
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Zaku's Decapitating Airwaves and Extreme Decapitating Airwaves. After a
 * wind-up, a wind blast leaves both palms: it damages and knocks back the
 * bodies in its path, knocks down those it hits hard enough, and blows away
 * projectiles that were not fired by the caster or an ally. A heavy hit
 * while the Extreme is charging plugs the tubes and makes the blast
 * backfire on the caster.
 */
@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ZakuAirwaves extends IceeramenModElements.ModElement {

	public static final String AIRWAVES_ID = "npc_decapitating_airwaves";
	public static final String EXTREME_ID = "npc_extreme_decapitating_airwaves";

	/**
	 * Tag passed to CombatControlStatusSystem.tryFullStunFrom with every knockdown stun this
	 * module applies.
	 */
	private static final String CONTROL_SOURCE = "npc_zaku_airwaves";
	/**
	 * Message id of the DamageSource built in applyBackfireDamage for the caster's self-damage.
	 */
	private static final String BACKFIRE_DAMAGE_TYPE = "iceeramen_airwave_backfire";

	/**
	 * Entity type for the blast effect. Velocity updates are off because the server places the
	 * entity on the caster each tick and zeroes its motion. The custom client factory builds the
	 * client copy, and readSpawnData then fills in that copy's fields.
	 */
	public static final EntityType<FxEntity> FX = (EntityType<FxEntity>) EntityType.Builder
			.<FxEntity>func_220322_a(FxEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(FxEntity::new)
			.func_220321_a(0.3f, 0.3f).func_206830_a("npc_zaku_airwave").setRegistryName("npc_zaku_airwave");

	/** The single active cast per caster. */
	private static final Map<CustomEntity, FxEntity> ACTIVE = new WeakHashMap<>();
	/** Casters whose tubes blew in a backfire; they cannot cast again. */
	private static final Map<LivingEntity, Boolean> TUBES_BLOWN = new WeakHashMap<>();
	/** Backfire stagger: game time until which the caster is held still. */
	private static final Map<LivingEntity, Long> STAGGER = new WeakHashMap<>();
	/** Backfire damage applied on the caster's next update. */
	private static final Map<LivingEntity, Float> PENDING_BACKFIRE = new WeakHashMap<>();
	/** Struck bodies waiting to land (or time out) before being stunned. */
	private static final Map<LivingEntity, Knockdown> PENDING_KNOCKDOWN = new WeakHashMap<>();
	/** Per-caster last-cast outcome: {@code [struck, blown, backfired]}. */
	private static final Map<LivingEntity, int[]> LAST_RESULT = new WeakHashMap<>();

	/**
	 * Set only while strike or applyBackfireDamage deals damage, so that onHurt and onLivingAttack
	 * ignore the events raised by this module's own hits; it is a plain static flag rather than
	 * per-entity state.
	 */
	private static boolean applyingHit;

	/**
	 * Sideways offset of each palm from the centre point in palmsAt, which puts the two palms 0.34
	 * blocks apart.
	 */
	static final double PALM_HALF_GAP = 0.17;

	/**
	 * A queued stun of the given length. onLivingUpdate applies it no sooner than 2 ticks after
	 * the hit, and no later than 10 ticks after if the victim has not landed. Example: a hit at
	 * game time 100 gives earliest 102 and deadline 110.
	 */
	private static final class Knockdown {
		final CustomEntity caster;
		final int ticks;
		final long earliest;
		final long deadline;

		Knockdown(CustomEntity caster, int ticks, long now) {
			this.caster = caster;
			this.ticks = ticks;
			this.earliest = now + 2L;
			this.deadline = now + 10L;
		}
	}

	/**
	 * Registers the element with the mod. On the client only, it also hooks the renderer's model
	 * registration onto the mod event bus.
	 */
	public ZakuAirwaves(IceeramenModElements instance) {
		super(instance, 2651);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
				.register(new ZakuAirwaveRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		// Adds the effect entity type to the mod's entity registrations.
		elements.entities.add(() -> FX);
	}

	// ==================================================================
	//  Public API
	// ==================================================================

	/** The caster's tubes blew in a backfire; it cannot cast either jutsu again. */
	public static boolean tubesBlown(@Nullable LivingEntity npc) {
		return npc != null && TUBES_BLOWN.containsKey(npc);
	}

	/** True while a cast is active or the caster is staggered by a backfire. */
	public static boolean isActing(@Nullable LivingEntity npc) {
		// Only CustomEntity casters count. A stagger counts only until its game time passes, even
		// if onLivingUpdate has not yet removed the entry.
		return npc instanceof CustomEntity && (ACTIVE.containsKey(npc) || isStaggered(npc));
	}

	/** True only while the Extreme is charging and has neither fired nor ended. */
	public static boolean isChargingExtreme(@Nullable LivingEntity npc) {
		// Kind 1 is the Extreme. The charge window closes once release sets fired, or once end()
		// or backfire writes END_TICK, so onHurt can plug the tubes only during the wind-up.
		FxEntity active = npc instanceof CustomEntity ? ACTIVE.get(npc) : null;
		return active != null && active.kind == 1 && !active.fired
				&& active.getEndTick() < 0;
	}

	private static boolean isStaggered(LivingEntity npc) {
		Long until = STAGGER.get(npc);
		// Compares against world game time; the stale entry is removed later, in onLivingUpdate.
		return until != null && npc.field_70170_p.func_82737_E() < until;
	}

	/** Package-visible alias of {@link #isActing}. */
	static boolean ownsTick(CustomEntity npc) {
		return isActing(npc);
	}

	/** A copy of {@code [struck, blown, backfired]} for the caster's most recent cast. */
	public static int[] lastResult(LivingEntity npc) {
		// Returns a fresh zero array when no cast has been recorded. Otherwise it returns a clone,
		// so callers cannot change the counters that sweep and backfire keep incrementing.
		int[] result = LAST_RESULT.get(npc);
		return result == null ? new int[3] : result.clone();
	}

	/**
	 * The basic wave needs the target between 2 and 12 blocks away.
	 */
	public static boolean canCastAirwaves(@Nullable CustomEntity npc, @Nullable LivingEntity target) {
		return canCast(npc, target, 2.0, 12.0);
	}

	/**
	 * The Extreme needs at least 2.5 blocks and one extra check on the caster. canCast runs first
	 * and rejects null, so npc is non-null when that second call is reached.
	 */
	public static boolean canCastExtreme(@Nullable CustomEntity npc, @Nullable LivingEntity target) {
		return canCast(npc, target, 2.5, 12.0) && npc.func_233570_aj_();
	}

	/**
	 * Shared gate, checked in order: non-null inputs, a server world shared by both entities, both
	 * passing the entity state check, a caster that is not acting, tube-blown, scripted or over
	 * its fight, no root, silence or full stun from CombatControlStatusSystem, a distance within
	 * [minRange, maxRange], a height gap of at most 4, and finally a sight check.
	 */
	private static boolean canCast(@Nullable CustomEntity npc, @Nullable LivingEntity target,
			double minRange, double maxRange) {
		if (npc == null || target == null)
			return false;
		if (!(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S() || !target.func_70089_S()
				|| target.field_70170_p != npc.field_70170_p)
			return false;
		if (isActing(npc) || tubesBlown(npc) || StoryKitMoves.isScripted(npc) || npc.func_184218_aH()
				|| npc.func_82150_aj() || NpcFightRuntime.isFightOver(npc))
			return false;
		if (CombatControlStatusSystem.isMovementRooted(npc)
				|| CombatControlStatusSystem.isJutsuSilenced(npc)
				|| CombatControlStatusSystem.isFullyStunned(npc))
			return false;
		// Example: a target 1.8 blocks away fails both casts. At 2.2 blocks it passes the basic
		// wave's 2.0 minimum but not the Extreme's 2.5.
		double distance = npc.func_70032_d(target);
		if (distance < minRange || distance > maxRange)
			return false;
		// Compares feet heights, so a target on a ledge 5 blocks up is refused even when it is
		// within range.
		if (Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) > 4.0)
			return false;
		return npc.func_70685_l(target);
	}

	/**
	 * Returns false without side effects when the gate fails or the effect entity cannot be added.
	 * Otherwise it plays the whistle at the palm point.
	 */
	public static boolean castAirwaves(CustomEntity npc, LivingEntity target) {
		if (!canCastAirwaves(npc, target))
			return false;
		final FxEntity fx = start(npc, target, 0);
		if (fx == null)
			return false;
		sound(npc, "zaku_airwave_whistle", palms(npc), 0.9F, 1.0F);
		return true;
	}

	/**
	 * Same flow as castAirwaves but with kind 1, plus a bark and a louder shriek once the entity
	 * is spawned.
	 */
	public static boolean castExtreme(CustomEntity npc, LivingEntity target) {
		if (!canCastExtreme(npc, target))
			return false;
		final FxEntity fx = start(npc, target, 1);
		if (fx == null)
			return false;
		NpcFightRuntime.bark(npc, "extreme");
		sound(npc, "zaku_extreme_shriek", palms(npc), 1.2F, 1.0F);
		return true;
	}

	@Nullable
	private static FxEntity start(CustomEntity npc, LivingEntity target, int kind) {
		final FxEntity fx = new FxEntity(FX, npc.field_70170_p);
		fx.kind = kind;
		// ownerId travels in the spawn data so the client can look up the caster; owner is the
		// server-side reference that tickFx and lifetime checks rely on.
		fx.ownerId = npc.func_145782_y();
		fx.owner = npc;
		fx.target = target;
		fx.seed = npc.func_70681_au().nextInt();
		fx.func_70107_b(npc.func_226277_ct_(), npc.func_226278_cu_(), npc.func_226281_cx_());
		fx.aim(target);
		if (!npc.field_70170_p.func_217376_c(fx))
			return null;
		ACTIVE.put(npc, fx);
		LAST_RESULT.put(npc, new int[3]);

		// Stops any synchronized animation and clears navigation, then snaps the caster to the aim
		// yaw so the wind-up starts facing the target.
		EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
		npc.func_70661_as().func_75499_g();
		face(npc, fx.getAimYaw());
		// Hold off other casts until the blast and its follow-through are over.
		int follow = kind == 1 ? 10 : 6;
		// The cooldown covers the wind-up, the follow-through and 4 spare ticks, and never
		// shortens a longer cooldown already set. Example: with fire age F, the Extreme sets at
		// least F + 14 and the basic wave at least F + 10.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), ZakuAirwaveMath.fireAge(kind) + follow + 4));
		return fx;
	}

	// ------------------------------------------------------------------
	//  Hands, facing, targeting
	// ------------------------------------------------------------------

	/** The point between the palms: chest level, in front of the body. */
	static Vector3d palms(LivingEntity npc) {
		return palms(npc.func_213303_ch(), npc.func_213302_cg(), npc.field_70761_aq);
	}

	/**
	 * Raises the feet position by 73% of the height and moves it 0.62 blocks forward along the
	 * given yaw. Example: a 1.8-tall body puts the palms about 1.31 blocks above its feet.
	 */
	static Vector3d palms(Vector3d feet, float height, float yaw) {
		final Vector3d forward = StoryKitVisuals.facing(yaw);
		return feet.func_72441_c(0.0, height * 0.73, 0.0).func_178787_e(forward.func_186678_a(0.62));
	}

	/** The two palm positions, split sideways from the centre point. */
	public static Vector3d[] palmsAt(Vector3d feet, float yaw) {
		// Uses a fixed height of 1.8 instead of an entity's own, so only a feet position and a yaw
		// are needed.
		final Vector3d centre = palms(feet, 1.8F, yaw);
		final Vector3d forward = StoryKitVisuals.facing(yaw);
		// Turning forward (x, z) into (-z, x) gives the horizontal perpendicular. Scaled to 0.17,
		// it places the two palms either side of the centre.
		final Vector3d right = new Vector3d(-forward.field_72449_c, 0.0, forward.field_72450_a)
				.func_186678_a(PALM_HALF_GAP);
		return new Vector3d[] { centre.func_178787_e(right), centre.func_178788_d(right) };
	}

	/** Turns body, head and render yaw at once. */
	private static void face(CustomEntity npc, float yaw) {
		npc.field_70177_z = yaw;
		npc.field_70759_as = yaw;
		npc.field_70761_aq = yaw;
	}

	// ==================================================================
	//  Cast tick — driven by the living caster
	// ==================================================================

	static void tickFx(FxEntity fx, CustomEntity npc) {
		// Called from FxEntity's server tick with the owner. Before firing, it checks for
		// interruptions, pins the caster, re-aims within the lock window and calls release at the
		// fire age. After firing, it advances the sweep each tick and ends the cast after the
		// follow-through.
		final ServerWorld world = (ServerWorld) fx.field_70170_p;
		final int age = fx.field_70173_aa;
		final int fire = ZakuAirwaveMath.fireAge(fx.kind);
		// ended covers both end() and a backfire, because backfire writes END_TICK directly.
		boolean ended = fx.getEndTick() >= 0;

		if (!fx.fired && !ended) {
			// An interrupted wind-up ends the cast and frees the caster at once. The entity itself
			// is removed later by its own tick, once lifetime() has passed.
			boolean broken = !npc.func_70089_S() || npc.field_70128_L || NpcFightRuntime.isFightOver(npc)
					|| CombatControlStatusSystem.isFullyStunned(npc)
					|| CombatControlStatusSystem.isJutsuSilenced(npc);
			if (broken) {
				fx.end();
				ACTIVE.remove(npc);
				return;
			}
			npc.func_70661_as().func_75499_g();
			// Hold the caster in place but keep any downward fall.
			npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
			if (fx.target != null && fx.target.func_70089_S()) {
				// The aim follows the target only until lockTicks before the fire age; after that
				// the direction stays fixed until release.
				if (age < fire - ZakuAirwaveMath.lockTicks(fx.kind))
					fx.aim(fx.target);
			}
			face(npc, fx.getAimYaw());
			// Keeps the effect entity on the caster throughout the wind-up.
			fx.func_70107_b(npc.func_226277_ct_(), npc.func_226278_cu_(), npc.func_226281_cx_());
			// release sets fired, so the next tick takes the fired branch and release never runs
			// twice.
			if (age >= fire)
				release(fx, npc, world);
			return;
		}

		if (fx.fired) {
			// The sweep keeps running after the cast has ended, until the entity is removed;
			// fx.hit and fx.blown keep every body and projectile to a single effect.
			sweep(fx, npc, world, age - fire);
			int end = fx.kind == 1 ? 10 : 6;
			// Example: fired at age F, the basic wave ends at F + 6 and the Extreme at F + 10.
			// Until then the caster stays held in place, keeping only its downward fall.
			if (!ended && age >= fire + end) {
				fx.end();
				ACTIVE.remove(npc);
			} else if (!ended) {
				npc.func_70661_as().func_75499_g();
				npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
			}
		}
	}

	/** Fires the blast: fixes its origin and its reach, clipped by the world. */
	private static void release(FxEntity fx, CustomEntity npc, ServerWorld world) {
		// The origin is recomputed from the caster's current feet and the final aim yaw. The reach
		// is shortened where the world blocks it, with a floor of 1 block, and is stored in synced
		// data so the client draws the clipped length.
		fx.fired = true;
		final Vector3d origin = palms(npc.func_213303_ch(), npc.func_213302_cg(), fx.getAimYaw());
		final Vector3d direction = fx.direction();
		final double reach = WindReleaseCastHelper.clipRange(world, npc, origin, direction,
				ZakuAirwaveMath.reach(fx.kind));
		fx.func_184212_Q().func_187227_b(FxEntity.REACH, (float) Math.max(1.0, reach));
		fx.origin = origin;
		fx.func_70107_b(npc.func_226277_ct_(), npc.func_226278_cu_(), npc.func_226281_cx_());

		if (fx.kind == 1) {
			sound(npc, "zaku_extreme_blast", origin, 1.6F, 1.0F);
			for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
				// 784 is 28 squared and 256 is 16 squared, so the Extreme shakes viewers within 28
				// blocks of the origin and the basic wave within 16. The shake centre sits 5 or 3
				// blocks ahead, and the viewer id XOR the caster id gives each pair its own seed.
				if (viewer.func_195048_a(origin) > 784.0)
					continue;
				JutsuCameraShake.sendTo(world, viewer,
						origin.func_178787_e(direction.func_186678_a(5.0)), 24.0, 0.6F, 10,
						viewer.func_145782_y() ^ npc.func_145782_y());
			}
		} else {
			NpcFightRuntime.bark(npc, "airwaves");
			// Each basic blast plays at a pitch between 0.95 and 1.05.
			sound(npc, "zaku_airwave_blast", origin, 1.2F,
					0.95F + npc.func_70681_au().nextFloat() * 0.1F);
			for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
				if (viewer.func_195048_a(origin) > 256.0)
					continue;
				JutsuCameraShake.sendTo(world, viewer,
						origin.func_178787_e(direction.func_186678_a(3.0)), 12.0, 0.25F, 5,
						viewer.func_145782_y() ^ npc.func_145782_y());
			}
		}
	}

	/** One tick of the blast front: hits bodies and blows projectiles between the old and new front. */
	private static void sweep(FxEntity fx, CustomEntity npc, ServerWorld world, int sinceFire) {
		// Each tick covers only the slab between the previous front (fx.swept) and the new front
		// from ZakuAirwaveMath.front, so bodies are tested as the front reaches them. Nothing
		// happens while the front has not moved, or before release has set the origin.
		final double reach = fx.getReach();
		final double from = fx.swept;
		final double to = ZakuAirwaveMath.front(fx.kind, sinceFire, reach);
		if (to <= from || fx.origin == null)
			return;
		fx.swept = to;

		final Vector3d origin = fx.origin;
		final Vector3d direction = fx.direction();
		final boolean extreme = fx.kind == 1;
		// The Extreme is a 30 degree cone; the basic wave uses its own half width.
		final double spread = extreme ? to * Math.tan(Math.toRadians(30.0)) + 1.0
				: ZakuAirwaveMath.airwavesHalfWidth(to) + 1.0;
		final Vector3d apex = origin.func_178787_e(direction.func_186678_a(to));
		final AxisAlignedBB coneBox = new AxisAlignedBB(origin, apex)
				.func_72314_b(spread, extreme ? 3.5 : spread, spread);
		final float levelScale = NpcJutsuCaster.levelScale(npc);
		// result can be null once LAST_RESULT has been cleared, so every counter update below
		// checks for it.
		final int[] result = LAST_RESULT.get(npc);

		for (LivingEntity victim : world.func_175647_a(LivingEntity.class, coneBox,
				e -> e != npc && e.func_70089_S())) {
			// The UUID set holds each body to one strike per cast, across all sweep ticks.
			if (fx.hit.contains(victim.func_110124_au()))
				continue;
			if (!YugitoMouseHairball.legalHit(npc, victim))
				continue;
			final Vector3d chest = victim.func_213303_ch().func_72441_c(0.0, victim.func_213302_cg() * 0.5, 0.0);
			final double along;
			boolean inside;
			if (extreme) {
				// The Extreme uses the horizontal distance from the origin and a height relative
				// to the caster's feet, tested against the victim's half width. The basic wave
				// projects the victim's chest onto the blast axis and tests the perpendicular
				// distance, using the larger of the victim's width and 0.35 × its height as the
				// size.
				final double dx = victim.func_226277_ct_() - origin.field_72450_a;
				final double dz = victim.func_226281_cx_() - origin.field_72449_c;
				along = Math.sqrt(dx * dx + dz * dz);
				inside = ZakuAirwaveMath.extremeHits(fx.getAimYaw(), dx,
						victim.func_226278_cu_() - npc.func_226278_cu_(), dz, victim.func_213311_cf() * 0.5);
			} else {
				final Vector3d rel = chest.func_178788_d(origin);
				along = rel.func_72430_b(direction);
				final double perp = rel.func_178788_d(direction.func_186678_a(along)).func_72433_c();
				inside = ZakuAirwaveMath.airwavesHits(along, perp,
						Math.max(victim.func_213311_cf(), victim.func_213302_cg() * 0.35) * 0.5);
			}
			// along may pass the front by up to the victim's width, so a wide body reached only by
			// its edge still counts.
			if (!inside || along > to + victim.func_213311_cf())
				continue;
			// Bodies the front has already passed are skipped after the first tick.
			if (from > 0.0 && along < from - victim.func_213311_cf() - 0.5)
				continue;
			// Line of effect is checked after the shape tests and before the body is marked. A
			// body blocked now is not added to fx.hit and may still be struck on a later tick.
			if (!JutsuRadialCombat.hasAreaLineOfEffect(world, origin, victim))
				continue;
			// Marked before strike runs, so a hit that does not land still uses up this body's one
			// chance.
			fx.hit.add(victim.func_110124_au());
			if (strike(fx, npc, victim, along, levelScale) && result != null)
				result[0]++;
		}

		// Projectiles in the blast are blown away once each, unless the
		// caster or an ally shot them.
		for (Entity potential : world.func_175674_a(npc, coneBox, ZakuAirwaves::isBlowable)) {
			// The entity query already excludes the caster and keeps only entities that pass
			// isBlowable.
			if (fx.blown.contains(potential.func_110124_au()))
				continue;
			final Vector3d rel = potential.func_213303_ch().func_178788_d(origin);
			final double along = rel.func_72430_b(direction);
			// Projectiles use a fixed 0.6 radius. For the Extreme, the height must also lie
			// between 2 below and 4 above the origin.
			final boolean inside = extreme
					? ZakuAirwaveMath.inCone(fx.getAimYaw(), rel.field_72450_a, rel.field_72449_c, 0.6, to,
							30.0) && rel.field_72448_b > -2.0 && rel.field_72448_b < 4.0
					: ZakuAirwaveMath.airwavesHits(along,
							rel.func_178788_d(direction.func_186678_a(along)).func_72433_c(), 0.6);
			if (!inside || along > to + 0.6)
				continue;
			// Only a ProjectileEntity yields a shooter here. Other interaction candidates get null
			// and are blown regardless of who made them.
			final Entity shooter = potential instanceof ProjectileEntity
					? ((ProjectileEntity) potential).func_234616_v_() : null;
			// An alliance result of null counts as not allied.
			if (shooter == npc || (shooter != null
					&& Boolean.TRUE.equals(NpcEncounterAlliance.resolve(npc, shooter))))
				continue;
			// Added before blowAway, so an ignored interaction is not retried on later ticks.
			fx.blown.add(potential.func_110124_au());
			if (blowAway(npc, potential, direction) && result != null)
				result[1]++;
		}
	}

	/**
	 * Interaction candidates qualify whatever their speed. Plain projectiles must be moving above
	 * a small threshold and not be collision-transparent, and the effect entity itself is always
	 * excluded.
	 */
	private static boolean isBlowable(Entity entity) {
		if (entity == null || !entity.func_70089_S() || entity instanceof FxEntity)
			return false;
		if (JutsuProjectileInteractionService.isInteractionCandidate(entity))
			return true;
		return entity instanceof ProjectileEntity && !(entity instanceof JutsuCollisionTransparent)
				&& entity.func_213322_ci().func_189985_c() > 1.0E-3;
	}

	/**
	 * Candidates are handed to JutsuProjectileInteractionService and count only if the result is
	 * not IGNORED. Plain projectiles get a new motion of 1.15 along the blast plus 0.28 upward,
	 * with their yaw turned to match. Returns true when the projectile was affected, which sweep
	 * counts as blown.
	 */
	private static boolean blowAway(CustomEntity npc, Entity entity, Vector3d direction) {
		final Vector3d contact = entity.func_213303_ch();
		if (JutsuProjectileInteractionService.isInteractionCandidate(entity)) {
			if (JutsuProjectileInteractionService.interact(npc, entity, direction)
					== JutsuProjectileInteractionService.Result.IGNORED)
				return false;
		} else {
			// Plain projectiles are pushed along the blast and turned to face their new motion.
			final Vector3d shove = direction.func_186678_a(1.15).func_72441_c(0.0, 0.28, 0.0);
			entity.func_213317_d(shove);
			entity.field_70133_I = true;
			entity.field_70160_al = true;
			final float yaw = (float) (MathHelper.func_181159_b(shove.field_72450_a, shove.field_72449_c)
					* (180.0 / Math.PI));
			entity.field_70177_z = yaw;
			entity.field_70126_B = yaw;
		}
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, contact, 0.55F, 1.6F);
		return true;
	}

	// ==================================================================
	//  Hits
	// ==================================================================

	/**
	 * Damages one body through {@link ShinobiDamageFeedbackAttribution}, then
	 * knocks it back and queues a knockdown. The {@code applyingHit} flag keeps
	 * this module's own event handlers out of the hit.
	 */
	private static boolean strike(FxEntity fx, CustomEntity npc, LivingEntity victim, double along,
			float levelScale) {
		// Strength comes from the distance along the blast. Zero or less means the body is beyond
		// effective range, and nothing is applied.
		final double strength = ZakuAirwaveMath.strength(fx.kind, along);
		if (strength <= 0.0)
			return false;
		// Clear hurt resistance so the blast can land; restored if it does not.
		final int savedHurtTime = victim.field_70172_ad;
		victim.field_70172_ad = 0;
		applyingHit = true;
		final boolean landed;
		try {
			// The finally block resets applyingHit even if the attack throws, so later damage
			// events are never silently ignored.
			landed = ShinobiDamageFeedbackAttribution.attack(npc, victim,
					ElementalJutsuDamage.wind(npc), ZakuAirwaveMath.damage(fx.kind, levelScale, strength));
		} finally {
			applyingHit = false;
		}
		// A refused hit restores the saved hurt timer, plays a different sound and is not counted
		// by sweep.
		if (!landed) {
			victim.field_70172_ad = savedHurtTime;
			RockLeeTaijutsu.sound(npc, SoundEvents.field_187767_eL,
					victim.func_213303_ch().func_72441_c(0.0, 1.0, 0.0), 0.9F, 1.1F);
			return false;
		}

		// Knockback: outward from the origin for the Extreme, along the blast otherwise.
		final Vector3d outward = fx.kind == 1
				? flat(victim.func_213303_ch().func_178788_d(fx.origin), fx.direction())
				: flat(fx.direction(), fx.direction());
		final double push = ZakuAirwaveMath.knock(fx.kind, strength);
		// Existing horizontal motion is cut to 20% and vertical motion is dropped before the push
		// and lift are added. Example: a body moving 0.5 sideways keeps 0.1 of it plus the knock.
		victim.func_213317_d(victim.func_213322_ci().func_216372_d(0.2, 0.0, 0.2)
				.func_72441_c(outward.field_72450_a * push, ZakuAirwaveMath.lift(fx.kind, strength),
						outward.field_72449_c * push));
		victim.field_70133_I = true;
		victim.field_70160_al = true;

		// The knockdown is applied once the victim lands or the wait runs out.
		final int down = ZakuAirwaveMath.knockdownTicks(fx.kind, strength);
		// A knockdown is queued only if the victim still passes the state check after the damage.
		// A later hit inside the wait replaces the earlier entry.
		if (down > 0 && victim.func_70089_S()) {
			PENDING_KNOCKDOWN.put(victim,
					new Knockdown(npc, down, victim.field_70170_p.func_82737_E()));
		}
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187721_dT,
				victim.func_213303_ch().func_72441_c(0.0, 1.0, 0.0), 0.9F, 0.8F);
		return true;
	}

	/**
	 * Drops the vertical part and normalises. It falls back to the second vector when the first is
	 * nearly vertical, and to +Z when both are, so a victim standing at the origin is still pushed
	 * along the blast.
	 */
	private static Vector3d flat(Vector3d vector, Vector3d fallback) {
		Vector3d result = new Vector3d(vector.field_72450_a, 0.0, vector.field_72449_c);
		if (result.func_189985_c() < 1.0E-6)
			result = new Vector3d(fallback.field_72450_a, 0.0, fallback.field_72449_c);
		return result.func_189985_c() < 1.0E-6 ? new Vector3d(0.0, 0.0, 1.0) : result.func_72432_b();
	}

	// ==================================================================
	//  Backfire
	// ==================================================================

	private static void backfire(CustomEntity npc, FxEntity fx) {
		// Called from onHurt during an Extreme charge. It writes BACKFIRE_TICK and an END_TICK 30
		// ticks later, frees the caster from ACTIVE, blows its tubes permanently and staggers it
		// for 30 game ticks. The self-damage is queued for the caster's next update instead of
		// being dealt inside the hurt event.
		final long now = npc.field_70170_p.func_82737_E();
		fx.func_184212_Q().func_187227_b(FxEntity.BACKFIRE_TICK, fx.field_70173_aa);
		// Written directly rather than through end(), so it replaces any earlier end tick;
		// lifetime() then keeps the entity for 38 ticks past the backfire.
		fx.func_184212_Q().func_187227_b(FxEntity.END_TICK, fx.field_70173_aa + 30);
		ACTIVE.remove(npc);
		TUBES_BLOWN.put(npc, Boolean.TRUE);
		STAGGER.put(npc, now + 30L);
		PENDING_BACKFIRE.put(npc, ZakuAirwaveMath.backfireDamage(npc.func_110138_aP()));
		// At least 36 ticks of cooldown, 6 more than the stagger.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 36));
		final int[] result = LAST_RESULT.get(npc);
		if (result != null)
			result[2]++;

		NpcFightRuntime.bark(npc, "backfire");
		final Vector3d at = palms(npc);
		sound(npc, "zaku_airwave_backfire", at, 1.3F, 1.0F);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187800_eb, at, 0.8F, 0.75F);
	}

	/**
	 * Deals the queued damage through a fresh DamageSource with BACKFIRE_DAMAGE_TYPE, under
	 * applyingHit so onHurt ignores it. The saved hurt timer is restored if the hit does not land.
	 */
	private static void applyBackfireDamage(CustomEntity npc, float amount) {
		final int savedHurtTime = npc.field_70172_ad;
		npc.field_70172_ad = 0;
		applyingHit = true;
		try {
			if (!npc.func_70097_a(new DamageSource(BACKFIRE_DAMAGE_TYPE).func_76348_h(), amount))
				npc.field_70172_ad = savedHurtTime;
		} finally {
			applyingHit = false;
		}
	}

	private static void sound(LivingEntity npc, String id, Vector3d at, float volume,
			float pitch) {
		// Sounds are looked up by id in the mod's sound table; an unknown id plays nothing.
		SoundEvent event = IceeramenModElements.sounds.get(new ResourceLocation("iceeramen", id));
		if (event != null)
			RockLeeTaijutsu.sound(npc, event, at, volume, pitch);
	}

	// ==================================================================
	//  Events
	// ==================================================================

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		// Runs on every living entity's update, so it returns early when all three pending maps
		// are empty.
		final LivingEntity victim = event.getEntityLiving();
		// Client entities leave before the weak maps are read: their keys purge on every read,
		// which the client thread must not race with the server thread's writes.
		if (victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K)
			return;
		if (PENDING_KNOCKDOWN.isEmpty() && STAGGER.isEmpty() && PENDING_BACKFIRE.isEmpty())
			return;
		final long now = victim.field_70170_p.func_82737_E();
		final Knockdown down = PENDING_KNOCKDOWN.get(victim);
		// Example: for a hit at time 100, nothing happens before 102. From then on, the stun
		// applies as soon as the victim lands or passes the other state check, or at 110
		// regardless.
		if (down != null && now >= down.earliest
				&& (victim.func_233570_aj_() || now >= down.deadline || victim.func_70090_H())) {
			PENDING_KNOCKDOWN.remove(victim);
			// The stun is dropped if either the victim or the caster no longer passes the state
			// check, or if the caster's fight is over. The entry is removed either way.
			if (victim.func_70089_S() && down.caster.func_70089_S()
					&& !NpcFightRuntime.isFightOver(down.caster)) {
				CombatControlStatusSystem.tryFullStunFrom(down.caster, victim, down.ticks,
						victim.func_213303_ch(), CONTROL_SOURCE);
			}
		}
		// remove fetches and clears the entry in one step, so backfire damage applies at most
		// once.
		Float pendingBackfire = PENDING_BACKFIRE.remove(victim);
		if (pendingBackfire != null && victim instanceof CustomEntity && victim.func_70089_S()) {
			applyBackfireDamage((CustomEntity) victim, pendingBackfire);
		}
		// While staggered the caster stands still, keeping only its downward fall.
		final Long until = STAGGER.get(victim);
		// Entries whose time has passed are removed here. The hold in place applies only to
		// CustomEntity.
		if (until != null) {
			if (now < until && victim.func_70089_S()) {
				if (victim instanceof CustomEntity) {
					((CustomEntity) victim).func_70661_as().func_75499_g();
					victim.func_213293_j(0.0, Math.min(0.0, victim.func_213322_ci().field_72448_b), 0.0);
				}
			} else {
				STAGGER.remove(victim);
			}
		}
	}

	/** A hit on a charging Extreme may plug the tubes and cause a backfire. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onHurt(LivingHurtEvent event) {
		// Runs at LOWEST priority so it sees the amount after other handlers have run. It skips
		// canceled events and this module's own hits.
		if (ACTIVE.isEmpty() || applyingHit || event.isCanceled())
			return;
		LivingEntity victim = event.getEntityLiving();
		if (!(victim instanceof CustomEntity) || victim.field_70170_p.field_72995_K || !isChargingExtreme(victim))
			return;
		DamageSource source = event.getSource();
		// Self-inflicted damage and the one named DamageSource constant never plug the tubes.
		if (source == null || source.func_76346_g() == victim || source == DamageSource.field_76380_i)
			return;
		// The projectile flag comes from the source's type check or from a ProjectileEntity as the
		// direct cause. It is passed to plugsTubes together with the amount and the source's
		// message id.
		boolean projectile = source.func_76352_a() || source.func_76364_f() instanceof ProjectileEntity;
		if (ZakuAirwaveMath.plugsTubes(event.getAmount(), victim.func_110138_aP(),
				projectile, source.func_76355_l())) {
			backfire((CustomEntity) victim, ACTIVE.get(victim));
		}
	}

	/** A caster that is casting or staggered cannot land direct attacks. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		// Runs at HIGHEST priority and looks at the direct cause, so a casting or staggered
		// caster's direct attacks are canceled early; the blast's own hits pass under applyingHit.
		if (applyingHit || event.getSource() == null || (ACTIVE.isEmpty() && STAGGER.isEmpty()))
			return;
		Entity source = event.getSource().func_76364_f();
		if (source instanceof CustomEntity && isActing((LivingEntity) source)) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// Client-side events are ignored. A dying caster's cast is ended and freed, while
		// TUBES_BLOWN and LAST_RESULT keep their entries.
		LivingEntity dying = event.getEntityLiving();
		if (dying == null || dying.field_70170_p == null || dying.field_70170_p.field_72995_K)
			return;
		FxEntity active = dying instanceof CustomEntity ? ACTIVE.remove(dying) : null;
		if (active != null)
			active.end();
		STAGGER.remove(dying);
		PENDING_BACKFIRE.remove(dying);
		PENDING_KNOCKDOWN.remove(dying);
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Drops every entry whose entity belongs to the unloading world; LAST_RESULT is not
		// touched here.
		if (event.getWorld() == null || event.getWorld().func_201670_d())
			return;
		ACTIVE.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
		TUBES_BLOWN.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
		STAGGER.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
		PENDING_BACKFIRE.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
		PENDING_KNOCKDOWN.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Clears every map, LAST_RESULT included, so nothing carries over into the next server
		// run.
		ACTIVE.clear();
		TUBES_BLOWN.clear();
		STAGGER.clear();
		PENDING_BACKFIRE.clear();
		PENDING_KNOCKDOWN.clear();
		LAST_RESULT.clear();
	}

	/** Ends the active casts and staggers of the given casters and drops their
	 * pending knockdowns; returns how many casts and staggers were released. */
	public static int releaseFromCasters(@Nullable Set<UUID> casterIds) {
		// Matches casters by UUID and copies the key sets before removing, so no map is changed
		// while it is being iterated. A caster with both an active cast and a stagger counts
		// twice. Knockdowns queued by those casters are dropped but not counted, and TUBES_BLOWN
		// and PENDING_BACKFIRE are left as they are.
		if (casterIds == null || casterIds.isEmpty())
			return 0;
		int released = 0;
		for (CustomEntity npc : new ArrayList<>(ACTIVE.keySet())) {
			if (!casterIds.contains(npc.func_110124_au()))
				continue;
			FxEntity fx = ACTIVE.remove(npc);
			if (fx != null)
				fx.end();
			released++;
		}
		for (LivingEntity npc : new ArrayList<>(STAGGER.keySet())) {
			if (casterIds.contains(npc.func_110124_au())) {
				STAGGER.remove(npc);
				released++;
			}
		}
		PENDING_KNOCKDOWN.values().removeIf(down ->
				casterIds.contains(down.caster.func_110124_au()));
		return released;
	}

	// ==================================================================
	//  The projection entity
	// ==================================================================

	/**
	 * Visual entity shared by both jutsu. It is not saved and cannot be
	 * damaged; the server drives it from the caster and syncs its age to
	 * the client through the data manager.
	 */
	public static final class FxEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy, StoryNpcPoseDriver {

		/**
		 * Synced to the client: the aim, the clipped reach, the end and backfire ticks, and the
		 * server age that the client uses to bound its own.
		 */
		static final DataParameter<Float> AIM_YAW = EntityDataManager.func_187226_a(FxEntity.class, DataSerializers.field_187193_c);
		static final DataParameter<Float> AIM_PITCH = EntityDataManager.func_187226_a(FxEntity.class, DataSerializers.field_187193_c);
		static final DataParameter<Float> REACH = EntityDataManager.func_187226_a(FxEntity.class, DataSerializers.field_187193_c);
		static final DataParameter<Integer> END_TICK = EntityDataManager.func_187226_a(FxEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Integer> BACKFIRE_TICK = EntityDataManager.func_187226_a(FxEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(FxEntity.class, DataSerializers.field_187192_b);

		/** How far the client's age may run ahead of the server's. */
		static final int MAX_LEAD_TICKS = 2;

		/** Hard age cap; the server removes the entity past it. */
		private static final int MAX_LIFETIME_TICKS = 160;

		/**
		 * 0 is the basic wave and 1 the Extreme; readSpawnData rejects any other value.
		 */
		int kind;
		/**
		 * -1 means no owner id, and ownerEntity then returns null on the client.
		 */
		int ownerId = -1;
		int seed;

		/**
		 * Set only by start on the server; the client copy has only ownerId to go by.
		 */
		@Nullable
		CustomEntity owner;
		@Nullable
		LivingEntity target;
		/**
		 * Set by release; sweep does nothing while it is null.
		 */
		@Nullable
		Vector3d origin;
		boolean fired;
		/**
		 * How far the front has already travelled; sweep tests only beyond it.
		 */
		double swept;

		/**
		 * UUIDs struck and blown during this cast, each recorded at most once.
		 */
		final Set<UUID> hit = new HashSet<>();
		final Set<UUID> blown = new HashSet<>();

		/**
		 * Client constructor used by the custom client factory; the extra fields are filled in by
		 * readSpawnData.
		 */
		public FxEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(FX, world);
		}

		public FxEntity(EntityType<? extends FxEntity> type, World world) {
			super(type, world);
			field_70145_X = true;
			func_189654_d(true);
			field_70158_ak = true;
		}

		public int kind() {
			return kind;
		}

		public int seed() {
			return seed;
		}

		/** Aim yaw in degrees. */
		public float getAimYaw() {
			return this.field_70180_af.func_187225_a(AIM_YAW);
		}

		/** Aim pitch in degrees; up is negative. */
		public float getAimPitch() {
			return this.field_70180_af.func_187225_a(AIM_PITCH);
		}

		/** Blast reach after clipping by the world. */
		public float getReach() {
			return this.field_70180_af.func_187225_a(REACH);
		}

		/** The tick the cast ended, -1 while it runs. */
		public int getEndTick() {
			return this.field_70180_af.func_187225_a(END_TICK);
		}

		/** The backfire tick, -1 unless the tubes blew. */
		public int getBackfireTick() {
			return this.field_70180_af.func_187225_a(BACKFIRE_TICK);
		}

		/** True once the blast has fired, unless it backfired or ended before firing. */
		public boolean blastFired() {
			// Example: with fire age F, a cast ended at F − 3 never reports fired, while one ended
			// at F + 6 reports fired from age F onward.
			int fire = ZakuAirwaveMath.fireAge(this.kind);
			int end = getEndTick();
			return getBackfireTick() < 0 && (end < 0 || end >= fire) && this.field_70173_aa >= fire;
		}

		/** The caster: the held reference on the server, looked up by id on the client. */
		@Nullable
		public Entity ownerEntity() {
			if (this.owner != null)
				return this.owner;
			return this.ownerId < 0 ? null : this.field_70170_p.func_73045_a(this.ownerId);
		}

		public Vector3d direction() {
			// Unit vector from the aim yaw and pitch: yaw 0 points to +Z, yaw 90 to −X, and a
			// negative pitch tilts upward.
			final double yaw = Math.toRadians(getAimYaw());
			final double pitch = Math.toRadians(getAimPitch());
			return new Vector3d(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
					Math.cos(yaw) * Math.cos(pitch));
		}

		/**
		 * Aims from the palms at the target's chest. The Extreme stays level;
		 * the basic wave pitches within 25 degrees.
		 */
		void aim(LivingEntity focus) {
			// Measures from the palm point at the current aim yaw, so the origin uses the previous
			// aim. A target within 0.001 blocks horizontally leaves the old aim unchanged.
			final LivingEntity casterNow = this.owner;
			if (casterNow == null || focus == null)
				return;
			final Vector3d from = palms(casterNow.func_213303_ch(), casterNow.func_213302_cg(),
					getAimYaw());
			final Vector3d to = focus.func_213303_ch().func_72441_c(0.0, focus.func_213302_cg() * 0.5, 0.0);
			final double dx = to.field_72450_a - from.field_72450_a;
			final double dz = to.field_72449_c - from.field_72449_c;
			final double flat = Math.sqrt(dx * dx + dz * dz);
			if (flat < 0.001)
				return;
			// The angle is shifted by 90 degrees to match the yaw convention used by direction().
			// Example: a target straight along +Z gives 90 − 90 = 0.
			final float yaw = (float) (MathHelper.func_181159_b(dz, dx) * (180.0 / Math.PI)) - 90.0F;
			final float pitch = this.kind == 1 ? 0.0F
					: MathHelper.func_76131_a((float) -Math.toDegrees(Math.atan2(to.field_72448_b - from.field_72448_b, flat)),
							-25.0F, 25.0F);
			this.field_70180_af.func_187227_b(AIM_YAW, MathHelper.func_76142_g(yaw));
			this.field_70180_af.func_187227_b(AIM_PITCH, pitch);
		}

		/** Marks the cast as ended, unless an end tick is already set. */
		void end() {
			// Keeps only the first end tick, so a later call, such as from onDeath after a
			// backfire, does not move it.
			if (this.field_70180_af.func_187225_a(END_TICK) < 0)
				this.field_70180_af.func_187227_b(END_TICK, this.field_70173_aa);
		}

		// ------------------------------------------------------------------
		//  Tick (both sides)
		// ------------------------------------------------------------------

		int lifetime() {
			// The age after which the server tick removes the entity: 38 ticks past a backfire, 8
			// past an end before firing, the fire age plus the dust time plus 2 for the Extreme,
			// and otherwise the fire age plus the travel time over 13 blocks plus 10. The server
			// also caps the age at 160.
			int end = getEndTick();
			int back = getBackfireTick();
			if (back >= 0)
				return back + 30 + 6 + 2;
			int fire = ZakuAirwaveMath.fireAge(this.kind);
			if (end >= 0 && end < fire)
				return end + 6 + 2;
			if (this.kind == 1)
				return fire + ZakuAirwaveMath.dustLifetime() + 2;
			return fire + ZakuAirwaveMath.travelTicks(this.kind, 13.0) + 10;
		}

		/** The caster's pose for this cast at the given age. */
		@Override
		@Nullable
		public float[] storyPoseRig(float age) {
			return ZakuAirwaveMath.poseRig(this.kind, age, getEndTick(), getBackfireTick());
		}

		@Override
		protected void func_70088_a() {
			// The reach defaults to 13 blocks until release stores the clipped value; -1 means the
			// end and the backfire have not happened.
			this.field_70180_af.func_187214_a(AIM_YAW, 0.0F);
			this.field_70180_af.func_187214_a(AIM_PITCH, 0.0F);
			this.field_70180_af.func_187214_a(REACH, 13.0F);
			this.field_70180_af.func_187214_a(END_TICK, -1);
			this.field_70180_af.func_187214_a(BACKFIRE_TICK, -1);
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
		}

		@Override
		public void func_70071_h_() {
			// Before the tick, the previous position is copied from the current one, and after it
			// the motion is zeroed; the position is only ever set from the caster.
			this.field_70142_S = this.func_226277_ct_();
			this.field_70137_T = this.func_226278_cu_();
			this.field_70136_U = this.func_226281_cx_();
			super.func_70071_h_();
			this.func_213317_d(Vector3d.field_186680_a);

			if (this.field_70170_p.field_72995_K) {
				// The client age is clamped into [server age, server age + 2]. Example: with a
				// server age of 40, a client age of 37 jumps to 40 and a client age of 45 drops to
				// 42.
				int server = this.field_70180_af.func_187225_a(SERVER_AGE);
				this.field_70173_aa = MathHelper.func_76125_a(this.field_70173_aa, server,
						server + MAX_LEAD_TICKS);
				// The client follows its owner only through the wind-up and while no end tick is
				// set; after that it stays where it was last placed.
				Entity at = ownerEntity();
				if (at != null && this.field_70173_aa <= ZakuAirwaveMath.fireAge(this.kind)
						&& getEndTick() < 0)
					this.func_70107_b(at.func_226277_ct_(), at.func_226278_cu_(), at.func_226281_cx_());
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
						() -> () -> ZakuAirwavesClient.tick(this));
				return;
			}

			// Publishes the age every server tick for the client's clamp.
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			CustomEntity casterNow = this.owner;
			// Removed when the owner is missing, already removed or in another world, or when the
			// age passes 160 or lifetime(). ACTIVE is cleared only if it still maps to this
			// entity, so a newer cast by the same caster is not dropped.
			if (casterNow == null || casterNow.field_70128_L || casterNow.field_70170_p != this.field_70170_p
					|| this.field_70173_aa > MAX_LIFETIME_TICKS
					|| this.field_70173_aa > lifetime()) {
				if (casterNow != null && ACTIVE.get(casterNow) == this)
					ACTIVE.remove(casterNow);
				this.func_70106_y();
				return;
			}
			if (!casterNow.func_70089_S() && !this.fired) {
				// An unfired cast ends with its dying caster.
				this.end();
			} else {
				// Any other case, including a fired cast whose owner no longer passes the state
				// check, still calls tickFx so the sweep can finish.
				ZakuAirwaves.tickFx(this, casterNow);
			}
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			// Reports the owner for encounter privacy; on the client copy this is null.
			return this.owner;
		}

		// ------------------------------------------------------------------
		//  Projection contract
		// ------------------------------------------------------------------

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 16384.0;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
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
			// Uses the Forge spawn packet, so the fields from writeSpawnData reach the client.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Must match the read order in readSpawnData: kind, owner id, seed, then age, with the
			// age floored at 0.
			buffer.func_150787_b(this.kind);
			buffer.func_150787_b(this.ownerId);
			buffer.writeInt(this.seed);
			buffer.func_150787_b(Math.max(0, this.field_70173_aa));
		}

		@Override
		public void readSpawnData(PacketBuffer additionalData) {
			// Reads exactly four fields and throws on leftover bytes, an unknown kind or a
			// negative age. The age is capped at 160 and also seeds SERVER_AGE, so the first
			// client clamp starts from it.
			StrictPacketValidator.requirePayload(additionalData, "Zaku airwave spawn data");
			int kind = additionalData.func_150792_a();
			int ownerId = additionalData.func_150792_a();
			int seed = additionalData.readInt();
			int existingTicks = additionalData.func_150792_a();
			StrictPacketValidator.requireNoTrailingBytes(additionalData, "Zaku airwave spawn data");
			if (kind < 0 || kind > 1 || existingTicks < 0)
				throw new IllegalArgumentException("Invalid Zaku airwave spawn data");
			this.kind = kind;
			this.ownerId = ownerId;
			this.seed = seed;
			this.field_70173_aa = Math.min(existingTicks, MAX_LIFETIME_TICKS);
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
		}
	}
}
