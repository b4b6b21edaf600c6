// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.model.BipedModel, only the members the mod calls.
package net.minecraft.client.renderer.entity.model;

import java.util.function.Function;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;

/** A two-armed, two-legged body: head, headwear, body, arms and legs. Posing keeps the angles it is given. */
public class BipedModel<T extends LivingEntity> extends AgeableModel<T> implements IHasArm, IHasHead {
	public ModelRenderer field_78116_c;
	public ModelRenderer field_178720_f;
	public ModelRenderer field_78115_e;
	public ModelRenderer field_178723_h;
	public ModelRenderer field_178724_i;
	public ModelRenderer field_178721_j;
	public ModelRenderer field_178722_k;
	public BipedModel.ArmPose field_187075_l = BipedModel.ArmPose.EMPTY;
	public BipedModel.ArmPose field_187076_m = BipedModel.ArmPose.EMPTY;
	public boolean field_228270_o_;
	/**
	 * Nothing here ever sets this, unlike the game's biped model, which fills it from the entity's
	 * swim amount in its per-frame living-animation step.
	 */
	public float field_205061_a;

	public BipedModel(float inflate) { this(RenderType::func_228640_c_, inflate, 0.0F, 64, 32); }
	protected BipedModel(float inflate, float yOffset, int textureWidth, int textureHeight) { this(RenderType::func_228640_c_, inflate, yOffset, textureWidth, textureHeight); }
	public BipedModel(Function<ResourceLocation, RenderType> renderType, float inflate, float yOffset, int textureWidth, int textureHeight) {
		// Only the render-type function is passed up, so a child is drawn at full size, unlike the
		// game, whose biped model gives its parent the head and body scaling used for children.
		super(renderType);
		field_78090_t = textureWidth;
		field_78089_u = textureHeight;
		field_78116_c = new ModelRenderer(this, 0, 0);
		field_78116_c.func_228301_a_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, inflate);
		field_78116_c.func_78793_a(0.0F, yOffset, 0.0F);
		field_178720_f = new ModelRenderer(this, 32, 0);
		field_178720_f.func_228301_a_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, inflate + 0.5F);
		field_178720_f.func_78793_a(0.0F, yOffset, 0.0F);
		field_78115_e = new ModelRenderer(this, 16, 16);
		field_78115_e.func_228301_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, inflate);
		field_78115_e.func_78793_a(0.0F, yOffset, 0.0F);
		field_178723_h = new ModelRenderer(this, 40, 16);
		field_178723_h.func_228301_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, inflate);
		field_178723_h.func_78793_a(-5.0F, 2.0F + yOffset, 0.0F);
		field_178724_i = new ModelRenderer(this, 40, 16);
		field_178724_i.field_78809_i = true;
		field_178724_i.func_228301_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, inflate);
		field_178724_i.func_78793_a(5.0F, 2.0F + yOffset, 0.0F);
		field_178721_j = new ModelRenderer(this, 0, 16);
		field_178721_j.func_228301_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, inflate);
		field_178721_j.func_78793_a(-1.9F, 12.0F + yOffset, 0.0F);
		field_178722_k = new ModelRenderer(this, 0, 16);
		field_178722_k.field_78809_i = true;
		field_178722_k.func_228301_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, inflate);
		field_178722_k.func_78793_a(1.9F, 12.0F + yOffset, 0.0F);
	}

	protected Iterable<ModelRenderer> func_225600_b_() { return ImmutableList.of(field_78116_c); }
	protected Iterable<ModelRenderer> func_225601_a_() { return ImmutableList.of(field_78115_e, field_178723_h, field_178724_i, field_178721_j, field_178722_k, field_178720_f); }

	/** Posing is left to the caller: the parts keep the angles they hold. */
	@Override
	public void func_225597_a_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}

	/** Copies the pose of this model's parts and flags to another biped model. */
	public void func_217148_a(BipedModel<?> other) {
		other.field_217112_c = field_217112_c;
		other.field_217113_d = field_217113_d;
		other.field_217114_e = field_217114_e;
		other.field_187075_l = field_187075_l;
		other.field_187076_m = field_187076_m;
		other.field_228270_o_ = field_228270_o_;
		other.field_78116_c.func_217177_a(field_78116_c);
		other.field_178720_f.func_217177_a(field_178720_f);
		other.field_78115_e.func_217177_a(field_78115_e);
		other.field_178723_h.func_217177_a(field_178723_h);
		other.field_178724_i.func_217177_a(field_178724_i);
		other.field_178721_j.func_217177_a(field_178721_j);
		other.field_178722_k.func_217177_a(field_178722_k);
	}
	public void func_178719_a(boolean visible) {
		field_78116_c.field_78806_j = visible; field_178720_f.field_78806_j = visible; field_78115_e.field_78806_j = visible;
		field_178723_h.field_78806_j = visible; field_178724_i.field_78806_j = visible; field_178721_j.field_78806_j = visible; field_178722_k.field_78806_j = visible;
	}
	protected ModelRenderer func_187074_a(HandSide side) { return side == HandSide.LEFT ? field_178724_i : field_178723_h; }
	@Override
	public void func_225599_a_(HandSide side, MatrixStack matrixStack) { func_187074_a(side).func_228307_a_(matrixStack); }
	@Override
	public ModelRenderer func_205072_a() { return field_78116_c; }

	public enum ArmPose {
		EMPTY(false), ITEM(false), BLOCK(false), BOW_AND_ARROW(true), THROW_SPEAR(false), CROSSBOW_CHARGE(true), CROSSBOW_HOLD(true);

		private final boolean twoHanded;

		ArmPose(boolean twoHanded) { this.twoHanded = twoHanded; }
		public boolean func_241657_a_() { return twoHanded; }
	}
}
