/*
 * Registers two plain particle types, one for third person and one for first person, and gives
 * both the same inferno factory from ChakraChargeSmokeParticle at 0.35 scale. spawnAttached emits
 * one of them at a point and, for the third-person type only, hands the particle to
 * ChakraChargeSmokeParticle to be tied to the carrier.
 */
package net.mcreator.iceeramen.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.entity.LivingEntity;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.ParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class InfernoSwordFlameParticle {
	public static final float SCALE_MULTIPLIER = 0.35F;
	public static final BasicParticleType particle = new BasicParticleType(false);
	public static final BasicParticleType firstPersonParticle = new BasicParticleType(false);

	/**
	 * Only the registry entry differs between the two types, so callers pick the variant by view.
	 */
	public static BasicParticleType particleFor(boolean firstPerson) {
		return firstPerson ? firstPersonParticle : particle;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("inferno_sword_flame"));
		event.getRegistry().register(firstPersonParticle.setRegistryName("inferno_sword_flame_first_person"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// Each type gets its own factory instance for its own sprite set, built with the same
		// scale multiplier.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle,
				sprites -> ChakraChargeSmokeParticle.createInfernoBlackFactory(sprites, SCALE_MULTIPLIER));
		Minecraft.func_71410_x().field_71452_i.func_215234_a(firstPersonParticle,
				sprites -> ChakraChargeSmokeParticle.createInfernoBlackFactory(sprites, SCALE_MULTIPLIER));
	}

	@OnlyIn(Dist.CLIENT)
	public static Particle spawnAttached(LivingEntity carrier, boolean firstPerson, double x, double y, double z) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Returns null without emitting unless there is a carrier whose field_70170_p is the same
		// object as the client's field_71441_e and a particle manager exists.
		if (carrier == null || minecraft == null || minecraft.field_71441_e != carrier.field_70170_p || minecraft.field_71452_i == null)
			return null;
		Particle emitted = minecraft.field_71452_i.func_199280_a(particleFor(firstPerson), x, y, z, 0.0D, 0.0D, 0.0D);
		// The first-person particle is left unattached, at the fixed point it was emitted from.
		if (!firstPerson)
			ChakraChargeSmokeParticle.attachInfernoCarrier(emitted, carrier);
		return emitted;
	}
}
