package net.mcreator.iceeramen.entity.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.EntityType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.client.registry.IRenderFactory;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.registries.ForgeRegistries;

class ClientRegistrationTest {
	/** Run in the client start: what lacks its renderer or particle factory, and each renderer that cannot be built. */
	static String unregistered() {
		List<String> faults = new ArrayList<>();
		Map<EntityType<?>, IRenderFactory<?>> renderers = RenderingRegistry.factories();
		for (ResourceLocation key : ForgeRegistries.ENTITIES.getKeys()) {
			IRenderFactory<?> factory = renderers.get(ForgeRegistries.ENTITIES.getValue(key));
			try {
				if (factory == null || factory.createRenderFor(Minecraft.func_71410_x().func_175598_ae()) == null)
					faults.add("no renderer for " + key);
			} catch (RuntimeException | LinkageError e) {
				faults.add("renderer of " + key + " fails: " + e);
			}
		}
		for (ResourceLocation key : ForgeRegistries.PARTICLE_TYPES.getKeys())
			if (!Minecraft.func_71410_x().field_71452_i.factories().containsKey(ForgeRegistries.PARTICLE_TYPES.getValue(key)))
				faults.add("no particle factory for " + key);
		return faults.toString();
	}

	@Test
	void theClientStartGivesEachEntityTypeItsRendererAndEachParticleItsFactory() throws Exception {
		ClientLaunch client = ClientLaunch.run(ClientRegistrationTest.class, "unregistered");
		assertEquals("[]", client.result, client.output);
	}
}
