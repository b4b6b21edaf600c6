/*
 * Defines the three network messages for the Shackling Stakes effect and the server-side helpers
 * that build and route them. Server code calls the send methods. These check that each entity is
 * server-side with a positive id, then build a visual or escape packet whose constructor enforces
 * every field range, and send it to one player or to everyone tracking the target. On the client,
 * the handlers queue a call by name to acceptVisual or acceptEscape on a client state class. Key
 * presses come back as input packets that are passed to ShacklingStakesStatusSystem.handleInput on
 * the server thread. Each decode runs through the same validating constructor the sender used, so
 * a malformed payload throws instead of reaching a handler.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public final class ShacklingStakesNetwork extends IceeramenModElements.ModElement {
	/**
	 * The client class is named only as a string and passed to ClientOnlyExecutor, so this class
	 * holds no compile-time reference to it.
	 */
	private static final String CLIENT_STATE =
			"net.mcreator.iceeramen.client.jutsu.ShacklingStakesClientState";
	/**
	 * Because this equals Integer.MAX_VALUE, the accepted session id range is every positive int.
	 */
	private static final int MAX_SESSION_ID = Integer.MAX_VALUE;
	/**
	 * Revisions run from 0 through this bound; the escape and input packets both reject negative
	 * or larger values.
	 */
	private static final int MAX_REVISION = 1_000_000_000;
	/**
	 * Caps both the visual duration and the escape packet's remaining ticks.
	 */
	private static final int MAX_DURATION_TICKS = 120;
	/**
	 * Used as both the duration and the remaining ticks of the self-test visual, so it must stay
	 * within 1..MAX_DURATION_TICKS or the packet constructor throws.
	 */
	private static final int TEST_VISUAL_DURATION_TICKS = 60;
	/**
	 * Test ids are handed out downward from Integer.MAX_VALUE and wrap before reaching this value,
	 * so they stay within 1_500_000_001..2_147_483_647.
	 */
	private static final int MIN_TEST_SESSION_ID = 1_500_000_000;
	/**
	 * Next self-test id to hand out; it is read and changed only inside the synchronized
	 * allocateTestSessionId.
	 */
	private static int nextTestSessionId = Integer.MAX_VALUE;

	/**
	 * Registers the three messages under ids 100, 101 and 102. Each is tied to the direction that
	 * its handler later checks again through requireDirection.
	 */
	public ShacklingStakesNetwork(IceeramenModElements elements) {
		super(elements, 10_016);
		this.elements.addNetworkMessage(
				100, ShacklingStakesVisualS2CPacket.class, ShacklingStakesVisualS2CPacket::encode,
				ShacklingStakesVisualS2CPacket::decode, ShacklingStakesVisualS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(
				101, ShacklingStakesEscapeS2CPacket.class, ShacklingStakesEscapeS2CPacket::encode,
				ShacklingStakesEscapeS2CPacket::decode, ShacklingStakesEscapeS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(
				102, ShacklingStakesInputC2SPacket.class, ShacklingStakesInputC2SPacket::encode,
				ShacklingStakesInputC2SPacket::decode, ShacklingStakesInputC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
	}

	@Override
	public void initElements() {
		// Calls the client state's register method, looked up by class name and method name.
		ClientOnlyExecutor.run(CLIENT_STATE, "register");
	}

	/**
	 * Shows the visual to a single player who is viewer, caster and target at once. It is anchored
	 * at that player's func_213303_ch value, uses yaw field_70177_z and a random seed, and plays
	 * the cast sound before the packet is sent. Each call takes a new id from
	 * allocateTestSessionId.
	 */
	public static void sendSelfTestVisual(ServerPlayerEntity target) {
		requireServerPlayer(target, "Shackling Stakes self-test target");
		int sessionId = allocateTestSessionId();
		JutsuSoundHelper.playSharinganCast(target);
		sendVisualToPlayer(
				target, target, target, sessionId,
				TEST_VISUAL_DURATION_TICKS,
				TEST_VISUAL_DURATION_TICKS,
				target.func_213303_ch(),
				target.field_70177_z,
				target.func_70681_au().nextLong());
	}

	/**
	 * Builds an active visual packet and routes it through sendVisual. The packet constructor
	 * throws before anything is sent if duration, remaining ticks, anchor or yaw are out of range.
	 */
	public static void sendVisualStartOrSync(LivingEntity caster, LivingEntity target,
			int sessionId, int durationTicks, int remainingTicks, Vector3d anchor,
			float facingYaw, long seed, boolean privateMission) {
		requireServerEntity(caster, "Shackling Stakes visual caster");
		requireServerEntity(target, "Shackling Stakes visual target");
		ShacklingStakesVisualS2CPacket packet = new ShacklingStakesVisualS2CPacket(true, sessionId,
				caster.func_145782_y(), target.func_145782_y(), durationTicks, remainingTicks,
				anchor, facingYaw, seed);
		sendVisual(caster, target, packet, privateMission);
	}

	/**
	 * Sends the active visual only to viewer. Caster and target are still checked for being
	 * server-side with positive ids, because their ids go into the packet.
	 */
	public static void sendVisualToPlayer(ServerPlayerEntity viewer, LivingEntity caster,
			LivingEntity target, int sessionId, int durationTicks, int remainingTicks,
			Vector3d anchor, float facingYaw, long seed) {
		requireServerPlayer(viewer, "Shackling Stakes late-tracking viewer");
		requireServerEntity(caster, "Shackling Stakes visual caster");
		requireServerEntity(target, "Shackling Stakes visual target");
		ShacklingStakesVisualS2CPacket packet = new ShacklingStakesVisualS2CPacket(true, sessionId,
				caster.func_145782_y(), target.func_145782_y(), durationTicks, remainingTicks,
				anchor, facingYaw, seed);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
	}

	/**
	 * A close packet must carry the canonical empty state, so zeros, Vector3d.field_186680_a and
	 * 0L are passed here; any other values would make the constructor throw.
	 */
	public static void sendVisualClose(LivingEntity caster, LivingEntity target, int sessionId,
			boolean privateMission) {
		requireServerEntity(caster, "Shackling Stakes visual caster");
		requireServerEntity(target, "Shackling Stakes visual target");
		ShacklingStakesVisualS2CPacket packet = new ShacklingStakesVisualS2CPacket(false, sessionId,
				caster.func_145782_y(), target.func_145782_y(), 0, 0, Vector3d.field_186680_a, 0.0F, 0L);
		sendVisual(caster, target, packet, privateMission);
	}

	/**
	 * Sends the prompt state only to the victim, and the packet's target id is the victim's own
	 * func_145782_y value.
	 */
	public static void sendEscapeSync(ServerPlayerEntity victim, int sessionId, int revision,
			char prompt, int progress, int required, int remainingTicks) {
		requireServerPlayer(victim, "Shackling Stakes escape sync");
		ShacklingStakesEscapeS2CPacket packet = new ShacklingStakesEscapeS2CPacket(true,
				victim.func_145782_y(), sessionId, revision, prompt, progress, required,
				remainingTicks);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> victim), packet);
	}

	/**
	 * Uses the empty prompt state ('\0' and zeros), which the escape packet constructor demands
	 * when inactive.
	 */
	public static void sendEscapeClose(ServerPlayerEntity victim, int sessionId) {
		requireServerPlayer(victim, "Shackling Stakes escape close");
		ShacklingStakesEscapeS2CPacket packet = new ShacklingStakesEscapeS2CPacket(false,
				victim.func_145782_y(), sessionId, 0, '\0', 0, 0, 0);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> victim), packet);
	}

	/**
	 * A public visual reaches the target and every client tracking it. A private one goes only to
	 * the target if it is a player, and to the caster if it is a player other than the target. The
	 * caster != target test stops a double send on a self-cast, and when neither entity is a
	 * player nothing is sent.
	 */
	private static void sendVisual(LivingEntity caster, LivingEntity target,
			ShacklingStakesVisualS2CPacket packet, boolean privateMission) {
		if (!privateMission) {
			IceeramenMod.PACKET_HANDLER.send(
					PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target), packet);
			return;
		}
		if (target instanceof ServerPlayerEntity) {
			ServerPlayerEntity victim = (ServerPlayerEntity) target;
			IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> victim), packet);
		}
		if (caster instanceof ServerPlayerEntity && caster != target) {
			ServerPlayerEntity viewer = (ServerPlayerEntity) caster;
			IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
		}
	}

	/**
	 * Throws if the entity is null, has a null field_70170_p, has the field_72995_K flag set, or
	 * has a func_145782_y value of zero or less. Otherwise it returns the entity unchanged.
	 */
	private static LivingEntity requireServerEntity(LivingEntity entity, String label) {
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(label + " requires a server-side living entity.");
		}
		if (entity.func_145782_y() <= 0) {
			throw new IllegalArgumentException(label + " requires a tracked positive entity id.");
		}
		return entity;
	}

	/**
	 * Applies the same checks as requireServerEntity, with the parameter typed for players.
	 */
	private static ServerPlayerEntity requireServerPlayer(ServerPlayerEntity player, String label) {
		requireServerEntity(player, label);
		return player;
	}

	/**
	 * Synchronized so that concurrent callers never read and decrement the field at the same time.
	 * Example: with the field at 1_500_000_001 the check fails, so 1_500_000_001 is returned and
	 * the field drops to 1_500_000_000; the next call resets it and returns 2_147_483_647.
	 */
	private static synchronized int allocateTestSessionId() {
		if (nextTestSessionId <= MIN_TEST_SESSION_ID) {
			nextTestSessionId = Integer.MAX_VALUE;
		}
		return nextTestSessionId--;
	}

	/**
	 * Throws IllegalStateException for a missing supplier, a null context, or a packet that
	 * arrived in the other direction, such as a client-bound message delivered to the server.
	 */
	private static NetworkEvent.Context requireDirection(
			Supplier<NetworkEvent.Context> contextSupplier, NetworkDirection expected,
			String packetName) {
		if (contextSupplier == null) {
			throw new IllegalStateException(packetName + " requires a network context supplier.");
		}
		NetworkEvent.Context context = contextSupplier.get();
		if (context == null || context.getDirection() != expected) {
			throw new IllegalStateException(packetName + " arrived on the wrong network direction.");
		}
		return context;
	}

	/**
	 * Accepted ids run from 1 through MAX_SESSION_ID, so zero and negative values throw.
	 */
	private static int requireSessionId(int sessionId) {
		if (sessionId <= 0 || sessionId > MAX_SESSION_ID) {
			throw new IllegalArgumentException(
					"Shackling Stakes session id is out of bounds: " + sessionId);
		}
		return sessionId;
	}

	private static int requirePositiveEntityId(String label, int entityId) {
		if (entityId <= 0) {
			throw new IllegalArgumentException(label + " must be positive: " + entityId);
		}
		return entityId;
	}

	/**
	 * 0 is the lowest revision accepted.
	 */
	private static int requireRevision(int revision) {
		if (revision < 0 || revision > MAX_REVISION) {
			throw new IllegalArgumentException(
					"Shackling Stakes prompt revision is out of bounds: " + revision);
		}
		return revision;
	}

	/**
	 * Upper-cases the key first, so 'w' is returned as 'W'. Anything outside W, A, S and D throws,
	 * and the message shows the key's numeric code rather than the raw character.
	 */
	private static char requireInput(char input, String label) {
		char normalized = Character.toUpperCase(input);
		if (normalized != 'W' && normalized != 'A' && normalized != 'S'
				&& normalized != 'D') {
			throw new IllegalArgumentException(label + " must be W, A, S, or D: "
					+ (int) input);
		}
		return normalized;
	}

	/**
	 * A null vector throws, and so does any vector with a NaN or infinite component.
	 */
	private static Vector3d requireFiniteVector(Vector3d value, String label) {
		if (value == null || !isFinite(value.field_72450_a) || !isFinite(value.field_72448_b)
				|| !isFinite(value.field_72449_c)) {
			throw new IllegalArgumentException(label + " must be a finite vector.");
		}
		return value;
	}

	/**
	 * Rejects NaN and both infinities; any other float, however large, passes.
	 */
	private static float requireFiniteYaw(float value) {
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			throw new IllegalArgumentException("Shackling Stakes facing yaw must be finite: " + value);
		}
		return value;
	}

	private static boolean isFinite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	/**
	 * Immutable visual state. An active packet carries timing, anchor, yaw and seed; an inactive
	 * one is forced to an all-zero state, so a close conveys only the session and the two entity
	 * ids.
	 */
	public static final class ShacklingStakesVisualS2CPacket {
		private final boolean active;
		private final int sessionId;
		private final int casterId;
		private final int targetId;
		private final int durationTicks;
		private final int remainingTicks;
		private final Vector3d anchor;
		private final float facingYaw;
		private final long seed;

		public ShacklingStakesVisualS2CPacket(boolean active, int sessionId, int casterId,
				int targetId, int durationTicks, int remainingTicks, Vector3d anchor,
				float facingYaw, long seed) {
			this.active = active;
			this.sessionId = requireSessionId(sessionId);
			this.casterId = requirePositiveEntityId(
					"Shackling Stakes caster id", casterId);
			this.targetId = requirePositiveEntityId(
					"Shackling Stakes target id", targetId);
			// Example: the self-test sends duration 60 and remaining 60, which passes both checks,
			// while remaining 61 with duration 60 would throw.
			if (active) {
				if (durationTicks < 1 || durationTicks > MAX_DURATION_TICKS) {
					throw new IllegalArgumentException(
							"Shackling Stakes duration must be 1-" + MAX_DURATION_TICKS
									+ ": " + durationTicks);
				}
				if (remainingTicks < 1 || remainingTicks > durationTicks) {
					throw new IllegalArgumentException(
							"Shackling Stakes remaining ticks must be 1-duration: "
									+ remainingTicks);
				}
				this.durationTicks = durationTicks;
				this.remainingTicks = remainingTicks;
				this.anchor = requireFiniteVector(anchor, "Shackling Stakes anchor");
				this.facingYaw = requireFiniteYaw(facingYaw);
				this.seed = seed;
			} else {
				// The close values are checked for finiteness before being compared to zero. The
				// fields are then set to fixed constants rather than to the values passed in.
				Vector3d closeAnchor = requireFiniteVector(
						anchor, "Shackling Stakes close anchor");
				float closeYaw = requireFiniteYaw(facingYaw);
				if (durationTicks != 0 || remainingTicks != 0 || closeAnchor.func_189985_c() != 0.0
						|| closeYaw != 0.0F || seed != 0L) {
					throw new IllegalArgumentException(
							"Shackling Stakes visual close must use a canonical empty visual state.");
				}
				this.durationTicks = 0;
				this.remainingTicks = 0;
				this.anchor = Vector3d.field_186680_a;
				this.facingYaw = 0.0F;
				this.seed = 0L;
			}
		}

		public boolean isActive() {
			return this.active;
		}

		public int getSessionId() {
			return this.sessionId;
		}

		public int getCasterId() {
			return this.casterId;
		}

		public int getTargetId() {
			return this.targetId;
		}

		public int getDurationTicks() {
			return this.durationTicks;
		}

		public int getRemainingTicks() {
			return this.remainingTicks;
		}

		public Vector3d getAnchor() {
			return this.anchor;
		}

		public float getFacingYaw() {
			return this.facingYaw;
		}

		public long getSeed() {
			return this.seed;
		}

		/**
		 * The field order here must match the argument order in decode exactly, since the buffer
		 * holds the values back to back with no tags.
		 */
		public static void encode(ShacklingStakesVisualS2CPacket message,
				PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(
					message, "Shackling Stakes visual packet");
			buffer.writeBoolean(message.active);
			buffer.func_150787_b(message.sessionId);
			buffer.func_150787_b(message.casterId);
			buffer.func_150787_b(message.targetId);
			buffer.func_150787_b(message.durationTicks);
			buffer.func_150787_b(message.remainingTicks);
			buffer.writeDouble(message.anchor.field_72450_a);
			buffer.writeDouble(message.anchor.field_72448_b);
			buffer.writeDouble(message.anchor.field_72449_c);
			buffer.writeFloat(message.facingYaw);
			buffer.writeLong(message.seed);
		}

		/**
		 * Java evaluates constructor arguments left to right, so the reads happen in the order
		 * encode wrote them. The constructor then rechecks every range, and any bytes still unread
		 * afterwards make requireNoTrailingBytes fail.
		 */
		public static ShacklingStakesVisualS2CPacket decode(PacketBuffer buffer) {
			ShacklingStakesVisualS2CPacket packet = new ShacklingStakesVisualS2CPacket(
					buffer.readBoolean(), buffer.func_150792_a(),
					buffer.func_150792_a(), buffer.func_150792_a(),
					buffer.func_150792_a(), buffer.func_150792_a(),
					new Vector3d(buffer.readDouble(), buffer.readDouble(),
							buffer.readDouble()),
					buffer.readFloat(), buffer.readLong());
			StrictPacketValidator.requireNoTrailingBytes(
					buffer, "Shackling Stakes visual packet");
			return packet;
		}

		/**
		 * Checks the direction on the network thread, then queues the acceptVisual call with the
		 * packet as its one argument, and marks the packet handled.
		 */
		public static void handle(ShacklingStakesVisualS2CPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(
					message, "Shackling Stakes visual packet");
			NetworkEvent.Context context = requireDirection(
					contextSupplier, NetworkDirection.PLAY_TO_CLIENT,
					"Shackling Stakes visual packet");
			context.enqueueWork(() -> ClientOnlyExecutor.run(
					CLIENT_STATE, "acceptVisual",
					new Class<?>[] {ShacklingStakesVisualS2CPacket.class}, message));
			context.setPacketHandled(true);
		}
	}

	/**
	 * State of the victim's key-press prompt: the key to press, the presses done and needed, and
	 * the ticks left, tagged with a session id and a revision. The input packet carries these same
	 * two values.
	 */
	public static final class ShacklingStakesEscapeS2CPacket {
		private final boolean active;
		private final int targetId;
		private final int sessionId;
		private final int revision;
		private final char prompt;
		private final int progress;
		private final int required;
		private final int remainingTicks;

		public ShacklingStakesEscapeS2CPacket(boolean active, int targetId, int sessionId,
				int revision, char prompt, int progress, int required, int remainingTicks) {
			this.active = active;
			this.targetId = requirePositiveEntityId(
					"Shackling Stakes escape target id", targetId);
			this.sessionId = requireSessionId(sessionId);
			if (active) {
				this.revision = requireRevision(revision);
				this.prompt = requireInput(
						prompt, "Shackling Stakes escape prompt");
				// Sessions that GenjutsuReleaseRules.isGenjutsuSessionId accepts may require as
				// few as 1 press; others need at least 6, and all need at most 14. Example: a
				// session requiring 6 accepts progress 0 through 5, while progress 6 throws.
				int minimumRequired = GenjutsuReleaseRules.isGenjutsuSessionId(sessionId)
						? 1 : 6;
				if (required < minimumRequired
						|| required > 14) {
					throw new IllegalArgumentException(
							"Shackling Stakes required presses must be "
									+ minimumRequired + "-14: " + required);
				}
				if (progress < 0 || progress >= required) {
					throw new IllegalArgumentException(
							"Shackling Stakes progress must be 0 through required-1: "
									+ progress);
				}
				if (remainingTicks < 1 || remainingTicks > MAX_DURATION_TICKS) {
					throw new IllegalArgumentException(
							"Shackling Stakes escape remaining ticks must be 1-"
									+ MAX_DURATION_TICKS + ": " + remainingTicks);
				}
				this.progress = progress;
				this.required = required;
				this.remainingTicks = remainingTicks;
			} else {
				// An inactive packet accepts only the empty prompt state, and its fields are then
				// set to those constants.
				if (revision != 0 || prompt != '\0' || progress != 0 || required != 0
						|| remainingTicks != 0) {
					throw new IllegalArgumentException(
							"Shackling Stakes escape close must use an empty prompt state.");
				}
				this.revision = 0;
				this.prompt = '\0';
				this.progress = 0;
				this.required = 0;
				this.remainingTicks = 0;
			}
		}

		public boolean isActive() {
			return this.active;
		}

		public int getTargetId() {
			return this.targetId;
		}

		public int getSessionId() {
			return this.sessionId;
		}

		public int getRevision() {
			return this.revision;
		}

		public char getPrompt() {
			return this.prompt;
		}

		public int getProgress() {
			return this.progress;
		}

		public int getRequired() {
			return this.required;
		}

		public int getRemainingTicks() {
			return this.remainingTicks;
		}

		/**
		 * The prompt char is written as an int, and decode casts it back to char before the
		 * constructor validates it.
		 */
		public static void encode(ShacklingStakesEscapeS2CPacket message,
				PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(
					message, "Shackling Stakes escape packet");
			buffer.writeBoolean(message.active);
			buffer.func_150787_b(message.targetId);
			buffer.func_150787_b(message.sessionId);
			buffer.func_150787_b(message.revision);
			buffer.func_150787_b(message.prompt);
			buffer.func_150787_b(message.progress);
			buffer.func_150787_b(message.required);
			buffer.func_150787_b(message.remainingTicks);
		}

		/**
		 * Reads in the order encode wrote. Out-of-range values throw from the constructor, and
		 * leftover bytes throw from requireNoTrailingBytes.
		 */
		public static ShacklingStakesEscapeS2CPacket decode(PacketBuffer buffer) {
			ShacklingStakesEscapeS2CPacket packet = new ShacklingStakesEscapeS2CPacket(
					buffer.readBoolean(), buffer.func_150792_a(),
					buffer.func_150792_a(), buffer.func_150792_a(),
					(char) buffer.func_150792_a(), buffer.func_150792_a(),
					buffer.func_150792_a(), buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(
					buffer, "Shackling Stakes escape packet");
			return packet;
		}

		/**
		 * Same flow as the visual handler, but it queues a call to acceptEscape on the client
		 * state.
		 */
		public static void handle(ShacklingStakesEscapeS2CPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(
					message, "Shackling Stakes escape packet");
			NetworkEvent.Context context = requireDirection(
					contextSupplier, NetworkDirection.PLAY_TO_CLIENT,
					"Shackling Stakes escape packet");
			context.enqueueWork(() -> ClientOnlyExecutor.run(
					CLIENT_STATE, "acceptEscape",
					new Class<?>[] {ShacklingStakesEscapeS2CPacket.class}, message));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Carries one key press from the client, tied to a session id and a revision. The constructor
	 * upper-cases the key and rejects anything other than W, A, S or D.
	 */
	public static final class ShacklingStakesInputC2SPacket {
		private final int sessionId;
		private final int revision;
		private final char input;

		public ShacklingStakesInputC2SPacket(int sessionId, int revision, char input) {
			this.sessionId = requireSessionId(sessionId);
			this.revision = requireRevision(revision);
			this.input = requireInput(input, "Shackling Stakes input");
		}

		public int getSessionId() {
			return this.sessionId;
		}

		public int getRevision() {
			return this.revision;
		}

		public char getInput() {
			return this.input;
		}

		/**
		 * Writes the session id, revision and key in the order decode reads them back.
		 */
		public static void encode(ShacklingStakesInputC2SPacket message,
				PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(
					message, "Shackling Stakes input packet");
			buffer.func_150787_b(message.sessionId);
			buffer.func_150787_b(message.revision);
			buffer.func_150787_b(message.input);
		}

		/**
		 * Arguments are read left to right in the order encode wrote them. The constructor then
		 * normalizes the key and rejects bad ranges before the trailing-byte check.
		 */
		public static ShacklingStakesInputC2SPacket decode(PacketBuffer buffer) {
			ShacklingStakesInputC2SPacket packet = new ShacklingStakesInputC2SPacket(
					buffer.func_150792_a(), buffer.func_150792_a(),
					(char) buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(
					buffer, "Shackling Stakes input packet");
			return packet;
		}

		public static void handle(ShacklingStakesInputC2SPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(
					message, "Shackling Stakes input packet");
			NetworkEvent.Context context = requireDirection(
					contextSupplier, NetworkDirection.PLAY_TO_SERVER,
					"Shackling Stakes input packet");
			// The sender is taken from the context on the network thread, before the work is
			// queued, and the lambda captures it.
			ServerPlayerEntity sender = context.getSender();
			context.enqueueWork(() -> {
				// Drops the press without any reply if there is no sender, if the sender's
				// field_70170_p is null or has field_72995_K set, if func_70089_S is false, or if
				// field_70128_L is set.
				if (sender == null || sender.field_70170_p == null
						|| sender.field_70170_p.field_72995_K || !sender.func_70089_S()
						|| sender.field_70128_L) {
					return;
				}
				// handleInput receives the key already upper-cased, with the session id and
				// revision already range-checked in decode.
				ShacklingStakesStatusSystem.handleInput(
						sender, message.sessionId, message.revision, message.input);
			});
			context.setPacketHandled(true);
		}
	}
}
