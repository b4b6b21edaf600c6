package net.mcreator.iceeramen.systems.bosses;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Durable list of the Hourly Sage rewards and contracts still owed to players, kept in one file
 * of the world folder. Each settled encounter is written once with its recipients; a reward
 * leaves the list when it is acknowledged. Every change rewrites the file through a temporary
 * file and a move, so a stop mid-write keeps the old list.
 */
final class HourlySageBossRewardOutbox {
	private static final String FILE_NAME = "iceeramen_hourly_sage_rewards.txt";

	private final Path file;
	private final Set<UUID> settledEncounters = new LinkedHashSet<>();
	private final List<PendingReward> pending = new ArrayList<>();
	private boolean closed;

	private HourlySageBossRewardOutbox(Path file) {
		this.file = file;
	}

	/**
	 * Lines are "E encounter" for a settled encounter and "R encounter player template" or
	 * "C encounter player template" for a pending reward or contract, tab separated.
	 */
	static HourlySageBossRewardOutbox open(Path worldFolder) throws IOException {
		HourlySageBossRewardOutbox outbox = new HourlySageBossRewardOutbox(worldFolder.resolve(FILE_NAME));
		if (!Files.exists(outbox.file))
			return outbox;
		for (String line : Files.readAllLines(outbox.file, StandardCharsets.UTF_8)) {
			String[] parts = line.split("\t", -1);
			if (parts.length == 2 && "E".equals(parts[0])) {
				outbox.settledEncounters.add(UUID.fromString(parts[1]));
			} else if (parts.length == 4 && ("R".equals(parts[0]) || "C".equals(parts[0]))) {
				outbox.pending.add(new PendingReward(UUID.fromString(parts[1]), UUID.fromString(parts[2]), parts[3],
						"C".equals(parts[0])));
			} else if (!line.isEmpty()) {
				throw new IOException("Hourly Sage reward outbox line is malformed: " + line);
			}
		}
		return outbox;
	}

	boolean hasEncounter(UUID encounterId) {
		return encounterId != null && settledEncounters.contains(encounterId);
	}

	/** Writing an encounter that is already settled changes nothing. */
	void enqueueEncounter(UUID encounterId, String templateId, List<UUID> rewardRecipients,
			List<UUID> contractRecipients) throws IOException {
		if (encounterId == null || templateId == null || templateId.isEmpty() || templateId.contains("\t")
				|| templateId.contains("\n") || rewardRecipients == null || contractRecipients == null)
			throw new IllegalArgumentException("Hourly Sage settlement is incomplete.");
		requireOpen();
		if (settledEncounters.contains(encounterId))
			return;
		List<PendingReward> added = new ArrayList<>();
		for (UUID player : rewardRecipients)
			added.add(new PendingReward(encounterId, player, templateId, false));
		for (UUID player : contractRecipients)
			added.add(new PendingReward(encounterId, player, templateId, true));
		settledEncounters.add(encounterId);
		pending.addAll(added);
		try {
			save();
		} catch (IOException failed) {
			settledEncounters.remove(encounterId);
			pending.removeAll(added);
			throw failed;
		}
	}

	/** A copy, so acknowledging while walking it is safe. */
	List<PendingReward> pendingFor(UUID playerId) {
		List<PendingReward> result = new ArrayList<>();
		for (PendingReward reward : pending)
			if (reward.playerId.equals(playerId))
				result.add(reward);
		return result;
	}

	void acknowledge(UUID encounterId, UUID playerId) throws IOException {
		acknowledge(encounterId, playerId, false);
	}

	void acknowledge(UUID encounterId, UUID playerId, boolean contract) throws IOException {
		requireOpen();
		for (int i = 0; i < pending.size(); i++) {
			PendingReward reward = pending.get(i);
			if (reward.encounterId.equals(encounterId) && reward.playerId.equals(playerId)
					&& reward.contract == contract) {
				pending.remove(i);
				try {
					save();
				} catch (IOException failed) {
					pending.add(i, reward);
					throw failed;
				}
				return;
			}
		}
	}

	void close() {
		closed = true;
	}

	private void requireOpen() throws IOException {
		if (closed)
			throw new IOException("Hourly Sage reward outbox is closed.");
	}

	private void save() throws IOException {
		StringBuilder text = new StringBuilder();
		for (UUID encounter : settledEncounters)
			text.append("E\t").append(encounter).append('\n');
		for (PendingReward reward : pending)
			text.append(reward.contract ? "C\t" : "R\t").append(reward.encounterId).append('\t')
					.append(reward.playerId).append('\t').append(reward.templateId).append('\n');
		Files.createDirectories(file.getParent());
		Path temporary = file.resolveSibling(FILE_NAME + ".tmp");
		Files.write(temporary, text.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	static final class PendingReward {
		private final UUID encounterId;
		private final UUID playerId;
		private final String templateId;
		private final boolean contract;

		private PendingReward(UUID encounterId, UUID playerId, String templateId, boolean contract) {
			this.encounterId = encounterId;
			this.playerId = playerId;
			this.templateId = templateId;
			this.contract = contract;
		}

		UUID getEncounterId() {
			return encounterId;
		}

		UUID getPlayerId() {
			return playerId;
		}

		String getTemplateId() {
			return templateId;
		}

		boolean isContract() {
			return contract;
		}

		/** The key of the player's reward marker; a contract has its own. */
		String getReceiptKey() {
			return encounterId + (contract ? ":contract:" : ":reward:") + playerId;
		}
	}
}
