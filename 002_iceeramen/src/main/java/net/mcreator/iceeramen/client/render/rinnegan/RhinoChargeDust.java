/*
 * Emits client-side ground dust under the four named foot anchors of a rhino summon while it is in
 * its rush_start or rush action. render can be called every frame, so two things thin it out: due
 * limits emission to every fourth action tick for rush_start and every second one for rush, and
 * LAST_TICK allows at most one emission per world tick for each body. For each foot it probes
 * downward for a block with a non-empty collision shape and places the particles on its top
 * surface. Every particle must also pass JutsuVisualBudget before it is spawned.
 */
package net.mcreator.iceeramen.client.render.rinnegan;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.jutsu.AnimalKind;
import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.particles.BlockParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only dust kicked up under a rhino summon's feet during its `rush_start` and `rush` actions.
 * It never touches model parts, transforms or projectile state.
 * Every emitted particle is gated by `JutsuVisualBudget`.
 */
@OnlyIn(Dist.CLIENT)
public final class RhinoChargeDust {
    /**
     * The array position becomes footIndex, which feeds the per-particle budget seed, so
     * reordering these names changes which particles the budget admits.
     */
    private static final String[] FEET = {"leg_front_left_foot", "leg_front_right_foot", "leg_hind_left_foot", "leg_hind_right_foot"};
    /**
     * Weak keys let entries for discarded summon entities be collected without explicit removal.
     */
    private static final Map<AnimalSummonEntity, Long> LAST_TICK = new WeakHashMap<>();

    private RhinoChargeDust() {
    }

    public static void render(AnimalSummonEntity body, float partial) {
        Minecraft mc = Minecraft.func_71410_x();
        // 4096 is 64 squared, so summons more than 64 blocks from the player emit nothing.
        if (body.kind() != AnimalKind.RHINO || body.dying() || mc.field_71441_e == null || mc.field_71439_g == null
                || mc.func_147113_T() || mc.field_71439_g.func_70068_e(body) > 4096.0
                || !due(body.action(), body.actionAge())) {
            return;
        }
        long tick = mc.field_71441_e.func_82737_E();
        // The current tick is stored before the comparison, so the first frame of each tick both
        // records it and emits.
        Long last = LAST_TICK.put(body, tick);
        if (last != null && last == tick) {
            // Rendering runs every frame; emit at most once per world tick.
            return;
        }
        boolean charging = body.action().equals("rush");
        float scale = body.visualScale();
        // This is a velocity bias against the facing direction, scaled by body size: at scale 2
        // while rushing it is 0.4 per tick backwards, and 0.12 during rush_start.
        Vector3d trailing = Vector3d.func_189986_a(0, body.renderYaw(partial)).func_186678_a((charging ? -0.2 : -0.06) * scale);
        for (int footIndex = 0; footIndex < FEET.length; footIndex++) {
            Vector3d foot = body.anchor(FEET[footIndex], partial);
            // Sampling starts 0.25 above the body's base, so a foot standing inside a partial
            // block such as a slab still finds that block.
            BlockPos ground = new BlockPos(foot.field_72450_a, body.func_226278_cu_() + 0.25, foot.field_72449_c);
            BlockState state = null;
            double y = body.func_226278_cu_();
            // At most three blocks are checked: the starting block and the two below it. The loop
            // stops early at a position that is not loaded.
            for (int below = 0; below < 3 && mc.field_71441_e.func_175667_e(ground); below++, ground = ground.func_177977_b()) {
                BlockState sampled = mc.field_71441_e.func_180495_p(ground);
                VoxelShape shape = sampled.func_196952_d(mc.field_71441_e, ground);
                if (!shape.func_197766_b()) {
                    state = sampled;
                    // The surface is the top of the collision shape plus 0.04, which keeps
                    // particles just above it.
                    y = ground.func_177956_o() + shape.func_197758_c(Direction.Axis.Y) + 0.04;
                    break;
                }
            }
            // Feet with no ground found, or with ground more than 0.75 from the body's base, get
            // no dust. An example is a foot hanging over a ledge.
            if (state == null || Math.abs(y - body.func_226278_cu_()) > 0.75) {
                continue;
            }
            Vector3d point = new Vector3d(foot.field_72450_a, y, foot.field_72449_c);
            // The first particle per foot is block dust of the sampled state. The rest, two while
            // rushing and one during rush_start, use the other particle type.
            for (int i = 0; i < (charging ? 3 : 2); i++) {
                // Gives a deterministic seed per body, tick, foot and slot. For example, id 2,
                // tick 100, foot 1 and i 0 give 62 + 1700 + 7 = 1769.
                int seed = body.func_145782_y() * 31 + (int) tick * 17 + footIndex * 7 + i;
                if (!JutsuVisualBudget.tryConsumeAmbient(mc.field_71441_e, point, seed)) {
                    continue;
                }
                double dx = (mc.field_71441_e.field_73012_v.nextDouble() - 0.5) * 0.25 * scale + trailing.field_72450_a;
                double dz = (mc.field_71441_e.field_73012_v.nextDouble() - 0.5) * 0.25 * scale + trailing.field_72449_c;
                Particle particle = mc.field_71452_i.func_199280_a(i == 0 ? new BlockParticleData(ParticleTypes.field_197611_d, state) : ParticleTypes.field_197598_I,
                        point.field_72450_a + (mc.field_71441_e.field_73012_v.nextDouble() - 0.5) * 0.6 * scale,
                        point.field_72448_b,
                        point.field_72449_c + (mc.field_71441_e.field_73012_v.nextDouble() - 0.5) * 0.6 * scale,
                        dx,
                        (0.07 + mc.field_71441_e.field_73012_v.nextDouble() * 0.11) * scale,
                        dz);
                if (particle != null) {
                    // Lifetime is 12 to 18 ticks.
                    particle.func_187114_a(12 + mc.field_71441_e.field_73012_v.nextInt(7));
                    particle.func_70541_f(scale);
                    // Only non-block particles are tinted a fixed tan and given a further fixed
                    // scale.
                    if (i > 0) {
                        particle.func_70538_b(0.65F, 0.58F, 0.47F);
                        particle.func_70541_f(charging ? 1.2F : 0.85F);
                    }
                }
            }
        }
    }

    public static boolean due(String action, int age) {
        // A negative age is never due. Any action other than the two rush actions is never due.
        return age >= 0 && ("rush_start".equals(action) ? age % 4 == 0 : "rush".equals(action) && age % 2 == 0);
    }
}
