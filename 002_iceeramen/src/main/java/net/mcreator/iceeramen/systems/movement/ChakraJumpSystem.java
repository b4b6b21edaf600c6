/*
 * Handles a mid-air Chakra Jump that a client requests with its forward and strafe input, carried
 * in the nested packet. The server handler queues perform, which checks lockout, eligibility,
 * cooldown and chakra in that order and then replaces the player's motion. The new motion is the
 * existing horizontal momentum plus a push along the input direction, never slower than before and
 * capped by movement speed, plus a lift that rises with upward look and Jump Boost. The cooldown
 * expiry is kept as an absolute world tick in the player's persistent NBT.
 */
package net.mcreator.iceeramen.systems.movement;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.GameType;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class ChakraJumpSystem extends IceeramenModElements.ModElement {
	public static final double CHAKRA_COST = 15.0D;
	/**
	 * Ticks after a successful jump before the next is allowed; at 20 ticks per second this is 3
	 * seconds.
	 */
	public static final int COOLDOWN_TICKS = 60;

	private static final double HORIZONTAL_PUSH = 1.0D;
	private static final double STRAFE_PUSH_BONUS = 0.30D;
	private static final double VERTICAL_LIFT = 0.62D;
	private static final double LOOK_UP_VERTICAL_BONUS = 0.34D;
	private static final double JUMP_BOOST_LIFT_PER_LEVEL = 0.1D;
	/**
	 * Cap on horizontal speed before scaling by movement speed; existing momentum above it is
	 * kept, not cut.
	 */
	private static final double HORIZONTAL_CLAMP = 1.42D;
	private static final double INPUT_DEADZONE = 0.05D;
	private static final String COOLDOWN_UNTIL_KEY = "iceeramen_chakra_jump_cooldown_until";
	private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.input.ChakraJumpClientHandler";
	// NBT type id that matches any numeric tag
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Registers the client-to-server request packet with its encode, decode and handle methods.
	 */
	public ChakraJumpSystem(IceeramenModElements elements) {
		super(elements, 2297);
		elements.addNetworkMessage(ChakraJumpRequestC2SPacket.class, ChakraJumpRequestC2SPacket::encode, ChakraJumpRequestC2SPacket::decode,
				ChakraJumpRequestC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
	}

	@Override
	public void initElements() {
		// Asks ClientOnlyExecutor to run the register method of the named client handler class.
		ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
	}

	/**
	 * Returns true only when the jump was applied. The cooldown is checked before chakra is spent,
	 * so a refused jump costs nothing. The cooldown is written only after the motion is set.
	 */
	public static boolean perform(ServerPlayerEntity player, float forwardInput, float strafeInput) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld))
			return false;
		if (JutsuCombatService.hasLiveExclusiveJutsuLockout(player)) {
			JutsuLockoutSystem.sendActiveLockoutMessage(player);
			return false;
		}
		if (!canAttempt(player))
			return false;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		long nowTick = world.func_82737_E();
		long cooldownUntil = readCooldownUntil(player.getPersistentData(), nowTick);
		if (cooldownUntil > nowTick) {
			sendStatus(player, "Chakra Jump ready in " + secondsRemaining(cooldownUntil - nowTick) + "s.");
			return false;
		}
		if (!spendChakra(player)) {
			sendStatus(player, "Not enough chakra to Chakra Jump.");
			return false;
		}

		Vector3d motionDirection = movementDirection(player, forwardInput, strafeInput);
		Vector3d currentMotion = player.func_213322_ci();
		double movementSpeedScale = movementSpeedScale(player);
		Vector3d nextHorizontal = calculateHorizontalJumpMotion(currentMotion, motionDirection,
				lateralIntensity(forwardInput, strafeInput), movementSpeedScale);
		double nextY = calculateVerticalJumpMotion(currentMotion.field_72448_b, player.func_70040_Z().field_72448_b, getJumpBoostLift(player));

		// The existing vertical motion is replaced by nextY, which is never lower than it.
		player.func_213293_j(nextHorizontal.field_72450_a, nextY, nextHorizontal.field_72449_c);
		// Flags the velocity change and clears fall distance, so fall damage counts only from the
		// new jump.
		player.field_70133_I = true;
		player.field_70143_R = 0.0F;
		player.getPersistentData().func_74772_a(COOLDOWN_UNTIL_KEY, nowTick + COOLDOWN_TICKS);
		ShinobiTutorialSystem.onChakraJumpPerformed(player);
		return true;
	}

	static double movementSpeedScaleForEffectiveSpeed(double effectiveMovementSpeed) {
		if (!Double.isFinite(effectiveMovementSpeed) || effectiveMovementSpeed < 0.0D)
			throw new IllegalArgumentException(
					"Chakra Jump movement speed must be finite and non-negative: " + effectiveMovementSpeed + ".");
		// Normalises against 0.175, so a speed of 0.175 gives scale 1.0 and 0.35 gives 2.0.
		return effectiveMovementSpeed / 0.175D;
	}

	/**
	 * Adds the push to the existing horizontal motion. If the sum is slower, it is rescaled back
	 * to the old speed. It is then capped at the larger of the old speed and 1.42 times the scale.
	 * Example at scale 1, straight input: existing (0.2, 0, 0) pushed along (0, 0, 1) gives (0.2,
	 * 0, 1.0), about 1.02, under the cap. Existing speed 1.0 along the push reaches 2.0 and is
	 * scaled down to 1.42.
	 */
	static Vector3d calculateHorizontalJumpMotion(Vector3d currentMotion, Vector3d motionDirection, double lateralIntensity,
			double movementSpeedScale) {
		if (currentMotion == null || motionDirection == null)
			throw new IllegalArgumentException("Chakra Jump motion calculation requires current motion and a direction.");
		if (!Double.isFinite(lateralIntensity) || lateralIntensity < 0.0D || lateralIntensity > 1.0D)
			throw new IllegalArgumentException(
					"Chakra Jump lateral intensity must be between 0 and 1: " + lateralIntensity + ".");
		if (!Double.isFinite(movementSpeedScale) || movementSpeedScale < 0.0D)
			throw new IllegalArgumentException(
					"Chakra Jump movement speed scale must be finite and non-negative: " + movementSpeedScale + ".");

		Vector3d existingHorizontal = new Vector3d(currentMotion.field_72450_a, 0.0D, currentMotion.field_72449_c);
		// Pure strafe (intensity 1) gives 1.3 times the scale, and an equal forward and strafe mix
		// (0.5) gives 1.15.
		double pushStrength = (HORIZONTAL_PUSH + (lateralIntensity * STRAFE_PUSH_BONUS)) * movementSpeedScale;
		Vector3d nextHorizontal = existingHorizontal.func_72441_c(motionDirection.field_72450_a * pushStrength, 0.0D,
				motionDirection.field_72449_c * pushStrength);

		double existingSpeed = horizontalLength(existingHorizontal);
		double nextSpeed = horizontalLength(nextHorizontal);
		// The jump never slows existing horizontal momentum
		if (nextSpeed < existingSpeed) {
			// A near-zero sum, such as a push exactly opposing equal momentum, has no direction to
			// rescale, so the old horizontal motion is kept unchanged.
			nextHorizontal = nextSpeed > 0.0000001D ? nextHorizontal.func_186678_a(existingSpeed / nextSpeed) : existingHorizontal;
			nextSpeed = existingSpeed;
		}

		// The cap grows with the speed scale, and already-faster momentum is never trimmed.
		double maximumSpeed = Math.max(existingSpeed, HORIZONTAL_CLAMP * movementSpeedScale);
		if (nextSpeed > maximumSpeed && nextSpeed > 0.0D)
			nextHorizontal = nextHorizontal.func_186678_a(maximumSpeed / nextSpeed);
		return nextHorizontal;
	}

	/**
	 * Takes -1 to mean no Jump Boost. Amplifier 0 adds 0.1 and amplifier 1 adds 0.2.
	 */
	static double jumpBoostLiftForAmplifier(int amplifier) {
		if (amplifier < -1)
			throw new IllegalArgumentException("Chakra Jump boost amplifier cannot be below -1: " + amplifier + ".");
		return amplifier < 0 ? 0.0D : (amplifier + 1) * JUMP_BOOST_LIFT_PER_LEVEL;
	}

	/**
	 * Only upward look adds lift, because downward look is clamped to 0. Example: lookY 0.5 with
	 * amplifier 1 gives 0.62 + 0.17 + 0.2 = 0.99. A player already rising faster keeps the higher
	 * currentY.
	 */
	static double calculateVerticalJumpMotion(double currentY, double lookY, double jumpBoostLift) {
		if (!Double.isFinite(currentY) || !Double.isFinite(lookY) || !Double.isFinite(jumpBoostLift) || jumpBoostLift < 0.0D)
			throw new IllegalArgumentException("Chakra Jump vertical inputs must be finite and boost lift non-negative.");
		double clampedLookY = MathHelper.func_151237_a(lookY, 0.0D, 1.0D);
		double boostedLift = VERTICAL_LIFT + (clampedLookY * LOOK_UP_VERTICAL_BONUS) + jumpBoostLift;
		return Math.max(currentY, boostedLift);
	}

	private static double movementSpeedScale(ServerPlayerEntity player) {
		ModifiableAttributeInstance movementSpeed = player.func_110148_a(Attributes.field_233821_d_);
		// Falls back to the reference speed, giving scale 1.0, when the attribute is absent.
		double effectiveMovementSpeed = movementSpeed == null ? 0.175D : movementSpeed.func_111126_e();
		return movementSpeedScaleForEffectiveSpeed(effectiveMovementSpeed);
	}

	private static double getJumpBoostLift(ServerPlayerEntity player) {
		EffectInstance jumpBoost = player.func_70660_b(Effects.field_76430_j);
		return jumpBoostLiftForAmplifier(jumpBoost == null ? -1 : jumpBoost.func_76458_c());
	}

	private static double horizontalLength(Vector3d vector) {
		return Math.sqrt((vector.field_72450_a * vector.field_72450_a) + (vector.field_72449_c * vector.field_72449_c));
	}

	private static boolean canAttempt(ServerPlayerEntity player) {
		if (player == null || !player.func_70089_S() || player.func_175149_v() || player.func_184812_l_())
			return false;
		if (SusanooPilotLifecycle.isLockedPilot(player))
			return false;
		if (KageClanRuntimeSystem.isDesertMovementActive(player))
			return false;
		if (CombatControlStatusSystem.isMovementRooted(player) || CombatControlStatusSystem.isJutsuSilenced(player))
			return false;
		// Admits only survival and adventure, on top of the earlier state and status checks.
		GameType currentGameMode = player.field_71134_c.func_73081_b();
		if (currentGameMode != GameType.SURVIVAL && currentGameMode != GameType.ADVENTURE)
			return false;
		// Only usable while airborne
		if (player.func_233570_aj_() || player.func_184218_aH() || player.func_184613_cA() || player.field_71075_bZ.field_75100_b)
			return false;
		if (player.func_70090_H() || player.func_208600_a(FluidTags.field_206959_a) || player.func_180799_ab() || player.func_70617_f_())
			return false;
		return true;
	}

	/**
	 * Clamps each input to [-1, 1] and zeroes values inside the deadzone. With no input left it
	 * uses the horizontal look. Otherwise it combines the yaw-based forward axis (-sin, cos) and
	 * side axis (cos, sin) and normalises the result. Example at yaw 0 with both inputs at 1: (1,
	 * 0, 1) becomes (0.707, 0, 0.707).
	 */
	private static Vector3d movementDirection(ServerPlayerEntity player, float forwardInput, float strafeInput) {
		float forward = MathHelper.func_76131_a(forwardInput, -1.0F, 1.0F);
		float strafe = MathHelper.func_76131_a(strafeInput, -1.0F, 1.0F);
		if (Math.abs(forward) < INPUT_DEADZONE)
			forward = 0.0F;
		if (Math.abs(strafe) < INPUT_DEADZONE)
			strafe = 0.0F;
		if (forward == 0.0F && strafe == 0.0F)
			return flattenedLook(player);

		float yawRadians = player.field_70177_z * 0.017453292F;
		double forwardX = -MathHelper.func_76126_a(yawRadians);
		double forwardZ = MathHelper.func_76134_b(yawRadians);
		double rightX = MathHelper.func_76134_b(yawRadians);
		double rightZ = MathHelper.func_76126_a(yawRadians);

		double x = (forwardX * forward) + (rightX * strafe);
		double z = (forwardZ * forward) + (rightZ * strafe);
		double length = Math.sqrt((x * x) + (z * z));
		// Inputs that cancel to almost nothing fall back to the look direction instead of dividing
		// by a tiny length.
		if (length < INPUT_DEADZONE)
			return flattenedLook(player);
		return new Vector3d(x / length, 0.0D, z / length);
	}

	/**
	 * Gives the strafe share of total input in [0, 1]. This decides how much of STRAFE_PUSH_BONUS
	 * is applied.
	 */
	private static double lateralIntensity(float forwardInput, float strafeInput) {
		double forward = Math.abs(MathHelper.func_76131_a(forwardInput, -1.0F, 1.0F));
		double strafe = Math.abs(MathHelper.func_76131_a(strafeInput, -1.0F, 1.0F));
		if (strafe < INPUT_DEADZONE)
			return 0.0D;
		double total = forward + strafe;
		if (total <= INPUT_DEADZONE)
			return 0.0D;
		return MathHelper.func_151237_a(strafe / total, 0.0D, 1.0D);
	}

	private static boolean spendChakra(ServerPlayerEntity player) {
		return JutsuCombatService.spendMoveChakra(player, CHAKRA_COST, "Chakra Jump");
	}

	/**
	 * Returns 0 when no key is stored. Expired entries are deleted but still returned, and the
	 * caller's comparison with nowTick treats them as ready.
	 */
	private static long readCooldownUntil(CompoundNBT data, long nowTick) {
		if (!data.func_74764_b(COOLDOWN_UNTIL_KEY))
			return 0L;
		if (!data.func_150297_b(COOLDOWN_UNTIL_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Chakra Jump cooldown expiry must be numeric.");
		}
		// Read first as a double so fractional, negative or out-of-range values are rejected
		// before the long read.
		double rawCooldownUntil = data.func_74769_h(COOLDOWN_UNTIL_KEY);
		if (!Double.isFinite(rawCooldownUntil) || Math.floor(rawCooldownUntil) != rawCooldownUntil || rawCooldownUntil < 0.0D
				|| rawCooldownUntil > (double) Long.MAX_VALUE) {
			throw new IllegalStateException(
					"Chakra Jump cooldown expiry must be a non-negative whole tick in long range: "
							+ rawCooldownUntil + ".");
		}
		long cooldownUntil = data.func_74763_f(COOLDOWN_UNTIL_KEY);
		if (cooldownUntil <= nowTick)
			data.func_82580_o(COOLDOWN_UNTIL_KEY);
		return cooldownUntil;
	}

	private static Vector3d flattenedLook(ServerPlayerEntity player) {
		Vector3d look = player.func_70040_Z();
		double x = look.field_72450_a;
		double z = look.field_72449_c;
		double length = Math.sqrt((x * x) + (z * z));
		// When looking almost straight up or down the horizontal look vanishes, so the direction
		// comes from yaw instead.
		if (length < 0.01D) {
			float yawRadians = player.field_70177_z * 0.017453292F;
			x = -MathHelper.func_76126_a(yawRadians);
			z = MathHelper.func_76134_b(yawRadians);
			length = Math.sqrt((x * x) + (z * z));
		}
		// The 0.01 floor on the divisor guards against division by zero.
		return new Vector3d(x / Math.max(0.01D, length), 0.0D, z / Math.max(0.01D, length));
	}

	/**
	 * Rounds up at 20 ticks per second and never shows less than 1. For example, 21 ticks shows
	 * 2s.
	 */
	private static int secondsRemaining(long ticks) {
		return Math.max(1, (int) Math.ceil(Math.max(0L, ticks) / 20.0D));
	}

	private static void sendStatus(ServerPlayerEntity player, String message) {
		if (player == null || message == null || message.isEmpty())
			return;
		// The true flag shows the message in the action bar rather than in chat.
		player.func_146105_b(new StringTextComponent(message), true);
	}

	/**
	 * Carries the client's raw forward and strafe input as two floats, 8 bytes in all. Non-finite
	 * values are rejected when the packet is built or decoded.
	 */
	public static class ChakraJumpRequestC2SPacket {
		private final float forward;
		private final float strafe;

		public ChakraJumpRequestC2SPacket(float forward, float strafe) {
			this.forward = requireFiniteInput("forward", forward);
			this.strafe = requireFiniteInput("strafe", strafe);
		}

		public ChakraJumpRequestC2SPacket(PacketBuffer buffer) {
			this(buffer.readFloat(), buffer.readFloat());
		}

		public static void encode(ChakraJumpRequestC2SPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Chakra Jump request packet requires a payload.");
			buffer.writeFloat(message.forward);
			buffer.writeFloat(message.strafe);
		}

		/**
		 * Fails if any bytes remain after the two floats, so malformed payloads are not accepted.
		 */
		public static ChakraJumpRequestC2SPacket decode(PacketBuffer buffer) {
			ChakraJumpRequestC2SPacket packet = new ChakraJumpRequestC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Chakra Jump request packet");
			return packet;
		}

		public static void handle(ChakraJumpRequestC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			if (message == null)
				throw new IllegalArgumentException("Chakra Jump request packet requires a payload.");
			// Runs perform on the server thread with the sending player and discards its result.
			// Refusals are reported to the player only through perform's own status messages.
			context.enqueueWork(() -> perform(requireSender(context), message.forward, message.strafe));
			context.setPacketHandled(true);
		}

		private static ServerPlayerEntity requireSender(NetworkEvent.Context context) {
			if (context == null || context.getSender() == null)
				throw new IllegalStateException("Chakra Jump request packet requires a server player sender.");
			return context.getSender();
		}

		private static float requireFiniteInput(String label, float value) {
			if (Float.isNaN(value) || Float.isInfinite(value))
				throw new IllegalArgumentException("Chakra Jump " + label + " input must be finite: " + value);
			return value;
		}

		private static void requireNoTrailingBytes(PacketBuffer buffer, String packetName) {
			int trailingBytes = buffer.readableBytes();
			if (trailingBytes != 0)
				throw new IllegalStateException(packetName + " contains " + trailingBytes
						+ " unexpected trailing byte(s).");
		}
	}
}
