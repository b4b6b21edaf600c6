package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.story.ClanLineAuthority;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bridges the old Sasuke/Itachi live clan paths into the Uchiha clan chapters
 *  of the Chronicle.
 *
 *  A completed live mission credits the chapters mapped to it in
 *  {@link #LIVE_TO_CHAPTERS}, but only when the player owns every clan-mission
 *  move of that chapter. The active chapter and already completed chapters are
 *  left untouched. Checked on login and periodically while the player is online;
 *  once the receipt flag is set, the bridge does not run again. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class UchihaLegacyPaths {
    public static final String SASUKE_PATH_ID = "iceeramen:sasuke_uchiha";
    public static final String ITACHI_PATH_ID = "iceeramen:itachi_uchiha";
    static final String SASUKE_FIRST_CHAPTER = "CS1";
    static final String ITACHI_FIRST_CHAPTER = "CI1";

    /** Flag set in the Chronicle root after the bridge has run once for a player. */
    public static final String RECEIPT = "uchiha.legacy_credit.v1";
    /** Per-chapter flags ({@code uchiha.legacy_credit.<chapter>}) recording which
     *  chapters were credited by this bridge. */
    public static final String CREDITED_PREFIX = "uchiha.legacy_credit.";

    /** Player ticks between live-path credit checks for an online player. */
    static final int CHECK_INTERVAL_TICKS = 100;

    /** Live mission -> chapters it closes, in chronicle order. */
    public static final Map<String, List<String>> LIVE_TO_CHAPTERS;
    static {
        // Insertion order is kept, so credits() returns chapters in this order. One mission may
        // close several chapters; the Mangekyo awakening closes CI2 and PMS2.
        Map<String, List<String>> map = new LinkedHashMap<>();
        map.put("iceeramen:sasuke_chidori_training", Collections.singletonList("CS1"));
        map.put("iceeramen:sasuke_chidori_current_mastery", Collections.singletonList("CS3"));
        map.put("iceeramen:sasuke_severing_bonds", Collections.singletonList("CS4"));
        map.put("iceeramen:sasuke_surpassing_the_serpent", Collections.singletonList("CS5"));
        map.put("iceeramen:sasuke_fated_brothers", Collections.singletonList("PMS1"));
        map.put("iceeramen:itachi_shackling_stakes_mission", Collections.singletonList("CI1"));
        map.put("iceeramen:itachi_mangekyo_awakening", Arrays.asList("CI2", "PMS2"));
        map.put("iceeramen:itachi_night_of_tragedy", Collections.singletonList("CI3"));
        LIVE_TO_CHAPTERS = Collections.unmodifiableMap(map);
    }

    private UchihaLegacyPaths() {
    }

    /** True when the path is Sasuke's or Itachi's, the player is chapter-only,
     * and that path's first chapter is registered in the Chronicle. */
    public static boolean legacyPathClosed(@Nullable ServerPlayerEntity player, @Nullable String pathId) {
        if (player == null || pathId == null || !ClanLineAuthority.chapterOnly(player)) {
            return false;
        }
        // Any other path id gives null, so the method returns false.
        String first = SASUKE_PATH_ID.equals(pathId) ? SASUKE_FIRST_CHAPTER
                : ITACHI_PATH_ID.equals(pathId) ? ITACHI_FIRST_CHAPTER : null;
        return first != null && ChronicleRegistry.mission(first) != null;
    }

    /** Text shown for a closed Uchiha path. */
    public static String closedText(String pathId) {
        // Every id other than Itachi's, including unknown ones, is named Sasuke.
        String name = ITACHI_PATH_ID.equals(pathId) ? "Itachi" : "Sasuke";
        return "The " + name + " Uchiha path now continues as Uchiha clan chapters in the Story tab. "
                + "Finished missions count there.";
    }

    /** The chapters owed for the given completed live missions: a chapter counts
     * only if every clan-mission move in it is owned according to {@code ownsMove}. */
    public static List<String> credits(Set<String> liveComplete, Predicate<String> ownsMove) {
        // A set, so a chapter reachable from two missions is credited once. It is linked, so map
        // order is kept.
        Set<String> credited = new LinkedHashSet<>();
        for (Map.Entry<String, List<String>> entry : LIVE_TO_CHAPTERS.entrySet()) {
            if (!liveComplete.contains(entry.getKey())) {
                continue;
            }
            for (String chapter : entry.getValue()) {
                boolean owned = true;
                for (String move : ChronicleClanLines.moves(chapter)) {
                    JutsuTreeNode node = ChronicleClanLines.node(move);
                    if (node == null || !node.isClanMissionAcquired() || !ownsMove.test(move)) {
                        // Only a known clan-mission move the player does not own blocks the
                        // chapter, so a chapter with no moves is always credited. Example: moves A
                        // (clan, owned) and B (unknown) credit the chapter. If A is not owned, the
                        // chapter is not credited.
                        if (node != null && node.isClanMissionAcquired()) {
                            owned = false;
                            break;
                        }
                        // Unknown moves and moves not acquired through clan
                        // missions do not block the credit.
                    }
                }
                if (owned) {
                    credited.add(chapter);
                }
            }
        }
        // A fresh list in LIVE_TO_CHAPTERS order.
        return new ArrayList<>(credited);
    }

    /** Completed live missions from a player's build data. */
    public static Set<String> liveComplete(CompoundNBT build) {
        Set<String> done = new LinkedHashSet<>();
        CompoundNBT missions = build.func_74775_l("clan_missions").func_74775_l("missions");
        for (String id : missions.func_150296_c()) {
            // Entries that are not compounds are skipped, and the state must equal "complete"
            // exactly.
            if (missions.func_150297_b(id, Constants.NBT.TAG_COMPOUND)
                    && "complete".equals(missions.func_74775_l(id).func_74779_i("state"))) {
                done.add(id);
            }
        }
        return done;
    }

    /** Credits whatever is owed right now; returns the number of chapters newly
     * completed. Server-side only, and only for chapter-only players. */
    public static int apply(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K
                || !ClanLineAuthority.chapterOnly(player)) {
            return 0;
        }
        // A null peek means there is no Chronicle data to check, and the bridge goes on.
        CompoundNBT peeked = ChronicleState.peek(player);
        if (peeked != null && ChronicleState.hasFlag(peeked, RECEIPT)) {
            return 0; // already bridged
        }
        Set<String> live = liveComplete(ShinobiBuildSystem.getData(player));
        // This returns before the receipt is set. A player with no finished live mission keeps
        // being checked and can still be credited after finishing one.
        if (live.isEmpty()) {
            return 0;
        }
        CompoundNBT root = ChronicleState.root(player);
        List<String> chapters = credits(live, move -> owns(player, move));

        String active = ChronicleState.activeMission(root);
        int credited = 0;
        for (String chapter : chapters) {
            // Chapters skipped here (active, unregistered, already complete) are never credited
            // later, because the receipt below is set regardless.
            if (chapter.equals(active) || ChronicleRegistry.mission(chapter) == null
                    || ChronicleState.isComplete(root, chapter)) {
                continue;
            }
            ChronicleState.markComplete(root, chapter, System.currentTimeMillis());
            // Locale.ROOT keeps the key independent of the server locale: "CS1" becomes
            // "uchiha.legacy_credit.cs1".
            ChronicleState.setFlag(root, CREDITED_PREFIX + chapter.toLowerCase(Locale.ROOT), true);
            credited++;
        }
        // Set even when nothing was credited. From then on apply() returns 0 for this player.
        ChronicleState.setFlag(root, RECEIPT, true);
        if (credited > 0) {
            // The chapters list holds every owed chapter, including skipped ones, so it can be
            // longer than the count.
            IceeramenMod.LOGGER.info("Uchiha clan lines: credited {} chapter(s) {} to {} from the live clan path.",
                    credited, chapters, player.func_195047_I_());
            ChronicleProgress.changed(player, "Uchiha live path credit");
        }
        return credited;
    }

    /** Admin helper: sets the unlock flag of every registered chapter in both
     * Uchiha lines and marks those chapters complete, skipping the active
     * chapter. Returns how many chapters were newly completed. */
    public static int completeLinesForAdmin(ServerPlayerEntity player) {
        // Unlike apply(), there is no chapter-only check, and no receipt or credit flags are
        // written.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return 0;
        }
        CompoundNBT root = ChronicleState.root(player);
        String active = ChronicleState.activeMission(root);
        // One timestamp is shared by every chapter completed in this call.
        long now = System.currentTimeMillis();
        int completed = 0;
        for (String arc : UCHIHA_PATH_LINES) {
            ChronicleClanLines.Line line = ChronicleClanLines.line(arc);
            if (line == null) {
                continue;
            }
            for (String chapter : line.chapters().keySet()) {
                if (chapter.equals(active) || ChronicleRegistry.mission(chapter) == null) {
                    continue;
                }
                // Set before the completeness check, so already complete chapters also get their
                // unlock flag. The active chapter gets neither.
                ChronicleState.setFlag(root, ChronicleClanLines.unlockFlag(chapter), true);
                if (ChronicleState.isComplete(root, chapter)) {
                    continue;
                }
                ChronicleState.markComplete(root, chapter, now);
                completed++;
            }
        }
        if (completed > 0) {
            ChronicleProgress.changed(player, "admin unlock all Uchiha lines");
        }
        return completed;
    }

    /** The Uchiha lines the admin helper covers. */
    static final List<String> UCHIHA_PATH_LINES = Arrays.asList("built_sasuke", "built_itachi");

    /**
     * Unknown moves count as not owned.
     */
    static boolean owns(ServerPlayerEntity player, String move) {
        JutsuTreeNode node = ChronicleClanLines.node(move);
        return node != null && JutsuTreeSystem.isNodeUnlocked(player, node);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            safeApply((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) {
            return;
        }
        // One check per CHECK_INTERVAL_TICKS, when the counter's remainder is 7: at 7, 107, 207
        // and so on. Only the END phase passes, so there is at most one check per tick.
        if (event.player.field_70173_aa % CHECK_INTERVAL_TICKS != 7) {
            return;
        }
        safeApply((ServerPlayerEntity) event.player);
    }

    private static void safeApply(ServerPlayerEntity player) {
        try {
            // The receipt is set only after the loop, so a failure lets the bridge run again at
            // the next check. Chapters marked before the failure are then skipped as already
            // complete.
            apply(player);
        } catch (RuntimeException failure) {
            IceeramenMod.LOGGER.error("Uchiha clan lines: live path credit failed for {}",
                    player.func_195047_I_(), failure);
        }
    }
}
