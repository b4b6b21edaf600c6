/*
 * Runs inside the launched client. For each registered mode spec of kind ARMOR_VISUAL, it builds
 * the armour model and counts the specs whose part for their slot has at least one box or child.
 * It answers "built/specs". The test requires the two numbers to match and the count to be above
 * zero, so an empty registry cannot pass.
 */
package net.mcreator.iceeramen.client.render.mode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;

/** Every armour visual of the player modes builds a model whose part for its slot carries geometry. */
class ModeArmorSpecsTest {
	static Object armorSpecsBuilt() throws ReflectiveOperationException {
		// The box and child lists are private, so they are read by reflection; a part with both
		// lists empty would draw nothing.
		Field boxes = ModelRenderer.class.getDeclaredField("field_78804_l");
		Field children = ModelRenderer.class.getDeclaredField("field_78805_m");
		boxes.setAccessible(true);
		children.setAccessible(true);
		int specs = 0, built = 0;
		for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getSpecs()) {
			if (spec.getRenderKind() != ModeRenderSpec.RenderKind.ARMOR_VISUAL)
				continue;
			specs++;
			BipedModel<?> model = spec.createArmorModel();
			ModelRenderer part = model == null ? null : partFor(model, spec);
			// A null model, or a part with no boxes and no children, leaves the spec uncounted.
			if (part != null && !(((List<?>) boxes.get(part)).isEmpty() && ((List<?>) children.get(part)).isEmpty()))
				built++;
		}
		return built + "/" + specs;
	}

	private static ModelRenderer partFor(BipedModel<?> model, ModeRenderSpec spec) {
		// HEAD uses field_78116_c, LEGS and FEET share field_178721_j, and any other slot falls
		// back to field_78115_e.
		switch (spec.getArmorSlot()) {
		case HEAD:
			return model.field_78116_c;
		case LEGS:
		case FEET:
			return model.field_178721_j;
		default:
			return model.field_78115_e;
		}
	}

	@Test
	void everyModeArmourVisualBuildsItsModel() throws Exception {
		String result = ClientLaunch.run(ModeArmorSpecsTest.class, "armorSpecsBuilt").result;
		// Compares the count after the slash, the specs, with the count before it, the built ones;
		// "4/4" passes and "3/4" fails.
		assertEquals(result.substring(result.indexOf('/') + 1), result.substring(0, result.indexOf('/')), result);
		assertFalse(result.startsWith("0/"), result);
	}
}
