/*
 * Loads a facility mesh from a little-endian binary resource and draws it. The format is a
 * four-byte magic, a version, up to 32 texture names, and up to 4096 quads, each with a texture
 * index, one normal and four vertices. load validates every field as it reads, files vertices into
 * per-texture float arrays and tracks the bounding box. render then draws cutout groups before
 * translucent ones. The centre, minimum Y and span getters give MiningFacilityModelRenderer what
 * it needs to place and scale the mesh.
 */
package net.mcreator.iceeramen.client.render.facilities;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityResource;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;

/**
 * A compact facility mesh loaded from a little-endian binary resource.
 *
 * <p>The mesh holds only complete quads grouped by texture, and loading
 * rejects malformed, non-finite or out-of-bounds data.</p>
 */
final class MiningFacilityMesh {
	/**
	 * Any version other than this one is rejected before anything else is read.
	 */
	private static final int FORMAT_VERSION = 1;
	private static final int MAX_TEXTURES = 32;
	private static final int MAX_QUADS = 4096;
	/**
	 * Upper limit, in UTF-8 bytes, on each texture name.
	 */
	private static final int MAX_RESOURCE_BYTES = 256;
	/**
	 * Interleaved per vertex as x, y, z, u, v, nx, ny, nz; render reads the offsets in this same
	 * order.
	 */
	private static final int FLOATS_PER_VERTEX = 8;
	private static final String TEXTURE_PREFIX = "iceeramen:textures/facility/";

	/**
	 * Holds only textures that at least one quad uses, so it can have fewer entries than the file
	 * declares.
	 */
	private final TextureGroup[] groups;
	/**
	 * Bounding box over every vertex of every quad. It is finite because load needs at least one
	 * quad.
	 */
	private final float minX;
	private final float minY;
	private final float minZ;
	private final float maxX;
	private final float maxY;
	private final float maxZ;

	private MiningFacilityMesh(
			TextureGroup[] groups,
			float minX,
			float minY,
			float minZ,
			float maxX,
			float maxY,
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
	 * Malformed content raises IllegalArgumentException from malformed, while I/O failures,
	 * including early end of file, are wrapped in IllegalStateException.
	 */
	static MiningFacilityMesh load(
			IResourceManager resources,
			MiningFacilityResource facilityResource
	) {
		if (resources == null || facilityResource == null) {
			throw new IllegalArgumentException("Facility mesh loading requires resources and a theme.");
		}

		// Resolves to iceeramen:models/facility/<serialized name>.mesh.
		ResourceLocation location = new ResourceLocation(
				"iceeramen",
				"models/facility/" + facilityResource.getSerializedName() + ".mesh");
		// Try-with-resources closes the data stream, the raw stream and the resource, in that
		// order, on success or failure.
		try (IResource resource = resources.func_199002_a(location);
			 InputStream stream = resource.func_199027_b();
			 DataInputStream input = new DataInputStream(stream)) {
			requireMagic(input, location);
			int version = readIntLittleEndian(input);
			if (version != FORMAT_VERSION) {
				throw malformed(location, "unsupported format version " + version);
			}

			int textureCount = readIntLittleEndian(input);
			if (textureCount < 1 || textureCount > MAX_TEXTURES) {
				throw malformed(location, "texture count " + textureCount + " is out of bounds");
			}
			ResourceLocation[] textures = new ResourceLocation[textureCount];
			for (int index = 0; index < textureCount; index++) {
				textures[index] = readTexture(input, location);
			}

			int quadCount = readIntLittleEndian(input);
			if (quadCount < 1 || quadCount > MAX_QUADS) {
				throw malformed(location, "quad count " + quadCount + " is out of bounds");
			}

			FloatBufferBuilder[] builders = new FloatBufferBuilder[textureCount];
			for (int index = 0; index < textureCount; index++) {
				// Presizes each builder for an even share of all vertex floats, with a floor of
				// one quad. Example: 100 quads over 4 textures gives 100*4*8/4 = 800 floats. The
				// product is at most 4096*32 = 131072, so it cannot overflow.
				builders[index] = new FloatBufferBuilder(
						Math.max(FLOATS_PER_VERTEX * 4, (quadCount * 4 * FLOATS_PER_VERTEX) / textureCount));
			}

			float minX = Float.POSITIVE_INFINITY;
			float minY = Float.POSITIVE_INFINITY;
			float minZ = Float.POSITIVE_INFINITY;
			float maxX = Float.NEGATIVE_INFINITY;
			float maxY = Float.NEGATIVE_INFINITY;
			float maxZ = Float.NEGATIVE_INFINITY;
			for (int quad = 0; quad < quadCount; quad++) {
				int textureIndex = readUnsignedShortLittleEndian(input);
				// The index is read unsigned, so it is never negative and only the upper bound
				// needs checking.
				if (textureIndex >= textureCount) {
					throw malformed(location, "quad references texture " + textureIndex);
				}
				float nx = readFiniteFloat(input, location, "normal x");
				float ny = readFiniteFloat(input, location, "normal y");
				float nz = readFiniteFloat(input, location, "normal z");
				float normalLengthSquared = nx * nx + ny * ny + nz * nz;
				// Accepts a squared length between 0.90 and 1.10, which is a length of about 0.949
				// to 1.049. For example, (0, 0, 1) gives 1 and passes, while (0, 0, 0.9) gives
				// 0.81 and fails.
				if (normalLengthSquared < 0.90F || normalLengthSquared > 1.10F) {
					throw malformed(location, "quad normal is not normalized");
				}

				FloatBufferBuilder builder = builders[textureIndex];
				for (int vertex = 0; vertex < 4; vertex++) {
					float x = readFiniteFloat(input, location, "position x");
					float y = readFiniteFloat(input, location, "position y");
					float z = readFiniteFloat(input, location, "position z");
					float u = readFiniteFloat(input, location, "texture u");
					float v = readFiniteFloat(input, location, "texture v");
					// Positions must be within ±16 on each axis and texture coordinates within 0
					// to 1. One bad vertex aborts the whole load.
					if (Math.abs(x) > 16F || Math.abs(y) > 16F || Math.abs(z) > 16F
							|| u < 0F || u > 1F || v < 0F || v > 1F) {
						throw malformed(location, "vertex lies outside safe imported bounds");
					}
					builder.add(x);
					builder.add(y);
					builder.add(z);
					builder.add(u);
					builder.add(v);
					// The quad's single normal is copied into each of its four vertices.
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
			// The file must end exactly after the last quad. Each quad is 94 bytes (2 + 12 + 80),
			// so even one extra byte is rejected.
			if (input.read() != -1) {
				throw malformed(location, "trailing bytes");
			}

			// Texture order from the file is kept, and textures that no quad referenced are
			// dropped here.
			List<TextureGroup> populated = new ArrayList<>(textureCount);
			for (int index = 0; index < textureCount; index++) {
				if (builders[index].size() > 0) {
					populated.add(new TextureGroup(
							textures[index],
							builders[index].toArray(),
							MiningFacilityMaterialLayer.forTexture(textures[index])));
				}
			}
			return new MiningFacilityMesh(
					populated.toArray(new TextureGroup[0]),
					minX,
					minY,
					minZ,
					maxX,
					maxY,
					maxZ);
		} catch (IOException exception) {
			throw new IllegalStateException(
					"Unable to load facility mesh " + location + ".",
					exception);
		}
	}

	/**
	 * Draws with the matrix entry currently on top and does not push or pop it, so callers own the
	 * transform.
	 */
	void render(MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		MatrixStack.Entry entry = matrices.func_227866_c_();
		Matrix4f positionMatrix = entry.func_227870_a_();
		Matrix3f normalMatrix = entry.func_227872_b_();
		// Cutout geometry is submitted before translucent geometry.
		renderPass(
				positionMatrix,
				normalMatrix,
				buffers,
				packedLight,
				packedOverlay,
				MiningFacilityMaterialLayer.CUTOUT);
		renderPass(
				positionMatrix,
				normalMatrix,
				buffers,
				packedLight,
				packedOverlay,
				MiningFacilityMaterialLayer.TRANSLUCENT);
	}

	private void renderPass(
			Matrix4f positionMatrix,
			Matrix3f normalMatrix,
			IRenderTypeBuffer buffers,
			int packedLight,
			int packedOverlay,
			MiningFacilityMaterialLayer layer
	) {
		// Each call goes through every group and skips those of the other layer. A buffer is
		// requested per group because the render type depends on the group's texture.
		for (TextureGroup group : this.groups) {
			if (group.layer != layer) {
				continue;
			}
			IVertexBuilder builder = buffers.getBuffer(MiningFacilityModelRenderer.renderType(
					group.texture,
					group.layer));
			float[] vertices = group.vertices;
			// Each step consumes one eight-float vertex, and every four consecutive vertices form
			// one quad. Colour is opaque white, so the texture supplies the colour.
			for (int offset = 0; offset < vertices.length; offset += FLOATS_PER_VERTEX) {
				builder.func_227888_a_(
								positionMatrix,
								vertices[offset],
								vertices[offset + 1],
								vertices[offset + 2])
						.func_225586_a_(255, 255, 255, 255)
						.func_225583_a_(vertices[offset + 3], vertices[offset + 4])
						.func_227891_b_(packedOverlay)
						.func_227886_a_(packedLight)
						.func_227887_a_(
								normalMatrix,
								vertices[offset + 5],
								vertices[offset + 6],
								vertices[offset + 7])
						.func_181675_d();
			}
		}
	}

	/**
	 * Midpoint of the bounding box. For example, minX -2 and maxX 6 give 2.
	 */
	float centerX() {
		return (this.minX + this.maxX) * 0.5F;
	}

	float centerY() {
		return (this.minY + this.maxY) * 0.5F;
	}

	float centerZ() {
		return (this.minZ + this.maxZ) * 0.5F;
	}

	/**
	 * Used when the mesh is placed in the world so that its lowest vertex rests on the block
	 * floor.
	 */
	float minimumY() {
		return this.minY;
	}

	/**
	 * Largest extent on any axis. For example, extents of 8, 3 and 5 give 8, which is the value
	 * item rendering divides by.
	 */
	float maximumSpan() {
		return Math.max(this.maxX - this.minX,
				Math.max(this.maxY - this.minY, this.maxZ - this.minZ));
	}

	/**
	 * Compares the first four bytes against 'I', 'R', 'M', 'F' and stops at the first mismatch. An
	 * end of file during this check surfaces as an IOException.
	 */
	private static void requireMagic(DataInputStream input, ResourceLocation location) throws IOException {
		if (input.readUnsignedByte() != 'I'
				|| input.readUnsignedByte() != 'R'
				|| input.readUnsignedByte() != 'M'
				|| input.readUnsignedByte() != 'F') {
			throw malformed(location, "invalid magic");
		}
	}

	/**
	 * The name is a u16 length of 1 to 256 bytes followed by UTF-8 text. It must already be
	 * lowercase, start with the facility texture prefix and end in .png, and the namespace comes
	 * from the text before the colon.
	 */
	private static ResourceLocation readTexture(DataInputStream input, ResourceLocation location) throws IOException {
		int length = readUnsignedShortLittleEndian(input);
		if (length < 1 || length > MAX_RESOURCE_BYTES) {
			throw malformed(location, "invalid texture name length " + length);
		}
		byte[] bytes = new byte[length];
		input.readFully(bytes);
		String name = new String(bytes, StandardCharsets.UTF_8);
		if (!name.equals(name.toLowerCase(Locale.ROOT))
				|| !name.startsWith(TEXTURE_PREFIX)
				|| !name.endsWith(".png")) {
			throw malformed(location, "unsafe texture resource " + name);
		}
		return new ResourceLocation(name);
	}

	private static float readFiniteFloat(DataInputStream input, ResourceLocation location, String field)
			throws IOException {
		// Reinterprets the little-endian int bits as a float. NaN and both infinities are rejected
		// before any range checks run.
		float value = Float.intBitsToFloat(readIntLittleEndian(input));
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			throw malformed(location, field + " is not finite");
		}
		return value;
	}

	private static int readIntLittleEndian(DataInputStream input) throws IOException {
		// DataInputStream reads big-endian, so the bytes are swapped. For example, bytes 01 00 00
		// 00 read as 0x01000000 and become 1.
		return Integer.reverseBytes(input.readInt());
	}

	private static int readUnsignedShortLittleEndian(DataInputStream input) throws IOException {
		int low = input.read();
		int high = input.read();
		// read() returns -1 at end of stream, so the OR is negative if either byte is missing. For
		// example, bytes 34 12 give 0x1234 = 4660.
		if ((low | high) < 0) {
			throw new EOFException("Unexpected end of facility mesh.");
		}
		return low | (high << 8);
	}

	/**
	 * Only builds the exception; callers throw it, which keeps the throw visible at each check.
	 */
	private static IllegalArgumentException malformed(ResourceLocation location, String detail) {
		return new IllegalArgumentException(
				"Malformed facility mesh " + location + ": " + detail + ".");
	}

	/**
	 * A texture, its interleaved vertex floats and the layer chosen by MiningFacilityMaterialLayer
	 * when the mesh was loaded.
	 */
	private static final class TextureGroup {
		private final ResourceLocation texture;
		private final float[] vertices;
		private final MiningFacilityMaterialLayer layer;

		private TextureGroup(
				ResourceLocation texture,
				float[] vertices,
				MiningFacilityMaterialLayer layer) {
			this.texture = texture;
			this.vertices = vertices;
			this.layer = layer;
		}
	}

	/**
	 * Growable float list used only during load. Capacity starts at no less than one vertex and
	 * doubles when full; for example, 32 becomes 64 on the 33rd add.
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

		private int size() {
			return this.size;
		}

		/**
		 * Returns a copy trimmed to size, so unused capacity is not kept in the mesh.
		 */
		private float[] toArray() {
			float[] result = new float[this.size];
			System.arraycopy(this.values, 0, result, 0, this.size);
			return result;
		}
	}
}
