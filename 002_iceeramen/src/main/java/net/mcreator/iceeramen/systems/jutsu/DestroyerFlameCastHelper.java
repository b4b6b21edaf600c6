/*
 * Casts a fire wave jutsu and sends its visual bursts to clients. The player path, cast, spends
 * chakra through the cast context, then spawns the wave, sets the cooldown, plays two sounds and
 * sends a mouth burst. castNpc takes the same spawn, sound and burst steps without spending chakra
 * or setting a cooldown. spawnWave places a wave entity that runs from just ahead of the caster's
 * eyes out along the aim, WAVE_RANGE blocks further. All direction math goes through
 * safeNormalize, so zero or null vectors fall back to a fixed axis instead of producing NaN.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class DestroyerFlameCastHelper {
    public static final String REQUIREMENT_ID = "fire_destroyer_flame";
    public static final double CHAKRA_COST = 80.0;
    /**
     * 100 ticks, which is 5 seconds at Minecraft's 20 ticks per second.
     */
    public static final int COOLDOWN_TICKS = 5 * 20;
    public static final float DAMAGE = 18.0F;
    public static final int BURN_SECONDS = 8;
    public static final int WAVE_DURATION_TICKS = 22;
    public static final double WAVE_RANGE = 15.0D;
    public static final double WAVE_START_RADIUS = 1.35D;
    public static final double WAVE_END_RADIUS = 5.6D;
    public static final double FRONT_THICKNESS = 4.25D;
    /**
     * Used twice by getWaveOrigin: once to drop the origin below eye level and once to push it
     * forward along the aim.
     */
    private static final double WAVE_ORIGIN_FORWARD = 0.22D;
    private static final double TWO_PI = Math.PI * 2.0D;

    private DestroyerFlameCastHelper() {
    }

    public static boolean cast(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Destroyer Flame cast", REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        // Chakra is checked and spent first. When it returns false, nothing spawns and no cooldown
        // is set.
        if (!castContext.spendChakra(CHAKRA_COST)) {
            return false;
        }

        // The cast assumes the server side. The random seed lets each wave vary its visuals.
        spawnWave((ServerWorld) player.field_70170_p, player, player.func_70681_au().nextInt());
        castContext.setCooldown(COOLDOWN_TICKS);

        // The two sounds get pitches drawn from 0.68–0.80 and 0.58–0.70 respectively.
        player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), SoundEvents.field_187606_E, SoundCategory.PLAYERS, 1.1F, 0.68F + player.func_70681_au().nextFloat() * 0.12F);
        player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.78F, 0.58F + player.func_70681_au().nextFloat() * 0.12F);
        spawnMouthIgnition((ServerWorld) player.field_70170_p, player);
        return true;
    }

    public static DestroyerFlameProjectiles.DestroyerFlameWave spawnWave(ServerWorld world, LivingEntity caster, int visualSeed) {
        if (world == null) {
            throw new IllegalArgumentException("Destroyer Flame wave spawn requires a server world.");
        }
        if (caster == null) {
            throw new IllegalArgumentException("Destroyer Flame wave spawn requires a caster.");
        }
        // This is a reference comparison, so the caster must be in this exact world instance.
        if (caster.field_70170_p != world) {
            throw new IllegalStateException("Destroyer Flame wave spawn requires caster and wave worlds to match.");
        }
        if (!caster.func_70089_S()) {
            throw new IllegalStateException("Destroyer Flame wave spawn requires a live caster.");
        }

        Vector3d direction = getWaveAimDirection(caster);
        Vector3d origin = getWaveOrigin(caster, direction);
        // For example, with the aim along +Z the end lies 15 blocks past the origin on Z. The wave
        // is given 22 ticks to travel that span.
        Vector3d end = origin.func_178787_e(direction.func_186678_a(WAVE_RANGE));
        DestroyerFlameProjectiles.DestroyerFlameWave wave = new DestroyerFlameProjectiles.DestroyerFlameWave(DestroyerFlameProjectiles.DESTROYER_FLAME_WAVE, world);
        wave.configure(caster, origin, end, visualSeed, WAVE_DURATION_TICKS);
        world.func_217376_c(wave);
        return wave;
    }

    public static boolean castNpc(ServerWorld world, LivingEntity npc, LivingEntity target) {
        // Client-side worlds and missing worlds return false. A dead caster still reaches
        // spawnWave, which throws.
        if (world == null || npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) {
            return false;
        }
        spawnWave(world, npc, npc.func_70681_au().nextInt());
        npc.field_70170_p.func_184148_a(null, npc.func_226277_ct_(), npc.func_226280_cw_(), npc.func_226281_cx_(), SoundEvents.field_187606_E, SoundCategory.PLAYERS, 1.1F, 0.68F + npc.func_70681_au().nextFloat() * 0.12F);
        npc.field_70170_p.func_184148_a(null, npc.func_226277_ct_(), npc.func_226280_cw_(), npc.func_226281_cx_(), SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.78F, 0.58F + npc.func_70681_au().nextFloat() * 0.12F);
        spawnMouthIgnition(world, npc);
        return true;
    }

    public static void spawnContactImpact(ServerWorld world, double x, double y, double z, Vector3d direction, float scale) {
        spawnContactImpact(world, x, y, z, direction, scale, null);
    }

    public static void spawnContactImpact(ServerWorld world, double x, double y, double z, Vector3d direction, float scale, Entity source) {
        if (world == null) {
            return;
        }
        Random random = world.field_73012_v;
        Vector3d sprayDirection = safeNormalize(direction, new Vector3d(0.0D, 1.0D, 0.0D));
        // Variant 1 marks bursts from NPC-cast waves. All other sources use 0.
        int variant = npcWave(world, source) ? 1 : 0;
        ServerPlayerEntity privateViewer = ClanMissionSystem.getHuntPrivateViewer(source);
        // A hunt jutsu entity's impact is shown only to its private viewer, and to no one when
        // there is none. Other impacts are broadcast with a range argument of 96.
        if (ClanMissionSystem.isHuntJutsuEntity(source)) {
            if (privateViewer != null) {
                JutsuVisualBurstNetwork.sendTo(privateViewer, 10, new Vector3d(x, y, z), sprayDirection, scale, variant, random.nextInt());
            }
            return;
        }

        JutsuVisualBurstNetwork.send(world, 10, new Vector3d(x, y, z), sprayDirection, scale, variant, random.nextInt(), 96.0D);
    }

    // A wave whose owner is not a player in this world was cast by an NPC.
    private static boolean npcWave(ServerWorld world, Entity source) {
        if (!(source instanceof DestroyerFlameProjectiles.DestroyerFlameWave)) {
            return false;
        }
        UUID owner = ((DestroyerFlameProjectiles.DestroyerFlameWave) source).getOwnerUUID();
        // A null owner counts as not an NPC. An owner whose UUID matches no player in this world
        // counts as one.
        return owner != null && world.func_217371_b(owner) == null;
    }

    private static void spawnMouthIgnition(ServerWorld world, LivingEntity caster) {
        Vector3d direction = getWaveAimDirection(caster);
        // The mouth point sits 0.12 below eye height and 0.76 along the aim.
        Vector3d mouth = new Vector3d(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.12D, caster.func_226281_cx_()).func_178787_e(direction.func_186678_a(0.76D));
        JutsuVisualBurstNetwork.send(world, 11, mouth, direction, 1.0F, 0, world.field_73012_v.nextInt(), 64.0D);
    }

    public static Vector3d getWaveAimDirection(LivingEntity caster) {
        // A null caster or a zero look vector falls back to +Z.
        return safeNormalize(caster == null ? null : caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
    }

    public static Vector3d getWaveOrigin(LivingEntity caster, Vector3d direction) {
        if (caster == null) {
            throw new IllegalArgumentException("Destroyer Flame wave origin requires a caster.");
        }
        Vector3d safeDirection = safeNormalize(direction, getWaveAimDirection(caster));
        // Starts at the feet position, adds the eye height minus 0.22, then moves 0.22 along the
        // direction. With an eye height of 1.62, the origin is 1.40 above the feet and 0.22 ahead.
        return caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() - WAVE_ORIGIN_FORWARD, 0.0D).func_178787_e(safeDirection.func_186678_a(WAVE_ORIGIN_FORWARD));
    }

    public static DamageSource fireDamage(Entity owner) {
        return ElementalJutsuDamage.destroyerFlame(owner);
    }

    public static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        // A squared length under 1.0E-6, meaning a length under 0.001, is treated as zero. The
        // fallback is then tried under the same test, and +Z is the last resort.
        if (value == null || value.func_189985_c() < 1.0E-6D) {
            if (fallback == null || fallback.func_189985_c() < 1.0E-6D) {
                return new Vector3d(0.0D, 0.0D, 1.0D);
            }
            return fallback.func_72432_b();
        }
        return value.func_72432_b();
    }
    /**
     * Tilts the direction upward by upwardBias and builds two perpendicular axes around it. It
     * scatters the result inside a disk of coneRadius and scales it to a speed between minSpeed
     * and minSpeed plus speedJitter.
     */
    private static Vector3d impactSprayVelocity(Random random, Vector3d direction, double minSpeed, double speedJitter, double coneRadius, double upwardBias) {
        Vector3d base = safeNormalize(direction.func_72441_c(0.0D, upwardBias, 0.0D), new Vector3d(0.0D, 1.0D, 0.0D));
        // When the base points straight up, the cross product with +Y is zero and the side axis
        // falls back to +X.
        Vector3d side = safeNormalize(base.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D)), new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d cross = safeNormalize(side.func_72431_c(base), new Vector3d(0.0D, 0.0D, 1.0D));
        double angle = random.nextDouble() * TWO_PI;
        // The square root spreads the samples evenly over the disk's area instead of crowding them
        // toward its center.
        double radius = Math.sqrt(random.nextDouble()) * coneRadius;
        Vector3d scatter = side.func_186678_a(Math.cos(angle) * radius).func_178787_e(cross.func_186678_a(Math.sin(angle) * radius));
        // The scattered vector is renormalized before scaling, so the speed does not depend on
        // coneRadius.
        return safeNormalize(base.func_178787_e(scatter), base).func_186678_a(minSpeed + random.nextDouble() * speedJitter);
    }

}
