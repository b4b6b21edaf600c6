/*
 * Runs the Kirin lightning-dragon jutsu on the server for players and NPCs: casting spawns a
 * KirinDragonProjectile controller and records its entity id (and, for players, the combat slot)
 * in the owner's persistent NBT. Other code finds the live controller through getActiveKirin,
 * which repairs stale or lost records by scanning the world. The controller calls back into the
 * strike-point checks, onAttackStarted, resolveImpact and finishPlayerController, while event
 * handlers turn melee swings into launch requests and end the jutsu on death, logout or dimension
 * change. A player's cooldown is applied when the controller finishes, when it cannot spawn, or
 * when only the slot record survives.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KirinCastHelper {
	public static final String REQUIREMENT_ID = "sasuke_uchiha_kirin";
	public static final double CHAKRA_COST = 200.0;
	/**
	 * 20 ticks per second times 50, so 1000 ticks of cooldown.
	 */
	public static final int COOLDOWN_TICKS = 20 * 50;

	public static final float DAMAGE = 100.0f;
	public static final double IMPACT_RADIUS = 30.0;
	public static final double IMPACT_VERTICAL_HALF_HEIGHT = 6.0;
	public static final int ROOT_AND_SILENCE_TICKS = 60;
	public static final String CONTROL_SOURCE = "kirin_impact";
	public static final double IMPACT_CAMERA_SHAKE_RADIUS = 48.0;
	public static final float IMPACT_CAMERA_SHAKE_STRENGTH = 1.25f;
	public static final int IMPACT_CAMERA_SHAKE_TICKS = KirinTiming.runtimeTicks(24);

	public static final double PLAYER_RANGE = 34.0;
	public static final int SPAWN_ANIMATION_TICKS = KirinTiming.runtimeTicks(130);
	public static final int WALK_ANIMATION_TICKS = KirinTiming.runtimeTicks(30);
	public static final int ATTACK_ANIMATION_TICKS = KirinTiming.runtimeTicks(80);
	public static final int SLAM_START_TICK = KirinTiming.runtimeTicks(37);
	public static final int IMPACT_TICK = KirinTiming.runtimeTicks(40);
	/**
	 * The impact effect lasts for whatever is left of the attack animation after the impact tick,
	 * so both end together.
	 */
	public static final int IMPACT_VFX_TICKS = ATTACK_ANIMATION_TICKS - IMPACT_TICK;

	public static final double FOLLOW_DISTANCE = 5.0;
	public static final double FOLLOW_HEIGHT = 3.0;
	public static final double FOLLOW_SPEED = 0.75;
	public static final double FOLLOW_EASING = 0.30;
	public static final double HARD_CATCH_UP_DISTANCE = 12.0;
	public static final float FOLLOW_TURN_DEGREES = 18.0f;
	public static final double PRESENTATION_EASING = 0.45;

	/**
	 * Holds the controller's entity id. NPC owners get this key only, while players also get the
	 * slot key below.
	 */
	private static final String ACTIVE_KIRIN_KEY = "iceeramen_active_kirin";
	/**
	 * Only players get this key. It lets a lost controller still put the right slot on cooldown.
	 */
	private static final String ACTIVE_KIRIN_SLOT_KEY = "iceeramen_active_kirin_slot";
	/**
	 * XORed into the impact seed so that camera shake and visuals draw from different seeds.
	 */
	private static final int IMPACT_CAMERA_SHAKE_SEED_SALT = 0x4b495249;
	/**
	 * NBT type id that lets contains checks accept a number stored as any numeric tag type.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	private KirinCastHelper() {
	}

	public static boolean startKirin(JutsuCastContext context) {
		// Checks are ordered so that nothing is charged or replaced until every cheap gate has
		// passed.
		JutsuCastContext castContext = JutsuCastContext.require(context, "Kirin cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// getActiveKirin has already tried recovery here, so a non-null result means a live
		// controller really exists.
		if (getActiveKirin(player) != null) {
			castContext.suppressFailureMessage();
			return false;
		}
		// A slot record with no controller that could be found is treated as a finished cast: its
		// cooldown is applied and the cast is refused.
		if (player.getPersistentData().func_150297_b(ACTIVE_KIRIN_SLOT_KEY, TAG_ANY_NUMERIC)) {
			finishDetachedPlayerState(player);
			castContext.suppressFailureMessage();
			return false;
		}
		// A zero-cost spend is asked first, so the context's own refusal ends the cast before the
		// affordability check or the hand-technique swap.
		if (!castContext.spendChakra(0.0d)) {
			return false;
		}
		if (!JutsuCombatService.hasMoveChakra(
				player,
				castContext.getRequirement().getChakraCost(),
				"Kirin chakra affordability"
		)) {
			return false;
		}
		// Any conflicting hand technique is replaced only after affordability is confirmed, so a
		// refused cast leaves it alone.
		ExclusiveHandTechniqueCoordinator.replaceFor(player, REQUIREMENT_ID);
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			throw new IllegalStateException("Kirin chakra changed after a same-thread affordability check.");
		}

		KirinProjectiles.KirinDragonProjectile kirin =
				new KirinProjectiles.KirinDragonProjectile(KirinProjectiles.KIRIN_DRAGON, player.field_70170_p);
		kirin.configurePlayer(
				player,
				castContext.getSlot(),
				castContext.getRequirement().getId(),
				nonZeroSeed(player.func_70681_au().nextInt())
		);
		// When the world rejects the spawn, the chakra is already gone, so the slot still goes on
		// full cooldown instead of allowing a free retry.
		if (!player.field_70170_p.func_217376_c(kirin)) {
			applyFullCooldown(player, castContext.getSlot());
			castContext.suppressFailureMessage();
			return false;
		}
		// The record must be written after spawning, because setActive refuses ids of zero or
		// less.
		setActive(player, kirin);
		onSummoned((ServerWorld) player.field_70170_p, player, kirin.getKirinVisualSeed());
		return true;
	}

	/**
	 * NPC casts skip chakra and cooldown. They need both entities alive in this world, no Kirin
	 * already active, and a valid ground point under the target.
	 */
	public static boolean castNpc(ServerWorld world, LivingEntity caster, LivingEntity target) {
		if (world == null || caster == null || target == null
				|| caster.field_70170_p != world || target.field_70170_p != world
				|| !caster.func_70089_S() || !target.func_70089_S()
				|| getActiveKirin(caster) != null) {
			return false;
		}
		// The point is only a precondition here, and the controller is configured with the target
		// itself.
		if (findSupportedTargetPoint(world, target) == null) {
			return false;
		}
		KirinProjectiles.KirinDragonProjectile kirin =
				new KirinProjectiles.KirinDragonProjectile(KirinProjectiles.KIRIN_DRAGON, world);
		kirin.configureNpc(caster, target, REQUIREMENT_ID, nonZeroSeed(caster.func_70681_au().nextInt()));
		if (!world.func_217376_c(kirin)) {
			return false;
		}
		setActive(caster, kirin);
		onSummoned(world, caster, kirin.getKirinVisualSeed());
		return true;
	}

	public static boolean hasActiveKirin(LivingEntity owner) {
		return getActiveKirin(owner) != null;
	}

	/**
	 * Players are skipped because their records also carry the slot key, which
	 * finishDetachedPlayerState needs in order to apply a cooldown.
	 */
	public static void clearNpcActiveState(LivingEntity owner) {
		if (owner != null && !(owner instanceof ServerPlayerEntity)) {
			owner.getPersistentData().func_82580_o(ACTIVE_KIRIN_KEY);
		}
	}

	/**
	 * Returns the owner's live, unfinished controller. Records that point at a missing, dead,
	 * finished or foreign entity are erased. A world scan then runs if an id record had existed,
	 * or if a player still holds a slot record, and any controller it finds is written back.
	 */
	public static KirinProjectiles.KirinDragonProjectile getActiveKirin(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null) {
			return null;
		}
		CompoundNBT data = owner.getPersistentData();
		boolean shouldRecover = false;
		if (data.func_150297_b(ACTIVE_KIRIN_KEY, TAG_ANY_NUMERIC)) {
			shouldRecover = true;
			int entityId = data.func_74762_e(ACTIVE_KIRIN_KEY);
			// Ids of zero or less are never written by setActive, so they are treated as absent.
			Entity entity = entityId > 0 ? owner.field_70170_p.func_73045_a(entityId) : null;
			if (entity instanceof KirinProjectiles.KirinDragonProjectile && entity.func_70089_S()) {
				KirinProjectiles.KirinDragonProjectile kirin = (KirinProjectiles.KirinDragonProjectile) entity;
				if (kirin.isOwnedBy(owner) && !kirin.isFinished()) {
					return kirin;
				}
			}
			data.func_82580_o(ACTIVE_KIRIN_KEY);
		}
		// Operator precedence makes this shouldRecover || (player && has slot key).
		shouldRecover = shouldRecover
				|| owner instanceof ServerPlayerEntity
				&& data.func_150297_b(ACTIVE_KIRIN_SLOT_KEY, TAG_ANY_NUMERIC);
		if (!shouldRecover) {
			return null;
		}
		KirinProjectiles.KirinDragonProjectile recovered = findActiveForOwner(owner);
		if (recovered != null) {
			setActive(owner, recovered);
		}
		return recovered;
	}

	/**
	 * Runs on the server only. It asks the active controller to begin the strike. If that fails
	 * during animation state 1, the player gets an action-bar hint naming the range, for example
	 * "within 34 blocks".
	 */
	public static boolean tryLaunchPlayer(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K
				|| player.field_70128_L || !player.func_70089_S()) {
			return false;
		}
		KirinProjectiles.KirinDragonProjectile kirin = getActiveKirin(player);
		if (kirin == null) {
			return false;
		}
		if (kirin.beginPlayerAttack(player)) {
			return true;
		}
		if (kirin.getAnimationState() == 1) {
			player.func_146105_b(
					new StringTextComponent("Aim at the ground within " + (int) PLAYER_RANGE + " blocks to call Kirin down."),
					true
			);
		}
		return false;
	}

	/**
	 * Cancelling the live controller is tried first. If no controller exists or cancel refuses,
	 * the leftover slot record is settled instead, and that only returns true when a slot record
	 * existed.
	 */
	public static boolean forceEndKirin(ServerPlayerEntity player) {
		KirinProjectiles.KirinDragonProjectile active = getActiveKirin(player);
		if (active != null && active.cancel(player)) {
			return true;
		}
		return finishDetachedPlayerState(player);
	}

	/**
	 * Called by the controller when it finishes. The record is cleared before the cooldown, and
	 * the cooldown uses the controller's own slot.
	 */
	static void finishPlayerController(ServerPlayerEntity player, KirinProjectiles.KirinDragonProjectile kirin) {
		if (player == null || kirin == null) {
			throw new IllegalArgumentException("Kirin finish requires a player and controller.");
		}
		clearActive(player, kirin);
		applyFullCooldown(player, kirin.getSlot());
	}

	/**
	 * Only removes the record if it still names this controller, so a finishing older controller
	 * cannot erase the record of a newer one.
	 */
	static void clearActive(LivingEntity owner, KirinProjectiles.KirinDragonProjectile kirin) {
		if (owner == null || kirin == null) {
			return;
		}
		CompoundNBT data = owner.getPersistentData();
		if (data.func_150297_b(ACTIVE_KIRIN_KEY, TAG_ANY_NUMERIC)
				&& data.func_74762_e(ACTIVE_KIRIN_KEY) == kirin.func_145782_y()) {
			data.func_82580_o(ACTIVE_KIRIN_KEY);
			if (owner instanceof ServerPlayerEntity) {
				data.func_82580_o(ACTIVE_KIRIN_SLOT_KEY);
			}
		}
	}

	public static Vector3d getFollowAnchor(LivingEntity owner) {
		if (owner == null) {
			throw new IllegalArgumentException("Kirin follow anchor requires an owner.");
		}
		return getFollowAnchor(owner, owner.field_70761_aq);
	}

	/**
	 * Converts yaw from degrees to radians and builds Minecraft's horizontal facing vector (-sin,
	 * 0, cos). The anchor is 5 blocks behind the owner and 3 above. For example, yaw 0 at (10, 64,
	 * 10) faces +Z, which gives (10, 67, 5).
	 */
	public static Vector3d getFollowAnchor(LivingEntity owner, float bodyYawDegrees) {
		if (owner == null || !Float.isFinite(bodyYawDegrees)) {
			throw new IllegalArgumentException("Kirin follow anchor requires an owner and finite body yaw.");
		}
		float yaw = bodyYawDegrees * 0.017453292f;
		Vector3d forward = new Vector3d(-MathHelper.func_76126_a(yaw), 0.0, MathHelper.func_76134_b(yaw));
		return owner.func_213303_ch()
				.func_178788_d(forward.func_186678_a(FOLLOW_DISTANCE))
				.func_72441_c(0.0, FOLLOW_HEIGHT, 0.0);
	}

	public static Vector3d getOverheadAnchor(LivingEntity owner) {
		if (owner == null) {
			throw new IllegalArgumentException("Kirin overhead anchor requires an owner.");
		}
		return owner.func_213303_ch().func_72441_c(0.0, FOLLOW_HEIGHT, 0.0);
	}

	/**
	 * Casts a 34-block ray from the eye along the look direction. A look vector that is non-finite
	 * or nearly zero falls back to straight down. Only the top face of a collidable block that
	 * passes isValidStrikePoint is accepted, and fluids are ignored.
	 */
	public static Vector3d findPlayerStrikePoint(ServerPlayerEntity player) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld) || !player.func_70089_S()) {
			return null;
		}
		Vector3d eye = player.func_174824_e(1.0f);
		Vector3d end = eye.func_178787_e(safeNormalize(player.func_70040_Z(), new Vector3d(0.0, -1.0, 0.0))
				.func_186678_a(PLAYER_RANGE));
		BlockRayTraceResult hit = player.field_70170_p.func_217299_a(new RayTraceContext(
				eye,
				end,
				RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE,
				player
		));
		if (hit.func_216346_c() != RayTraceResult.Type.BLOCK || hit.func_216354_b() != Direction.UP) {
			return null;
		}
		Vector3d point = hit.func_216347_e();
		return isValidStrikePoint((ServerWorld) player.field_70170_p, point) ? point : null;
	}

	public static Vector3d findSupportedTargetPoint(ServerWorld world, LivingEntity target) {
		if (world == null || target == null || target.field_70170_p != world || !target.func_70089_S()) {
			return null;
		}
		// The ray starts at least 2 blocks above the feet, or half a block above the head for tall
		// entities. A 1.8-tall target starts 2.3 up, and it ends 8 blocks below the feet.
		Vector3d start = target.func_213303_ch().func_72441_c(
				0.0,
				Math.max(2.0, target.func_213302_cg() + 0.5),
				0.0
		);
		Vector3d end = target.func_213303_ch().func_72441_c(0.0, -8.0, 0.0);
		BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(
				start,
				end,
				RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE,
				target
		));
		// Only a hit on the upward face counts, so walls and ceilings under the target are
		// rejected.
		Vector3d point = hit.func_216346_c() == RayTraceResult.Type.BLOCK
				&& hit.func_216354_b() == Direction.UP
				? hit.func_216347_e() : null;
		return point != null && isValidStrikePoint(world, point) ? point : null;
	}

	public static boolean isValidStrikePoint(ServerWorld world, Vector3d point) {
		if (world == null || point == null || !Double.isFinite(point.field_72450_a)
				|| !Double.isFinite(point.field_72448_b) || !Double.isFinite(point.field_72449_c)) {
			return false;
		}
		// The surface sample sits just above the point and the ground sample just below it, so a
		// point on a block's top face checks the world border in the air cell and the material of
		// the block beneath.
		BlockPos surface = new BlockPos(point.field_72450_a, point.field_72448_b + 0.01, point.field_72449_c);
		BlockPos ground = new BlockPos(point.field_72450_a, point.field_72448_b - 0.05, point.field_72449_c);
		// The border test uses the air cell above. Loading is required for the ground block and a
		// 1-block area around it before any block state is read.
		if (!world.func_175723_af().func_177746_a(surface)
				|| !world.func_175667_e(ground)
				|| !world.isAreaLoaded(ground, 1)) {
			return false;
		}
		BlockState groundState = world.func_180495_p(ground);
		// The ground must be solid, not liquid, and have a non-empty collision shape.
		return groundState.func_185904_a().func_76230_c()
				&& !groundState.func_185904_a().func_76224_d()
				&& !groundState.func_196952_d(world, ground).func_197766_b();
	}

	/**
	 * Plays two thunder sounds, one at the owner and one at the strike point, each with a slightly
	 * randomised pitch, for example 0.82 to 0.90 at the owner. Private Itachi-night sources send
	 * packets only to their viewer, and with no viewer nothing plays.
	 */
	public static void onAttackStarted(ServerWorld world, LivingEntity owner, Vector3d strikePoint, int visualSeed) {
		if (world == null || owner == null || strikePoint == null) {
			return;
		}
		ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(owner);
		float ownerPitch = 0.82f + world.field_73012_v.nextFloat() * 0.08f;
		float strikePitch = 1.24f + world.field_73012_v.nextFloat() * 0.10f;
		if (ClanMissionSystem.isItachiNightPrivateSource(owner)) {
			sendPrivateSound(privateViewer, SoundEvents.field_187754_de, SoundCategory.PLAYERS, owner.func_226277_ct_(),
					owner.func_226280_cw_(), owner.func_226281_cx_(), 1.08f, ownerPitch);
			sendPrivateSound(privateViewer, SoundEvents.field_187754_de, SoundCategory.WEATHER, strikePoint.field_72450_a,
					strikePoint.field_72448_b, strikePoint.field_72449_c, 0.62f, strikePitch);
		} else {
			world.func_184148_a((PlayerEntity) null,
					owner.func_226277_ct_(), owner.func_226280_cw_(), owner.func_226281_cx_(),
					SoundEvents.field_187754_de, SoundCategory.PLAYERS, 1.08f, ownerPitch);
			world.func_184148_a((PlayerEntity) null,
					strikePoint.field_72450_a, strikePoint.field_72448_b, strikePoint.field_72449_c,
					SoundEvents.field_187754_de, SoundCategory.WEATHER, 0.62f, strikePitch);
		}
	}

	/**
	 * The owner also serves as the private source.
	 */
	public static int resolveImpact(ServerWorld world, LivingEntity owner, Vector3d center, int visualSeed) {
		return resolveImpact(world, owner, center, visualSeed, owner);
	}

	public static int resolveImpact(
			ServerWorld world,
			LivingEntity owner,
			Vector3d center,
			int visualSeed,
			Entity privateSource
	) {
		// A dead or missing owner, or a missing centre, yields 0 hits and no effects.
		LivingEntity liveOwner = world == null ? null : JutsuOwnerLifecycle.getLiveLivingOwner(world, owner);
		if (liveOwner == null || center == null) {
			return 0;
		}
		// Effects are scoped to a 30-radius cylinder reaching 6 blocks above and below the centre.
		// Try-with-resources closes the scope on every return, including the early ones.
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterCylinder(
				world,
				REQUIREMENT_ID,
				privateSource,
				center,
				IMPACT_RADIUS,
				IMPACT_VERTICAL_HALF_HEIGHT,
				IMPACT_VERTICAL_HALF_HEIGHT)) {
			// An absorbed impact or one inside a suppressed area returns 0 before any damage,
			// visuals or sounds.
			if (JutsuEffectContext.current().tryAbsorb()) {
				return 0;
			}
			if (DeepForestAreaControlSystem.isAreaImpactSuppressed(
					world,
					center,
					REQUIREMENT_ID,
					liveOwner
			)) {
				return 0;
			}
			int impactSeed = nonZeroSeed(visualSeed);
			// Two nonZeroSeed passes keep both seeds non-zero. If the impact seed equals the salt,
			// the XOR gives 0 and the shake seed becomes 1.
			int shakeSeed = nonZeroSeed(impactSeed ^ IMPACT_CAMERA_SHAKE_SEED_SALT);
			DamageSource impactDamage = ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, liveOwner);
			// The first callback runs the per-target control check before damage, and the second
			// applies root and silence afterwards. The count of targets hit is what this method
			// returns.
			int hits = JutsuRadialCombat.applyGroundFieldDamage(
					world,
					liveOwner,
					center,
					IMPACT_RADIUS,
					IMPACT_VERTICAL_HALF_HEIGHT,
					impactDamage,
					DAMAGE,
					0.7,
					0.28,
					target -> prepareImpactControl(liveOwner, target),
					target -> applyImpactControl(liveOwner, target, impactDamage)
			);
			boolean privateNight = ClanMissionSystem.isItachiNightPrivateSource(privateSource);
			// A private source only spawns the shared VFX entity if its night cast can be resumed.
			// The finally block always pairs a successful begin with endItachiNightJutsuCast, even
			// if spawning throws.
			boolean resumed = privateNight && ClanMissionSystem.beginItachiNightJutsuCastFromSource(privateSource);
			try {
				if (!privateNight || resumed) {
					LightningStyleVfxEntity.spawn(
							world,
							3,
							center,
							center,
							(float) IMPACT_RADIUS,
							IMPACT_VFX_TICKS,
							impactSeed
					);
				}
			} finally {
				if (resumed) {
					ClanMissionSystem.endItachiNightJutsuCast();
				}
			}
			ServerPlayerEntity privateViewer = privateNight
					? ClanMissionSystem.getItachiNightPrivateViewerForSource(privateSource)
					: null;
			// Private impacts send the burst, shake and three sounds only to the viewer. Public
			// ones broadcast the burst up to 192 blocks and play the sounds to everyone nearby.
			if (privateNight) {
				if (privateViewer != null) {
					JutsuVisualBurstNetwork.sendTo(
							privateViewer,
							36,
							center,
							new Vector3d(0.0, 1.0, 0.0),
							(float) IMPACT_RADIUS,
							0,
							impactSeed
					);
					JutsuCameraShake.sendTo(
							world,
							privateViewer,
							center,
							IMPACT_CAMERA_SHAKE_RADIUS,
							IMPACT_CAMERA_SHAKE_STRENGTH,
							IMPACT_CAMERA_SHAKE_TICKS,
							shakeSeed
					);
					sendPrivateSound(privateViewer, SoundEvents.field_187754_de, SoundCategory.WEATHER,
							center.field_72450_a, center.field_72448_b, center.field_72449_c,
							1.80f, 0.58f + world.field_73012_v.nextFloat() * 0.08f);
					sendPrivateSound(privateViewer, SoundEvents.field_187752_dd, SoundCategory.PLAYERS,
							center.field_72450_a, center.field_72448_b, center.field_72449_c,
							1.55f, 0.72f + world.field_73012_v.nextFloat() * 0.10f);
					sendPrivateSound(privateViewer, SoundEvents.field_187539_bB, SoundCategory.PLAYERS,
							center.field_72450_a, center.field_72448_b, center.field_72449_c,
							0.90f, 1.18f + world.field_73012_v.nextFloat() * 0.10f);
				}
			} else {
				JutsuVisualBurstNetwork.send(
						world,
						36,
						center,
						new Vector3d(0.0, 1.0, 0.0),
						(float) IMPACT_RADIUS,
						0,
						impactSeed,
						192.0
				);
				JutsuCameraShake.send(
						world,
						center,
						IMPACT_CAMERA_SHAKE_RADIUS,
						IMPACT_CAMERA_SHAKE_STRENGTH,
						IMPACT_CAMERA_SHAKE_TICKS,
						shakeSeed
				);
				world.func_184148_a((PlayerEntity) null,
						center.field_72450_a, center.field_72448_b, center.field_72449_c,
						SoundEvents.field_187754_de, SoundCategory.WEATHER,
						1.80f, 0.58f + world.field_73012_v.nextFloat() * 0.08f);
				world.func_184148_a((PlayerEntity) null,
						center.field_72450_a, center.field_72448_b, center.field_72449_c,
						SoundEvents.field_187752_dd, SoundCategory.PLAYERS,
						1.55f, 0.72f + world.field_73012_v.nextFloat() * 0.10f);
				world.func_184148_a((PlayerEntity) null,
						center.field_72450_a, center.field_72448_b, center.field_72449_c,
						SoundEvents.field_187539_bB, SoundCategory.PLAYERS,
						0.90f, 1.18f + world.field_73012_v.nextFloat() * 0.10f);
			}
			return hits;
		}
	}

	/**
	 * Returns true when the target would not gain root and silence ahead of a wood clone.
	 * Otherwise it returns true only if the wood-clone interception does not consume the control
	 * attempt.
	 */
	private static boolean prepareImpactControl(LivingEntity owner, LivingEntity target) {
		if (!CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(
				owner,
				target,
				ROOT_AND_SILENCE_TICKS,
				CONTROL_SOURCE
		)) {
			return true;
		}
		return !YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(owner, target, CONTROL_SOURCE)
				.consumesControlAttempt();
	}

	private static void applyImpactControl(LivingEntity owner, LivingEntity target, DamageSource impactDamage) {
		// The damage just dealt may have killed or removed the target, so control is applied only
		// to living ones, rooted at their current position for 60 ticks.
		if (target == null || target.field_70128_L || !target.func_70089_S()) {
			return;
		}
		CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(
				owner,
				target,
				ROOT_AND_SILENCE_TICKS,
				target.func_213303_ch(),
				CONTROL_SOURCE,
				impactDamage
		);
	}

	/**
	 * Plays the summon sound at the follow anchor, where the dragon appears beside its owner.
	 */
	private static void onSummoned(ServerWorld world, LivingEntity owner, int visualSeed) {
		Vector3d anchor = getFollowAnchor(owner);
		float pitch = 0.68f + world.field_73012_v.nextFloat() * 0.08f;
		if (ClanMissionSystem.isItachiNightPrivateSource(owner)) {
			sendPrivateSound(ClanMissionSystem.getItachiNightPrivateViewerForSource(owner),
					SoundEvents.field_187754_de, SoundCategory.PLAYERS,
					anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c, 0.96f, pitch);
		} else {
			world.func_184148_a((PlayerEntity) null,
					anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c,
					SoundEvents.field_187754_de, SoundCategory.PLAYERS, 0.96f, pitch);
		}
	}

	private static void sendPrivateSound(
			ServerPlayerEntity viewer,
			SoundEvent sound,
			SoundCategory category,
			double x,
			double y,
			double z,
			float volume,
			float pitch
	) {
		// A null viewer drops the sound without error.
		if (viewer != null) {
			viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, category, x, y, z, volume, pitch));
		}
	}

	/**
	 * Highest priority and receiveCanceled make this handler run even for attacks that were
	 * already cancelled. Any melee swing while Kirin is active is cancelled and turned into a
	 * launch attempt.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onAttackEntity(AttackEntityEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		if (hasActiveKirin(player)) {
			event.setCanceled(true);
			tryLaunchPlayer(player);
		}
	}

	/**
	 * Damage whose type is "iceeramen_kirin" passes untouched. Other melee hits from a player with
	 * an active Kirin are cancelled and redirected to a launch.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event == null || event.getSource() == null
				|| "iceeramen_kirin".equals(event.getSource().func_76355_l())) {
			return;
		}
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
		ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
		if (attacker != null && hasActiveKirin(attacker)) {
			event.setCanceled(true);
			tryLaunchPlayer(attacker);
		}
	}

	/**
	 * Death ends the Kirin so that its cooldown is applied and the records are cleared.
	 */
	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			forceEndKirin((ServerPlayerEntity) event.getEntityLiving());
		}
	}

	/**
	 * Logout also clears the Kirin input sequence kept for the player.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			forceEndKirin(player);
			KirinInputNetwork.clearInputSequence(player);
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			forceEndForDimensionChange((ServerPlayerEntity) event.getPlayer(), event.getFrom());
		}
	}

	/**
	 * Scans every entity in the owner's server world and picks the nearest live, unfinished
	 * controller owned by this owner, using squared distance. Cost grows with the entity count, so
	 * this runs only when getActiveKirin has reason to recover.
	 */
	private static KirinProjectiles.KirinDragonProjectile findActiveForOwner(LivingEntity owner) {
		if (!(owner.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		Entity[] candidates = ((ServerWorld) owner.field_70170_p).getEntities()
				.filter(entity -> entity instanceof KirinProjectiles.KirinDragonProjectile)
				.toArray(Entity[]::new);
		KirinProjectiles.KirinDragonProjectile closest = null;
		double bestDistance = Double.MAX_VALUE;
		for (Entity entity : candidates) {
			KirinProjectiles.KirinDragonProjectile candidate = (KirinProjectiles.KirinDragonProjectile) entity;
			if (!candidate.func_70089_S() || candidate.isFinished() || !candidate.isOwnedBy(owner)) {
				continue;
			}
			double distance = candidate.func_70068_e(owner);
			if (distance < bestDistance) {
				closest = candidate;
				bestDistance = distance;
			}
		}
		return closest;
	}

	/**
	 * Rejects ids of zero or less so that getActiveKirin never stores a record it would ignore.
	 * Players also get the controller's slot recorded.
	 */
	private static void setActive(LivingEntity owner, KirinProjectiles.KirinDragonProjectile kirin) {
		if (kirin.func_145782_y() <= 0) {
			throw new IllegalStateException("Kirin controller must be spawned before it becomes active.");
		}
		owner.getPersistentData().func_74768_a(ACTIVE_KIRIN_KEY, kirin.func_145782_y());
		if (owner instanceof ServerPlayerEntity) {
			owner.getPersistentData().func_74768_a(ACTIVE_KIRIN_SLOT_KEY, kirin.getSlot());
		}
	}

	/**
	 * The player has already moved, so the controller is looked up by its stored id in the world
	 * the player left. If no owned controller there accepts cancellation, the leftover records are
	 * settled.
	 */
	private static boolean forceEndForDimensionChange(ServerPlayerEntity player, RegistryKey<World> fromWorld) {
		if (player == null) {
			return false;
		}
		CompoundNBT data = player.getPersistentData();
		int entityId = data.func_150297_b(ACTIVE_KIRIN_KEY, TAG_ANY_NUMERIC)
				? data.func_74762_e(ACTIVE_KIRIN_KEY)
				: 0;
		ServerWorld origin = player.func_184102_h() != null && fromWorld != null
				? player.func_184102_h().func_71218_a(fromWorld) : null;
		Entity entity = origin != null && entityId > 0 ? origin.func_73045_a(entityId) : null;
		if (entity instanceof KirinProjectiles.KirinDragonProjectile
				&& ((KirinProjectiles.KirinDragonProjectile) entity).isOwnedBy(player)
				&& ((KirinProjectiles.KirinDragonProjectile) entity).cancelAfterOwnerTransfer(player)) {
			return true;
		}
		return finishDetachedPlayerState(player);
	}

	/**
	 * With no slot record, any stray id record is dropped and no cooldown is applied. Otherwise
	 * both keys are removed before the slot is validated, so an invalid slot still leaves no
	 * record behind when the exception is thrown.
	 */
	private static boolean finishDetachedPlayerState(ServerPlayerEntity player) {
		if (player == null) {
			return false;
		}
		CompoundNBT data = player.getPersistentData();
		if (!data.func_150297_b(ACTIVE_KIRIN_SLOT_KEY, TAG_ANY_NUMERIC)) {
			data.func_82580_o(ACTIVE_KIRIN_KEY);
			return false;
		}
		int slot = data.func_74762_e(ACTIVE_KIRIN_SLOT_KEY);
		data.func_82580_o(ACTIVE_KIRIN_KEY);
		data.func_82580_o(ACTIVE_KIRIN_SLOT_KEY);
		if (!ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalStateException("Detached Kirin state has invalid combat slot " + slot + ".");
		}
		applyFullCooldown(player, slot);
		return true;
	}

	private static void applyFullCooldown(ServerPlayerEntity player, int slot) {
		// Ends the channel for this slot with the full 1000-tick cooldown.
		JutsuCombatService.finishModernChannel(player, REQUIREMENT_ID, slot, COOLDOWN_TICKS);
	}

	/**
	 * Maps only 0 to 1. Every other seed, negative ones included, passes through unchanged.
	 */
	private static int nonZeroSeed(int seed) {
		return seed == 0 ? 1 : seed;
	}

	/**
	 * Vectors that are null, non-finite or have a squared length under 1e-8 are replaced by the
	 * normalised fallback.
	 */
	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c) || vector.func_189985_c() < 1.0e-8) {
			return fallback.func_72432_b();
		}
		return vector.func_72432_b();
	}
}
