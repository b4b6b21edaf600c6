/*
 * Plays and stops this mod's Kamui sounds, working only on the server. Each sound constant is a
 * ResourceLocation in the iceeramen namespace, built by id. playAt and playOn turn that key into a
 * SoundEvent through event, which gives null for a missing or client world, so neither call does
 * anything there. stop uses the key directly, without the registry lookup, and sends a stop packet
 * to each qualifying nearby player.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SStopSoundPacket;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Resource-location constants and server-side playback helpers for Kamui sounds. Playback is a
 * no-op on client worlds.
 */
public final class KamuiSounds {

    public static final ResourceLocation PHASE = id("kamui_phase");
    public static final ResourceLocation VORTEX_WINDUP = id("kamui_vortex_windup");
    public static final ResourceLocation VORTEX_WINDUP_QUICK = id("kamui_vortex_windup_quick");
    public static final ResourceLocation VORTEX_EXIT = id("kamui_vortex_exit");
    public static final ResourceLocation WARP = id("kamui_warp");
    public static final ResourceLocation EMERGE = id("kamui_emerge");
    public static final ResourceLocation KAKASHI_VORTEX = id("kakashi_kamui_vortex");
    /**
     * Compared as a square against squared distance, so the cutoff is 64 × 64 = 4096 blocks
     * squared.
     */
    private static final double STOP_RANGE = 64.0D;

    private KamuiSounds() {
    }

    /** One-shot at a point. */
    public static void playAt(World world, Vector3d at, ResourceLocation sound, float volume, float pitch) {
        SoundEvent event = event(world, sound);
        if (event != null && at != null) {
            // A null player argument means no player is left out of hearing the sound.
            world.func_184148_a((PlayerEntity) null, at.field_72450_a, at.field_72448_b, at.field_72449_c,
                    event, SoundCategory.PLAYERS, volume, pitch);
        }
    }

    /** Plays a sound that follows its source entity. */
    public static void playOn(Entity entity, ResourceLocation sound, float volume, float pitch) {
        // Entity is checked for null before its world is read, and a null result from event also
        // covers null or client worlds.
        SoundEvent event = entity == null ? null : event(entity.field_70170_p, sound);
        if (event != null) {
            entity.field_70170_p.func_217384_a((PlayerEntity) null, entity, event, SoundCategory.PLAYERS, volume, pitch);
        }
    }

    /**
     * Stops a sound for the players within 64 blocks of this entity that may track it, sending
     * one stop packet per listener.
     */
    public static void stop(Entity entity, ResourceLocation sound) {
        if (entity == null || !(entity.field_70170_p instanceof ServerWorld)) {
            return;
        }
        // One packet is built once and sent to every listener that qualifies.
        SStopSoundPacket packet = new SStopSoundPacket(sound, SoundCategory.PLAYERS);
        for (ServerPlayerEntity listener : ((ServerWorld) entity.field_70170_p).func_217369_A()) {
            // The source player skips the distance test but still needs a connection and must pass
            // the dungeon isolation check, like any other listener.
            if (listener.field_71135_a != null
                    && (listener == entity || listener.func_70068_e(entity) <= STOP_RANGE * STOP_RANGE)
                    && DungeonIsolation.canTrack(listener, entity)) {
                listener.field_71135_a.func_147359_a(packet);
            }
        }
    }

    private static SoundEvent event(World world, ResourceLocation key) {
        // Client worlds get null, so playback only happens on the server.
        return world == null || world.field_72995_K
                ? null
                : ForgeRegistries.SOUND_EVENTS.getValue(key);
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("iceeramen", path);
    }
}
