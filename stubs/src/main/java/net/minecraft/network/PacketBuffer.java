// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.PacketBuffer, only the members the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;

/** A netty ByteBuf (every ByteBuf call goes to the wrapped buffer) with Minecraft's extra encodings. */
public class PacketBuffer extends ByteBuf {
	private final ByteBuf buf;

	public PacketBuffer(ByteBuf buf) { this.buf = buf; }

	/**
	 * Maps the wrapped buffer back to this object, so ByteBuf calls that return their receiver
	 * give back the PacketBuffer. Minecraft's own class hands back the wrapped buffer's result
	 * unchanged.
	 */
	private ByteBuf self(ByteBuf r) { return r == buf ? this : r; }

	public int func_150792_a() {
		int value = 0, shift = 0;
		byte b;
		do {
			b = readByte();
			value |= (b & 0x7F) << shift;
			shift += 7;
			if (shift > 35) throw new RuntimeException("VarInt too big");
		} while ((b & 0x80) != 0);
		return value;
	}
	public PacketBuffer func_150787_b(int value) {
		while ((value & ~0x7F) != 0) { writeByte(value & 0x7F | 0x80); value >>>= 7; }
		writeByte(value);
		return this;
	}
	public long func_179260_f() {
		long value = 0; int shift = 0;
		byte b;
		do {
			b = readByte();
			value |= (long) (b & 0x7F) << shift;
			shift += 7;
			if (shift > 70) throw new RuntimeException("VarLong too big");
		} while ((b & 0x80) != 0);
		return value;
	}
	public PacketBuffer func_179254_b(long value) {
		while ((value & ~0x7FL) != 0L) { writeByte((int) (value & 0x7F) | 0x80); value >>>= 7; }
		writeByte((int) value);
		return this;
	}
	public PacketBuffer func_179252_a(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
	public UUID func_179253_g() { return new UUID(readLong(), readLong()); }

	public PacketBuffer func_180714_a(String s) { return func_211400_a(s, 32767); }
	public PacketBuffer func_211400_a(String s, int maxLength) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		// Throws a plain RuntimeException here, where Minecraft throws netty's EncoderException.
		if (bytes.length > maxLength) throw new RuntimeException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength + ")");
		func_150787_b(bytes.length);
		writeBytes(bytes);
		return this;
	}
	public String func_150789_c(int maxLength) {
		int n = func_150792_a();
		// These checks throw a plain RuntimeException where Minecraft throws netty's
		// DecoderException, so a handler that catches DecoderException will not catch them.
		if (n > maxLength * 4) throw new RuntimeException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 4 + ")");
		if (n < 0) throw new RuntimeException("The received encoded string buffer length is less than zero! Weird string!");
		String s = toString(readerIndex(), n, StandardCharsets.UTF_8);
		readerIndex(readerIndex() + n);
		if (s.length() > maxLength) throw new RuntimeException("The received string length is longer than maximum allowed (" + n + " > " + maxLength + ")");
		return s;
	}

	/** Writes the compound (or a single 0 byte for null). */
	public PacketBuffer func_150786_a(@Nullable CompoundNBT tag) {
		if (tag == null) { writeByte(0); return this; }
		// An IOException is wrapped in a plain RuntimeException here, whereas Minecraft wraps it
		// in netty's EncoderException.
		try { CompressedStreamTools.func_74800_a(tag, new ByteBufOutputStream(this)); } catch (IOException e) { throw new RuntimeException(e); }
		return this;
	}
	@Nullable public CompoundNBT func_150793_b() {
		int start = readerIndex();
		if (readByte() == 0) return null;
		readerIndex(start);
		try { return CompressedStreamTools.func_152456_a(new ByteBufInputStream(this), new NBTSizeTracker(2097152L)); } catch (IOException e) { throw new RuntimeException(e); }
	}
	/**
	 * After the flag, this writes the whole saved stack compound. Minecraft instead writes a
	 * VarInt item id, a count byte and then only the item's share tag, so these bytes do not match
	 * the game's format.
	 */
	public PacketBuffer func_150788_a(ItemStack stack) {
		if (stack.func_190926_b()) { writeBoolean(false); return this; }
		writeBoolean(true);
		return func_150786_a(stack.func_77955_b(new CompoundNBT()));
	}
	/**
	 * Reads back the saved compound written by the method above, not Minecraft's layout of id,
	 * count and share tag.
	 */
	public ItemStack func_150791_c() {
		if (!readBoolean()) return ItemStack.field_190927_a;
		CompoundNBT tag = func_150793_b();
		return tag == null ? ItemStack.field_190927_a : ItemStack.func_199557_a(tag);
	}

	@Override public boolean equals(Object p0) { return buf.equals(p0); }
	@Override public boolean getBoolean(int p0) { return buf.getBoolean(p0); }
	@Override public boolean hasArray() { return buf.hasArray(); }
	@Override public boolean hasMemoryAddress() { return buf.hasMemoryAddress(); }
	@Override public boolean isDirect() { return buf.isDirect(); }
	@Override public boolean isReadOnly() { return buf.isReadOnly(); }
	@Override public boolean isReadable() { return buf.isReadable(); }
	@Override public boolean isReadable(int p0) { return buf.isReadable(p0); }
	@Override public boolean isWritable() { return buf.isWritable(); }
	@Override public boolean isWritable(int p0) { return buf.isWritable(p0); }
	@Override public boolean readBoolean() { return buf.readBoolean(); }
	@Override public boolean release() { return buf.release(); }
	@Override public boolean release(int p0) { return buf.release(p0); }
	@Override public byte getByte(int p0) { return buf.getByte(p0); }
	@Override public byte readByte() { return buf.readByte(); }
	@Override public byte[] array() { return buf.array(); }
	@Override public char getChar(int p0) { return buf.getChar(p0); }
	@Override public char readChar() { return buf.readChar(); }
	@Override public double getDouble(int p0) { return buf.getDouble(p0); }
	@Override public double readDouble() { return buf.readDouble(); }
	@Override public float getFloat(int p0) { return buf.getFloat(p0); }
	@Override public float readFloat() { return buf.readFloat(); }
	@Override public int arrayOffset() { return buf.arrayOffset(); }
	@Override public int bytesBefore(byte p0) { return buf.bytesBefore(p0); }
	@Override public int bytesBefore(int p0, byte p1) { return buf.bytesBefore(p0, p1); }
	@Override public int bytesBefore(int p0, int p1, byte p2) { return buf.bytesBefore(p0, p1, p2); }
	@Override public int capacity() { return buf.capacity(); }
	@Override public int compareTo(ByteBuf p0) { return buf.compareTo(p0); }
	@Override public int ensureWritable(int p0, boolean p1) { return buf.ensureWritable(p0, p1); }
	@Override public int forEachByte(int p0, int p1, io.netty.util.ByteProcessor p2) { return buf.forEachByte(p0, p1, p2); }
	@Override public int forEachByte(io.netty.util.ByteProcessor p0) { return buf.forEachByte(p0); }
	@Override public int forEachByteDesc(int p0, int p1, io.netty.util.ByteProcessor p2) { return buf.forEachByteDesc(p0, p1, p2); }
	@Override public int forEachByteDesc(io.netty.util.ByteProcessor p0) { return buf.forEachByteDesc(p0); }
	@Override public int getBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException { return buf.getBytes(p0, p1, p2, p3); }
	@Override public int getBytes(int p0, java.nio.channels.GatheringByteChannel p1, int p2) throws java.io.IOException { return buf.getBytes(p0, p1, p2); }
	@Override public int getInt(int p0) { return buf.getInt(p0); }
	@Override public int getIntLE(int p0) { return buf.getIntLE(p0); }
	@Override public int getMedium(int p0) { return buf.getMedium(p0); }
	@Override public int getMediumLE(int p0) { return buf.getMediumLE(p0); }
	@Override public int getUnsignedMedium(int p0) { return buf.getUnsignedMedium(p0); }
	@Override public int getUnsignedMediumLE(int p0) { return buf.getUnsignedMediumLE(p0); }
	@Override public int getUnsignedShort(int p0) { return buf.getUnsignedShort(p0); }
	@Override public int getUnsignedShortLE(int p0) { return buf.getUnsignedShortLE(p0); }
	@Override public int hashCode() { return buf.hashCode(); }
	@Override public int indexOf(int p0, int p1, byte p2) { return buf.indexOf(p0, p1, p2); }
	@Override public int maxCapacity() { return buf.maxCapacity(); }
	@Override public int maxWritableBytes() { return buf.maxWritableBytes(); }
	@Override public int nioBufferCount() { return buf.nioBufferCount(); }
	@Override public int readBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException { return buf.readBytes(p0, p1, p2); }
	@Override public int readBytes(java.nio.channels.GatheringByteChannel p0, int p1) throws java.io.IOException { return buf.readBytes(p0, p1); }
	@Override public int readInt() { return buf.readInt(); }
	@Override public int readIntLE() { return buf.readIntLE(); }
	@Override public int readMedium() { return buf.readMedium(); }
	@Override public int readMediumLE() { return buf.readMediumLE(); }
	@Override public int readUnsignedMedium() { return buf.readUnsignedMedium(); }
	@Override public int readUnsignedMediumLE() { return buf.readUnsignedMediumLE(); }
	@Override public int readUnsignedShort() { return buf.readUnsignedShort(); }
	@Override public int readUnsignedShortLE() { return buf.readUnsignedShortLE(); }
	@Override public int readableBytes() { return buf.readableBytes(); }
	@Override public int readerIndex() { return buf.readerIndex(); }
	@Override public int refCnt() { return buf.refCnt(); }
	@Override public int setBytes(int p0, java.io.InputStream p1, int p2) throws java.io.IOException { return buf.setBytes(p0, p1, p2); }
	@Override public int setBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException { return buf.setBytes(p0, p1, p2, p3); }
	@Override public int setBytes(int p0, java.nio.channels.ScatteringByteChannel p1, int p2) throws java.io.IOException { return buf.setBytes(p0, p1, p2); }
	@Override public int setCharSequence(int p0, CharSequence p1, java.nio.charset.Charset p2) { return buf.setCharSequence(p0, p1, p2); }
	@Override public int writableBytes() { return buf.writableBytes(); }
	@Override public int writeBytes(java.io.InputStream p0, int p1) throws java.io.IOException { return buf.writeBytes(p0, p1); }
	@Override public int writeBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException { return buf.writeBytes(p0, p1, p2); }
	@Override public int writeBytes(java.nio.channels.ScatteringByteChannel p0, int p1) throws java.io.IOException { return buf.writeBytes(p0, p1); }
	@Override public int writeCharSequence(CharSequence p0, java.nio.charset.Charset p1) { return buf.writeCharSequence(p0, p1); }
	@Override public int writerIndex() { return buf.writerIndex(); }
	@Override public ByteBuf asReadOnly() { return self(buf.asReadOnly()); }
	@Override public ByteBuf capacity(int p0) { return self(buf.capacity(p0)); }
	@Override public ByteBuf clear() { return self(buf.clear()); }
	@Override public ByteBuf copy() { return self(buf.copy()); }
	@Override public ByteBuf copy(int p0, int p1) { return self(buf.copy(p0, p1)); }
	@Override public ByteBuf discardReadBytes() { return self(buf.discardReadBytes()); }
	@Override public ByteBuf discardSomeReadBytes() { return self(buf.discardSomeReadBytes()); }
	@Override public ByteBuf duplicate() { return self(buf.duplicate()); }
	@Override public ByteBuf ensureWritable(int p0) { return self(buf.ensureWritable(p0)); }
	@Override public ByteBuf getBytes(int p0, byte[] p1) { return self(buf.getBytes(p0, p1)); }
	@Override public ByteBuf getBytes(int p0, byte[] p1, int p2, int p3) { return self(buf.getBytes(p0, p1, p2, p3)); }
	@Override public ByteBuf getBytes(int p0, ByteBuf p1) { return self(buf.getBytes(p0, p1)); }
	@Override public ByteBuf getBytes(int p0, ByteBuf p1, int p2) { return self(buf.getBytes(p0, p1, p2)); }
	@Override public ByteBuf getBytes(int p0, ByteBuf p1, int p2, int p3) { return self(buf.getBytes(p0, p1, p2, p3)); }
	@Override public ByteBuf getBytes(int p0, java.io.OutputStream p1, int p2) throws java.io.IOException { return self(buf.getBytes(p0, p1, p2)); }
	@Override public ByteBuf getBytes(int p0, java.nio.ByteBuffer p1) { return self(buf.getBytes(p0, p1)); }
	@Override public ByteBuf markReaderIndex() { return self(buf.markReaderIndex()); }
	@Override public ByteBuf markWriterIndex() { return self(buf.markWriterIndex()); }
	@Override public ByteBuf order(java.nio.ByteOrder p0) { return self(buf.order(p0)); }
	@Override public ByteBuf readBytes(byte[] p0) { return self(buf.readBytes(p0)); }
	@Override public ByteBuf readBytes(byte[] p0, int p1, int p2) { return self(buf.readBytes(p0, p1, p2)); }
	@Override public ByteBuf readBytes(int p0) { return self(buf.readBytes(p0)); }
	@Override public ByteBuf readBytes(ByteBuf p0) { return self(buf.readBytes(p0)); }
	@Override public ByteBuf readBytes(ByteBuf p0, int p1) { return self(buf.readBytes(p0, p1)); }
	@Override public ByteBuf readBytes(ByteBuf p0, int p1, int p2) { return self(buf.readBytes(p0, p1, p2)); }
	@Override public ByteBuf readBytes(java.io.OutputStream p0, int p1) throws java.io.IOException { return self(buf.readBytes(p0, p1)); }
	@Override public ByteBuf readBytes(java.nio.ByteBuffer p0) { return self(buf.readBytes(p0)); }
	@Override public ByteBuf readRetainedSlice(int p0) { return self(buf.readRetainedSlice(p0)); }
	@Override public ByteBuf readSlice(int p0) { return self(buf.readSlice(p0)); }
	@Override public ByteBuf readerIndex(int p0) { return self(buf.readerIndex(p0)); }
	@Override public ByteBuf resetReaderIndex() { return self(buf.resetReaderIndex()); }
	@Override public ByteBuf resetWriterIndex() { return self(buf.resetWriterIndex()); }
	@Override public ByteBuf retain() { return self(buf.retain()); }
	@Override public ByteBuf retain(int p0) { return self(buf.retain(p0)); }
	@Override public ByteBuf retainedDuplicate() { return self(buf.retainedDuplicate()); }
	@Override public ByteBuf retainedSlice() { return self(buf.retainedSlice()); }
	@Override public ByteBuf retainedSlice(int p0, int p1) { return self(buf.retainedSlice(p0, p1)); }
	@Override public ByteBuf setBoolean(int p0, boolean p1) { return self(buf.setBoolean(p0, p1)); }
	@Override public ByteBuf setByte(int p0, int p1) { return self(buf.setByte(p0, p1)); }
	@Override public ByteBuf setBytes(int p0, byte[] p1) { return self(buf.setBytes(p0, p1)); }
	@Override public ByteBuf setBytes(int p0, byte[] p1, int p2, int p3) { return self(buf.setBytes(p0, p1, p2, p3)); }
	@Override public ByteBuf setBytes(int p0, ByteBuf p1) { return self(buf.setBytes(p0, p1)); }
	@Override public ByteBuf setBytes(int p0, ByteBuf p1, int p2) { return self(buf.setBytes(p0, p1, p2)); }
	@Override public ByteBuf setBytes(int p0, ByteBuf p1, int p2, int p3) { return self(buf.setBytes(p0, p1, p2, p3)); }
	@Override public ByteBuf setBytes(int p0, java.nio.ByteBuffer p1) { return self(buf.setBytes(p0, p1)); }
	@Override public ByteBuf setChar(int p0, int p1) { return self(buf.setChar(p0, p1)); }
	@Override public ByteBuf setDouble(int p0, double p1) { return self(buf.setDouble(p0, p1)); }
	@Override public ByteBuf setFloat(int p0, float p1) { return self(buf.setFloat(p0, p1)); }
	@Override public ByteBuf setIndex(int p0, int p1) { return self(buf.setIndex(p0, p1)); }
	@Override public ByteBuf setInt(int p0, int p1) { return self(buf.setInt(p0, p1)); }
	@Override public ByteBuf setIntLE(int p0, int p1) { return self(buf.setIntLE(p0, p1)); }
	@Override public ByteBuf setLong(int p0, long p1) { return self(buf.setLong(p0, p1)); }
	@Override public ByteBuf setLongLE(int p0, long p1) { return self(buf.setLongLE(p0, p1)); }
	@Override public ByteBuf setMedium(int p0, int p1) { return self(buf.setMedium(p0, p1)); }
	@Override public ByteBuf setMediumLE(int p0, int p1) { return self(buf.setMediumLE(p0, p1)); }
	@Override public ByteBuf setShort(int p0, int p1) { return self(buf.setShort(p0, p1)); }
	@Override public ByteBuf setShortLE(int p0, int p1) { return self(buf.setShortLE(p0, p1)); }
	@Override public ByteBuf setZero(int p0, int p1) { return self(buf.setZero(p0, p1)); }
	@Override public ByteBuf skipBytes(int p0) { return self(buf.skipBytes(p0)); }
	@Override public ByteBuf slice() { return self(buf.slice()); }
	@Override public ByteBuf slice(int p0, int p1) { return self(buf.slice(p0, p1)); }
	@Override public ByteBuf touch() { return self(buf.touch()); }
	@Override public ByteBuf touch(Object p0) { return self(buf.touch(p0)); }
	@Override public ByteBuf unwrap() { return self(buf.unwrap()); }
	@Override public ByteBuf writeBoolean(boolean p0) { return self(buf.writeBoolean(p0)); }
	@Override public ByteBuf writeByte(int p0) { return self(buf.writeByte(p0)); }
	@Override public ByteBuf writeBytes(byte[] p0) { return self(buf.writeBytes(p0)); }
	@Override public ByteBuf writeBytes(byte[] p0, int p1, int p2) { return self(buf.writeBytes(p0, p1, p2)); }
	@Override public ByteBuf writeBytes(ByteBuf p0) { return self(buf.writeBytes(p0)); }
	@Override public ByteBuf writeBytes(ByteBuf p0, int p1) { return self(buf.writeBytes(p0, p1)); }
	@Override public ByteBuf writeBytes(ByteBuf p0, int p1, int p2) { return self(buf.writeBytes(p0, p1, p2)); }
	@Override public ByteBuf writeBytes(java.nio.ByteBuffer p0) { return self(buf.writeBytes(p0)); }
	@Override public ByteBuf writeChar(int p0) { return self(buf.writeChar(p0)); }
	@Override public ByteBuf writeDouble(double p0) { return self(buf.writeDouble(p0)); }
	@Override public ByteBuf writeFloat(float p0) { return self(buf.writeFloat(p0)); }
	@Override public ByteBuf writeInt(int p0) { return self(buf.writeInt(p0)); }
	@Override public ByteBuf writeIntLE(int p0) { return self(buf.writeIntLE(p0)); }
	@Override public ByteBuf writeLong(long p0) { return self(buf.writeLong(p0)); }
	@Override public ByteBuf writeLongLE(long p0) { return self(buf.writeLongLE(p0)); }
	@Override public ByteBuf writeMedium(int p0) { return self(buf.writeMedium(p0)); }
	@Override public ByteBuf writeMediumLE(int p0) { return self(buf.writeMediumLE(p0)); }
	@Override public ByteBuf writeShort(int p0) { return self(buf.writeShort(p0)); }
	@Override public ByteBuf writeShortLE(int p0) { return self(buf.writeShortLE(p0)); }
	@Override public ByteBuf writeZero(int p0) { return self(buf.writeZero(p0)); }
	@Override public ByteBuf writerIndex(int p0) { return self(buf.writerIndex(p0)); }
	@Override public ByteBufAllocator alloc() { return buf.alloc(); }
	@Override public CharSequence getCharSequence(int p0, int p1, java.nio.charset.Charset p2) { return buf.getCharSequence(p0, p1, p2); }
	@Override public CharSequence readCharSequence(int p0, java.nio.charset.Charset p1) { return buf.readCharSequence(p0, p1); }
	@Override public String toString() { return buf.toString(); }
	@Override public String toString(int p0, int p1, java.nio.charset.Charset p2) { return buf.toString(p0, p1, p2); }
	@Override public String toString(java.nio.charset.Charset p0) { return buf.toString(p0); }
	@Override public java.nio.ByteBuffer internalNioBuffer(int p0, int p1) { return buf.internalNioBuffer(p0, p1); }
	@Override public java.nio.ByteBuffer nioBuffer() { return buf.nioBuffer(); }
	@Override public java.nio.ByteBuffer nioBuffer(int p0, int p1) { return buf.nioBuffer(p0, p1); }
	@Override public java.nio.ByteBuffer[] nioBuffers() { return buf.nioBuffers(); }
	@Override public java.nio.ByteBuffer[] nioBuffers(int p0, int p1) { return buf.nioBuffers(p0, p1); }
	@Override public java.nio.ByteOrder order() { return buf.order(); }
	@Override public long getLong(int p0) { return buf.getLong(p0); }
	@Override public long getLongLE(int p0) { return buf.getLongLE(p0); }
	@Override public long getUnsignedInt(int p0) { return buf.getUnsignedInt(p0); }
	@Override public long getUnsignedIntLE(int p0) { return buf.getUnsignedIntLE(p0); }
	@Override public long memoryAddress() { return buf.memoryAddress(); }
	@Override public long readLong() { return buf.readLong(); }
	@Override public long readLongLE() { return buf.readLongLE(); }
	@Override public long readUnsignedInt() { return buf.readUnsignedInt(); }
	@Override public long readUnsignedIntLE() { return buf.readUnsignedIntLE(); }
	@Override public short getShort(int p0) { return buf.getShort(p0); }
	@Override public short getShortLE(int p0) { return buf.getShortLE(p0); }
	@Override public short getUnsignedByte(int p0) { return buf.getUnsignedByte(p0); }
	@Override public short readShort() { return buf.readShort(); }
	@Override public short readShortLE() { return buf.readShortLE(); }
	@Override public short readUnsignedByte() { return buf.readUnsignedByte(); }
}
