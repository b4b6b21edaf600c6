/*
 * Hands out one mask model per thread, after copying the default model's pose attributes and the
 * wearer's crouch and child flags into it. The same instance comes back on every call from a
 * thread, so its state lasts only until that thread's next call.
 */
package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Per-thread cache for the static ANBU mask head model. */
@OnlyIn(Dist.CLIENT)
public final class AnbuMaskModelFactory {
	private static final ThreadLocal<AnbuMaskModel> MODEL = ThreadLocal.withInitial(AnbuMaskModel::new);

	private AnbuMaskModelFactory() {
	}

	public static <A extends BipedModel<?>> A create(LivingEntity living, A defaultModel) {
		AnbuMaskModel model = MODEL.get();
		// A null default model or entity leaves the values from the previous call in place.
		if (defaultModel != null)
			defaultModel.func_217148_a(model);
		if (living != null) {
			model.field_228270_o_ = living.func_225608_bj_();
			model.field_217114_e = living.func_70631_g_();
		}
		return (A) model;
	}
}
