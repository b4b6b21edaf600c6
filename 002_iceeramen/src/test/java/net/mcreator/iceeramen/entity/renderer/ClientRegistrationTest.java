/*
 * Checks client-side registration and drawing inside a client start. Each static method runs in
 * the launched client through ClientLaunch.run and returns a string, which the matching test
 * asserts on with the client's output attached to failures. One pass lists entity types lacking a
 * buildable renderer and particle types lacking a factory. Two draw lightning effects under a
 * turned camera into recording vertex builders and count ribbons whose side leaves the camera
 * plane. Two draw an entity through a buffer source sharing one builder and list the batches that
 * carry vertices.
 */
package net.mcreator.iceeramen.entity.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.systems.jutsu.ScorchJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.systems.kage.KageClanVisualEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.fml.client.registry.IRenderFactory;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.registries.ForgeRegistries;

class ClientRegistrationTest {
	/** Run in the client start: what lacks its renderer or particle factory, and each renderer that cannot be built. */
	static String unregistered() {
		List<String> faults = new ArrayList<>();
		Map<EntityType<?>, IRenderFactory<?>> renderers = RenderingRegistry.factories();
		for (ResourceLocation key : ForgeRegistries.ENTITIES.getKeys()) {
			// The factory is looked up by the entity type object taken from the registry. A type
			// registered under a key but given no factory therefore shows as having no renderer.
			IRenderFactory<?> factory = renderers.get(ForgeRegistries.ENTITIES.getValue(key));
			try {
				// A factory that returns null counts as missing, the same as having no factory.
				if (factory == null || factory.createRenderFor(Minecraft.func_71410_x().func_175598_ae()) == null)
					faults.add("no renderer for " + key);
			} catch (RuntimeException | LinkageError e) {
				faults.add("renderer of " + key + " fails: " + e);
			}
		}
		// A particle type passes only when the client's particle manager holds a factory keyed by
		// that same type object.
		for (ResourceLocation key : ForgeRegistries.PARTICLE_TYPES.getKeys())
			if (!Minecraft.func_71410_x().field_71452_i.factories().containsKey(ForgeRegistries.PARTICLE_TYPES.getValue(key)))
				faults.add("no particle factory for " + key);
		// An empty list prints as [], which is exactly what the test expects.
		return faults.toString();
	}

	@Test
	void theClientStartGivesEachEntityTypeItsRendererAndEachParticleItsFactory() throws Exception {
		ClientLaunch client = ClientLaunch.run(ClientRegistrationTest.class, "unregistered");
		// The client's output is attached only to the failure message.
		assertEquals("[]", client.result, client.output);
	}

	/** Keeps the position of each vertex it is given. */
	private static IVertexBuilder positions(List<double[]> kept) {
		return new IVertexBuilder() {
			// Only positions are recorded, in the order the renderer emits them. Every other
			// vertex attribute is ignored.
			public IVertexBuilder func_225582_a_(double x, double y, double z) { kept.add(new double[] {x, y, z}); return this; }
			public IVertexBuilder func_225586_a_(int r, int g, int b, int a) { return this; }
			public IVertexBuilder func_225583_a_(float u, float v) { return this; }
			public IVertexBuilder func_225585_a_(int u, int v) { return this; }
			public IVertexBuilder func_225587_b_(int u, int v) { return this; }
			public IVertexBuilder func_225584_a_(float x, float y, float z) { return this; }
			public void func_181675_d() {}
		};
	}

	/**
	 * Run in the client start: a Kirin impact drawn under a camera at yaw 90 and pitch 30, its pose turned by the
	 * view as the game's world render turns it. Counts the dominant core ribbons whose side, on screen, leaves the
	 * plane of the screen's right axis and the segment.
	 */
	@SuppressWarnings("unchecked")
	static String kirinRibbonsOffTheCamera() {
		Minecraft minecraft = Minecraft.func_71410_x();
		LightningStyleVfxEntity.CustomEntity impact = new LightningStyleVfxEntity.CustomEntity(LightningStyleVfxEntity.entity, minecraft.field_71441_e);
		impact.configure(3, Vector3d.field_186680_a, new Vector3d(0.0D, 0.0D, 5.0D), 4.0F, 40, 7);
		// Sets the render manager's camera orientation for yaw 90 and pitch 30, built as a y turn
		// of -90 followed by an x turn of 30.
		Quaternion orientation = Vector3f.field_229181_d_.func_229187_a_(-90.0F);
		orientation.func_195890_a(Vector3f.field_229179_b_.func_229187_a_(30.0F));
		minecraft.func_175598_ae().func_229089_a_(orientation);
		MatrixStack view = new MatrixStack();
		// The recorded positions come out after this view turn. That is why offTheCamera can treat
		// x as the screen's right axis.
		view.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(30.0F));
		view.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(90.0F + 180.0F));
		List<double[]> core = new ArrayList<>();
		IVertexBuilder coreBuilder = positions(core), others = positions(new ArrayList<>());
		EntityRenderer<LightningStyleVfxEntity.CustomEntity> renderer = (EntityRenderer<LightningStyleVfxEntity.CustomEntity>) RenderingRegistry
				.factories().get(LightningStyleVfxEntity.entity).createRenderFor(minecraft.func_175598_ae());
		renderer.func_225623_a_(impact, 0.0F, 0.0F, view,
				type -> type.toString().startsWith("RenderType[iceeramen_kirin_dominant_core:") ? coreBuilder : others, 0xF000F0);
		return offTheCamera(core);
	}

	/** "off of n": of the n ribbons drawn, how many have a side that, on screen, leaves the plane of the screen's right axis and the segment. */
	private static String offTheCamera(List<double[]> ribbons) {
		int off = 0;
		// Each ribbon is from - side, to - side, to + side, from + side.
		for (int quad = 0; quad + 3 < ribbons.size(); quad += 4) {
			double[] a = ribbons.get(quad), b = ribbons.get(quad + 1), d = ribbons.get(quad + 3);
			// s is the ribbon's side (from + minus from -), and l is its length (to - minus from
			// -).
			double sx = d[0] - a[0], sy = d[1] - a[1], sz = d[2] - a[2], lx = b[0] - a[0], ly = b[1] - a[1], lz = b[2] - a[2];
			// sz*ly - sy*lz equals s·(x×l), which is zero when s lies in the plane of the x axis
			// and l. The tolerance is 1e-3 of |s||l|, so it scales with ribbon size. Example:
			// s=(0,0,1) and l=(0,1,0) give 1, which counts as off; s=(1,0,0) gives 0 for any l.
			if (Math.abs(sz * ly - sy * lz) > 1.0E-3D * Math.sqrt((sx * sx + sy * sy + sz * sz) * (lx * lx + ly * ly + lz * lz)))
				off++;
		}
		// The total uses integer division, so a trailing partial ribbon is dropped from it as
		// well.
		return off + " of " + ribbons.size() / 4;
	}

	@Test
	void kirinLightningRibbonsFaceATurnedCamera() throws Exception {
		ClientLaunch client = ClientLaunch.run(ClientRegistrationTest.class, "kirinRibbonsOffTheCamera");
		// No ribbon may be off the camera, and at least one must have been drawn, so an empty
		// render cannot pass.
		assertTrue(client.result.matches("0 of [1-9][0-9]*"), client.result + "\n" + client.output);
	}

	/**
	 * Run in the client start: the local player's lightning aura, whose arcs are layered lightning bolts, drawn under
	 * the same turned camera and view as the Kirin impact above. Counts its arc ribbons off the camera.
	 */
	@SuppressWarnings("unchecked")
	static String lightningAuraRibbonsOffTheCamera() {
		Minecraft minecraft = Minecraft.func_71410_x();
		KageClanVisualEntities.VisualControllerEntity aura = new KageClanVisualEntities.VisualControllerEntity(KageClanVisualEntities.VISUAL_CONTROLLER, minecraft.field_71441_e);
		// The aura is bound to the local player and the lightning aura kind, then constructed but
		// not added to the world.
		aura.configure(minecraft.field_71439_g, KageClanVisualEntities.Kind.LIGHTNING_AURA);
		Quaternion orientation = Vector3f.field_229181_d_.func_229187_a_(-90.0F);
		orientation.func_195890_a(Vector3f.field_229179_b_.func_229187_a_(30.0F));
		minecraft.func_175598_ae().func_229089_a_(orientation);
		MatrixStack view = new MatrixStack();
		view.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(30.0F));
		view.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(90.0F + 180.0F));
		List<double[]> arcs = new ArrayList<>();
		IVertexBuilder arcBuilder = positions(arcs), others = positions(new ArrayList<>());
		EntityRenderer<KageClanVisualEntities.VisualControllerEntity> renderer = (EntityRenderer<KageClanVisualEntities.VisualControllerEntity>) RenderingRegistry
				.factories().get(KageClanVisualEntities.VISUAL_CONTROLLER).createRenderFor(minecraft.func_175598_ae());
		renderer.func_225623_a_(aura, 0.0F, 0.0F, view,
				type -> type.toString().startsWith("RenderType[iceeramen_lightning_chakra_arcs:") ? arcBuilder : others, 0xF000F0);
		return offTheCamera(arcs);
	}

	@Test
	void layeredLightningRibbonsFaceATurnedCamera() throws Exception {
		ClientLaunch client = ClientLaunch.run(ClientRegistrationTest.class, "lightningAuraRibbonsOffTheCamera");
		assertTrue(client.result.matches("0 of [1-9][0-9]*"), client.result + "\n" + client.output);
	}

	/** The batches the entity's renderer gives a buffer source whose render types share one builder, as the game's does: "type=vertices", as each batch ends. */
	@SuppressWarnings("unchecked")
	private static <T extends Entity> String batchesDrawn(T entity) {
		// Counts the vertices ended on the shared builder since the last batch was finished. It is
		// kept in a one-element array so the anonymous classes below can update it.
		int[] vertices = {0};
		BufferBuilder shared = new BufferBuilder(256) {
			@Override
			public void func_181675_d() {
				vertices[0]++;
				super.func_181675_d();
			}
		};
		List<String> batches = new ArrayList<>();
		// The empty map gives no render type its own buffer, so every type draws through shared.
		// Each finish call made while shared is still drawing records one batch.
		IRenderTypeBuffer.Impl source = new IRenderTypeBuffer.Impl(shared, new HashMap<>()) {
			@Override
			public void func_228462_a_(RenderType type) {
				if (shared.func_227834_j_()) {
					String name = type.toString();
					// The short name is the text between the first '[' and the first ':' of the
					// render type's string, for example iceeramen_scorch_halo.
					batches.add(name.substring(name.indexOf('[') + 1, name.indexOf(':')) + "=" + vertices[0]);
				}
				// The count is reset even when nothing was drawing, so a count never carries over
				// into the next batch.
				vertices[0] = 0;
				super.func_228462_a_(type);
			}
		};
		EntityRenderer<T> renderer = (EntityRenderer<T>) RenderingRegistry.factories().get(entity.func_200600_R())
				.createRenderFor(Minecraft.func_71410_x().func_175598_ae());
		renderer.func_225623_a_(entity, 0.0F, 0.0F, new MatrixStack(), source, 0xF000F0);
		// Finishes the last open batch, which would otherwise never be recorded.
		source.func_228461_a_();
		return batches.toString();
	}

	static String scorchOrbBatches() {
		// A fresh orb in the client world, constructed but not added to it, is drawn in its
		// default state.
		return batchesDrawn(new ScorchJutsuEntities.ScorchOrbEntity(ScorchJutsuEntities.SCORCH_ORB, Minecraft.func_71410_x().field_71441_e));
	}

	@Test
	void aScorchOrbDrawsEachLayerInItsOwnRenderType() throws Exception {
		ClientLaunch client = ClientLaunch.run(ClientRegistrationTest.class, "scorchOrbBatches");
		// Five layers, each in its own batch, listed in draw order with their vertex counts.
		assertEquals("[iceeramen_scorch_halo=4, iceeramen_scorch_glow=4, iceeramen_scorch_lobe=20, iceeramen_scorch_core_body=8, iceeramen_scorch_core=8]",
				client.result, client.output);
	}

	static String healBiteBatches() {
		return batchesDrawn(new UzumakiJutsuEntities.HealBiteTransferEntity(UzumakiJutsuEntities.HEAL_BITE_TRANSFER, Minecraft.func_71410_x().field_71441_e));
	}

	@Test
	void aPrimedHealBiteWithNoOwnerDrawsItsPalmSeal() throws Exception {
		ClientLaunch client = ClientLaunch.run(ClientRegistrationTest.class, "healBiteBatches");
		// Exactly one batch with a positive vertex count is expected; its exact count is not
		// fixed.
		assertTrue(client.result.matches("\\[[^,]+=[1-9][0-9]*\\]"), client.result + "\n" + client.output);
	}
}
