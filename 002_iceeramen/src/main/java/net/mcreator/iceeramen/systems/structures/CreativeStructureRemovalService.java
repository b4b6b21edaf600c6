/*
 * Queues Creative-mode structure removal claims, one per player, and carries them out once a later
 * server tick arrives, after checking them again. enqueue accepts a claim only from a live,
 * non-spectator creative player in one fixed dimension. tick moves due claims out of the shared
 * PENDING map under the class lock, then runs execute on each claim outside that lock. execute
 * repeats the player checks and re-resolves both the crosshair target and the world index entry,
 * and only then hands off to the mining facility or pasture removal service. Audit records are
 * written when a claim is enqueued and when it is validated. cancelPlayer, invalidateStructure and
 * clear drop queued claims.
 */
package net.mcreator.iceeramen.systems.structures;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityService;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityWorldData;
import net.mcreator.iceeramen.systems.pasture.PastureService;
import net.mcreator.iceeramen.systems.pasture.PastureWorldData;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class CreativeStructureRemovalService {
	/**
	 * Keyed by player UUID and kept in insertion order. Every access holds the class monitor,
	 * either through synchronized static methods or the block in tick.
	 */
	private static final Map<UUID, PendingRemoval> PENDING = new LinkedHashMap<>();

	private CreativeStructureRemovalService() {
	}

	public static synchronized boolean enqueue(ServerPlayerEntity player, CreativeStructureRemovalTargeting.Kind kind,
			UUID structureId, BlockPos root) {
		// Rejects the claim unless the player is alive, creative, not a spectator and in the same
		// dimension that tick loads its world from.
		if (player == null || kind == null || structureId == null || root == null
				|| !(player.field_70170_p instanceof ServerWorld) || !player.func_184812_l_()
				|| player.func_175149_v() || !player.func_70089_S()
				|| !((Object) World.field_234918_g_).equals(player.field_70170_p.func_234923_W_())) {
			return false;
		}
		UUID playerId = player.func_110124_au();
		// A second claim from the same player is refused until the first has been taken by tick or
		// cancelled.
		if (PENDING.containsKey(playerId)) {
			return false;
		}
		// Validation is deferred to the next server tick
		long validateAt = player.field_70170_p.func_82737_E() + 1L;
		// For example, a claim made at game time 500 gets validateAt 501. A tick at 500 leaves it
		// queued, and the tick at 501 runs it.
		PENDING.put(playerId, new PendingRemoval(kind, structureId, root, validateAt));
		audit(player, kind, structureId, root,
				net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit.Event.CREATIVE_CLAIM_ENQUEUED,
				"single_m1_claim", "validateAtTick=" + validateAt + " pendingPlayers=" + PENDING.size());
		return true;
	}

	public static void tick(MinecraftServer server) {
		if (server == null) {
			return;
		}
		// Due times are compared against this one world's game time, so the dimension must match
		// the one enqueue accepts.
		ServerWorld world = server.func_71218_a(World.field_234918_g_);
		if (world == null) {
			return;
		}
		long now = world.func_82737_E();
		Map<UUID, PendingRemoval> due = new LinkedHashMap<>();
		// Due rows are removed while the lock is held, so each claim is handed to execute at most
		// once.
		synchronized (CreativeStructureRemovalService.class) {
			Iterator<Map.Entry<UUID, PendingRemoval>> iterator = PENDING.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<UUID, PendingRemoval> row = iterator.next();
				if (now < row.getValue().validateAtTick) {
					continue;
				}
				due.put(row.getKey(), row.getValue());
				iterator.remove();
			}
		}
		// Claims run after the lock is released. This keeps the lock's hold short while the
		// removal services do their work.
		for (Map.Entry<UUID, PendingRemoval> row : due.entrySet()) {
			// A player who went offline resolves to null, and execute then drops the claim
			// silently.
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(row.getKey());
			execute(player, row.getValue());
		}
	}

	private static void execute(ServerPlayerEntity player, PendingRemoval request) {
		// The player may have changed mode, died or switched dimension since enqueue, so the same
		// checks run again.
		if (player == null || request == null || !(player.field_70170_p instanceof ServerWorld)
				|| !player.func_184812_l_() || player.func_175149_v() || !player.func_70089_S()
				|| !((Object) World.field_234918_g_).equals(player.field_70170_p.func_234923_W_())) {
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		CreativeStructureRemovalTargeting.Target selected = CreativeStructureRemovalTargeting.resolve(world, player);
		// The server resolves the target itself and requires it to match the queued kind, id and
		// root.
		if (selected == null || !selected.matches(request.kind, request.structureId, request.root)) {
			player.func_146105_b(
					new StringTextComponent("The Creative removal target is no longer under your crosshair."), false);
			return;
		}
		if (request.kind == CreativeStructureRemovalTargeting.Kind.MINING_FACILITY) {
			MiningFacilityWorldData.FacilityIndexEntry entry = MiningFacilityWorldData.get(world).get(request.structureId);
			// A missing index entry or a moved root ends the claim without a message or an audit
			// record.
			if (entry == null || !entry.rootPos.equals(request.root)) {
				return;
			}
			audit(player, request.kind, request.structureId, request.root,
					net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit.Event.CREATIVE_CLAIM_VALIDATED,
					"server_raycast_match", "dispatch=mining_facility");
			MiningFacilityService.creativeRemove(player, entry);
		} else {
			PastureWorldData.PastureIndexEntry entry = PastureWorldData.get(world).get(request.structureId);
			if (entry == null || !entry.rootPos.equals(request.root)) {
				return;
			}
			audit(player, request.kind, request.structureId, request.root,
					net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit.Event.CREATIVE_CLAIM_VALIDATED,
					"server_raycast_match", "dispatch=pasture");
			PastureService.adminRemove(player, entry);
		}
	}

	private static void audit(ServerPlayerEntity player, CreativeStructureRemovalTargeting.Kind kind, UUID structureId,
			BlockPos claimedRoot, StructureLifecycleAudit.Event event, String reason, String detail) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		// Defaults used when the index has no entry: mining facilities log subtype
		// unknown_resource, owner unknown, the claimed root and no facing, with active false.
		String subtype = kind == CreativeStructureRemovalTargeting.Kind.MINING_FACILITY ? "unknown_resource" : "pasture";
		String owner = "unknown";
		BlockPos root = claimedRoot;
		net.minecraft.util.Direction facing = null;
		boolean active = false;
		if (kind == CreativeStructureRemovalTargeting.Kind.MINING_FACILITY) {
			MiningFacilityWorldData.FacilityIndexEntry entry = MiningFacilityWorldData.get(world).get(structureId);
			if (entry != null) {
				active = true;
				subtype = entry.resourceId;
				owner = entry.ownerId;
				root = entry.rootPos;
				facing = entry.facing;
			}
		} else {
			PastureWorldData.PastureIndexEntry entry = PastureWorldData.get(world).get(structureId);
			if (entry != null) {
				active = true;
				owner = entry.ownerId;
				root = entry.rootPos;
				facing = entry.facing;
			}
		}
		// active records whether an index entry was found, and cleanupQueued is always false for
		// these events.
		StructureLifecycleAudit.record(world, event, reason,
				kind == CreativeStructureRemovalTargeting.Kind.MINING_FACILITY ? "mining_facility" : "pasture",
				structureId, subtype, owner, root, facing, player, active, Boolean.FALSE, detail);
	}

	public static synchronized void cancelPlayer(UUID playerId) {
		if (playerId != null) {
			PENDING.remove(playerId);
		}
	}

	/**
	 * Drops every player's queued claim that targets this structure.
	 */
	public static synchronized void invalidateStructure(UUID structureId) {
		if (structureId != null) {
			PENDING.entrySet().removeIf(row -> row.getValue().structureId.equals(structureId));
		}
	}

	public static synchronized void clear() {
		PENDING.clear();
	}

	private static final class PendingRemoval {
		private final CreativeStructureRemovalTargeting.Kind kind;
		private final UUID structureId;
		private final BlockPos root;
		private final long validateAtTick;

		private PendingRemoval(CreativeStructureRemovalTargeting.Kind kind, UUID structureId,
				BlockPos root, long validateAtTick) {
			this.kind = kind;
			this.structureId = structureId;
			// Stores an immutable copy of the root, so a mutable position passed by the caller
			// cannot change the queued claim.
			this.root = root.func_185334_h();
			this.validateAtTick = validateAtTick;
		}
	}
}
