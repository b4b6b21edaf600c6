/*
 * Registers four network messages and builds, encodes, decodes and applies player profile
 * snapshots between server and clients. The server-side entry points read chakra, progression, the
 * max-chakra mirror, chakra color, chakra control and eye height from a player. They pack these
 * into a full ProfileSyncMessage or a smaller ChakraSyncMessage and send it to the dimension, to
 * one player, or both ways between a changed player and the others. Each message checks its fields
 * in its constructors and again in its encoder, and each decoder also rejects trailing bytes, so a
 * bad value throws instead of being written or applied. Client handlers find the target entity by
 * id in the local world and write each field into it. The one client-to-server message stores a
 * new eye height on the server and then sends a full profile back out.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * Synchronizes server-owned ShinobiProfile fields to viewing clients.
 *
 * Synced values: current chakra, max chakra mirror, progression, chakra
 * control state, eye height step and chakra color public state.
 *
 * @see ShinobiProfile
 * @see ProgressionSystem
 * @see ShinobiBuildSystem
 * @see ChakraColorService
 */
public final class ShinobiProfileSyncService {
	/**
	 * Shared cap for the three color strings. Decode and encode both pass it to the string read
	 * and write, and requireOptionalSyncText checks the trimmed length against it, so a value
	 * longer than 64 characters throws before it reaches the buffer.
	 */
	private static final int CHAKRA_COLOR_FIELD_MAX_LENGTH = 64;
	/**
	 * Held as a string, so this class refers to the client handler type only by name. The
	 * saturation handler passes it to ClientOnlyExecutor.run with the method name "accept" and a
	 * (double, boolean) parameter list.
	 */
	private static final String CHAKRA_SATURATION_CLIENT_HANDLER = "net.mcreator.iceeramen.client.network.ChakraSaturationClientPacketHandler";

	/**
	 * Registers the four messages under their ids: three go from server to client and the eye
	 * height message goes from client to server. Each registration pairs an encoder (buffer), the
	 * PacketBuffer constructor as decoder, and a handler.
	 */
	public ShinobiProfileSyncService(IceeramenModElements elements) {
		elements.addNetworkMessage(88, ProfileSyncMessage.class, ProfileSyncMessage::buffer, ProfileSyncMessage::new, ProfileSyncMessage::handler, NetworkDirection.PLAY_TO_CLIENT);
		elements.addNetworkMessage(89, ChakraSyncMessage.class, ChakraSyncMessage::buffer, ChakraSyncMessage::new, ChakraSyncMessage::handler, NetworkDirection.PLAY_TO_CLIENT);
		elements.addNetworkMessage(127, ChakraSaturationSyncMessage.class, ChakraSaturationSyncMessage::buffer, ChakraSaturationSyncMessage::new, ChakraSaturationSyncMessage::handler, NetworkDirection.PLAY_TO_CLIENT);
		elements.addNetworkMessage(140, EyeHeightUpdateC2SMessage.class, EyeHeightUpdateC2SMessage::buffer, EyeHeightUpdateC2SMessage::new, EyeHeightUpdateC2SMessage::handler, NetworkDirection.PLAY_TO_SERVER);
	}

	/**
	 * Sends a full snapshot of the entity to the players in its dimension, chosen by a value taken
	 * from the player's world. A null entity throws with the source label in the message. Any
	 * entity that is not a ServerPlayerEntity returns without sending.
	 */
	public static void sync(Entity entity, String source) {
		if (entity == null)
			throw new IllegalArgumentException(source + " requires an entity to sync.");
		if (!(entity instanceof ServerPlayerEntity))
			return;

		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		World world = player.field_70170_p;
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.DIMENSION.with(world::func_234923_W_), createMessage(player, source));
	}

	/**
	 * Same snapshot as sync, but it is delivered only to the player it describes.
	 */
	public static void syncSelf(ServerPlayerEntity player, String source) {
		if (player == null)
			throw new IllegalArgumentException(source + " requires a server player.");

		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), createMessage(player, source));
	}

	/**
	 * Sends only the entity id and current chakra, and only to that player, instead of the full
	 * profile.
	 */
	public static void syncSelfChakra(ServerPlayerEntity player, String source) {
		if (player == null)
			throw new IllegalArgumentException(source + " requires a server player.");

		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), createChakraMessage(player, source));
	}

	public static void syncLifecycleBootstrap(ServerPlayerEntity changedPlayer, String source) {
		if (changedPlayer == null)
			throw new IllegalArgumentException(source + " requires a server player.");
		// Returns without sending anything when the world is null or when the world's check on
		// this line returns true.
		if (changedPlayer.field_70170_p == null || changedPlayer.field_70170_p.func_201670_d())
			return;

		// The changed player's own profile goes out through the normal sync path to the whole dimension;
		// afterwards every other player's profile is sent to the changed player.
		sync(changedPlayer, source + " changed player");

		// Skips entries that are not server players, and skips the changed player itself by
		// comparing the result of the same call on both players with equals. This keeps the
		// changed player from getting its own profile a second time.
		for (PlayerEntity existingPlayer : changedPlayer.field_70170_p.func_217369_A()) {
			if (!(existingPlayer instanceof ServerPlayerEntity))
				continue;
			if (existingPlayer.func_110124_au().equals(changedPlayer.func_110124_au()))
				continue;

			// Argument order matters here: the changed player is the viewer and the existing
			// player is the subject. The packet therefore carries the existing player's data to
			// the changed player.
			sendProfileToViewer(changedPlayer, (ServerPlayerEntity) existingPlayer, source + " existing player");
		}
	}

	/**
	 * viewer is the only recipient, and every value in the packet is read from subject.
	 */
	private static void sendProfileToViewer(ServerPlayerEntity viewer, ServerPlayerEntity subject, String source) {
		if (viewer == null || subject == null)
			throw new IllegalArgumentException(source + " requires a viewer and subject player.");

		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer), createMessage(subject, source));
	}

	/**
	 * A null or empty source becomes "profile sync", and each read gets a suffix as its label; for
	 * example, source "login" labels the level read "login level". The values are not checked
	 * here. The ProfileSyncMessage constructor throws if one is out of range, for example level 0
	 * or max chakra 0.
	 */
	private static ProfileSyncMessage createMessage(ServerPlayerEntity player, String source) {
		String syncSource = source != null && !source.isEmpty() ? source : "profile sync";
		double currentChakra = ShinobiProfile.getCurrentChakra(player, syncSource + " current chakra");
		double maxChakra = ShinobiBuildSystem.createMaxChakraSyncMirror(player);
		double level = ProgressionSystem.getLevelValue(player, syncSource + " level");
		double experience = ProgressionSystem.getExperience(player, syncSource + " experience");
		ChakraColorService.ChakraColorMirror chakraColorMirror = ChakraColorService.createSyncMirror(player);
		boolean chakraControlActive = ChakraWaterWalkSystem.getServerChakraControlActive(player);
		int eyeHeightStep = ShinobiProfile.getEyeHeightStep(player);
		// The player's entity id becomes target, which client handlers use to find the entity in
		// their own world.
		return new ProfileSyncMessage(player.func_145782_y(), currentChakra, maxChakra, level, experience, chakraControlActive, eyeHeightStep, chakraColorMirror);
	}

	private static ChakraSyncMessage createChakraMessage(ServerPlayerEntity player, String source) {
		// Uses the same fallback as createMessage, but with "chakra sync". The constructor then
		// requires an id above 0 and a finite, non-negative chakra value.
		String syncSource = source != null && !source.isEmpty() ? source : "chakra sync";
		return new ChakraSyncMessage(player.func_145782_y(), ShinobiProfile.getCurrentChakra(player, syncSource + " current chakra"));
	}


	/**
	 * The eye-height preference is a client-owned C->S preference. It is
	 * declared with PLAY_TO_SERVER only and the handler runs the mutation
	 * on the server thread (enqueueWork). The payload is a single varint
	 * that is passed through ShinobiProfile.clampEyeHeightStep.
	 */
	public static final class EyeHeightUpdateC2SMessage {
		public final int eyeHeightStep;

		public EyeHeightUpdateC2SMessage(int eyeHeightStep) {
			// Both constructors pass through the clamp, so the field only ever holds a clamped
			// step.
			this.eyeHeightStep = ShinobiProfile.clampEyeHeightStep(eyeHeightStep);
		}

		public EyeHeightUpdateC2SMessage(PacketBuffer buffer) {
			// Reads the single value first, then rejects leftover bytes, so a packet with extra
			// data throws instead of being handled.
			this(buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Eye height update packet");
		}

		public static void buffer(EyeHeightUpdateC2SMessage message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Eye height update packet");
			buffer.func_150787_b(ShinobiProfile.clampEyeHeightStep(message.eyeHeightStep));
		}

		public static void handler(EyeHeightUpdateC2SMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Eye height update packet");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				// only the logical server may mutate the sender's state
				if (!context.getDirection().getReceptionSide().isServer())
					return;
				ServerPlayerEntity sender = context.getSender();
				if (sender == null)
					return;
				// Clamps again on the server so the stored step is always the canonical value,
				// however the message was built.
				int canonical = ShinobiProfile.clampEyeHeightStep(message.eyeHeightStep);
				// An unchanged step returns early, so a repeated identical request neither writes
				// nor broadcasts.
				if (ShinobiProfile.getEyeHeightStep(sender) == canonical)
					return;
				ShinobiProfile.setEyeHeightStep(sender, canonical);
				// echo the stored value back to the clients
				sync(sender, "eye height preference update");
			});
			// Marked handled right away, while the queued work runs later on the main thread.
			context.setPacketHandled(true);
		}
	}

	/**
	 * Light chakra-only update. Both constructors and the encoder run the same validation, so an
	 * invalid target or chakra value throws on either side of the wire.
	 */
	public static class ChakraSyncMessage {
		public int target;
		public double currentChakra;

		public ChakraSyncMessage(PacketBuffer buffer) {
			// Reads an int and then a double, the same order buffer writes them; a change to one
			// side must be made to the other.
			int decodedTarget = buffer.readInt();
			double decodedCurrentChakra = buffer.readDouble();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Chakra sync packet");
			validateChakraSyncPayload(decodedTarget, decodedCurrentChakra);
			this.target = decodedTarget;
			this.currentChakra = decodedCurrentChakra;
		}

		public ChakraSyncMessage(int entityId, double currentChakra) {
			validateChakraSyncPayload(entityId, currentChakra);
			this.target = entityId;
			this.currentChakra = currentChakra;
		}

		public static void buffer(ChakraSyncMessage message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Chakra sync packet");
			validateChakraSyncPayload(message.target, message.currentChakra);
			buffer.writeInt(message.target);
			buffer.writeDouble(message.currentChakra);
		}

		/**
		 * Has effect only on the client; when the server receives it, the queued work does
		 * nothing. It also returns without change when there is no local player or world, or when
		 * the target id is not loaded in the client world.
		 */
		public static void handler(ChakraSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Chakra sync packet");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				if (!context.getDirection().getReceptionSide().isServer()) {
					if (Minecraft.func_71410_x().field_71439_g == null || Minecraft.func_71410_x().field_71439_g.field_70170_p == null)
						return;
					Entity targetEntity = Minecraft.func_71410_x().field_71439_g.field_70170_p.func_73045_a(message.target);
					if (targetEntity == null)
						return;
					ShinobiProfile.setCurrentChakra(targetEntity, message.currentChakra, "Chakra sync");
				}
			});
			context.setPacketHandled(true);
		}

		/**
		 * The id must be above 0, and chakra must be finite and at least 0. For example, -0.5 or
		 * NaN throws, while -0.0 passes because -0.0 < 0.0 is false.
		 */
		private static void validateChakraSyncPayload(int entityId, double currentChakra) {
			if (entityId <= 0)
				throw new IllegalArgumentException("Chakra sync target entity id must be positive: " + entityId + ".");
			if (!Double.isFinite(currentChakra) || currentChakra < 0.0)
				throw new IllegalArgumentException("Chakra sync current chakra must be finite and non-negative: " + currentChakra + ".");
		}
	}


	/**
	 * Carries a saturation pool and a no-hunger flag, with no target entity. The pool is checked
	 * by ChakraSaturationPolicy.requireValidPool in both constructors and in the encoder.
	 */
	public static class ChakraSaturationSyncMessage {
		public final double remainingPoints;
		public final boolean noHungerEnabled;

		public ChakraSaturationSyncMessage(double remainingPoints, boolean noHungerEnabled) {
			ChakraSaturationPolicy.requireValidPool(remainingPoints, "Chakra saturation sync points");
			this.remainingPoints = remainingPoints;
			this.noHungerEnabled = noHungerEnabled;
		}

		public ChakraSaturationSyncMessage(PacketBuffer buffer) {
			// Reads a double and then a boolean, mirroring the encoder's write order.
			double decodedPoints = buffer.readDouble();
			boolean decodedNoHungerEnabled = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Chakra saturation sync packet");
			ChakraSaturationPolicy.requireValidPool(decodedPoints, "Chakra saturation sync points");
			this.remainingPoints = decodedPoints;
			this.noHungerEnabled = decodedNoHungerEnabled;
		}

		public static void buffer(ChakraSaturationSyncMessage message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Chakra saturation sync packet");
			ChakraSaturationPolicy.requireValidPool(message.remainingPoints, "Chakra saturation sync points");
			buffer.writeDouble(message.remainingPoints);
			buffer.writeBoolean(message.noHungerEnabled);
		}

		public static void handler(ChakraSaturationSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Chakra saturation sync packet");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				// On the client, hands both values to the handler class by name, so the values are
				// not applied to any particular entity here.
				if (!context.getDirection().getReceptionSide().isServer())
					ClientOnlyExecutor.run(CHAKRA_SATURATION_CLIENT_HANDLER, "accept", new Class[] { double.class, boolean.class }, message.remainingPoints,
							message.noHungerEnabled);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Full profile snapshot. Because the fields are public and mutable, the encoder validates them
	 * again instead of relying on the constructor checks.
	 */
	public static class ProfileSyncMessage {
		public int target;
		public double currentChakra;
		public double maxChakra;
		public double level;
		public double experience;
		public boolean chakraControlActive;
		public int eyeHeightStep;
		public String chakraColorBase;
		/**
		 * An empty string means no override. A non-empty override source is allowed only together
		 * with a non-empty override.
		 */
		public String chakraColorOverride;
		public String chakraColorOverrideSource;

		public ProfileSyncMessage(PacketBuffer buffer) {
			// The read order must mirror buffer: an int, four doubles, a boolean, the step, then
			// three strings. Fields are assigned only after the trailing-byte check and the range
			// checks pass.
			int decodedTarget = buffer.readInt();
			double decodedCurrentChakra = buffer.readDouble();
			double decodedMaxChakra = buffer.readDouble();
			double decodedLevel = buffer.readDouble();
			double decodedExperience = buffer.readDouble();
			this.chakraControlActive = buffer.readBoolean();
			int decodedEyeHeightStep = buffer.func_150792_a();
			String decodedBase = buffer.func_150789_c(CHAKRA_COLOR_FIELD_MAX_LENGTH);
			String decodedOverride = buffer.func_150789_c(CHAKRA_COLOR_FIELD_MAX_LENGTH);
			String decodedOverrideSource = buffer.func_150789_c(CHAKRA_COLOR_FIELD_MAX_LENGTH);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Profile sync packet");
			validateProfileSyncPayload(decodedTarget, decodedCurrentChakra, decodedMaxChakra, decodedLevel, decodedExperience, decodedEyeHeightStep);
			this.target = decodedTarget;
			this.currentChakra = decodedCurrentChakra;
			this.maxChakra = decodedMaxChakra;
			this.level = decodedLevel;
			this.experience = decodedExperience;
			this.eyeHeightStep = decodedEyeHeightStep;
			// The strings are trimmed and checked here too, so a packet naming an unknown color id
			// throws during decode.
			this.chakraColorBase = requireChakraColorId("Profile sync base chakra color", decodedBase);
			this.chakraColorOverride = requireOptionalChakraColorId("Profile sync override chakra color", decodedOverride);
			this.chakraColorOverrideSource = requireOptionalSyncText("Profile sync override source", decodedOverrideSource);
			requireValidChakraColorPair(this.chakraColorOverride, this.chakraColorOverrideSource);
		}

		public ProfileSyncMessage(int entityId, double currentChakra, double maxChakra, double level, double experience, boolean chakraControlActive,
				int eyeHeightStep, ChakraColorService.ChakraColorMirror chakraColorMirror) {
			// A null mirror throws before any other check runs.
			if (chakraColorMirror == null)
				throw new IllegalArgumentException("Profile sync requires a chakra color mirror.");
			validateProfileSyncPayload(entityId, currentChakra, maxChakra, level, experience, eyeHeightStep);
			this.target = entityId;
			this.currentChakra = currentChakra;
			this.maxChakra = maxChakra;
			this.level = level;
			this.experience = experience;
			this.chakraControlActive = chakraControlActive;
			this.eyeHeightStep = eyeHeightStep;
			this.chakraColorBase = requireChakraColorId("Profile sync base chakra color", chakraColorMirror.base);
			this.chakraColorOverride = requireOptionalChakraColorId("Profile sync override chakra color", chakraColorMirror.override);
			this.chakraColorOverrideSource = requireOptionalSyncText("Profile sync override source", chakraColorMirror.source);
			requireValidChakraColorPair(this.chakraColorOverride, this.chakraColorOverrideSource);
		}

		public static void buffer(ProfileSyncMessage message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Profile sync packet");
			validateProfileSyncPayload(message.target, message.currentChakra, message.maxChakra, message.level, message.experience, message.eyeHeightStep);
			buffer.writeInt(message.target);
			buffer.writeDouble(message.currentChakra);
			buffer.writeDouble(message.maxChakra);
			buffer.writeDouble(message.level);
			buffer.writeDouble(message.experience);
			buffer.writeBoolean(message.chakraControlActive);
			buffer.func_150787_b(message.eyeHeightStep);
			// What gets written is the trimmed, validated result, not the raw field. For example,
			// a base of " x " goes out as "x" if "x" is a known color id.
			String base = requireChakraColorId("Profile sync base chakra color", message.chakraColorBase);
			String override = requireOptionalChakraColorId("Profile sync override chakra color", message.chakraColorOverride);
			String source = requireOptionalSyncText("Profile sync override source", message.chakraColorOverrideSource);
			requireValidChakraColorPair(override, source);
			buffer.func_211400_a(base, CHAKRA_COLOR_FIELD_MAX_LENGTH);
			buffer.func_211400_a(override, CHAKRA_COLOR_FIELD_MAX_LENGTH);
			buffer.func_211400_a(source, CHAKRA_COLOR_FIELD_MAX_LENGTH);
		}

		public static void handler(ProfileSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Profile sync packet");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				// Applies the values in a fixed order: chakra, progression, max chakra mirror,
				// color, chakra control, eye height. Each call receives the looked-up entity.
				if (!context.getDirection().getReceptionSide().isServer()) {
					if (Minecraft.func_71410_x().field_71439_g == null || Minecraft.func_71410_x().field_71439_g.field_70170_p == null)
						return;
					Entity targetEntity = Minecraft.func_71410_x().field_71439_g.field_70170_p.func_73045_a(message.target);
					if (targetEntity == null)
						return;
					ShinobiProfile.setCurrentChakra(targetEntity, message.currentChakra, "Profile sync");
					ShinobiProfile.setProgression(targetEntity, message.level, message.experience, "Profile sync");
					ShinobiBuildSystem.updateClientMaxChakraMirror(targetEntity, message.maxChakra);
					ChakraColorService.updateClientSyncMirror(targetEntity, message.chakraColorBase, message.chakraColorOverride,
							message.chakraColorOverrideSource);
					ChakraWaterWalkSystem.updateClientChakraControlActive(targetEntity, message.chakraControlActive);
					ShinobiProfile.setEyeHeightStep(targetEntity, message.eyeHeightStep);
				}
			});
			context.setPacketHandled(true);
		}

		/**
		 * Ranges: id above 0; current chakra and experience finite and at least 0; max chakra
		 * finite and above 0; level from 1 to 100; eye height step from 4 to 8. For example, level
		 * 100.5, max chakra 0.0 or step 9 throws.
		 */
		private static void validateProfileSyncPayload(int entityId, double currentChakra, double maxChakra, double level, double experience, int eyeHeightStep) {
			if (entityId <= 0)
				throw new IllegalArgumentException("Profile sync target entity id must be positive: " + entityId + ".");
			requireFiniteAtLeastZero("Profile sync current chakra", currentChakra);
			if (!Double.isFinite(maxChakra) || maxChakra <= 0.0)
				throw new IllegalArgumentException("Profile sync max chakra must be finite and positive: " + maxChakra + ".");
			if (!Double.isFinite(level) || level < 1.0 || level > 100.0)
				throw new IllegalArgumentException("Profile sync level must be within 1-100: " + level + ".");
			requireFiniteAtLeastZero("Profile sync experience", experience);
			if (eyeHeightStep < 4 || eyeHeightStep > 8)
				throw new IllegalArgumentException("Profile sync eye height step must be within 4-8: " + eyeHeightStep + ".");
		}

		private static void requireFiniteAtLeastZero(String label, double value) {
			if (!Double.isFinite(value) || value < 0.0)
				throw new IllegalArgumentException(label + " must be finite and non-negative: " + value + ".");
		}

		/**
		 * The value must be non-null, non-empty after trimming, and accepted by
		 * ChakraColor.requireById. For example, "   " trims to "" and throws "is required".
		 */
		private static String requireChakraColorId(String label, String value) {
			String trimmed = requireOptionalSyncText(label, value);
			if (trimmed.isEmpty())
				throw new IllegalArgumentException(label + " is required.");
			ChakraColor.requireById(trimmed, label);
			return trimmed;
		}

		/**
		 * Like requireChakraColorId, but an empty value after trimming is allowed and skips the
		 * color lookup.
		 */
		private static String requireOptionalChakraColorId(String label, String value) {
			String trimmed = requireOptionalSyncText(label, value);
			if (!trimmed.isEmpty())
				ChakraColor.requireById(trimmed, label);
			return trimmed;
		}

		/**
		 * Null throws. Length is checked after trimming, so surrounding spaces do not count toward
		 * the 64-character cap; " " plus 64 letters plus " " passes and returns the 64 letters.
		 */
		private static String requireOptionalSyncText(String label, String value) {
			if (value == null)
				throw new IllegalArgumentException(label + " cannot be null.");
			String trimmed = value.trim();
			if (trimmed.length() > CHAKRA_COLOR_FIELD_MAX_LENGTH)
				throw new IllegalArgumentException(label + " exceeds " + CHAKRA_COLOR_FIELD_MAX_LENGTH + " characters.");
			return trimmed;
		}

		/**
		 * An override of "" with source "x" throws. An override with an empty source passes, as
		 * does an empty pair.
		 */
		private static void requireValidChakraColorPair(String override, String source) {
			if ((override == null || override.isEmpty()) && source != null && !source.isEmpty())
				throw new IllegalArgumentException("Profile sync override source requires an override chakra color.");
		}
	}
}
