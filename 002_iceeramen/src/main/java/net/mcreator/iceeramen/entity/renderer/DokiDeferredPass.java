/*
 * Collects vertex batches during the frame and draws them all once world rendering ends. Callers
 * fill a Batch with packed vertices and pass it to queue. onRenderWorldLast copies and empties the
 * shared queue, streams each batch into the game's buffer for its render type, and draws that type
 * right away. Types builds the textured render types these batches use, with translucent or
 * additive blending.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Renders queued Doki vertex batches at the end of world rendering. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class DokiDeferredPass {
/**
 * Caps the queue so batches that are never drawn cannot pile up without bound; past this count the
 * oldest batch is dropped.
 */
private static final int MAX_BATCHES = 128;
private static final List<Batch> QUEUE = new ArrayList<>();

private DokiDeferredPass() {
}

static final class Batch {
final RenderType type;
/**
 * Each vertex takes 9 floats: x, y, z, red, green, blue, alpha, u, v. The array starts with room
 * for 64 vertices (576 floats).
 */
float[] data = new float[64 * 9];
int floats;

Batch(RenderType type) {
this.type = type;
}

/**
 * Doubles the array when a vertex would not fit; at 576 stored floats, the next call grows data to
 * 1152. Coordinates are narrowed from double to float.
 */
void vertex(double x, double y, double z, float r, float g, float b, float a, float u, float v) {
if (floats + 9 > data.length) {
data = Arrays.copyOf(data, data.length * 2);
}
float[] d = data;
int i = floats;
d[i] = (float) x;
d[i + 1] = (float) y;
d[i + 2] = (float) z;
d[i + 3] = r;
d[i + 4] = g;
d[i + 5] = b;
d[i + 6] = a;
d[i + 7] = u;
d[i + 8] = v;
floats = i + 9;
}

boolean isEmpty() {
return floats == 0;
}
}

/** Textured position-color-tex render types with translucent or additive blending. */
static final class Types extends RenderType {
/**
 * Adds the source color, weighted by its alpha, onto what is already drawn, so overlapping batches
 * brighten; the alpha channel blends ONE with ONE_MINUS_SRC_ALPHA. The clear task turns blending
 * off and restores the default blend function.
 */
private static final RenderState.TransparencyState ADDITIVE =
new RenderState.TransparencyState(
"iceeramen_doki_deferred_additive",
() -> {
RenderSystem.enableBlend();
RenderSystem.blendFuncSeparate(
GlStateManager.SourceFactor.SRC_ALPHA,
GlStateManager.DestFactor.ONE,
GlStateManager.SourceFactor.ONE,
GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
);
},
() -> {
RenderSystem.disableBlend();
RenderSystem.defaultBlendFunc();
}
);

private Types(
String name,
VertexFormat format,
int drawMode,
int bufferSize,
boolean useDelegate,
boolean needsSorting,
Runnable setupTask,
Runnable clearTask
) {
super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
}

static RenderType translucent(String name, ResourceLocation texture, boolean cull) {
return make(name, texture, field_228515_g_, cull);
}

static RenderType additive(String name, ResourceLocation texture) {
return make(name, texture, ADDITIVE, false);
}

private static RenderType make(
String name,
ResourceLocation texture,
RenderState.TransparencyState blend,
boolean cull
) {
// Back-face culling is on only when cull is true, so additive types always draw both faces. The
// initial buffer size is 65536.
return func_228633_a_(
name,
DefaultVertexFormats.field_227851_o_,
7,
64 * 1024,
false,
false,
RenderType.State.func_228694_a_()
.func_228724_a_(new RenderState.TextureState(texture, false, false))
.func_228726_a_(blend)
.func_228716_a_(field_228533_y_)
.func_228713_a_(field_228517_i_)
.func_228714_a_(cull ? field_228534_z_ : field_228491_A_)
.func_228719_a_(field_228529_u_)
.func_228727_a_(field_228496_F_)
.func_228728_a_(false)
);
}
}

/** Queues a non-empty batch, discarding the oldest one when the queue is full. */
static void queue(Batch batch) {
// Null and empty batches are ignored, so they never take a slot or push out an older batch.
if (batch == null || batch.isEmpty()) {
return;
}
if (QUEUE.size() >= MAX_BATCHES) {
QUEUE.remove(0);
}
QUEUE.add(batch);
}

@SubscribeEvent
public static void onRenderWorldLast(RenderWorldLastEvent event) {
if (QUEUE.isEmpty()) {
return;
}
// Copies and then clears, so any batch queued while this loop draws waits for the next frame
// instead of changing the list being iterated.
List<Batch> batches = new ArrayList<>(QUEUE);
QUEUE.clear();

MatrixStack stack = event.getMatrixStack();
// Every vertex is transformed by this one pose matrix from the event; batches carry no transform
// of their own.
Matrix4f pose = stack.func_227866_c_().func_227870_a_();
IRenderTypeBuffer.Impl buffers = Minecraft.func_71410_x().func_228019_au_().func_228487_b_();
for (Batch batch : batches) {
IVertexBuilder builder = buffers.getBuffer(batch.type);
float[] d = batch.data;
// Reads only whole 9-float records; with floats = 27, the loop emits vertices at i = 0, 9 and 18
// and then stops.
for (int i = 0; i + 8 < batch.floats; i += 9) {
builder.func_227888_a_(pose, d[i], d[i + 1], d[i + 2])
.func_227885_a_(d[i + 3], d[i + 4], d[i + 5], d[i + 6])
.func_225583_a_(d[i + 7], d[i + 8])
.func_181675_d();
}
// Drawing each type right after its vertices are written makes batches draw in queue order, one
// draw per batch.
buffers.func_228462_a_(batch.type);
}
}
}
