// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.model.QuadrupedModel, only the members the stand-ins need.
package net.minecraft.client.renderer.entity.model;

import com.google.common.collect.ImmutableList;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/** A four-legged body: head, body and legs. */
public class QuadrupedModel<T extends Entity> extends AgeableModel<T> {
	protected ModelRenderer field_78150_a;
	protected ModelRenderer field_78148_b;

	/**
	 * legHeight is ignored and no legs or pivots are made, unlike the game's quadruped, which
	 * builds four legs placed by that height.
	 */
	public QuadrupedModel(int legHeight, float inflate) {
		super(RenderType::func_228640_c_);
		field_78150_a = new ModelRenderer(this, 0, 0);
		field_78150_a.func_228301_a_(-4.0F, -4.0F, -8.0F, 8.0F, 8.0F, 8.0F, inflate);
		field_78148_b = new ModelRenderer(this, 28, 8);
		field_78148_b.func_228301_a_(-5.0F, -10.0F, -7.0F, 10.0F, 16.0F, 8.0F, inflate);
	}
	@Override protected Iterable<ModelRenderer> func_225600_b_() { return ImmutableList.of(field_78150_a); }
	@Override protected Iterable<ModelRenderer> func_225601_a_() { return ImmutableList.of(field_78148_b); }
	@Override public void func_225597_a_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}
}
