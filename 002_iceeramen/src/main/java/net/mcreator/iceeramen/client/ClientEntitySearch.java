/*
 * Searches client entities of one type against a box, either stopping at the first hit or
 * collecting every hit. find holds the shared scan and returns early when it is given no list.
 * within then sorts the hits by their stored chunk fields and, within each group that shares a
 * section, reorders them to match that section's own listing.
 */
package net.mcreator.iceeramen.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Finds client entities of a given type inside a box.
 *
 * Candidates come from ClientWorld's entity list and are kept only when they are in a loaded chunk
 * within the box's range and still listed in the chunk section that matches their recorded position.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientEntitySearch {

    private ClientEntitySearch() {

    }

    public static <T extends Entity> boolean any(final ClientWorld level, final Class<T> type,
            final AxisAlignedBB box, final Predicate<? super T> filter) {

        // A null list makes find return true on the first match instead of scanning all entities.
        return find(level, type, box, filter, null);
    }

    public static <T extends Entity> List<T> within(final ClientWorld level, final Class<T> type,
            final AxisAlignedBB box, final Predicate<? super T> filter) {

        final List<T> found = new ArrayList<>();
        find(level, type, box, filter, found);
        // Zero or one result needs no ordering, so the chunk lookups below are skipped.
        if (found.size() < 2) {
            return found;
        }

        // Sorts by field_70176_ah, then field_70164_aj, then field_70162_ai, so hits that share
        // all three values end up next to each other.
        found.sort(Comparator.comparingInt((final T entity) -> entity.field_70176_ah)
                .thenComparingInt(entity -> entity.field_70164_aj)
                .thenComparingInt(entity -> entity.field_70162_ai));

        // Entities sharing a chunk section are emitted in that section's own listing order.
        final List<T> ordered = new ArrayList<>(found.size());
        // Each pass takes one run of equal coordinate triples from start up to end, exclusive.
        for (int start = 0; start < found.size();) {
            final T first = found.get(start);
            int end = start + 1;
            while (end < found.size()
                    && found.get(end).field_70176_ah == first.field_70176_ah
                    && found.get(end).field_70164_aj == first.field_70164_aj
                    && found.get(end).field_70162_ai == first.field_70162_ai) {
                ++end;
            }

            if (end - start == 1) {
                ordered.add(first);
            } else {
                // The group becomes a set for membership tests while the section's listing is
                // walked, so the output takes the section's order and not the sort's.
                final Set<T> group = new HashSet<>(found.subList(start, end));
                // find already proved this chunk non-null for these same entities, so the lookup
                // is not checked again.
                final Chunk chunk = level.func_72863_F()
                        .func_217205_a(first.field_70176_ah, first.field_70164_aj, false);
                for (final T listed : chunk.func_177429_s()[first.field_70162_ai].func_219790_a(type)) {
                    if (group.contains(listed)) {
                        ordered.add(listed);
                    }
                }
            }
            start = end;
        }
        return ordered;
    }

    private static <T extends Entity> boolean find(final ClientWorld level,
            final Class<T> type,
            final AxisAlignedBB box,
            final Predicate<? super T> filter,
            final List<T> found) {

        // The radius widens the search so that entities recorded in a chunk just outside the box,
        // whose bounds still reach into it, are considered.
        final double radius = level.getMaxEntityRadius();
        final int minChunkX = MathHelper.func_76128_c((box.field_72340_a - radius) / 16.0D);
        // Floor for the start, ceiling for the end, and an exclusive end in the test below. With
        // box x 20 to 40 and radius 2: floor(18/16) is 1 and ceil(42/16) is 3, so chunks 1 and 2
        // pass.
        final int endChunkX = MathHelper.func_76143_f((box.field_72336_d + radius) / 16.0D);
        final int minChunkZ = MathHelper.func_76128_c((box.field_72339_c - radius) / 16.0D);
        final int endChunkZ = MathHelper.func_76143_f((box.field_72334_f + radius) / 16.0D);
        final int minSection = MathHelper.func_76128_c((box.field_72338_b - radius) / 16.0D);
        // Both section bounds use floor and are inclusive. They are clamped later to the chunk's
        // section array, since they can fall below 0 or past its end.
        final int maxSection = MathHelper.func_76128_c((box.field_72337_e + radius) / 16.0D);

        boolean any = false;
        for (final Entity entity : level.func_217416_b()) {
            if (!type.isInstance(entity) || !entity.field_70175_ag
                    || entity.field_70176_ah < minChunkX || entity.field_70176_ah >= endChunkX
                    || entity.field_70164_aj < minChunkZ || entity.field_70164_aj >= endChunkZ) {
                continue;
            }
            final Chunk chunk = level.func_72863_F()
                    .func_217205_a(entity.field_70176_ah, entity.field_70164_aj, false);
            // The lookup passes false, so a chunk that is not loaded yields null and the entity is
            // skipped.
            if (chunk == null) {
                continue;
            }
            final int lastSection = chunk.func_177429_s().length - 1;
            if (entity.field_70162_ai < MathHelper.func_76125_a(minSection, 0, lastSection)
                    || entity.field_70162_ai > MathHelper.func_76125_a(maxSection, 0, lastSection)) {
                continue;
            }

            final T candidate = type.cast(entity);
            // The checks run cheapest first: bounding-box overlap, then whether the recorded
            // section still lists the entity, and the caller's filter last, only for entities that
            // pass both.
            if (!candidate.func_174813_aQ().func_72326_a(box)
                    || !chunk.func_177429_s()[entity.field_70162_ai].contains(entity)
                    || (filter != null && !filter.test(candidate))) {
                continue;
            }
            if (found == null) {
                return true;
            }
            any = true;
            found.add(candidate);
        }
        // True if at least one entity matched, which happens only when a list was supplied.
        return any;
    }
}
