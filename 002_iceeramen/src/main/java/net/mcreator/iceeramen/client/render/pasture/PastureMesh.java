/*
 * Loads one prop's mesh from a little-endian binary resource and draws it. load checks every
 * header field, quad and vertex as it reads them, packs the vertices into a flat float array and
 * records the lowest y. render replays that array into the vertex buffer for the mesh's texture,
 * and minimumY lets callers rest the mesh on a surface. Any format violation fails the whole load
 * with an exception rather than giving a partial mesh.
 */
package net.mcreator.iceeramen.client.render.pasture;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.mcreator.iceeramen.systems.pasture.PastureSceneGeometry;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;

final class PastureMesh {
	private static final int FORMAT_VERSION = 1;
	/**
	 * Bounds the vertex array at 4096 × 4 × 8 = 131072 floats.
	 */
	private static final int MAX_QUADS = 4096;
	private static final int MAX_RESOURCE_BYTES = 192;
	private static final int FLOATS_PER_VERTEX = 8;

	private final ResourceLocation texture;
	/**
	 * Interleaved x, y, z, u, v, nx, ny, nz, four vertices per quad, with the quad's normal copied
	 * into each of its vertices.
	 */
	private final float[] vertices;
	private final float minimumY;

	private PastureMesh(ResourceLocation texture, float[] vertices, float minimumY) {
		this.texture = texture;
		this.vertices = vertices;
		this.minimumY = minimumY;
	}

	// Binary layout: magic "IRPM", version, texture count, texture name, quad count, then per quad
	// a texture index, a normal and four vertices (position + uv). Integers and floats are little-endian.
	static PastureMesh load(IResourceManager resources, PastureSceneGeometry.Prop prop) {
		// The resource path comes from the prop id, e.g. id "coop" maps to
		// iceeramen:models/pasture/coop.mesh. Validation failures throw IllegalArgumentException
		// directly, while IOExceptions, including an EOFException from truncated data, are wrapped
		// in IllegalStateException.
		if (resources == null || prop == null)
			throw new IllegalArgumentException("Pasture mesh loading requires resources and a prop.");
		ResourceLocation location = new ResourceLocation("iceeramen", "models/pasture/" + prop.getId() + ".mesh");
		try (IResource resource = resources.func_199002_a(location);
				InputStream stream = resource.func_199027_b();
				DataInputStream input = new DataInputStream(stream)) {
			requireMagic(input, location);
			int version = readIntLittleEndian(input);
			if (version != FORMAT_VERSION)
				throw malformed(location, "unsupported version " + version);
			int textureCount = readIntLittleEndian(input);
			if (textureCount != 1)
				throw malformed(location, "each prop must use exactly one texture");
			ResourceLocation texture = readTexture(input, location, prop);
			int quadCount = readIntLittleEndian(input);
			if (quadCount < 1 || quadCount > MAX_QUADS)
				throw malformed(location, "quad count is out of bounds");
			// Sized to exactly the floats the quads will add, so FloatBuilder never grows for a
			// well-formed file.
			FloatBuilder vertices = new FloatBuilder(quadCount * 4 * FLOATS_PER_VERTEX);
			// Starts at positive infinity so the first vertex's y always becomes the minimum.
			float minimumY = Float.POSITIVE_INFINITY;
			for (int quad = 0; quad < quadCount; quad++) {
				int textureIndex = readUnsignedShortLittleEndian(input);
				if (textureIndex != 0)
					throw malformed(location, "quad references another texture");
				float nx = finiteFloat(input, location, "normal x");
				float ny = finiteFloat(input, location, "normal y");
				float nz = finiteFloat(input, location, "normal z");
				// This is the squared length; the 0.90–1.10 window allows for rounding, e.g. a
				// normal of (0, 1.02, 0) gives 1.0404 and passes.
				float normalLength = nx * nx + ny * ny + nz * nz;
				if (normalLength < 0.90F || normalLength > 1.10F)
					throw malformed(location, "quad normal is not normalized");
				for (int vertex = 0; vertex < 4; vertex++) {
					float x = finiteFloat(input, location, "position x");
					float y = finiteFloat(input, location, "position y");
					float z = finiteFloat(input, location, "position z");
					float u = finiteFloat(input, location, "texture u");
					float v = finiteFloat(input, location, "texture v");
					// Each coordinate must lie within ±8, and u and v within 0 to 1 inclusive.
					if (Math.abs(x) > 8.0F || Math.abs(y) > 8.0F || Math.abs(z) > 8.0F
							|| u < 0.0F || u > 1.0F || v < 0.0F || v > 1.0F)
						throw malformed(location, "vertex is outside safe bounds");
					vertices.add(x); vertices.add(y); vertices.add(z);
					vertices.add(u); vertices.add(v);
					vertices.add(nx); vertices.add(ny); vertices.add(nz);
					minimumY = Math.min(minimumY, y);
				}
			}
			// The quad count must cover the whole file; any byte after the last quad rejects it.
			if (input.read() != -1)
				throw malformed(location, "trailing bytes");
			return new PastureMesh(texture, vertices.toArray(), minimumY);
		} catch (IOException exception) {
			throw new IllegalStateException("Unable to load pasture mesh " + location + ".", exception);
		}
	}

	void render(MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		// The top entry of the matrix stack supplies both the position matrix and the normal
		// matrix for every vertex.
		MatrixStack.Entry entry = matrices.func_227866_c_();
		Matrix4f positionMatrix = entry.func_227870_a_();
		Matrix3f normalMatrix = entry.func_227872_b_();
		IVertexBuilder builder = buffers.getBuffer(PastureModelRenderer.renderType(texture));
		// Each step reads one interleaved vertex: position at offsets 0–2, uv at 3–4 and normal at
		// 5–7. It is emitted with opaque white color and the caller's overlay and light.
		for (int offset = 0; offset < vertices.length; offset += FLOATS_PER_VERTEX) {
			builder.func_227888_a_(positionMatrix, vertices[offset], vertices[offset + 1], vertices[offset + 2])
					.func_225586_a_(255, 255, 255, 255)
					.func_225583_a_(vertices[offset + 3], vertices[offset + 4])
					.func_227891_b_(packedOverlay)
					.func_227886_a_(packedLight)
					.func_227887_a_(normalMatrix, vertices[offset + 5], vertices[offset + 6], vertices[offset + 7])
					.func_181675_d();
		}
	}

	float minimumY() {
		return minimumY;
	}

	private static void requireMagic(DataInputStream input, ResourceLocation location) throws IOException {
		if (input.readUnsignedByte() != 'I' || input.readUnsignedByte() != 'R'
				|| input.readUnsignedByte() != 'P' || input.readUnsignedByte() != 'M')
			throw malformed(location, "invalid magic");
	}

	private static ResourceLocation readTexture(DataInputStream input, ResourceLocation location, PastureSceneGeometry.Prop prop) throws IOException {
		int length = readUnsignedShortLittleEndian(input);
		// The name must be 1 to MAX_RESOURCE_BYTES bytes long; readFully then throws EOFException
		// if the file ends early.
		if (length < 1 || length > MAX_RESOURCE_BYTES)
			throw malformed(location, "texture name length is out of bounds");
		byte[] bytes = new byte[length];
		input.readFully(bytes);
		String name = new String(bytes, StandardCharsets.UTF_8);
		String expected = "iceeramen:textures/pasture/" + prop.getId() + ".png";
		// Only an exact match passes, so a prop with id "coop" accepts only
		// iceeramen:textures/pasture/coop.png.
		if (!expected.equals(name))
			throw malformed(location, "texture does not match the prop id");
		return new ResourceLocation(name);
	}

	private static float finiteFloat(DataInputStream input, ResourceLocation location, String field) throws IOException {
		// The four bytes are taken as IEEE 754 bits, and NaN or either infinity is rejected.
		float value = Float.intBitsToFloat(readIntLittleEndian(input));
		if (Float.isNaN(value) || Float.isInfinite(value))
			throw malformed(location, field + " is not finite");
		return value;
	}

	private static int readIntLittleEndian(DataInputStream input) throws IOException {
		// DataInputStream reads big-endian, so the bytes are reversed: 01 00 00 00 reads as
		// 0x01000000 and becomes 1.
		return Integer.reverseBytes(input.readInt());
	}

	private static int readUnsignedShortLittleEndian(DataInputStream input) throws IOException {
		int low = input.read(), high = input.read();
		// read() returns -1 at end of stream, and OR-ing the two values is negative if either is
		// -1. For bytes 0x34 0x12 the result is 0x1234, which is 4660.
		if ((low | high) < 0)
			throw new EOFException("Unexpected end of pasture mesh.");
		return low | (high << 8);
	}

	private static IllegalArgumentException malformed(ResourceLocation location, String detail) {
		return new IllegalArgumentException("Malformed pasture mesh " + location + ": " + detail + ".");
	}

	/**
	 * Growable float list used only while loading. It starts with at least 32 slots, doubles when
	 * full, and toArray trims the result to the filled length.
	 */
	private static final class FloatBuilder {
		private float[] values;
		private int size;

		private FloatBuilder(int capacity) {
			values = new float[Math.max(32, capacity)];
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
