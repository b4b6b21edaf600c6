/*
 * Holds fixed overworld coordinates for each selectable village and teleports a player to them.
 * Lookups canonicalise the requested name through LuckPermsVillageIntegration first, so the keys
 * only need to match canonical names. A null player, server, overworld or warp makes teleportExact
 * return false instead of throwing.
 */
package net.mcreator.iceeramen.systems.integration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class VillageWarpRegistry {
    /**
     * Insertion-ordered, so villageNames lists villages in the order the static block adds them,
     * from Leaf to Rain.
     */
    private static final Map<String, VillageWarp> VILLAGE_WARPS = new LinkedHashMap<>();

    static {
        VILLAGE_WARPS.put("Leaf", new VillageWarp("Leaf", -916, 43, -358));
        VILLAGE_WARPS.put("Sand", new VillageWarp("Sand", -2630, 37, 140));
        VILLAGE_WARPS.put("Stone", new VillageWarp("Stone", -2280, 80, -2668));
        VILLAGE_WARPS.put("Cloud", new VillageWarp("Cloud", 2342, 24, -2845));
        VILLAGE_WARPS.put("Mist", new VillageWarp("Mist", 3531, 46, -2226));
        VILLAGE_WARPS.put("Rain", new VillageWarp("Rain", -2114, 48, -851));
    }

    private VillageWarpRegistry() {
    }

    public static List<String> villageNames() {
        // Returns a read-only copy of the keys, so callers cannot edit the registry and later map
        // changes do not show through.
        return Collections.unmodifiableList(new ArrayList<>(VILLAGE_WARPS.keySet()));
    }

    public static VillageWarp get(String villageName) {
        String canonical = LuckPermsVillageIntegration.canonicalVillageName(villageName);
        // An empty canonical name yields null without touching the map; a non-empty name that is
        // not a key also yields null.
        return canonical.isEmpty() ? null : VILLAGE_WARPS.get(canonical);
    }

    public static ServerWorld getOverworld(ServerPlayerEntity player) {
        if (player == null) {
            return null;
        }
        MinecraftServer server = player.func_184102_h();
        // Null when the player has no server attached.
        return server == null ? null : server.func_71218_a(World.field_234918_g_);
    }

    public static boolean teleportExact(ServerPlayerEntity player, String villageName) {
        VillageWarp warp = get(villageName);
        ServerWorld overworld = getOverworld(player);
        if (player == null || warp == null || overworld == null) {
            return false;
        }

        // Uses the stored coordinates as they are, without the half-block centring used on the
        // spawn move, and resets yaw and pitch to 0.
        player.func_200619_a(overworld, warp.x, warp.y, warp.z, 0.0F, 0.0F);
        return true;
    }

    public static final class VillageWarp {
        public final String name;
        public final double x;
        public final double y;
        public final double z;

        private VillageWarp(String name, double x, double y, double z) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
