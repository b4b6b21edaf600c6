/*
 * Client-side hooks for the inferno sword flame visuals. The client tick advances
 * InfernoSwordFlameVisualClientState, and the hand-render handler draws first-person flames for
 * the profile components on the rendered hand when the capture queue has not already covered that
 * hand. The living-render handler draws flickering billboards around nearby entities that
 * InfernoSwordFlameControlSystem reports as burning. Body flame placement is seeded only from the
 * entity id and layer index, so each flame keeps its spot from frame to frame while only its
 * texture frame follows world time.
 */
package net.mcreator.iceeramen.client.render.inferno;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.InfernoSwordFlameControlSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class InfernoSwordFlameClientEvents {
	/**
	 * Squared cutoff, compared against a squared distance so no square root is taken; 64 units
	 * gives 4096.
	 */
	private static final double BODY_FLAME_DISTANCE_SQ = 64.0D * 64.0D;

	private InfernoSwordFlameClientEvents() {}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Tick events fire in both START and END phases, so filtering on END advances the visual
		// state once per client tick.
		if (event.phase == TickEvent.Phase.END) {
			InfernoSwordFlameVisualClientState.clientTick();
		}
	}

	/**
	 * LOWEST priority together with receiveCanceled lets this handler see the final cancelled
	 * state after the other listeners have run.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onRenderHand(RenderHandEvent event) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null || mc.field_71439_g == null || !InfernoSwordFlameRenderer.shouldRenderWeapon(mc.field_71439_g))
			return;
		// Only draw here when the hand event was cancelled, no first-person
		// bridge is active and nothing for this hand is already queued.
		if (!event.isCanceled())
			return;
		if (InfernoSwordFlameFirstPersonBridge.isEpicFirstPersonActive())
			return;
		// The profile always comes from the main-hand stack, even when the rendered hand is the
		// off hand.
		ItemStack stack = mc.field_71439_g.func_184614_ca();
		InfernoSwordFlameProfile profile = InfernoSwordFlameProfiles.get(stack);
		if (profile == null) {
			return;
		}

		InfernoSwordFlameProfile.Attachment renderedAttachment = event.getHand() == Hand.OFF_HAND
				? InfernoSwordFlameProfile.Attachment.OFF_HAND
				: InfernoSwordFlameProfile.Attachment.MAIN_HAND;
		// Skips a hand that the capture queue already holds an entry for, so the same flame is not
		// emitted twice in one frame.
		if (InfernoSwordFlameFirstPersonQueue.hasPending(mc.field_71439_g, profile, renderedAttachment))
			return;
		// The off hand sits on the side opposite the main arm, so its side is the main arm
		// flipped.
		HandSide side = renderedAttachment == InfernoSwordFlameProfile.Attachment.OFF_HAND
				? mc.field_71439_g.func_184591_cq().func_188468_a()
				: mc.field_71439_g.func_184591_cq();
		// A swing progress above 0.001 counts as an attacking hand for the emitter.
		boolean attackActive = event.getSwingProgress() > 0.001F;
		for (InfernoSwordFlameProfile.Component component : profile.getComponents()) {
			if (component.getAttachment() != renderedAttachment) {
				continue;
			}
			ItemStack attachment = InfernoSwordFlameProfiles.attachmentStack(mc.field_71439_g, profile, component);
			// An empty attachment slot clears that component's stored emission instead of leaving
			// a stale flame.
			if (attachment.func_190926_b()) {
				InfernoSwordFlameRenderer.clearComponentEmission(mc.field_71439_g.func_145782_y(), profile.getWeaponPath(), component.getId());
				continue;
			}
			MatrixStack ms = event.getMatrixStack();
			// Push and pop around each component so the swing and item transforms do not pile onto
			// the next component or the rest of the hand render.
			ms.func_227860_a_();
			applyVanillaFirstPersonSwingTransform(ms, side, event.getEquipProgress(),
					event.getSwingProgress());
			InfernoSwordFlameRenderer.applyItemCameraTransform(ms, attachment, mc.field_71439_g,
					side == HandSide.LEFT ? ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND : ItemCameraTransforms.TransformType.FIRST_PERSON_RIGHT_HAND, side == HandSide.LEFT);
			InfernoSwordFlameRenderer.emitAttached(mc.field_71439_g, profile, component, ms, event.getPartialTicks(), attackActive, InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON);
			ms.func_227865_b_();
		}
	}

	/**
	 * Clamps swing to [0,1] and uses its square root for the offsets, while sign mirrors the X
	 * offsets and the Y and Z turns for the left hand; e.g. swing 0.25 gives root 0.5, so the
	 * offsets are -0.4, 0.2·sin(π)=0 and -0.2·sin(π/4)≈-0.141.
	 */
	private static void applyVanillaFirstPersonSwingTransform(MatrixStack ms, HandSide side, float equipProgress, float swingProgress) {
		float swing = MathHelper.func_76131_a(swingProgress, 0.0F, 1.0F);
		float swingRoot = MathHelper.func_76129_c(swing);
		float sign = side == HandSide.RIGHT ? 1.0F : -1.0F;
		float forwardOffset = -0.4F * MathHelper.func_76126_a(swingRoot * (float) Math.PI);
		float sideOffset = 0.2F * MathHelper.func_76126_a(swingRoot * ((float) Math.PI * 2.0F));
		float adssOffset = -0.2F * MathHelper.func_76126_a(swing * (float) Math.PI);
		ms.func_227861_a_(sign * forwardOffset, sideOffset, adssOffset);
		// Base hand position, which equipProgress lowers by 0.6 per unit; at equipProgress 1.0 the
		// hand sits at y=-1.12.
		ms.func_227861_a_(sign * 0.56F, -0.52F + equipProgress * -0.6F, -0.72D);
		float quadratic = MathHelper.func_76126_a(swing * swing * (float) Math.PI);
		// At swing 0 the middle turns are zero and this +45° cancels the -45° at the end, which
		// leaves only the two translations.
		ms.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(sign * (45.0F + quadratic * -20.0F)));
		float baseSwing = MathHelper.func_76126_a(swingRoot * (float) Math.PI);
		ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(sign * baseSwing * -20.0F));
		ms.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(baseSwing * -80.0F));
		ms.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(sign * -45.0F));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
		LivingEntity entity = event.getEntity();
		Minecraft mc = Minecraft.func_71410_x();
		// Null checks, the func_82150_aj flag and the distance cutoff all run before the control
		// system is asked whether the entity burns.
		if (entity == null || mc == null || mc.func_175606_aa() == null || entity.func_82150_aj())
			return;
		if (mc.func_175606_aa().func_70068_e(entity) > BODY_FLAME_DISTANCE_SQ)
			return;
		if (!InfernoSwordFlameControlSystem.isBurning(entity))
			return;
		renderBodyFlames(entity, event.getBuffers(), event.getPartialRenderTick());
	}

	/**
	 * Interpolates the entity position by partialTicks and makes it camera-relative, because each
	 * billboard starts from a fresh matrix stack. Entities within 24 units get 7 layers and
	 * farther ones get 4; e.g. at 30 units the squared distance is 900, above 576, so 4.
	 */
	private static void renderBodyFlames(LivingEntity entity, IRenderTypeBuffer buffers, float partialTicks) {
		Minecraft mc = Minecraft.func_71410_x();
		Vector3d camera = mc.field_71460_t.func_215316_n().func_216785_c();
		double x = MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()) - camera.field_72450_a;
		double y = MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()) - camera.field_72448_b;
		double z = MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()) - camera.field_72449_c;
		double distanceSq = mc.func_175606_aa().func_70068_e(entity);
		int layers = distanceSq < 24.0D * 24.0D ? 7 : 4;
		float hitAlpha = InfernoSwordFlameVisualClientState.getHitBurstAlpha(entity.func_145782_y());
		long time = entity.field_70170_p.func_82737_E();
		for (int i = 0; i < layers; i++) {
			// The product wraps on overflow before mix scrambles it, and because the seed has no
			// time term each layer lands in the same place every frame.
			long seed = mix(entity.func_145782_y() * 341873128712L + i * 132897987541L);
			// The shifts read overlapping 16-bit windows starting at bits 0, 13, 27 and 39, which
			// gives four values in [0,1]; X and Z then span ±0.41 of func_213311_cf.
			double localX = (unit(seed) - 0.5D) * entity.func_213311_cf() * 0.82D;
			double localZ = (unit(seed >>> 13) - 0.5D) * entity.func_213311_cf() * 0.82D;
			// The height span is at least 0.25; e.g. func_213302_cg of 1.8 places flames from 0.10
			// up to 1.576.
			double localY = 0.10D + unit(seed >>> 27) * Math.max(0.25D, entity.func_213302_cg() * 0.82D);
			// Base scale runs from 0.20 to 0.37, and a hitAlpha of 1 enlarges it by 45% and lifts
			// alpha to 1.0.
			float scale = (0.20F + (float) unit(seed >>> 39) * 0.17F) * (1.0F + hitAlpha * 0.45F);
			renderBillboard(buffers, x + localX, y + localY, z + localZ, scale, 0.72F + hitAlpha * 0.28F, InfernoSwordFlameRenderer.flameFrame(time, i + entity.func_145782_y()));
		}
	}

	/**
	 * Emits a trapezoid quad whose bottom edge is 2·scale wide at y=0 and whose top edge narrows
	 * to 0.58 of that at height 2.10·scale; v=1 at the bottom and v=0 at the top.
	 */
	private static void renderBillboard(IRenderTypeBuffer buffers, double x, double y, double z, float scale, float alpha, ResourceLocation texture) {
		Minecraft mc = Minecraft.func_71410_x();
		MatrixStack ms = new MatrixStack();
		ms.func_227861_a_(x, y, z);
		ms.func_227863_a_(mc.func_175598_ae().func_229098_b_());
		// A 180° turn about Y makes the quad face the camera while keeping the texture upright
		// relative to its UVs.
		ms.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F));
		Matrix4f matrix = ms.func_227866_c_().func_227870_a_();
		Matrix3f normal = ms.func_227866_c_().func_227872_b_();
		IVertexBuilder builder = buffers.getBuffer(RenderType.func_228644_e_(texture));
		// Clamped before scaling to a byte and then truncated; e.g. 0.72 gives 183.
		int a = (int) (MathHelper.func_76131_a(alpha, 0.0F, 1.0F) * 255.0F);
		bodyVertex(builder, matrix, normal, -scale, 0.0F, 0.0F, 1.0F, a);
		bodyVertex(builder, matrix, normal, scale, 0.0F, 1.0F, 1.0F, a);
		bodyVertex(builder, matrix, normal, scale * 0.58F, scale * 2.10F, 1.0F, 0.0F, a);
		bodyVertex(builder, matrix, normal, -scale * 0.58F, scale * 2.10F, 0.0F, 0.0F, a);
	}

	/**
	 * Writes one vertex with a white tint, the given alpha, a fixed overlay and light value, and a
	 * normal along +Z in quad space.
	 */
	private static void bodyVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, float x, float y, float u, float v, int alpha) {
		builder.func_227888_a_(matrix, x, y, 0.0F).func_225586_a_(255, 255, 255, alpha).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(15728880).func_227887_a_(normal, 0.0F, 0.0F, 1.0F).func_181675_d();
	}

	/**
	 * Alternating xor-shifts and wrapping multiplications scramble the bits, so seeds that differ
	 * in only a few bits produce unrelated outputs.
	 */
	private static long mix(long value) {
		value ^= value >>> 33;
		value *= -49064778989728563L;
		value ^= value >>> 33;
		value *= -4265267296055464877L;
		return value ^ (value >>> 33);
	}

	/**
	 * Maps the low 16 bits to [0,1], so 0 gives 0.0 and 0xFFFF gives 1.0.
	 */
	private static double unit(long seed) {
		return (seed & 0xFFFFL) / 65535.0D;
	}
}
