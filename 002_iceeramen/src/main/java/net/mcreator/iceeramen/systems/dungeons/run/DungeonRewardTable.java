package net.mcreator.iceeramen.systems.dungeons.run;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * The dungeon chest reward table, used both to roll rewards and to build their wire form.
 *
 * <h3>Reward pool (identical across all dungeons / difficulties)</h3>
 * <ul>
 *   <li><b>Ryo 1</b>: always rolled, 1500–3000 scaled by difficulty</li>
 *   <li><b>Ryo 2</b>: 400–900 per draw</li>
 *   <li>Clan Reroll Credit (20) · Enhanced Clan Reroll (10) · Enhanced DNA Roll Credit (20)</li>
 *   <li>Cursed Seal Stage 1 Set (100) · Cursed Seal Stage 2 Set (50)</li>
 * </ul>
 *
 * <p>Each draw picks one of 1000 buckets. The item kinds take the first 200; the remaining
 * 800 buckets are RYO, whose amount is that draw's Ryo 2.
 */
public final class DungeonRewardTable {
    /** A reward kind a single draw can land on. */
    public enum Kind {
        /**
         * Bucket counts are used in declaration order by kindForBucket, so reordering these
         * constants moves each kind's bucket range. Here clan reroll gets 0–19, enhanced clan
         * reroll 20–29, enhanced DNA 30–49, seal 1 set 50–149 and seal 2 set 150–199, 200 buckets
         * in all.
         */
        CLAN_REROLL("clan_reroll", "Clan Reroll Credit", "iceeramen:clan_reroll", 20),
        ENHANCED_CLAN_REROLL("enhanced_clan_reroll", "Enhanced Clan Reroll", "iceeramen:clan_reroll", 10),
        ENHANCED_DNA("enhanced_dna", "Enhanced DNA Roll Credit", "iceeramen:crystal_dna", 20),
        SEAL1_SET("seal1_set", "Cursed Seal Stage 1 Set", "iceeramen:outfit_sound_tayuya_seal1_chest", 100),
        SEAL2_SET("seal2_set", "Cursed Seal Stage 2 Set", "iceeramen:outfit_sound_tayuya_seal2_chest", 50),
        /** Filler kind for every bucket past the item weights. */
        RYO("ryo", "Ryo", "minecraft:gold_nugget", 0);

        /** Stable wire name. */
        public final String wire;
        public final String displayName;
        /** Icon resource id sent to the client. */
        public final String icon;
        final int buckets;

        Kind(String wire, String displayName, String icon, int buckets) {
            this.wire = wire;
            this.displayName = displayName;
            this.icon = icon;
            this.buckets = buckets;
        }

        /**
         * Returns null for an unknown or null wire name, so callers must handle a missing kind.
         */
        public static Kind fromWire(String wire) {
            for (Kind v : values()) if (v.wire.equals(wire)) return v;
            return null;
        }
    }

    /** Base Ryo 1 range, scaled by difficulty. */
    public static final int RYO1_MIN = 1500;
    public static final int RYO1_MAX = 3000;
    /** Ryo 2 range, per draw. */
    public static final int RYO2_MIN = 400;
    public static final int RYO2_MAX = 900;

    /** Total bucket count; buckets past the item weights are RYO. */
    static final int BUCKETS = 1000;

    /** The hat/chest/pants item ids of a seal set kind, or null for other kinds. */
    public static String[] setPieces(Kind k) {
        // Only the two seal set kinds yield pieces; any other kind, or null, gives null. A new
        // array is built on each call.
        String stage = k == Kind.SEAL1_SET ? "seal1" : k == Kind.SEAL2_SET ? "seal2" : null;
        if (stage == null) return null;
        String base = "outfit_sound_tayuya_" + stage + "_";
        return new String[]{base + "hat", base + "chest", base + "pants"};
    }

    /** Reward draws per roll by difficulty: 1 Normal, 2 Hard, 3 Nightmare. */
    public static int drawCount(DungeonNetwork.Difficulty d) {
        // A null difficulty falls through to 1 draw, the same as Normal.
        return d == DungeonNetwork.Difficulty.NIGHTMARE ? 3 : d == DungeonNetwork.Difficulty.HARD ? 2 : 1;
    }

    /** The Ryo-1 multiplier in halves by difficulty (×1 Normal, ×1.5 Hard, ×2 Nightmare). */
    static int ryoHalves(DungeonNetwork.Difficulty d) {
        // Halves keep the 1.5× step in integer math. The callers multiply first and then divide by
        // 2, so Hard gives 1500*3/2 = 2250 and 3000*3/2 = 4500 with no truncation.
        return d == DungeonNetwork.Difficulty.NIGHTMARE ? 4 : d == DungeonNetwork.Difficulty.HARD ? 3 : 2;
    }

    /** Ryo-1 range for a difficulty. */
    public static int ryo1Min(DungeonNetwork.Difficulty d) { return RYO1_MIN * ryoHalves(d) / 2; }

    /**
     * Nightmare gives 3000–6000; roll treats both bounds as inclusive.
     */
    public static int ryo1Max(DungeonNetwork.Difficulty d) { return RYO1_MAX * ryoHalves(d) / 2; }

    /** 45s plus 15s per extra draw, in ticks. */
    public static long revealTimeoutTicks(DungeonNetwork.Difficulty d) {
        // Normal gives 45s = 900 ticks, Hard 60s = 1200 and Nightmare 75s = 1500, at 20 ticks per
        // second.
        return (long) (REVEAL_TIMEOUT_SECONDS + (drawCount(d) - 1) * REVEAL_TIMEOUT_EXTRA_DRAW_SECONDS) * 20L;
    }

    /** Base reveal timeout and the extra time per additional draw. */
    static final int REVEAL_TIMEOUT_SECONDS = 45;
    static final int REVEAL_TIMEOUT_EXTRA_DRAW_SECONDS = 15;

    /** One reward draw: a kind plus its Ryo 2 amount, which is paid when the kind is RYO. */
    public static final class Draw {
        public final Kind kind;
        /**
         * Kept for every kind, not only RYO, so asRyoFallback can turn any draw into Ryo without
         * rerolling the amount.
         */
        public final int ryo2;

        public Draw(Kind kind, int ryo2) {
            this.kind = kind;
            this.ryo2 = ryo2;
        }

        /** This draw as plain Ryo of the same amount. */
        public Draw asRyoFallback() { return new Draw(Kind.RYO, ryo2); }

        public String displayName() { return kind == Kind.RYO ? ryo2 + " Ryo" : kind.displayName; }
    }

    /** One roll for a player: Ryo 1 plus one or more draws. */
    public static final class Roll {
        public final int ryo1;
        /** The roll's difficulty; defaults to Normal. */
        public final DungeonNetwork.Difficulty difficulty;
        /** One entry per draw; never empty. */
        public final List<Draw> draws;
        /** The first draw, for callers that only look at a single reward. */
        public final Kind kind;
        /**
         * Both mirror draws.get(0). withDraw rebuilds the whole roll, so they stay in step after a
         * replacement.
         */
        public final int ryo2;

        public Roll(int ryo1, DungeonNetwork.Difficulty difficulty, List<Draw> draws) {
            // Rejecting null or empty lists guarantees that draws.get(0) below cannot fail.
            if (draws == null || draws.isEmpty()) throw new IllegalArgumentException("a roll needs at least one draw");
            this.ryo1 = ryo1;
            this.difficulty = difficulty == null ? DungeonNetwork.Difficulty.NORMAL : difficulty;
            // The list is copied before wrapping, so later changes to the caller's list never
            // reach this roll.
            this.draws = Collections.unmodifiableList(new ArrayList<>(draws));
            this.kind = this.draws.get(0).kind;
            this.ryo2 = this.draws.get(0).ryo2;
        }

        /** Single-draw roll at Normal difficulty. */
        Roll(int ryo1, Kind kind, int ryo2) {
            this(ryo1, DungeonNetwork.Difficulty.NORMAL, Collections.singletonList(new Draw(kind, ryo2)));
        }

        /** Copy with the draw at {@code index} replaced. */
        public Roll withDraw(int index, Draw d) {
            List<Draw> next = new ArrayList<>(draws);
            // The index must be within 0..draws.size()-1, or set throws IndexOutOfBoundsException.
            next.set(index, d);
            return new Roll(ryo1, difficulty, next);
        }

        /** Copy with the first draw replaced by plain Ryo of the same amount. */
        public Roll asRyoFallback() { return withDraw(0, draws.get(0).asRyoFallback()); }
    }

    private DungeonRewardTable() {}

    /** Draw one roll at Normal difficulty. */
    public static Roll roll(Random rng) {
        return roll(rng, DungeonNetwork.Difficulty.NORMAL);
    }

    /** Draw one roll at a difficulty: the draw table is fixed, Ryo 1 and the draw count scale. */
    public static Roll roll(Random rng, DungeonNetwork.Difficulty difficulty) {
        DungeonNetwork.Difficulty d = difficulty == null ? DungeonNetwork.Difficulty.NORMAL : difficulty;
        // The +1 makes the max inclusive: at Normal the span is 1501, giving 1500–3000.
        int span1 = ryo1Max(d) - ryo1Min(d) + 1;
        int ryo1 = ryo1Min(d) + rng.nextInt(span1);
        List<Draw> draws = new ArrayList<>(drawCount(d));
        // The rng is consumed in a fixed order: ryo1 first, then a bucket and an amount per draw.
        // Changing that order changes results for a seeded Random.
        for (int i = 0; i < drawCount(d); i++) {
            // Each draw rolls the same table independently.
            Kind kind = kindForBucket(rng.nextInt(BUCKETS));
            // 400 + nextInt(501) gives 400–900 inclusive. It is rolled even when the kind is not
            // RYO.
            int ryo2 = RYO2_MIN + rng.nextInt(RYO2_MAX - RYO2_MIN + 1);
            draws.add(new Draw(kind, ryo2));
        }
        return new Roll(ryo1, d, draws);
    }

    /** Maps a bucket index to its kind; buckets beyond the kind total are the RYO filler. */
    static Kind kindForBucket(int bucket) {
        int edge = 0;
        for (Kind k : Kind.values()) {
            // RYO has 0 buckets and is skipped wherever it sits; every bucket at or past the
            // 200-bucket item total falls through to RYO.
            if (k == Kind.RYO) continue;
            edge += k.buckets;
            if (bucket < edge) return k;
        }
        return Kind.RYO;
    }

    /** One summary line; draws of the same kind combine into one row. */
    public static final class Notice {
        public final String name;
        public final int amount;

        Notice(String name, int amount) {
            this.name = name;
            this.amount = amount;
        }
    }

    /** Aggregate draws into per-kind notices, in first-seen order; all Ryo sums into one row. */
    public static List<Notice> drawNotices(List<Draw> draws) {
        Map<Kind, Integer> counts = new LinkedHashMap<>();
        int ryo = 0;
        for (Draw d : draws) {
            // Ryo amounts sum across draws, while counts still records where RYO was first seen.
            if (d.kind == Kind.RYO) ryo += d.ryo2;
            counts.merge(d.kind, 1, Integer::sum);
        }
        List<Notice> out = new ArrayList<>(counts.size());
        for (Map.Entry<Kind, Integer> e : counts.entrySet()) {
            // RYO becomes one row with amount 1 and the sum in its name. Draws of RYO 500, Clan
            // Reroll and RYO 700 give "1200 Ryo", then "Clan Reroll Credit" ×1. An empty input
            // gives an empty list.
            out.add(e.getKey() == Kind.RYO ? new Notice(ryo + " Ryo", 1)
                    : new Notice(e.getKey().displayName, e.getValue()));
        }
        return out;
    }

    /** Wire form of one draw: kind, Ryo amount for RYO, display name and icon. */
    static CompoundNBT drawToWire(Draw d) {
        CompoundNBT t = new CompoundNBT();
        t.func_74778_a("kind", d.kind.wire);
        // Only RYO draws carry the ryo2 tag; other kinds omit it.
        if (d.kind == Kind.RYO) t.func_74768_a("ryo2", d.ryo2);
        t.func_74778_a("name", d.displayName());
        t.func_74778_a("icon", d.kind.icon);
        return t;
    }

    /** The client's reveal nbt for one player's roll. */
    public static CompoundNBT toWire(String runToken, String dungeonId, Roll roll) {
        CompoundNBT wire = new CompoundNBT();
        wire.func_74778_a("runToken", runToken);
        wire.func_74778_a("dungeonId", dungeonId);
        wire.func_74778_a("difficulty", roll.difficulty.name());
        wire.func_74768_a("ryo1", roll.ryo1);
        ListNBT all = new ListNBT();
        for (Draw d : roll.draws) all.add(drawToWire(d));
        wire.func_218657_a("roll2s", all);
        // The first draw is also sent on its own.
        wire.func_218657_a("roll2", drawToWire(roll.draws.get(0)));
        return wire;
    }

    /** Receipt keys: per-player run key, so two winners never share a receipt. */
    public static String itemReceipt(String runToken, UUID player, int rollIndex) {
        String base = "dungeon:" + runToken + ":" + player + ":roll2";
        // Index 0 and any negative index share the unsuffixed key. Index 2 gives
        // "dungeon:<token>:<uuid>:roll2:2".
        return rollIndex <= 0 ? base : base + ":" + rollIndex;
    }

    public static String ryo1Key(String claimBase) {
        // Ryo 1 has a single key per claim base, separate from every vault2 key.
        return claimBase + ".vault1";
    }

    public static String ryo2Key(String claimBase, int rollIndex) {
        // Same index rule as itemReceipt: 0 or below gives "<base>.vault2", and 3 gives
        // "<base>.vault2.3".
        return rollIndex <= 0 ? claimBase + ".vault2" : claimBase + ".vault2." + rollIndex;
    }
}
