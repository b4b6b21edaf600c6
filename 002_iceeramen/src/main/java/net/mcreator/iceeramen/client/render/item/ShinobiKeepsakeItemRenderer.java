/*
 * Draws keepsake items (village flags and shinobi scrolls) from Blockbench JSON models bundled
 * with the mod, mapping each item to a model and texture and streaming the model's quads into a
 * vertex buffer. Item rendering goes through the overridden entry point, and placed flags use a
 * separate public entry point. Models are parsed on first use and cached on the single shared
 * instance. Flag cloth elements are cut into vertical strips and a notched free edge so the cloth
 * can be shifted by a time-based sine wave, while every other element is drawn as a plain cuboid.
 */
package net.mcreator.iceeramen.client.render.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamContent;
import net.mcreator.iceeramen.systems.items.ShinobiKeepsakeItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer;
import net.minecraft.item.ItemStack;
import net.minecraft.resources.IResource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;

public final class ShinobiKeepsakeItemRenderer extends ItemStackTileEntityRenderer {
	/**
	 * The constructor is private, so this is the only instance and the only holder of the cached
	 * models.
	 */
	public static final ShinobiKeepsakeItemRenderer INSTANCE = new ShinobiKeepsakeItemRenderer();

	private static final ResourceLocation FLAG_MODEL = new ResourceLocation("iceeramen",
			"blockbench/item/flag.json");
	private static final ResourceLocation SCROLL_CLOSED_MODEL = new ResourceLocation("iceeramen",
			"blockbench/item/scroll_closed.json");
	private static final ResourceLocation SCROLL_SIGNED_MODEL = new ResourceLocation("iceeramen",
			"blockbench/item/scroll.json");

	private static final ResourceLocation SCROLL_CLOSED_TEXTURE = new ResourceLocation("iceeramen",
			"textures/items/shinobi_scroll_closed.png");
	private static final ResourceLocation SCROLL_SIGNED_TEXTURE = new ResourceLocation("iceeramen",
			"textures/items/shinobi_scroll_signed.png");
	/**
	 * Keys are lower-case village ids; each lookup lower-cases the village string first, so any
	 * casing of the same id finds the same texture.
	 */
	private static final Map<String, ResourceLocation> FLAG_TEXTURES = flagTextures();
	/**
	 * Smallest extent, in model units after dividing by 16, that any axis of an element may have;
	 * thinner axes are widened to this around their centre.
	 */
	private static final float MIN_THIN_FACE_THICKNESS = 0.002F;
	/**
	 * Number of vertical strips the cloth is split into; each strip edge can take its own wave
	 * offset.
	 */
	private static final int FLAG_WAVE_STRIPS = 12;
	/**
	 * Peak displacement along z, in model units, at the free edge of the cloth.
	 */
	private static final float FLAG_WAVE_AMPLITUDE = 0.045F;
	private static final float FLAG_WAVE_SPEED = 0.22F;
	/**
	 * Extra phase in radians between neighbouring strip edges: an edge at fraction f gets f * 12 *
	 * 0.72, so the next edge is 0.72 further along.
	 */
	private static final float FLAG_WAVE_PHASE_STEP = 0.72F;
	/**
	 * Number of slanted quads used to approximate the V-shaped notch on the free edge.
	 */
	private static final int FLAG_NOTCH_EDGE_SEGMENTS = 24;
	/**
	 * Deepest inward reach of the notch, as a fraction of the cloth width, reached at mid height.
	 */
	private static final float FLAG_NOTCH_DEPTH_FRACTION = 0.13636364F;

	/**
	 * Lazily loaded; null until first requested, then either a parsed model or EMPTY.
	 */
	private BlockbenchModel flagModel;
	private BlockbenchModel scrollClosedModel;
	private BlockbenchModel scrollSignedModel;

	private ShinobiKeepsakeItemRenderer() {
	}

	/**
	 * Flags held in a hand or worn on the head take the waving path; all other items and
	 * transforms use the static model chosen by targetFor, and nothing is drawn when no model
	 * matches or the model failed to load.
	 */
	@Override
	public void func_239207_a_(ItemStack stack, ItemCameraTransforms.TransformType transformType, MatrixStack matrixStack,
			IRenderTypeBuffer buffer, int packedLight, int packedOverlay) {
		String village = ShinobiKeepsakeItems.villageFromFlag(stack.func_77973_b());
		// The matrix state is pushed and popped around each path so the later translations and
		// rotations do not leak to the caller.
		if (village != null && shouldWaveInTransform(transformType)) {
			matrixStack.func_227860_a_();
			renderWavingVillageFlag(village, currentWaveTime(), matrixStack, buffer, packedLight, packedOverlay);
			matrixStack.func_227865_b_();
			return;
		}
		RenderTarget target = targetFor(stack);
		if (target == null || target.model.isEmpty()) {
			return;
		}
		matrixStack.func_227860_a_();
		renderTarget(target, matrixStack, buffer, packedLight, packedOverlay);
		matrixStack.func_227865_b_();
	}

	/**
	 * Draws a flag item standing in the world, turned by the given yaw; non-flag stacks and stacks
	 * whose model or texture is missing draw nothing.
	 */
	public void renderPlacedVillageFlag(ItemStack stack, float yaw, MatrixStack matrixStack, IRenderTypeBuffer buffer,
			int packedLight, int packedOverlay) {
		RenderTarget target = targetFor(stack);
		if (target == null || target.model.isEmpty() || ShinobiKeepsakeItems.villageFromFlag(stack.func_77973_b()) == null) {
			return;
		}
		matrixStack.func_227860_a_();
		// Rotating by 180 - yaw about the vertical axis makes yaw 180 leave the model unrotated
		// and yaw 90 turn it by 90 degrees.
		matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F - yaw));
		// Shifts the model by -2/64 (-0.03125) on x and z after the rotation, so the offset is in
		// the rotated frame.
		matrixStack.func_227861_a_(-2.0D / 64.0D, 0.0D, -2.0D / 64.0D);
		renderWavingVillageFlag(ShinobiKeepsakeItems.villageFromFlag(stack.func_77973_b()), currentWaveTime(), matrixStack,
				buffer, packedLight, packedOverlay);
		matrixStack.func_227865_b_();
	}

	/**
	 * Static, non-animated flag drawing for a village id, skipped when the id is null, unknown, or
	 * the model is empty.
	 */
	public void renderVillageFlag(String village, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
			int packedOverlay) {
		if (village == null) {
			return;
		}
		ResourceLocation texture = FLAG_TEXTURES.get(village.toLowerCase(Locale.ROOT));
		BlockbenchModel model = flagModel();
		if (texture == null || model.isEmpty()) {
			return;
		}
		renderTarget(new RenderTarget(model, texture), matrixStack, buffer, packedLight, packedOverlay);
	}

	/**
	 * Animated version of renderVillageFlag: same lookup and guards, but cloth elements get wave
	 * offsets for waveTime.
	 */
	public void renderWavingVillageFlag(String village, double waveTime, MatrixStack matrixStack,
			IRenderTypeBuffer buffer, int packedLight, int packedOverlay) {
		if (village == null) {
			return;
		}
		ResourceLocation texture = FLAG_TEXTURES.get(village.toLowerCase(Locale.ROOT));
		BlockbenchModel model = flagModel();
		if (texture == null || model.isEmpty()) {
			return;
		}
		IVertexBuilder builder = buffer.getBuffer(RenderType.func_228640_c_(texture));
		model.renderWavingFlag(matrixStack, builder, packedLight, packedOverlay, waveTime);
	}

	private static void renderTarget(RenderTarget target, MatrixStack matrixStack, IRenderTypeBuffer buffer,
			int packedLight, int packedOverlay) {
		IVertexBuilder builder = buffer.getBuffer(RenderType.func_228640_c_(target.texture));
		target.model.render(matrixStack, builder, packedLight, packedOverlay);
	}

	/**
	 * Hand and head transforms are the only ones that animate; GUI, ground and fixed displays fall
	 * through to the static model.
	 */
	private static boolean shouldWaveInTransform(ItemCameraTransforms.TransformType transformType) {
		switch (transformType) {
		case FIRST_PERSON_LEFT_HAND:
		case FIRST_PERSON_RIGHT_HAND:
		case THIRD_PERSON_LEFT_HAND:
		case THIRD_PERSON_RIGHT_HAND:
		case HEAD:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Time source for the wave: world game time plus the partial tick, so the motion advances
	 * smoothly between ticks; with no world loaded it is 0, which leaves the cloth flat.
	 */
	private static double currentWaveTime() {
		Minecraft minecraft = Minecraft.func_71410_x();
		return minecraft.field_71441_e == null ? 0.0D
				: (double) minecraft.field_71441_e.func_82737_E() + minecraft.func_184121_ak();
	}

	/**
	 * Flag items take precedence, then writable scrolls, then signed scrolls and exam items that
	 * share the signed look; an empty stack, an unknown village or any other item yields null.
	 */
	private RenderTarget targetFor(ItemStack stack) {
		if (stack.func_190926_b()) {
			return null;
		}
		String village = ShinobiKeepsakeItems.villageFromFlag(stack.func_77973_b());
		if (village != null) {
			ResourceLocation texture = FLAG_TEXTURES.get(village.toLowerCase(Locale.ROOT));
			// A village without a texture entry gives null rather than a flag with a missing
			// texture.
			return texture == null ? null : new RenderTarget(flagModel(), texture);
		}
		if (ShinobiKeepsakeItems.isWritableScroll(stack.func_77973_b())) {
			return new RenderTarget(scrollClosedModel(), SCROLL_CLOSED_TEXTURE);
		}
		if (ShinobiKeepsakeItems.isSignedScroll(stack.func_77973_b())
				|| LoreChuninExamContent.usesSignedScrollVisual(stack.func_77973_b())) {
			return new RenderTarget(scrollSignedModel(), SCROLL_SIGNED_TEXTURE);
		}
		return null;
	}

	/**
	 * A failed load caches EMPTY, which is non-null, so the load is not retried later; callers
	 * must check isEmpty.
	 */
	private BlockbenchModel flagModel() {
		if (flagModel == null) {
			flagModel = loadModel(FLAG_MODEL);
		}
		return flagModel;
	}

	private BlockbenchModel scrollClosedModel() {
		if (scrollClosedModel == null) {
			scrollClosedModel = loadModel(SCROLL_CLOSED_MODEL);
		}
		return scrollClosedModel;
	}

	private BlockbenchModel scrollSignedModel() {
		if (scrollSignedModel == null) {
			scrollSignedModel = loadModel(SCROLL_SIGNED_MODEL);
		}
		return scrollSignedModel;
	}

	private static Map<String, ResourceLocation> flagTextures() {
		Map<String, ResourceLocation> textures = new HashMap<>();
		textures.put("leaf", new ResourceLocation("iceeramen", "textures/items/leaf_village_flag.png"));
		textures.put("sand", new ResourceLocation("iceeramen", "textures/items/sand_village_flag.png"));
		textures.put("rain", new ResourceLocation("iceeramen", "textures/items/rain_village_flag.png"));
		textures.put("mist", new ResourceLocation("iceeramen", "textures/items/mist_village_flag.png"));
		textures.put("cloud", new ResourceLocation("iceeramen", "textures/items/cloud_village_flag.png"));
		textures.put("stone", new ResourceLocation("iceeramen", "textures/items/stone_village_flag.png"));
		return Collections.unmodifiableMap(textures);
	}

	/**
	 * Parses a model: resolution width and height normalise the face UVs, and each entry of
	 * elements becomes one element; a missing elements array gives a model with no elements.
	 */
	private static BlockbenchModel loadModel(ResourceLocation location) {
		try (IResource resource = Minecraft.func_71410_x().func_195551_G().func_199002_a(location);
				InputStreamReader reader = new InputStreamReader(resource.func_199027_b(), StandardCharsets.UTF_8)) {
			JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
			int width = root.getAsJsonObject("resolution").get("width").getAsInt();
			int height = root.getAsJsonObject("resolution").get("height").getAsInt();
			JsonArray elements = root.getAsJsonArray("elements");
			BlockbenchElement[] parsed = new BlockbenchElement[elements == null ? 0 : elements.size()];
			for (int i = 0; i < parsed.length; i++) {
				parsed[i] = BlockbenchElement.fromJson(elements.get(i).getAsJsonObject(), width, height);
			}
			return new BlockbenchModel(parsed);
		} catch (Exception exception) {
			IceeramenMod.LOGGER.warn("Unable to load packaged IceeRamen keepsake model {}.", location, exception);
			return BlockbenchModel.EMPTY;
		}
	}

	/**
	 * Pairs a model with the texture it is drawn with; fields are final and set only here.
	 */
	private static final class RenderTarget {
		private final BlockbenchModel model;
		private final ResourceLocation texture;

		private RenderTarget(BlockbenchModel model, ResourceLocation texture) {
			this.model = model;
			this.texture = texture;
		}
	}

	private static final class BlockbenchModel {
		private static final BlockbenchModel EMPTY = new BlockbenchModel(new BlockbenchElement[0]);

		private final BlockbenchElement[] elements;

		private BlockbenchModel(BlockbenchElement[] elements) {
			this.elements = elements;
		}

		private boolean isEmpty() {
			return elements.length == 0;
		}

		private void render(MatrixStack matrixStack, IVertexBuilder builder, int packedLight, int packedOverlay) {
			for (BlockbenchElement element : elements) {
				element.render(matrixStack, builder, packedLight, packedOverlay);
			}
		}

		private void renderWavingFlag(MatrixStack matrixStack, IVertexBuilder builder, int packedLight, int packedOverlay,
				double waveTime) {
			for (BlockbenchElement element : elements) {
				element.renderWavingFlag(matrixStack, builder, packedLight, packedOverlay, waveTime);
			}
		}
	}

	/**
	 * One box from the JSON: from, to and origin are in sixteenths of a block, rotation is
	 * per-axis degrees or null when the JSON has none, and faces holds only the sides the JSON
	 * defines.
	 */
	private static final class BlockbenchElement {
		private final String name;
		private final float[] from;
		private final float[] to;
		private final float[] origin;
		private final float[] rotation;
		private final Map<String, BlockbenchFace> faces;

		private BlockbenchElement(String name, float[] from, float[] to, float[] origin, float[] rotation,
				Map<String, BlockbenchFace> faces) {
			this.name = name;
			this.from = from;
			this.to = to;
			this.origin = origin;
			this.rotation = rotation;
			this.faces = faces;
		}

		/**
		 * Reads the six named sides; sides that are absent or not objects are left out of the map,
		 * and renderFace later skips them. Missing vectors default to zero.
		 */
		private static BlockbenchElement fromJson(JsonObject json, int textureWidth, int textureHeight) {
			Map<String, BlockbenchFace> faces = new HashMap<>();
			JsonObject facesJson = json.getAsJsonObject("faces");
			for (String side : new String[] { "north", "east", "south", "west", "up", "down" }) {
				JsonElement faceJson = facesJson == null ? null : facesJson.get(side);
				if (faceJson != null && faceJson.isJsonObject()) {
					faces.put(side, BlockbenchFace.fromJson(faceJson.getAsJsonObject(), textureWidth, textureHeight));
				}
			}
			return new BlockbenchElement(
					json.has("name") ? json.get("name").getAsString() : "",
					readVec(json.getAsJsonArray("from"), 0.0F),
					readVec(json.getAsJsonArray("to"), 0.0F),
					readVec(json.getAsJsonArray("origin"), 0.0F),
					readOptionalVec(json.getAsJsonArray("rotation")),
					faces);
		}

		/**
		 * An element named flag (any case) with no rotation is drawn as cloth, still split into
		 * strips and notched, but with zero wave offsets; rotated flag elements stay plain
		 * cuboids.
		 */
		private void render(MatrixStack matrixStack, IVertexBuilder builder, int packedLight, int packedOverlay) {
			if (isFlagCloth() && rotation == null) {
				renderFlagCloth(matrixStack, builder, packedLight, packedOverlay, 0.0D, false);
				return;
			}
			renderCuboid(matrixStack, builder, packedLight, packedOverlay);
		}

		/**
		 * Applies the element rotation about its origin by translating to the origin, rotating
		 * about x, then y, then z, and translating back; axes with 0 degrees are skipped.
		 */
		private void renderCuboid(MatrixStack matrixStack, IVertexBuilder builder, int packedLight, int packedOverlay) {
			matrixStack.func_227860_a_();
			if (rotation != null) {
				matrixStack.func_227861_a_(origin[0] / 16.0F, origin[1] / 16.0F, origin[2] / 16.0F);
				if (rotation[0] != 0.0F) {
					matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(rotation[0]));
				}
				if (rotation[1] != 0.0F) {
					matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(rotation[1]));
				}
				if (rotation[2] != 0.0F) {
					matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rotation[2]));
				}
				matrixStack.func_227861_a_(-origin[0] / 16.0F, -origin[1] / 16.0F, -origin[2] / 16.0F);
			}

			float x1 = from[0] / 16.0F;
			float y1 = from[1] / 16.0F;
			float z1 = from[2] / 16.0F;
			float x2 = to[0] / 16.0F;
			float y2 = to[1] / 16.0F;
			float z2 = to[2] / 16.0F;
			// Widens zero-thickness planes so both of their faces have a small real gap between
			// them.
			float[] bounds = expandThinFaces(x1, y1, z1, x2, y2, z2);
			x1 = bounds[0];
			y1 = bounds[1];
			z1 = bounds[2];
			x2 = bounds[3];
			y2 = bounds[4];
			z2 = bounds[5];

			// Corner order for each face matches the order of uvCorners, so the first vertex takes
			// (minU, maxV) and so on around the quad.
			renderFace(matrixStack, builder, packedLight, packedOverlay, faces.get("north"),
					new float[][] { { x1, y1, z1 }, { x1, y2, z1 }, { x2, y2, z1 }, { x2, y1, z1 } }, 0.0F, 0.0F, -1.0F);
			renderFace(matrixStack, builder, packedLight, packedOverlay, faces.get("south"),
					new float[][] { { x2, y1, z2 }, { x2, y2, z2 }, { x1, y2, z2 }, { x1, y1, z2 } }, 0.0F, 0.0F, 1.0F);
			renderFace(matrixStack, builder, packedLight, packedOverlay, faces.get("east"),
					new float[][] { { x2, y1, z1 }, { x2, y2, z1 }, { x2, y2, z2 }, { x2, y1, z2 } }, 1.0F, 0.0F, 0.0F);
			renderFace(matrixStack, builder, packedLight, packedOverlay, faces.get("west"),
					new float[][] { { x1, y1, z2 }, { x1, y2, z2 }, { x1, y2, z1 }, { x1, y1, z1 } }, -1.0F, 0.0F, 0.0F);
			renderFace(matrixStack, builder, packedLight, packedOverlay, faces.get("up"),
					new float[][] { { x1, y2, z1 }, { x1, y2, z2 }, { x2, y2, z2 }, { x2, y2, z1 } }, 0.0F, 1.0F, 0.0F);
			renderFace(matrixStack, builder, packedLight, packedOverlay, faces.get("down"),
					new float[][] { { x1, y1, z2 }, { x1, y1, z1 }, { x2, y1, z1 }, { x2, y1, z2 } }, 0.0F, -1.0F, 0.0F);

			matrixStack.func_227865_b_();
		}

		/**
		 * Same choice as render, but cloth gets the animated offsets for waveTime.
		 */
		private void renderWavingFlag(MatrixStack matrixStack, IVertexBuilder builder, int packedLight, int packedOverlay,
				double waveTime) {
			if (isFlagCloth() && rotation == null) {
				renderFlagCloth(matrixStack, builder, packedLight, packedOverlay, waveTime, true);
				return;
			}
			renderCuboid(matrixStack, builder, packedLight, packedOverlay);
		}

		/**
		 * Builds the cloth from 12 strips between x1 and x2; strip 3, for example, spans fractions
		 * 0.25 to 0.333. North, south, up and down faces are sliced so each strip shows only its
		 * own part of the texture.
		 */
		private void renderFlagCloth(MatrixStack matrixStack, IVertexBuilder builder, int packedLight, int packedOverlay,
				double waveTime, boolean animated) {
			float x1 = from[0] / 16.0F;
			float y1 = from[1] / 16.0F;
			float z1 = from[2] / 16.0F;
			float x2 = to[0] / 16.0F;
			float y2 = to[1] / 16.0F;
			float z2 = to[2] / 16.0F;
			float[] bounds = expandThinFaces(x1, y1, z1, x2, y2, z2);
			x1 = bounds[0];
			y1 = bounds[1];
			z1 = bounds[2];
			x2 = bounds[3];
			y2 = bounds[4];
			z2 = bounds[5];

			// Each strip edge takes its own z offset, and neighbouring strips share the same edge
			// offsets, so the cloth bends without gaps.
			for (int strip = 0; strip < FLAG_WAVE_STRIPS; strip++) {
				float start = strip / (float) FLAG_WAVE_STRIPS;
				float end = (strip + 1) / (float) FLAG_WAVE_STRIPS;
				float xa = lerp(x1, x2, start);
				float xb = lerp(x1, x2, end);
				float offsetA = animated ? waveOffset(start, waveTime) : 0.0F;
				float offsetB = animated ? waveOffset(end, waveTime) : 0.0F;

				renderFace(matrixStack, builder, packedLight, packedOverlay, subU(faces.get("north"), start, end),
						new float[][] { { xa, y1, z1 + offsetA }, { xa, y2, z1 + offsetA }, { xb, y2, z1 + offsetB },
								{ xb, y1, z1 + offsetB } },
						0.0F, 0.0F, -1.0F);
				// The south face runs in the opposite x direction, so its U slice is mirrored:
				// strip 0 takes fractions 1 - 0.083 to 1 of the texture.
				renderFace(matrixStack, builder, packedLight, packedOverlay,
						subU(faces.get("south"), 1.0F - end, 1.0F - start),
						new float[][] { { xb, y1, z2 + offsetB }, { xb, y2, z2 + offsetB }, { xa, y2, z2 + offsetA },
								{ xa, y1, z2 + offsetA } },
						0.0F, 0.0F, 1.0F);
				renderFace(matrixStack, builder, packedLight, packedOverlay, subU(faces.get("up"), start, end),
						new float[][] { { xa, y2, z1 + offsetA }, { xa, y2, z2 + offsetA }, { xb, y2, z2 + offsetB },
								{ xb, y2, z1 + offsetB } },
						0.0F, 1.0F, 0.0F);
				renderFace(matrixStack, builder, packedLight, packedOverlay, subU(faces.get("down"), start, end),
						new float[][] { { xa, y1, z2 + offsetA }, { xa, y1, z1 + offsetA }, { xb, y1, z1 + offsetB },
								{ xb, y1, z2 + offsetB } },
						0.0F, -1.0F, 0.0F);

				// The east face is drawn once, on the last strip, where xb equals x2 and the wave
				// offset is zero.
				if (strip == FLAG_WAVE_STRIPS - 1) {
					renderFace(matrixStack, builder, packedLight, packedOverlay, faces.get("east"),
							new float[][] { { xb, y1, z1 + offsetB }, { xb, y2, z1 + offsetB }, { xb, y2, z2 + offsetB },
									{ xb, y1, z2 + offsetB } },
							1.0F, 0.0F, 0.0F);
				}
			}
			// The west face is not part of the strips; it is replaced here by the notched free
			// edge.
			renderNotchedFreeEdge(matrixStack, builder, packedLight, packedOverlay, x1, y1, z1, x2, y2, z2, waveTime,
					animated);
		}

		/**
		 * Walks the west edge from top (y2) to bottom (y1) in 24 segments, pulling each point
		 * inward by notchDepth, so the edge forms a V that is deepest at mid height; the west
		 * texture is sliced along V to match.
		 */
		private void renderNotchedFreeEdge(MatrixStack matrixStack, IVertexBuilder builder, int packedLight,
				int packedOverlay, float x1, float y1, float z1, float x2, float y2, float z2, double waveTime,
				boolean animated) {
			BlockbenchFace edgeFace = faces.get("west");
			if (edgeFace == null) {
				return;
			}
			// The wave offset uses the notch depth as the distance from the free edge, so notched
			// points sway slightly less than the corners at x1.
			for (int segment = 0; segment < FLAG_NOTCH_EDGE_SEGMENTS; segment++) {
				float start = segment / (float) FLAG_NOTCH_EDGE_SEGMENTS;
				float end = (segment + 1) / (float) FLAG_NOTCH_EDGE_SEGMENTS;
				float notchA = notchDepth(start);
				float notchB = notchDepth(end);
				float xa = lerp(x1, x2, notchA);
				float xb = lerp(x1, x2, notchB);
				float ya = lerp(y2, y1, start);
				float yb = lerp(y2, y1, end);
				float offsetA = animated ? waveOffset(notchA, waveTime) : 0.0F;
				float offsetB = animated ? waveOffset(notchB, waveTime) : 0.0F;
				float tangentX = xb - xa;
				float tangentY = yb - ya;
				// The outward normal is the segment tangent turned a quarter turn, (ty, -tx)
				// divided by its length; a zero-length segment falls back to (-1, 0), facing west.
				float normalLength = (float) Math.sqrt((tangentX * tangentX) + (tangentY * tangentY));
				float normalX = normalLength > 0.0F ? tangentY / normalLength : -1.0F;
				float normalY = normalLength > 0.0F ? -tangentX / normalLength : 0.0F;
				renderFace(matrixStack, builder, packedLight, packedOverlay, edgeFace.subV(start, end),
						new float[][] { { xb, yb, z2 + offsetB }, { xa, ya, z2 + offsetA }, { xa, ya, z1 + offsetA },
								{ xb, yb, z1 + offsetB } },
						normalX, normalY, 0.0F);
			}
		}

		private boolean isFlagCloth() {
			return name != null && "flag".equalsIgnoreCase(name);
		}

		/**
		 * Offset is sin(phase) scaled by 0.045 and by 1 - distance, so the free edge (distance 0)
		 * moves the most and the far edge (distance 1) never moves. At waveTime 0 and distance 0.5
		 * the phase is 4.32, giving about -0.021.
		 */
		private static float waveOffset(float distanceFromFreeEdge, double waveTime) {
			float freeEdgeInfluence = 1.0F - distanceFromFreeEdge;
			double phase = (waveTime * FLAG_WAVE_SPEED) + (distanceFromFreeEdge * FLAG_WAVE_STRIPS * FLAG_WAVE_PHASE_STEP);
			return (float) Math.sin(phase) * FLAG_WAVE_AMPLITUDE * freeEdgeInfluence;
		}

		/**
		 * Depth is 0 at both ends (positions 0 and 1) and rises linearly to 0.13636 at position
		 * 0.5.
		 */
		private static float notchDepth(float verticalPosition) {
			float centerDistance = Math.abs((verticalPosition * 2.0F) - 1.0F);
			return FLAG_NOTCH_DEPTH_FRACTION * (1.0F - centerDistance);
		}

		/**
		 * Passes null through so a side missing from the JSON stays undrawn.
		 */
		private static BlockbenchFace subU(BlockbenchFace face, float start, float end) {
			return face == null ? null : face.subU(start, end);
		}

		private static float lerp(float start, float end, float amount) {
			return start + ((end - start) * amount);
		}

		private static float[] expandThinFaces(float x1, float y1, float z1, float x2, float y2, float z2) {
			float[] bounds = new float[] { x1, y1, z1, x2, y2, z2 };
			expandAxis(bounds, 0, 3);
			expandAxis(bounds, 1, 4);
			expandAxis(bounds, 2, 5);
			return bounds;
		}

		/**
		 * An axis thinner than 0.002 becomes exactly 0.002 wide around its centre: z from 0.5 to
		 * 0.5 becomes 0.499 to 0.501. Thicker axes are unchanged.
		 */
		private static void expandAxis(float[] bounds, int minIndex, int maxIndex) {
			if (Math.abs(bounds[maxIndex] - bounds[minIndex]) >= MIN_THIN_FACE_THICKNESS) {
				return;
			}
			float center = (bounds[minIndex] + bounds[maxIndex]) * 0.5F;
			float half = MIN_THIN_FACE_THICKNESS * 0.5F;
			bounds[minIndex] = center - half;
			bounds[maxIndex] = center + half;
		}

		/**
		 * Emits four vertices in white with full alpha, using the current pose for position and
		 * the normal matrix for the normal; a null face emits nothing.
		 */
		private static void renderFace(MatrixStack matrixStack, IVertexBuilder builder, int packedLight, int packedOverlay,
				BlockbenchFace face, float[][] corners, float normalX, float normalY, float normalZ) {
			if (face == null) {
				return;
			}
			Matrix4f matrix = matrixStack.func_227866_c_().func_227870_a_();
			Matrix3f normal = matrixStack.func_227866_c_().func_227872_b_();
			float[][] uvs = face.uvCorners();
			for (int i = 0; i < 4; i++) {
				float[] corner = corners[i];
				float[] uv = uvs[i];
				builder.func_227888_a_(matrix, corner[0], corner[1], corner[2])
						.func_225586_a_(255, 255, 255, 255)
						.func_225583_a_(uv[0], uv[1])
						.func_227891_b_(packedOverlay)
						.func_227886_a_(packedLight)
						.func_227887_a_(normal, normalX, normalY, normalZ)
						.func_181675_d();
			}
		}

		private static float[] readOptionalVec(JsonArray array) {
			return array == null ? null : readVec(array, 0.0F);
		}

		/**
		 * Takes at most three components; missing trailing components keep the fallback and extra
		 * ones are ignored.
		 */
		private static float[] readVec(JsonArray array, float fallback) {
			float[] vec = new float[] { fallback, fallback, fallback };
			if (array == null) {
				return vec;
			}
			for (int i = 0; i < Math.min(3, array.size()); i++) {
				vec[i] = array.get(i).getAsFloat();
			}
			return vec;
		}
	}

	/**
	 * UV bounds are already divided by the texture size, so they lie in 0 to 1 for UVs inside the
	 * texture.
	 */
	private static final class BlockbenchFace {
		private final float minU;
		private final float minV;
		private final float maxU;
		private final float maxV;
		private final int rotationSteps;

		private BlockbenchFace(float minU, float minV, float maxU, float maxV, int rotationSteps) {
			this.minU = minU;
			this.minV = minV;
			this.maxU = maxU;
			this.maxV = maxV;
			this.rotationSteps = rotationSteps;
		}

		/**
		 * A 16-pixel UV on a 32-wide texture becomes 0.5. Rotation is in steps of 90 degrees
		 * wrapped to 0..3: 270 gives 3, -90 gives 3, and 45 gives 0.
		 */
		private static BlockbenchFace fromJson(JsonObject json, int textureWidth, int textureHeight) {
			JsonArray uv = json.getAsJsonArray("uv");
			// Faces without a uv array throw here, which the surrounding load turns into an empty
			// model.
			int rotation = json.has("rotation") ? json.get("rotation").getAsInt() : 0;
			return new BlockbenchFace(
					uv.get(0).getAsFloat() / textureWidth,
					uv.get(1).getAsFloat() / textureHeight,
					uv.get(2).getAsFloat() / textureWidth,
					uv.get(3).getAsFloat() / textureHeight,
					Math.floorMod(rotation / 90, 4));
		}

		/**
		 * Keeps the V range and rotation; start and end are fractions of the U span, so 0.25 to
		 * 0.5 on a span of 0.2 to 0.6 gives 0.3 to 0.4.
		 */
		private BlockbenchFace subU(float start, float end) {
			float span = this.maxU - this.minU;
			return new BlockbenchFace(this.minU + (span * start), this.minV, this.minU + (span * end), this.maxV,
					this.rotationSteps);
		}

		private BlockbenchFace subV(float start, float end) {
			float span = this.maxV - this.minV;
			return new BlockbenchFace(this.minU, this.minV + (span * start), this.maxU, this.minV + (span * end),
					this.rotationSteps);
		}

		/**
		 * Base order is bottom-left, top-left, top-right, bottom-right in UV space; each rotation
		 * step shifts which UV each vertex takes, so step 1 gives vertex 0 the top-left UV.
		 */
		private float[][] uvCorners() {
			float[][] corners = new float[][] {
					{ this.minU, this.maxV },
					{ this.minU, this.minV },
					{ this.maxU, this.minV },
					{ this.maxU, this.maxV }
			};
			if (this.rotationSteps == 0) {
				return corners;
			}
			float[][] rotated = new float[4][2];
			for (int i = 0; i < 4; i++) {
				rotated[i] = corners[(i + this.rotationSteps) % 4];
			}
			return rotated;
		}
	}
}
