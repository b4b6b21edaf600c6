/*
 * Checks for decoded packets: a missing payload or a buffer with unread bytes left raises an
 * exception naming the packet.
 */
package net.mcreator.iceeramen.util;

import net.minecraft.network.PacketBuffer;

public final class StrictPacketValidator {
	private StrictPacketValidator() {
	}

	public static <T> T requirePayload(T payload, String packetName) {
		if (payload == null) {
			throw new IllegalArgumentException(packetName + " requires a payload.");
		}
		return payload;
	}

	public static void requireNoTrailingBytes(PacketBuffer buffer, String packetName) {
		if (buffer == null) {
			throw new IllegalArgumentException(packetName + " requires a packet buffer.");
		}
		// Counts the bytes after the reader index; for example, 3 left gives "contains 3
		// unexpected trailing byte(s)".
		int trailingBytes = buffer.readableBytes();
		if (trailingBytes != 0) {
			throw new IllegalStateException(
					packetName + " contains " + trailingBytes + " unexpected trailing byte(s).");
		}
	}
}
