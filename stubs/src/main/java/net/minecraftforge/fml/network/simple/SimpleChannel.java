// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.network.simple.SimpleChannel. Messages are
// registered by id; a message sent is encoded and decoded with the registered functions and handled on the
// receiving side with its context; a local client's message to the server is handled on the server's main
// thread in its next tick, as on the integrated server. A message for a player with no client connected, or for
// the server with no client playing, is kept and counted instead.
package net.minecraftforge.fml.network.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.concurrent.TickDelayedTask;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

public class SimpleChannel {
	private static final class Entry<M> {
		final int id;
		final Class<M> type;
		final BiConsumer<M, PacketBuffer> encoder;
		final Function<PacketBuffer, M> decoder;
		final BiConsumer<M, Supplier<NetworkEvent.Context>> handler;
		final Optional<NetworkDirection> direction;

		Entry(int id, Class<M> type, BiConsumer<M, PacketBuffer> encoder, Function<PacketBuffer, M> decoder,
				BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
			this.id = id;
			this.type = type;
			this.encoder = encoder;
			this.decoder = decoder;
			this.handler = handler;
			this.direction = direction;
		}
	}

	private final ResourceLocation name;
	private final String version;
	private final Predicate<String> clientAcceptedVersions;
	private final Predicate<String> serverAcceptedVersions;
	private final Map<Integer, Entry<?>> byId = new HashMap<>();
	private final Map<Class<?>, Entry<?>> byType = new HashMap<>();
	private final Set<ServerPlayerEntity> clients = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Map<ServerPlayerEntity, List<Object>> kept = new IdentityHashMap<>();
	private final List<Object> keptForServer = new ArrayList<>();
	private final List<BiConsumer<ServerPlayerEntity, Object>> sendListeners = new ArrayList<>();
	private ServerPlayerEntity localClient;

	public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
		this.name = name;
		this.version = version;
		this.clientAcceptedVersions = clientAcceptedVersions;
		this.serverAcceptedVersions = serverAcceptedVersions;
	}

	public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, PacketBuffer> encoder, Function<PacketBuffer, M> decoder,
			BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
		registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
	}

	public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, PacketBuffer> encoder, Function<PacketBuffer, M> decoder,
			BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer, Optional<NetworkDirection> networkDirection) {
		if (index < 0 || index > 255)
			throw new IllegalArgumentException("Message id " + index + " of " + messageType.getName() + " does not fit a byte");
		if (byId.containsKey(index))
			throw new IllegalArgumentException("Message id " + index + " of " + messageType.getName() + " is taken by " + byId.get(index).type.getName());
		Entry<M> entry = new Entry<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
		byId.put(index, entry);
		byType.put(messageType, entry);
	}

	public ResourceLocation getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public int messageCount() {
		return byId.size();
	}

	/** A client joins with its own protocol version: both sides must accept the other's. */
	public boolean connect(ServerPlayerEntity player, String clientVersion, boolean local) {
		if (!serverAcceptedVersions.test(clientVersion) || !clientAcceptedVersions.test(version))
			return false;
		clients.add(player);
		if (local)
			localClient = player;
		return true;
	}

	public void addSendListener(BiConsumer<ServerPlayerEntity, Object> listener) {
		sendListeners.add(listener);
	}

	public List<Object> keptFor(ServerPlayerEntity player) {
		return Collections.unmodifiableList(kept.getOrDefault(player, List.of()));
	}

	public int keptCount() {
		int count = keptForServer.size();
		for (List<Object> messages : kept.values())
			count += messages.size();
		return count;
	}

	public <M> void sendToServer(M message) {
		if (localClient == null) {
			keptForServer.add(message);
			return;
		}
		Runnable receive = encode(message, NetworkDirection.PLAY_TO_SERVER, localClient);
		MinecraftServer server = localClient.field_71133_b;
		server.func_212871_a_(new TickDelayedTask(server.func_71259_af(), receive));
	}

	/** The message as the player's client sends it: encoded, decoded and handled on the server with that sender. */
	public <M> void receiveFromClient(ServerPlayerEntity sender, M message) {
		deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
	}

	/** The messages the client side sent while no client was connected, now received from that player's client. */
	public int receiveKeptFromClient(ServerPlayerEntity sender) {
		List<Object> messages = new ArrayList<>(keptForServer);
		keptForServer.clear();
		for (Object message : messages)
			deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
		return messages.size();
	}

	public <M> void send(PacketDistributor.PacketTarget target, M message) {
		if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
			sendToServer(message);
			return;
		}
		for (ServerPlayerEntity player : target.players()) {
			for (BiConsumer<ServerPlayerEntity, Object> listener : sendListeners)
				listener.accept(player, message);
			if (clients.contains(player))
				deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
			else
				kept.computeIfAbsent(player, p -> new ArrayList<>()).add(message);
		}
	}

	private <M> void deliver(M message, NetworkDirection direction, ServerPlayerEntity sender) {
		encode(message, direction, sender).run();
	}

	/** Encodes the message now; the task returned decodes and handles it on the receiving side. */
	@SuppressWarnings("unchecked")
	private <M> Runnable encode(M message, NetworkDirection direction, ServerPlayerEntity sender) {
		Entry<M> entry = (Entry<M>) byType.get(message.getClass());
		if (entry == null)
			throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
		PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
		buffer.writeByte(entry.id);
		entry.encoder.accept(message, buffer);
		return () -> {
			Entry<M> received = (Entry<M>) byId.get((int) buffer.readUnsignedByte());
			M decoded = received.decoder.apply(buffer);
			if (received.direction.isPresent() && received.direction.get() != direction) {
				System.err.println("Message " + received.type.getName() + " arrived going " + direction + ", but is registered for " + received.direction.get() + "; dropped");
				return;
			}
			NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
			received.handler.accept(decoded, () -> context);
		};
	}
}
