package net.mcreator.iceeramen.systems.missions.fight;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;

/**
 * Short combat-start buffer for covered NPCs. The grace counts from the later of the
 * NPC's spawn and the player's last dialogue close, and is held while a dialogue is open
 * (bounded by {@link #OPEN_HOLD_MAX_TICKS}).
 *
 * <p>After the grace expires, ordinary attacks and effects work again.</p>
 */
public final class NpcEngageGrace {

    /** Grace before an NPC may use a jutsu. */
    public static final int JUTSU_GRACE_TICKS = 28;
    /** Grace for ordinary close-range contact/projectiles. */
    public static final int MELEE_GRACE_TICKS = 15;

    public static final int STAGGER_TICKS = 8;

    /** Longest time an open dialogue keeps holding the grace. */
    public static final long OPEN_HOLD_MAX_TICKS = 40 * 15L;

    /**
     * These hold the last dialogue open and close game times per player; entries stay until
     * clear().
     */
    private static final Map<UUID, Long> OPENED = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> CLOSED = new ConcurrentHashMap<>();

    private NpcEngageGrace() {}

    /**
     * With spawn 1000, close 1010, now 1020 and grace 28, the anchor is 1010 and 18 ticks are
     * left. A dialogue opened at 1015 and still open moves the anchor to now, giving the full 28.
     */
    static int ticksLeft(long now, long spawnTick, long closedTick, long openSince, int grace) {
        // Treat any future mark as absent instead of producing an endless timer.
        if (closedTick > now) closedTick = -1L;
        if (openSince > now) openSince = -1L;
        long anchor = Math.max(spawnTick, closedTick);
        // An open mark counts only when it is newer than the last close. After 600 ticks open, it
        // stops holding.
        if (openSince >= 0L && openSince > closedTick && now - openSince <= OPEN_HOLD_MAX_TICKS) {
            // A currently-open dialogue holds the grace. Bound the hold so a missed close
            // callback can never make the combatant permanently protected.
            anchor = Math.max(anchor, now);
        }
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, anchor + grace - now));
    }

    /** Stable per-NPC offset so a crowd does not act all at once. */
    static int stagger(@Nullable UUID npc) {
        if (npc == null) return 0;
        // floorMod keeps the result in 0..8, so the jutsu grace ranges from 28 to 36 ticks.
        return (int) Math.floorMod(npc.getLeastSignificantBits() ^ npc.getMostSignificantBits(),
                STAGGER_TICKS + 1L);
    }

    public static void dialogueOpened(@Nullable UUID player, long gameTime) {
        if (player != null) OPENED.put(player, gameTime);
    }

    public static void dialogueClosed(@Nullable UUID player, long gameTime) {
        if (player != null) CLOSED.put(player, gameTime);
    }

    public static void clear() {
        OPENED.clear();
        CLOSED.clear();
    }

    public static boolean covers(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        // Client-side NPCs are never covered.
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) return false;
        if (NpcFightRuntime.isAttached(npc)) return true;
        // Chronicle actors are covered only in the enemy role.
        String encounterType = npc.getEncounterType();
        if ("chronicle_actor".equals(encounterType)) {
            return "ENEMY".equals(npc.getPersistentData().func_74779_i("iceeramen_chronicle_role"));
        }
        // Village mission NPCs and standard world encounters are covered as well.
        return "village_mission".equals(encounterType)
                || NpcWorldEncounterStandard.covers(npc);
    }

    /** Jutsu grace plus a stable per-NPC delay so a crowd does not start at once. */
    public static int jutsuTicksLeft(ShinobiNpcEntity.CustomEntity npc,
                                     @Nullable LivingEntity target) {
        if (!covers(npc)) return 0;
        return left(npc, target, JUTSU_GRACE_TICKS + stagger(npc.func_110124_au()));
    }

    /** Whether melee contact/projectile grace still applies. */
    public static boolean meleeHeld(ShinobiNpcEntity.CustomEntity npc,
                                    @Nullable LivingEntity target) {
        return covers(npc) && left(npc, target, MELEE_GRACE_TICKS) > 0;
    }

    private static int left(ShinobiNpcEntity.CustomEntity npc,
                            @Nullable LivingEntity target, int grace) {
        long now = npc.field_70170_p.func_82737_E();
        // The spawn tick is taken as now minus field_70173_aa, clamped at 0.
        long spawn = now - Math.max(0, npc.field_70173_aa);
        int left = ticksLeft(now, spawn, -1L, -1L, grace);
        UUID owner = npc.getOwnerUUID();
        left = Math.max(left, forPlayer(now, spawn, owner, grace));
        // A player target other than the owner also contributes its own dialogue marks.
        if (target instanceof PlayerEntity && !target.func_110124_au().equals(owner)) {
            left = Math.max(left, forPlayer(now, spawn, target.func_110124_au(), grace));
        }
        return left;
    }

    private static int forPlayer(long now, long spawn, @Nullable UUID player, int grace) {
        if (player == null) return 0;
        Long closed = CLOSED.get(player);
        Long opened = OPENED.get(player);
        // Missing marks pass as -1, which ticksLeft treats as absent.
        return ticksLeft(now, spawn, closed == null ? -1L : closed, opened == null ? -1L : opened,
                grace);
    }
}
