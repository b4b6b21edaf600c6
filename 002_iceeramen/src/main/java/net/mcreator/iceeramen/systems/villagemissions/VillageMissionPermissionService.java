package net.mcreator.iceeramen.systems.villagemissions;

import net.minecraft.command.CommandSource;

public final class VillageMissionPermissionService {
	/** The operator level that holds the staff nodes; no permission plugin is consulted. */
	private static final int STAFF_LEVEL = 2;

	private VillageMissionPermissionService() {}

	/**
	 * Staff nodes such as "iceeramen.mission.admin" are held by operators of level 2 and by the
	 * server console. A null source holds nothing.
	 */
	public static boolean has(CommandSource source, String node) {
		return source != null && source.func_197034_c(STAFF_LEVEL);
	}
}
