// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.BufferBuilder, only the members the mod calls.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.mojang.blaze3d.vertex.DefaultColorVertexBuilder;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import com.mojang.blaze3d.vertex.IVertexConsumer;
import com.mojang.datafixers.util.Pair;

import net.minecraft.client.renderer.vertex.VertexFormat;

/** Collects vertices as raw bytes between begin and finish; nothing is drawn. */
public class BufferBuilder extends DefaultColorVertexBuilder implements IVertexConsumer {
	private ByteBuffer field_179001_a;
	private int field_227824_l_;
	private int field_181678_g;
	private VertexFormat field_179011_q;
	private boolean field_179010_r;
	private int vertexCount;
	private int mode;
	private ByteBuffer finished = ByteBuffer.allocate(0);

	public BufferBuilder(int capacity) { field_179001_a = ByteBuffer.allocateDirect(Math.max(capacity, 0)).order(ByteOrder.nativeOrder()); }

	/** Begins a batch of the given GL mode and format. */
	public void func_181668_a(int mode, VertexFormat format) {
		if (field_179010_r) throw new IllegalStateException("Already building!");
		field_179010_r = true; this.mode = mode; field_179011_q = format; field_227824_l_ = 0; vertexCount = 0;
		field_179001_a.clear();
	}
	/** Finishes the batch. */
	public void func_178977_d() {
		if (!field_179010_r) throw new IllegalStateException("Not building!");
		field_179010_r = false;
		ByteBuffer copy = ByteBuffer.allocateDirect(field_227824_l_).order(ByteOrder.nativeOrder());
		for (int i = 0; i < field_227824_l_; i++) copy.put(field_179001_a.get(i));
		copy.flip();
		// Holds only the last finished batch, and reading it empties it. The draw state is built
		// at read time from the current format, count and mode. Minecraft queues each finished
		// batch's draw state so that several can be read in order.
		finished = copy;
	}
	/** Whether a batch is being built. */
	public boolean func_227834_j_() { return field_179010_r; }
	/** Drops the batch being built. */
	public void func_227833_h_() { field_179010_r = false; field_227824_l_ = 0; vertexCount = 0; }
	/** The finished batch: its draw state and its bytes. */
	public Pair<DrawState, ByteBuffer> func_227832_f_() {
		ByteBuffer out = finished;
		finished = ByteBuffer.allocate(0);
		return Pair.of(new DrawState(field_179011_q, vertexCount, mode), out);
	}
	public VertexFormat getVertexFormat() { return field_179011_q; }
	public int getVertexCount() { return vertexCount; }
	public void putBulkData(ByteBuffer data) {
		ensure(data.remaining());
		int n = data.remaining();
		for (int i = 0; i < n; i++) field_179001_a.put(field_227824_l_ + i, data.get(data.position() + i));
		field_227824_l_ += n;
		if (field_179011_q != null && field_179011_q.func_177338_f() > 0) vertexCount += n / field_179011_q.func_177338_f();
	}
	public void func_178969_c(double x, double y, double z) {}

	private void ensure(int more) {
		if (field_227824_l_ + more <= field_179001_a.capacity()) return;
		ByteBuffer bigger = ByteBuffer.allocateDirect(Math.max(field_179001_a.capacity() * 2, field_227824_l_ + more + 256)).order(ByteOrder.nativeOrder());
		for (int i = 0; i < field_227824_l_; i++) bigger.put(i, field_179001_a.get(i));
		field_179001_a = bigger;
	}
	private void putFloat(float f) { ensure(4); field_179001_a.putFloat(field_227824_l_, f); field_227824_l_ += 4; }
	private void putByte(int b) { ensure(1); field_179001_a.put(field_227824_l_, (byte) b); field_227824_l_ += 1; }
	private void putShort(int s) { ensure(2); field_179001_a.putShort(field_227824_l_, (short) s); field_227824_l_ += 2; }

	/**
	 * Writes each field straight after the last, whatever the format's elements. Minecraft writes
	 * only into the element the format expects next and checks that all elements are filled before
	 * a vertex ends.
	 */
	public IVertexBuilder func_225582_a_(double x, double y, double z) { putFloat((float) x); putFloat((float) y); putFloat((float) z); return this; }
	public IVertexBuilder func_225586_a_(int r, int g, int b, int a) {
		if (field_227854_a_) { r = field_227855_b_; g = field_227856_c_; b = field_227857_d_; a = field_227858_e_; }
		putByte(r); putByte(g); putByte(b); putByte(a); return this;
	}
	public IVertexBuilder func_225583_a_(float u, float v) { putFloat(u); putFloat(v); return this; }
	public IVertexBuilder func_225585_a_(int u, int v) { putShort(u); putShort(v); return this; }
	public IVertexBuilder func_225587_b_(int u, int v) { putShort(u); putShort(v); return this; }
	public IVertexBuilder func_225584_a_(float x, float y, float z) {
		putByte(IVertexConsumer.func_227846_a_(x)); putByte(IVertexConsumer.func_227846_a_(y)); putByte(IVertexConsumer.func_227846_a_(z));
		putByte(0); return this;
	}
	public void func_181675_d() { vertexCount++; }

	/** What a finished batch was built with. */
	public static final class DrawState {
		private final VertexFormat format;
		private final int vertexCount;
		private final int mode;

		DrawState(VertexFormat format, int vertexCount, int mode) { this.format = format; this.vertexCount = vertexCount; this.mode = mode; }
		public VertexFormat func_227838_a_() { return format; }
		public int func_227839_b_() { return vertexCount; }
		public int func_227840_c_() { return mode; }
	}
}
