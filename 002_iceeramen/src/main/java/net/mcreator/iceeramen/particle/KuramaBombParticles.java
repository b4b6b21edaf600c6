/*
 * Declares three particle types and registers each under the iceeramen namespace when the particle
 * type registry event fires on the mod bus. No factory or behaviour is bound to them here, and the
 * private constructor prevents instances.
 */
package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.ParticleType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KuramaBombParticles {
    public static final BasicParticleType BLUE_CHAKRA = new BasicParticleType(false);
    public static final BasicParticleType RED_CHAKRA = new BasicParticleType(false);
    public static final BasicParticleType PRESSURE_WISP = new BasicParticleType(false);

    private KuramaBombParticles() {
    }

    @SubscribeEvent
    public static void registerParticleTypes(RegistryEvent.Register<ParticleType<?>> event) {
        // setRegistryName returns the same type object, so these public constants are the exact
        // entries that other code spawns with.
        event.getRegistry()
                .register(BLUE_CHAKRA.setRegistryName(new ResourceLocation("iceeramen", "kurama_bomb_blue_chakra")));
        event.getRegistry()
                .register(RED_CHAKRA.setRegistryName(new ResourceLocation("iceeramen", "kurama_bomb_red_chakra")));
        event.getRegistry()
                .register(PRESSURE_WISP.setRegistryName(new ResourceLocation("iceeramen", "kurama_bomb_pressure_wisp")));
    }
}
