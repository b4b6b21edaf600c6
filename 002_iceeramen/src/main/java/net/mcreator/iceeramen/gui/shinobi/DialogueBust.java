/*
 * Draws the speaker portrait inside a 132×160 well. With an outfit that resolves to a chest item,
 * the skin model and armour are rendered in 3D. Otherwise, or with no outfit, a flat 2D skin
 * sprite is drawn. A single lazily built skin model is reused across calls. The 3D path changes
 * scissor, matrix, lighting and blend state, and puts them back in a finally block.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.gui.scroll.ScrollCanvas;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.systems.items.KageArmorVariant;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.opengl.GL11;

/**
 * The speaker's bust in the dialogue well: the outfit's armour rendered
 * over the skin model when the outfit has a robe, otherwise a flat
 * front view of the skin.
 */
@OnlyIn(Dist.CLIENT)
final class DialogueBust {

	/**
	 * The dialogue screen sizes the well and the name plate beneath it from these two values.
	 */
	static final int WELL_W = 132;
	static final int WELL_H = 160;
	/** GUI units per model pixel. */
	private static final float KAGE_PIXEL = 6.0F;
	/** Extra headroom, in model pixels, when a hat is worn. */
	private static final float HAT_PEAK = 7.2F;
	/**
	 * Two normalised directional lights, applied through an identity matrix, light the 3D bust.
	 */
	private static final Vector3f LIGHT_0 = normalized(0.3F, -0.6F, 1.0F);
	private static final Vector3f LIGHT_1 = normalized(-0.3F, -0.6F, 1.0F);
	private static final Matrix4f IDENTITY = identity();
	/**
	 * Built on the first outfitted draw and kept for every later one.
	 */
	private static PlayerModel<LivingEntity> skinModel;

	private DialogueBust() {
	}

	static void draw(ScrollUi ui, int wx, int wy, ResourceLocation skin,
			@Nullable KageArmorVariant outfit) {
		// The flat fallback is placed at offset (14, 10) inside the well.
		if (outfit == null || !drawOutfitted(ui, wx, wy, skin, outfit))
			drawFlat(ui.ms, wx + 14, wy + 10, skin);
	}

	/**
	 * Flat front view of the skin at 8x scale: arms, torso and head, each
	 * followed by its outer layer; the hat layer is drawn one pixel larger.
	 */
	private static void drawFlat(MatrixStack ms, int x, int y, ResourceLocation skin) {
		Minecraft.func_71410_x().func_110434_K().func_110577_a(skin);
		RenderSystem.enableBlend();
		RenderSystem.color4f(1F, 1F, 1F, 1F);
		int s = 8;
		// With s = 8, hx = x + 20. The left arm starts at hx − 32 and the right arm ends at hx +
		// 96, so the sprite spans 128 units. With x = wx + 14, that runs from wx + 2 to wx + 130
		// inside the 132-wide well. The drawing ends at y + 136.
		int hx = x + 4 * s / 2 + 4;
		// Each limb and torso blit takes a 9-pixel-tall slice of the 64×64 skin. Each base region
		// is followed by its outer layer at the same spot.
		AbstractGui.func_238466_a_(ms, hx - 4 * s, y + 8 * s, 4 * s, 9 * s, 44F, 20F, 4, 9, 64, 64);
		AbstractGui.func_238466_a_(ms, hx - 4 * s, y + 8 * s, 4 * s, 9 * s, 44F, 36F, 4, 9, 64, 64);
		AbstractGui.func_238466_a_(ms, hx + 8 * s, y + 8 * s, 4 * s, 9 * s, 36F, 52F, 4, 9, 64, 64);
		AbstractGui.func_238466_a_(ms, hx + 8 * s, y + 8 * s, 4 * s, 9 * s, 52F, 52F, 4, 9, 64, 64);
		AbstractGui.func_238466_a_(ms, hx, y + 8 * s, 8 * s, 9 * s, 20F, 20F, 8, 9, 64, 64);
		AbstractGui.func_238466_a_(ms, hx, y + 8 * s, 8 * s, 9 * s, 20F, 36F, 8, 9, 64, 64);
		AbstractGui.func_238466_a_(ms, hx, y, 8 * s, 8 * s, 8F, 8F, 8, 8, 64, 64);
		AbstractGui.func_238466_a_(ms, hx - s / 2, y - s / 2, 9 * s, 9 * s, 40F, 8F, 8, 8, 64, 64);
		RenderSystem.disableBlend();
	}

	private static boolean drawOutfitted(ScrollUi ui, int wx, int wy, ResourceLocation skin,
			KageArmorVariant outfit) {
		// A hat is used only when the outfit has one. `piece` returns an empty stack for
		// unregistered ids.
		ItemStack hat = outfit.hasHat() ? piece(outfit, EquipmentSlotType.HEAD) : ItemStack.field_190927_a;
		ItemStack robe = piece(outfit, EquipmentSlotType.CHEST);
		// Without a chest item this returns false, so `draw` falls back to the flat sprite.
		if (robe.func_190926_b())
			return false;
		if (skinModel == null) {
			// Four model parts are hidden and one flag is cleared, once, when the shared model is
			// first built.
			skinModel = new PlayerModel<>(0F, false);
			skinModel.field_178721_j.field_78806_j = false;
			skinModel.field_178722_k.field_78806_j = false;
			skinModel.field_178731_d.field_78806_j = false;
			skinModel.field_178733_c.field_78806_j = false;
			skinModel.field_217114_e = false;
		}
		ScrollCanvas c = ui.canvas;
		// The model is scaled by 16 × 6 GUI units × the canvas factor. Example: with guiPerUnit 1
		// the scale is 96, so one model pixel spans 6 GUI units.
		float scale = (float)(KAGE_PIXEL * c.guiPerUnit()) * 16F;
		// Model origin: wy + 4, plus 8 model pixels (48 units) for the head, plus 7.2 × 6 = 43.2
		// units of headroom when a hat is worn. Example: wy + 52 without a hat, wy + 95.2 with
		// one.
		float top = wy + 4 + (hat.func_190926_b() ? 0F : HAT_PEAK * KAGE_PIXEL) + 8 * KAGE_PIXEL;
		Minecraft mc = Minecraft.func_71410_x();
		c.scissor(wx + 2, wy + 2, WELL_W - 4, WELL_H - 4);
		RenderSystem.pushMatrix();
		// Centres the model at wx + 66, half the well width, and lifts it to z 200. The negative z
		// scale flips depth for GUI rendering.
		RenderSystem.translatef(
				(float)c.guiX(wx + 66.0), (float)c.guiY(top), 200F);
		RenderSystem.scalef(1.0F, 1.0F, -1.0F);
		MatrixStack m = new MatrixStack();
		m.func_227862_a_(scale, scale, scale);
		IRenderTypeBuffer.Impl buffers = mc.func_228019_au_().func_228487_b_();
		RenderSystem.setupLevelDiffuseLighting(LIGHT_0, LIGHT_1, IDENTITY);
		try {
			int light = 0xF000F0;
			// The skin is drawn at full brightness and flushed before the armour, so the armour
			// layers on top of it.
			skinModel.func_225598_a_(m, buffers.getBuffer(
					RenderType.func_228644_e_(skin)), light, OverlayTexture.field_229196_a_,
					1.0F, 1.0F, 1.0F, 1.0F);
			buffers.func_228461_a_();
			renderPiece(m, buffers, robe, EquipmentSlotType.CHEST, light);
			if (!hat.func_190926_b())
				renderPiece(m, buffers, hat, EquipmentSlotType.HEAD, light);
			buffers.func_228461_a_();
			// Clearing depth stops the model's depth values from hiding GUI elements drawn after
			// it.
			RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.field_142025_a);
		} finally {
			// Runs even if rendering throws, restoring GUI lighting, the matrix, the scissor and
			// the default blend.
			RenderHelper.func_227784_d_();
			RenderSystem.popMatrix();
			ScrollCanvas.endScissor();
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
		}
		return true;
	}

	private static void renderPiece(MatrixStack m, IRenderTypeBuffer.Impl buffers,
			ItemStack stack, EquipmentSlotType slot, int light) {
		// The fallback inflation is 1.0 for the head and 0.5 otherwise. Forge's `getArmorModel`
		// hook may return a custom model in its place.
		BipedModel<LivingEntity> fallback = new BipedModel<>(slot == EquipmentSlotType.HEAD ? 1.0F : 0.5F);
		BipedModel<LivingEntity> model = stack.func_77973_b().getArmorModel(null, stack, slot, fallback);
		if (model == null)
			return;
		// Copies the skin model's pose onto the armour model so the two line up.
		skinModel.func_217148_a(model);
		String texture = stack.func_77973_b().getArmorTexture(stack, null, slot, null);
		if (texture == null)
			return;
		model.func_225598_a_(m, buffers.getBuffer(RenderType.func_239263_a_(new ResourceLocation(texture))),
				light, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	private static Vector3f normalized(float x, float y, float z) {
		Vector3f v = new Vector3f(x, y, z);
		v.func_229194_d_();
		return v;
	}

	private static Matrix4f identity() {
		Matrix4f m = new Matrix4f();
		m.func_226591_a_();
		return m;
	}

	private static ItemStack piece(KageArmorVariant outfit, EquipmentSlotType slot) {
		Item item = ForgeRegistries.ITEMS.getValue(
				new ResourceLocation("iceeramen", outfit.getRegistryPath(slot)));
		// A null or air lookup becomes an empty stack, so callers only need an `isEmpty` check.
		return item == null || item == Items.field_190931_a
				? ItemStack.field_190927_a : new ItemStack(item);
	}
}
