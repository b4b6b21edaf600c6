/*
 * Registers a server-to-client message that carries a notice title, a body and a display duration,
 * and defines how the message is written, read and received. Every path into the packet runs the
 * same checks: text must be non-blank after trimming and within its length cap, and the duration
 * must lie in a fixed tick range. Decoding builds the object through the validating constructor
 * and then rejects any leftover bytes. Encoding re-checks the stored fields before writing them in
 * title, body, duration order. Receiving only checks that the message is present and marks it
 * handled.
 */
package net.mcreator.iceeramen.systems.protection;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class NoobProtectionNoticeNetwork extends IceeramenModElements.ModElement {
    /**
     * The same caps are passed to both the string writes and the string reads, so text encoded
     * within them always decodes.
     */
    private static final int TITLE_MAX_LENGTH = 64;
    private static final int BODY_MAX_LENGTH = 192;
    /**
     * At 20 ticks per second the allowed duration runs from one to eight seconds.
     */
    private static final int MIN_DURATION_TICKS = 20;
    private static final int MAX_DURATION_TICKS = 160;

    public NoobProtectionNoticeNetwork(IceeramenModElements elements) {
        super(elements, 11000);
        elements.addNetworkMessage(ProtectionNoticeS2CPacket.class, ProtectionNoticeS2CPacket::encode, ProtectionNoticeS2CPacket::decode, ProtectionNoticeS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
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
            // Reads must follow the encode order of title, body, then duration; the decoded
            // strings go through the same trimming and checks, so blank text arriving from the
            // wire throws here.
            this(buffer.func_150789_c(TITLE_MAX_LENGTH), buffer.func_150789_c(BODY_MAX_LENGTH), buffer.func_150792_a());
            // Runs only after all three fields were read, so any bytes after the duration fail the
            // whole packet.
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

        private static String requireNoticeText(String label, String value, int maxLength) {
            // Example: "  Notice  " is stored as "Notice", while null or "   " throws; the length
            // cap applies to the trimmed text.
            if (value == null || value.trim().isEmpty()) {
                throw new IllegalArgumentException(label + " is required.");
            }
            String trimmed = value.trim();
            if (trimmed.length() > maxLength) {
                throw new IllegalArgumentException(label + " exceeds " + maxLength + " characters.");
            }
            return trimmed;
        }

        private static int requireDuration(int durationTicks) {
            if (durationTicks < MIN_DURATION_TICKS || durationTicks > MAX_DURATION_TICKS) {
                throw new IllegalArgumentException("Retired protection notice duration must be " + MIN_DURATION_TICKS + "-" + MAX_DURATION_TICKS + " ticks: " + durationTicks + ".");
            }
            return durationTicks;
        }
    }
}
