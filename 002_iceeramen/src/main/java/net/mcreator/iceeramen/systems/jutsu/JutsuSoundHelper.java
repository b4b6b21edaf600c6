/*
 * Plays the mod's jutsu sound effects from the server side so that nearby players hear them. Each
 * public method pairs one sound id in the iceeramen namespace with a volume and either a fixed
 * pitch or a small random pitch. Most of them hand off to playAtPlayer or playAtLivingEntity. The
 * Sharingan cast and the Chidori spark and impact sounds are played inline instead. Every path
 * looks the id up in the Forge sound registry and does nothing when the id is unregistered, a
 * target, world or position is missing, or the world's field_72995_K flag is set.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public final class JutsuSoundHelper {
	private static final ResourceLocation BYAKUGAN = new ResourceLocation("iceeramen", "sfx_byakugan");
	private static final ResourceLocation GENERIC_JUTSU = new ResourceLocation("iceeramen", "sfx_jutsu");
	private static final ResourceLocation RASENGAN = new ResourceLocation("iceeramen", "sfx_rasengan");
	private static final ResourceLocation SHARINGAN = new ResourceLocation("iceeramen", "sfx_sharingan");
	private static final ResourceLocation SHADOW = new ResourceLocation("iceeramen", "shadow_sfx");
	private static final ResourceLocation CHIDORI_CAST = new ResourceLocation("iceeramen", "chidori");
	private static final ResourceLocation CHIDORI_SPARK = new ResourceLocation("iceeramen", "espark1");
	private static final ResourceLocation CHIDORI_IMPACT = new ResourceLocation("iceeramen", "chidori_impact");
	private static final ResourceLocation RINNEGAN_ALMIGHTY_PUSH = new ResourceLocation("iceeramen", "rinnegan_almighty_push");
	private static final ResourceLocation RINNEGAN_UNIVERSAL_PULL = new ResourceLocation("iceeramen", "rinnegan_universal_pull");
	/**
	 * Almighty Push and Universal Pull share this volume and pitch, so changing either constant
	 * affects both sounds.
	 */
	private static final float RINNEGAN_CAST_VOLUME = 0.7F;
	private static final float RINNEGAN_CAST_PITCH = 1.0F;

	private JutsuSoundHelper() {
	}

	public static void playByakuganEquip(ServerPlayerEntity player) {
		playAtPlayer(player, BYAKUGAN, 1.15F, 1.0F);
	}

	public static void playSharinganEquip(ServerPlayerEntity player) {
		playAtPlayer(player, SHARINGAN, 1.15F, 1.0F);
	}

	/**
	 * Follows the same guards and placement as playAtLivingEntity, with the SHARINGAN id at volume
	 * 1.15 and pitch 1.0, but accepts any LivingEntity rather than only a ServerPlayerEntity.
	 */
	public static void playSharinganCast(LivingEntity caster) {
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K)
			return;
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(SHARINGAN);
		if (sound != null) {
			// The sound is placed at the entity's x and z, with y raised by half of
			// func_213302_cg; the null first argument is passed unchanged.
			caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_() + caster.func_213302_cg() * 0.5F, caster.func_226281_cx_(), sound, SoundCategory.PLAYERS, 1.15F, 1.0F);
		}
	}

	public static void playGenericJutsuCast(ServerPlayerEntity player) {
		// Pitch falls between 0.98 and just under 1.04.
		playAtPlayer(player, GENERIC_JUTSU, 0.85F, randomPitch(player, 0.98F, 0.06F));
	}

	public static void playRasenganCast(ServerPlayerEntity player) {
		// Pitch falls between 0.98 and just under 1.03.
		playAtPlayer(player, RASENGAN, 1.5F, randomPitch(player, 0.98F, 0.05F));
	}

	public static void playShadowCast(ServerPlayerEntity player) {
		// Pitch falls between 0.96 and just under 1.04.
		playAtPlayer(player, SHADOW, 0.84F, randomPitch(player, 0.96F, 0.08F));
	}

	public static void playChidoriCast(LivingEntity caster) {
		playAtLivingEntity(caster, CHIDORI_CAST, 1.1F, 1.0F);
	}

	public static void playChidoriSpark(ServerWorld world, Vector3d position) {
		// Also rejects NaN or infinite coordinates, so an invalid position produces no sound.
		if (world == null || position == null || !Double.isFinite(position.field_72450_a) || !Double.isFinite(position.field_72448_b) || !Double.isFinite(position.field_72449_c))
			return;
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(CHIDORI_SPARK);
		if (sound != null)
			world.func_184148_a((PlayerEntity) null, position.field_72450_a, position.field_72448_b, position.field_72449_c, sound, SoundCategory.PLAYERS, 1.05F, 1.0F);
	}

	public static void playChidoriImpact(ServerWorld world, Vector3d position) {
		if (world == null || position == null || !Double.isFinite(position.field_72450_a) || !Double.isFinite(position.field_72448_b) || !Double.isFinite(position.field_72449_c))
			return;
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(CHIDORI_IMPACT);
		// Pitch is 0.96 plus up to 0.08 from the world's own random source, giving about 0.96 to
		// 1.04; it does not use randomPitch.
		if (sound != null)
			world.func_184148_a((PlayerEntity) null, position.field_72450_a, position.field_72448_b, position.field_72449_c, sound, SoundCategory.PLAYERS, 1.05F, 0.96F + world.field_73012_v.nextFloat() * 0.08F);
	}

	public static void playRinneganAlmightyPush(LivingEntity caster) {
		playAtLivingEntity(caster, RINNEGAN_ALMIGHTY_PUSH, RINNEGAN_CAST_VOLUME, RINNEGAN_CAST_PITCH);
	}

	public static void playRinneganUniversalPull(LivingEntity caster) {
		playAtLivingEntity(caster, RINNEGAN_UNIVERSAL_PULL, RINNEGAN_CAST_VOLUME, RINNEGAN_CAST_PITCH);
	}

	/**
	 * nextFloat lies in [0, 1), so the result falls in [basePitch, basePitch + spread); with 0.98
	 * and 0.06 that is 0.98 up to just below 1.04. A null player returns basePitch unchanged.
	 */
	private static float randomPitch(ServerPlayerEntity player, float basePitch, float spread) {
		if (player == null)
			return basePitch;
		return basePitch + player.func_70681_au().nextFloat() * spread;
	}

	private static void playAtPlayer(ServerPlayerEntity player, ResourceLocation soundId, float volume, float pitch) {
		// The null check comes first so that no field is read from a null player; a null soundId
		// is also ignored.
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K || soundId == null)
			return;
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
		if (sound == null)
			return;
		player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226278_cu_() + player.func_213302_cg() * 0.5F, player.func_226281_cx_(), sound, SoundCategory.PLAYERS, volume, pitch);
	}

	/**
	 * Same flow as playAtPlayer, but it accepts any LivingEntity, including entities that are not
	 * players.
	 */
	private static void playAtLivingEntity(LivingEntity caster, ResourceLocation soundId, float volume, float pitch) {
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K || soundId == null)
			return;
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
		if (sound != null)
			caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_() + caster.func_213302_cg() * 0.5F, caster.func_226281_cx_(), sound, SoundCategory.PLAYERS, volume, pitch);
	}
}
