/*
 * Loads the armor forge model from a little-endian binary resource and draws it as textured quads.
 * load checks the header, reads up to eight texture names and up to 1024 quads, and tracks the
 * model's bounding box. It packs each quad's four vertices into one float array for each distinct
 * texture and emission pair. render walks those arrays, raising block light by each group's
 * emission and moving the lava texture's V by animation frame. ArmorForgeModelRenderer uses the
 * bounds to place and size the model.
 */
package net.mcreator.iceeramen.client.render.blacksmithing;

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

final class ArmorForgeMesh {
	private static final int FORMAT_VERSION = 1;
	private static final int MAX_TEXTURES = 8;
	private static final int MAX_QUADS = 1024;
	private static final int MAX_RESOURCE_BYTES = 256;
	private static final int FLOATS_PER_VERTEX = 8;
	private static final String TEXTURE_PREFIX = "iceeramen:textures/armor_forge/";
	private static final ResourceLocation LOCATION = new ResourceLocation("iceeramen", "models/armor_forge/armor_forge.mesh");
	private static final ResourceLocation FORGE_LAVA = texture("forge_lava");

	/**
	 * There is one entry per texture and emission pair, in the order each pair first appears in
	 * the file.
	 */
	private final TextureGroup[] groups;
	private final float minX;
	private final float minY;
	private final float minZ;
	private final float maxX;
	private final float maxY;
	private final float maxZ;

	private ArmorForgeMesh(TextureGroup[] groups, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
		this.groups = groups;
		this.minX = minX;
		this.minY = minY;
		this.minZ = minZ;
		this.maxX = maxX;
		this.maxY = maxY;
		this.maxZ = maxZ;
	}

	/**
	 * Reads the resource in one pass: magic, version, texture table, quad table, then end of
	 * stream. Format violations throw IllegalArgumentException from malformed, which is not caught
	 * here; only I/O failures, including a truncated stream, are wrapped in IllegalStateException.
	 */
	static ArmorForgeMesh load(IResourceManager resources) {
		if (resources == null)
			throw new IllegalArgumentException("Armor forge mesh loading requires a resource manager.");
		try {
			try (IResource resource = resources.func_199002_a(LOCATION);
					InputStream stream = resource.func_199027_b();
					DataInputStream input = new DataInputStream(stream)) {
				requireMagic(input);
				int version = readIntLittleEndian(input);
				if (version != FORMAT_VERSION)
					throw malformed("unsupported format version " + version);

				int textureCount = readIntLittleEndian(input);
				if (textureCount < 1 || textureCount > MAX_TEXTURES)
					throw malformed("texture count " + textureCount + " is out of bounds");
				ResourceLocation[] textures = new ResourceLocation[textureCount];
				for (int index = 0; index < textureCount; index++)
					textures[index] = readTexture(input);

				int quadCount = readIntLittleEndian(input);
				if (quadCount < 1 || quadCount > MAX_QUADS)
					throw malformed("quad count " + quadCount + " is out of bounds");

				// LinkedHashMap keeps groups in first-seen order, so draw order follows the file.
				Map<GroupKey, FloatBufferBuilder> builders = new LinkedHashMap<>();
				// At least one quad is required, so real coordinates always replace these
				// infinities before the constructor runs, and the center and span helpers never
				// see them.
				float minX = Float.POSITIVE_INFINITY;
				float minY = Float.POSITIVE_INFINITY;
				float minZ = Float.POSITIVE_INFINITY;
				float maxX = Float.NEGATIVE_INFINITY;
				float maxY = Float.NEGATIVE_INFINITY;
				float maxZ = Float.NEGATIVE_INFINITY;
				for (int quad = 0; quad < quadCount; quad++) {
					// Each quad record is 96 bytes: 2 for the texture index, 1 for emission, 1 for
					// flags, 12 for the normal, then four 20-byte vertices. The unsigned read
					// can't be negative, so only the upper bound needs checking.
					int textureIndex = readUnsignedShortLittleEndian(input);
					if (textureIndex >= textureCount)
						throw malformed("quad references texture " + textureIndex);
					int emission = input.readUnsignedByte();
					if (emission > 15)
						throw malformed("quad emission is outside 0..15");
					int flags = input.readUnsignedByte();
					if (flags != 0)
						throw malformed("quad uses unsupported flags " + flags);
					float nx = readFiniteFloat(input, "normal x");
					float ny = readFiniteFloat(input, "normal y");
					float nz = readFiniteFloat(input, "normal z");
					// The squared length avoids a square root, and the 0.90 to 1.10 range allows
					// rounding; for example (0, 0.98, 0) gives 0.9604 and passes.
					float normalLengthSquared = nx * nx + ny * ny + nz * nz;
					if (normalLengthSquared < 0.90F || normalLengthSquared > 1.10F)
						throw malformed("quad normal is not normalized");

					GroupKey key = new GroupKey(textureIndex, emission);
					FloatBufferBuilder builder = builders.get(key);
					if (builder == null) {
						builder = new FloatBufferBuilder(128);
						builders.put(key, builder);
					}
					// The quad's one normal is repeated on all four vertices, giving the layout x,
					// y, z, u, v, nx, ny, nz.
					for (int vertex = 0; vertex < 4; vertex++) {
						float x = readFiniteFloat(input, "position x");
						float y = readFiniteFloat(input, "position y");
						float z = readFiniteFloat(input, "position z");
						float u = readFiniteFloat(input, "texture u");
						float v = readFiniteFloat(input, "texture v");
						if (Math.abs(x) > 4.0F || Math.abs(y) > 4.0F || Math.abs(z) > 4.0F
								|| Math.abs(u) > 8.0F || Math.abs(v) > 8.0F)
							throw malformed("vertex lies outside safe imported bounds");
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
				// One more read must hit end of stream; extra data means the declared counts don't
				// match the file.
				if (input.read() != -1)
					throw malformed("trailing bytes");

				List<TextureGroup> groups = new ArrayList<>(builders.size());
				for (Map.Entry<GroupKey, FloatBufferBuilder> row : builders.entrySet())
					groups.add(new TextureGroup(textures[row.getKey().textureIndex], row.getKey().emission, row.getValue().toArray()));
				return new ArmorForgeMesh(groups.toArray(new TextureGroup[0]), minX, minY, minZ, maxX, maxY, maxZ);
			}
		} catch (IOException exception) {
			throw new IllegalStateException("Unable to load armor forge mesh " + LOCATION + ".", exception);
		}
	}

	/**
	 * Each group takes its buffer from its own texture's render type. Vertices go out in stored
	 * order with opaque white color, the group's raised light, and the entry's position and normal
	 * matrices.
	 */
	void render(MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay, int animationFrame) {
		MatrixStack.Entry entry = matrices.func_227866_c_();
		Matrix4f positionMatrix = entry.func_227870_a_();
		Matrix3f normalMatrix = entry.func_227872_b_();
		for (TextureGroup group : this.groups) {
			IVertexBuilder builder = buffers.getBuffer(ArmorForgeModelRenderer.renderType(group.texture));
			int groupLight = raiseBlockLight(packedLight, group.emission);
			// The loop steps one whole vertex at a time; load only adds full quads, so each array
			// length is a multiple of 32.
			for (int offset = 0; offset < group.vertices.length; offset += FLOATS_PER_VERTEX) {
				builder.func_227888_a_(positionMatrix, group.vertices[offset], group.vertices[offset + 1], group.vertices[offset + 2])
					.func_225586_a_(255, 255, 255, 255)
					.func_225583_a_(group.vertices[offset + 3], group.textureV(group.vertices[offset + 4], animationFrame))
					.func_227891_b_(packedOverlay)
					.func_227886_a_(groupLight)
					.func_227887_a_(normalMatrix, group.vertices[offset + 5], group.vertices[offset + 6], group.vertices[offset + 7])
					.func_181675_d();
			}
		}
	}

	float minimumY() {
		return this.minY;
	}

	float centerX() {
		return (this.minX + this.maxX) * 0.5F;
	}

	float centerY() {
		return (this.minY + this.maxY) * 0.5F;
	}

	float centerZ() {
		return (this.minZ + this.maxZ) * 0.5F;
	}

	float maximumSpan() {
		return Math.max(this.maxX - this.minX, Math.max(this.maxY - this.minY, this.maxZ - this.minZ));
	}

	/**
	 * Keeps the upper 16 bits and lifts the lower 16 to at least emission shifted left by four.
	 * Example: block part 0x40 with emission 10 becomes max(0x40, 0xA0) = 0xA0, while emission 0
	 * leaves the value unchanged.
	 */
	static int raiseBlockLight(int packedLight, int emission) {
		int blockComponent = packedLight & 0xFFFF;
		int raisedBlock = Math.max(blockComponent, emission << 4);
		return (packedLight & ~0xFFFF) | raisedBlock;
	}

	private static boolean isAnimated(ResourceLocation texture) {
		return FORGE_LAVA.equals(texture);
	}

	private static final int ANIMATED_FRAME_COUNT = 4;

	/**
	 * Maps V into one of four bands, and floorMod keeps negative frames in range. Example:
	 * authoredV 0.5 at frame -1 uses frame 3, giving (0.5 + 3) / 4 = 0.875.
	 */
	static float animatedTextureV(float authoredV, int animationFrame) {
		int safeFrame = Math.floorMod(animationFrame, ANIMATED_FRAME_COUNT);
		return (authoredV + safeFrame) / (float) ANIMATED_FRAME_COUNT;
	}

	private static ResourceLocation texture(String name) {
		return new ResourceLocation("iceeramen", "textures/armor_forge/" + name + ".png");
	}

	/**
	 * The first four bytes must be these letters in order, and || stops reading at the first
	 * mismatch.
	 */
	private static void requireMagic(DataInputStream input) throws IOException {
		if (input.readUnsignedByte() != 'I' || input.readUnsignedByte() != 'R'
				|| input.readUnsignedByte() != 'A' || input.readUnsignedByte() != 'F')
			throw malformed("invalid magic");
	}

	/**
	 * A name is a 16-bit little-endian length from 1 to 256, then UTF-8 text that must be
	 * lowercase, start with TEXTURE_PREFIX and end in .png.
	 */
	private static ResourceLocation readTexture(DataInputStream input) throws IOException {
		int length = readUnsignedShortLittleEndian(input);
		if (length < 1 || length > MAX_RESOURCE_BYTES)
			throw malformed("invalid texture name length " + length);
		byte[] bytes = new byte[length];
		input.readFully(bytes);
		String name = new String(bytes, StandardCharsets.UTF_8);
		if (!name.equals(name.toLowerCase(Locale.ROOT)) || !name.startsWith(TEXTURE_PREFIX) || !name.endsWith(".png"))
			throw malformed("unsafe texture resource " + name);
		return new ResourceLocation(name);
	}

	/**
	 * Rejecting NaN and infinity here lets the later range checks and bounds math work on real
	 * numbers.
	 */
	private static float readFiniteFloat(DataInputStream input, String field) throws IOException {
		float value = Float.intBitsToFloat(readIntLittleEndian(input));
		if (Float.isNaN(value) || Float.isInfinite(value))
			throw malformed(field + " is not finite");
		return value;
	}

	/**
	 * DataInputStream reads big-endian, so reversing the bytes gives little-endian; bytes 01 00 00
	 * 00 yield 1.
	 */
	private static int readIntLittleEndian(DataInputStream input) throws IOException {
		return Integer.reverseBytes(input.readInt());
	}

	/**
	 * read returns -1 at end of stream, so OR-ing the two values is negative when either byte is
	 * missing; bytes 0x34 then 0x12 give 0x1234.
	 */
	private static int readUnsignedShortLittleEndian(DataInputStream input) throws IOException {
		int low = input.read();
		int high = input.read();
		if ((low | high) < 0)
			throw new EOFException("Unexpected end of armor forge mesh.");
		return low | (high << 8);
	}

	/**
	 * This returns the exception instead of throwing it, so call sites can write throw
	 * malformed(...) and the compiler sees the branch end.
	 */
	private static IllegalArgumentException malformed(String detail) {
		return new IllegalArgumentException("Malformed armor forge mesh " + LOCATION + ": " + detail + ".");
	}

	private static final class GroupKey {
		private final int textureIndex;
		private final int emission;

		private GroupKey(int textureIndex, int emission) {
			this.textureIndex = textureIndex;
			this.emission = emission;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (!(other instanceof GroupKey))
				return false;
			GroupKey key = (GroupKey) other;
			return this.textureIndex == key.textureIndex && this.emission == key.emission;
		}

		@Override
		public int hashCode() {
			return 31 * this.textureIndex + this.emission;
		}
	}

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
		 * Only the lava texture's V is remapped; every other texture keeps its stored V.
		 */
		private float textureV(float authoredV, int animationFrame) {
			if (!ArmorForgeMesh.isAnimated(this.texture))
				return authoredV;
			return ArmorForgeMesh.animatedTextureV(authoredV, animationFrame);
		}
	}

	/**
	 * Growable float list whose capacity doubles when full; toArray returns a copy trimmed to the
	 * used size. The initial 128 floats hold four quads before the first growth.
	 */
	private static final class FloatBufferBuilder {
		private float[] values;
		private int size;

		private FloatBufferBuilder(int initialCapacity) {
			this.values = new float[Math.max(FLOATS_PER_VERTEX, initialCapacity)];
		}

		private void add(float value) {
			if (this.size == this.values.length) {
				float[] expanded = new float[this.values.length * 2];
				System.arraycopy(this.values, 0, expanded, 0, this.values.length);
				this.values = expanded;
			}
			this.values[this.size++] = value;
		}

		private float[] toArray() {
			float[] result = new float[this.size];
			System.arraycopy(this.values, 0, result, 0, this.size);
			return result;
		}
	}
}
