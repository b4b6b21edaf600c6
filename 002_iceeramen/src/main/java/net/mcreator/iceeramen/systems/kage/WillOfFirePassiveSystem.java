/*
 * Works out, for each player, whether the Will of Fire passive applies and which damage and chakra
 * multipliers follow. getSnapshot lazily rebuilds one immutable per-world map of player snapshots
 * and reuses it for up to five game ticks; invalidate discards that map so the next call rebuilds
 * it. A player holding the kage_will_of_fire unlock protects eligible Leaf members within six
 * blocks, and is itself empowered when at least four of them are nearby.
 */
package net.mcreator.iceeramen.systems.kage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

/**
 * Fonte sincronizada para as regras passivas da Vontade do Fogo.
 *
 * <p>A Hokage cria o efeito para seus aliados da Vila da Folha dentro de seis blocos.
 * Aliados recebem reducao de dano; a Hokage recebe reducao de dano e aumento de
 * chakra sempre que possui ao menos quatro aliados ativos da Folha no mesmo raio.</p>
 *
 * <p>O snapshot e reconstruido quando tem cinco ticks ou mais e e associado ao
 * game tick do mundo.</p>
 */
public final class WillOfFirePassiveSystem {
	public static final double AURA_RANGE = 6.0D;
	/**
	 * Compared against squared distances so that no square root is taken; a 6 block range gives
	 * 36.
	 */
	public static final double AURA_RANGE_SQUARED = AURA_RANGE * AURA_RANGE;
	public static final int HOKAGE_THRESHOLD = 4;
	public static final double ALLY_DAMAGE_MULTIPLIER = 0.95D;
	public static final double HOKAGE_DAMAGE_MULTIPLIER = 0.93D;
	public static final double HOKAGE_CHAKRA_REGEN_MULTIPLIER = 1.05D;
	public static final int CACHE_DURATION_TICKS = 5;

	/**
	 * Weak keys let the cache of an unloaded world be collected, and all access is synchronized on
	 * the map.
	 */
	private static final Map<ServerWorld, CachedWorldState> WORLD_CACHE = new WeakHashMap<>();

	private WillOfFirePassiveSystem() {
	}

	public static Snapshot getSnapshot(ServerPlayerEntity player) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) return Snapshot.NONE;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		CachedWorldState state;
		synchronized (WORLD_CACHE) {
			state = WORLD_CACHE.get(world);
			long now = world.func_82737_E();
			// Rebuilt when missing, when game time went backwards, or once five ticks old: a map
			// built at tick 100 is reused through tick 104 and rebuilt at tick 105.
			if (state == null || now < state.gameTick || now - state.gameTick >= CACHE_DURATION_TICKS) {
				state = rebuild(world, now);
				WORLD_CACHE.put(world, state);
			}
		}
		Snapshot snapshot = state.byPlayer.get(player.func_110124_au());
		// Players who are not near any qualifying Hokage have no entry and get NONE, which changes
		// nothing.
		return snapshot == null ? Snapshot.NONE : snapshot;
	}

	public static void invalidate(ServerWorld world) {
		if (world == null) return;
		synchronized (WORLD_CACHE) {
			WORLD_CACHE.remove(world);
		}
	}

	public static void invalidate(ServerPlayerEntity player) {
		if (player != null && player.field_70170_p instanceof ServerWorld) {
			invalidate((ServerWorld) player.field_70170_p);
		}
	}

	static boolean meetsHokageThreshold(int nearbyLeafMembers) {
		return nearbyLeafMembers >= HOKAGE_THRESHOLD;
	}

	static double damageMultiplier(boolean hokageEmpowered, boolean allyProtected) {
		double multiplier = 1.0D;
		if (hokageEmpowered) multiplier *= HOKAGE_DAMAGE_MULTIPLIER;
		// Both effects stack multiplicatively, so 0.93 x 0.95 = 0.8835.
		if (allyProtected) multiplier *= ALLY_DAMAGE_MULTIPLIER;
		return multiplier;
	}

	private static CachedWorldState rebuild(ServerWorld world, long now) {
		List<ServerPlayerEntity> eligibleLeafMembers = new ArrayList<>();
		List<ServerPlayerEntity> activeHokages = new ArrayList<>();
		for (ServerPlayerEntity player : world.func_217369_A()) {
			// Dead, removed and spectating players are skipped, and a single player can be both a
			// Leaf member and a Hokage.
			if (!isCombatEligible(player)) continue;
			if (KageClanAccessService.isVillageMember(player, "Leaf")) {
				eligibleLeafMembers.add(player);
			}
			if (KageClanRuntimeSystem.isUnlocked(player, "kage_will_of_fire")) {
				activeHokages.add(player);
			}
		}

		Map<UUID, MutableSnapshot> mutable = new HashMap<>();
		for (ServerPlayerEntity hokage : activeHokages) {
			int nearbyLeafMembers = 0;
			for (ServerPlayerEntity leafMember : eligibleLeafMembers) {
				// Members within 6 blocks count unless they are the Hokage itself or its PvP arena
				// opponents. Several Hokages may mark the same member, and a Hokage who is a Leaf
				// member near another Hokage is protected too.
				if (leafMember == hokage
						|| leafMember.func_70068_e(hokage) > AURA_RANGE_SQUARED
						|| ShinobiPvpArenaSystem.areOpponents(hokage, leafMember)) continue;
				nearbyLeafMembers++;
				mutableSnapshot(mutable, leafMember.func_110124_au()).allyProtected = true;
			}
			if (meetsHokageThreshold(nearbyLeafMembers)) {
				mutableSnapshot(mutable, hokage.func_110124_au()).hokageEmpowered = true;
			}
		}

		// The mutable flags are frozen into Snapshots so the cached map can be shared across
		// calls.
		Map<UUID, Snapshot> snapshots = new HashMap<>();
		for (Map.Entry<UUID, MutableSnapshot> entry : mutable.entrySet()) {
			MutableSnapshot value = entry.getValue();
			snapshots.put(entry.getKey(), new Snapshot(value.hokageEmpowered, value.allyProtected));
		}
		return new CachedWorldState(now, Collections.unmodifiableMap(snapshots));
	}

	private static boolean isCombatEligible(ServerPlayerEntity player) {
		return player != null && player.func_70089_S() && !player.field_70128_L && !player.func_175149_v();
	}

	/**
	 * Get-or-create, so repeated marks for the same player share one entry.
	 */
	private static MutableSnapshot mutableSnapshot(Map<UUID, MutableSnapshot> snapshots, UUID playerId) {
		MutableSnapshot snapshot = snapshots.get(playerId);
		if (snapshot == null) {
			snapshot = new MutableSnapshot();
			snapshots.put(playerId, snapshot);
		}
		return snapshot;
	}

	public static final class Snapshot {
		private static final Snapshot NONE = new Snapshot(false, false);

		private final boolean hokageEmpowered;
		private final boolean allyProtected;
		/**
		 * Computed once at construction, so NONE gives 1.0.
		 */
		private final double damageMultiplier;

		private Snapshot(boolean hokageEmpowered, boolean allyProtected) {
			this.hokageEmpowered = hokageEmpowered;
			this.allyProtected = allyProtected;
			this.damageMultiplier = WillOfFirePassiveSystem.damageMultiplier(
					hokageEmpowered, allyProtected);
		}

		public boolean isHokageEmpowered() {
			return hokageEmpowered;
		}

		public boolean isAllyProtected() {
			return allyProtected;
		}

		public boolean isAffected() {
			return hokageEmpowered || allyProtected;
		}

		public double getDamageMultiplier() {
			return damageMultiplier;
		}

		public double getChakraRegenMultiplier() {
			return hokageEmpowered ? HOKAGE_CHAKRA_REGEN_MULTIPLIER : 1.0D;
		}
	}

	private static final class MutableSnapshot {
		private boolean hokageEmpowered;
		private boolean allyProtected;
	}

	private static final class CachedWorldState {
		/**
		 * Holds the world game time the map was built at; byPlayer is a read-only map keyed by
		 * player UUID.
		 */
		private final long gameTick;
		private final Map<UUID, Snapshot> byPlayer;

		private CachedWorldState(long gameTick, Map<UUID, Snapshot> byPlayer) {
			this.gameTick = gameTick;
			this.byPlayer = byPlayer;
		}
	}
}
