/*
 * Spawns client-side particles for explosion-style blasts and draws a timed whole-screen flash.
 * spawn routes by style id: flash variants only start or brighten the flash, while styles 0 to 7
 * use a seeded Random to emit embers, smoke haze, burst dust or Katsu haze, with each particle
 * gated by JutsuVisualBudget.tryConsumeAmbient. The flash lives in static fields that startFlash
 * writes and onOverlayPost reads every frame. onOverlayPost fades the fill through
 * ExplosionBlastTimeline.flashEnvelope and clears the start tick once the envelope ends, and
 * onWorldUnload resets the flash when a client world unloads.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.particle.GreatFireballEmberParticle;
import net.mcreator.iceeramen.systems.jutsu.ExplosionBlastProfile;
import net.mcreator.iceeramen.systems.jutsu.ExplosionBlastTimeline;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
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

/** Owns the C4 Katsu whole-screen flash and the explosion-family particle haze. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class ExplosionBlastClientEffects {

    /**
     * Long.MIN_VALUE means no flash is active; onOverlayPost and onWorldUnload both test or
     * restore this value.
     */
    private static long flashStartTick = Long.MIN_VALUE;
    private static int flashTicks;
    private static float flashPeak;
    /**
     * The overlay draws only while the current client world is this same instance, so a flash is
     * not shown in a different world.
     */
    private static ClientWorld flashWorld;

    private ExplosionBlastClientEffects() {}

    public static void spawn(ClientWorld world, Vector3d center, float radius, int styleId, int seed) {
        if (world == null || center == null) {
            return;
        }
        if (ExplosionBlastTimeline.isFlashVariant(styleId)) {
            // For flash variants the radius argument is reused as the peak alpha, clamped to 0..1,
            // so a radius of 3 gives a full-strength peak.
            startFlash(world, MathHelper.func_76131_a(radius, 0F, 1F), ExplosionBlastTimeline.flashTicks(styleId));
            return;
        }
        // Ids outside 0..7 that are not flash variants spawn nothing.
        if (styleId < 0 || styleId >= 8) {
            return;
        }
        ExplosionBlastProfile.Style style = ExplosionBlastTimeline.style(styleId);
        // Seed and style are multiplied as longs, so the same seed and style always start the same
        // random sequence.
        Random random = new Random(seed * 341_873_128_712L + styleId * 132_897_987_541L);
        float fieldRadius = MathHelper.func_76131_a(radius, 0.5F, 24F);

        // Katsu gets haze only, the burst style gets embers plus a dust shell, and every other
        // style gets embers plus smoke haze.
        if (style == ExplosionBlastProfile.Style.C4_KATSU) {
            spawnKatsuHaze(world, center, fieldRadius, random, seed);
            return;
        }
        if (style == ExplosionBlastProfile.Style.C4_BURST) {
            spawnEmbers(world, center, style, fieldRadius, random, seed);
            spawnBurstDust(world, center, fieldRadius, random, seed);
            return;
        }
        spawnEmbers(world, center, style, fieldRadius, random, seed);
        spawnSmokeHaze(world, center, style, fieldRadius, random, seed);
    }

    // Hot rising embers thrown outward from the fireball surface.
    private static void spawnEmbers(ClientWorld world, Vector3d center, ExplosionBlastProfile.Style style,
                                    float radius, Random random, int seed) {
        // The budget counts attempts, not particles; tryConsumeAmbient may reject some of them.
        int budget = switch (style) {
            case C4_BURST, C3 -> 34;
            case C2_DIVE -> 20;
            case C2_MISSILE, C2_MINE -> 10;
            default -> 5;
        };
        float fireRadius = ExplosionBlastTimeline.fireRadius(style);
        // The square root of the fire radius, floored at 0.6, scales both speed and size; a fire
        // radius of 4 doubles them.
        double scaleBoost = Math.sqrt(Math.max(0.6D, fireRadius));
        // C1_BIRD uses a small bias so its embers stay near horizontal, while the other styles
        // lean upward.
        double vertical = style == ExplosionBlastProfile.Style.C1_BIRD ? 0.10D : 0.50D;
        for (int i = 0; i < budget; i++) {
            // The budget check comes before any random draw, so a rejected attempt leaves the
            // sequence unchanged for the next ones. The key offset 11400 differs from the 11600,
            // 11800 and 12000 used by the other loops.
            if (!JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + 11400 + i)) {
                continue;
            }
            Vector3d direction = randomDirection(random, vertical);
            double speed = (0.18D + random.nextDouble() * 0.30D) * scaleBoost;
            // Embers start halfway out along their direction, at half the fire radius.
            Vector3d origin = center.func_72441_c(direction.field_72450_a * fireRadius * 0.5D,
                    direction.field_72448_b * fireRadius * 0.5D,
                    direction.field_72449_c * fireRadius * 0.5D);
            GreatFireballEmberParticle.setNextScale((float) (0.5D + random.nextDouble() * 0.5D)
                    * (float) scaleBoost);
            world.func_195594_a(GreatFireballEmberParticle.particle, origin.field_72450_a,
                    origin.field_72448_b + 0.2D, origin.field_72449_c, direction.field_72450_a * speed,
                    direction.field_72448_b * speed + 0.05D, direction.field_72449_c * speed * 1.0D);
        }
    }

    // Lingering soot haze that hangs and drifts around the blast.
    private static void spawnSmokeHaze(ClientWorld world, Vector3d center, ExplosionBlastProfile.Style style,
                                       float radius, Random random, int seed) {
        int budget = switch (style) {
            case C3 -> 40;
            case C2_DIVE -> 18;
            case C2_MISSILE, C2_MINE -> 8;
            default -> 3;
        };
        float fireRadius = ExplosionBlastTimeline.fireRadius(style);
        double spread = style == ExplosionBlastProfile.Style.C3 ? radius * 0.85D : fireRadius * 1.10D;
        for (int i = 0; i < budget; i++) {
            double angle = random.nextDouble() * Math.PI * 2D;
            // The distance lies between 35% and 100% of the spread; taking the square root of the
            // random value pushes more points toward the outer part of the ring.
            double distance = spread * (0.35D + 0.65D * Math.sqrt(random.nextDouble()));
            double height = random.nextDouble() * fireRadius * (style == ExplosionBlastProfile.Style.C3 ? 0.9D : 1.2D);
            Vector3d point = center.func_72441_c(Math.cos(angle) * distance, height, Math.sin(angle) * distance);
            // Here the position randoms are drawn before the budget check, so a rejection still
            // advances the sequence.
            if (!JutsuVisualBudget.tryConsumeAmbient(world, point, seed * 31 + 11600 + i)) {
                continue;
            }
            // Alpha is 70..119 and is shifted into the top byte above the 24-bit colour.
            int alpha = 70 + random.nextInt(50);
            int rgb = random.nextFloat() < 0.5F ? 0x8A7C70 : 0x6A5E56;
            float scale = (float) ((0.9D + random.nextDouble() * 1.1D) * Math.sqrt(Math.max(1D, fireRadius)));
            // C3 smoke lives 50..73 ticks and other styles 26..49 ticks.
            int lifespan = (style == ExplosionBlastProfile.Style.C3 ? 50 : 26) + random.nextInt(24);
            double drift = 0.02D + random.nextDouble() * 0.05D;
            world.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke((alpha << 24) | rgb, scale, lifespan, 0,
                            0.0008F + random.nextFloat() * 0.0028F),
                    point.field_72450_a, point.field_72448_b, point.field_72449_c,
                    Math.cos(angle) * drift, 0.012D + random.nextDouble() * 0.03D, Math.sin(angle) * drift);
        }
    }

    // History burst only: outward dust shell pushed from the fireball edge.
    private static void spawnBurstDust(ClientWorld world, Vector3d center, float radius, Random random, int seed) {
        float visualRadius = ExplosionBlastTimeline.fireRadius(ExplosionBlastProfile.Style.C4_BURST);
        for (int i = 0; i < 36; i++) {
            // A negative bias lets the directions reach further downward than for embers or Katsu
            // haze.
            Vector3d direction = randomDirection(random, -0.25D);
            // The shell sits between 75% and 110% of the burst fire radius, around the fireball
            // edge.
            double distance = visualRadius * (0.75D + 0.35D * random.nextDouble());
            Vector3d point = center.func_178787_e(direction.func_186678_a(distance));
            if (!JutsuVisualBudget.tryConsumeAmbient(world, point, seed * 31 + 12_000 + i)) {
                continue;
            }
            int alpha = 70 + random.nextInt(60);
            int rgb = random.nextFloat() < 0.5F ? 0x3A3A40 : 0x4E4E54;
            // Only the random term scales with the field radius: at radius 20 the speed is 0.08
            // plus up to 0.20, and below radius 10 it is 0.08 plus up to 0.10.
            double speed = 0.08D + random.nextDouble() * 0.10D * Math.max(1D, radius / 10D);
            world.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke((alpha << 24) | rgb,
                            6.0F + random.nextFloat() * 8.0F, 40 + random.nextInt(30), 0,
                            -0.0020F - random.nextFloat() * 0.0030F),
                    point.field_72450_a, point.field_72448_b, point.field_72449_c,
                    direction.field_72450_a * speed, direction.field_72448_b * speed - 0.03D,
                    direction.field_72449_c * speed);
        }
    }

    private static void spawnKatsuHaze(ClientWorld world, Vector3d center, float radius, Random random, int seed) {
        // The scale is the radius divided by 1.55, clamped to 1..3; the count is then 10..30, for
        // example 20 particles at radius 3.1.
        float scale = MathHelper.func_76131_a(radius / 1.55F, 1F, 3F);
        int count = Math.round(10F * scale);
        for (int i = 0; i < count; i++) {
            Vector3d direction = randomDirection(random, 0.20D);
            double distance = (0.3D + random.nextDouble() * 0.6D) * scale;
            Vector3d point = center.func_178787_e(direction.func_186678_a(distance));
            if (!JutsuVisualBudget.tryConsumeAmbient(world, point, seed * 31 + 11_800 + i)) {
                continue;
            }
            int alpha = 90 + random.nextInt(60);
            int rgb = random.nextFloat() < 0.5F ? 0x3A3A40 : 0x56565C;
            double speed = (0.03D + random.nextDouble() * 0.05D) * scale;
            world.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke((alpha << 24) | rgb,
                            (0.45F + random.nextFloat() * 0.50F) * scale, 18 + random.nextInt(14), 0,
                            0.0015F + random.nextFloat() * 0.0020F),
                    point.field_72450_a, point.field_72448_b, point.field_72449_c,
                    direction.field_72450_a * speed, direction.field_72448_b * speed + 0.01D,
                    direction.field_72449_c * speed);
        }
    }

    private static void startFlash(ClientWorld world, float peak, int ticks) {
        // A zero or negative peak or duration is ignored, so it can never replace a running flash.
        if (peak <= 0F || ticks <= 0) {
            return;
        }
        long now = world.func_82737_E();
        // A new pulse never dims an in-progress flash; only a brighter one replaces it.
        float current = flashWorld == world
                ? ExplosionBlastTimeline.flashEnvelope(now - flashStartTick, flashTicks, flashPeak) : 0F;
        if (current >= peak) {
            return;
        }
        flashStartTick = now;
        flashTicks = ticks;
        flashPeak = peak;
        flashWorld = world;
    }

    // Full-screen flash fill drawn after the HUD, warming from white as it fades.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onOverlayPost(RenderGameOverlayEvent.Post event) {
        // The ALL element fires once per frame, so the fill is drawn once and not once per HUD
        // element.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || flashStartTick == Long.MIN_VALUE) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // The flash is not drawn when there is no world or the world has changed since the flash
        // started.
        if (minecraft.field_71441_e == null || minecraft.field_71441_e != flashWorld) {
            return;
        }
        // Adding partial ticks makes the fade move smoothly between game ticks.
        float elapsed = (minecraft.field_71441_e.func_82737_E() - flashStartTick) + event.getPartialTicks();
        float alpha = ExplosionBlastTimeline.flashEnvelope(elapsed, flashTicks, flashPeak);
        // Near-invisible frames draw nothing, but the state is cleared only after the full
        // duration has passed, so a flash whose envelope is still low early on is not cancelled.
        if (alpha <= 0.01F) {
            if (elapsed >= flashTicks) {
                flashStartTick = Long.MIN_VALUE;
            }
            return;
        }
        float holdTicks = ExplosionBlastTimeline.flashHoldTicks(flashTicks);
        // Warming begins after the hold ticks and spreads over half of the remaining duration;
        // that span is floored at 1 so the divisor is never zero or negative.
        float warm = ExplosionBlastTimeline.smooth((elapsed - holdTicks) / Math.max(1F, (flashTicks - holdTicks) * 0.5F));
        // Red stays at 255; at warm 1 green falls to 242 and blue to 204, a pale yellow, while at
        // warm 0 the fill is white.
        int green = (int) (255F - 13F * warm);
        int blue = (int) (255F - 51F * warm);
        int rgb = 0xFF0000 | green << 8 | blue;

        MainWindow window = minecraft.func_228018_at_();
        MatrixStack stack = event.getMatrixStack();
        // Alpha is clamped to 0..1 before it is scaled into the top byte, so an envelope value
        // above 1 cannot overflow into the colour bits.
        int argb = ((int) (MathHelper.func_76131_a(alpha, 0F, 1F) * 255F) << 24) | rgb;
        // The overlay covers the whole screen, so depth testing is off only for this fill.
        RenderSystem.disableDepthTest();
        AbstractGui.func_238467_a_(stack, 0, 0, window.func_198107_o(), window.func_198087_p(), argb);
        RenderSystem.enableDepthTest();
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only client-side worlds reset the flash, which keeps a server world unloading from
        // clearing it.
        if (event.getWorld() != null && event.getWorld().func_201670_d()) {
            flashStartTick = Long.MIN_VALUE;
            flashWorld = null;
        }
    }

    // Random unit direction whose vertical component is biased toward verticalBias.
    private static Vector3d randomDirection(Random random, double verticalBias) {
        // y is drawn uniformly from 2·bias−1 up to 1; for a bias of 0.5 that is 0..1, and for
        // −0.25 it is −1.5..1, which the clamp folds onto −1.
        double y = verticalBias + (1D - verticalBias) * (random.nextDouble() * 2D - 1D);
        y = MathHelper.func_151237_a(y, -1D, 1D);
        // The horizontal length is chosen so the returned vector has unit length.
        double horizontal = Math.sqrt(Math.max(0D, 1D - y * y));
        double angle = random.nextDouble() * Math.PI * 2D;
        return new Vector3d(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }
}
