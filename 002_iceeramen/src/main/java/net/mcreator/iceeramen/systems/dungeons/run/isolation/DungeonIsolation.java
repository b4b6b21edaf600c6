package net.mcreator.iceeramen.systems.dungeons.run.isolation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.dungeons.DungeonBuilder;
import net.mcreator.iceeramen.systems.dungeons.DungeonDefinition;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonInstanceTags;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonRunService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.TameableEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.network.play.server.SAnimateBlockBreakPacket;
import net.minecraft.network.play.server.SChangeBlockPacket;
import net.minecraft.network.play.server.SPlaySoundEventPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * The isolation engine: classifies observable world events by the dungeon instance that caused
 * them and delivers them only to players who may see that instance.
 *
 * <p>The regions of occupied dungeons are recomputed once per server tick from the online players'
 * instance tags and cached in an {@link ActiveRegions} box set, which every positional gate in this
 * class consults. {@link #onTagChanged} invalidates memoised per-entity answers within a tick. The
 * driver is {@link #onTickStart}.
 */
public final class DungeonIsolation {
	/** Search radius for the nearest-tagged-entity fallback. */
	public static final double FALLBACK_RADIUS = 8.0;

	/**
	 * Shared by every emitAs call: each close pops the stack once, so every Scope returned by
	 * emitAs must be closed exactly once.
	 */
	private static final ActiveRegions REGIONS = new ActiveRegions();
	private static final EmitStack STACK = new EmitStack();
	private static final Scope POP = new Scope(true);

	private static boolean active;
	// Bumped whenever isolation state that can change resolved instances changes; never 0.
	private static int generation = 1;
	@Nullable
	private static ServerWorld activeWorld;
	@Nullable
	private static RegistryKey<World> activeDimension;
	@Nullable
	private static Thread serverThread;

	@Nullable
	private static String packetInstance;
	@Nullable
	private static String particleFilter;
	@Nullable
	private static String explosionFilter;

	/** Reused scratch buffers for {@link #refresh} — grown once, cleared per call, alloc-free in steady state. */
	private static ServerPlayerEntity[] members = new ServerPlayerEntity[8];
	private static String[] memberIds = new String[8];
	private static int memberCount;
	/**
	 * Reused definitions snapshot + the registry size it was last captured at, so {@link #refresh}
	 * only copies the registry when its contents changed.
	 */
	private static DungeonDefinition[] definitions = new DungeonDefinition[0];
	/**
	 * No map has size -1, so the first snapshot always copies.
	 */
	private static int definitionsSeen = -1;

	/** Memo of the last nearest-tagged lookup, keyed by world tick and block position. */
	private static long fallbackTick = Long.MIN_VALUE;
	private static long fallbackKey;
	@Nullable
	private static String fallbackResult;

	private DungeonIsolation() {
	}

	public static boolean isActive() {
		return active;
	}

	/** Whether the caller is the server thread recorded by {@link #onTickStart}. */
	public static boolean onServerThread() {
		return Thread.currentThread() == serverThread;
	}

	/**
	 * Recompute the active regions from the overworld players' instance tags: every tagged player
	 * standing inside a dungeon definition's bounds adds that box and becomes a member. A
	 * {@code null} server deactivates isolation.
	 */
	public static void refresh(@Nullable MinecraftServer server) {
		// A non-null server for which func_213162_bc() is false leaves the regions, members and
		// active flag untouched.
		if (server != null && !server.func_213162_bc()) {
			return;
		}
		// Regions and members are rebuilt below, so memoised instances must not outlive them.
		bumpGeneration();
		REGIONS.clear();
		// Drops player references left in the reused array, so it holds only this refresh's
		// members.
		Arrays.fill(members, 0, memberCount, null);
		memberCount = 0;

		ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
		if (overworld == null || !snapshotDefinitions()) {
			deactivate();
			return;
		}
		// Only tagged players define regions, so iterate the player list instead of all entities.
		List<ServerPlayerEntity> players = server.func_184103_al().func_181057_v();
		for (int i = 0; i < players.size(); i++) {
			ServerPlayerEntity player = players.get(i);
			// Regions come only from the overworld, so players in other worlds neither add boxes
			// nor become members.
			if (player.field_70170_p != overworld) {
				continue;
			}
			String id = DungeonInstanceTags.ownTag(player);
			if (id == null) {
				continue;
			}
			// The first definition whose bounds contain the player wins, so a player adds at most
			// one box and one member entry.
			for (DungeonDefinition def : definitions) {
				AxisAlignedBB b = def.bounds;
				if (b.func_197744_e(player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_())) {
					// add() ignores a box it already holds, so many players in one dungeon add it
					// only once.
					REGIONS.add(b.field_72340_a, b.field_72338_b, b.field_72339_c, b.field_72336_d, b.field_72337_e, b.field_72334_f);
					addMember(player, id);
					break;
				}
			}
		}
		// Tagged players outside every definition leave no region, and isolation switches off.
		if (REGIONS.isEmpty()) {
			deactivate();
			return;
		}
		activeWorld = overworld;
		activeDimension = overworld.func_234923_W_();
		active = true;
	}

	public static void shutdown() {
		STACK.reset();
		packetInstance = null;
		particleFilter = null;
		explosionFilter = null;
		// A null server clears regions and members and deactivates.
		refresh(null);
		serverThread = null;
		// Forces a full re-copy on the next snapshot.
		definitionsSeen = -1;
		definitions = new DungeonDefinition[0];
	}

	/** Server-tick driver: resets the per-tick context and recomputes the regions; deactivates when no instances are open. */
	public static void onTickStart(MinecraftServer server) {
		// Recorded every tick; until the first tick and after shutdown, onServerThread() is false
		// and every server-thread gate passes through.
		serverThread = Thread.currentThread();
		// Bumped every tick, so a memoised instance lasts at most one tick even without tag
		// changes.
		bumpGeneration();
		if (!DungeonRunService.hasOpenInstances()) {
			// No open instances: just drop the stale context and deactivate.
			if (active) {
				STACK.reset();
				packetInstance = null;
				particleFilter = null;
				explosionFilter = null;
				refresh(null);
			}
			return;
		}
		// Drops pushes and packet contexts left unbalanced from the previous tick before regions
		// are rebuilt.
		STACK.reset();
		packetInstance = null;
		particleFilter = null;
		explosionFilter = null;
		refresh(server);
	}

	/** Ownership is tag-driven, so a tag change invalidates the memoised resolved instances. */
	public static void onTagChanged() {
		bumpGeneration();
	}

	private static void bumpGeneration() {
		// Skips 0 on wrap so the counter keeps the never-0 rule.
		if (++generation == 0) {
			generation = 1;
		}
	}

	private static void deactivate() {
		active = false;
		activeWorld = null;
		activeDimension = null;
	}

	/**
	 * Refresh the reused definitions snapshot from the registry. Returns whether any definition is
	 * registered. Re-copies only when the size or any entry (by identity) differs from the snapshot.
	 */
	private static boolean snapshotDefinitions() {
		Map<String, DungeonDefinition> defs = DungeonBuilder.definitions();
		boolean same = defs.size() == definitionsSeen;
		if (same) {
			int i = 0;
			for (DungeonDefinition def : defs.values()) {
				// Compared by identity in iteration order, so a reordered but otherwise equal
				// registry also triggers a re-copy.
				if (i >= definitions.length || definitions[i++] != def) {
					same = false;
					break;
				}
			}
		}
		if (!same) {
			// Only here is a new array allocated; an unchanged registry reuses the snapshot.
			definitions = defs.values().toArray(new DungeonDefinition[0]);
			definitionsSeen = defs.size();
		}
		return definitions.length > 0;
	}

	private static void addMember(ServerPlayerEntity player, String id) {
		// Both arrays grow together so members[i] and memberIds[i] stay paired.
		if (memberCount == members.length) {
			members = Arrays.copyOf(members, memberCount * 2);
			memberIds = Arrays.copyOf(memberIds, memberCount * 2);
		}
		members[memberCount] = player;
		memberIds[memberCount] = id;
		memberCount++;
	}

	/** Whether the entity is in the active world and inside one of the cached regions. */
	public static boolean inActiveBounds(@Nullable Entity entity) {
		return active && entity != null && entity.field_70170_p == activeWorld
				&& REGIONS.contains(entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_());
	}

	/** Position form of {@link #inActiveBounds(Entity)}. */
	public static boolean inActiveBounds(@Nullable World world, double x, double y, double z) {
		return active && world != null && world == activeWorld && REGIONS.contains(x, y, z);
	}

	/**
	 * The instance an entity belongs to: its own tag first; players have no other source; anything
	 * else resolves through its owner chain and then the tag service's full lookup. On the server
	 * thread the answer is memoised on the entity, invalidated by the generation counter.
	 */
	@Nullable
	public static String instanceOf(@Nullable Entity entity) {
		if (entity == null) {
			return null;
		}
		String own = DungeonInstanceTags.ownTag(entity);
		// A player's own tag is final: a null tag gives null without owner or lookup fallback.
		if (own != null || entity instanceof PlayerEntity) {
			return own;
		}
		// The memo is only read and written on the server thread.
		if (entity instanceof InstanceTagHolder && onServerThread()) {
			InstanceTagHolder holder = (InstanceTagHolder) entity;
			// The stamp is read before resolving, so a bump during resolution leaves the stored
			// answer stale instead of marking it current.
			int stamp = generation;
			if (holder.iceeramen$resolvedStamp() == stamp) {
				return holder.iceeramen$resolvedInstance();
			}
			String resolved = resolveOwnerInstance(entity);
			// Null answers are memoised too.
			holder.iceeramen$setResolvedInstance(stamp, resolved);
			return resolved;
		}
		return resolveOwnerInstance(entity);
	}

	/** Uncached resolution: the owner chain first, then the full lookup. */
	@Nullable
	static String resolveOwnerInstance(Entity entity) {
		String direct = directOwnerInstance(entity);
		return direct != null ? direct : responsibleInstance(entity);
	}

	/** Ownership only: the first own tag along up to four owner links. */
	@Nullable
	static String directOwnerInstance(Entity entity) {
		Entity owner = directOwner(entity);
		// Checks at most four owners and stops at null or at an entity that owns itself; the depth
		// cap also ends longer ownership cycles.
		for (int depth = 0; owner != null && owner != entity && depth < 4; owner = directOwner(owner), depth++) {
			String tag = DungeonInstanceTags.ownTag(owner);
			if (tag != null) {
				return tag;
			}
		}
		return null;
	}

	/** The tag service's full lookup; a failing lookup counts as no instance. */
	@Nullable
	static String responsibleInstance(Entity entity) {
		try {
			return DungeonInstanceTags.instanceOf(entity);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/** A projectile's shooter or a tamed animal's owner. */
	@Nullable
	private static Entity directOwner(Entity entity) {
		if (entity instanceof ProjectileEntity) {
			return ((ProjectileEntity) entity).func_234616_v_();
		}
		if (entity instanceof TameableEntity) {
			return ((TameableEntity) entity).func_70902_q();
		}
		return null;
	}

	/** Push the execution context of an entity tick. Does nothing while isolation is inactive. */
	public static void enterEntity(Entity entity) {
		if (!active) {
			return;
		}
		STACK.push(contextOf(entity));
	}

	public static void exitEntity() {
		if (!active) {
			return;
		}
		STACK.pop();
	}

	/**
	 * The context an entity's tick runs in: a player's own tag; for an entity inside the regions its
	 * instance, or ambient if it has none; otherwise null.
	 */
	@Nullable
	private static String contextOf(Entity entity) {
		if (entity instanceof PlayerEntity) {
			return DungeonInstanceTags.ownTag(entity);
		}
		if (entity.field_70170_p != activeWorld
				|| !REGIONS.contains(entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_())) {
			return null;
		}
		String id = instanceOf(entity);
		// An in-region untagged entity pushes the AMBIENT marker rather than null, which makes
		// event classification stop at "no owner" instead of falling back to actor or nearest-tag
		// lookup.
		return id == null ? EmitStack.AMBIENT : id;
	}

	/** Set the packet context from the sending player's own tag. */
	public static void beginPacket(@Nullable ServerPlayerEntity player) {
		if (!active || player == null) {
			return;
		}
		// Packets handled off the server thread get no context.
		if (!onServerThread()) {
			return;
		}
		packetInstance = DungeonInstanceTags.ownTag(player);
	}

	public static void endPacket() {
		if (packetInstance == null || !onServerThread()) {
			return;
		}
		packetInstance = null;
	}

	/**
	 * Run {@code work} with the packet context bound to {@code sender}'s instance when it runs on the
	 * server thread. Sender-less or inactive → passthrough. The context reads the active state at run
	 * time, so work that runs after a deactivation gets no instance.
	 */
	public static Runnable wrapPacketWork(@Nullable ServerPlayerEntity sender, Runnable work) {
		if (!active || sender == null || work == null) {
			return work;
		}
		return () -> {
			// Work that ends up off the server thread runs without a context.
			if (!onServerThread()) {
				work.run();
				return;
			}
			// The previous context is restored even if work throws, so nested wrapped work stays
			// balanced.
			String previous = packetInstance;
			// active is re-read here because the lambda may run after a later tick deactivated
			// isolation.
			packetInstance = active ? DungeonInstanceTags.ownTag(sender) : null;
			try {
				work.run();
			} finally {
				packetInstance = previous;
			}
		};
	}

	/** Scope an emit to an explicit dungeon instance id (null/empty → ambient). */
	public static Scope emitAs(@Nullable String instanceId) {
		if (!onServerThread()) {
			// NOOP's close pops nothing, so try-with-resources off the server thread leaves the
			// stack alone.
			return Scope.NOOP;
		}
		// Null or empty ids both push AMBIENT, which classifies events as unowned without further
		// lookup.
		STACK.push(instanceId == null || instanceId.isEmpty() ? EmitStack.AMBIENT : instanceId);
		return POP;
	}

	/** Scope an emit to an entity's responsible instance. */
	public static Scope emitAs(@Nullable Entity entity) {
		if (!onServerThread()) {
			return Scope.NOOP;
		}
		// An entity with no resolvable instance pushes AMBIENT.
		return emitAs(instanceOf(entity));
	}

	/**
	 * The explicit emit context: the stack top (null when it is the {@code AMBIENT} marker), or the
	 * packet context when the stack is empty.
	 */
	@Nullable
	private static String explicitContext() {
		String top = STACK.top();
		if (top != null) {
			// Compared by reference: only the AMBIENT constant itself counts as the marker.
			return top == EmitStack.AMBIENT ? null : top;
		}
		return packetInstance;
	}

	/** Like {@link #explicitContext()}, but keeps the {@code AMBIENT} marker. */
	@Nullable
	private static String rawContext() {
		String top = STACK.top();
		return top != null ? top : packetInstance;
	}

	/**
	 * Classify a world event at a coordinate inside the active regions on the server thread: the
	 * owning instance, or {@code null} when no instance owns it.
	 */
	@Nullable
	public static String sourceAt(@Nullable World world, @Nullable Entity actor, double x, double y, double z) {
		if (!active || world == null || world != activeWorld || !onServerThread()
				|| !REGIONS.contains(x, y, z)) {
			return null;
		}
		return resolveSource(actor, x, y, z);
	}

	/** Dimension-keyed form of {@link #sourceAt(World, Entity, double, double, double)}. */
	@Nullable
	public static String sourceAt(@Nullable RegistryKey<World> dimension, @Nullable Entity actor, double x, double y, double z) {
		// Dimension keys are compared by reference.
		if (!active || dimension != activeDimension || !onServerThread()
				|| !REGIONS.contains(x, y, z)) {
			return null;
		}
		return resolveSource(actor, x, y, z);
	}

	/** Explicit context first, then the actor's instance, then the nearest tagged entity. */
	@Nullable
	private static String resolveSource(@Nullable Entity actor, double x, double y, double z) {
		String context = rawContext();
		// Any explicit context, including AMBIENT, beats the actor and the nearest-tag lookup.
		if (context != null) {
			return context == EmitStack.AMBIENT ? null : context;
		}
		if (actor != null) {
			String id = instanceOf(actor);
			if (id != null) {
				return id;
			}
		}
		return nearestTagged(x, y, z);
	}

	/**
	 * Own tag of the nearest entity carrying one within {@link #FALLBACK_RADIUS} of (x, y, z), or
	 * null if none.
	 */
	@Nullable
	private static String nearestTagged(double x, double y, double z) {
		ServerWorld world = activeWorld;
		if (world == null) {
			return null;
		}
		// Memoised per world tick and block position.
		long tick = world.func_82737_E();
		// A single memo entry: alternating between two block positions in one tick recomputes
		// every time.
		long key = BlockPos.func_218276_a(MathHelper.func_76128_c(x), MathHelper.func_76128_c(y), MathHelper.func_76128_c(z));
		if (tick == fallbackTick && key == fallbackKey) {
			return fallbackResult;
		}
		double r = FALLBACK_RADIUS;
		// The query box is a 16-block cube; the distance check below narrows it to a sphere of
		// radius 8.
		List<Entity> near = world.func_175647_a(Entity.class,
				new AxisAlignedBB(x - r, y - r, z - r, x + r, y + r, z + r),
				DungeonIsolation::hasOwnTag);
		String best = null;
		// Starts at r² = 64, so an entity in a cube corner farther than 8 blocks never qualifies;
		// one at exactly 8 does.
		double bestDistance = r * r;
		for (int i = 0; i < near.size(); i++) {
			Entity entity = near.get(i);
			double distance = entity.func_70092_e(x, y, z);
			// With <=, a later entity at equal distance replaces the earlier one.
			if (distance <= bestDistance) {
				bestDistance = distance;
				best = DungeonInstanceTags.ownTag(entity);
			}
		}
		fallbackTick = tick;
		fallbackKey = key;
		// A null result is memoised too, so an empty search is not repeated for the same block in
		// the same tick.
		fallbackResult = best;
		return best;
	}

	/** Filter for the nearby-entity search. */
	private static boolean hasOwnTag(Entity entity) {
		return DungeonInstanceTags.ownTag(entity) != null;
	}

	// ------------------------------------------------------------------------------------------
	// Delivery predicates.
	// ------------------------------------------------------------------------------------------

	/** Whether {@code player}'s instance may see an event owned by {@code source}. */
	public static boolean receives(ServerPlayerEntity player, @Nullable String source) {
		return IsolationRules.visible(DungeonInstanceTags.ownTag(player), source);
	}

	/**
	 * Whether {@code viewer} may receive a packet about the world event at (x, y, z). Unowned events
	 * and an inactive system always pass.
	 */
	public static boolean canReceive(@Nullable ServerPlayerEntity viewer, double x, double y, double z) {
		if (!active || viewer == null) {
			return true;
		}
		// A viewer in another world gets a null source and always receives.
		String source = sourceAt(viewer.field_70170_p, null, x, y, z);
		return source == null || receives(viewer, source);
	}

	/** {@link #canReceive(ServerPlayerEntity, double, double, double)} with an explicit actor. */
	public static boolean canReceive(@Nullable ServerPlayerEntity viewer, @Nullable Entity source, double x, double y, double z) {
		if (!active || viewer == null) {
			return true;
		}
		String id = sourceAt(viewer.field_70170_p, source, x, y, z);
		return id == null || receives(viewer, id);
	}

	/** {@link #canReceive(ServerPlayerEntity, double, double, double)} for a {@link Vector3d} position. */
	public static boolean canReceive(@Nullable ServerPlayerEntity viewer, @Nullable Vector3d at) {
		return !active || viewer == null || at == null || canReceive(viewer, at.field_72450_a, at.field_72448_b, at.field_72449_c);
	}

	/**
	 * Whether a particle at (x, y, z) is hidden from {@code player}: by the current particle filter
	 * if one is set, otherwise by positional classification. Inactive system → visible.
	 */
	public static boolean blocksParticleAt(ServerPlayerEntity player, double x, double y, double z) {
		if (!active || !onServerThread()) {
			return false;
		}
		String filter = particleFilter;
		// A filter set by beginParticles overrides the particle's own position.
		return filter != null ? !receives(player, filter) : !canReceive(player, x, y, z);
	}

	/**
	 * Sends a world sound event only to players who may see its source. Returns false when the event
	 * is not owned by an instance, leaving the normal broadcast to the caller.
	 */
	public static boolean redirectBroadcastSound(ServerWorld world, int soundId, BlockPos pos, int data) {
		if (!active || world == null || world.func_73046_m() == null) {
			return false;
		}
		// The block centre is classified, so a block on a region's max face falls outside the
		// half-open box.
		String source = sourceAt(world, null, pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5);
		if (source == null) {
			return false;
		}
		SPlaySoundEventPacket packet = new SPlaySoundEventPacket(soundId, pos, data, true);
		// Every online player is considered regardless of world or distance; only the instance
		// rule filters.
		List<ServerPlayerEntity> players = world.func_73046_m().func_184103_al().func_181057_v();
		for (int i = 0; i < players.size(); i++) {
			ServerPlayerEntity player = players.get(i);
			if (receives(player, source)) {
				player.field_71135_a.func_147359_a(packet);
			}
		}
		return true;
	}

	/** Sends block-break progress only to nearby players who may see its source. */
	public static boolean redirectBlockBreakProgress(ServerWorld world, int breakerId, BlockPos pos, int progress) {
		if (!active || world == null || world != activeWorld || world.func_73046_m() == null) {
			return false;
		}
		double x = pos.func_177958_n() + 0.5;
		double y = pos.func_177956_o() + 0.5;
		double z = pos.func_177952_p() + 0.5;
		if (!onServerThread() || !REGIONS.contains(x, y, z)) {
			return false;
		}
		// The breaker is looked up by id; an unknown id leaves a null actor and classification
		// falls back to the nearest tag.
		String source = resolveSource(world.func_73045_a(breakerId), x, y, z);
		if (source == null) {
			return false;
		}
		SAnimateBlockBreakPacket packet = null;
		List<ServerPlayerEntity> players = world.func_73046_m().func_184103_al().func_181057_v();
		for (int i = 0; i < players.size(); i++) {
			ServerPlayerEntity player = players.get(i);
			// The breaker is skipped, as in the vanilla broadcast.
			if (player == null || player.field_70170_p != world || player.func_145782_y() == breakerId) {
				continue;
			}
			// Same 32-block range as the vanilla broadcast.
			double dx = pos.func_177958_n() - player.func_226277_ct_();
			double dy = pos.func_177956_o() - player.func_226278_cu_();
			double dz = pos.func_177952_p() - player.func_226281_cx_();
			if (dx * dx + dy * dy + dz * dz >= 1024.0D || !receives(player, source)) {
				continue;
			}
			// Built lazily, only once a player qualifies.
			if (packet == null) {
				packet = new SAnimateBlockBreakPacket(breakerId, pos, progress);
			}
			player.field_71135_a.func_147359_a(packet);
		}
		// True even when nobody qualified, so the caller must not broadcast as well.
		return true;
	}

	/**
	 * Whether a boss bar update under the current context is withheld from {@code player}: only when
	 * there is an explicit context, the player is inside the active regions, and may not see it.
	 */
	public static boolean blocksBossBarViewer(@Nullable ServerPlayerEntity player) {
		if (!active || player == null || !onServerThread()) {
			return false;
		}
		String context = explicitContext();
		return context != null && inActiveBounds(player) && !receives(player, context);
	}

	/**
	 * Filters an in-region velocity change: a target belonging to a different instance than the
	 * current context keeps its current motion.
	 */
	public static Vector3d filterMotion(Entity target, Vector3d motion) {
		if (!active || !onServerThread()) {
			return motion;
		}
		String context = explicitContext();
		if (context == null || !inActiveBounds(target)) {
			return motion;
		}
		String subject = instanceOf(target);
		// An untagged target is still moved; only a target from a different instance keeps its
		// motion.
		return subject == null || context.equals(subject) ? motion : target.func_213322_ci();
	}

	// ------------------------------------------------------------------------------------------
	// Particle gating.
	// ------------------------------------------------------------------------------------------

	/**
	 * Classifies a particle emission at (x, y, z); the caller should clear it with
	 * {@link #endParticles()} in a {@code finally}.
	 */
	public static void beginParticles(ServerWorld world, double x, double y, double z) {
		if (!active) {
			return;
		}
		// Off the server thread sourceAt returns null, so no filter is set.
		particleFilter = sourceAt(world, null, x, y, z);
	}

	public static void endParticles() {
		if (particleFilter == null || !onServerThread()) {
			return;
		}
		particleFilter = null;
	}

	/** Whether {@code player} must not receive the particle packet for the emission in progress. */
	public static boolean blocksParticle(ServerPlayerEntity player) {
		String filter = particleFilter;
		if (filter == null || !onServerThread()) {
			return false;
		}
		return !receives(player, filter);
	}

	// ------------------------------------------------------------------------------------------
	// Explosion gating.
	// ------------------------------------------------------------------------------------------

	/**
	 * Classifies the explosion packet loop that follows: the exploder's instance when it is inside
	 * the active regions, otherwise the positional classification.
	 */
	public static void beginExplosion(ServerWorld world, @Nullable Entity exploder, double x, double y, double z) {
		if (!active) {
			return;
		}
		String source = null;
		// The region test uses the explosion's coordinates, not the exploder's position.
		if (exploder != null && inActiveBounds(world, x, y, z)
				&& onServerThread()) {
			source = instanceOf(exploder);
		}
		// An exploder with no instance falls back to positional classification.
		explosionFilter = source != null ? source : sourceAt(world, null, x, y, z);
	}

	public static void endExplosion() {
		if (explosionFilter == null || !onServerThread()) {
			return;
		}
		explosionFilter = null;
	}

	/** Whether {@code player} must be omitted from the explosion packet loop in progress. */
	public static boolean blocksExplosionPacket(ServerPlayerEntity player) {
		String filter = explosionFilter;
		return filter != null && onServerThread() && !receives(player, filter);
	}

	// ------------------------------------------------------------------------------------------
	// Block-change redirection.
	// ------------------------------------------------------------------------------------------

	/**
	 * Whether an in-region block change under an explicit context was redirected to the members of
	 * that instance only; false leaves the normal broadcast to the caller.
	 */
	public static boolean redirectBlockChange(ServerWorld world, BlockPos pos) {
		if (!active || world != activeWorld || !onServerThread()) {
			return false;
		}
		String source = explicitContext();
		if (source == null
				|| !REGIONS.contains(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5)) {
			return false;
		}
		// Cached members can be stale within a tick, so re-check each one before sending.
		SChangeBlockPacket packet = new SChangeBlockPacket(world, pos);
		for (int i = 0; i < memberCount; i++) {
			ServerPlayerEntity member = members[i];
			// Members can have changed world since the refresh, and those for which
			// func_193105_t() is true are skipped.
			if (source.equals(memberIds[i]) && member.field_70170_p == world && !member.func_193105_t()) {
				member.field_71135_a.func_147359_a(packet);
			}
		}
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// Entity tracking / interaction.
	// ------------------------------------------------------------------------------------------

	/** Whether {@code viewer} may track {@code entity}; only entities inside the active regions are filtered. */
	public static boolean canTrack(@Nullable ServerPlayerEntity viewer, @Nullable Entity entity) {
		// A viewer can always track itself.
		if (!active || viewer == null || entity == null || entity == viewer) {
			return true;
		}
		if (entity.field_70170_p != activeWorld
				|| !REGIONS.contains(entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_())) {
			return true;
		}
		return IsolationRules.visible(DungeonInstanceTags.ownTag(viewer), instanceOf(entity));
	}

	/**
	 * Whether {@code first} and {@code second} may interact. Pairs where neither is inside the active
	 * regions always pass; otherwise the instance rule decides.
	 */
	public static boolean canInteract(@Nullable Entity first, @Nullable Entity second) {
		if (!active || first == null || second == null || first == second) {
			return true;
		}
		if (!onServerThread()) {
			return true;
		}
		if (first.field_70170_p != activeWorld || second.field_70170_p != activeWorld) {
			return true;
		}
		// One entity inside the regions is enough for the instance rule to apply.
		if (!REGIONS.contains(first.func_226277_ct_(), first.func_226278_cu_(), first.func_226281_cx_())
				&& !REGIONS.contains(second.func_226277_ct_(), second.func_226278_cu_(), second.func_226281_cx_())) {
			return true;
		}
		return IsolationRules.canInteract(instanceOf(first), instanceOf(second));
	}

	/** Whether the current emission context may affect an in-region {@code target}. */
	public static boolean contextMayAffect(@Nullable Entity target) {
		if (!active || target == null
				|| !onServerThread() || !inActiveBounds(target)) {
			return true;
		}
		// With no explicit context, canInteract receives null as the first instance.
		return IsolationRules.canInteract(explicitContext(), instanceOf(target));
	}

	/**
	 * The current emission context (the instance id, or null for ambient). Server-thread only;
	 * off-thread or inactive → null.
	 */
	@Nullable
	public static String currentContext() {
		return active && onServerThread() ? explicitContext() : null;
	}

	/** Closeable emit-context scope; the static instances make the disabled path allocation-free. */
	public static final class Scope implements AutoCloseable {
		static final Scope NOOP = new Scope(false);

		private final boolean pops;

		private Scope(boolean pops) {
			this.pops = pops;
		}

		@Override
		public void close() {
			if (pops) {
				STACK.pop();
			}
		}
	}
}
