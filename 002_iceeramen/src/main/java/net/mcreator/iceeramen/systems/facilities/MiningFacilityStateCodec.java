/*
 * Writes a mining facility state as a fixed sequence of big-endian fields behind a schema int, and
 * reads it back in the same sequence. decode must read exactly what encode wrote, field for field,
 * so a field added, removed or reordered on one side has to change on the other. The public
 * helpers carry the shared framing. open checks the header, readCount bounds list lengths, the
 * nullable strings and UUIDs carry a presence flag, and requireEnd closes an image.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseRuntimeState;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;

/**
 * Byte image of a mining facility domain state, as the tile entity, the world index and the
 * receipts store it. The same state always gives the same bytes, so images compare with
 * Arrays.equals. decode validates the restored state; a short, trailing or inconsistent image
 * throws.
 */
public final class MiningFacilityStateCodec {
	/**
	 * Leading int of every image; open rejects any other value, so a changed field layout needs a
	 * new number or old images would be read with the wrong layout.
	 */
	private static final int SCHEMA = 1;

	private MiningFacilityStateCodec() {
	}

	/**
	 * Fields go out in a fixed order with fixed widths; nothing in the bytes names a field, so
	 * only this order defines the format.
	 */
	public static byte[] encode(MiningFacilityDomainState state) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(SCHEMA);
		writeUuid(out, state.getFacilityId());
		writeString(out, state.getOwnerVillageId());
		writeUuid(out, state.getPlacerId());
		out.writeUTF(state.getResource().getSerializedName());
		out.writeInt(state.getTier().getLevel());
		out.writeDouble(state.getHealth());
		out.writeUTF(state.getLifecycleState().name());
		out.writeLong(state.getRevision());
		out.writeLong(state.getTierEpoch());
		// The defense block sits between the tier epoch and the reconstruction tick; decode reads
		// it back with readDefenseState followed by readDefenseRuntime.
		writeDefense(out, state.getDefenseState(), state.getDefenseRuntimeState());
		out.writeLong(state.getReconstructionEndsAtGameTick());
		MiningFacilityProductionState production = state.getProductionState();
		out.writeLong(production.getStoredOutput());
		out.writeLong(production.getProductionWorkRemainder());
		out.writeInt(production.getUncommittedChakraOre());
		out.writeLong(production.getFundedOperatingTicks());
		out.writeLong(production.getLastProcessedGameTick());
		out.writeLong(production.getUpkeepRevision());
		out.writeLong(production.getPendingRaidPausedTicks());
		MiningFacilityRaidState raid = state.getRaidState();
		out.writeUTF(raid.getPhase().name());
		writeString(out, raid.getLockedCaptureVillage());
		writeString(out, raid.getCapturingVillage());
		out.writeLong(raid.getCaptureProgressTicks());
		out.writeLong(raid.getContestedCaptureTicks());
		writeUuid(out, raid.getCaptureInitiator());
		out.writeLong(raid.getPhaseEndsAtGameTick());
		out.writeLong(raid.getProtectionUntilGameTick());
		out.writeLong(raid.getRaidGeneration());
		out.writeLong(raid.getLastResolvedRaidGeneration());
		out.writeLong(raid.getLastProcessedGameTick());
		writeContributions(out, state.getLootContributions().snapshot());
		out.flush();
		return bytes.toByteArray();
	}

	/**
	 * Java evaluates arguments left to right, so the reads inside the restore calls below happen
	 * in parameter order; reordering those parameters changes the read order and breaks every
	 * stored image.
	 */
	public static MiningFacilityDomainState decode(byte[] image) throws IOException {
		DataInputStream in = open(image);
		UUID facilityId = readUuid(in);
		String owner = readString(in);
		UUID placerId = readUuid(in);
		MiningFacilityResource resource = MiningFacilityResource.fromSerializedName(in.readUTF());
		MiningFacilityTier tier = MiningFacilityTier.fromLevel(in.readInt());
		double health = in.readDouble();
		// Enum valueOf throws IllegalArgumentException, not IOException, for a stored name that is
		// no longer in the enum; the raid phase below behaves the same way.
		MiningFacilityLifecycleState lifecycle = MiningFacilityLifecycleState.valueOf(in.readUTF());
		long revision = in.readLong();
		long tierEpoch = in.readLong();
		FacilityDefenseState defense = readDefenseState(in);
		FacilityDefenseRuntimeState runtime = readDefenseRuntime(in);
		long reconstructionEnds = in.readLong();
		// The seven values come in encode's order: stored output, work remainder, the int ore
		// count, funded ticks, last processed tick, upkeep revision and paused raid ticks.
		MiningFacilityProductionState production = MiningFacilityProductionState.restore(in.readLong(),
				in.readLong(), in.readInt(), in.readLong(), in.readLong(), in.readLong(), in.readLong());
		// Phase name, then the locked capture village before the capturing village, then the eight
		// capture and timing fields in the order encode wrote them.
		MiningFacilityRaidState raid = MiningFacilityRaidState.restore(
				MiningFacilityRaidPhase.valueOf(in.readUTF()), readString(in), readString(in), in.readLong(),
				in.readLong(), readUuid(in), in.readLong(), in.readLong(), in.readLong(), in.readLong(),
				in.readLong());
		MiningFacilityLootContributions loot = new MiningFacilityLootContributions();
		// A negative count, or one above MAX_CONTRIBUTORS, is rejected before any entry is read;
		// each entry is a UUID and a double.
		for (int i = readCount(in, MiningFacilityLootContributions.MAX_CONTRIBUTORS); i > 0; i--)
			loot.restoreEntry(readUuid(in), in.readDouble());
		// Checked before the state is built, so an image with extra bytes never reaches restore or
		// validate.
		requireEnd(in);
		MiningFacilityDomainState state = MiningFacilityDomainState.restore(facilityId, owner, placerId, resource,
				tier, health, lifecycle, revision, tierEpoch, defense, runtime, reconstructionEnds, production,
				raid, loot);
		state.validate();
		return state;
	}

	/**
	 * Null or empty images throw here, and one to three bytes make readInt throw EOFException,
	 * also an IOException. Callers reading their own images call open first, then their fields,
	 * then requireEnd.
	 */
	public static DataInputStream open(byte[] image) throws IOException {
		if (image == null || image.length == 0)
			throw new IOException("Facility state image is empty.");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(image));
		if (in.readInt() != SCHEMA)
			throw new IOException("Facility state image has an unknown schema.");
		return in;
	}

	/**
	 * read returns -1 only at the end, so a single extra byte fails.
	 */
	public static void requireEnd(DataInputStream in) throws IOException {
		if (in.read() != -1)
			throw new IOException("Facility state image has trailing bytes.");
	}

	/**
	 * Five defense fields, then the runtime fields, then participants as a count and UUIDs in the
	 * set's iteration order. readDefenseRuntime accepts at most
	 * FacilityDefenseRuntimeState.MAX_PERSISTED_PARTICIPANTS of them.
	 */
	public static void writeDefense(DataOutputStream out, FacilityDefenseState defense,
			FacilityDefenseRuntimeState runtime) throws IOException {
		out.writeInt(defense.getGuardTier());
		out.writeLong(defense.getGuardEpoch());
		writeString(out, defense.getBossContractId());
		out.writeLong(defense.getBossContractEpoch());
		out.writeLong(defense.getBossReplacementAvailableAtGameTick());
		out.writeLong(runtime.getDefenseGeneration());
		out.writeLong(runtime.getAttemptStartedAtGameTick());
		writeString(out, runtime.getAttackingVillageId());
		out.writeInt(runtime.getWaveNumber());
		out.writeLong(runtime.getNextWaveAtGameTick());
		out.writeLong(runtime.getStandDownUntilGameTick());
		writeString(out, runtime.getBossDeployedContractId());
		out.writeLong(runtime.getBossDeployedGeneration());
		out.writeLong(runtime.getBossDeployedAttemptStartedAtGameTick());
		out.writeLong(runtime.getLastBossDeploymentGameTick());
		out.writeBoolean(runtime.isRetainedEngagementActive());
		out.writeInt(runtime.getParticipants().size());
		for (UUID participant : runtime.getParticipants())
			writeUuid(out, participant);
	}

	/**
	 * Reads the first five values that writeDefense wrote, so it must come immediately before
	 * readDefenseRuntime.
	 */
	public static FacilityDefenseState readDefenseState(DataInputStream in) throws IOException {
		return FacilityDefenseState.restore(in.readInt(), in.readLong(), readString(in), in.readLong(),
				in.readLong());
	}

	/**
	 * Reads into locals because the image stores the retained flag before the participants, while
	 * restore takes the participants first; reading directly inside the argument list would swap
	 * them.
	 */
	public static FacilityDefenseRuntimeState readDefenseRuntime(DataInputStream in) throws IOException {
		long generation = in.readLong();
		long attemptStarted = in.readLong();
		String attackingVillage = readString(in);
		int wave = in.readInt();
		long nextWave = in.readLong();
		long standDown = in.readLong();
		String bossContract = readString(in);
		long bossGeneration = in.readLong();
		long bossAttemptStarted = in.readLong();
		long lastBossDeployment = in.readLong();
		boolean retained = in.readBoolean();
		Set<UUID> participants = new LinkedHashSet<UUID>();
		// A repeated UUID collapses in the set, so the restored set can be smaller than the count.
		for (int i = readCount(in, FacilityDefenseRuntimeState.MAX_PERSISTED_PARTICIPANTS); i > 0; i--)
			participants.add(readUuid(in));
		return FacilityDefenseRuntimeState.restore(generation, attemptStarted, attackingVillage, wave, nextWave,
				standDown, bossContract, bossGeneration, bossAttemptStarted, lastBossDeployment, participants,
				retained);
	}

	/** Contributions in the snapshot's UUID order, so equal ledgers give equal bytes. */
	public static void writeContributions(DataOutputStream out, Map<UUID, Double> snapshot) throws IOException {
		out.writeInt(snapshot.size());
		for (Map.Entry<UUID, Double> entry : snapshot.entrySet()) {
			writeUuid(out, entry.getKey());
			out.writeDouble(entry.getValue().doubleValue());
		}
	}

	/**
	 * A count of 0 is valid and skips the caller's loop; -1 or maximum + 1 throws.
	 */
	public static int readCount(DataInputStream in, int maximum) throws IOException {
		int count = in.readInt();
		if (count < 0 || count > maximum)
			throw new IOException("Facility state image has an invalid entry count.");
		return count;
	}

	/**
	 * A presence flag, then the value, so null costs one byte. writeUTF throws
	 * UTFDataFormatException when the modified UTF-8 form exceeds 65,535 bytes.
	 */
	public static void writeString(DataOutputStream out, String value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null)
			out.writeUTF(value);
	}

	public static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	/**
	 * Null is one false byte; a UUID takes 17 bytes, the flag and two longs.
	 */
	public static void writeUuid(DataOutputStream out, UUID value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeLong(value.getMostSignificantBits());
			out.writeLong(value.getLeastSignificantBits());
		}
	}

	public static UUID readUuid(DataInputStream in) throws IOException {
		// Left-to-right evaluation reads the most significant half first, matching writeUuid.
		return in.readBoolean() ? new UUID(in.readLong(), in.readLong()) : null;
	}
}
