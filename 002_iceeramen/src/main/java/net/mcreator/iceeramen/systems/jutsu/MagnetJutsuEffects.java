/*
 * Sends Magnet Release sounds, camera shakes and ground bursts from the server only to players
 * permitted to see them. Each entry point returns silently off the server or when the position is
 * missing or not finite. With a caster, NpcEncounterPrivacy.canTrack picks the viewers of sounds
 * and shakes; without one, DungeonIsolation.canReceive decides by position. groundBurst hands the
 * caster to the burst request's privacy setting instead.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class MagnetJutsuEffects {
public static final String SAND_GATHER = "magnet_sand_gather";
public static final String BLACK_IRON_WAVE = "magnet_black_iron_wave";
public static final String COFFIN_SNAP = "magnet_coffin_snap";
public static final String COFFIN_CRUSH = "magnet_coffin_crush";
public static final String DRILL_SPIN = "magnet_drill_spin";
public static final String SPEAR_IMPACT = "magnet_spear_impact";
public static final String HAMMER_SLAM = "magnet_hammer_slam";

private static final double SOUND_RANGE = 48.0D;
/**
 * How far below a point groundBelow searches for a block.
 */
private static final double GROUND_SEARCH = 3.5D;

private MagnetJutsuEffects() {
}

public static void sound(World world, @Nullable Entity caster, Vector3d at, String name, float volume, float pitch) {
    if (!(world instanceof ServerWorld) || at == null || !finite(at))
        return;
    SoundEvent sound = IceeramenModElements.sounds.get(new ResourceLocation("iceeramen", name));
    // A name with no registered sound plays nothing rather than failing.
    if (sound == null)
        return;
    // Louder sounds reach farther but never less than the base: volume 2 gives 96 blocks, while
    // volume 0.5 stays at 48.
    double range = SOUND_RANGE * Math.max(1.0F, volume);
    for (ServerPlayerEntity viewer : ((ServerWorld) world).func_217490_a(
            player -> player.func_195048_a(at) <= range * range
                    && (caster == null ? DungeonIsolation.canReceive(player, at)
                            : NpcEncounterPrivacy.canTrack(player, caster)))) {
        // Packets go to each chosen viewer one at a time, so the filter above decides exactly who
        // hears the sound.
        viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.PLAYERS, at.field_72450_a,
                at.field_72448_b, at.field_72449_c, volume, pitch));
    }
}

public static void shake(World world, @Nullable Entity caster, Vector3d at, double radius, float strength, int ticks,
        int seed) {
    if (!(world instanceof ServerWorld) || at == null || !finite(at))
        return;
    for (ServerPlayerEntity viewer : ((ServerWorld) world).func_217490_a(
            player -> player.func_195048_a(at) <= radius * radius
                    && (caster == null ? DungeonIsolation.canReceive(player, at)
                            : NpcEncounterPrivacy.canTrack(player, caster)))) {
        // Strength is capped at 2.0. The XOR with each viewer's entity id turns one seed into a
        // different shake pattern per viewer.
        JutsuCameraShake.sendTo(world, viewer, at, radius, Math.min(strength, 2.0F), ticks,
                seed ^ viewer.func_145782_y());
    }
}

public static void groundBurst(World world, @Nullable Entity caster, Vector3d at, int ironProfile, boolean desert,
        @Nullable Vector3d bias) {
    if (!(world instanceof ServerWorld) || at == null || !finite(at))
        return;
    Vector3d ground = groundBelow(world, at, caster);
    // No block within reach below the point means no burst at all.
    if (ground == null)
        return;
    GroundBursts.Request.at((ServerWorld) world, ground)
            .profile(GroundBurstProfile.magnetPalette(ironProfile, desert))
            .bias(bias)
            .privacy(caster)
            .spawn();
}

@Nullable
static Vector3d groundBelow(World world, Vector3d at, @Nullable Entity ignore) {
    // The ray runs from 0.25 above the point to 3.5 below it, for example from y 70.25 down to
    // 66.5 for y 70. It skips fluids and ignores the given entity.
    Vector3d start = at.func_72441_c(0.0D, 0.25D, 0.0D);
    Vector3d end = at.func_178786_a(0.0D, GROUND_SEARCH, 0.0D);
    BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(
            start,
            end,
            RayTraceContext.BlockMode.COLLIDER,
            RayTraceContext.FluidMode.NONE,
            ignore));
    // Only a block hit counts; a miss or any other result gives null.
    return hit == null || hit.func_216346_c() != RayTraceResult.Type.BLOCK ? null : hit.func_216347_e();
}

private static boolean finite(Vector3d v) {
    return Double.isFinite(v.field_72450_a)
            && Double.isFinite(v.field_72448_b)
            && Double.isFinite(v.field_72449_c);
}
}
