/*
 * Finds, for a living target, which extraction chain currently binds it and reports that chain's
 * sealing progress, or 0 when none does. progress scans chain entities near the target at most
 * once per tick value per target id, and caches the chosen chain in a Sample. Later calls in the
 * same tick reuse that chain with their own partialTicks. remainingChakra passes that progress to
 * UzumakiChainsSealingVisualPlan. The cache is static, shared by all callers and tied to the last
 * world seen.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.client.ClientEntitySearch;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side sealing progress of the extraction chains bound to a target, sampled once per world tick.
 */
@OnlyIn(Dist.CLIENT)
public final class UzumakiChainsSealingVisuals {

    /**
     * Keyed by entity id in first-insertion order. Putting an id again for a later tick keeps its
     * place, so the eviction below drops the id that was first cached longest ago, not the least
     * recently used one.
     */
    private static final Map<Integer, Sample> SAMPLES = new LinkedHashMap<>();
    /**
     * World the cached ids belong to; an id only means something within one world.
     */
    private static World world;

    private UzumakiChainsSealingVisuals() {
    }

    public static float remainingChakra(LivingEntity target, float partialTicks) {
        return UzumakiChainsSealingVisualPlan.remainingChakra(progress(target, partialTicks));
    }

    public static float progress(LivingEntity target, float partialTicks) {
        // Returns 0 for a null target, a target with no world, or one whose world's field_72995_K
        // flag is false.
        if (target == null || target.field_70170_p == null || !target.field_70170_p.field_72995_K) {
            return 0.0F;
        }
        // Identity comparison: any change of world discards every sample, since the same id can
        // name a different entity there.
        if (world != target.field_70170_p) {
            SAMPLES.clear();
            world = target.field_70170_p;
        }
        long tick = world.func_82737_E();
        Sample sample = SAMPLES.get(target.func_145782_y());
        // A missing sample, or one from an earlier tick, triggers a fresh scan. A cached null
        // chain is still a valid result for its tick, so a target with no chains is scanned only
        // once per tick.
        if (sample == null || sample.tick != tick) {
            UzumakiJutsuEntities.UzumakiChainsEntity selected = null;
            AxisAlignedBB around = target.func_174813_aQ().func_186662_g(42.0D);
            List<UzumakiJutsuEntities.UzumakiChainsEntity> chains = ModeRenderOptimizations.fastEntitySearch()
                    && world instanceof ClientWorld
                    ? ClientEntitySearch.within((ClientWorld) world, UzumakiJutsuEntities.UzumakiChainsEntity.class, around, null)
                    : world.func_217357_a(UzumakiJutsuEntities.UzumakiChainsEntity.class, around);
            for (UzumakiJutsuEntities.UzumakiChainsEntity chain : chains) {
                if (!isExtractionChain(chain, target)) {
                    continue;
                }
                // The strict comparison keeps the first chain found on ties; e.g. qualifying
                // chains at 0.3 and 0.7 select the 0.7 one.
                if (selected == null || chain.getSealingProgress(partialTicks) > selected.getSealingProgress(partialTicks)) {
                    selected = chain;
                }
            }
            sample = new Sample(tick, selected);
            SAMPLES.put(target.func_145782_y(), sample);
            // Caps the cache at 256 targets by removing the oldest-inserted ids.
            while (SAMPLES.size() > 256) {
                SAMPLES.remove(SAMPLES.keySet().iterator().next());
            }
        }
        // Rechecked on every call because the cached chain may have stopped qualifying since this
        // tick's scan.
        return sample.chain != null && isExtractionChain(sample.chain, target)
                ? sample.chain.getSealingProgress(partialTicks)
                : 0.0F;
    }

    /**
     * A chain qualifies only when its field_70128_L flag is false, it binds this exact target
     * instance, and its state is 6, or 4 with a non-empty sealing beast id.
     */
    private static boolean isExtractionChain(UzumakiJutsuEntities.UzumakiChainsEntity chain, LivingEntity target) {
        int state = chain.getState();
        return !chain.field_70128_L
                && ((state == 6)
                || (state == 4
                && !chain.getSealingBeastId().isEmpty()))
                && chain.getTargetLiving() == target;
    }

    private static final class Sample {
        private final long tick;
        private final UzumakiJutsuEntities.UzumakiChainsEntity chain;

        private Sample(long tick, UzumakiJutsuEntities.UzumakiChainsEntity chain) {
            this.tick = tick;
            this.chain = chain;
        }
    }
}
