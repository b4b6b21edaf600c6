/*
 * Turns a pasture domain state into a flat byte image and back. encode writes a leading format
 * number, then the identity fields, tier, species, health, lifecycle, defence, counters,
 * production state, raid state and loot contributions, and decode reads the same fields in the
 * same order through MiningFacilityStateCodec's readers. The two methods share no state: the
 * layout exists only in the order of their calls, so a field added, removed or moved in one must
 * be changed the same way in the other.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityStateCodec;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseRuntimeState;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;

/**
 * Byte image of a pasture domain state, in the layout of MiningFacilityStateCodec (whose field
 * helpers it uses). decode validates the restored state.
 */
public final class PastureStateCodec {
	private PastureStateCodec() {
	}

	public static byte[] encode(PastureDomainState state) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The format number 1 comes before every field; decode begins with the pasture id on the
		// stream that open returns.
		out.writeInt(1);
		MiningFacilityStateCodec.writeUuid(out, state.getPastureId());
		MiningFacilityStateCodec.writeString(out, state.getOwnerId());
		MiningFacilityStateCodec.writeUuid(out, state.getPlacerId());
		// The tier is stored as its level (ordinal plus one), not its name; fromLevel in decode
		// throws for anything outside 1 to 4.
		out.writeInt(state.getTier().getLevel());
		// A pasture without a primary species writes a null string, and decode turns that null
		// back into a null species instead of parsing it.
		MiningFacilityStateCodec.writeString(out,
				state.getPrimarySpecies() == null ? null : state.getPrimarySpecies().getId());
		out.writeDouble(state.getHealth());
		// Enums are stored by constant name, so renaming a lifecycle or raid phase constant makes
		// older images fail in valueOf with IllegalArgumentException.
		out.writeUTF(state.getLifecycleState().name());
		out.writeLong(state.getAutomaticReconstructionUntilGameTick());
		// One call writes both the defence state and its runtime state; decode reads them back
		// with two calls, state first.
		MiningFacilityStateCodec.writeDefense(out, state.getDefenseState(), state.getDefenseRuntimeState());
		out.writeLong(state.getRevision());
		out.writeLong(state.getTierEpoch());
		out.writeLong(state.getLivestockGeneration());
		PastureProductionState production = state.getProductionState();
		out.writeLong(production.getStoredLeather());
		out.writeLong(production.getStoredWool());
		out.writeLong(production.getLeatherWorkRemainder());
		out.writeLong(production.getWoolWorkRemainder());
		out.writeInt(production.getUncommittedWheat());
		out.writeLong(production.getFundedOperatingTicks());
		out.writeLong(production.getLastProcessedGameTick());
		out.writeLong(production.getUpkeepRevision());
		out.writeLong(production.getPendingRaidPausedTicks());
		PastureRaidState raid = state.getRaidState();
		out.writeUTF(raid.getPhase().name());
		MiningFacilityStateCodec.writeString(out, raid.getLockedCaptureVillage());
		MiningFacilityStateCodec.writeString(out, raid.getCapturingVillage());
		out.writeLong(raid.getCaptureProgressTicks());
		out.writeLong(raid.getAbandonedCaptureTicks());
		MiningFacilityStateCodec.writeUuid(out, raid.getCaptureInitiator());
		out.writeLong(raid.getPhaseEndsAtGameTick());
		out.writeLong(raid.getProtectionUntilGameTick());
		out.writeLong(raid.getRaidGeneration());
		out.writeLong(raid.getLastResolvedRaidGeneration());
		out.writeLong(raid.getLastProcessedGameTick());
		MiningFacilityStateCodec.writeContributions(out, state.getLootContributions().snapshot());
		out.flush();
		return bytes.toByteArray();
	}

	public static PastureDomainState decode(byte[] image) throws IOException {
		DataInputStream in = MiningFacilityStateCodec.open(image);
		UUID pastureId = MiningFacilityStateCodec.readUuid(in);
		String owner = MiningFacilityStateCodec.readString(in);
		UUID placerId = MiningFacilityStateCodec.readUuid(in);
		PastureTier tier = PastureTier.fromLevel(in.readInt());
		String species = MiningFacilityStateCodec.readString(in);
		double health = in.readDouble();
		PastureLifecycleState lifecycle = PastureLifecycleState.valueOf(in.readUTF());
		long reconstructionUntil = in.readLong();
		FacilityDefenseState defense = MiningFacilityStateCodec.readDefenseState(in);
		FacilityDefenseRuntimeState runtime = MiningFacilityStateCodec.readDefenseRuntime(in);
		long revision = in.readLong();
		long tierEpoch = in.readLong();
		long livestockGeneration = in.readLong();
		// Java evaluates arguments left to right, so the reads inside this restore call happen in
		// the order encode wrote the nine production values, the int for uncommitted wheat being
		// the fifth.
		PastureProductionState production = PastureProductionState.restore(in.readLong(), in.readLong(),
				in.readLong(), in.readLong(), in.readInt(), in.readLong(), in.readLong(), in.readLong(),
				in.readLong());
		PastureRaidState raid = PastureRaidState.restore(PastureRaidPhase.valueOf(in.readUTF()),
				MiningFacilityStateCodec.readString(in), MiningFacilityStateCodec.readString(in), in.readLong(),
				in.readLong(), MiningFacilityStateCodec.readUuid(in), in.readLong(), in.readLong(), in.readLong(),
				in.readLong(), in.readLong());
		PastureLootContributions loot = new PastureLootContributions();
		// The count is read with PastureLootContributions.MAX_CONTRIBUTORS as its limit, then each
		// entry is a UUID followed by its double share, recorded in stream order.
		for (int i = MiningFacilityStateCodec.readCount(in, PastureLootContributions.MAX_CONTRIBUTORS); i > 0; i--)
			loot.record(MiningFacilityStateCodec.readUuid(in), in.readDouble());
		// requireEnd runs before any state is built, and validate runs on the restored state
		// before it is returned, so an image failing either check throws instead of yielding a
		// state.
		MiningFacilityStateCodec.requireEnd(in);
		PastureDomainState state = PastureDomainState.restore(pastureId, owner, placerId, tier,
				species == null ? null : PastureSpecies.parse(species), health, lifecycle, reconstructionUntil,
				defense, runtime, revision, tierEpoch, livestockGeneration, production, raid, loot);
		state.validate();
		return state;
	}
}
