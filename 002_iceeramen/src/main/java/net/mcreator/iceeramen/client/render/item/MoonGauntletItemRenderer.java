/*
 * Draws a hand-held gauntlet item from hand-built boxes and flat quads, with an eye on its top
 * face that opens, follows the camera and glows. A highest-priority living-render listener stores
 * in holder the last entity seen holding a gauntlet. The item render passes that entity to
 * openness, which turns its pose driver's tick age into an opening amount between 0 and 1.08.
 * drawGauntlet then stacks the body boxes, eye, iris, eyelids and, once open, additive glow quads;
 * boxes go through quad to vertex, and flat pieces go through quadY to vertex. The glow uses a
 * private render type that blends with SRC_ALPHA, ONE.
 */
package net.mcreator.iceeramen.client.render.item;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.MoonPetrificationGauntlet;
import net.mcreator.iceeramen.systems.jutsu.StoryKitPose;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class MoonGauntletItemRenderer extends ItemStackTileEntityRenderer {
public static final MoonGauntletItemRenderer INSTANCE = new MoonGauntletItemRenderer();
public static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/npc_petrification_gauntlet.png");
private static final int FULL_LIGHT = 15728880;
/**
 * Checked once at class load; when the epicfight mod is present, func_239207_a_ moves the item
 * back and scales it up by 8%.
 */
private static final boolean EPIC_FIGHT = ModList.get() != null && ModList.get().isLoaded("epicfight");
private static final RenderType SOLID = RenderType.func_228640_c_(TEXTURE);
private static final RenderType GLOW = GauntletTypes.additive("iceeramen_gauntlet_glow", TEXTURE);
/**
 * Body extents around the origin: A runs across (x), B is height (y) with the top face at B1, and
 * C runs along z.
 */
private static final float A0 = -0.142f;
private static final float A1 = 0.142f;
private static final float B0 = -0.267f;
private static final float B1 = 0.017f;
private static final float C0 = -0.035f;
private static final float C1 = 0.27f;
/**
 * The eye lies on the top face, centred at C = EYE_C, and spans ±EYE_HALF_A across and 0.068 to
 * 0.192 along z; IRIS_HALF is the iris half-size before squashing.
 */
private static final float EYE_C = 0.130f;
private static final float EYE_HALF_A = 0.108f;
private static final float EYE_HALF_C = 0.062f;
private static final float IRIS_HALF = 0.043f;
/**
 * Set on each living render pre-event whose entity holds a gauntlet and never cleared here, so it
 * names the most recent such entity; openness only trusts it when that entity's held stack is the
 * very instance being drawn.
 */
@Nullable
private static LivingEntity holder;

private MoonGauntletItemRenderer() {
}

/**
 * receiveCanceled lets the holder be recorded even when another listener has cancelled the render.
 */
@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
LivingEntity living = event.getEntity();
if (living != null && MoonPetrificationGauntlet.isGauntlet(living.func_184614_ca()))
holder = living;
}

/**
 * Returns 0 unless the entity holds this exact stack instance and its pose driver is a PoseEntity
 * of kind 13; otherwise it multiplies a time-based snap curve by the rig blend.
 */
static float openness(@Nullable LivingEntity who, ItemStack stack, float partial) {
if (who == null || who.func_184614_ca() != stack)
return 0.0f;
Entity driver = StoryNpcPoseClientState.driver(who);
if (!(driver instanceof StoryKitPose.PoseEntity))
return 0.0f;
StoryKitPose.PoseEntity pose = (StoryKitPose.PoseEntity) driver;
if (pose.getKind() != 13)
return 0.0f;
float age = pose.field_70173_aa + partial;
float[] rig = pose.storyPoseRig(age);
// A null rig gives 0, so the eye stays shut; rig[0] of 0.25 gives a blend of 0.5, and any value of
// 0.5 or more gives a full blend.
float blend = rig == null ? 0.0f : MathHelper.func_76131_a(rig[0] * 2.0f, 0.0f, 1.0f);
float t = MathHelper.func_76131_a(age / 3.0f, 0.0f, 1.0f);
float snap = t < 1.0f ? t * t * (3.0f - 2.0f * t) * 1.08f : 1.0f + 0.08f * MathHelper.func_76131_a(1.0f - (age - 3.0f) / 2.0f, 0.0f, 1.0f);
return MathHelper.func_76131_a(snap, 0.0f, 1.08f) * blend;
}

public void func_239207_a_(ItemStack stack, ItemCameraTransforms.TransformType transformType, MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
if (!MoonPetrificationGauntlet.isGauntlet(stack))
return;
Minecraft minecraft = Minecraft.func_71410_x();
float partial = minecraft.func_184121_ak();
// With no world loaded, the eye is drawn closed and the glow pulse phase starts at 0.
float open = minecraft.field_71441_e == null ? 0.0f : openness(holder, stack, partial);
float time = minecraft.field_71441_e == null ? 0.0f : (float) minecraft.field_71441_e.func_82737_E() + partial;
// The push/pop pair sits in try/finally so the matrix stack stays balanced even if drawing throws.
matrices.func_227860_a_();
try {
// Moves the origin to the centre of the unit item space, because all geometry is built around (0,
// 0, 0).
matrices.func_227861_a_(0.5D, 0.5D, 0.5D);
if (EPIC_FIGHT) {
matrices.func_227861_a_(0.0D, 0.0D, -0.07D);
matrices.func_227862_a_(1.08f, 1.08f, 1.08f);
}
drawGauntlet(matrices, buffers, packedLight, packedOverlay, open, time);
} finally {
matrices.func_227865_b_();
}
}

public static void drawGauntlet(MatrixStack matrices, IRenderTypeBuffer buffers, int light, int overlay, float open, float time) {
MatrixStack.Entry entry = matrices.func_227866_c_();
Matrix4f m = entry.func_227870_a_();
Matrix3f n = entry.func_227872_b_();
IVertexBuilder solid = buffers.getBuffer(SOLID);
// Three boxes: the main body at full shade, a slightly wider band over the back of the body along
// z at shade 205, and a thin strap at 175.
box(solid, m, n, A0, A1, B0, B1, C0, C1, 0.000f, 0.000f, 0.500f, 0.500f, 255, light, overlay);
box(solid, m, n, A0 - 0.016f, A1 + 0.016f, B0 - 0.016f, B1 + 0.014f, C0 + 0.285f, C1 + 0.100f, 0.000f, 0.000f, 0.500f, 0.500f, 205, light, overlay);
box(solid, m, n, -0.148f, 0.148f, -0.053f, 0.041f, -0.047f, 0.010f, 0.000f, 0.000f, 0.500f, 0.250f, 175, light, overlay);
// open can overshoot to 1.08 for the glow, but eye geometry uses only 0 to 1.
float shown = MathHelper.func_76131_a(open, 0.0f, 1.0f);
// Each eye layer sits a little higher above the top face than the one below it, so no two layers
// share a plane.
float y = B1 + 0.002f;
float e0 = EYE_C - EYE_HALF_C;
float e1 = EYE_C + EYE_HALF_C;
quadY(solid, m, n, y, -EYE_HALF_A, EYE_HALF_A, e0, e1, 0.500f, 0.250f, 1.000f, 0.500f, 255, 255, 255, 255, light, overlay);
if (shown > 0.02f) {
float[] look = lookAtCamera(m, y);
float ia = MathHelper.func_76131_a(look[0], -1.0f, 1.0f) * 0.053f;
float ic = MathHelper.func_76131_a(look[1], -1.0f, 1.0f) * 0.016f;
// The iris grows taller as the eye opens: shown 0 gives 55% height, shown 0.5 gives 0.775, and
// shown 1 gives full height.
float squash = 0.55f + 0.45f * shown;
quadY(solid, m, n, y + 0.002f, ia - IRIS_HALF, ia + IRIS_HALF, EYE_C + ic - IRIS_HALF * squash, EYE_C + ic + IRIS_HALF * squash, 0.000f, 0.500f, 0.250f, 0.750f, 255, 255, 255, 255, FULL_LIGHT, overlay);
}
// Eyelids slide apart from the eye's centre line as it opens
float gap = EYE_HALF_C * shown;
if (gap < EYE_HALF_C - 0.001f) {
quadY(solid, m, n, y + 0.004f, -EYE_HALF_A, EYE_HALF_A, EYE_C + gap, e1, 0.500f, 0.000f, 1.000f, 0.125f, 255, 255, 255, 255, light, overlay);
quadY(solid, m, n, y + 0.004f, -EYE_HALF_A, EYE_HALF_A, e0, EYE_C - gap, 0.500f, 0.125f, 1.000f, 0.250f, 255, 255, 255, 255, light, overlay);
}
// Tests the unclamped open, so the glow also scales with the overshoot.
if (open <= 0.02f) {
return;
}
IVertexBuilder glow = buffers.getBuffer(GLOW);
// Pulse swings between 0.64 and 1.0 over world time plus partial ticks.
float pulse = 0.82f + 0.18f * MathHelper.func_76126_a(time * 0.8f);
int haloAlpha = (int) (235.0f * MathHelper.func_76131_a(open, 0.0f, 1.08f) / 1.08f * pulse);
quadY(glow, m, n, y + 0.008f, -0.210f, 0.210f, EYE_C - 0.140f, EYE_C + 0.140f, 0.500f, 0.500f, 1.000f, 1.000f, 200, 110, 255, haloAlpha, FULL_LIGHT, overlay);
quadY(glow, m, n, y + 0.009f, -0.090f, 0.090f, EYE_C - 0.055f, EYE_C + 0.055f, 0.500f, 0.500f, 1.000f, 1.000f, 255, 210, 255, (int) (haloAlpha * 0.55f), FULL_LIGHT, overlay);
// Outer halo, brighter inner core, then a tint over the whole top face, all at full light.
quadY(glow, m, n, y + 0.003f, A0, A1, C0, C1, 0.000f, 0.750f, 0.500f, 1.000f, 190, 100, 255, (int) (haloAlpha * 0.90f), FULL_LIGHT, overlay);
}

// Direction from the eye towards the camera, projected onto the gauntlet's across and up axes
private static float[] lookAtCamera(Matrix4f m, float y) {
// Transforms the eye centre into the matrix's space and treats that space's origin as the camera,
// so the negated, normalised position points from the eye to the camera.
Vector4f eye = new Vector4f(0.0f, y, EYE_C, 1.0f);
eye.func_229372_a_(m);
// w = 0 makes these directions, so translation is ignored and only rotation and scale apply.
Vector4f across = new Vector4f(1.0f, 0.0f, 0.0f, 0.0f);
across.func_229372_a_(m);
Vector4f up = new Vector4f(0.0f, 0.0f, 1.0f, 0.0f);
up.func_229372_a_(m);
float len = MathHelper.func_76129_c(eye.func_195910_a() * eye.func_195910_a() + eye.func_195913_b() * eye.func_195913_b() + eye.func_195914_c() * eye.func_195914_c());
// The camera sits on the eye itself, so there is no direction and the iris is centred.
if (len < 1.0e-4f)
return new float[] {0.0f, 0.0f};
float dx = -eye.func_195910_a() / len;
float dy = -eye.func_195913_b() / len;
float dz = -eye.func_195914_c() / len;
float acrossLen = MathHelper.func_76129_c(across.func_195910_a() * across.func_195910_a() + across.func_195913_b() * across.func_195913_b() + across.func_195914_c() * across.func_195914_c());
float upLen = MathHelper.func_76129_c(up.func_195910_a() * up.func_195910_a() + up.func_195913_b() * up.func_195913_b() + up.func_195914_c() * up.func_195914_c());
// Dividing by each axis length removes any scale from the matrix; an axis collapsed to near-zero
// length contributes 0.
float acrossDot = acrossLen < 1.0e-6f ? 0.0f : (dx * across.func_195910_a() + dy * across.func_195913_b() + dz * across.func_195914_c()) / acrossLen;
float upDot = upLen < 1.0e-6f ? 0.0f : (dx * up.func_195910_a() + dy * up.func_195913_b() + dz * up.func_195914_c()) / upLen;
// Scaled by 1.4 before the caller clamps to ±1, so the iris reaches its full offset when the dot
// product is about 0.714.
return new float[] {acrossDot * 1.4f, upDot * 1.4f};
}

/**
 * Axis-aligned box from six quads, each with the same UV rectangle and an outward normal; the top
 * face gets the full shade.
 */
private static void box(IVertexBuilder b, Matrix4f m, Matrix3f n, float a0, float a1, float b0, float b1, float c0, float c1, float u0, float v0, float u1, float v1, int shade, int light, int overlay) {
int s = shade;
// The five other faces are darkened to 82%, so a shade of 255 becomes 209.
int side = (int) (shade * 0.82f);
quad(b, m, n, a0, b1, c1, a1, b1, c1, a1, b1, c0, a0, b1, c0, u0, v0, u1, v1, s, light, overlay, 0.0f, 1.0f, 0.0f);
quad(b, m, n, a1, b0, c1, a0, b0, c1, a0, b0, c0, a1, b0, c0, u0, v0, u1, v1, side, light, overlay, 0.0f, -1.0f, 0.0f);
quad(b, m, n, a1, b1, c1, a1, b0, c1, a1, b0, c0, a1, b1, c0, u0, v0, u1, v1, side, light, overlay, 1.0f, 0.0f, 0.0f);
quad(b, m, n, a0, b0, c1, a0, b1, c1, a0, b1, c0, a0, b0, c0, u0, v0, u1, v1, side, light, overlay, -1.0f, 0.0f, 0.0f);
quad(b, m, n, a0, b1, c0, a1, b1, c0, a1, b0, c0, a0, b0, c0, u0, v0, u1, v1, side, light, overlay, 0.0f, 0.0f, -1.0f);
quad(b, m, n, a1, b1, c1, a0, b1, c1, a0, b0, c1, a1, b0, c1, u0, v0, u1, v1, side, light, overlay, 0.0f, 0.0f, 1.0f);
}

/**
 * Maps the four corners to (u0,v0), (u1,v0), (u1,v1), (u0,v1) in order; the colour is a grey of
 * the given shade, fully opaque.
 */
private static void quad(IVertexBuilder b, Matrix4f m, Matrix3f n, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float u0, float v0, float u1, float v1, int shade, int light, int overlay, float nx, float ny, float nz) {
vertex(b, m, n, x0, y0, z0, u0, v0, shade, shade, shade, 255, light, overlay, nx, ny, nz);
vertex(b, m, n, x1, y1, z1, u1, v0, shade, shade, shade, 255, light, overlay, nx, ny, nz);
vertex(b, m, n, x2, y2, z2, u1, v1, shade, shade, shade, 255, light, overlay, nx, ny, nz);
vertex(b, m, n, x3, y3, z3, u0, v1, shade, shade, shade, 255, light, overlay, nx, ny, nz);
}

/**
 * Flat quad at height y facing +y, with its own colour and alpha; quads with no alpha are dropped
 * before any vertex is written.
 */
private static void quadY(IVertexBuilder b, Matrix4f m, Matrix3f n, float y, float a0, float a1, float c0, float c1, float u0, float v0, float u1, float v1, int r, int g, int bl, int alpha, int light, int overlay) {
if (alpha <= 0)
return;
vertex(b, m, n, a0, y, c1, u0, v0, r, g, bl, alpha, light, overlay, 0.0f, 1.0f, 0.0f);
vertex(b, m, n, a1, y, c1, u1, v0, r, g, bl, alpha, light, overlay, 0.0f, 1.0f, 0.0f);
vertex(b, m, n, a1, y, c0, u1, v1, r, g, bl, alpha, light, overlay, 0.0f, 1.0f, 0.0f);
vertex(b, m, n, a0, y, c0, u0, v1, r, g, bl, alpha, light, overlay, 0.0f, 1.0f, 0.0f);
}

private static void vertex(IVertexBuilder b, Matrix4f m, Matrix3f n, float x, float y, float z, float u, float v, int r, int g, int bl, int a, int light, int overlay, float nx, float ny, float nz) {
// Alpha is clamped to 0–255, so scaled glow alphas can't wrap; each vertex writes position,
// colour, UV, overlay, light and normal, then ends.
b.func_227888_a_(m, x, y, z).func_225586_a_(r, g, bl, MathHelper.func_76125_a(a, 0, 255)).func_225583_a_(u, v).func_227891_b_(overlay).func_227886_a_(light).func_227887_a_(n, nx, ny, nz).func_181675_d();
}

@OnlyIn(Dist.CLIENT)
private static final class GauntletTypes extends RenderType {
/**
 * Adds the source colour weighted by its alpha onto what is already drawn, which brightens without
 * darkening; the clear step restores the default blend.
 */
private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState("iceeramen_gauntlet_additive",
() -> {
RenderSystem.enableBlend();
RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
}, () -> {
RenderSystem.disableBlend();
RenderSystem.defaultBlendFunc();
});

private GauntletTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean delegate, boolean sorting, Runnable setup, Runnable clear) {
super(name, format, drawMode, bufferSize, delegate, sorting, setup, clear);
}

static RenderType additive(String name, ResourceLocation texture) {
// Builds a textured composite type on the SRC_ALPHA, ONE transparency with a 1024-entry buffer;
// the built-in state constants it uses are left as they stand.
return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 1024, true, true, RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(ADDITIVE).func_228716_a_(RenderState.field_228533_y_).func_228713_a_(RenderState.field_228517_i_).func_228714_a_(RenderState.field_228491_A_).func_228715_a_(RenderState.field_228494_D_).func_228719_a_(RenderState.field_228529_u_).func_228722_a_(RenderState.field_228531_w_).func_228727_a_(RenderState.field_228496_F_).func_228728_a_(true));
}
}
}
