/*
 * Decides whether one server player may act with hostility against another. Tailed beast hunt and
 * exam rulings come first, then PvP arena rules, then a per-player village protection toggle
 * stored in ShinobiProfile. Village membership comes from a LuckPerms snapshot. It is cached per
 * player for one game tick and tied to the server instance, so repeated checks within a tick cost
 * one lookup. A second map limits the blocked-action message to one per attacker per twenty ticks.
 * Both maps are static and concurrent, and clearPlayer and clearRuntime empty them.
 */
package net.mcreator.iceeramen.systems.party;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntArena;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;

public final class VillagePvpProtectionService {
    /**
     * Minimum gap, in game ticks, between two blocked-action messages to the same attacker.
     */
    private static final long FEEDBACK_INTERVAL_TICKS = 20L;
    private static final Map<UUID, CachedVillage> VILLAGE_CACHE = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_FEEDBACK_TICK = new ConcurrentHashMap<>();

    private VillagePvpProtectionService() {
    }

    public static boolean isEnabled(ServerPlayerEntity player) {
        return player != null && ShinobiProfile.isVillagePvpProtectionEnabled(player);
    }

    public static void setEnabled(ServerPlayerEntity player, boolean enabled) {
        if (player == null) {
            throw new IllegalArgumentException("Village PvP protection requires a server player.");
        }
        ShinobiProfile.setVillagePvpProtectionEnabled(player, enabled);
    }

    /**
     * Decides whether a hostile action between two server players is blocked. Tailed beast hunt
     * and exam decisions take precedence, then PvP arena rules, then village protection.
     */
    public static boolean shouldBlock(@Nullable ServerPlayerEntity attacker, @Nullable ServerPlayerEntity victim) {
        // combatDecision returns a negative value when it has no ruling. Zero means block, and any
        // other non-negative value means allow.
        int hunt = TailedBeastHuntArena.combatDecision(attacker, victim);
        if (hunt >= 0) return hunt == 0;
        int exam = LoreChuninEventService.combatDecision(attacker, victim);
        if (exam >= 0) return exam == 0;
        // Once past the hunt and exam rulings, missing players and self-harm are never blocked
        // here.
        if (attacker == null || victim == null || attacker == victim) return false;
        // Players whose func_184102_h values are null or differ are not blocked.
        if (attacker.func_184102_h() == null || attacker.func_184102_h() != victim.func_184102_h()) return false;
        if (ShinobiPvpArenaSystem.shouldBlockInteraction(attacker, victim)) return true;
        // Arena opponents fight freely even when village protection would otherwise apply.
        if (ShinobiPvpArenaSystem.areOpponents(attacker, victim)) return false;
        boolean attackerEnabled = isEnabled(attacker);
        boolean victimEnabled = isEnabled(victim);
        // Protection applies if either side has the toggle on. With both off, no village lookup is
        // done.
        if (!attackerEnabled && !victimEnabled) return false;

        VillageMissionTypes.VillageId attackerVillage = currentVillage(attacker);
        VillageMissionTypes.VillageId victimVillage = currentVillage(victim);
        return VillagePvpProtectionPolicy.shouldBlock(attackerEnabled, attackerVillage, victimEnabled, victimVillage);
    }

    public static boolean areInSameCanonicalVillage(@Nullable ServerPlayerEntity first,
                                                    @Nullable ServerPlayerEntity second) {
        // Returns true only when both players resolve to the same non-null village. A player whose
        // village cannot be read never matches anyone.
        if (first == null || second == null || first == second
            || first.func_184102_h() == null || first.func_184102_h() != second.func_184102_h()) return false;
        VillageMissionTypes.VillageId firstVillage = currentVillage(first);
        return firstVillage != null && firstVillage == currentVillage(second);
    }

    /**
     * Like {@link #shouldBlock(ServerPlayerEntity, ServerPlayerEntity)}, but tells the attacker when
     * village protection blocks the action, at most once per {@code FEEDBACK_INTERVAL_TICKS}.
     */
    public static boolean shouldBlockAndNotify(@Nullable ServerPlayerEntity attacker,
                                               @Nullable ServerPlayerEntity victim) {
        int hunt = TailedBeastHuntArena.combatDecision(attacker, victim);
        if (hunt >= 0) return hunt == 0;
        int exam = LoreChuninEventService.combatDecision(attacker, victim);
        if (exam >= 0) return exam == 0;
        // These early returns repeat rulings that shouldBlock makes first. As a result the
        // attacker is messaged only when the block comes from the village policy step, not from
        // hunt, exam or arena rules.
        if (ShinobiPvpArenaSystem.shouldBlockInteraction(attacker, victim)) return true;
        if (!shouldBlock(attacker, victim)) return false;
        notifyBlocked(attacker, victim);
        return true;
    }

    @Nullable
    public static VillageMissionTypes.VillageId currentVillage(ServerPlayerEntity player) {
        // No village is resolved without a server and a world, or while field_72995_K is set.
        if (player == null || player.func_184102_h() == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return null;
        }
        UUID playerId = player.func_110124_au();
        MinecraftServer server = player.func_184102_h();
        long gameTime = player.field_70170_p.func_82737_E();
        CachedVillage cached = VILLAGE_CACHE.get(playerId);
        // A cache hit needs the same server object and the same tick. For example, an entry stored
        // at tick 500 serves every call during tick 500 and is fetched again at tick 501.
        if (cached != null && cached.server == server && cached.gameTime == gameTime) return cached.village;

        LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
        // Without LuckPerms, or with the user not loaded, the village is null, and that null is
        // cached for the tick as well.
        VillageMissionTypes.VillageId village = snapshot.luckPermsDetected && snapshot.userLoaded
            ? VillageMissionTypes.VillageId.parse(snapshot.village) : null;
        VILLAGE_CACHE.put(playerId, new CachedVillage(server, gameTime, village));
        return village;
    }

    /**
     * Drops only the cached village, so the next currentVillage call fetches again even within the
     * same tick. The feedback timestamp is kept.
     */
    public static void invalidate(@Nullable UUID playerId) {
        if (playerId == null) return;
        VILLAGE_CACHE.remove(playerId);
    }

    public static void clearPlayer(@Nullable UUID playerId) {
        if (playerId == null) return;
        VILLAGE_CACHE.remove(playerId);
        LAST_FEEDBACK_TICK.remove(playerId);
    }

    public static void clearRuntime() {
        VILLAGE_CACHE.clear();
        LAST_FEEDBACK_TICK.clear();
    }

    private static void notifyBlocked(ServerPlayerEntity attacker, ServerPlayerEntity victim) {
        long now = attacker.field_70170_p.func_82737_E();
        Long previous = LAST_FEEDBACK_TICK.get(attacker.func_110124_au());
        // With FEEDBACK_INTERVAL_TICKS at 20, a message at tick 100 suppresses ticks 100 to 119,
        // and the next one can go out at 120. If the clock reads lower than the stored tick, the
        // message is sent and the stamp reset.
        if (previous != null && now >= previous && now - previous < FEEDBACK_INTERVAL_TICKS) return;
        LAST_FEEDBACK_TICK.put(attacker.func_110124_au(), now);
        VillageMissionTypes.VillageId village = currentVillage(victim);
        // The message names the victim's village, or "same-village" when it resolves to null.
        String villageName = village == null ? "same-village" : village.displayName();
        attacker.func_146105_b(new StringTextComponent("Village PvP Protection blocks hostile actions against "
            + villageName + " shinobi."), true);
    }

    /**
     * Immutable lookup result tied to the server and tick it was taken on. The village may be
     * null.
     */
    private static final class CachedVillage {
        private final MinecraftServer server;
        private final long gameTime;
        @Nullable private final VillageMissionTypes.VillageId village;

        private CachedVillage(MinecraftServer server, long gameTime, @Nullable VillageMissionTypes.VillageId village) {
            this.server = server;
            this.gameTime = gameTime;
            this.village = village;
        }
    }
}
