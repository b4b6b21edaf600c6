package net.mcreator.iceeramen.systems.dungeons.run.encounter;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.dungeons.DungeonDefinition;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonEncounterConfig;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonRunService;

/**
 * Wires the Tayuya dungeon's wave rooms into {@link DungeonEncounterConfig}, keyed
 * by spawn segment id.
 *
 * <p>Entries are {@link DungeonWaveDirector.Entry#npc} pool rolls plus
 * {@link DungeonWaveDirector.Entry#fight} set pieces recruited mid-wave.
 */
public final class TayuyaDungeonEncounters {
    /**
     * Dungeon id paired with each segment key when the directors are registered.
     */
    public static final String DUNGEON = "tayuya";

    /** Spawn segment of the Sound Barracks. */
    public static final String BARRACKS = "s03_barracks";
    /** Spawn segment of the Cursed Seal Lab. */
    public static final String LAB = "s05_lab";
    /** Spawn segment of the Root-Breached Cistern. */
    public static final String CISTERN = "s07_cistern";

    // The middle of the lab hall.
    static final double LAB_MIDDLE_X = 4550.5;
    static final double LAB_MIDDLE_Y = 22.0;
    static final double LAB_MIDDLE_Z = 5523.5;
    /** Radius around the hall's middle that a member must reach to trigger the sub-wave. */
    static final double LAB_MIDDLE_RADIUS = 10.0;

    /** Blocks south of a cell marker that a broken-out shinobi is moved to. */
    static final int CELL_EXIT_DZ = 5;

    private static boolean registered;

    private TayuyaDungeonEncounters() {}

    /** Idempotent: installs the Tayuya directors into DungeonEncounterConfig once. */
    public static synchronized void register() {
        // The flag is set before the loop and the method is synchronized, so repeated or
        // concurrent calls install the directors only once.
        if (registered) {
            return;
        }
        registered = true;
        // Each room's list becomes one director, named after its room.
        for (Map.Entry<String, List<DungeonWaveDirector.SubWave>> room : rooms().entrySet()) {
            DungeonEncounterConfig.register(DUNGEON, room.getKey(), new DungeonWaveDirector(
                    room.getValue().toArray(new DungeonWaveDirector.SubWave[0])).named(roomName(room.getKey())));
        }
    }

    static String roomName(String segment) {
        if (BARRACKS.equals(segment)) {
            return "Sound Barracks";
        }
        if (LAB.equals(segment)) {
            return "Cursed Seal Lab";
        }
        if (CISTERN.equals(segment)) {
            return "Root-Breached Cistern";
        }
        // An unknown segment gets an empty name.
        return "";
    }

    /** The three rooms, keyed by spawn segment (registration order = entry order). */
    static Map<String, List<DungeonWaveDirector.SubWave>> rooms() {
        // Insertion order is kept, so the barracks, lab and cistern register in that order. The
        // returned map cannot be changed by callers.
        Map<String, List<DungeonWaveDirector.SubWave>> rooms = new LinkedHashMap<>();
        rooms.put(BARRACKS, barracks());
        rooms.put(LAB, lab());
        rooms.put(CISTERN, cistern());
        return Collections.unmodifiableMap(rooms);
    }

    /** Sound Barracks: three sub-waves. */
    static List<DungeonWaveDirector.SubWave> barracks() {
        return Arrays.asList(
                // The bunks on both sides.
                DungeonWaveDirector.SubWave.of(5, 6, 8)
                        .pool("story_exam_genin_sound", 2.0).pool("story_sound_lab_guard", 1.0)
                        .groups("bunks_w", "bunks_e"),
                // The dojo.
                DungeonWaveDirector.SubWave.of(4, 6, 8)
                        .pool("stone_chunin", 1.0).pool("cloud_chunin", 1.0).pool("story_sound_lab_guard", 1.0)
                        .groups("dojo"),
                // The yard; Dosu, Zaku and Kin join as elite adds, spawned at the dojo.
                DungeonWaveDirector.SubWave.of(2, 4, 6)
                        .pool("story_sound_lab_guard", 1.0)
                        .groups("yard")
                        .setPiece(DungeonWaveDirector.Entry.npc("story_dosu", 1.0, DungeonScalingMath.Role.ELITE_ADD),
                                DungeonWaveDirector.Entry.npc("story_zaku", 1.0, DungeonScalingMath.Role.ELITE_ADD),
                                DungeonWaveDirector.Entry.npc("story_kin", 1.0, DungeonScalingMath.Role.ELITE_ADD))
                        .setPieceGroups("dojo"));
    }

    /** Cursed Seal Lab: three sub-waves. */
    static List<DungeonWaveDirector.SubWave> lab() {
        // Only the cells sub-wave has an onSpawn hook. Each member spawned there is passed to
        // breakOut along with its marker.
        return Arrays.asList(
                // The cells: test subjects break out through the cell doors.
                DungeonWaveDirector.SubWave.of(6, 8, 10)
                        .pool("story_sound_test_subject", 4.0)
                        .pool("lava_specialist", 0.5).pool("boil_specialist", 0.5)
                        .pool("scorch_specialist", 0.5).pool("elite_ice_user", 0.5)
                        .groups("cells").onSpawn(TayuyaDungeonEncounters::breakOut),
                // The walkway, triggered once a member reaches the middle of the hall.
                DungeonWaveDirector.SubWave.of(4, 5, 6)
                        .pool("story_sound_lab_guard", 1.0)
                        .setPiece(
                                DungeonWaveDirector.Entry.npc("kaguya_specialist", 1.0),
                                1, 1, 2)
                        .groups("walkway").hint("Reach the middle of the hall")
                        .trigger(DungeonWaveDirector.Trigger.memberWithin(
                                LAB_MIDDLE_X, LAB_MIDDLE_Y, LAB_MIDDLE_Z, LAB_MIDDLE_RADIUS)),
                // The theatre, with the Kabuto fight as set piece.
                DungeonWaveDirector.SubWave.of(3, 5, 7)
                        .pool("story_sound_lab_guard", 1.0)
                        .markers("theatre1", "theatre2")
                        .setPiece(DungeonWaveDirector.Entry.fight("kabuto", "dungeon"))
                        .setPieceMarkers("theatre3"));
    }

    /** Root-Breached Cistern: three sub-waves. */
    static List<DungeonWaveDirector.SubWave> cistern() {
        return Arrays.asList(
                // The walkways.
                DungeonWaveDirector.SubWave.of(5, 7, 9)
                        .pool("mist_scout", 1.0).pool("jonin_water_user", 1.0).pool("rogue_scout", 1.0)
                        .groups("walkways"),
                // The island and the roots.
                DungeonWaveDirector.SubWave.of(5, 7, 9)
                        .pool("elite_ice_user", 1.0).pool("boil_specialist", 1.0)
                        .groups("island", "roots"),
                // Fire users at the markers c10-c12.
                DungeonWaveDirector.SubWave.of(6, 7, 10)
                        .pool("lava_specialist", 1.0).pool("scorch_specialist", 1.0)
                        .pool("lava_tracker", 1.0).pool("scorch_tracker", 1.0)
                        .markers("c10", "c11", "c12"));
    }

    /**
     * Opens the cell's spawn door and moves the shinobi out, facing south,
     * {@link #CELL_EXIT_DZ} blocks south of its marker.
     */
    static void breakOut(DungeonRunService.EncounterContext context, DungeonDefinition.Marker marker,
            ShinobiNpcEntity.CustomEntity npc) {
        // The door is looked up by the marker's own id.
        context.openSpawnDoor(marker.id);
        // Yaw 0 faces south, which is the same +Z direction as the exit offset below.
        npc.field_70177_z = 0f;
        npc.field_70759_as = 0f;
        // The +0.5 on X and Z centres the shinobi on the block. A marker at (10, 22, 40) sends it
        // to (10.5, 22, 45.5).
        npc.func_70634_a(marker.pos.func_177958_n() + 0.5,
                marker.pos.func_177956_o(),
                marker.pos.func_177952_p() + CELL_EXIT_DZ + 0.5);
    }
}
