/*
 * Runs the Ink Flush jutsu and keeps a per-world spatial index of live ink casts, so other systems
 * can ask two things: whether an incoming area effect is soaked up by hostile ink, and whether a
 * living target stands on ink laid by an ally. cast() runs every gate, spawns and configures the
 * ink entity, spends chakra, and only then records the cast and sets the cooldown. The entity
 * keeps its tile membership current through updateIndex and leaves through unregister. Absorption
 * queries narrow first to chunk-sized tiles and then to unexpired cells, and they remember
 * consumed effect ids so one effect is absorbed once. Forge handlers end casts when the owner
 * leaves or changes dimension, drop a world's index on unload, invalidate ink columns when blocks
 * change, and clear area effects from protected entities every tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SaiInkFlushSystem {
	/**
	 * Used for the cast-context check, copy authority, the lockout check and the exemption list,
	 * so it must match the id the progression system registers.
	 */
	public static final String REQUIREMENT_ID = "sai_ink_flush";
	public static final String UNLOCK_ID = "iceeramen:ink_flush_unlock";
	public static final String SELECTED_MOVE = "Ink Flush";
	public static final double CHAKRA_COST = 180.0;
	public static final int COOLDOWN_TICKS = 1800;
	public static final int POUR_TICKS = 160;

	/**
	 * Weak keys let a world's index be collected once the world is gone; onUnload also removes it
	 * explicitly.
	 */
	private static final Map<ServerWorld, Index> WORLDS = new WeakHashMap<ServerWorld, Index>();

	private SaiInkFlushSystem() {
	}

	/**
	 * Every gate runs before anything is spawned, and chakra is spent only after the entity is in
	 * the world. If spending fails, the spawned ink is removed, so a failed cast leaves neither an
	 * orphan entity nor lost chakra.
	 */
	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, SELECTED_MOVE, REQUIREMENT_ID);
		ServerPlayerEntity owner = cast.getPlayer();
		if (!authorized(owner) || CombatControlStatusSystem.isJutsuSilenced(owner)
				|| JutsuCombatService.blocksJutsuForLiveExclusiveLockout(owner, REQUIREMENT_ID)
				|| !JutsuCombatService.hasMoveChakra(owner, CHAKRA_COST, "Ink Flush affordability")) {
			return false;
		}
		// The cast is safe because authorized() already required a ServerWorld.
		ServerWorld world = (ServerWorld) owner.field_70170_p;
		// An owner may have only one cast that is still pouring; older casts that have stopped
		// pouring do not block a new one.
		for (SaiInkFlushEntity active : index(world).casts.values()) {
			if (!active.field_70128_L && active.isPouring() && owner.func_110124_au().equals(active.getJutsuOwnerUuid()))
				return false;
		}
		SaiInkFlushEntity ink = new SaiInkFlushEntity(SaiJutsuEntities.INK_FLUSH, world);
		ink.configure(owner);
		// The world may refuse the entity, or it may already be marked removed after configure;
		// either way it is removed and the cast fails before chakra is spent.
		if (!world.func_217376_c(ink) || ink.field_70128_L) {
			ink.func_70106_y();
			return false;
		}
		if (!cast.spendChakra(CHAKRA_COST)) {
			ink.func_70106_y();
			return false;
		}
		// The cast enters the index only after every step has succeeded, so the casts map never
		// holds a cast that was refunded or refused.
		index(world).casts.put(ink.func_110124_au(), ink);
		cast.setCooldown(COOLDOWN_TICKS);
		world.func_184133_a(null, owner.func_233580_cy_(), SoundEvents.field_191241_J, SoundCategory.PLAYERS, 0.8F, 0.65F);
		return true;
	}

	/**
	 * The caster must be a live, non-spectator server player with a network connection, in a
	 * server world. Because && binds tighter than ||, a copy grant alone is enough; otherwise both
	 * the sai unlock and the Ink Flush unlock are needed.
	 */
	static boolean authorized(LivingEntity owner) {
		return owner instanceof ServerPlayerEntity && owner.field_70170_p instanceof ServerWorld && owner.func_70089_S()
				&& !owner.field_70128_L && !owner.func_175149_v()
				&& ((ServerPlayerEntity) owner).field_71135_a != null
				&& (JutsuCopyAuthority.grants(owner, REQUIREMENT_ID)
				|| JutsuRequirementHelper.hasUnlock(owner, "iceeramen:sai") && JutsuRequirementHelper.hasUnlock(owner, UNLOCK_ID));
	}

	/**
	 * Effects with these ids are never absorbed. The list includes this jutsu's own id, so ink
	 * never swallows another Ink Flush.
	 */
	public static boolean isExempt(String requirementId) {
		return "itachi_tsukuyomi".equals(requirementId) || "sasuke_uchiha_amaterasu_flame_control".equals(requirementId)
				|| "deep_forest_emergence".equals(requirementId) || "rinnegan_chibaku_tensei".equals(requirementId) || REQUIREMENT_ID.equals(requirementId);
	}

	/**
	 * Absorbing an effect with one of these ids also removes the ink that absorbed it.
	 */
	static boolean depletedBy(String requirementId) {
		return "tailed_beast_mode_bomb".equals(requirementId) || "kurama_tailed_beast_bomb".equals(requirementId);
	}

	/**
	 * The radius handed to the reaction is half the largest edge of the box, capped at 1024. For
	 * example, a 10×4×6 box gives 5. A cell counts as hit when its protection box overlaps the
	 * effect box.
	 */
	public static boolean tryAbsorb(ServerWorld world, String requirementId, UUID effectId, Entity source,
			AxisAlignedBB bounds, Vector3d visualCenter) {
		if (!valid(bounds)) return false;
		double radius = Math.min(1024.0, Math.max(bounds.func_216364_b(), Math.max(bounds.func_216360_c(), bounds.func_216362_d())) * 0.5);
		return absorb(world, requirementId, effectId, source, bounds, visualCenter, radius,
				cell -> cell.protectionBounds().func_72326_a(bounds));
	}

	/**
	 * Rejects a non-finite centre, or a radius that is non-finite, negative or above 1024. The
	 * enclosing cube is used only for the tile lookup; the exact hit test is the sphere-to-box
	 * distance.
	 */
	public static boolean tryAbsorbSphere(ServerWorld world, String requirementId, UUID effectId, Entity source,
			Vector3d center, double radius) {
		if (!SaiInkFlushEntity.finite(center) || !Double.isFinite(radius) || radius < 0.0 || radius > 1024.0) return false;
		AxisAlignedBB bounds = new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b - radius,
				center.field_72449_c - radius, center.field_72450_a + radius, center.field_72448_b + radius,
				center.field_72449_c + radius);
		return absorb(world, requirementId, effectId, source, bounds, center, radius,
				cell -> intersectsSphere(cell.protectionBounds(), center, radius));
	}

	/**
	 * The caller supplies the exact hit test, and the reaction always gets radius 1.0.
	 */
	public static boolean tryAbsorb(ServerWorld world, String requirementId, UUID effectId, Entity source,
			AxisAlignedBB bounds, Vector3d visualCenter, Predicate<AxisAlignedBB> exactIntersection) {
		if (!valid(bounds) || exactIntersection == null) return false;
		return absorb(world, requirementId, effectId, source, bounds, visualCenter, 1.0,
				cell -> exactIntersection.test(cell.protectionBounds()));
	}

	/**
	 * Picks the first candidate ink whose owner is not friendly with the source. Within that ink
	 * it picks the unexpired intersecting cell nearest the capture point, records the effect id,
	 * and triggers the ink's reaction. At most one ink absorbs per call. When several qualify, the
	 * winner follows the candidate collection's iteration order.
	 */
	private static boolean absorb(ServerWorld world, String requirement, UUID effectId, Entity source,
			AxisAlignedBB bounds, Vector3d capture, double radius,
			Predicate<SaiInkFlushSurface.Cell> intersects) {
		if (world == null || requirement == null || requirement.isEmpty() || isExempt(requirement) || !valid(bounds)
				|| !SaiInkFlushEntity.finite(capture)) return false;
		// Uses get instead of index() so a query never creates an index for a world that has no
		// casts.
		Index index = WORLDS.get(world);
		if (index == null) return false;
		// An effect id that was already absorbed reports true again without a second reaction, so
		// an effect checked on several ticks is consumed only once.
		if (effectId != null && isEffectConsumed(world, effectId)) return true;
		for (SaiInkFlushEntity ink : candidates(index, bounds)) {
			LivingEntity owner = ink.getOwnerLiving();
			if (ink.field_70128_L || owner == null || friendly(source, owner)) continue;
			SaiInkFlushSurface.Cell nearest = null;
			double distance = Double.POSITIVE_INFINITY;
			for (SaiInkFlushSurface.Cell cell : cellsIn(ink, bounds)) {
				// A cell whose expiry tick is at or before the current game time no longer
				// absorbs.
				if (cell.expiresAt <= world.func_82737_E() || !intersects.test(cell)) continue;
				// Squared distance is enough for picking the nearest cell and avoids a square
				// root.
				double current = cell.center().func_72436_e(capture);
				if (current < distance) {
					nearest = cell;
					distance = current;
				}
			}
			if (nearest == null) continue;
			// An effect without an id still gets a record under a random id, but later calls can
			// never match it.
			UUID id = effectId == null ? UUID.randomUUID() : effectId;
			long now = world.func_82737_E();
			// Expired records are purged before the size check, so the cap only evicts live
			// entries when 16384 records are still active.
			index.consumed.entrySet().removeIf(entry -> entry.getValue() <= now);
			// The map keeps insertion order, so the first key is the oldest record, and that one
			// is evicted.
			if (index.consumed.size() >= 16384) index.consumed.remove(index.consumed.keySet().iterator().next());
			// A consumed id stays blocking for 1200 ticks from the moment of absorption.
			index.consumed.put(id, now + 1200L);
			ink.react(id, requirement,
					nearest.center().func_72441_c(0.0, 0.025, 0.0), capture, radius);
			if (depletedBy(requirement)) ink.func_70106_y();
			return true;
		}
		return false;
	}

	/**
	 * True only while the stored expiry is still in the future; an expired record that has not yet
	 * been purged reads as not consumed.
	 */
	public static boolean isEffectConsumed(ServerWorld world, UUID effectId) {
		Index index = WORLDS.get(world);
		if (index == null || effectId == null) return false;
		Long expiry = index.consumed.get(effectId);
		return expiry != null && expiry > world.func_82737_E();
	}

	/**
	 * Protects the target only on ink owned by someone friendly to it, and only when the hostile
	 * source, if one is given, is not friendly to that owner. The 0.02-wide box around the feet
	 * serves only the tile lookup; the real test is whether a live cell's box contains the feet
	 * point.
	 */
	public static boolean isProtected(ServerWorld world, LivingEntity target, Entity hostileSource) {
		if (world == null || target == null || target.field_70170_p != world || target.field_70128_L) return false;
		Index index = WORLDS.get(world);
		if (index == null) return false;
		Vector3d feet = target.func_213303_ch();
		AxisAlignedBB footprint = new AxisAlignedBB(feet.field_72450_a - 0.010, feet.field_72448_b - 0.010,
				feet.field_72449_c - 0.010, feet.field_72450_a + 0.010, feet.field_72448_b + 0.010,
				feet.field_72449_c + 0.010);
		for (SaiInkFlushEntity ink : candidates(index, footprint)) {
			LivingEntity owner = ink.getOwnerLiving();
			if (ink.field_70128_L || owner == null || !friendly(target, owner)
					|| hostileSource != null && friendly(hostileSource, owner)) continue;
			for (SaiInkFlushSurface.Cell cell : cellsIn(ink, footprint)) {
				if (cell.expiresAt > world.func_82737_E() && cell.protectionBounds().func_72318_a(feet)) return true;
			}
		}
		return false;
	}

	/**
	 * Entities in different worlds are never friendly. Otherwise they are friendly if they are the
	 * same entity, share a UUID, or the combat relation check accepts them.
	 */
	private static boolean friendly(Entity source, LivingEntity owner) {
		return source != null && owner != null && source.field_70170_p == owner.field_70170_p
				&& (source == owner || source.func_110124_au().equals(owner.func_110124_au())
				|| JutsuRadialCombat.isFriendlyOrProtectedByCombatRelation(source, owner));
	}

	/**
	 * Compares the cast's current tile keys with the ones recorded last time: dropped keys leave
	 * both maps, and new keys join both. tiles and castTiles therefore stay mirror images, and
	 * empty tile groups are deleted. A removed entity is skipped so it cannot re-enter the index.
	 * Iterating over a copy of previous is needed because previous is changed inside the loop.
	 */
	static void updateIndex(SaiInkFlushEntity cast) {
		if (!(cast.field_70170_p instanceof ServerWorld) || cast.field_70128_L) return;
		Index index = index((ServerWorld) cast.field_70170_p);
		Set<Long> current = cast.getSurface().tileKeys();
		Set<Long> previous = index.castTiles.computeIfAbsent(cast.func_110124_au(), ignored -> new HashSet<>());
		for (long key : new HashSet<>(previous)) {
			if (!current.contains(key)) {
				Set<SaiInkFlushEntity> group = index.tiles.get(key);
				if (group != null) {
					group.remove(cast);
					if (group.isEmpty()) index.tiles.remove(key);
				}
				previous.remove(key);
			}
		}
		for (long key : current) {
			if (previous.add(key)) index.tiles.computeIfAbsent(key, ignored -> new HashSet<>()).add(cast);
		}
	}

	/**
	 * Undoes everything updateIndex and cast() recorded for this entity: the casts entry, its tile
	 * list, and its membership in each tile group.
	 */
	static void unregister(SaiInkFlushEntity cast) {
		if (!(cast.field_70170_p instanceof ServerWorld)) return;
		Index index = WORLDS.get((ServerWorld) cast.field_70170_p);
		if (index == null) return;
		index.casts.remove(cast.func_110124_au());
		Set<Long> keys = index.castTiles.remove(cast.func_110124_au());
		if (keys == null) return;
		for (long key : keys) {
			Set<SaiInkFlushEntity> group = index.tiles.get(key);
			if (group == null) continue;
			group.remove(cast);
			if (group.isEmpty()) index.tiles.remove(key);
		}
	}

	/**
	 * Iterates over a snapshot of the casts, so the loop is unaffected if removing an entity
	 * changes the map.
	 */
	public static void forceEnd(LivingEntity owner) {
		if (owner == null || !(owner.field_70170_p instanceof ServerWorld)) return;
		Index index = WORLDS.get((ServerWorld) owner.field_70170_p);
		if (index == null) return;
		for (SaiInkFlushEntity cast : new ArrayList<>(index.casts.values())) {
			if (owner.func_110124_au().equals(cast.getJutsuOwnerUuid())) cast.func_70106_y();
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		forceEnd(event.getPlayer());
	}

	/**
	 * Every world is scanned, because the owner's casts live in the world they just left.
	 */
	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		for (Index index : new ArrayList<>(WORLDS.values())) {
			for (SaiInkFlushEntity cast : new ArrayList<>(index.casts.values())) {
				if (event.getPlayer().func_110124_au().equals(cast.getJutsuOwnerUuid()))
					cast.func_70106_y();
			}
		}
	}

	@SubscribeEvent
	public static void onUnload(WorldEvent.Unload event) {
		if (event.getWorld() instanceof ServerWorld) WORLDS.remove((ServerWorld) event.getWorld());
	}

	/**
	 * Runs for every living entity on every tick. A target protected by allied ink, checked here
	 * without a hostile source, is cleared of area controls, absorbed area fire and Amaterasu
	 * burn.
	 */
	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingUpdateEvent event) {
		LivingEntity target = event.getEntityLiving();
		if (target.field_70170_p instanceof ServerWorld && isProtected((ServerWorld) target.field_70170_p, target, null)) {
			CombatControlStatusSystem.clearProtectedAreaControls((ServerWorld) target.field_70170_p, target);
			JutsuNaturalDamageTracker.clearAbsorbedAreaFire(target);
			ItachiAmaterasuSystem.clearAbsorbedAreaBurn(target);
		}
	}

	/**
	 * Subscribes to the base BlockEvent, so every block event subtype on a server world triggers
	 * invalidation.
	 */
	@SubscribeEvent
	public static void onBlockChange(BlockEvent event) {
		if (event.getWorld() instanceof ServerWorld) {
			invalidate((ServerWorld) event.getWorld(), event.getPos());
		}
	}

	@SubscribeEvent
	public static void onBlockInteraction(PlayerInteractEvent.RightClickBlock event) {
		if (event.getWorld() instanceof ServerWorld) invalidate((ServerWorld) event.getWorld(), event.getPos());
	}

	@SubscribeEvent
	public static void onExplosion(ExplosionEvent.Detonate event) {
		if (event.getWorld() instanceof ServerWorld) {
			for (BlockPos pos : event.getAffectedBlocks())
				invalidate((ServerWorld) event.getWorld(), pos);
		}
	}

	/**
	 * Only x and z are passed, so invalidation works on a whole column of each cast's surface.
	 */
	private static void invalidate(ServerWorld world, BlockPos pos) {
		Index index = WORLDS.get(world);
		if (index == null) return;
		for (SaiInkFlushEntity cast : index.casts.values())
			cast.getSurface().invalidate(pos.func_177958_n(), pos.func_177952_p());
	}

	/**
	 * Returns each live cast that has at least one unexpired cell touching the sphere. The break
	 * keeps each cast to one entry. The radius is not range-checked here.
	 */
	static Collection<SaiInkFlushEntity> castsTouchingSphere(ServerWorld world, Vector3d center, double radius) {
		Index index = WORLDS.get(world);
		Collection<SaiInkFlushEntity> result = new ArrayList<SaiInkFlushEntity>();
		if (index == null || index.casts.isEmpty() || !SaiInkFlushEntity.finite(center)) return result;
		AxisAlignedBB bounds = new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b - radius,
				center.field_72449_c - radius, center.field_72450_a + radius, center.field_72448_b + radius,
				center.field_72449_c + radius);
		long now = world.func_82737_E();
		for (SaiInkFlushEntity ink : candidates(index, bounds)) {
			if (ink.field_70128_L) continue;
			for (SaiInkFlushSurface.Cell cell : cellsIn(ink, bounds)) {
				if (cell.expiresAt > now && intersectsSphere(cell.protectionBounds(), center, radius)) {
					result.add(ink);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * When the box spans more than 4096 chunks, all casts are returned rather than looping over
	 * tiles. Otherwise the set merges tile groups, so a cast spread over several tiles appears
	 * once. For example, x from -5 to 20 covers chunks -1 to 1, which is 3 columns.
	 */
	private static Collection<SaiInkFlushEntity> candidates(Index index, AxisAlignedBB bounds) {
		if (chunkCount(bounds) > 4096L) return new ArrayList<SaiInkFlushEntity>(index.casts.values());
		Set<SaiInkFlushEntity> result = new HashSet<SaiInkFlushEntity>();
		for (int x = chunk(bounds.field_72340_a); x <= chunk(bounds.field_72336_d); x++) {
			for (int z = chunk(bounds.field_72339_c); z <= chunk(bounds.field_72334_f); z++) {
				Set<SaiInkFlushEntity> entries = index.tiles.get(SaiInkFlushSurface.tileKey(x, z));
				if (entries != null) result.addAll(entries);
			}
		}
		return result;
	}

	/**
	 * Uses the same 4096-chunk threshold as candidates, falling back to every cell of the surface.
	 */
	private static Collection<SaiInkFlushSurface.Cell> cellsIn(SaiInkFlushEntity ink, AxisAlignedBB bounds) {
		if (chunkCount(bounds) > 4096L) return ink.getSurface().getCells();
		Collection<SaiInkFlushSurface.Cell> result = new ArrayList<SaiInkFlushSurface.Cell>();
		for (int x = chunk(bounds.field_72340_a); x <= chunk(bounds.field_72336_d); x++) {
			for (int z = chunk(bounds.field_72339_c); z <= chunk(bounds.field_72334_f); z++) {
				result.addAll(ink.getSurface().tile(SaiInkFlushSurface.tileKey(x, z)));
			}
		}
		return result;
	}

	/**
	 * Clamps the centre into the box to find the box's closest point and compares the squared
	 * distance. For example, a unit box at the origin and centre (3, 0.5, 0.5) give the closest
	 * point (1, 0.5, 0.5), so the squared distance is 4, which is a hit when radius ≥ 2.
	 */
	static boolean intersectsSphere(AxisAlignedBB bounds, Vector3d center, double radius) {
		double x = Math.max(bounds.field_72340_a, Math.min(bounds.field_72336_d, center.field_72450_a)) - center.field_72450_a;
		double y = Math.max(bounds.field_72338_b, Math.min(bounds.field_72337_e, center.field_72448_b)) - center.field_72448_b;
		double z = Math.max(bounds.field_72339_c, Math.min(bounds.field_72334_f, center.field_72449_c)) - center.field_72449_c;
		return x * x + y * y + z * z <= radius * radius;
	}

	/**
	 * All six coordinates must be finite, and x and z must stay within ±3.0001024E7; y is checked
	 * only for being finite.
	 */
	private static boolean valid(AxisAlignedBB bounds) {
		return bounds != null && Double.isFinite(bounds.field_72340_a) && Double.isFinite(bounds.field_72338_b)
				&& Double.isFinite(bounds.field_72339_c) && Double.isFinite(bounds.field_72336_d)
				&& Double.isFinite(bounds.field_72337_e) && Double.isFinite(bounds.field_72334_f)
				&& bounds.field_72340_a >= -3.0001024E07 && bounds.field_72336_d <= 3.0001024E07
				&& bounds.field_72339_c >= -3.0001024E07 && bounds.field_72334_f <= 3.0001024E07;
	}

	/**
	 * Flooring before the shift keeps negative coordinates in the correct chunk: -0.5 floors to
	 * -1, giving chunk -1, where a plain cast would give 0.
	 */
	private static int chunk(double value) {
		return (int) Math.floor(value) >> 4;
	}

	/**
	 * Width times depth in chunks, computed in long so that huge boxes do not overflow int before
	 * the 4096 comparison.
	 */
	private static long chunkCount(AxisAlignedBB b) {
		return ((long) chunk(b.field_72336_d) - chunk(b.field_72340_a) + 1L)
				* ((long) chunk(b.field_72334_f) - chunk(b.field_72339_c) + 1L);
	}

	/**
	 * Creates an index on first use; only cast() and updateIndex use this, while queries use get.
	 */
	private static Index index(ServerWorld world) {
		return WORLDS.computeIfAbsent(world, ignored -> new Index());
	}

	/**
	 * Holds the per-world state: casts keyed by entity UUID, a two-way mapping between tile keys
	 * and casts, and consumed effect ids.
	 */
	private static final class Index {
		private final Map<UUID, SaiInkFlushEntity> casts = new LinkedHashMap<UUID, SaiInkFlushEntity>();
		private final Map<Long, Set<SaiInkFlushEntity>> tiles = new HashMap<Long, Set<SaiInkFlushEntity>>();
		private final Map<UUID, Set<Long>> castTiles = new HashMap<UUID, Set<Long>>();
		/**
		 * Maps an effect id to the game tick it stops blocking at; insertion order drives
		 * oldest-first eviction.
		 */
		private final Map<UUID, Long> consumed = new LinkedHashMap<UUID, Long>();
	}
}
