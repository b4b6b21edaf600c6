/*
 * Holds at most one active camera shake in static fields, tied to the client world it started in.
 * acceptImpactShake starts or restarts it, tick counts it down once per game tick, and
 * applyCameraShake adds decaying yaw, pitch and roll offsets each frame. cancelShake and any
 * change of world clear it. Strength fades through the same envelope the server uses for late
 * sends.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityViewRenderEvent;

/**
 * Client-side jutsu camera rumble, applied as yaw/pitch/roll offsets.
 */
@OnlyIn(Dist.CLIENT)
public final class JutsuCameraShakeClientEffects {

    static final float MINIMUM_ACTIVE_ENVELOPE = 0.22F;

    /**
     * A shake is active only while ticksRemaining is above zero; clearShake resets all of these
     * fields together.
     */
    private static int ticksRemaining;
    private static int age;
    private static int duration;
    private static float strength;
    private static int seed;
    private static ClientWorld activeWorld;

    private JutsuCameraShakeClientEffects() {
    }

    static void acceptImpactShake(int durationTicks, float shakeStrength, int shakeSeed) {
        // Duration is clamped to 1..40 and strength to 0..2, so a duration of 0 becomes 1 and a
        // strength of 5 becomes 2.0. A strength at or below 0.01 returns before any state changes,
        // so the running shake is untouched.
        int safeDuration = MathHelper.func_76125_a(durationTicks, 1,
                JutsuCameraShake.MAX_DURATION_TICKS);
        float safeStrength = MathHelper.func_76131_a(shakeStrength, 0.0F,
                JutsuCameraShake.MAX_STRENGTH);
        if (safeStrength <= 0.01F) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld currentWorld = minecraft == null ? null : minecraft.field_71441_e;
        if (currentWorld == null) {
            // No client world: drop any retained rumble.
            clearShake();
            return;
        }
        if (activeWorld != null && activeWorld != currentWorld) {
            // State left over from a different world must not carry over.
            clearShake();
        }
        // Read before age and duration are overwritten, so this is the decayed amplitude of the
        // shake still running. Example: strength 2.0 at the halfway point carries 1.22, so a new
        // shake of 0.8 starts at 1.22 and decays over the new duration.
        float carriedStrength = getCurrentStrength(0.0F);

        duration = safeDuration;
        ticksRemaining = safeDuration;
        age = 0;
        // A smaller new effect never lowers the amplitude of a shake already running.
        strength = Math.max(safeStrength, carriedStrength);
        seed = shakeSeed;
        activeWorld = currentWorld;
    }

    // Advances the active shake; clears it when the client world changes.
    static void tick() {
        if (ticksRemaining <= 0) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71441_e == null
                || minecraft.field_71441_e != activeWorld) {
            clearShake();
            return;
        }

        // Once the countdown reaches zero, the whole state is cleared rather than left holding the
        // last values.
        ticksRemaining--;
        age++;
        if (ticksRemaining <= 0) {
            clearShake();
        }
    }

    static void cancelShake(int shakeSeed) {
        // Only a stop carrying the active seed clears the shake.
        if (ticksRemaining > 0 && seed == shakeSeed) {
            clearShake();
        }
    }

    static void applyCameraShake(EntityViewRenderEvent.CameraSetup event) {
        if (event == null || ticksRemaining <= 0 || duration <= 0 || strength <= 0.01F) {
            return;
        }

        float partialTicks = (float) event.getRenderPartialTicks();
        float intensity = getCurrentStrength(partialTicks);
        if (intensity <= 0.01F) {
            return;
        }

        // The seed shifts the phase of each axis, so different seeds trace different paths. Each
        // axis has its own frequency, and pitch and roll swing at 0.58 and 0.42 of the yaw
        // amplitude.
        double time = (double) age + partialTicks;
        double phase = seed * 0.027D;
        float yawShake = (float) (Math.sin(time * 3.35D + phase) * intensity);
        float pitchShake = (float) (Math.cos(time * 2.7D + phase * 1.47D) * intensity * 0.58D);
        float rollShake = (float) (Math.sin(time * 4.1D + phase * 0.82D) * intensity * 0.42D);

        event.setYaw(event.getYaw() + yawShake);
        event.setPitch(event.getPitch() + pitchShake);
        event.setRoll(event.getRoll() + rollShake);
    }

    static float sustainedEnvelope(float progress) {
        return JutsuCameraShake.sustainedEnvelope(progress);
    }

    static void clearShake() {
        ticksRemaining = 0;
        age = 0;
        duration = 0;
        strength = 0.0F;
        seed = 0;
        activeWorld = null;
    }

    private static float getCurrentStrength(float partialTicks) {
        if (duration <= 0) {
            return 0.0F;
        }
        float finalActiveAge = Math.max(1, duration - 1);
        // Example: duration 20, age 5 and partial tick 0.5 give progress 5.5 / 19 ≈ 0.29, an
        // envelope of about 0.78 and, for strength 2.0, about 1.56.
        float progress = MathHelper.func_76131_a((age + partialTicks) / finalActiveAge, 0.0F, 1.0F);
        // Progress is clamped, so the envelope holds its minimum once the final active age is reached.
        return strength * sustainedEnvelope(progress);
    }
}
