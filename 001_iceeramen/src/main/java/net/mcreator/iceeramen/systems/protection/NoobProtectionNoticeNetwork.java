/*
 * Defines a server-to-client notice message that carries a title, a body and a display duration,
 * and registers it with the mod's network channel when the element is built. The normal
 * constructor and encode run the same text and duration checks, so a notice outside the limits
 * fails on the sending side before any bytes are written. Decoding reads the three fields in the
 * order encode writes them and reruns those checks through the normal constructor. It then
 * requires that no bytes remain. The handler checks that the message is present and marks it
 * handled.
 */
package net.mcreator.iceeramen.systems.protection;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class NoobProtectionNoticeNetwork extends IceeramenModElements.ModElement {
	/**
	 * Length caps apply to the trimmed text, and the same numbers bound the string reads and
	 * writes on the wire.
	 */
	private static final int TITLE_MAX_LENGTH = 64;
	private static final int BODY_MAX_LENGTH = 192;
	private static final int MIN_DURATION_TICKS = 20;
	/**
	 * Durations from 20 to 160 ticks are allowed, both ends included.
	 */
	private static final int MAX_DURATION_TICKS = 20 * 8;

	public NoobProtectionNoticeNetwork(IceeramenModElements instance) {
		super(instance, 11000);

		// Encode and decode must read and write the same fields in the same order, or the
		// receiving side fails with missing or trailing bytes.
		instance.addNetworkMessage(ProtectionNoticeS2CPacket.class, ProtectionNoticeS2CPacket::encode, ProtectionNoticeS2CPacket::decode,
				ProtectionNoticeS2CPacket::handle);
	}

	public static class ProtectionNoticeS2CPacket {
		private final String title;
		private final String body;
		private final int durationTicks;

		public ProtectionNoticeS2CPacket(String title, String body, int durationTicks) {
			this.title = requireNoticeText("Retired protection notice title", title, TITLE_MAX_LENGTH);
			this.body = requireNoticeText("Retired protection notice body", body, BODY_MAX_LENGTH);
			this.durationTicks = requireDuration(durationTicks);
		}

		public ProtectionNoticeS2CPacket(PacketBuffer buffer) {
			// Chaining into the validating constructor means decoded text is also trimmed and
			// rechecked, so a blank or oversized string from the wire is rejected the same way as
			// a local one.
			this(buffer.func_150789_c(TITLE_MAX_LENGTH), buffer.func_150789_c(BODY_MAX_LENGTH), buffer.func_150792_a());
			// This runs only after all three reads succeed, so any extra bytes after the duration
			// make decoding fail.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Retired protection notice packet");
		}

		public static void encode(ProtectionNoticeS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Retired protection notice packet");
			buffer.func_211400_a(requireNoticeText("Retired protection notice title", message.title, TITLE_MAX_LENGTH), TITLE_MAX_LENGTH);
			buffer.func_211400_a(requireNoticeText("Retired protection notice body", message.body, BODY_MAX_LENGTH), BODY_MAX_LENGTH);
			buffer.func_150787_b(requireDuration(message.durationTicks));
		}

		public static ProtectionNoticeS2CPacket decode(PacketBuffer buffer) {
			return new ProtectionNoticeS2CPacket(buffer);
		}

		public static void handle(ProtectionNoticeS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Retired protection notice packet");
			NetworkEvent.Context context = contextSupplier.get();
			context.setPacketHandled(true);
		}

		/**
		 * Trimming happens before both the empty test and the length test, so "  Hi  " is stored
		 * as "Hi" and a value made only of whitespace counts as missing.
		 */
		private static String requireNoticeText(String label, String value, int maxLength) {
			if (value == null || value.trim().isEmpty())
				throw new IllegalArgumentException(label + " is required.");
			String trimmed = value.trim();
			if (trimmed.length() > maxLength)
				throw new IllegalArgumentException(label + " exceeds " + maxLength + " characters.");
			return trimmed;
		}

		private static int requireDuration(int durationTicks) {
			// Example: 20 and 160 pass, while 19 or 161 throw with the offending value in the
			// message.
			if (durationTicks < MIN_DURATION_TICKS || durationTicks > MAX_DURATION_TICKS) {
				throw new IllegalArgumentException("Retired protection notice duration must be " + MIN_DURATION_TICKS + "-" + MAX_DURATION_TICKS
						+ " ticks: " + durationTicks + ".");
			}
			return durationTicks;
		}
	}
}
