package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.mcreator.iceeramen.particle.GreatFireballEmberParticle;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuClientEffects;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side explosive tag blast effects: a distance-scaled screen shake, an
 * optional brief whiteout flash and an ember burst. The overlay only draws while the
 * current world is the one the flash was started in.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class ExplosiveTagClientEffects {
    /** Blast variants carried in the low two bits of {@code variant}: the plain tag,
     *  the vest (bigger ember burst + wider shake) and the bee (small). */
    public static final int VARIANT_TAG = 0;
    public static final int VARIANT_VEST = 1;
    public static final int VARIANT_BEE = 2;

    /** Per-variant shake reach (blocks), peak strength, and duration (ticks). */
    private static final double[] SHAKE_REACH = {18.0, 28.0, 11.0};
    private static final float[] SHAKE_STRENGTH = {1.15f, 1.85f, 0.55f};
    private static final int[] SHAKE_TICKS = {7, 12, 5};
    /** Per-variant flash reach (blocks) and peak alpha. */
    private static final double[] FLASH_REACH = {10.0, 16.0, 6.0};
    private static final float[] FLASH_ALPHA = {0.55f, 0.72f, 0.32f};
    /**
     * A new flash in the same world within 6 ticks of the last one does not restart it.
     */
    private static final int FLASH_COOLDOWN_TICKS = 6;
    /**
     * The flash lasts 2 ticks: full peak during the first tick, 40% of the peak during the second.
     */
    private static final int FLASH_TICKS = 2;

    /**
     * Long.MIN_VALUE means no flash has run. flashWorld is reset together with it.
     */
    private static long flashStartTick = Long.MIN_VALUE;
    private static float flashPeak;
    private static ClientWorld flashWorld;

    private ExplosiveTagClientEffects() {}

    /**
     * Spawn the ember burst at {@code center} and trigger the screen shake and, when
     * bit 4 of {@code variant} is set, the whiteout flash. Everything here is cosmetic.
     *
     * @param blastScale ember size and speed factor, clamped to 0.3..3
     */
    public static void spawnBlast(ClientWorld world, Vector3d center, Vector3d normal, float blastScale, int variant, int id) {
        // Calls without a world or centre are ignored.
        if (world == null || center == null) {
            return;
        }
        // The low two bits index the per-variant arrays. Their value 3 is clamped to VARIANT_BEE.
        int kind = MathHelper.func_76125_a(variant & 3, VARIANT_TAG, VARIANT_BEE);
        // Bit 4 asks for the whiteout flash on this viewer.
        boolean flashViewer = (variant & 4) != 0;
        Minecraft mc = Minecraft.func_71410_x();
        Vector3d eye = mc.field_71460_t.func_215316_n().func_216785_c();
        // Distance is measured from the camera, not from the player.
        double d = eye.func_72438_d(center);
        double shakeReach = SHAKE_REACH[kind];
        if (d < shakeReach) {
            // Squared falloff: for the tag at 9 of 18 blocks, falloff is 0.5 and strength is 1.15
            // * 0.25 = 0.2875.
            float falloff = (float) (1.0 - d / shakeReach);
            LavaJutsuClientEffects.acceptImpactShake(SHAKE_TICKS[kind],
                    SHAKE_STRENGTH[kind] * falloff * falloff, id ^ 0x6C8E9CF5);
        }
        double flashReach = FLASH_REACH[kind];
        if (flashViewer && d < flashReach) {
            long now = world.func_82737_E();
            // The first flash in a world passes through the world check. The cooldown check alone
            // would fail, because now minus Long.MIN_VALUE overflows to a negative value.
            if (flashWorld != world || now - flashStartTick >= FLASH_COOLDOWN_TICKS) {
                flashStartTick = now;
                flashWorld = world;
                // Quadratic falloff: a tag flash at 5 of 10 blocks peaks at 0.55 * 0.75 = 0.4125.
                double near = d / flashReach;
                flashPeak = FLASH_ALPHA[kind] * (float) (1.0 - near * near);
            }
        }

        // Ember burst seeded from the blast id; each ember needs ambient visual budget.
        Random random = new Random(id * 341873128712L + kind * 132897987541L);
        // Embers per variant: vest 14, tag 8, bee 4.
        int embers = kind == VARIANT_VEST ? 14 : kind == VARIANT_BEE ? 4 : 8;
        float scale = MathHelper.func_76131_a(blastScale, 0.3f, 3.0f);
        double upBias = kind == VARIANT_BEE ? 0.1 : 0.55;
        for (int i = 0; i < embers; ++i) {
            // A denied ember is skipped, not retried. Each ember asks for the budget under its own
            // key.
            if (!JutsuVisualBudget.tryConsumeAmbient(world, center, id * 31 + 9400 + i)) {
                continue;
            }
            Vector3d direction = randomDirection(random, upBias);
            // Speed grows with the square root of the scale, so a scale of 3 is about 1.73 times
            // faster.
            double velocity = (0.2 + random.nextDouble() * 0.3) * Math.sqrt(scale);
            // The size is set right before each spawn, so every ember gets its own size.
            GreatFireballEmberParticle.setNextScale(scale * (0.6f + random.nextFloat() * 0.5f));
            world.func_195594_a(GreatFireballEmberParticle.particle,
                    center.field_72450_a, center.field_72448_b + 0.2, center.field_72449_c,
                    direction.field_72450_a * velocity, direction.field_72448_b * velocity + 0.05,
                    direction.field_72449_c * velocity);
        }
    }

    /** Whiteout ramp for the post-overlay pass; 0 outside the flash window. */
    static float flashAlpha(long worldTime, float partialTicks) {
        if (flashStartTick == Long.MIN_VALUE) {
            return 0.0f;
        }
        // Partial ticks make the age continuous between ticks.
        float age = worldTime - flashStartTick + partialTicks;
        // A negative age, from world time going backwards, also yields no flash.
        if (age < 0.0f || age >= FLASH_TICKS) {
            return 0.0f;
        }
        return age < 1.0f ? flashPeak : flashPeak * 0.4f;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onOverlayPost(RenderGameOverlayEvent.Post event) {
        // Runs once per frame, after the full overlay.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || flashStartTick == Long.MIN_VALUE) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Never draws a flash started in another world.
        if (mc.field_71441_e == null || mc.field_71441_e != flashWorld) {
            return;
        }
        float alpha = flashAlpha(mc.field_71441_e.func_82737_E(), event.getPartialTicks());
        if (alpha <= 0.01f) {
            return;
        }
        MainWindow window = mc.func_228018_at_();
        MatrixStack matrices = event.getMatrixStack();
        // ARGB packing: alpha 0.55 becomes 140 (0x8C) in the top byte, above the whiteout colour.
        int color = ((int) (MathHelper.func_76131_a(alpha, 0.0f, 1.0f) * 255.0f) << 24) | 0xFFF6DC;
        // Depth testing is off so the fill covers everything, and is restored right after.
        RenderSystem.disableDepthTest();
        AbstractGui.func_238467_a_(matrices, 0, 0, window.func_198107_o(), window.func_198087_p(), color);
        RenderSystem.enableDepthTest();
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld() != null && event.getWorld().func_201670_d()) {
            flashStartTick = Long.MIN_VALUE;
            flashWorld = null;
        }
    }

    /**
     * Returns a unit vector. y is upBias + (1 - upBias) * u with u in [-1, 1). For upBias 0.55
     * that gives y in [0.1, 1); for 0.1 it gives y in [-0.8, 1).
     */
    private static Vector3d randomDirection(Random random, double upBias) {
        double y = upBias + (1.0 - upBias) * (random.nextDouble() * 2.0 - 1.0);
        y = MathHelper.func_151237_a(y, -1.0, 1.0);
        // The max() keeps rounding from passing a negative value to sqrt.
        double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double angle = random.nextDouble() * Math.PI * 2.0;
        return new Vector3d(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }
}
