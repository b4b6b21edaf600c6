/*
 * Implements the Substitution teleport for players and for two kinds of NPC, along with the
 * falling log entity left where the caster stood. A player cast goes through tryCast in this
 * order: gate checks, then a look-direction ray trace and a search of nearby blocks for a
 * standable spot, then path checks for barrier blocks and block collisions. Only after that is
 * chakra spent and the cooldown set, and the player, or a linked Susanoo body, is moved and the
 * visuals spawn. The player cooldown lives in ShinobiProfile and is counted down once per server
 * player tick, while NPC cooldowns are stored as absolute game times. SubstitutionLogEntity falls,
 * pins itself where it lands, wobbles with a damped spring and syncs its tilt to clients.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.entity.renderer.SubstitutionJutsuRenderer;
import net.mcreator.iceeramen.systems.bosses.SageBossCombatRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleRunner;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SSetPassengersPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Mod element that registers the log entity type and, through the static event subscription,
 * counts down each server player's Substitution cooldown.
 */
@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public class SubstitutionJutsuSystem extends IceeramenModElements.ModElement {
	/**
	 * Teleport reach in blocks along the look direction; the NPC paths use the squared form, 900 =
	 * 30 * 30.
	 */
	public static final double RANGE = 30.0;
	/**
	 * Cooldown in ticks; at 20 ticks per second, 600 ticks is shown to the player as 30 seconds.
	 */
	public static final int COOLDOWN_TICKS = 600;
	/**
	 * Largest half-width of the cube searched for a fallback spot, so at most an 11 by 11 by 11
	 * block region around the first guess.
	 */
	public static final int SAFE_SEARCH_RADIUS = 5;
	/**
	 * Fraction of max chakra each cast costs; for example, 250 max chakra gives a cost of 10.
	 */
	public static final double CHAKRA_COST_FRACTION = 0.04;

	/**
	 * Spacing in blocks between the points that hasBarrierInPath samples.
	 */
	private static final double BARRIER_SAMPLE_STEP = 0.5;
	/**
	 * The log appears this many blocks above the vacated position and falls from there.
	 */
	private static final double LOG_SPAWN_HEIGHT = 4.0;
	private static final int LOG_LIFETIME_TICKS = 100;
	private static final int LOG_WOBBLE_TICKS = 60;
	private static final double LOG_GRAVITY = 0.03;
	private static final double LOG_DAMPING = 0.95;
	private static final double LOG_MAX_FALL_SPEED = -0.3;
	private static final float LOG_INITIAL_TILT_VELOCITY = 6f;
	private static final float LOG_INITIAL_TILT_ANGLE = 14f;
	private static final float LOG_SPRING = 0.12f;
	private static final float LOG_WOBBLE_DAMPING = 0.88f;
	private static final float LOG_MAX_TILT = 18f;
	private static final ResourceLocation SUBSTITUTION_SOUND = new ResourceLocation("iceeramen", "substitution");
	private static final float SUBSTITUTION_SOUND_VOLUME = 0.75f;
	/**
	 * Log entity type: 0.6 by 1.8 hitbox, tracked to 64 blocks, updated every 3 ticks, and built
	 * on clients through the spawn-packet constructor.
	 */
	public static final EntityType<SubstitutionLogEntity> SUBSTITUTION_LOG = (EntityType<SubstitutionLogEntity>) EntityType.Builder
			.<SubstitutionLogEntity>func_220322_a(SubstitutionLogEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(SubstitutionLogEntity::new).func_220321_a(0.6f, 1.8f)
			.func_206830_a("substitution_log").setRegistryName("substitution_log");
	/**
	 * Persistent-data key holding the absolute game time at which an attached story NPC may
	 * substitute again.
	 */
	public static final String STORY_COOLDOWN_KEY = "iceeramen_substitution_until";

	public SubstitutionJutsuSystem(IceeramenModElements instance) {
		super(instance, 2605);
		// Renderer registration runs only on the client distribution, so a dedicated server never
		// touches the renderer class.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> SubstitutionJutsuSystem::registerClientRenderers);
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new SubstitutionJutsuRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Adds the log type to the element list so it is registered with the other mod entities.
		this.elements.entities.add(() -> SUBSTITUTION_LOG);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase on the server player is handled, so the cooldown drops by exactly one
		// per tick and the client copy never counts it down.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity))
			return;
		tickCooldown((ServerPlayerEntity) event.player);
	}

	/**
	 * Player cast. Every check that can fail without cost runs first, so a refusal leaves chakra
	 * and cooldown untouched. Returns true only after the player has actually been moved and the
	 * effects have been sent.
	 */
	public static boolean tryCast(ServerPlayerEntity player) {
		if (NarakaPathJutsu.isOccupant(player)) {
			return false;
		}
		if (OuterPathJutsu.isChained(player)) {
			return false;
		}
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
			return false;
		if (DeepForestEmergenceCastHelper.isCastingAnchored(player)) {
			return false;
		}
		if (JutsuCombatService.hasLiveExclusiveJutsuLockout(player)) {
			// An exclusive jutsu lockout refuses the cast and tells the player why, before the
			// cooldown or chakra are even looked at.
			JutsuLockoutSystem.sendActiveLockoutMessage(player);
			return false;
		}
		// Remaining cooldown in ticks; any positive value refuses the cast with a rounded-up
		// seconds message.
		double remainingCooldown = getCooldown(player);
		if (remainingCooldown > 0) {
			sendStatus(player, "Substitution ready in " + secondsRemaining(remainingCooldown) + "s.");
			return false;
		}
		if (!canAffordSubstitutionChakra(player)) {
			sendStatus(player, "Not enough chakra to use Substitution.");
			return false;
		}

		// Null means neither the traced spot nor any block within SAFE_SEARCH_RADIUS could hold
		// the player.
		Vector3d destination = resolveTeleportDestination(player);
		if (destination == null)
			return false;

		Vector3d eye = player.func_174824_e(1.0f);

		// Both path checks run from the eye to the chosen feet position, so a barrier or solid
		// block anywhere on that line cancels the cast.
		if (hasBarrierInPath(player.field_70170_p, eye, destination))
			return false;
		if (hasBlockCollisionInPath(player, eye, destination))
			return false;

		// A linked Susanoo body is prepared for relocation before anything is spent; if
		// preparation fails, the cast stops here at no cost.
		SusanooPilotEntity controlledBody = SusanooPilotLifecycle.findLinkedProxy(player);
		boolean relocatingBody = controlledBody != null && SusanooPilotLifecycle.isValidLink(player, controlledBody);
		SusanooPilotLifecycle.ControlledBodyRelocation relocation = relocatingBody
				? SusanooPilotLifecycle.prepareControlledBodyRelocation(player, controlledBody, destination)
				: null;
		if (relocatingBody && relocation == null)
			return false;

		ServerWorld world = (ServerWorld) player.field_70170_p;
		Vector3d originalCenter = player.func_213303_ch();
		// Affordability is checked again at the moment of spending, and the cooldown is set only
		// if the spend succeeds.
		if (!spendSubstitutionChakraAndSetCooldown(player)) {
			sendStatus(player, "Not enough chakra to use Substitution.");
			return false;
		}

		// The player is dismounted and the vehicle's passenger list is resent to the client, so
		// both sides agree the player is no longer riding before the teleport.
		Entity vehicle = player.func_184187_bx();
		if (vehicle != null) {
			player.func_184210_p();
			player.field_71135_a.func_147359_a(new SSetPassengersPacket(vehicle));
		}
		boolean movedWithSusanoo = false;
		// The link is validated again after spending; if the body cannot be moved, or the move
		// reports failure, the player alone is teleported below.
		if (relocatingBody && SusanooPilotLifecycle.isValidLink(player, controlledBody))
			movedWithSusanoo = SusanooPilotLifecycle.teleportControlledBody(player, controlledBody, relocation);
		// The empty relative-flag set makes all coordinates absolute, and the current yaw and
		// pitch are kept.
		if (!movedWithSusanoo)
			player.field_71135_a.func_175089_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c,
					player.field_70177_z, player.field_70125_A, Collections.emptySet());
		// Statuses are cleared only after a successful move, so a refused cast never frees the
		// caster.
		clearStunsAfterSuccessfulSubstitution(player);
		MoonPetrificationGauntlet.onSubstitution(player);

		// With crow substitution, the crow burst and radial root replace both the log at the
		// origin and the smoke at the destination.
		boolean crowSubstitution = isCrowSubstitutionActive(player);
		if (crowSubstitution) {
			spawnCrowSubstitution(player, world, originalCenter);
		} else {
			spawnOriginVisuals(world, originalCenter);
		}
		if (!crowSubstitution) {
			spawnDestinationSmoke(world, destination);
		}
		// Fight and chronicle hooks receive the origin, not the destination.
		NpcFightRuntime.onOwnerSubstitution(player);
		ChronicleRunner.onPlayerCast(player, "substitution", originalCenter);
		return true;
	}

	/**
	 * NPC cast for a path body. The cooldown is the absolute game time in substitutionAt, and
	 * destination must be within 30 blocks (900 squared). The collision ray runs eye to eye, with
	 * the destination raised by the body's eye height.
	 */
	public static boolean tryCastNpc(PainPathEntity body, Vector3d destination) {
		long now = body.field_70170_p.func_82737_E();
		if (body.materializing() || body.func_184218_aH() || NarakaPathJutsu.isOccupant(body)
				|| CombatControlStatusSystem.isMovementRooted(body)
				|| CombatControlStatusSystem.isJutsuSilenced(body))
			return false;
		if (now < body.substitutionAt || destination == null || body.func_213303_ch().func_72436_e(destination) > 900.0D
				|| !RinneganJutsuEntities.isSafePosition(body, destination)
				|| hasBarrierInPath(body.field_70170_p, body.func_174824_e(1.0f), destination)
				|| hasBlockCollisionInPath(body, body.func_174824_e(1.0f), destination.func_72441_c(0.0, body.func_70047_e(), 0.0)))
			return false;
		// Chakra is spent only after every position check passes; on failure nothing else changes.
		if (!JutsuCombatService.spendMoveChakra(body, ShinobiBuildSystem.getMaxChakra(body) * CHAKRA_COST_FRACTION, "substitution"))
			return false;
		Vector3d origin = body.func_213303_ch();
		body.substitutionAt = now + COOLDOWN_TICKS;
		// Casts in progress are interrupted and the navigator path cleared, so the body does not
		// keep walking toward its old target from the new spot.
		PainCombat.interruptCasts(body);
		body.func_70661_as().func_75499_g();
		body.func_70634_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
		body.func_213317_d(Vector3d.field_186680_a);
		// Fall distance is reset so height gained or lost before the teleport does not turn into
		// fall damage at the destination.
		body.field_70143_R = 0.0f;
		spawnOriginVisuals((ServerWorld) body.field_70170_p, origin);
		spawnDestinationSmoke((ServerWorld) body.field_70170_p, destination);
		return true;
	}

	/**
	 * NPC cast for shinobi bodies, limited to sage-boss bodies and bodies attached to an NPC
	 * fight. Sage bodies keep their cooldown under "SubstitutionUntil" in the boss runtime state
	 * and pay chakra. Attached fight NPCs use STORY_COOLDOWN_KEY in persistent data and pay
	 * nothing.
	 */
	public static boolean tryCastNpc(ShinobiNpcEntity.CustomEntity body, Vector3d destination) {
		boolean sageBody = SageBossCombatRuntime.owns(body);
		if (!sageBody && !NpcFightRuntime.isAttached(body))
			return false;
		long now = body.field_70170_p.func_82737_E();
		CompoundNBT data = sageBody ? SageBossCombatRuntime.state(body) : body.getPersistentData();
		String cooldownKey = sageBody ? "SubstitutionUntil" : STORY_COOLDOWN_KEY;
		if (sageBody && !NpcSageSummonOwner.validPlacement(body, body, destination))
			return false;
		// A missing cooldown key reads as 0, so a body that has never substituted passes the time
		// check.
		if (body.func_184218_aH() || CombatControlStatusSystem.isMovementRooted(body)
				|| CombatControlStatusSystem.isJutsuSilenced(body) || now < data.func_74763_f(cooldownKey)
				|| destination == null
				|| body.func_213303_ch().func_72436_e(destination) > 900.0
				|| !RinneganJutsuEntities.isSafePosition(body, destination)
				|| hasBarrierInPath(body.field_70170_p, body.func_174824_e(1f), destination)
				|| hasBlockCollisionInPath(body, body.func_174824_e(1f),
				destination.func_72441_c(0, body.func_70047_e(), 0)))
			return false;
		if (sageBody && !JutsuCombatService.spendMoveChakra(body, ShinobiBuildSystem.getMaxChakra(body) * CHAKRA_COST_FRACTION,
				"substitution"))
			return false;
		Vector3d origin = body.func_213303_ch();
		// The stored value is absolute: casting at game time 1000 blocks another cast until 1600.
		data.func_74772_a(cooldownKey, now + COOLDOWN_TICKS);
		body.func_70661_as().func_75499_g();
		body.func_70634_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
		body.func_213317_d(Vector3d.field_186680_a);
		body.field_70143_R = 0f;
		spawnOriginVisuals((ServerWorld) body.field_70170_p, origin);
		spawnDestinationSmoke((ServerWorld) body.field_70170_p, destination);
		return true;
	}

	/**
	 * Crow substitution requires the crow substitution unlock and an active
	 * Itachi Expansion eye.
	 */
	public static boolean isCrowSubstitutionActive(ServerPlayerEntity player) {
		return player != null
				&& ShinobiUnlockService.hasUnlock(player, "iceeramen:itachi_crow_substitution_unlock")
				&& UchihaJutsuCastHelper.isItachiExpansionEyeActive(player);
	}

	/**
	 * A successful Substitution frees the caster from stakes, roots, stuns and
	 * silences.
	 */
	private static void clearStunsAfterSuccessfulSubstitution(ServerPlayerEntity player) {
		ShacklingStakesStatusSystem.finish(player, ShacklingStakesStatusSystem.FinishReason.ESCAPED);
		StatusController.clear(player, "movement_root");
		CombatControlStatusSystem.clearTargetFullStunForSubstitution(player);
		CombatControlStatusSystem.clearRootAndSilence(player);
		CrowCloneRootSystem.clearForSubstitution(player);
		CrowSubstitutionRootSystem.clearForSubstitution(player);
	}

	/**
	 * Cooldown is kept in the shinobi profile in ticks, as a double.
	 */
	private static double getCooldown(Entity player) {
		return ShinobiProfile.getSubstitutionCooldown(player);
	}

	private static boolean canAffordSubstitutionChakra(ServerPlayerEntity player) {
		// Only tests the balance; nothing is deducted here.
		return JutsuCombatService.hasMoveChakra(player, getSubstitutionChakraCost(player), "Substitution");
	}

	private static boolean spendSubstitutionChakraAndSetCooldown(ServerPlayerEntity player) {
		double cost = getSubstitutionChakraCost(player);
		if (!JutsuCombatService.spendMoveChakra(player, cost, "Substitution"))
			return false;
		ShinobiProfile.setSubstitutionCooldown(player, COOLDOWN_TICKS);
		return true;
	}

	/**
	 * Clamped at zero, so a leftover fraction such as 0.4 becomes 0 instead of going negative.
	 */
	private static void tickCooldown(ServerPlayerEntity player) {
		double cooldown = getCooldown(player);
		if (cooldown <= 0)
			return;
		ShinobiProfile.setSubstitutionCooldown(player, Math.max(0, cooldown - 1));
	}

	private static double getSubstitutionChakraCost(Entity player) {
		// A negative max chakra is treated as zero, which makes the cost zero rather than
		// negative.
		return Math.max(0.0, ShinobiBuildSystem.getMaxChakra(player)) * CHAKRA_COST_FRACTION;
	}

	/**
	 * Rounds up and never shows less than 1: 600 ticks gives 30, 21 ticks gives ceil(1.05) = 2,
	 * and 0.5 ticks gives 1.
	 */
	private static int secondsRemaining(double ticks) {
		return Math.max(1, (int) Math.ceil(Math.max(0.0, ticks) / 20.0));
	}

	private static void sendStatus(ServerPlayerEntity player, String message) {
		if (player != null && message != null && !message.isEmpty())
			player.func_146105_b(new StringTextComponent(message), true);
	}

	/**
	 * Traces 30 blocks from the eye along the look vector. When a block is hit, the destination is
	 * pulled back 1 block along the ray. If that point cannot hold the player, cubes of growing
	 * radius around it are scanned, and the first valid block center is returned.
	 */
	private static Vector3d resolveTeleportDestination(ServerPlayerEntity player) {
		World world = player.field_70170_p;
		Vector3d start = player.func_174824_e(1.0f);
		// A near-zero look vector falls back to +Z so that scaling it by RANGE still yields a real
		// point.
		Vector3d direction = safeNormalize(player.func_70040_Z(), new Vector3d(0, 0, 1));
		Vector3d range = direction.func_186678_a(RANGE);
		Vector3d destination = start.func_178787_e(range);

		BlockRayTraceResult trace = world
				.func_217299_a(new RayTraceContext(start, destination, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));

		if (trace != null && trace.func_216346_c() == RayTraceResult.Type.BLOCK) {
			// For example, a wall hit 12 blocks out puts the destination 11 blocks along the ray
			// from the eye.
			destination = trace.func_216347_e().func_178788_d(direction.func_186678_a(1.0));
		}

		if (isValidDestination(player, destination))
			return destination;

		BlockPos base = new BlockPos(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
		// Each radius scans its full cube, inner cells included, in dx, dy, dz order from the
		// negative corner. The first valid cell in that order wins, not the nearest one.
		for (int radius = 1; radius <= SAFE_SEARCH_RADIUS; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dy = -radius; dy <= radius; dy++) {
					for (int dz = -radius; dz <= radius; dz++) {
						BlockPos probe = base.func_177982_a(dx, dy, dz);
						// Candidates are centered in x and z and sit on the block's floor in y, so
						// the player stands in the middle of the cell.
						Vector3d testPos = new Vector3d(probe.func_177958_n() + 0.5, probe.func_177956_o(), probe.func_177952_p() + 0.5);
						if (isValidDestination(player, testPos))
							return testPos;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Treats pos as feet: both the feet and head blocks must be loaded, inside the world border,
	 * not barriers and without collision shapes. The player's own box moved there must also be
	 * free of collisions, and a linked Susanoo body must be able to follow.
	 */
	private static boolean isValidDestination(ServerPlayerEntity player, Vector3d pos) {
		World world = player.field_70170_p;
		BlockPos feet = new BlockPos(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c);
		BlockPos head = feet.func_177984_a();

		if (!world.func_175667_e(feet) || !world.func_175667_e(head))
			return false;

		if (!world.func_175723_af().func_177746_a(feet))
			return false;

		if (isBarrier(world, feet) || isBarrier(world, head))
			return false;

		if (!isClearSpace(world, feet) || !isClearSpace(world, head))
			return false;

		// The current bounding box is shifted by the offset from the player's position to pos, so
		// the full hitbox is tested and not only two block cells.
		AxisAlignedBB offset = player.func_174813_aQ().func_72317_d(pos.field_72450_a - player.func_226277_ct_(),
				pos.field_72448_b - player.func_226278_cu_(), pos.field_72449_c - player.func_226281_cx_());

		if (!world.func_226665_a__(player, offset))
			return false;

		SusanooPilotEntity controlledBody = SusanooPilotLifecycle.findLinkedProxy(player);
		if (controlledBody != null && SusanooPilotLifecycle.isValidLink(player, controlledBody)
				&& !SusanooPilotLifecycle.canRelocateControlledBody(player, controlledBody, pos))
			return false;
		return true;
	}

	private static boolean isClearSpace(World world, BlockPos pos) {
		BlockState state = world.func_180495_p(pos);
		// A block counts as clear when its collision shape is empty, as with air or non-solid
		// plants.
		return state.func_196952_d(world, pos).func_197766_b();
	}

	private static boolean isBarrier(World world, BlockPos pos) {
		return world.func_180495_p(pos).func_177230_c() == Blocks.field_180401_cv;
	}

	/**
	 * Walks the segment in half-block steps. Because direction already has length 0.5, step / 0.5
	 * samples sit step blocks along the path; a 3-block path samples at 0, 0.5, and so on up to
	 * 3.0. Segments shorter than 1.0E-4 count as clear.
	 */
	private static boolean hasBarrierInPath(World world, Vector3d from, Vector3d to) {
		Vector3d path = to.func_178788_d(from);
		double distance = path.func_72433_c();
		if (distance < 1.0E-4)
			return false;

		Vector3d direction = path.func_72432_b().func_186678_a(BARRIER_SAMPLE_STEP);
		for (double step = 0.0; step <= distance; step += BARRIER_SAMPLE_STEP) {
			Vector3d point = from.func_178787_e(direction.func_186678_a(step / BARRIER_SAMPLE_STEP));
			if (isBarrier(world, new BlockPos(point.field_72450_a, point.field_72448_b, point.field_72449_c))) {
				return true;
			}
		}

		// The endpoint is tested separately because the loop can stop short of it: on a 3.2-block
		// path the last sample lies at 3.0.
		return isBarrier(world, new BlockPos(to.field_72450_a, to.field_72448_b, to.field_72449_c));
	}

	/**
	 * Block-collider ray with fluids ignored; any block hit counts as blocked.
	 */
	private static boolean hasBlockCollisionInPath(LivingEntity player, Vector3d from, Vector3d to) {
		BlockRayTraceResult trace = player.field_70170_p
				.func_217299_a(new RayTraceContext(from, to, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
		return trace != null && trace.func_216346_c() == RayTraceResult.Type.BLOCK;
	}

	private static Vector3d safeNormalize(Vector3d vec, Vector3d fallback) {
		// Compares squared length against 1.0E-6, that is, a length below 0.001.
		if (vec == null || vec.func_189985_c() < 1.0E-6)
			return fallback;
		return vec.func_72432_b();
	}

	/**
	 * Normal origin effect: the falling log, a large smoke burst and the Substitution sound.
	 */
	private static void spawnOriginVisuals(ServerWorld serverWorld, Vector3d origin) {
		spawnLog(serverWorld, origin);
		spawnSmokeBurst(serverWorld, origin, 30, true);
		playSubstitutionSound(serverWorld, origin);
	}

	/**
	 * The crow burst and sound play first, even when area suppression then cancels the rooting
	 * part. Living targets within 5 blocks of the origin that pass the combat-target filter and
	 * have line of sight are rooted.
	 */
	private static void spawnCrowSubstitution(ServerPlayerEntity player, ServerWorld world, Vector3d origin) {
		UchihaVisualNetwork.sendCrowBurst(world, player.func_145782_y(), origin, player.field_70177_z,
				40, player.func_70681_au().nextInt());
		playSubstitutionSound(world, origin);
		if (DeepForestAreaControlSystem.isAreaImpactSuppressed(world, origin, "itachi_crow_substitution", player))
			return;
		// The scope is closed by try-with-resources, including on the early returns inside it.
		try (JutsuEffectContext.Scope radial = JutsuEffectContext.enterSphere(world, "itachi_crow_substitution", player, origin,
				5.0)) {
			// The whole area effect is cancelled when it gets absorbed.
			if (JutsuEffectContext.current().tryAbsorb())
				return;
			// 25 is 5 squared. The box grown by 5 also contains corners up to about 8.7 blocks
			// away, so this check trims it to the sphere.
			double rangeSquared = 25.0;
			AxisAlignedBB area = new AxisAlignedBB(origin, origin).func_186662_g(5.0);
			for (LivingEntity target : MultipartCombatTargets.livingEntities(world, area,
					candidate -> UchihaJutsuCastHelper.isValidItachiCombatTarget(player, candidate))) {
				if (MultipartCombatTargets.distanceSquared(target, origin) > rangeSquared
						|| DeepForestAreaControlSystem.isTargetSuppressed(world, target, player)
						|| !hasCrowSubstitutionLineOfSight(world, player, origin, target))
					continue;
				// Each remaining target gets a crow substitution root with a value of 60.
				CrowSubstitutionRootSystem.apply(player, target, 60);
			}
		}
	}

	/**
	 * Squared distance from point to the nearest point of box, found by clamping each axis; it is
	 * zero inside the box. For example, box x from 0 to 1 with point x 3 clamps x to 1 and adds 4
	 * when the other axes are inside.
	 */
	static double bodyDistanceSquared(Vector3d point, AxisAlignedBB box) {
		double x = Math.max(box.field_72340_a, Math.min(box.field_72336_d, point.field_72450_a));
		double y = Math.max(box.field_72338_b, Math.min(box.field_72337_e, point.field_72448_b));
		double z = Math.max(box.field_72339_c, Math.min(box.field_72334_f, point.field_72449_c));
		return point.func_186679_c(x, y, z);
	}

	/**
	 * The ray starts 0.75 above the origin. Movement-root targets use the area line-of-effect test
	 * against tiles intersecting the radius-5 sphere, while others need a clear block ray to their
	 * eye. A null trace counts as clear.
	 */
	private static boolean hasCrowSubstitutionLineOfSight(ServerWorld world, ServerPlayerEntity player, Vector3d origin, LivingEntity target) {
		Vector3d start = origin.func_72441_c(0.0, 0.75, 0.0);
		if (MultipartCombatTargets.isMovementRoot(target)) {
			return JutsuRadialCombat.hasAreaLineOfEffect(world, start, target, tileCenter -> JutsuEffectContext.sphereIntersects(origin,
					5.0, tileCenter));
		}
		RayTraceResult terrain = world.func_217299_a(new RayTraceContext(start, target.func_174824_e(1.0f), RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, player));
		return terrain == null || terrain.func_216346_c() == RayTraceResult.Type.MISS;
	}

	/**
	 * The log is placed LOG_SPAWN_HEIGHT above the origin and then falls under its own gravity.
	 */
	private static void spawnLog(ServerWorld world, Vector3d pos) {
		SubstitutionLogEntity log = new SubstitutionLogEntity(SUBSTITUTION_LOG, world);
		log.func_70107_b(pos.field_72450_a, pos.field_72448_b + LOG_SPAWN_HEIGHT, pos.field_72449_c);
		world.func_217376_c(log);
	}

	private static void spawnDestinationSmoke(ServerWorld world, Vector3d pos) {
		spawnSmokeBurst(world, pos, 20, false);
	}

	/**
	 * Origin bursts use scale 1.5 with flag 1, destination bursts 1.0 with flag 0. Both are sent
	 * with a random seed and a 96-block range.
	 */
	private static void spawnSmokeBurst(ServerWorld world, Vector3d pos, int loops, boolean hugeExplosion) {
		JutsuVisualBurstNetwork.send(world, 14, pos,
				new Vector3d(0, 1, 0), hugeExplosion ? 1.5F : 1.0F, hugeExplosion ? 1 : 0, world.field_73012_v.nextInt(),
				96.0);
	}

	private static void playSubstitutionSound(ServerWorld world, Vector3d pos) {
		// If the sound is not registered, the lookup gives null and the cast is silent instead of
		// failing.
		SoundEvent sound = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
		if (sound != null)
			world.func_184148_a(null, pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, sound, SoundCategory.PLAYERS,
					SUBSTITUTION_SOUND_VOLUME, 1.0f);
	}

	/**
	 * Short-lived visual entity. While falling it applies its own gravity, and once it touches
	 * ground or water it is pinned in place and wobbles. The server removes it after
	 * LOG_LIFETIME_TICKS. Tilt angles are synced through the data manager, and the client
	 * interpolates between ticks for rendering.
	 */
	public static class SubstitutionLogEntity extends Entity implements IEntityAdditionalSpawnData {

		/**
		 * Synced tilt angles in degrees, read by the renderer through getRenderTiltX and
		 * getRenderTiltZ.
		 */
		private static final DataParameter<Float> TILT_X = EntityDataManager.func_187226_a(SubstitutionLogEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> TILT_Z = EntityDataManager.func_187226_a(SubstitutionLogEntity.class, DataSerializers.field_187193_c);
		/**
		 * NBT type ids: 1 is a byte tag, which is how booleans are stored, and 99 matches any
		 * numeric tag.
		 */
		private static final int TAG_BYTE = 1;
		private static final int TAG_ANY_NUMERIC = 99;

		/**
		 * hasLanded switches ticking from falling to wobbling; the landed coordinates are the
		 * anchor re-applied every tick after that.
		 */
		private boolean hasLanded;
		private boolean wobbleComplete;
		private int wobbleTimer;
		private double landedX;
		private double landedY;
		private double landedZ;

		private float tiltAngleX;
		private float tiltAngleZ;
		private float tiltVelocityX;
		private float tiltVelocityZ;
		/**
		 * Tilt from the start of the tick, used as the lerp start for smooth rendering.
		 */
		private float prevTiltX;
		private float prevTiltZ;

		/**
		 * Client-side constructor used by the custom client factory; the spawn packet's extra data
		 * arrives later through readSpawnData.
		 */
		public SubstitutionLogEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SUBSTITUTION_LOG, world);
		}

		public SubstitutionLogEntity(EntityType<? extends SubstitutionLogEntity> type, World world) {
			super(type, world);
			this.field_70145_X = false;
			this.field_70158_ak = true;
			// Vanilla gravity is switched off because tickFallingLog applies its own.
			this.func_189654_d(true);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(TILT_X, 0.0f);
			this.field_70180_af.func_187214_a(TILT_Z, 0.0f);
		}

		@Override
		public void func_70071_h_() {
			// The previous tilt must be captured before super and before the wobble step change
			// the current values.
			this.prevTiltX = this.getTiltX();
			this.prevTiltZ = this.getTiltZ();
			super.func_70071_h_();
			this.func_189654_d(true);
			this.field_70143_R = 0.0f;

			// Only the server removes the log, after 100 ticks (5 seconds); clients drop it when
			// the removal is tracked.
			if (!this.field_70170_p.field_72995_K && this.field_70173_aa >= LOG_LIFETIME_TICKS) {
				this.func_70106_y();
				return;
			}

			if (!this.hasLanded)
				this.tickFallingLog();
			else {
				// A landed log is put back at its anchor with zero motion every tick, so nothing
				// can push it away.
				this.func_70107_b(this.landedX, this.landedY, this.landedZ);
				this.func_213317_d(Vector3d.field_186680_a);
				this.tickWobble();
			}
		}

		private void tickFallingLog() {
			// Touching ground, colliding with anything or entering water ends the fall.
			if (this.field_70122_E || this.field_70124_G || this.func_70090_H()) {
				this.startWobble();
			} else {
				Vector3d motion = this.func_213322_ci();
				// Gravity is applied and then damped, capped at -0.3: from rest, (0 - 0.03) * 0.95
				// = -0.0285.
				double newY = Math.max((motion.field_72448_b - LOG_GRAVITY) * LOG_DAMPING, LOG_MAX_FALL_SPEED);
				double newX = motion.field_72450_a * LOG_DAMPING;
				double newZ = motion.field_72449_c * LOG_DAMPING;

				this.func_213293_j(newX, newY, newZ);
				// The next position is checked before moving; if the projectile lifecycle removes
				// the log there, it does not move.
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, this.func_213303_ch().func_178787_e(this.func_213322_ci())))
					return;
				this.func_213315_a(MoverType.SELF, this.func_213322_ci());
			}
		}

		/**
		 * Records the landing anchor and starts a 60-tick wobble. Initial tilt velocities fall in
		 * [-3, 3) and angles in [-7, 7) on each axis.
		 */
		private void startWobble() {
			this.hasLanded = true;
			this.wobbleTimer = LOG_WOBBLE_TICKS;
			this.landedX = this.func_226277_ct_();
			this.landedY = this.func_226278_cu_();
			this.landedZ = this.func_226281_cx_();

			this.tiltVelocityX = (this.field_70146_Z.nextFloat() - 0.5f) * LOG_INITIAL_TILT_VELOCITY;
			this.tiltVelocityZ = (this.field_70146_Z.nextFloat() - 0.5f) * LOG_INITIAL_TILT_VELOCITY;
			this.tiltAngleX = (this.field_70146_Z.nextFloat() - 0.5f) * LOG_INITIAL_TILT_ANGLE;
			this.tiltAngleZ = (this.field_70146_Z.nextFloat() - 0.5f) * LOG_INITIAL_TILT_ANGLE;
			this.syncTilt();
		}

		/**
		 * Damped spring: velocity is pulled back toward zero tilt by 0.12 times the angle, then
		 * multiplied by 0.88. Starting at 7 degrees with no velocity, velocity becomes -0.84 *
		 * 0.88 = -0.7392 and the angle about 6.26. When the timer runs out, everything snaps to
		 * zero once.
		 */
		private void tickWobble() {
			if (this.wobbleComplete)
				return;

			if (this.wobbleTimer > 0) {
				this.tiltVelocityX += -this.tiltAngleX * LOG_SPRING;
				this.tiltVelocityZ += -this.tiltAngleZ * LOG_SPRING;

				this.tiltVelocityX *= LOG_WOBBLE_DAMPING;
				this.tiltVelocityZ *= LOG_WOBBLE_DAMPING;

				this.tiltAngleX = MathHelper.func_76131_a(this.tiltAngleX + this.tiltVelocityX, -LOG_MAX_TILT, LOG_MAX_TILT);
				this.tiltAngleZ = MathHelper.func_76131_a(this.tiltAngleZ + this.tiltVelocityZ, -LOG_MAX_TILT, LOG_MAX_TILT);
				this.wobbleTimer--;
			} else {
				this.wobbleComplete = true;
				this.tiltVelocityX = 0.0f;
				this.tiltVelocityZ = 0.0f;
				this.tiltAngleX = 0.0f;
				this.tiltAngleZ = 0.0f;
			}

			this.syncTilt();
		}

		/**
		 * Writes the local angles into the synced parameters, which is the only way clients see
		 * the tilt.
		 */
		private void syncTilt() {
			this.field_70180_af.func_187227_b(TILT_X, this.tiltAngleX);
			this.field_70180_af.func_187227_b(TILT_Z, this.tiltAngleZ);
		}

		public float getTiltX() {
			return this.field_70180_af.func_187225_a(TILT_X);
		}

		public float getTiltZ() {
			return this.field_70180_af.func_187225_a(TILT_Z);
		}

		public float getRenderTiltX(float partialTicks) {
			// Linear blend from the previous tick's tilt to the current one by the partial tick.
			return MathHelper.func_219799_g(partialTicks, this.prevTiltX, this.getTiltX());
		}

		public float getRenderTiltZ(float partialTicks) {
			return MathHelper.func_219799_g(partialTicks, this.prevTiltZ, this.getTiltZ());
		}

		@Override
		public IPacket<?> func_213297_N() {
			// A Forge spawn packet is needed so writeSpawnData runs and the extra fields reach the
			// client.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Write order must match readSpawnData exactly: boolean, then tilt X, then tilt Z.
			buffer.writeBoolean(this.hasLanded);
			buffer.writeFloat(this.getTiltX());
			buffer.writeFloat(this.getTiltZ());
		}

		@Override
		public void readSpawnData(PacketBuffer additionalData) {
			// All values are read and validated before any field is set, and trailing bytes are
			// rejected, so a bad packet throws without half-applying state.
			final boolean landed = additionalData.readBoolean();
			final float tiltX = requireLogTilt(additionalData.readFloat(), "spawn data tilt X");
			final float tiltZ = requireLogTilt(additionalData.readFloat(), "spawn data tilt Z");
			StrictPacketValidator.requireNoTrailingBytes(additionalData,
					"Substitution log spawn data");
			this.hasLanded = landed;
			// The client anchors at the position the entity has when this runs.
			this.landedX = this.func_226277_ct_();
			this.landedY = this.func_226278_cu_();
			this.landedZ = this.func_226281_cx_();
			this.tiltAngleX = tiltX;
			this.tiltAngleZ = tiltZ;
			this.syncTilt();
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			// Every saved field is required; a missing or invalid value throws.
			this.hasLanded = readRequiredBoolean(compound, "HasLanded");
			this.wobbleComplete = readRequiredBoolean(compound, "WobbleComplete");
			this.wobbleTimer = readRequiredNonNegativeInt(compound, "WobbleTimer");
			this.landedX = readRequiredFiniteDouble(compound, "LandedX");
			this.landedY = readRequiredFiniteDouble(compound, "LandedY");
			this.landedZ = readRequiredFiniteDouble(compound, "LandedZ");
			this.tiltAngleX = requireLogTilt(readRequiredFloat(compound, "TiltX"),
					"saved data tilt X");
			this.tiltAngleZ = requireLogTilt(readRequiredFloat(compound, "TiltZ"),
					"saved data tilt Z");
			this.tiltVelocityX = requireFiniteFloat(readRequiredFloat(compound,
					"TiltVelocityX"), "saved data tilt velocity X");
			this.tiltVelocityZ = requireFiniteFloat(readRequiredFloat(compound,
					"TiltVelocityZ"), "saved data tilt velocity Z");
			// Pushes the loaded angles into the synced parameters so tracking clients receive
			// them.
			this.syncTilt();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			// Keys and types must match func_70037_a, which rejects any key that is missing.
			compound.func_74757_a("HasLanded", this.hasLanded);
			compound.func_74757_a("WobbleComplete", this.wobbleComplete);
			compound.func_74768_a("WobbleTimer", this.wobbleTimer);
			compound.func_74780_a("LandedX", this.landedX);
			compound.func_74780_a("LandedY", this.landedY);
			compound.func_74780_a("LandedZ", this.landedZ);
			compound.func_74776_a("TiltX", this.tiltAngleX);
			compound.func_74776_a("TiltZ", this.tiltAngleZ);
			compound.func_74776_a("TiltVelocityX", this.tiltVelocityX);
			compound.func_74776_a("TiltVelocityZ", this.tiltVelocityZ);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			// Render bounds are grown by 2 blocks on every side, keeping the tilted model inside
			// the area used for culling.
			return this.func_174813_aQ().func_186662_g(2.0);
		}

		@Override
		public boolean func_70067_L() {
			// Not collidable, not pushable and immune to damage, so other entities neither stop on
			// nor move the log.
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public boolean func_70112_a(double distance) {
			// The distance given is squared, so this compares against 96 * 96 = 9216.
			double range = 96.0;
			return distance < range * range;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		private static boolean readRequiredBoolean(CompoundNBT compound, String key) {
			// Booleans must be stored as byte tags; a missing key or another type throws.
			if (compound == null || !compound.func_150297_b(key, TAG_BYTE))
				throw new IllegalStateException(
						"Substitution log saved data is missing boolean "
								+ key + ".");
			return compound.func_74767_n(key);
		}

		private static int readRequiredNonNegativeInt(CompoundNBT compound, String key) {
			// Any numeric tag type is accepted and read as an int; negative values throw.
			if (compound == null || !compound.func_150297_b(key, TAG_ANY_NUMERIC))
				throw new IllegalStateException(
						"Substitution log saved data is missing numeric "
								+ key + ".");
			int value = compound.func_74762_e(key);
			if (value < 0)
				throw new IllegalStateException("Invalid Substitution log saved "
						+ key + ": " + value);
			return value;
		}

		private static double readRequiredFiniteDouble(
				CompoundNBT compound, String key) {
			// Any numeric tag is accepted; NaN and infinities throw.
			if (compound == null || !compound.func_150297_b(key, TAG_ANY_NUMERIC))
				throw new IllegalStateException(
						"Substitution log saved data is missing numeric "
								+ key + ".");
			double value = compound.func_74769_h(key);
			if (!Double.isFinite(value))
				throw new IllegalStateException("Invalid Substitution log saved "
						+ key + ": " + value);
			return value;
		}

		private static float readRequiredFloat(CompoundNBT compound, String key) {
			if (compound == null || !compound.func_150297_b(key, TAG_ANY_NUMERIC))
				throw new IllegalStateException(
						"Substitution log saved data is missing numeric "
								+ key + ".");
			// Finite and range checks are done by the caller.
			return compound.func_74760_g(key);
		}

		/**
		 * Tilt must be finite and within LOG_MAX_TILT (±18), the same bound tickWobble clamps to.
		 */
		private static float requireLogTilt(float value, String source) {
			float finite = requireFiniteFloat(value, source);
			if (Math.abs(finite) > LOG_MAX_TILT)
				throw new IllegalStateException("Invalid Substitution log " + source
						+ ": " + value);
			return finite;
		}

		private static float requireFiniteFloat(float value, String source) {
			if (!Float.isFinite(value))
				throw new IllegalStateException("Invalid Substitution log " + source
						+ ": " + value);
			return value;
		}
	}
}
