package net.mcreator.iceeramen.systems.bosses;

import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.minecraft.world.server.ServerWorld;

/** Overworld-owned global world-actor policy. */
public final class KuramaWorldBossPolicy {
	public static final boolean ENABLED_BY_PROGRESSION_POLICY = false;
	public static final String DISABLED_MESSAGE = "Automatic Kurama spawning is disabled; use /iceboss summon kurama.";

	public static final String COMMAND_AUTHORIZATION_KEY = "iceeramen_kurama_command_authorized";

	private KuramaWorldBossPolicy() {
	}

	public static boolean allowsAutomaticLifecycle() {
		return ENABLED_BY_PROGRESSION_POLICY;
	}

	public static boolean allowsAdminSummon() {
		return true;
	}

	public static void authorizeAdminSummon(ServerWorld world, KuramaBossEntity boss) {
		if (world == null || boss == null)
			throw new IllegalArgumentException("Kurama command spawn cannot be null.");
		// The flag is written before the overworld record. If the record lookup throws, the flag
		// alone still fails isAuthorizedAdminSummon.
		boss.getPersistentData().func_74757_a(COMMAND_AUTHORIZATION_KEY, true);
		KuramaCommandSpawnData.get(world).authorize(boss.func_110124_au());
	}

	public static void revokeAdminSummon(ServerWorld world, KuramaBossEntity boss) {
		if (world != null && boss != null) {
			// Only the overworld record is removed and the entity flag stays, but the missing
			// record is enough for isAuthorizedAdminSummon to return false.
			KuramaCommandSpawnData.get(world).revoke(boss.func_110124_au());
		}
	}

	/** Requires both the entity's own marker and the overworld authority record. */
	public static boolean isAuthorizedAdminSummon(ServerWorld world, KuramaBossEntity boss) {
		return world != null && boss != null
				&& boss.getPersistentData().func_74767_n(COMMAND_AUTHORIZATION_KEY)
				&& KuramaCommandSpawnData.get(world).isAuthorized(boss.func_110124_au());
	}
}
