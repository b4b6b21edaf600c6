/*
 * Decides each client tick whether the overworld sky should look like night, and eases a 0..1
 * blend toward that state for celestial-angle rendering. The sky turns to night when the tracked
 * clan mission is "iceeramen:itachi_night_of_tragedy" and the player stands inside the district
 * rectangle, or when the story snapshot's "chronicle" compound has its "night" flag set. The blend
 * rises or falls by 0.05 per tick, so a full fade takes 20 ticks. adjustCelestialAngle then
 * interpolates the last two blends by partialTicks and pulls the real angle toward the fixed night
 * angle. activeWorld, previousBlend and currentBlend tie the blend to one world, and a world
 * change, a missing player or an unload resets them.
 */
package net.mcreator.iceeramen.client.render.mission;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = { Dist.CLIENT })
public final class ItachiNightMissionClientAppearance {
    // District bounds are half-open: min inclusive, max exclusive.
    static final double DISTRICT_MIN_X = -1337.0;
    static final double DISTRICT_MAX_X_EXCLUSIVE = -1263.0;
    static final double DISTRICT_MIN_Z = -887.0;
    static final double DISTRICT_MAX_Z_EXCLUSIVE = -735.0;
    // At 0.05 per tick, a blend of 0 needs 20 active ticks to reach 1, and clamping absorbs any
    // float overshoot.
    static final float NIGHT_FADE_STEP = 0.05f;
    private static final long PRESENTATION_NIGHT_TIME = 18000L;
    // Ties both blends to one ClientWorld instance, and adjustCelestialAngle ignores any other
    // world.
    private static ClientWorld activeWorld;
    private static float previousBlend;
    private static float currentBlend;

    private ItachiNightMissionClientAppearance() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase advances the blend once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld world = minecraft == null ? null : minecraft.field_71441_e;
        // Without a world or player nothing can be evaluated, so all state is dropped and the next
        // world starts its fade from zero.
        if (world == null || minecraft.field_71439_g == null) {
            ItachiNightMissionClientAppearance.clear();
            return;
        }
        // A different world instance restarts both blends at 0, so a fade never carries over
        // between worlds.
        if (activeWorld != world) {
            activeWorld = world;
            previousBlend = 0.0f;
            currentBlend = 0.0f;
        } else {
            // previousBlend holds last tick's value so rendering can interpolate between the two
            // ticks.
            previousBlend = currentBlend;
        }
        // With no snapshot an empty compound is used, which fails the mission id match, so only
        // the district check path is skipped.
        CompoundNBT missions = IceeMenuClientState.hasSnapshot() ? IceeMenuClientState.getClanMissions() : new CompoundNBT();
        // Both conditions only count when the world's key equals World.field_234918_g_, and the
        // story flag applies regardless of player position.
        boolean targetNight = World.field_234918_g_.equals((Object)world.func_234923_W_()) && (ItachiNightMissionClientAppearance.shouldAppearAsNight(missions, minecraft.field_71439_g.func_226277_ct_(), minecraft.field_71439_g.func_226281_cx_()) || IceeMenuClientState.hasSnapshot() && IceeMenuClientState.getStory().func_74775_l("chronicle").func_74767_n("night"));
        currentBlend = ItachiNightMissionClientAppearance.advanceBlend(currentBlend, targetNight);
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Unloading any other world leaves the current blend untouched.
        if (event != null && event.getWorld() == activeWorld) {
            ItachiNightMissionClientAppearance.clear();
        }
    }

    public static float adjustCelestialAngle(ClientWorld world, float actualAngle, float partialTicks) {
        // With no active fade, or for an untracked world, the real angle comes back only
        // normalized into [0, 1).
        if (world == null || world != activeWorld || currentBlend <= 0.0f) {
            return ItachiNightMissionClientAppearance.normalizeAngle(actualAngle);
        }
        // Interpolate between the last two tick blends for smooth rendering.
        float renderBlend = previousBlend + (currentBlend - previousBlend) * ItachiNightMissionClientAppearance.clamp01(partialTicks);
        // The dimension type converts the fixed time 18000 into the angle the sky is pulled
        // toward.
        float nightAngle = world.func_230315_m_().func_236032_b_(PRESENTATION_NIGHT_TIME);
        return ItachiNightMissionClientAppearance.blendCelestialAngle(actualAngle, nightAngle, renderBlend);
    }

    static boolean shouldAppearAsNight(CompoundNBT missions, double x, double z) {
        return missions != null && "iceeramen:itachi_night_of_tragedy".equals(missions.func_74779_i("tracked_mission_id")) && ItachiNightMissionClientAppearance.isInsideDistrict(x, z);
    }

    static boolean isInsideDistrict(double x, double z) {
        // Example: x = -1263 is outside because the max is exclusive, and x = -1337 is inside.
        return x >= DISTRICT_MIN_X && x < DISTRICT_MAX_X_EXCLUSIVE && z >= DISTRICT_MIN_Z && z < DISTRICT_MAX_Z_EXCLUSIVE;
    }

    static float advanceBlend(float blend, boolean active) {
        // The input is clamped before stepping, so a stray value outside 0..1 cannot push the
        // result past one step.
        float next = ItachiNightMissionClientAppearance.clamp01(blend) + (active ? NIGHT_FADE_STEP : -NIGHT_FADE_STEP);
        return ItachiNightMissionClientAppearance.clamp01(next);
    }

    static float blendCelestialAngle(float actualAngle, float nightAngle, float blend) {
        float actual = ItachiNightMissionClientAppearance.normalizeAngle(actualAngle);
        float target = ItachiNightMissionClientAppearance.normalizeAngle(nightAngle);
        // Take the shorter way around the day cycle.
        float delta = target - actual;
        // Example: actual 0.9 and target 0.1 give delta -0.8, which becomes 0.2, so a blend of 0.5
        // gives 0.9 + 0.1 = 1.0, normalized to 0.0.
        if (delta > 0.5f) {
            delta -= 1.0f;
        } else if (delta < -0.5f) {
            delta += 1.0f;
        }
        return ItachiNightMissionClientAppearance.normalizeAngle(actual + delta * ItachiNightMissionClientAppearance.clamp01(blend));
    }

    private static float normalizeAngle(float angle) {
        // Java's % keeps the sign, so -0.25 stays -0.25 and is shifted to 0.75.
        float normalized = angle % 1.0f;
        return normalized < 0.0f ? normalized + 1.0f : normalized;
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private static void clear() {
        activeWorld = null;
        currentBlend = 0.0f;
        previousBlend = 0.0f;
    }
}
