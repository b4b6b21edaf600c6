/*
 * Plays the mod's jutsu sound effects from the server side. Each public method picks a fixed sound
 * id, a volume and a pitch, some with a random pitch spread, and hands off to a shared path. That
 * path skips client worlds, looks the id up in the Forge sound registry and plays the sound at the
 * caster's mid-body height in the player sound category. A missing registry entry or a null input
 * silently plays nothing.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

public final class JutsuSoundHelper {
    /**
     * Ids are resolved against the sound registry on every call rather than cached, so a sound
     * absent from the registry is simply skipped each time.
     */
    private static final ResourceLocation BYAKUGAN = new ResourceLocation("iceeramen", "sfx_byakugan");
    private static final ResourceLocation GENERIC_JUTSU = new ResourceLocation("iceeramen", "sfx_jutsu");
    private static final ResourceLocation RASENGAN = new ResourceLocation("iceeramen", "sfx_rasengan");
    private static final ResourceLocation SHARINGAN = new ResourceLocation("iceeramen", "sfx_sharingan");
    private static final ResourceLocation SHADOW = new ResourceLocation("iceeramen", "shadow_sfx");
    private static final ResourceLocation CHIDORI_IMPACT = new ResourceLocation("iceeramen", "chidori_impact");
    private static final ResourceLocation RINNEGAN_ALMIGHTY_PUSH = new ResourceLocation("iceeramen", "rinnegan_almighty_push");
    private static final ResourceLocation RINNEGAN_UNIVERSAL_PULL = new ResourceLocation("iceeramen", "rinnegan_universal_pull");
    /**
     * Both Rinnegan casts share these values so the push and the pull sound equally loud; a pitch
     * of 1.0 plays the sound unshifted.
     */
    private static final float RINNEGAN_CAST_VOLUME = 0.70F;
    private static final float RINNEGAN_CAST_PITCH = 1.00F;

    private JutsuSoundHelper() {
    }

    public static void playByakuganEquip(ServerPlayerEntity player) {
        playAtPlayer(player, BYAKUGAN, 1.15F, 1.0F);
    }

    public static void playSharinganEquip(ServerPlayerEntity player) {
        playAtPlayer(player, SHARINGAN, 1.15F, 1.0F);
    }

    public static void playSharinganCast(LivingEntity caster) {
        // Returns on client worlds so only the server produces the sound. The server passes null
        // as the excluded player, so every nearby client hears it, the caster included.
        if (caster == null || caster.world == null || caster.world.isRemote) {
            return;
        }

        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(SHARINGAN);
        if (sound != null) {
            caster.world.playSound(null, caster.getPosX(), caster.getPosY() + caster.getHeight() * 0.50D, caster.getPosZ(), sound, SoundCategory.PLAYERS, 1.15F, 1.0F);
        }
    }

    public static void playGenericJutsuCast(ServerPlayerEntity player) {
        // Pitch lands in [0.98, 1.04) here; the Rasengan call below gives [0.98, 1.03) and the
        // shadow call gives [0.96, 1.04).
        playAtPlayer(player, GENERIC_JUTSU, 0.85F, randomPitch(player, 0.98F, 0.06F));
    }

    public static void playRasenganCast(ServerPlayerEntity player) {
        playAtPlayer(player, RASENGAN, 1.50F, randomPitch(player, 0.98F, 0.05F));
    }

    public static void playShadowCast(ServerPlayerEntity player) {
        playAtPlayer(player, SHADOW, 0.84F, randomPitch(player, 0.96F, 0.08F));
    }

    public static void playChidoriImpact(ServerWorld world, Vector3d position) {
        // NaN or infinite coordinates are rejected before they reach playSound.
        if (world == null || position == null || !Double.isFinite(position.x) || !Double.isFinite(position.y) || !Double.isFinite(position.z)) {
            return;
        }

        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(CHIDORI_IMPACT);
        if (sound != null) {
            // Pitch is 0.96 plus up to 0.08, drawn from the world's random source because there is
            // no player here.
            world.playSound(null, position.x, position.y, position.z, sound, SoundCategory.PLAYERS, 1.05F, 0.96F + world.rand.nextFloat() * 0.08F);
        }
    }

    public static void playRinneganAlmightyPush(LivingEntity caster) {
        playAtLivingEntity(caster, RINNEGAN_ALMIGHTY_PUSH, RINNEGAN_CAST_VOLUME, RINNEGAN_CAST_PITCH);
    }

    public static void playRinneganUniversalPull(LivingEntity caster) {
        playAtLivingEntity(caster, RINNEGAN_UNIVERSAL_PULL, RINNEGAN_CAST_VOLUME, RINNEGAN_CAST_PITCH);
    }

    /**
     * Returns basePitch plus a uniform draw in [0, spread) from the player's random source. With
     * no player the result is just basePitch, but playAtPlayer then returns before playing
     * anything.
     */
    private static float randomPitch(ServerPlayerEntity player, float basePitch, float spread) {
        if (player == null) {
            return basePitch;
        }

        return basePitch + player.getRNG().nextFloat() * spread;
    }

    private static void playAtPlayer(ServerPlayerEntity player, ResourceLocation soundId, float volume, float pitch) {
        if (player == null || player.world == null || player.world.isRemote || soundId == null) {
            return;
        }

        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
        if (sound == null) {
            return;
        }

        // Height times 0.5 centres the sound on the body, for example 0.9 blocks above the feet
        // for an entity 1.8 blocks tall.
        player.world.playSound(null, player.getPosX(), player.getPosY() + player.getHeight() * 0.50D, player.getPosZ(), sound, SoundCategory.PLAYERS, volume, pitch);
    }

    /**
     * Same path as playAtPlayer but it accepts any living caster, so entities that are not players
     * can also play the Rinnegan sounds.
     */
    private static void playAtLivingEntity(LivingEntity caster, ResourceLocation soundId, float volume, float pitch) {
        if (caster == null || caster.world == null || caster.world.isRemote || soundId == null) {
            return;
        }

        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
        if (sound != null) {
            caster.world.playSound(null, caster.getPosX(), caster.getPosY() + caster.getHeight() * 0.50D, caster.getPosZ(), sound, SoundCategory.PLAYERS, volume, pitch);
        }
    }
}
