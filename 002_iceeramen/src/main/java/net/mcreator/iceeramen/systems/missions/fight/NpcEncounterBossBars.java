/*
 * Keeps one server-side boss bar for each NPC whose persistent data carries the opt-in flag, and
 * holds all open bars in a shared static map keyed by the NPC's UUID. enable and disable set or
 * remove that flag and an optional stored title. Each call to tick creates the bar on first use
 * and republishes title, colour and health. Every 10 ticks it also rebuilds the audience from
 * viewers, which filters candidates through the village, clan and privacy tracking checks. Bars
 * close on death, when swept after their NPC has gone unticked for more than 40 server ticks, or
 * all at once on server-world unload or server stop.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Shows one generic health bar per opted-in NPC to the players allowed to see its
 * encounter.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcEncounterBossBars {

    /**
     * Boolean flag kept in the NPC's persistent data; isEnabled reads it, and tick creates or
     * refreshes a bar only while it is set.
     */
    static final String ENABLED_KEY = "iceeramen_fight_bar";
    /**
     * Optional title override; when it is absent, title() falls back to the NPC's display name.
     */
    static final String TITLE_KEY = "iceeramen_fight_bar_title";
    /**
     * Compared squared against each private candidate's distance; the public fallback in viewers
     * instead scans a box inflated by 32 around the NPC's block.
     */
    public static final double VIEW_RADIUS = 64.0D;

    /**
     * Audience rebuild period in ticks; health, title and colour are republished on every tick
     * call regardless.
     */
    private static final int VIEWER_REFRESH_TICKS = 10;
    /**
     * A bar whose NPC has not ticked for more than this many server ticks is released by the
     * 20-tick sweep.
     */
    private static final int STALE_TICKS = 40;

    /**
     * Open bars keyed by NPC UUID; entries are added only by tick and removed by close, the stale
     * sweep or closeAll.
     */
    private static final Map<UUID, Entry> BARS = new HashMap<>();

    private NpcEncounterBossBars() {}

    /**
     * Only stores the flag and title, and no bar exists until tick runs for the NPC. A blank or
     * whitespace-only title removes any earlier override, so "  " behaves like null.
     */
    public static void enable(ShinobiNpcEntity.CustomEntity npc, @Nullable String title) {
        if (npc == null) return;
        CompoundNBT data = npc.getPersistentData();
        data.func_74757_a(ENABLED_KEY, true);
        if (title == null || title.trim().isEmpty()) {
            data.func_82580_o(TITLE_KEY);
        } else {
            data.func_74778_a(TITLE_KEY, title.trim());
        }
    }

    /** Removes the opt-in and closes the current bar, dropping all its viewers. */
    public static void disable(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) return;
        npc.getPersistentData().func_82580_o(ENABLED_KEY);
        // The flag is cleared first so that a later tick sees isEnabled false and does not reopen
        // the bar that close removes.
        close(npc);
    }

    public static boolean isEnabled(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && npc.getPersistentData().func_74767_n(ENABLED_KEY);
    }

    /**
     * Publishes health/title/colour on every call and reconciles the player audience
     * every {@link #VIEWER_REFRESH_TICKS} ticks.
     */
    static void tick(ShinobiNpcEntity.CustomEntity npc) {
        // Client copies, disabled NPCs and dead NPCs publish nothing; a bar that already exists
        // for them stays open until death, disable or the stale sweep closes it.
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld)
                || !isEnabled(npc) || !npc.func_70089_S()) return;
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        Entry entry = BARS.get(npc.func_110124_au());
        if (entry == null) {
            entry = new Entry(new ServerBossInfo(new StringTextComponent(""),
                    BossInfo.Color.PURPLE, BossInfo.Overlay.PROGRESS));
            BARS.put(npc.func_110124_au(), entry);
            // Poll viewers once for a newly observed NPC.
            entry.nextViewerRefresh = 0;
        }
        // lastSeenTick is recorded on the server tick counter, the same clock the stale sweep
        // compares against.
        int serverTick = world.func_73046_m().func_71259_af();
        entry.lastSeenTick = serverTick;
        refreshPresentation(npc, entry.bar);
        // Example: a new entry has nextViewerRefresh 0, so the first call reconciles at once; at
        // tick 500 that sets the next rebuild to 510.
        if (serverTick >= entry.nextViewerRefresh) {
            reconcileViewers(world, npc, entry.bar);
            entry.nextViewerRefresh = serverTick + VIEWER_REFRESH_TICKS;
        }
    }

    /** Phase transitions refresh title/colour immediately. */
    static void onPhaseChanged(ShinobiNpcEntity.CustomEntity npc) {
        // Only updates a bar that is already open and never creates one.
        Entry entry = npc == null ? null : BARS.get(npc.func_110124_au());
        if (entry != null) refreshPresentation(npc, entry.bar);
    }

    /** Current audience: the private viewers (or the owner) within a 64-block radius. */
    public static List<ServerPlayerEntity> viewers(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) return Collections.emptyList();
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        MinecraftServer server = world.func_73046_m();
        // Private encounters start from the owner plus the allowlist; otherwise the NPC's own
        // owner, if set, is the only candidate.
        Set<UUID> candidates = new LinkedHashSet<>(NpcEncounterPrivacy.viewers(npc));
        if (candidates.isEmpty() && npc.getOwnerUUID() != null) {
            candidates.add(npc.getOwnerUUID());
        }
        List<ServerPlayerEntity> result = new ArrayList<>();
        if (candidates.isEmpty()) {
            // Non-private encounter fallback: nearby living, non-spectating players who
            // qualify independently.
            for (ServerPlayerEntity player : world.func_175647_a(ServerPlayerEntity.class,
                    new AxisAlignedBB(npc.func_233580_cy_()).func_186662_g(32.0),
                    candidate -> candidate.func_70089_S() && !candidate.func_175149_v())) {
                if (canTrack(player, npc)) result.add(player);
            }
            return result;
        }
        for (UUID id : candidates) {
            // Candidates who are offline, in another world, spectating or farther than 64 blocks
            // (4096 squared) are skipped before the tracking checks.
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(id);
            if (player == null || player.field_70170_p != world || player.func_175149_v()
                    || player.func_70068_e(npc) > VIEW_RADIUS * VIEW_RADIUS) continue;
            if (canTrack(player, npc)) result.add(player);
        }
        return result;
    }

    public static void close(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) return;
        // Because the entry is removed, a later tick with the flag still set builds a fresh bar
        // and a fresh audience.
        Entry entry = BARS.remove(npc.func_110124_au());
        if (entry != null) clear(entry.bar);
    }

    /** Number of currently open bars. */
    static int openBarCount() {
        return BARS.size();
    }

    static String title(ShinobiNpcEntity.CustomEntity npc) {
        String name = npc.getPersistentData().func_74764_b(TITLE_KEY)
                ? npc.getPersistentData().func_74779_i(TITLE_KEY)
                : npc.getNpcDisplayName();
        ShinobiNpcTemplate template = npc.getTemplate();
        float maximum = Math.max(1.0F, npc.func_110138_aP());
        // Example: health 37.2 of max 50 gives 74.4, ceiled to 75, so the title ends " | 75%". Any
        // positive health shows at least 1%, and the clamp keeps the value within 0..100.
        int percent = Math.max(0, Math.min(100, (int) Math.ceil(npc.func_110143_aJ() / maximum * 100.0F)));
        StringBuilder title = new StringBuilder(name);
        // The phase label is added only when the template has more than one combat phase, giving
        // "Name | Phase | 75%".
        if (template != null && template.getCombatPhases().size() > 1) {
            NpcCombatPhase phase = NpcPhaseDirector.resolveSyncedPhase(npc, template);
            title.append(" | ").append(phase.getDisplayName());
        }
        return title.append(" | ").append(percent).append('%').toString();
    }

    /** Purple before phase 2, yellow for phase 2, red from phase 3 on. */
    static BossInfo.Color color(int phase) {
        // Phases 0 and 1 both map to purple.
        return phase >= 3 ? BossInfo.Color.RED
                : phase == 2 ? BossInfo.Color.YELLOW : BossInfo.Color.PURPLE;
    }

    private static void refreshPresentation(ShinobiNpcEntity.CustomEntity npc, ServerBossInfo bar) {
        String title = title(npc);
        // The title is re-sent only when its text changed, whereas colour and progress are set on
        // every call.
        if (!title.equals(bar.func_186744_e().getString())) {
            bar.func_186739_a(new StringTextComponent(title));
        }
        bar.func_186745_a(color(npc.getCombatPhaseNumber()));
        // Progress is health over max health, with max health floored at 1 and the result clamped
        // to 0..1.
        bar.func_186735_a(MathHelper.func_76131_a(npc.func_110143_aJ()
                / Math.max(1.0F, npc.func_110138_aP()), 0.0F, 1.0F));
    }

    private static void reconcileViewers(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, ServerBossInfo bar) {
        // Adds desired players not yet on the bar, then removes current viewers missing from the
        // desired UUID set. The copy of the viewer collection avoids changing it while iterating
        // it.
        List<ServerPlayerEntity> desired = viewers(npc);
        Set<UUID> desiredIds = new LinkedHashSet<>();
        for (ServerPlayerEntity player : desired) {
            desiredIds.add(player.func_110124_au());
            if (!bar.func_186757_c().contains(player)) {
                bar.func_186760_a(player);
            }
        }
        for (ServerPlayerEntity viewer : new ArrayList<>(bar.func_186757_c())) {
            if (!desiredIds.contains(viewer.func_110124_au())) {
                bar.func_186761_b(viewer);
            }
        }
    }

    private static boolean canTrack(ServerPlayerEntity viewer, ShinobiNpcEntity.CustomEntity npc) {
        // All three checks must pass, and evaluation stops at the first that refuses.
        return VillageMissionEngine.canTrack(viewer, npc)
                && ClanMissionSystem.canTrack(viewer, npc)
                && NpcEncounterPrivacy.canTrack(viewer, npc);
    }

    private static void clear(ServerBossInfo bar) {
        if (bar == null) return;
        // Viewers are copied before removal so the loop does not walk the collection it shrinks;
        // the bar is then hidden.
        for (ServerPlayerEntity viewer : new ArrayList<>(bar.func_186757_c())) {
            bar.func_186761_b(viewer);
        }
        bar.func_186758_d(false);
    }

    /**
     * Lowest priority runs after other handlers, so a death they cancel keeps its bar; only
     * server-side deaths close it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event == null || event.isCanceled()) return;
        if (event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity
                && !event.getEntityLiving().field_70170_p.field_72995_K) {
            close((ShinobiNpcEntity.CustomEntity) event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The sweep runs only in the end phase and only while some bar is open.
        if (event.phase != TickEvent.Phase.END || BARS.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        int now = server.func_71259_af();
        // Runs once per 20 ticks. Example: last seen at 100 and checked at 140 gives 40, which is
        // not over STALE_TICKS, so the bar survives until the 160 check, where 60 releases it.
        if (now % 20 != 0) return;
        Iterator<Map.Entry<UUID, Entry>> iterator = BARS.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next().getValue();
            // Release bars whose NPC has stopped ticking (e.g. unloaded).
            if (now - entry.lastSeenTick > STALE_TICKS) {
                clear(entry.bar);
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Any server world unloading drops every bar, including bars that belong to other worlds.
        if (event.getWorld() instanceof ServerWorld) closeAll();
    }

    @SubscribeEvent
    public static void onServerStopping(FMLServerStoppingEvent event) {
        closeAll();
    }

    private static void closeAll() {
        // Each bar loses its viewers and is hidden before the map entries are dropped.
        for (Entry entry : BARS.values()) clear(entry.bar);
        BARS.clear();
    }

    /**
     * Per-NPC state: the bar, the server tick it was last published on, and the tick at which its
     * audience is next rebuilt.
     */
    private static final class Entry {
        final ServerBossInfo bar;
        int lastSeenTick;
        int nextViewerRefresh;

        Entry(ServerBossInfo bar) {
            this.bar = bar;
        }
    }
}
