/*
 * Keeps one visible status compound while remembering the layers that feed it: a direct
 * contribution, plus area contributions kept in a nested compound and keyed per provenance and
 * source. merge folds an incoming status into the previous one. reconcile drops expired or
 * filtered layers and copies the strongest survivor to the top level. soften halves every layer's
 * level and then reconciles. A status with no area layers is stored flat, and once the last area
 * layer is gone, reconcile collapses the result back to that flat form.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.function.Predicate;

import net.mcreator.iceeramen.systems.jutsu.JutsuControlProvenance;
import net.minecraft.nbt.CompoundNBT;

/** Layered NBT contribution storage. A direct application replaces the direct contribution,
 *  area contributions are kept per source, and the strongest live layer becomes the visible
 *  status. Expired or removed area layers are trimmed on each reconcile. */
final class StatusContributionLedger {
    private static final String AREAS = "area_contributions";
    private static final String DIRECT = "direct_contribution";
    private static final String PROVENANCE = "provenance";

    private StatusContributionLedger() {}

    static CompoundNBT merge(CompoundNBT previous, CompoundNBT incoming, CompoundNBT provenance, long now) {
        // A copy of the provenance is attached to the incoming compound itself, so the caller's
        // compound is modified.
        incoming.func_218657_a(PROVENANCE, provenance.func_74737_b());
        boolean area = JutsuControlProvenance.isArea(provenance);
        // A direct application on a flat or absent status simply replaces it. Layering starts only
        // once an area contribution is involved.
        if (!area && (previous == null || !previous.func_150297_b(AREAS, 10))) return incoming;

        CompoundNBT holder = previous == null ? new CompoundNBT() : previous.func_74737_b();
        if (!holder.func_150297_b(AREAS, 10)) {
            // When a flat status is converted, it becomes the direct layer. Its top-level keys
            // also stay in the copy, but they are discarded when reconcile rebuilds the result
            // from the winner.
            if (!holder.isEmpty()) holder.func_218657_a(DIRECT, previous.func_74737_b());
            holder.func_218657_a(AREAS, new CompoundNBT());
        }
        if (area) {
            // The key is built from the provenance and the source, so a repeat from the same area
            // source replaces its earlier layer instead of stacking.
            holder.func_74775_l(AREAS)
                    .func_218657_a(JutsuControlProvenance.contributionKey(
                            provenance, incoming.func_74779_i("source")), incoming);
        } else {
            holder.func_218657_a(DIRECT, incoming);
        }
        return reconcile(holder, now, ignored -> false);
    }

    static CompoundNBT reconcile(CompoundNBT status, long now, Predicate<CompoundNBT> removeArea) {
        // A flat status is kept only while it is alive.
        if (!status.func_150297_b(AREAS, 10)) return alive(status, now) ? status : null;
        CompoundNBT areas = status.func_74775_l(AREAS).func_74737_b();
        CompoundNBT direct = status.func_150297_b(DIRECT, 10) ? status.func_74775_l(DIRECT).func_74737_b() : null;
        if (direct != null && !alive(direct, now)) direct = null;

        CompoundNBT winner = direct;
        // Iterates over a snapshot of the keys, because expired or filtered layers are removed
        // from the same compound during the loop.
        for (String key : new ArrayList<>(areas.func_150296_c())) {
            CompoundNBT candidate = areas.func_74775_l(key);
            if (!alive(candidate, now) || removeArea.test(candidate.func_74775_l(PROVENANCE))) {
                areas.func_82580_o(key);
            } else if (stronger(candidate, winner)) {
                winner = candidate;
            }
        }
        if (winner == null) return null;
        CompoundNBT result = winner.func_74737_b();
        // Layer bookkeeping is reattached only while an area layer survives. Otherwise the result
        // is a flat copy of the winner, which then can only be the direct layer.
        if (!areas.isEmpty()) {
            result.func_218657_a(AREAS, areas);
            if (direct != null) result.func_218657_a(DIRECT, direct);
        }
        return result;
    }

    private static boolean alive(CompoundNBT status, long now) {
        // expires must be stored as a numeric tag. A negative value means the status never ends,
        // and a missing value counts as expired.
        return status.func_150297_b("expires", 99)
                && (status.func_74763_f("expires") < 0L || status.func_74763_f("expires") > now);
    }

    /** Halves every layer's level, rounding up; layers already at the lowest level are dropped. */
    static CompoundNBT soften(CompoundNBT status, long now) {
        CompoundNBT result = status.func_74737_b();
        if (!result.func_150297_b(AREAS, 10)) return softenOne(result) ? result : null;
        CompoundNBT areas = result.func_74775_l(AREAS);
        for (String key : new ArrayList<>(areas.func_150296_c()))
            if (!softenOne(areas.func_74775_l(key))) areas.func_82580_o(key);
        if (result.func_150297_b(DIRECT, 10) && !softenOne(result.func_74775_l(DIRECT)))
            result.func_82580_o(DIRECT);
        return reconcile(result, now, ignored -> false);
    }

    private static boolean softenOne(CompoundNBT status) {
        // The amplifier is zero-based, so level is one higher. Amplifier 4 (level 5) becomes
        // ceil(5/2) = 3, stored as 2. Amplifier 1 becomes 0, and amplifier 0 or below is dropped.
        int level = status.func_74762_e("amplifier") + 1;
        if (level <= 1) return false;
        status.func_74768_a("amplifier", Math.max(1, (int) Math.ceil(level / 2.0)) - 1);
        return true;
    }

    private static boolean stronger(CompoundNBT candidate, CompoundNBT previous) {
        if (previous == null) return true;
        // A higher amplifier wins outright. On a tie, the candidate wins only if the current pick
        // has an end and the candidate either never ends or ends later. Equal ends keep the
        // current pick, so a live direct layer beats an equal area layer.
        if (candidate.func_74762_e("amplifier") != previous.func_74762_e("amplifier"))
            return candidate.func_74762_e("amplifier") > previous.func_74762_e("amplifier");
        long candidateEnd = candidate.func_74763_f("expires");
        long previousEnd = previous.func_74763_f("expires");
        return previousEnd >= 0L && (candidateEnd < 0L || candidateEnd > previousEnd);
    }
}
