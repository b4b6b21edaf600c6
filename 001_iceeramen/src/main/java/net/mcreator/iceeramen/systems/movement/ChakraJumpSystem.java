/*
 * Turns a client request carrying forward and strafe input into a burst of motion for a server
 * player, paid for in chakra and limited by a per-player cooldown. The nested packet decodes and
 * validates the two floats, then queues perform through enqueueWork for the sending player.
 * perform checks eligibility, then the cooldown expiry kept in persistent data, then spends
 * chakra. Only after all three pass does it build the velocity from input direction, current
 * motion and the y of the look vector, and write the next cooldown expiry.
 */
package net.mcreator.iceeramen.systems.movement;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.GameType;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class ChakraJumpSystem extends IceeramenModElements.ModElement {
    public static final double CHAKRA_COST = 15.0D;
    /**
     * Measured in ticks; secondsRemaining divides by 20, so a fresh cooldown reads as 3s.
     */
    public static final int COOLDOWN_TICKS = 60;
    private static final double HORIZONTAL_PUSH = 1.0D;
    /**
     * Scaled by lateralIntensity, so a pure strafe pushes 1.30 and an even forward-plus-strafe mix
     * pushes 1.15.
     */
    private static final double STRAFE_PUSH_BONUS = 0.30D;
    private static final double VERTICAL_LIFT = 0.62D;
    private static final double LOOK_UP_VERTICAL_BONUS = 0.34D;
    /**
     * Upper bound on the final horizontal speed, applied after current motion has been blended in.
     */
    private static final double HORIZONTAL_CLAMP = 1.42D;
    /**
     * Clamped input magnitudes below this count as zero.
     */
    private static final double INPUT_DEADZONE = 0.05D;
    private static final String COOLDOWN_UNTIL_KEY = "iceeramen_chakra_jump_cooldown_until";
    private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.input.ChakraJumpClientHandler";
    private static final int TAG_ANY_NUMERIC = 99;

    public ChakraJumpSystem(IceeramenModElements elements) {
        super(elements, 2297);
        // Registers encode, decode and handle for the request packet so that requests can reach
        // perform.
        this.elements.addNetworkMessage(ChakraJumpRequestC2SPacket.class, ChakraJumpRequestC2SPacket::encode,
                ChakraJumpRequestC2SPacket::decode, ChakraJumpRequestC2SPacket::handle);
    }

    @Override
    public void initElements() {
        // The client handler is passed to ClientOnlyExecutor by class name, so this class imports
        // no client type.
        ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
    }

    public static boolean perform(ServerPlayerEntity player, float forwardInput, float strafeInput) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        // The cooldown is checked before chakra is spent, so a request during cooldown costs
        // nothing.
        if (!canAttempt(player)) {
            return false;
        }

        ServerWorld world = (ServerWorld) player.field_70170_p;
        long now = world.func_82737_E();
        // readCooldownUntil can return an expiry that has already been reached; the strict
        // comparison treats that as ready.
        long cooldownUntil = readCooldownUntil(player.getPersistentData(), now);
        if (cooldownUntil > now) {
            sendStatus(player, "Chakra Jump ready in " + secondsRemaining(cooldownUntil - now) + "s.");
            return false;
        }
        // The steps after a successful spend have no early return, so paid chakra is never lost to
        // a refused jump.
        if (!spendChakra(player)) {
            sendStatus(player, "Not enough chakra to Chakra Jump.");
            return false;
        }

        Vector3d direction = movementDirection(player, forwardInput, strafeInput);
        Vector3d current = player.func_213322_ci();
        double push = HORIZONTAL_PUSH + lateralIntensity(forwardInput, strafeInput) * STRAFE_PUSH_BONUS;
        // Keeps 35% of current horizontal motion and adds the direction scaled by push. For
        // example, current x 0.5 in the same direction as a push of 1.3 gives 0.175 + 1.3 = 1.475,
        // which the clamp below scales by 1.42 / 1.475 down to 1.42.
        Vector3d horizontal = new Vector3d(current.field_72450_a * 0.35D + direction.field_72450_a * push,
                0.0D, current.field_72449_c * 0.35D + direction.field_72449_c * push);
        double horizontalLength = Math.sqrt(horizontal.field_72450_a * horizontal.field_72450_a
                + horizontal.field_72449_c * horizontal.field_72449_c);
        if (horizontalLength > HORIZONTAL_CLAMP) {
            horizontal = horizontal.func_186678_a(HORIZONTAL_CLAMP / horizontalLength);
        }

        // Only upward look adds lift; looking down contributes nothing.
        double lookUp = Math.max(0.0D, player.func_70040_Z().field_72448_b);
        // Looking straight up (look y 1) with no vertical motion gives 0.62 + 0.34 = 0.96; upward
        // motion adds 22% of itself, and falling adds nothing.
        double y = VERTICAL_LIFT + lookUp * LOOK_UP_VERTICAL_BONUS + Math.max(0.0D, current.field_72448_b) * 0.22D;
        player.func_213293_j(horizontal.field_72450_a, y, horizontal.field_72449_c);
        player.field_70133_I = true;
        player.field_70143_R = 0.0F;
        // The expiry is an absolute world tick, 60 ticks after this one, so it survives between
        // calls without any per-tick countdown.
        player.getPersistentData().func_74772_a(COOLDOWN_UNTIL_KEY, now + COOLDOWN_TICKS);
        ShinobiTutorialSystem.onChakraJumpPerformed(player);
        return true;
    }

    private static boolean canAttempt(ServerPlayerEntity player) {
        // Rejects missing or excluded players, rooted or silenced players, and any game mode other
        // than SURVIVAL or ADVENTURE; the final chain then requires every listed func_ and field
        // check to be false.
        if (player == null || !player.func_70089_S() || player.func_175149_v() || player.func_184812_l_()) {
            return false;
        }
        if (CombatControlStatusSystem.isMovementRooted(player) || CombatControlStatusSystem.isJutsuSilenced(player)) {
            return false;
        }
        GameType gameType = player.field_71134_c.func_73081_b();
        if (gameType != GameType.SURVIVAL && gameType != GameType.ADVENTURE) {
            return false;
        }
        return !player.func_233570_aj_() && !player.func_184218_aH() && !player.func_184613_cA()
            && !player.field_71075_bZ.field_75100_b && !player.func_70090_H()
            && !player.func_208600_a(FluidTags.field_206959_a) && !player.func_180799_ab()
            && !player.func_70617_f_();
    }

    private static Vector3d movementDirection(ServerPlayerEntity player, float forwardInput, float strafeInput) {
        // Inputs are clamped to [-1, 1] before the deadzone is applied, so oversized client values
        // act as full input.
        float forward = MathHelper.func_76131_a(forwardInput, -1.0F, 1.0F);
        float strafe = MathHelper.func_76131_a(strafeInput, -1.0F, 1.0F);
        if (Math.abs(forward) < INPUT_DEADZONE) {
            forward = 0.0F;
        }
        if (Math.abs(strafe) < INPUT_DEADZONE) {
            strafe = 0.0F;
        }
        // With no usable input the jump follows the player's look, flattened to the horizontal
        // plane.
        if (forward == 0.0F && strafe == 0.0F) {
            return flattenedLook(player);
        }

        // Yaw is converted to radians. Forward is (-sin, cos) and the vector named right is (cos,
        // sin), so at yaw 0 forward is (0, 1) and right is (1, 0).
        float yaw = player.field_70177_z * ((float) Math.PI / 180.0F);
        double forwardX = -MathHelper.func_76126_a(yaw);
        double forwardZ = MathHelper.func_76134_b(yaw);
        double rightX = MathHelper.func_76134_b(yaw);
        double rightZ = MathHelper.func_76126_a(yaw);
        double x = forwardX * forward + rightX * strafe;
        double z = forwardZ * forward + rightZ * strafe;
        double length = Math.sqrt(x * x + z * z);
        if (length < INPUT_DEADZONE) {
            return flattenedLook(player);
        }
        // Normalized so that diagonal input is no stronger than straight input: forward 1 and
        // strafe 1 at yaw 0 give (0.707, 0, 0.707).
        return new Vector3d(x / length, 0.0D, z / length);
    }

    private static double lateralIntensity(float forwardInput, float strafeInput) {
        // Returns strafe's share of the total input, from 0 to 1: forward 0.5 and strafe 0.5 give
        // 0.5, and strafe inside the deadzone gives 0 whatever forward is.
        double forward = Math.abs(MathHelper.func_76131_a(forwardInput, -1.0F, 1.0F));
        double strafe = Math.abs(MathHelper.func_76131_a(strafeInput, -1.0F, 1.0F));
        if (strafe < INPUT_DEADZONE) {
            return 0.0D;
        }
        double total = forward + strafe;
        return total <= INPUT_DEADZONE ? 0.0D : MathHelper.func_151237_a(strafe / total, 0.0D, 1.0D);
    }

    private static boolean spendChakra(ServerPlayerEntity player) {
        return JutsuCombatService.spendMoveChakra(player, CHAKRA_COST, "Chakra Jump");
    }

    private static long readCooldownUntil(CompoundNBT data, long now) {
        // A missing key reads as 0, meaning there is no cooldown to wait for.
        if (!data.func_74764_b(COOLDOWN_UNTIL_KEY)) {
            return 0L;
        }
        // A value stored under a non-numeric tag type throws instead of being read as 0.
        if (!data.func_150297_b(COOLDOWN_UNTIL_KEY, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException("Chakra Jump cooldown expiry must be numeric.");
        }
        double value = data.func_74769_h(COOLDOWN_UNTIL_KEY);
        // Reading the value as a double first lets fractional, negative, non-finite and
        // out-of-range values be rejected before the long read.
        if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0D || value > Long.MAX_VALUE) {
            throw new IllegalStateException("Chakra Jump cooldown expiry must be a non-negative whole tick in long range: " + value + ".");
        }
        long cooldownUntil = data.func_74763_f(COOLDOWN_UNTIL_KEY);
        // Expired entries are removed from persistent data but still returned; perform treats any
        // value not above now as ready.
        if (cooldownUntil <= now) {
            data.func_82580_o(COOLDOWN_UNTIL_KEY);
        }
        return cooldownUntil;
    }

    private static Vector3d flattenedLook(ServerPlayerEntity player) {
        Vector3d look = player.func_70040_Z();
        double x = look.field_72450_a;
        double z = look.field_72449_c;
        double length = Math.sqrt(x * x + z * z);
        // When the player looks nearly straight up or down, the horizontal part of the look vector
        // is too short to normalize, so the forward vector built from yaw is used instead.
        if (length < 0.01D) {
            float yaw = player.field_70177_z * ((float) Math.PI / 180.0F);
            x = -MathHelper.func_76126_a(yaw);
            z = MathHelper.func_76134_b(yaw);
            length = Math.sqrt(x * x + z * z);
        }
        // The 0.01 floor keeps both divisions finite.
        return new Vector3d(x / Math.max(0.01D, length), 0.0D, z / Math.max(0.01D, length));
    }

    private static int secondsRemaining(long ticks) {
        // Rounds up to whole seconds of 20 ticks each and never shows less than 1: 21 ticks give
        // 2s, and 1 tick gives 1s.
        return Math.max(1, (int) Math.ceil(Math.max(0L, ticks) / 20.0D));
    }

    private static void sendStatus(ServerPlayerEntity player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.func_146105_b(new StringTextComponent(message), true);
        }
    }

    /**
     * On the wire the packet is two floats, forward then strafe, with nothing after them.
     */
    public static class ChakraJumpRequestC2SPacket {
        private final float forward;
        private final float strafe;

        public ChakraJumpRequestC2SPacket(float forward, float strafe) {
            this.forward = requireFiniteInput("forward", forward);
            this.strafe = requireFiniteInput("strafe", strafe);
        }

        public ChakraJumpRequestC2SPacket(PacketBuffer buffer) {
            // Reads in the same order that encode writes; the main constructor then rejects values
            // that are not finite.
            this(buffer.readFloat(), buffer.readFloat());
        }

        public static void encode(ChakraJumpRequestC2SPacket message, PacketBuffer buffer) {
            if (message == null) {
                throw new IllegalArgumentException("Chakra Jump request packet requires a payload.");
            }
            buffer.writeFloat(message.forward);
            buffer.writeFloat(message.strafe);
        }

        public static ChakraJumpRequestC2SPacket decode(PacketBuffer buffer) {
            ChakraJumpRequestC2SPacket packet = new ChakraJumpRequestC2SPacket(buffer);
            // Any byte left after the two floats fails decoding instead of being ignored.
            requireNoTrailingBytes(buffer, "Chakra Jump request packet");
            return packet;
        }

        public static void handle(ChakraJumpRequestC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            if (message == null) {
                throw new IllegalArgumentException("Chakra Jump request packet requires a payload.");
            }
            // The sender is looked up inside the queued work, so a missing sender throws when that
            // work runs; perform's result is discarded.
            context.enqueueWork(() -> ChakraJumpSystem.perform(requireSender(context), message.forward, message.strafe));
            context.setPacketHandled(true);
        }

        private static ServerPlayerEntity requireSender(NetworkEvent.Context context) {
            if (context == null || context.getSender() == null) {
                throw new IllegalStateException("Chakra Jump request packet requires a server player sender.");
            }
            return context.getSender();
        }

        private static float requireFiniteInput(String label, float value) {
            // Both decoding and direct construction pass through here, so a packet never holds NaN
            // or infinite input.
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                throw new IllegalArgumentException("Chakra Jump " + label + " input must be finite: " + value);
            }
            return value;
        }

        private static void requireNoTrailingBytes(PacketBuffer buffer, String packetName) {
            int trailingBytes = buffer.readableBytes();
            if (trailingBytes != 0) {
                throw new IllegalStateException(packetName + " contains " + trailingBytes + " unexpected trailing byte(s).");
            }
        }
    }
}
