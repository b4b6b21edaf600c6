/*
 * Draws the Temari war fan item as a Geo model, with its nine panels and guard posed by a
 * fractional moon count, plus a translucent blood stroke on both faces of the fan. A static event
 * handler records the last living entity about to render with a fan in the hand checked by
 * func_184614_ca. The item callback reads that record to bend the third-person grip from the
 * entity's rig. The item callback resolves moons and smear age from the world, sets up the hand or
 * item transform, then calls drawFan, which draws the model and then the smear. Panel poses are
 * cached statically by quantised moon count.
 */
package net.mcreator.iceeramen.client.render.item;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoBonePose;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.TemariWarFan;
import net.mcreator.iceeramen.systems.jutsu.TemariWarFanMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws Temari's {@code npc_temari_war_fan.geo.json} item model, opened by its moon count, together with
 * the translucent blood smear along its spine.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TemariWarFanItemRenderer extends ItemStackTileEntityRenderer {
	/**
	 * The constructor is private, so this is the one renderer instance the class creates.
	 */
	public static final TemariWarFanItemRenderer INSTANCE = new TemariWarFanItemRenderer();

	public static final ResourceLocation GEO = new ResourceLocation("iceeramen",
			"geo/weapons/npc_temari_war_fan.geo.json");
	public static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen",
			"textures/entities/npc_temari_war_fan.png");
	public static final ResourceLocation SMEAR_TEXTURE = new ResourceLocation("iceeramen",
			"textures/jutsu/temari/fan_blood_smear.png");
	/**
	 * Passed with GEO to select the geometry inside the model file.
	 */
	public static final String IDENTIFIER = "geometry.npc_temari_war_fan";

	/**
	 * Multiplies every panel and guard angle in pose; 1 keeps the angles from TemariWarFanMath
	 * unchanged.
	 */
	static final float ANGLE_SIGN = 1.0f;
	/**
	 * One model pixel in block units (1/16), used to scale the pixel values from TemariWarFanMath.
	 */
	private static final float PX = 0.0625f;
	/** Distance of the smear from the fan plane on either side, in pixels. */
	private static final float SMEAR_Z_PX = 1.36f;
	/**
	 * Upper length of one smear piece in degrees, so the curved stroke is built from short
	 * straight quads.
	 */
	private static final float SMEAR_STEP_DEGREES = 4.0f;

	private static final GeoModelAsset MODEL = GeoModelAsset.staticModel(GEO, IDENTIFIER);
	/** Keyed by twenty-fourths of a moon, not by float bits. */
	private static final Map<Integer, GeoRenderOptions> POSES = new HashMap<Integer, GeoRenderOptions>();
	/**
	 * Written by onRenderLivingPre and never cleared here; applyGrip only uses it when that entity
	 * returns the very stack being drawn.
	 */
	@Nullable
	private static LivingEntity holder;

	private TemariWarFanItemRenderer() {
	}

	/**
	 * HIGHEST priority with receiveCanceled runs this before other handlers and even on cancelled
	 * events, so the holder is recorded before its items render.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
		LivingEntity living = event.getEntity();
		if (living != null && TemariWarFan.isFan(living.func_184614_ca()))
			holder = living;
	}

	@Override
	public void func_239207_a_(ItemStack stack, ItemCameraTransforms.TransformType transformType,
			MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		// Stacks that are not fans draw nothing.
		if (!TemariWarFan.isFan(stack))
			return;
		// Only the third-person hand transforms get the rig-driven grip; first person, GUI and
		// ground views take the small lift instead.
		boolean heldThirdPerson = transformType == ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND
				|| transformType == ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND;
		// A fan held in third person is only drawn here in mode 1.
		if (heldThirdPerson && TemariWarFan.mode(stack) != 1)
			return;
		// Without a world there is no game time, so the fan shows its target moon count and a
		// smear age of -1, the same value the smear-less drawFan overload passes.
		Minecraft minecraft = Minecraft.func_71410_x();
		float partial = minecraft.func_184121_ak();
		long gameTime = minecraft.field_71441_e == null ? 0L : minecraft.field_71441_e.func_82737_E();
		float moons = minecraft.field_71441_e == null ? TemariWarFan.targetMoons(stack)
				: TemariWarFan.shownMoons(stack, gameTime, partial);
		float smearAge = minecraft.field_71441_e == null ? -1.0f : TemariWarFan.smearAge(stack, gameTime, partial);
		// This call and the one in finally bracket the grip and offset transforms, so the caller's
		// matrix is restored even if drawing throws.
		matrices.func_227860_a_();
		try {
			// Centre on the built-in item model.
			matrices.func_227861_a_(0.5D, 0.5D, 0.5D);
			if (heldThirdPerson) {
				boolean left = transformType == ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND;
				applyGrip(matrices, stack, moons, partial, left);
			} else {
				matrices.func_227861_a_(0.0D, 0.01D, 0.0D);
			}
			drawFan(matrices, buffers, packedLight, packedOverlay, moons, smearAge);
		} finally {
			matrices.func_227865_b_();
		}
	}

	private static void applyGrip(MatrixStack matrices, ItemStack stack, float moons, float partial, boolean left) {
		// Defaults give no arm bend and full swing weight, used when no recorded holder owns this
		// stack.
		float flex = 0.0f;
		float abduct = 0.0f;
		float swing = 1.0f;
		LivingEntity who = holder;
		// Reference comparison, so the rig is read only for the entity whose hand returns this
		// exact stack object.
		if (who != null && who.func_184614_ca() == stack) {
			float[] rig = StoryNpcPoseClientState.sample(who, partial);
			if (rig != null && rig.length > 4) {
				// rig[0] is clamped to 0..1 and weights both terms; e.g. rig[0]=0.5, rig[1]=10,
				// rig[3]=30, rig[2]=20 gives flex (30-10)*0.5=10 and abduct 20*0.5=10.
				float w = MathHelper.func_76131_a(rig[0], 0f, 1f);
				flex = (rig[3] - rig[1]) * w;
				abduct = rig[2] * w;
			}
			swing = TemariWarFanMath.swingWeight(TemariWarFan.restRig(who, partial),
					StoryNpcPoseClientState.driverRig(who, partial));
		}
		// grip holds four angles in degrees: two place the hand and the last two open the fan
		// plane.
		float[] grip = TemariWarFanMath.grip(moons, flex, abduct, swing);
		float side = left ? -1.0f : 1.0f;
		// Move the grip into the hand, mirrored for the left hand.
		matrices.func_227861_a_(side * 0.0f, -0.03f, 0.10f);
		matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-grip[0]));
		matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(side * grip[1]));
		// Stand the item-local face onto the palm.
		matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(90.0f));
		// The extra 180-degree turn for the right hand and the side factor mirror the left-hand
		// result.
		matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(left ? 0.0f : 180.0f));
		// Open the fan plane.
		matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(side * grip[2]));
		matrices.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(-side * grip[3]));
		matrices.func_227862_a_(1.05f, 1.05f, 1.05f);
	}

	/**
	 * Draw at the caller's origin in an already transformed item/hand space, without a smear.
	 */
	public static void drawFan(MatrixStack matrices, IRenderTypeBuffer buffers, int light, int overlay, float moons) {
		drawFan(matrices, buffers, light, overlay, moons, -1.0f);
	}

	/** Draw the rib fan and translucent blood from the same caller-supplied item/hand transform. */
	public static void drawFan(MatrixStack matrices, IRenderTypeBuffer buffers, int light, int overlay, float moons,
			float smearAge) {
		matrices.func_227860_a_();
		try {
			// The lift and 180-degree turn sit inside their own bracket, so they apply to the
			// model only and the smear below uses the caller's transform unchanged.
			matrices.func_227861_a_(0.0D, 1.5D, 0.0D);
			matrices.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(180.0f));
			IVertexBuilder vertices = buffers.getBuffer(RenderType.func_228640_c_(TEXTURE));
			GeoModelRenderer.INSTANCE.sample(MODEL, GeoAnimationPlayback.staticPose(), pose(moons))
					.render(matrices, vertices, light, overlay, 1f, 1f, 1f, 1f);
		} catch (GeoAssetException exception) {
			// A failed model load is reported and the body is skipped, but the smear check below
			// still runs.
			GeoModelRenderer.INSTANCE.reportFailure(MODEL, exception);
		} finally {
			matrices.func_227865_b_();
		}
		if (TemariWarFanMath.smearShows(smearAge))
			drawSmear(matrices, buffers, light, overlay, moons, smearAge);
	}

	/**
	 * Draw the blood smear along the spine on both sides of the fan plane, cut into pieces at each pleat
	 * edge and turned with its panel.
	 */
	private static void drawSmear(MatrixStack matrices, IRenderTypeBuffer buffers, int light, int overlay,
			float moons, float age) {
		float progress = TemariWarFanMath.smearProgress(age);
		float alpha = TemariWarFanMath.smearAlpha(age);
		// Nothing is drawn before the stroke has started or once it is almost fully faded.
		if (progress <= 0.0f || alpha <= 0.01f)
			return;
		// The stroke runs from 8 degrees to the angle reached so far; u is spread over the full
		// 8..172 range, so a0 = 90 maps to u = (90-8)/164 = 0.5.
		float from = 8.0f;
		float to = TemariWarFanMath.smearDegrees(progress);
		float span = 172.0f - from;
		IVertexBuilder b = buffers.getBuffer(RenderType.func_228644_e_(SMEAR_TEXTURE));
		net.minecraft.util.math.vector.Matrix4f m = matrices.func_227866_c_().func_227870_a_();
		net.minecraft.util.math.vector.Matrix3f n = matrices.func_227866_c_().func_227872_b_();
		for (float a0 = from; a0 < to - 0.001f;) {
			// The small nudge makes an angle lying on a pleat edge count for the pleat it starts,
			// not the one it ends.
			int pleat = TemariWarFanMath.pleatAt(a0 + 0.001f);
			float pleatEnd = (pleat + 1) * 20.0f;
			// A piece ends at the first of the 4-degree step, the pleat edge or the stroke's end;
			// with pleat 0 the edge is 20, so starting at 8 gives pieces 8-12, 12-16 and 16-20.
			float a1 = Math.min(Math.min(a0 + SMEAR_STEP_DEGREES, pleatEnd), to);
			float openCentre = (pleat + 0.5f) * 20.0f;
			// Rendered angle is the negated panel angle.
			float turn = -TemariWarFanMath.panelAngle(pleat, moons) - openCentre;
			// Fade the stroke out as its panel turns away, gone at 8 degrees.
			float shown = MathHelper.func_76131_a(1f - Math.abs(turn) / 8f, 0f, 1f);
			// A hidden piece still advances a0, otherwise the loop would not move on.
			if (shown <= 0.02f) {
				a0 = a1;
				continue;
			}
			// e.g. alpha 0.8 and turn 2 degrees give shown 0.75 and alphaByte
			// round(255*0.8*0.75)=153.
			int alphaByte = Math.round(255f * alpha * shown);
			float u0 = (a0 - from) / span, u1 = (a1 - from) / span;
			// face takes -1 and 1, drawing the piece 1.36/16 blocks in front of and behind the fan
			// with its normal along that side.
			for (int face = -1; face <= 1; face += 2) {
				float z = face * SMEAR_Z_PX * PX;
				strokePiece(b, m, n, a0 + turn, a1 + turn, a0, a1, u0, u1, z, face, alphaByte, light, overlay);
			}
			a0 = a1;
		}
	}

	private static void strokePiece(IVertexBuilder b, net.minecraft.util.math.vector.Matrix4f m,
			net.minecraft.util.math.vector.Matrix3f n, float d0, float d1, float s0, float s1, float u0, float u1,
			float z, int face, int alpha, int light, int overlay) {
		// Radius and width come from the unturned angle s and its u, so the stroke keeps its shape
		// while d, the turned angle, places it.
		float r0 = TemariWarFanMath.smearRadiusPx(s0) * PX, r1 = TemariWarFanMath.smearRadiusPx(s1) * PX;
		float h0 = TemariWarFanMath.smearWidthPx(u0) * .5f * PX, h1 = TemariWarFanMath.smearWidthPx(u1) * .5f * PX;
		double t0 = Math.toRadians(d0), t1 = Math.toRadians(d1);
		// Angle 0 points along +y and 90 degrees along -x, measured in the fan plane.
		float x0 = (float) -Math.sin(t0), y0 = (float) Math.cos(t0);
		float x1 = (float) -Math.sin(t1), y1 = (float) Math.cos(t1);
		// Vertices go inner start, inner end, outer end, outer start, with v = 1 on the inner edge
		// and 0 on the outer.
		vertex(b, m, n, x0 * (r0 - h0), y0 * (r0 - h0), z, u0, 1f, face, alpha, light, overlay);
		vertex(b, m, n, x1 * (r1 - h1), y1 * (r1 - h1), z, u1, 1f, face, alpha, light, overlay);
		vertex(b, m, n, x1 * (r1 + h1), y1 * (r1 + h1), z, u1, 0f, face, alpha, light, overlay);
		vertex(b, m, n, x0 * (r0 + h0), y0 * (r0 + h0), z, u0, 0f, face, alpha, light, overlay);
	}

	private static void vertex(IVertexBuilder b, net.minecraft.util.math.vector.Matrix4f m,
			net.minecraft.util.math.vector.Matrix3f n, float x, float y, float z, float u, float v, int face, int alpha,
			int light, int overlay) {
		// Colour is white with only alpha varying; the normal is (0, 0, face).
		b.func_227888_a_(m, x, y, z).func_225586_a_(255, 255, 255, alpha).func_225583_a_(u, v)
				.func_227891_b_(overlay).func_227886_a_(light).func_227887_a_(n, 0.0f, 0.0f, face).func_181675_d();
	}

	private static GeoRenderOptions pose(float moons) {
		// Moons are clamped to 0..3 and rounded to 1/24 steps, e.g. 1.5 gives key 36, so the cache
		// holds at most 73 entries.
		int key = Math.round(Math.max(0f, Math.min(3f, moons)) * 24f);
		GeoRenderOptions options = POSES.get(key);
		if (options != null)
			return options;
		// Poses are computed from the quantised value, not the raw moons, so every moon count
		// sharing a key gets the same pose.
		float value = key / 24f;
		options = GeoRenderOptions.defaults();
		// Bones panel_0 to panel_8 rotate about z by their panel angle, and guard_b by the guard
		// angle.
		for (int panel = 0; panel < 9; ++panel)
			options = options.withLocalBonePose("panel_" + panel,
					GeoBonePose.rotationDegrees(0f, 0f, ANGLE_SIGN * TemariWarFanMath.panelAngle(panel, value)));
		options = options.withLocalBonePose("guard_b",
				GeoBonePose.rotationDegrees(0f, 0f, ANGLE_SIGN * TemariWarFanMath.guardAngle(value)));
		POSES.put(key, options);
		return options;
	}
}
