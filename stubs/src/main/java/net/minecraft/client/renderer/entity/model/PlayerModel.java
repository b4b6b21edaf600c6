// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.model.PlayerModel, only the members the mod calls.
package net.minecraft.client.renderer.entity.model;

import com.google.common.collect.ImmutableList;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;

/** The player body: the biped parts plus sleeves, trouser layers and jacket; slim or wide arms. */
public class PlayerModel<T extends LivingEntity> extends BipedModel<T> {
	public ModelRenderer field_178734_a;
	public ModelRenderer field_178732_b;
	public ModelRenderer field_178733_c;
	public ModelRenderer field_178731_d;
	public ModelRenderer field_178730_v;
	private final boolean field_178735_y;

	public PlayerModel(float inflate, boolean slim) {
		super(RenderType::func_228644_e_, inflate, 0.0F, 64, 64);
		field_178735_y = slim;
		// Only the outer layers are built here: unlike the game's player model, the base left arm
		// and leg keep the mirrored biped boxes, and slim arms leave the base arms wide.
		float arm = slim ? 3.0F : 4.0F;
		field_178734_a = new ModelRenderer(this, 48, 48);
		field_178734_a.func_228301_a_(-1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, inflate + 0.25F);
		field_178734_a.func_78793_a(5.0F, slim ? 2.5F : 2.0F, 0.0F);
		field_178732_b = new ModelRenderer(this, 40, 32);
		field_178732_b.func_228301_a_(slim ? -2.0F : -3.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, inflate + 0.25F);
		field_178732_b.func_78793_a(-5.0F, slim ? 2.5F : 2.0F, 10.0F);
		field_178733_c = new ModelRenderer(this, 0, 48);
		field_178733_c.func_228301_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, inflate + 0.25F);
		field_178733_c.func_78793_a(1.9F, 12.0F, 0.0F);
		field_178731_d = new ModelRenderer(this, 0, 32);
		field_178731_d.func_228301_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, inflate + 0.25F);
		field_178731_d.func_78793_a(-1.9F, 12.0F, 0.0F);
		field_178730_v = new ModelRenderer(this, 16, 32);
		field_178730_v.func_228301_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, inflate + 0.25F);
		field_178730_v.func_78793_a(0.0F, 0.0F, 0.0F);
	}

	public boolean isSlim() { return field_178735_y; }

	@Override
	protected Iterable<ModelRenderer> func_225601_a_() {
		return ImmutableList.of(field_78115_e, field_178723_h, field_178724_i, field_178721_j, field_178722_k, field_178720_f,
				field_178733_c, field_178731_d, field_178734_a, field_178732_b, field_178730_v);
	}
	@Override
	public void func_178719_a(boolean visible) {
		super.func_178719_a(visible);
		field_178734_a.field_78806_j = visible; field_178732_b.field_78806_j = visible; field_178733_c.field_78806_j = visible;
		field_178731_d.field_78806_j = visible; field_178730_v.field_78806_j = visible;
	}
}
