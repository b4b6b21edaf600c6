/*
 * Server-side presentation of summon bursts and poof sounds for summoned animals, plus the
 * world-space box a model covers. Burst and poof do nothing on a client world or for a dead
 * animal. When RinneganStoryActors yields a story actor for the animal, the burst is sent through
 * that actor and the sound is played to its encounter, instead of going to the world directly.
 * Poof first sends a burst and then plays the registered sound only if it exists.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

/** Shared visual and sound presentation for summoned animals. */
public final class AnimalSummonEffects {
	private AnimalSummonEffects() {
	}

	static void burst(AnimalSummonEntity animal, boolean castSeal) {
		if (!(animal.field_70170_p instanceof ServerWorld) || animal.field_70128_L)
			return;
		ServerWorld world = (ServerWorld) animal.field_70170_p;
		// Wrapping the send in a Runnable lets presentAs run it in the story actor's context. The
		// variant packs the kind and the seal flag: ordinal * 2, plus 1 when cast with a seal, so
		// ordinal 3 sealed gives 7.
		Runnable send = () -> JutsuVisualBurstNetwork.send(world, 41, animal.func_213303_ch(),
				Vector3d.func_189986_a(animal.visualPitch(), animal.field_70177_z), animal.visualScale(),
				animal.kind().ordinal() * 2 + (castSeal ? 1 : 0), world.field_73012_v.nextInt(), 96D);
		LivingEntity presentAs = RinneganStoryActors.storyActorFor(animal);
		if (presentAs != null)
			RinneganStoryActors.presentAs(presentAs, send);
		else
			send.run();
	}

	/** Burst plus the poof sound, played to the story encounter when there is one. */
	static void poof(AnimalSummonEntity animal) {
		if (!(animal.field_70170_p instanceof ServerWorld) || animal.field_70128_L)
			return;
		burst(animal, false);
		SoundEvent poof = ForgeRegistries.SOUND_EVENTS
				.getValue(new ResourceLocation("iceeramen", "animal_summon_poof"));
		// If the sound is unregistered, only the sound is skipped; the burst has already gone out.
		if (poof == null)
			return;
		LivingEntity presentAs = RinneganStoryActors.storyActorFor(animal);
		if (presentAs != null)
			RinneganStoryTells.playToEncounter(presentAs, poof, SoundCategory.PLAYERS, animal.func_226277_ct_(),
					animal.func_226278_cu_(), animal.func_226281_cx_(), 2F, 1F);
		else
			animal.field_70170_p.func_184148_a(null, animal.func_226277_ct_(), animal.func_226278_cu_(),
					animal.func_226281_cx_(), poof, SoundCategory.PLAYERS, 2F, 1F);
	}

	/** Model bounds in world space, grown by 0.75 on every side. */
	public static AxisAlignedBB coverage(AnimalKind kind, Vector3d origin, float scale, float yaw, float pitch) {
		return AnimalModelGeometry.toWorld(AnimalModelGeometry.of(kind).bounds, origin, boundedScale(scale), yaw,
				pitch, 0F).func_186662_g(0.75D);
	}

	public static float boundedScale(float scale) {
		// Non-finite scales such as NaN or infinity fall back to 1. Finite scales are clamped to
		// [1, 8], so 0.5 becomes 1 and 12 becomes 8.
		return Float.isFinite(scale) ? MathHelper.func_76131_a(scale, 1F, 8F) : 1F;
	}
}
