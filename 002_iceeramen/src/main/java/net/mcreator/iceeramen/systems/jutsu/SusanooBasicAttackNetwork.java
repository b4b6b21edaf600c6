/*
 * Turns Susanoo melee swings into server-side attacks on one chosen target, and adds targets
 * caught in a Susanoo sweep to Epic Fight sword hits. A client packet passes the per-player replay
 * and tick checks in acceptRequest, then goes to tryBasicAttack. tryBasicAttack picks a linked
 * proxy or a grounded rig profile, lets selectTarget pick the nearest reachable target, and hands
 * it to attackWithHand. attackWithHand marks its own attacks in a thread-local depth, so
 * onDirectPlayerAttack lets them through while it cancels other melee by the same player. Two
 * static maps hold per-player sequence and tick state, and onLogout clears both.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.SusanooBodyPartEntity;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side handling of client-requested Susanoo basic melee attacks, plus
 * augmentation of Epic Fight sword hits with the Susanoo melee sweep.
 * Direct player attacks are cancelled while a Susanoo owns the player's melee.
 */
@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SusanooBasicAttackNetwork extends IceeramenModElements.ModElement {
	/** Default melee reach, in blocks. */
	public static final double MELEE_REACH = 8.399999999999999D;

	/** Default half width of the melee sweep. */
	public static final double MELEE_HALF_WIDTH = 0.75D;

	/** Minimum attack cooldown progress required for a basic attack. */
	public static final float MIN_ATTACK_COOLDOWN = 0.9F;
	/**
	 * Upper bound a request sequence may take. acceptRequest treats the last 1024 values below it
	 * as the range after which numbering may start again near one.
	 */
	public static final int MAX_SEQUENCE = 1_000_000_000;
	/**
	 * The client input handler is named only as a string and invoked through ClientOnlyExecutor,
	 * so this class never refers to the client type directly.
	 */
	private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.input.SusanooBasicAttackClientInputHandler";
	/**
	 * Last accepted sequence per player UUID, used to reject replayed or out-of-order requests.
	 */
	private static final Map<UUID, Integer> LAST_SEQUENCES = new HashMap<>();
	/**
	 * World game time of each player's last accepted request, which limits a player to one
	 * accepted attack per tick.
	 */
	private static final Map<UUID, Long> LAST_REQUEST_TICKS = new HashMap<>();
	/**
	 * Nesting depth of attacks started by attackWithHand on the current thread. It is null outside
	 * those attacks, and onDirectPlayerAttack reads that as "not authorized".
	 */
	private static final ThreadLocal<Integer> AUTHORIZED_ATTACK_DEPTH = new ThreadLocal<>();

	/**
	 * Registers the attack request as network message 156, sent only from client to server and
	 * decoded through AttackRequest.
	 */
	public SusanooBasicAttackNetwork(IceeramenModElements elements) {
		super(elements, 10022);
		this.elements.addNetworkMessage(156, AttackRequest.class, AttackRequest::encode, AttackRequest::decode,
				AttackRequest::handle, NetworkDirection.PLAY_TO_SERVER);
	}

	/**
	 * Registers the client input handler by reflection through ClientOnlyExecutor, using the class
	 * name held in CLIENT_HANDLER.
	 */
	@Override public void initElements() {
		ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
	}

	/**
	 * Attempts one ordinary melee attack from the Susanoo hand socket that
	 * matches the swung hand. Returns whether a target was attacked.
	 */
	public static boolean tryBasicAttack(ServerPlayerEntity player, Hand engineHand) {
		// Rejects the attack on the client side and for a null or dead player. It also rejects a
		// player who may not act under the Chunin event rules, one who fails the next state check,
		// and one whose attack cooldown progress is below 0.9.
		if (player == null || engineHand == null
				|| player.field_70170_p == null || player.field_70170_p.field_72995_K || !player.func_70089_S()
				|| !LoreChuninEventService.canAct(player) || player.func_175149_v()
				|| player.func_184825_o(0.5F) < MIN_ATTACK_COOLDOWN)
			return false;
		// A proxy whose link no longer checks out is treated as absent, so the player falls back
		// to the grounded rig profile if one exists.
		SusanooPilotEntity proxy = SusanooPilotLifecycle.findLinkedProxy(player);
		if (proxy != null && !SusanooPilotLifecycle.isValidLink(player, proxy)) proxy = null;
		SusanooPilotedRigProfile groundedProfile = SusanooGroundedStageThreeCombat.profile(player);
		// Perfect flight blocks basic attacks even when a grounded profile is also present.
		if (proxy != null && proxy.isPerfectFlightActive()) return false;
		// Needs some rig to attack from. It defers to the combat bridge when that bridge owns the
		// proxy's combat, and to Epic Fight when it owns grounded combat in combat mode.
		if ((proxy == null && groundedProfile == null)
				|| (proxy != null && SusanooPilotCombatBridge.ownsCombat(player, proxy))
				|| (groundedProfile != null && epicFightOwnsGroundedCombat(player)))
			return false;

		// The proxy's own profile wins over the grounded one when both exist.
		SusanooPilotedRigProfile profile =
				proxy == null ? groundedProfile : proxy.getPilotedRigProfile();
		LivingEntity target = selectTarget(player, proxy, profile, engineHand);
		// The arm still swings on a miss, so the player sees the attempt, but the call reports
		// false.
		if (target == null) {
			player.func_184609_a(engineHand);
			return false;
		}

		// The swing comes before the attack, so it is shown even if attackWithHand declines to
		// strike, for example with the Yata mirror.
		player.func_184609_a(engineHand);
		attackWithHand(player, target, engineHand);
		return true;
	}

	/**
	 * Returns the living entity behind the nearest valid surface in the sweep, or null. As a side
	 * effect it records a body-part hit on the parent Susanoo of the chosen surface only.
	 */
	private static LivingEntity selectTarget(ServerPlayerEntity player,
			@Nullable SusanooPilotEntity proxy, SusanooPilotedRigProfile profile, Hand engineHand) {
		// Built from the yaw with a zero first angle, so the sweep stays horizontal whatever the
		// player's other rotation.
		Vector3d facing = Vector3d.func_189986_a(0.0F, player.field_70177_z).func_72432_b();
		// Map the swung hand to its physical side for the player's handedness.
		boolean mainUsesRightSocket = player.func_184591_cq() == HandSide.RIGHT;
		boolean engineUsesRightSocket = engineHand == Hand.MAIN_HAND
				? mainUsesRightSocket : !mainUsesRightSocket;
		// Stage four uses the aimed sweep from stageFourSweep and ranks hits by squared distance
		// from the sweep start to the contact point. The other stages use the hand-to-centerline
		// path below.
		if (proxy != null && proxy.getLogicalStage() == 4) {
			SusanooMeleeSweep sweep = stageFourSweep(player, proxy, engineHand);
			return player.field_70170_p.func_175674_a(player, sweep.queryBounds(),
					target -> isValidTarget(player, proxy, target)).stream()
					.map(target -> {
						// The pathDistance stored here is not used for ranking on this path; the
						// min below uses the squared distance from the sweep start instead.
						Optional<Vector3d> forward = sweep.intersect(target.func_174813_aQ());
						return new TargetHit(target, forward, sweep.start,
								target.func_174813_aQ().func_189972_c().func_72436_e(sweep.start));
					})
					.filter(hit -> hit.position.isPresent()
							&& hasStageFourLineOfSight(player, proxy, sweep, hit.surface,
									hit.position.get()))
					.min(Comparator.comparingDouble(hit ->
							sweep.start.func_72436_e(hit.position.get())))
					.map(hit -> {
						if (hit.surface instanceof SusanooBodyPartEntity) {
							SusanooBodyPartEntity part =
									(SusanooBodyPartEntity) hit.surface;
							part.getParent()
									.recordBodyHit(part, player);
						}
						return hit.target;
					})
					.orElse(null);
		}
		// A grounded rig has no proxy entity, so its socket is placed from the player's position.
		// With a proxy, the socket is placed from the proxy's position but still uses the player's
		// yaw.
		Vector3d handOrigin = proxy == null
				? groundedHandSocketOrigin(player.func_213303_ch(), player.field_70177_z,
					engineUsesRightSocket, profile)
				: defaultHandSocketOrigin(proxy.func_213303_ch(), player.field_70177_z,
					engineUsesRightSocket, profile);
		// With a proxy the sweep starts at the hand itself. Grounded sweeps first run sideways
		// from the hand to the player's vertical axis, then forward from there.
		Vector3d centerlineStart = proxy == null
				? groundedSweepCenterlineStart(player.func_213303_ch(), handOrigin)
				: handOrigin;

		// Example: a centerline start at (0, 65, 0) with facing (0, 0, 1) and a reach of 8 gives
		// an end point of (0, 65, 8).
		Vector3d end = centerlineStart.func_178787_e(facing.func_186678_a(profile.getVanillaMeleeReach()));
		double halfWidth = profile.getVanillaMeleeHalfWidth();
		// The search box spans the hand and the sweep end and is grown by the half width. Entities
		// outside it are never traced.
		AxisAlignedBB query = new AxisAlignedBB(handOrigin, end).func_186662_g(halfWidth);
		List<Entity> candidates = player.field_70170_p.func_175674_a(player, query,
				target -> isValidTarget(player, proxy, target));

		// A hit must be in sight both from the hand to its ray origin and from that origin to the
		// contact point. This means a wall between the hand and the centerline blocks a forward
		// hit.
		return candidates.stream()
				.map(target -> traceTarget(target, handOrigin, centerlineStart, end, halfWidth))
				.filter(hit -> hit.position.isPresent()
						&& hasLineOfSight(player, proxy, handOrigin, hit.rayOrigin)
						&& hasLineOfSight(player, proxy, hit.rayOrigin, hit.position.get()))
				.min(Comparator.comparingDouble(hit -> hit.pathDistance))
				.map(hit -> {
					if (hit.surface instanceof SusanooBodyPartEntity) {
						SusanooBodyPartEntity part = (SusanooBodyPartEntity) hit.surface;
						SusanooPilotEntity parent = part.getParent();
						parent.recordBodyHit(part, player);
					}
					return hit.target;
				})
				.orElse(null);
	}

	/**
	 * Adds the targets inside the Susanoo melee sweep to the hits of an Epic
	 * Fight sword attack, using the main hand.
	 */
	public static List<Entity> augmentEpicSwordTargets(ServerPlayerEntity player,
			SusanooPilotEntity proxy, List<Entity> animatedHits) {
		// Uses the main hand, which only affects the stage-four sweep. The other stages always
		// sweep from the default socket height.
		return augmentEpicSwordTargets(player, proxy, animatedHits, Hand.MAIN_HAND);
	}

	/** Variant that sweeps from the given hand's socket at stage four. */
	public static List<Entity> augmentEpicSwordTargets(ServerPlayerEntity player,
			SusanooPilotEntity proxy, List<Entity> animatedHits, Hand engineHand) {
		// On any failed precondition the caller's hits come back unchanged, or as a new empty list
		// when they were null, so the result is never null.
		if (player == null || proxy == null || player.field_70170_p == null || player.field_70170_p.field_72995_K
				|| !player.func_70089_S() || !proxy.func_70089_S()
				|| !SusanooPilotLifecycle.isValidLink(player, proxy)
				|| proxy.isPerfectFlightActive()) {
			return animatedHits == null ? new ArrayList<>() : animatedHits;
		}
		SusanooPilotedRigProfile profile = proxy.getPilotedRigProfile();
		if (proxy.getLogicalStage() == 4) {
			SusanooMeleeSweep sweep = stageFourSweep(player, proxy, engineHand);
			// A LinkedHashSet keeps the animation's hits first, in their order, and drops sweep
			// targets that are already among them.
			LinkedHashSet<Entity> combined = new LinkedHashSet<>();
			if (animatedHits != null) combined.addAll(animatedHits);
			for (Entity target : player.field_70170_p.func_175674_a(player, sweep.queryBounds(),
					candidate -> isValidTarget(player, proxy, candidate))) {
				Optional<Vector3d> hit = sweep.intersect(target.func_174813_aQ());
				if (hit.isPresent()
						&& hasStageFourLineOfSight(player, proxy, sweep, target, hit.get()))
					combined.add(target);
			}
			return new ArrayList<>(combined);
		}
		double reach = profile.getVanillaMeleeReach();
		double halfWidth = profile.getVanillaMeleeHalfWidth();
		Vector3d facing = Vector3d.func_189986_a(0.0F, player.field_70177_z).func_72432_b();
		// Sweep starts at the proxy position raised to the hand socket height.
		Vector3d dominantSocket = proxy.func_213303_ch().func_72441_c(
				0.0D, profile.getDefaultHandSocketY(), 0.0D);
		Vector3d tip = dominantSocket.func_178787_e(facing.func_186678_a(reach));
		AxisAlignedBB query = new AxisAlignedBB(dominantSocket, tip).func_186662_g(halfWidth);
		LinkedHashSet<Entity> combined = new LinkedHashSet<>();
		if (animatedHits != null) combined.addAll(animatedHits);

		for (Entity target : player.field_70170_p.func_175674_a(player, query,
				candidate -> isValidTarget(player, proxy, candidate))) {
			Vector3d targetCenter = target.func_174813_aQ().func_189972_c();
			// Skip targets lying behind the socket.
			if (targetCenter.func_178788_d(dominantSocket).func_72430_b(facing)
					< -(double) target.func_213311_cf() * 0.5D) {
				continue;
			}
			AxisAlignedBB expanded = target.func_174813_aQ().func_186662_g(halfWidth);
			Optional<Vector3d> hit = expanded.func_216365_b(dominantSocket, tip);
			// A socket already inside the grown box counts as a hit even though the segment clip
			// finds no entry point there.
			boolean intersects = expanded.func_72318_a(dominantSocket) || hit.isPresent();
			// Check sight to the entry point, or to the center when the socket starts inside.
			Vector3d sightPoint = hit.orElse(targetCenter);
			if (intersects && hasLineOfSight(player, proxy, dominantSocket, sightPoint)) {
				combined.add(target);
			}
		}
		// Return the original list when nothing was added.
		if (animatedHits != null && combined.size() == animatedHits.size())
			return animatedHits;
		return new ArrayList<>(combined);
	}

	/** Builds the aimed stage-four sweep from the swung hand's socket. */
	static SusanooMeleeSweep stageFourSweep(ServerPlayerEntity player,
			SusanooPilotEntity proxy, Hand engineHand) {
		// Maps the swung hand to a physical socket as selectTarget does. Unlike selectTarget, the
		// socket is placed with a rotation taken from the proxy instead of the player's yaw.
		SusanooPilotedRigProfile profile = proxy.getPilotedRigProfile();
		boolean primaryUsesRightSocket =
				player.func_184591_cq() == HandSide.RIGHT;
		boolean engineUsesRightSocket = engineHand == Hand.MAIN_HAND
				? primaryUsesRightSocket : !primaryUsesRightSocket;
		Vector3d socket = defaultHandSocketOrigin(proxy.func_213303_ch(),
				proxy.field_70761_aq, engineUsesRightSocket, profile);
		// The sweep runs from the hand socket, aimed with a position and direction taken from the
		// player, and uses the profile's reach and half width.
		return SusanooMeleeSweep.aimed(socket,
				player.func_174824_e(1.0F), player.func_70040_Z(),
				profile.getVanillaMeleeReach(), profile.getVanillaMeleeHalfWidth());
	}

	/**
	 * The contact point can lie outside the target's own box, so it is clamped to the nearest
	 * point of that box. Sight is then checked from the sweep start to the contact and from the
	 * contact to the body.
	 */
	private static boolean hasStageFourLineOfSight(ServerPlayerEntity player,
			SusanooPilotEntity proxy, SusanooMeleeSweep sweep, Entity target, Vector3d hit) {
		AxisAlignedBB box = target.func_174813_aQ();
		Vector3d body = new Vector3d(
				MathHelper.func_151237_a(hit.field_72450_a, box.field_72340_a, box.field_72336_d),
				MathHelper.func_151237_a(hit.field_72448_b, box.field_72338_b, box.field_72337_e),
				MathHelper.func_151237_a(hit.field_72449_c, box.field_72339_c, box.field_72334_f));
		return hasLineOfSight(player, proxy, sweep.start, hit)
				&& hasLineOfSight(player, proxy, hit, body);
	}

	/** Player X/Z with the hand socket's Y. */
	static Vector3d groundedSweepCenterlineStart(Vector3d playerRoot, Vector3d socketOrigin) {
		// Keeps the player's horizontal position and takes only the height from the socket, so the
		// lateral segment in traceTarget is level.
		if (playerRoot == null || socketOrigin == null)
			throw new IllegalArgumentException("Grounded Susanoo sweep requires player and hand origins.");
		return new Vector3d(playerRoot.field_72450_a, socketOrigin.field_72448_b, playerRoot.field_72449_c);
	}

	/**
	 * Clips the lateral segment (hand to centerline start) and the forward segment (centerline
	 * start to end) against the target box grown by the half width, and keeps whichever contact
	 * lies nearer along the path.
	 */
	private static TargetHit traceTarget(Entity target, Vector3d handOrigin, Vector3d centerlineStart,
			Vector3d end, double halfWidth) {
		AxisAlignedBB bounds = target.func_174813_aQ().func_186662_g(halfWidth);
		// When the hand sits on the centerline, within 1e-8 squared distance, there is no lateral
		// segment, so only forward hits count. That is always the case with a proxy.
		Optional<Vector3d> lateral = handOrigin.func_72436_e(centerlineStart) <= 1.0E-8D
				? Optional.<Vector3d>empty() : bounds.func_216365_b(handOrigin, centerlineStart);
		Optional<Vector3d> forward = bounds.func_216365_b(centerlineStart, end);
		// Path distance runs from the hand to the centerline, then forward along it.
		double lateralLength = handOrigin.func_72438_d(centerlineStart);
		double lateralDistance = lateral.isPresent()
				? handOrigin.func_72438_d(lateral.get()) : Double.POSITIVE_INFINITY;
		// Example: a lateral length of 1 and a forward contact 3 blocks along give a forward
		// distance of 4. A lateral contact 0.5 from the hand gives 0.5, and that one wins.
		double forwardDistance = forward.isPresent()
				? lateralLength + centerlineStart.func_72438_d(forward.get()) : Double.POSITIVE_INFINITY;
		// Ties favour the lateral segment.
		if (lateralDistance <= forwardDistance)
			return new TargetHit(target, lateral, handOrigin, lateralDistance);
		return new TargetHit(target, forward, centerlineStart, forwardDistance);
	}

	/** World position of the rig's default hand socket for the given pose. */
	static Vector3d defaultHandSocketOrigin(Vector3d pilotPosition, float yaw,
			boolean useRightSocket, SusanooPilotedRigProfile profile) {
		// Throws for a null position or profile and for a NaN or infinite yaw, since each of these
		// would make the socket position meaningless.
		if (pilotPosition == null || !Float.isFinite(yaw) || profile == null)
			throw new IllegalArgumentException("Susanoo weapon socket origin requires a finite pose.");
		Vector3d forward = Vector3d.func_189986_a(0.0F, yaw).func_72432_b();
		// Horizontal axis perpendicular to the facing direction.
		Vector3d modelRight = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
		double x = useRightSocket ? profile.getDefaultRightHandSocketX()
				: profile.getDefaultLeftHandSocketX();
		// The socket Z is applied against the facing, so a positive Z places the hand behind the
		// pilot position.
		return pilotPosition.func_178787_e(modelRight.func_186678_a(x))
				.func_178787_e(forward.func_186678_a(-profile.getDefaultHandSocketZ()))
				.func_72441_c(0.0D, profile.getDefaultHandSocketY(), 0.0D);
	}

	/**
	 * Hand socket of the grounded rig, with its seat at the player's position,
	 * kept slightly above the player's feet.
	 */
	static Vector3d groundedHandSocketOrigin(Vector3d playerPosition, float playerYaw,
			boolean useRightSocket, SusanooPilotedRigProfile profile) {
		if (playerPosition == null || profile == null)
			throw new IllegalArgumentException("Grounded Susanoo socket origin requires a player and rig pose.");
		// The seat height is subtracted first, so the rig is placed as if its seat sat at the
		// player's position.
		Vector3d proxyOrigin = defaultHandSocketOrigin(playerPosition.func_72441_c(
				0.0D, -profile.getSeatHeight(), 0.0D),
				playerYaw, useRightSocket, profile);
		// Example: a player at y = 64 whose computed socket is at 64.3 gets a socket at 64.76,
		// which is 0.75 plus a 0.01 margin above the feet.
		double minimumY = playerPosition.field_72448_b + 0.75D + 0.01D;
		return new Vector3d(proxyOrigin.field_72450_a, Math.max(proxyOrigin.field_72448_b, minimumY),
				proxyOrigin.field_72449_c);
	}

	/** Epic Fight handles grounded melee while the player is in combat mode. */
	private static boolean epicFightOwnsGroundedCombat(ServerPlayerEntity player) {
		// Both conditions are needed: the epicfight mod must be loaded and the player must be in
		// combat mode.
		return ModList.get().isLoaded("epicfight")
				&& ShinobiBuildSystem.isCombatMode(player);
	}

	/**
	 * Runs the cheap entity checks first. The party relation check comes last, so its notification
	 * is only sent for a target that passes everything else.
	 */
	private static boolean isValidTarget(ServerPlayerEntity player,
			SusanooPilotEntity proxy, Entity surface) {
		LivingEntity target = combatTarget(surface);
		// Rejects movement-root parts, surfaces that resolve to no living target, the player, the
		// proxy and entities in the proxy's related-entity collection. It also rejects dead
		// targets, surfaces failing the two state checks, and targets the Chidori rules refuse.
		if (MultipartCombatTargets.isMovementRoot(surface)
				|| target == null || target == player || target == proxy
				|| !target.func_70089_S() || target.func_175149_v()
				|| (proxy != null && proxy.func_184182_bu().contains(target))
				|| !surface.func_70067_L()
				|| !ChidoriTechniqueSupport.isValidTarget(player, target)) {
			return false;
		}
		return !ShinobiPartyRelations.shouldBlockHostilePlayerInteractionAndNotify(
				player, target);
	}

	private static LivingEntity combatTarget(Entity surface) {
		return MultipartCombatTargets.livingTarget(surface);
	}

	/**
	 * Casts a collider-only block ray that ignores fluids, with the proxy, or the player when
	 * grounded, as the ray's entity.
	 */
	private static boolean hasLineOfSight(ServerPlayerEntity player,
			@Nullable SusanooPilotEntity proxy, Vector3d origin, Vector3d hitPosition) {
		BlockRayTraceResult block = player.field_70170_p.func_217299_a(new RayTraceContext(
				origin, hitPosition, RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, proxy == null ? player : proxy));
		// A block hit still counts as clear when it is no nearer than the target. Squared
		// distances are compared with a 1e-4 tolerance, so a block face at the contact point
		// itself does not block.
		return block.func_216346_c() == RayTraceResult.Type.MISS
				|| origin.func_72436_e(block.func_216347_e()) + 1.0E-4D
						>= origin.func_72436_e(hitPosition);
	}

	/**
	 * Gives the shared empty stack constant when no definition, no item id, no registered item, or
	 * the Items.field_190931_a item results. Otherwise it gives a fresh one-item stack.
	 */
	private static ItemStack shellBlade(SusanooWeaponDefinition virtual, Hand hand) {
		ResourceLocation itemId = virtual == null ? null : virtual.itemForHand(hand);
		Item item = itemId == null ? null : ForgeRegistries.ITEMS.getValue(itemId);
		return item == null || item == Items.field_190931_a ? ItemStack.field_190927_a : new ItemStack(item);
	}

	/**
	 * Performs the attack with the given hand. Shell weapons are swapped in
	 * only for the attack; a Yata mirror or a shielded off hand does not attack.
	 * Direct attacks made here are marked as authorized.
	 */
	private static void attackWithHand(ServerPlayerEntity player, LivingEntity target, Hand hand) {
		// The previous depth is saved and restored, so nested calls still unwind to null and do
		// not leave the thread marked as authorized.
		Integer previousDepth = AUTHORIZED_ATTACK_DEPTH.get();
		AUTHORIZED_ATTACK_DEPTH.set(previousDepth == null ? 1 : previousDepth + 1);
		try {
			SusanooWeaponDefinition virtual = SusanooWeaponEquipmentView.resolve(player);
			if (SusanooWeaponEquipmentView.usesShellWeaponsOnly(player)) {
				// In shell-only mode, the Yata mirror never attacks and the off hand does not
				// attack while the weapon has a shield. Otherwise the shell blade for the hand is
				// passed to SusanooAttackHands along with an empty stack for the attack.
				if (virtual != null && (virtual.getKind() == SusanooWeaponDefinition.Kind.YATA_MIRROR
						|| (hand == Hand.OFF_HAND && virtual.hasShield()))) return;
				SusanooAttackHands.run(player, shellBlade(virtual, hand), ItemStack.field_190927_a,
						() -> player.func_71059_n(target));
				return;
			}
			// With a virtual weapon but no shell-only mode, the same exclusions apply and the
			// player attacks with whatever it holds, for either hand.
			if (virtual != null) {
				if (virtual.getKind() == SusanooWeaponDefinition.Kind.YATA_MIRROR
						|| hand == Hand.OFF_HAND && virtual.hasShield())
					return;
				player.func_71059_n(target);
				return;
			}
			if (hand == Hand.MAIN_HAND) {
				player.func_71059_n(target);
				return;
			}
			// With no virtual weapon, an off-hand attack swaps the two hand stacks so the off-hand
			// item is the one used, then swaps back.
			ItemStack main = player.func_184586_b(Hand.MAIN_HAND);
			ItemStack off = player.func_184586_b(Hand.OFF_HAND);
			player.func_184611_a(Hand.MAIN_HAND, off);
			player.func_184611_a(Hand.OFF_HAND, main);
			try {
				player.func_71059_n(target);
			} finally {
				// The stacks are read back from the slots after the attack, and the finally block
				// restores them even if the attack throws.
				ItemStack usedOffhand = player.func_184586_b(Hand.MAIN_HAND);
				ItemStack originalMain = player.func_184586_b(Hand.OFF_HAND);
				player.func_184611_a(Hand.MAIN_HAND, originalMain);
				player.func_184611_a(Hand.OFF_HAND, usedOffhand);
			}
		} finally {
			if (previousDepth == null) AUTHORIZED_ATTACK_DEPTH.remove();
			else AUTHORIZED_ATTACK_DEPTH.set(previousDepth);
		}
	}

	/**
	 * Runs at highest priority so the cancellation comes before other listeners handle the attack.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onDirectPlayerAttack(AttackEntityEvent event) {
		// Attacks made inside attackWithHand pass untouched. So do attacks by players that are not
		// server players.
		if (!(event.getPlayer() instanceof ServerPlayerEntity)
				|| AUTHORIZED_ATTACK_DEPTH.get() != null) return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		SusanooPilotEntity proxy = SusanooPilotLifecycle.findLinkedProxy(player);
		// Any valid proxy link cancels direct melee, whatever the proxy's stage or flight state.
		if (proxy != null && SusanooPilotLifecycle.isValidLink(player, proxy)) {
			event.setCanceled(true);
			return;
		}
		// A grounded stage-three rig cancels direct melee, except while Epic Fight owns grounded
		// combat.
		if (!epicFightOwnsGroundedCombat(player)
				&& SusanooGroundedStageThreeCombat.isActive(player))
			event.setCanceled(true);
	}

	/**
	 * Accepts a sequence only if it is greater than the last one. The exception is that after a
	 * value above 999,998,976, a sequence below 1,024 is also accepted. Example: after
	 * 999,999,500, a 3 passes; after 5, a 5 or a 4 fails.
	 */
	private static boolean acceptRequest(ServerPlayerEntity player, int sequence) {
		UUID id = player.func_110124_au();
		Integer previous = LAST_SEQUENCES.get(id);
		if (previous != null && (sequence <= previous
				&& (previous <= 999_998_976 || sequence >= 1_024))) return false;
		long now = player.field_70170_p.func_82737_E();
		Long previousTick = LAST_REQUEST_TICKS.get(id);
		// Only one request per player is accepted in each world tick. A rejected request does not
		// update either map.
		if (previousTick != null && previousTick == now) return false;
		LAST_SEQUENCES.put(id, sequence);
		LAST_REQUEST_TICKS.put(id, now);
		return true;
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Clearing both maps lets a returning player start again from any sequence.
		UUID id = event.getPlayer().func_110124_au();
		LAST_SEQUENCES.remove(id);
		LAST_REQUEST_TICKS.remove(id);
	}

	/**
	 * Client request for one basic attack: a sequence number and the swung hand.
	 */
	public static final class AttackRequest {
		private final int sequence;
		private final Hand hand;

		public AttackRequest(int sequence, Hand hand) {
			// Accepts sequences from 1 through MAX_SEQUENCE. Because decode builds through this
			// constructor, an out-of-range value from the wire throws while decoding.
			if (sequence <= 0 || sequence > MAX_SEQUENCE || hand == null)
				throw new IllegalArgumentException("Invalid Susanoo basic attack request.");
			this.sequence = sequence;
			this.hand = hand;
		}

		public static void encode(AttackRequest message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Susanoo basic attack request");
			// The sequence is written first, then one boolean that is true only for the off hand.
			// decode reads them in the same order.
			buffer.func_150787_b(message.sequence);
			buffer.writeBoolean(message.hand == Hand.OFF_HAND);
		}

		public static AttackRequest decode(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Susanoo basic attack request");
			AttackRequest message = new AttackRequest(buffer.func_150792_a(),
					buffer.readBoolean() ? Hand.OFF_HAND : Hand.MAIN_HAND);
			// Any bytes left after the two fields make decoding fail.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Susanoo basic attack request");
			return message;
		}

		public static void handle(AttackRequest message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Susanoo basic attack request");
			NetworkEvent.Context context = contextSupplier.get();
			// The sender is read on the network thread, but the replay check and the attack run
			// later as queued work.
			ServerPlayerEntity sender = context.getSender();
			context.enqueueWork(() -> {
				if (sender != null && acceptRequest(sender, message.sequence)) {
					tryBasicAttack(sender, message.hand);
				}
			});
			// The packet is marked handled even when the queued work later rejects it.
			context.setPacketHandled(true);
		}
	}

	/**
	 * A candidate hit surface, its contact point, the ray origin used for the
	 * line-of-sight check, and the distance used to rank candidates.
	 */
	private static final class TargetHit {
		/**
		 * The surface is the entity that was hit, which may be a body part. The target is the
		 * living entity that surface resolves to through combatTarget.
		 */
		private final Entity surface;
		private final LivingEntity target;
		/**
		 * Empty when the surface was not hit. Callers filter out such candidates before reading
		 * the value.
		 */
		private final Optional<Vector3d> position;
		private final Vector3d rayOrigin;
		/**
		 * Start of the segment that produced the contact. It is used as the origin of the second
		 * line-of-sight ray.
		 */
		private final double pathDistance;

		private TargetHit(Entity surface, Optional<Vector3d> position, Vector3d rayOrigin,
				double pathDistance) {
			this.surface = surface;
			this.target = combatTarget(surface);
			this.position = position;
			this.rayOrigin = rayOrigin;
			this.pathDistance = pathDistance;
		}
	}
}
