/*
 * Keeps the client's copies of each server player's shinobi profile, chakra and chakra saturation
 * in step with the server. It does this through three network messages and the server-side calls
 * that build and send them. The constructor registers the messages. The static sync methods read
 * current values from ShinobiProfile, ShinobiBuildSystem, ProgressionSystem, ChakraColorService
 * and ChakraWaterWalkSystem into a message and choose who receives it. Each message checks its
 * fields when it is built, when it is encoded and when it is decoded, so a bad value throws
 * IllegalArgumentException instead of reaching the client mirrors.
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

public final class ShinobiProfileSyncService {
	/**
	 * Character cap for each of the three color strings. The same value limits the buffer read and
	 * write and the trimmed-length check, so encode and decode share one limit.
	 */
	private static final int CHAKRA_COLOR_FIELD_MAX_LENGTH = 64;
	/**
	 * The client handler class is named only as a string and invoked through ClientOnlyExecutor,
	 * so this class has no compile-time reference to it.
	 */
	private static final String CHAKRA_SATURATION_CLIENT_HANDLER =
			"net.mcreator.iceeramen.client.network.ChakraSaturationClientPacketHandler";

	/**
	 * Registers the three messages under ids 88, 89 and 127, which must be unique among the mod's
	 * messages and identical on both sides. Only the saturation message is restricted to
	 * PLAY_TO_CLIENT here.
	 */
	public ShinobiProfileSyncService(IceeramenModElements elements) {
		elements.addNetworkMessage(88, ProfileSyncMessage.class, ProfileSyncMessage::buffer, ProfileSyncMessage::new,
				ProfileSyncMessage::handler);
		elements.addNetworkMessage(89, ChakraSyncMessage.class, ChakraSyncMessage::buffer, ChakraSyncMessage::new,
				ChakraSyncMessage::handler);
		elements.addNetworkMessage(127, ChakraSaturationSyncMessage.class, ChakraSaturationSyncMessage::buffer,
				ChakraSaturationSyncMessage::new, ChakraSaturationSyncMessage::handler, NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * Sends a server player's full profile to every player in the dimension given by that player's
	 * world, including the player. A null entity throws; any entity that is not a
	 * ServerPlayerEntity is ignored without error.
	 */
	public static void sync(Entity entity, String source) {
		if (entity == null)
			throw new IllegalArgumentException(source + " requires an entity to sync.");
		if (entity instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) entity;
			World world = player.field_70170_p;
			IceeramenMod.PACKET_HANDLER.send(PacketDistributor.DIMENSION.with(world::func_234923_W_), createMessage(player, source));
		}
	}

	/**
	 * Sends the player's full profile to that player alone.
	 */
	public static void syncSelf(ServerPlayerEntity player, String source) {
		if (player == null)
			throw new IllegalArgumentException(source + " requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), createMessage(player, source));
	}

	/**
	 * Sends only current chakra to the owning player, using the smaller ChakraSyncMessage instead
	 * of the full profile.
	 */
	public static void syncSelfChakra(ServerPlayerEntity player, String source) {
		if (player == null)
			throw new IllegalArgumentException(source + " requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), createChakraMessage(player, source));
	}

	/** Broadcasts the changed player's profile to their dimension and sends every other player's profile to them. */
	public static void syncLifecycleBootstrap(ServerPlayerEntity changedPlayer, String source) {
		if (changedPlayer == null)
			throw new IllegalArgumentException(source + " requires a server player.");
		// Nothing is sent when the player has no world, or when func_201670_d returns true for
		// that world.
		if (changedPlayer.field_70170_p == null || changedPlayer.field_70170_p.func_201670_d())
			return;
		// The broadcast gives every player in the dimension the changed player's profile. The loop
		// below then gives the changed player everyone else's.
		sync(changedPlayer, source + " changed player");
		for (PlayerEntity player : changedPlayer.field_70170_p.func_217369_A()) {
			// Other players are told apart by comparing func_110124_au values, so the changed
			// player is skipped. Each remaining server player's profile goes only to the changed
			// player, who is the viewer.
			if (player instanceof ServerPlayerEntity && !player.func_110124_au().equals(changedPlayer.func_110124_au()))
				sendProfileToViewer(changedPlayer, (ServerPlayerEntity) player, source + " existing player");
		}
	}

	/**
	 * viewer is the only recipient; subject is the player whose profile the packet carries.
	 */
	private static void sendProfileToViewer(ServerPlayerEntity viewer, ServerPlayerEntity subject, String source) {
		if (viewer == null || subject == null)
			throw new IllegalArgumentException(source + " requires a viewer and subject player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer), createMessage(subject, source));
	}

	private static ProfileSyncMessage createMessage(ServerPlayerEntity player, String source) {
		// A null or empty source falls back to a fixed label. Each read below appends its own
		// suffix so that an exception names the value that failed; for example, source "login"
		// yields the label "login level".
		String syncSource = source == null || source.isEmpty() ? "profile sync" : source;
		double currentChakra = ShinobiProfile.getCurrentChakra(player, syncSource + " current chakra");
		double maxChakra = ShinobiBuildSystem.createMaxChakraSyncMirror(player);
		double level = ProgressionSystem.getLevelValue(player, syncSource + " level");
		double experience = ProgressionSystem.getExperience(player, syncSource + " experience");
		ChakraColorService.ChakraColorMirror chakraColorMirror = ChakraColorService.createSyncMirror(player);
		boolean chakraControlActive = ChakraWaterWalkSystem.getServerChakraControlActive(player);
		// func_145782_y supplies the int id that the client handler later looks up. The id must be
		// positive or the message constructor throws.
		return new ProfileSyncMessage(player.func_145782_y(), currentChakra, maxChakra, level, experience,
				chakraControlActive, chakraColorMirror);
	}

	private static ChakraSyncMessage createChakraMessage(ServerPlayerEntity player, String source) {
		String syncSource = source == null || source.isEmpty() ? "chakra sync" : source;
		return new ChakraSyncMessage(player.func_145782_y(),
				ShinobiProfile.getCurrentChakra(player, syncSource + " current chakra"));
	}

	public static class ChakraSyncMessage {
		public int target;
		public double currentChakra;

		/**
		 * Reads fields in the encoder's order (an int then a double, 12 bytes), rejects leftover
		 * bytes, and validates before assigning any field.
		 */
		public ChakraSyncMessage(PacketBuffer buffer) {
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

		/**
		 * Validates again because target and currentChakra are public, non-final fields that can
		 * change after construction.
		 */
		public static void buffer(ChakraSyncMessage message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Chakra sync packet");
			validateChakraSyncPayload(message.target, message.currentChakra);
			buffer.writeInt(message.target);
			buffer.writeDouble(message.currentChakra);
		}

		public static void handler(ChakraSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Chakra sync packet");
			NetworkEvent.Context context = contextSupplier.get();
			// Work is queued onto the main thread. The reception-side check turns the lambda into
			// a no-op if the packet arrives on the server.
			context.enqueueWork(() -> {
				if (context.getDirection().getReceptionSide().isServer())
					return;
				if (Minecraft.func_71410_x().field_71439_g == null
						|| Minecraft.func_71410_x().field_71439_g.field_70170_p == null)
					return;
				// The id is looked up in the local player's world. If that entity is not loaded on
				// this client, the update is dropped without error.
				Entity targetEntity = Minecraft.func_71410_x().field_71439_g.field_70170_p.func_73045_a(message.target);
				if (targetEntity == null)
					return;
				ShinobiProfile.setCurrentChakra(targetEntity, message.currentChakra, "Chakra sync");
			});
			// Set outside the queued work, so the packet is marked handled even when that work
			// later returns early.
			context.setPacketHandled(true);
		}

		private static void validateChakraSyncPayload(int entityId, double currentChakra) {
			if (entityId <= 0)
				throw new IllegalArgumentException("Chakra sync target entity id must be positive: " + entityId + ".");
			// Zero chakra is allowed. NaN, infinities and negatives such as -0.5 are rejected.
			if (!Double.isFinite(currentChakra) || currentChakra < 0.0)
				throw new IllegalArgumentException(
						"Chakra sync current chakra must be finite and non-negative: " + currentChakra + ".");
		}
	}

	/**
	 * Carries a saturation pool and a no-hunger flag to the client.
	 * ChakraSaturationPolicy.requireValidPool decides whether the pool is valid, and the check
	 * runs on construction, encode and decode.
	 */
	public static class ChakraSaturationSyncMessage {
		public final double remainingPoints;
		public final boolean noHungerEnabled;

		public ChakraSaturationSyncMessage(double remainingPoints, boolean noHungerEnabled) {
			ChakraSaturationPolicy.requireValidPool(remainingPoints, "Chakra saturation sync points");
			this.remainingPoints = remainingPoints;
			this.noHungerEnabled = noHungerEnabled;
		}

		/**
		 * Wire layout is a double then a boolean, 9 bytes, matching the write order in buffer
		 * below.
		 */
		public ChakraSaturationSyncMessage(PacketBuffer buffer) {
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
				if (context.getDirection().getReceptionSide().isServer())
					return;
				// Calls accept(double, boolean) on the named client class by reflection, passing
				// the decoded values.
				ClientOnlyExecutor.run(CHAKRA_SATURATION_CLIENT_HANDLER, "accept", new Class<?>[] { double.class,
						boolean.class }, message.remainingPoints, message.noHungerEnabled);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Full profile snapshot for one entity. The write order in buffer and the read order in the
	 * buffer constructor must stay identical, or every later field is misread.
	 */
	public static class ProfileSyncMessage {
		public int target;
		public double currentChakra;
		public double maxChakra;
		public double level;
		public double experience;
		public boolean chakraControlActive;
		public String chakraColorBase;
		public String chakraColorOverride;
		public String chakraColorOverrideSource;

		/**
		 * Reads an int, four doubles, a boolean and three strings capped at 64 characters each.
		 * The numbers are range-checked first, then the strings are trimmed and checked as color
		 * ids, then the override/source pairing is enforced.
		 */
		public ProfileSyncMessage(PacketBuffer buffer) {
			int decodedTarget = buffer.readInt();
			double decodedCurrentChakra = buffer.readDouble();
			double decodedMaxChakra = buffer.readDouble();
			double decodedLevel = buffer.readDouble();
			double decodedExperience = buffer.readDouble();
			this.chakraControlActive = buffer.readBoolean();
			String decodedBase = buffer.func_150789_c(CHAKRA_COLOR_FIELD_MAX_LENGTH);
			String decodedOverride = buffer.func_150789_c(CHAKRA_COLOR_FIELD_MAX_LENGTH);
			String decodedOverrideSource = buffer.func_150789_c(CHAKRA_COLOR_FIELD_MAX_LENGTH);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Profile sync packet");
			validateProfileSyncPayload(decodedTarget, decodedCurrentChakra, decodedMaxChakra, decodedLevel,
					decodedExperience);
			this.target = decodedTarget;
			this.currentChakra = decodedCurrentChakra;
			this.maxChakra = decodedMaxChakra;
			this.level = decodedLevel;
			this.experience = decodedExperience;
			this.chakraColorBase = requireChakraColorId("Profile sync base chakra color", decodedBase);
			this.chakraColorOverride = requireOptionalChakraColorId("Profile sync override chakra color", decodedOverride);
			this.chakraColorOverrideSource = requireOptionalSyncText("Profile sync override source", decodedOverrideSource);
			requireValidChakraColorPair(chakraColorOverride, chakraColorOverrideSource);
		}

		/**
		 * Server-side constructor. The mirror's base, override and source go through the same
		 * helpers as decoded strings, so both paths store the same trimmed forms.
		 */
		public ProfileSyncMessage(int entityId, double currentChakra, double maxChakra, double level, double experience,
				boolean chakraControlActive, ChakraColorService.ChakraColorMirror chakraColorMirror) {
			if (chakraColorMirror == null)
				throw new IllegalArgumentException("Profile sync requires a chakra color mirror.");
			validateProfileSyncPayload(entityId, currentChakra, maxChakra, level, experience);
			this.target = entityId;
			this.currentChakra = currentChakra;
			this.maxChakra = maxChakra;
			this.level = level;
			this.experience = experience;
			this.chakraControlActive = chakraControlActive;
			this.chakraColorBase = requireChakraColorId("Profile sync base chakra color", chakraColorMirror.base);
			this.chakraColorOverride = requireOptionalChakraColorId("Profile sync override chakra color",
					chakraColorMirror.override);
			this.chakraColorOverrideSource = requireOptionalSyncText("Profile sync override source", chakraColorMirror.source);
			requireValidChakraColorPair(chakraColorOverride, chakraColorOverrideSource);
		}

		public static void buffer(ProfileSyncMessage message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Profile sync packet");
			validateProfileSyncPayload(message.target, message.currentChakra, message.maxChakra, message.level,
					message.experience);
			buffer.writeInt(message.target);
			buffer.writeDouble(message.currentChakra);
			buffer.writeDouble(message.maxChakra);
			buffer.writeDouble(message.level);
			buffer.writeDouble(message.experience);
			buffer.writeBoolean(message.chakraControlActive);
			// The trimmed results are what gets written, not the raw fields, so surrounding
			// whitespace never crosses the wire.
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
				if (context.getDirection().getReceptionSide().isServer())
					return;
				if (Minecraft.func_71410_x().field_71439_g == null
						|| Minecraft.func_71410_x().field_71439_g.field_70170_p == null)
					return;
				Entity targetEntity = Minecraft.func_71410_x().field_71439_g.field_70170_p.func_73045_a(message.target);
				if (targetEntity == null)
					return;
				// Applies each mirrored value to the resolved entity in turn. A throw from any of
				// these calls skips the ones after it.
				ShinobiProfile.setCurrentChakra(targetEntity, message.currentChakra, "Profile sync");
				ShinobiProfile.setProgression(targetEntity, message.level, message.experience, "Profile sync");
				ShinobiBuildSystem.updateClientMaxChakraMirror(targetEntity, message.maxChakra);
				ChakraColorService.updateClientSyncMirror(targetEntity, message.chakraColorBase,
						message.chakraColorOverride, message.chakraColorOverrideSource);
				ChakraWaterWalkSystem.updateClientChakraControlActive(targetEntity, message.chakraControlActive);
			});
			context.setPacketHandled(true);
		}

		private static void validateProfileSyncPayload(int entityId, double currentChakra, double maxChakra,
				double level, double experience) {
			if (entityId <= 0)
				throw new IllegalArgumentException("Profile sync target entity id must be positive: " + entityId + ".");
			requireFiniteAtLeastZero("Profile sync current chakra", currentChakra);
			// Max chakra must be strictly positive, unlike current chakra and experience, which
			// may be zero.
			if (!Double.isFinite(maxChakra) || maxChakra <= 0.0)
				throw new IllegalArgumentException(
						"Profile sync max chakra must be finite and positive: " + maxChakra + ".");
			// Level is a double checked against the inclusive range 1 to 100: 1.0 and 100.0 pass,
			// while 0.5 and 100.5 throw.
			if (!Double.isFinite(level) || level < 1.0 || level > 100.0)
				throw new IllegalArgumentException("Profile sync level must be within 1-100: " + level + ".");
			requireFiniteAtLeastZero("Profile sync experience", experience);
		}

		private static void requireFiniteAtLeastZero(String label, double value) {
			if (!Double.isFinite(value) || value < 0.0)
				throw new IllegalArgumentException(label + " must be finite and non-negative: " + value + ".");
		}

		private static String requireChakraColorId(String label, String value) {
			// The base color is mandatory. Null throws, whitespace-only text trims to empty and
			// throws, and anything else must be accepted by ChakraColor.requireById.
			String trimmed = requireOptionalSyncText(label, value);
			if (trimmed.isEmpty())
				throw new IllegalArgumentException(label + " is required.");
			ChakraColor.requireById(trimmed, label);
			return trimmed;
		}

		/**
		 * An empty value means no override and skips the id lookup; non-empty text must be
		 * accepted by ChakraColor.requireById.
		 */
		private static String requireOptionalChakraColorId(String label, String value) {
			String trimmed = requireOptionalSyncText(label, value);
			if (!trimmed.isEmpty())
				ChakraColor.requireById(trimmed, label);
			return trimmed;
		}

		/**
		 * Null is rejected rather than treated as empty. The length limit applies after trimming,
		 * so a 70-character value with 10 spaces of padding passes as 60 characters.
		 */
		private static String requireOptionalSyncText(String label, String value) {
			if (value == null)
				throw new IllegalArgumentException(label + " cannot be null.");
			String trimmed = value.trim();
			if (trimmed.length() > CHAKRA_COLOR_FIELD_MAX_LENGTH)
				throw new IllegalArgumentException(label + " exceeds " + CHAKRA_COLOR_FIELD_MAX_LENGTH + " characters.");
			return trimmed;
		}

		private static void requireValidChakraColorPair(String override, String source) {
			// A source without an override is rejected, while an override without a source, or
			// neither, is accepted. For example, override "" with source "item" throws.
			if ((override == null || override.isEmpty()) && source != null && !source.isEmpty())
				throw new IllegalArgumentException("Profile sync override source requires an override chakra color.");
		}
	}
}
