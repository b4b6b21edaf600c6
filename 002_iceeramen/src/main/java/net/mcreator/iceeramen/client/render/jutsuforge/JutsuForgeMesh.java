/*
 * Loads the forge model from a binary resource and draws it. load reads a little-endian stream: a
 * magic tag, a version, a table of texture names, then quads of four vertices each. It checks
 * every field and throws IllegalArgumentException on bad data. Quads are bucketed by texture and
 * emission into groups of packed floats while an axis-aligned bounding box is tracked. render
 * walks those groups, raising block light to each group's emission and shifting V for animated
 * textures. The bounds accessors give callers the centre, lowest Y and largest extent for placing
 * and scaling the model.
 */
package net.mcreator.iceeramen.client.render.jutsuforge;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;

final class JutsuForgeMesh {
	private static final int FORMAT_VERSION = 1;
	/**
	 * A file must declare between 1 and this many textures.
	 */
	private static final int MAX_TEXTURES = 8;
	/**
	 * A file must declare between 1 and this many quads.
	 */
	private static final int MAX_QUADS = 1024;
	/**
	 * Upper limit on a texture name's byte length; its lower limit is 1.
	 */
	private static final int MAX_RESOURCE_BYTES = 256;
	/**
	 * The loader writes eight floats per vertex (x, y, z, u, v, nx, ny, nz), and render reads
	 * offsets 0 to 7 in that same order.
	 */
	private static final int FLOATS_PER_VERTEX = 8;
	/**
	 * Every texture name in the file must start with this prefix.
	 */
	private static final String TEXTURE_PREFIX = "iceeramen:textures/jutsu_forge/";
	private static final ResourceLocation LOCATION = new ResourceLocation("iceeramen",
			"models/jutsu_forge/jutsu_forge.mesh");
	/**
	 * These four textures get their V remapped per animation frame.
	 */
	private static final ResourceLocation FORGE_LOG = texture("forge_log");
	private static final ResourceLocation LARGE_FIRE = texture("large_fire");
	private static final ResourceLocation SMALL_FIRE = texture("small_fire");
	private static final ResourceLocation FORGE_INSIDE = texture("forge_inside");
	/**
	 * Animated textures stack this many frames vertically, so each frame covers a quarter of the V
	 * range.
	 */
	private static final int ANIMATED_FRAME_COUNT = 4;

	/**
	 * Groups in the order their (texture, emission) pair first appeared, because load collects
	 * them in a LinkedHashMap.
	 */
	private final TextureGroup[] groups;
	/**
	 * Bounds over all vertex positions; load requires at least one quad, so they are always
	 * finite.
	 */
	private final float minX;
	private final float minY;
	private final float minZ;
	private final float maxX;
	private final float maxY;
	private final float maxZ;

	private JutsuForgeMesh(TextureGroup[] groups, float minX, float minY, float minZ, float maxX, float maxY,
			float maxZ) {
		this.groups = groups;
		this.minX = minX;
		this.minY = minY;
		this.minZ = minZ;
		this.maxX = maxX;
		this.maxY = maxY;
		this.maxZ = maxZ;
	}

	/**
	 * Unreadable or missing resources surface as IllegalStateException wrapping the IOException;
	 * bad content surfaces as IllegalArgumentException. Try-with-resources closes the streams
	 * either way.
	 */
	static JutsuForgeMesh load(IResourceManager resources) {
		if (resources == null) {
			throw new IllegalArgumentException("Jutsu Forge mesh loading requires a resource manager.");
		}
		try (IResource resource = resources.func_199002_a(LOCATION);
				InputStream stream = resource.func_199027_b();
				DataInputStream input = new DataInputStream(stream)) {
			requireMagic(input);
			int version = readIntLittleEndian(input);
			if (version != FORMAT_VERSION) {
				throw malformed("unsupported format version " + version);
			}
			int textureCount = readIntLittleEndian(input);
			if (textureCount < 1 || textureCount > MAX_TEXTURES) {
				throw malformed("texture count " + textureCount + " is out of bounds");
			}
			ResourceLocation[] textures = new ResourceLocation[textureCount];
			for (int index = 0; index < textureCount; index++) {
				textures[index] = readTexture(input);
			}
			int quadCount = readIntLittleEndian(input);
			if (quadCount < 1 || quadCount > MAX_QUADS) {
				throw malformed("quad count " + quadCount + " is out of bounds");
			}
			Map<GroupKey, FloatBufferBuilder> builders = new LinkedHashMap<>();
			float minX = Float.POSITIVE_INFINITY;
			float minY = Float.POSITIVE_INFINITY;
			float minZ = Float.POSITIVE_INFINITY;
			float maxX = Float.NEGATIVE_INFINITY;
			float maxY = Float.NEGATIVE_INFINITY;
			float maxZ = Float.NEGATIVE_INFINITY;
			for (int quad = 0; quad < quadCount; quad++) {
				int textureIndex = readUnsignedShortLittleEndian(input);
				// The index is unsigned, so only the upper bound needs checking.
				if (textureIndex >= textureCount) {
					throw malformed("quad references texture " + textureIndex);
				}
				int emission = input.readUnsignedByte();
				if (emission > 15) {
					throw malformed("quad emission is outside 0..15");
				}
				int flags = input.readUnsignedByte();
				if (flags != 0) {
					throw malformed("quad uses unsupported flags " + flags);
				}
				float nx = readFiniteFloat(input, "normal x");
				float ny = readFiniteFloat(input, "normal y");
				float nz = readFiniteFloat(input, "normal z");
				float normalLengthSquared = nx * nx + ny * ny + nz * nz;
				// The squared length must lie between 0.9 and 1.1, which is roughly a 5% tolerance
				// on length; normals are stored as read, without renormalizing.
				if (normalLengthSquared < 0.90F || normalLengthSquared > 1.10F) {
					throw malformed("quad normal is not normalized");
				}
				GroupKey key = new GroupKey(textureIndex, emission);
				FloatBufferBuilder builder = builders.get(key);
				if (builder == null) {
					// Starts with room for 16 vertices and doubles when full.
					builder = new FloatBufferBuilder(16 * FLOATS_PER_VERTEX);
					builders.put(key, builder);
				}
				for (int vertex = 0; vertex < 4; vertex++) {
					float x = readFiniteFloat(input, "position x");
					float y = readFiniteFloat(input, "position y");
					float z = readFiniteFloat(input, "position z");
					float u = readFiniteFloat(input, "texture u");
					float v = readFiniteFloat(input, "texture v");
					// Positions must stay within ±4 and texture coordinates within ±8 on each
					// axis.
					if (Math.abs(x) > 4.0F || Math.abs(y) > 4.0F || Math.abs(z) > 4.0F || Math.abs(u) > 8.0F
							|| Math.abs(v) > 8.0F) {
						throw malformed("vertex lies outside safe imported bounds");
					}
					// Vertex layout: position, texture coordinates, normal.
					builder.add(x);
					builder.add(y);
					builder.add(z);
					builder.add(u);
					builder.add(v);
					builder.add(nx);
					builder.add(ny);
					builder.add(nz);
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
					minZ = Math.min(minZ, z);
					maxX = Math.max(maxX, x);
					maxY = Math.max(maxY, y);
					maxZ = Math.max(maxZ, z);
				}
			}
			// The quads must end exactly at the end of the stream.
			if (input.read() != -1) {
				throw malformed("trailing bytes");
			}
			List<TextureGroup> groups = new ArrayList<>(builders.size());
			// Each group keeps the texture named by its index and its emission level.
			for (Map.Entry<GroupKey, FloatBufferBuilder> row : builders.entrySet()) {
				groups.add(new TextureGroup(textures[row.getKey().textureIndex], row.getKey().emission,
						row.getValue().toArray()));
			}
			return new JutsuForgeMesh(groups.toArray(new TextureGroup[0]), minX, minY, minZ, maxX, maxY, maxZ);
		} catch (IOException exception) {
			throw new IllegalStateException("Unable to load Jutsu Forge mesh " + LOCATION + ".", exception);
		}
	}

	/**
	 * Fetches one buffer per group, so groups that share a texture but differ in emission draw
	 * into the same render type. Every vertex is white at full alpha and carries the overlay
	 * unchanged.
	 */
	void render(MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay,
			int animationFrame) {
		MatrixStack.Entry entry = matrices.func_227866_c_();
		Matrix4f positionMatrix = entry.func_227870_a_();
		Matrix3f normalMatrix = entry.func_227872_b_();
		for (TextureGroup group : groups) {
			IVertexBuilder builder = buffers.getBuffer(JutsuForgeModelRenderer.renderType(group.texture));
			int groupLight = raiseBlockLight(packedLight, group.emission);
			// Steps through the packed array one vertex (eight floats) at a time.
			for (int offset = 0; offset < group.vertices.length; offset += FLOATS_PER_VERTEX) {
				builder.func_227888_a_(positionMatrix, group.vertices[offset], group.vertices[offset + 1],
						group.vertices[offset + 2]).func_225586_a_(255, 255, 255, 255)
						.func_225583_a_(group.vertices[offset + 3],
								group.textureV(group.vertices[offset + 4], animationFrame))
						.func_227891_b_(packedOverlay).func_227886_a_(groupLight)
						.func_227887_a_(normalMatrix, group.vertices[offset + 5], group.vertices[offset + 6],
								group.vertices[offset + 7])
						.func_181675_d();
			}
		}
	}

	float minimumY() {
		return minY;
	}

	float centerX() {
		return (minX + maxX) * 0.5F;
	}

	float centerY() {
		return (minY + maxY) * 0.5F;
	}

	float centerZ() {
		return (minZ + maxZ) * 0.5F;
	}

	/**
	 * Largest of the three extents; callers can use it to fit the model to a target size.
	 */
	float maximumSpan() {
		return Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
	}

	/**
	 * Block light sits in the low 16 bits as level << 4. For packed block light 0x30 (level 3) and
	 * emission 10 the result is 0xA0, with sky light untouched; a brighter existing level is kept.
	 */
	static int raiseBlockLight(int packedLight, int emission) {
		int blockComponent = packedLight & 0xFFFF;
		int raisedBlock = Math.max(blockComponent, emission << 4);
		return (packedLight & ~0xFFFF) | raisedBlock;
	}

	/**
	 * floorMod wraps any frame into 0 to 3. For V 0.5 and frame 5, frame 1 gives (0.5 + 1) / 4 =
	 * 0.375; frame -1 wraps to 3.
	 */
	static float animatedTextureV(float authoredV, int animationFrame) {
		int safeFrame = Math.floorMod(animationFrame, ANIMATED_FRAME_COUNT);
		return (authoredV + safeFrame) / (float) ANIMATED_FRAME_COUNT;
	}

	private static boolean isAnimated(ResourceLocation texture) {
		return FORGE_LOG.equals(texture) || LARGE_FIRE.equals(texture) || SMALL_FIRE.equals(texture)
				|| FORGE_INSIDE.equals(texture);
	}

	private static ResourceLocation texture(String name) {
		return new ResourceLocation("iceeramen", "textures/jutsu_forge/" + name + ".png");
	}

	/**
	 * Requires four fixed ASCII bytes; a short stream fails with EOFException from
	 * readUnsignedByte.
	 */
	private static void requireMagic(DataInputStream input) throws IOException {
		if (input.readUnsignedByte() != 'I' || input.readUnsignedByte() != 'R' || input.readUnsignedByte() != 'J'
				|| input.readUnsignedByte() != 'F') {
			throw malformed("invalid magic");
		}
	}

	/**
	 * A little-endian length prefix comes first, then UTF-8 bytes. The name must be lowercase,
	 * start with the texture prefix and end in .png.
	 */
	private static ResourceLocation readTexture(DataInputStream input) throws IOException {
		int length = readUnsignedShortLittleEndian(input);
		if (length < 1 || length > MAX_RESOURCE_BYTES) {
			throw malformed("invalid texture name length " + length);
		}
		byte[] bytes = new byte[length];
		input.readFully(bytes);
		String name = new String(bytes, StandardCharsets.UTF_8);
		if (!name.equals(name.toLowerCase(Locale.ROOT)) || !name.startsWith(TEXTURE_PREFIX) || !name.endsWith(".png")) {
			throw malformed("unsafe texture resource " + name);
		}
		return new ResourceLocation(name);
	}

	private static float readFiniteFloat(DataInputStream input, String field) throws IOException {
		// Reinterprets the raw little-endian bits and rejects NaN and infinities.
		float value = Float.intBitsToFloat(readIntLittleEndian(input));
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			throw malformed(field + " is not finite");
		}
		return value;
	}

	/**
	 * DataInputStream reads big-endian, so reversing the bytes yields the little-endian value.
	 */
	private static int readIntLittleEndian(DataInputStream input) throws IOException {
		return Integer.reverseBytes(input.readInt());
	}

	/**
	 * read returns -1 at end of stream, so OR-ing both bytes detects a missing byte in either
	 * position.
	 */
	private static int readUnsignedShortLittleEndian(DataInputStream input) throws IOException {
		int low = input.read();
		int high = input.read();
		if ((low | high) < 0) {
			throw new EOFException("Unexpected end of Jutsu Forge mesh.");
		}
		return low | (high << 8);
	}

	/**
	 * Builds the exception without throwing it; callers write throw malformed(...).
	 */
	private static IllegalArgumentException malformed(String detail) {
		return new IllegalArgumentException("Malformed Jutsu Forge mesh " + LOCATION + ": " + detail + ".");
	}

	/**
	 * Value key for bucketing quads by texture index and emission; equals and hashCode both use
	 * the same two fields.
	 */
	private static final class GroupKey {
		private final int textureIndex;
		private final int emission;

		private GroupKey(int textureIndex, int emission) {
			this.textureIndex = textureIndex;
			this.emission = emission;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof GroupKey)) {
				return false;
			}
			GroupKey key = (GroupKey) other;
			return textureIndex == key.textureIndex && emission == key.emission;
		}

		@Override
		public int hashCode() {
			return 31 * textureIndex + emission;
		}
	}

	/**
	 * One batch of packed vertices drawn with a single texture and light level.
	 */
	private static final class TextureGroup {
		private final ResourceLocation texture;
		private final int emission;
		private final float[] vertices;

		private TextureGroup(ResourceLocation texture, int emission, float[] vertices) {
			this.texture = texture;
			this.emission = emission;
			this.vertices = vertices;
		}

		/**
		 * Leaves V unchanged for static textures.
		 */
		private float textureV(float authoredV, int animationFrame) {
			if (!isAnimated(texture)) {
				return authoredV;
			}
			return animatedTextureV(authoredV, animationFrame);
		}
	}

	/**
	 * Growable float array; toArray copies exactly the filled part.
	 */
	private static final class FloatBufferBuilder {
		private float[] values;
		private int size;

		private FloatBufferBuilder(int initialCapacity) {
			// Holds at least one vertex, so doubling never starts from zero.
			values = new float[Math.max(FLOATS_PER_VERTEX, initialCapacity)];
		}

		private void add(float value) {
			if (size == values.length) {
				float[] expanded = new float[values.length * 2];
				System.arraycopy(values, 0, expanded, 0, values.length);
				values = expanded;
			}
			values[size++] = value;
		}

		private float[] toArray() {
			float[] result = new float[size];
			System.arraycopy(values, 0, result, 0, size);
			return result;
		}
	}
}
