/*
 * Builds the NBT compounds that make up the dungeon panel state sent to the client. Callers build
 * dungeon() entries and member() rows into ListNBTs and build the ready-check tag with check().
 * They may write encounter fields into a run tag, then pass all of these to root(), which nests
 * them under fixed keys with a revision number. The class holds no state beyond the member status
 * constants, so calls can be made in any order and each returns or fills a fresh tag.
 */
package net.mcreator.iceeramen.systems.dungeons.run;

import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;

/**
 * Builders for the dungeon panel state tag.
 *
 * Pure NBT construction with no world/network access; null strings are written as empty.
 */
public final class DungeonStateWire {
    /** Member status values for the members status column. */
    public static final String READY = "READY";
    public static final String WAITING = "WAITING";
    public static final String BUSY = "BUSY";
    public static final String ONLINE = "ONLINE";
    public static final String OFFLINE = "OFFLINE";

    private DungeonStateWire() {
    }

    /** One Dungeons tab entry. difficulties lists every difficulty. */
    public static CompoundNBT dungeon(String id, String name, String line, String rank,
            int minParty, int maxParty, String lockReason) {
        CompoundNBT d = new CompoundNBT();
        d.func_74778_a("id", id);
        d.func_74778_a("name", name);
        d.func_74778_a("line", line);
        d.func_74778_a("rank", rank);
        d.func_74768_a("minParty", minParty);
        d.func_74768_a("maxParty", maxParty);
        // locked is derived from the reason: a null or empty reason gives locked false and an
        // empty lockReason, and any other text gives true.
        d.func_74757_a("locked", lockReason != null && !lockReason.isEmpty());
        d.func_74778_a("lockReason", lockReason == null ? "" : lockReason);
        ListNBT diffs = new ListNBT();
        // Adds each Difficulty constant in declaration order, so every dungeon entry carries the
        // same full list regardless of the other arguments.
        for (DungeonNetwork.Difficulty diff : DungeonNetwork.Difficulty.values())
            diffs.add(StringNBT.func_229705_a_(diff.name()));
        d.func_218657_a("difficulties", diffs);
        return d;
    }

    /** One members-panel row; online is true unless status is OFFLINE. */
    public static CompoundNBT member(UUID id, String name, String status, String reason,
            boolean leader, boolean self) {
        CompoundNBT m = new CompoundNBT();
        // id is dereferenced directly, so a null UUID throws NullPointerException.
        m.func_74778_a("id", id.toString());
        m.func_74778_a("name", name == null ? "" : name);
        m.func_74778_a("status", status);
        m.func_74778_a("reason", reason == null ? "" : reason);
        // online is false only for an exact OFFLINE match; READY, WAITING, BUSY, ONLINE and any
        // other string give true.
        m.func_74757_a("online", !OFFLINE.equals(status));
        m.func_74757_a("leader", leader);
        m.func_74757_a("self", self);
        return m;
    }

    /** The ready-check strip. */
    public static CompoundNBT check(boolean active, String dungeonId,
            String difficulty, int secondsLeft, int total, int countdown,
            boolean iAmReady) {
        CompoundNBT c = new CompoundNBT();
        c.func_74757_a("active", active);
        c.func_74778_a("dungeonId", dungeonId == null ? "" : dungeonId);
        c.func_74778_a("difficulty", difficulty == null ? "" : difficulty);
        c.func_74768_a("secondsLeft", secondsLeft);
        c.func_74768_a("total", total);
        c.func_74768_a("countdown", countdown);
        c.func_74757_a("iAmReady", iAmReady);
        return c;
    }

    /** Writes an in-progress encounter into the run tag; negative counts are clamped to 0. */
    public static void encounter(CompoundNBT run, String kind, String roomName,
            String phase, int wave, int waveCount, String waveLabel,
            int enemiesLeft, String hint, int countdownTicks) {
        run.func_74778_a("encounter", kind == null ? "" : kind);
        run.func_74778_a("roomName", roomName == null ? "" : roomName);
        run.func_74778_a("phase", phase == null ? "" : phase);
        // Each int written below is floored at 0, so a wave of -2 is stored as 0 while 3 stays 3.
        run.func_74768_a("wave", Math.max(0, wave));
        run.func_74768_a("waveCount", Math.max(0, waveCount));
        run.func_74778_a("waveLabel", waveLabel == null ? "" : waveLabel);
        run.func_74768_a("enemiesLeft", Math.max(0, enemiesLeft));
        run.func_74778_a("hint", hint == null ? "" : hint);
        // The tick count is stored under the key countdown, the same key name the check tag uses
        // for its own countdown argument.
        run.func_74768_a("countdown", Math.max(0, countdownTicks));
    }

    /** {@link #encounter} from a server projection, with the room name added by the caller. */
    public static void encounter(CompoundNBT run, DungeonEncounterConfig.Progress p, String roomName) {
        // Reads the Progress fields directly, so p must be non-null; the room name comes from the
        // argument because it is not taken from p.
        encounter(run, p.kind, roomName, p.phase, p.wave, p.waveCount, p.waveLabel, p.enemiesLeft,
                p.hint, p.countdownTicks);
    }

    /** Top-level panel tag. root["run"] is an empty tag when no run is given. */
    public static CompoundNBT root(long rev, ListNBT dungeons, String role,
            ListNBT members, CompoundNBT check, String blocked,
            String notice, boolean inRun, CompoundNBT run) {
        CompoundNBT root = new CompoundNBT();
        root.func_74772_a("rev", rev);
        root.func_218657_a("dungeons", dungeons);
        root.func_74778_a("role", role);
        root.func_218657_a("members", members);
        root.func_218657_a("check", check);
        root.func_74778_a("blocked", blocked == null ? "" : blocked);
        root.func_74778_a("notice", notice == null ? "" : notice);
        root.func_74757_a("inRun", inRun);
        // A null run becomes a fresh empty compound, so the run key is always present; callers can
        // pass a tag already filled by encounter.
        root.func_218657_a("run", run == null ? new CompoundNBT() : run);
        return root;
    }
}
