/*
 * Records the pasture, livestock generation, species, authored slot, root and facing that an
 * animal is bound to, and stores them in the animal's NBT. The constructor enforces every field
 * rule. write nests the fields in one child compound, and read reverses that, returning null
 * instead of throwing when the tag is missing, malformed, of another schema or of another species.
 * belongsTo and isCurrentGeneration let callers match a binding against a pasture id and a
 * generation.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;

/** Durable identity stored in a live managed animal. */
public final class PastureLivestockBinding {
    /**
     * Written into every tag; read rejects any other schema value.
     */
    private static final int SCHEMA = 1;
    private static final String ROOT_KEY = "PastureBinding";
    private static final String SCHEMA_KEY = "Schema";
    private static final String PASTURE_KEY = "PastureId";
    private static final String GENERATION_KEY = "GenerationId";
    private static final String SPECIES_KEY = "Species";
    private static final String SLOT_KEY = "Slot";
    private static final String ROOT_POS_KEY = "RootPos";
    private static final String FACING_KEY = "Facing";

    private final UUID pastureId;
    private final long generation;
    private final PastureSpecies species;
    private final int slot;
    private final BlockPos root;
    private final Direction facing;

    public PastureLivestockBinding(UUID pastureId, long generation, PastureSpecies species, int slot,
                                   BlockPos root, Direction facing) {
        // The slot must lie between 0 and the species' authored slot count minus one; with four
        // slots, 0 to 3 pass and 4 fails. Only horizontal facings are accepted.
        if (pastureId == null || generation < 0L || species == null || root == null || facing == null
                || !facing.func_176740_k().func_176722_c()
                || slot < 0 || slot >= PastureSceneGeometry.maximumAuthoredSlots(species)) {
            throw new IllegalArgumentException("Managed livestock requires a complete authored pasture slot.");
        }
        this.pastureId = pastureId;
        this.generation = generation;
        this.species = species;
        this.slot = slot;
        this.root = root.func_185334_h();
        this.facing = facing;
    }

    public UUID getPastureId() {
        return pastureId;
    }

    public long getGeneration() {
        return generation;
    }

    public PastureSpecies getSpecies() {
        return species;
    }

    public int getSlot() {
        return slot;
    }

    public BlockPos getRoot() {
        return root;
    }

    public Direction getFacing() {
        return facing;
    }

    public boolean belongsTo(UUID candidatePastureId) {
        return pastureId.equals(candidatePastureId);
    }

    public boolean isCurrentGeneration(long candidateGeneration) {
        return generation == candidateGeneration;
    }

    public void write(CompoundNBT parent) {
        if (parent == null) {
            throw new IllegalArgumentException("A parent livestock tag is required.");
        }
        // The fields go into a new child compound that is placed in the parent under the
        // PastureBinding key.
        CompoundNBT encoded = new CompoundNBT();
        encoded.func_74768_a(SCHEMA_KEY, SCHEMA);
        encoded.func_186854_a(PASTURE_KEY, pastureId);
        encoded.func_74772_a(GENERATION_KEY, generation);
        encoded.func_74778_a(SPECIES_KEY, species.getId());
        encoded.func_74768_a(SLOT_KEY, slot);
        // The root is stored in packed long form, which read turns back into a position.
        encoded.func_74772_a(ROOT_POS_KEY, root.func_218275_a());
        encoded.func_74778_a(FACING_KEY, facing.func_176742_j());
        parent.func_218657_a(ROOT_KEY, encoded);
    }

    @Nullable
    public static PastureLivestockBinding read(CompoundNBT parent, PastureSpecies expectedSpecies) {
        // A null parent, a null expected species, or no binding compound yields null, the same
        // result as a malformed tag.
        if (parent == null || expectedSpecies == null || !parent.func_150297_b(ROOT_KEY, 10)) {
            return null;
        }
        try {
            CompoundNBT encoded = parent.func_74775_l(ROOT_KEY);
            // Each key must exist with the tag type it was written with, and the schema must equal
            // SCHEMA; any miss returns null before values are parsed.
            if (!encoded.func_150297_b(SCHEMA_KEY, 99) || encoded.func_74762_e(SCHEMA_KEY) != SCHEMA
                    || !encoded.func_186855_b(PASTURE_KEY)
                    || !encoded.func_150297_b(GENERATION_KEY, 4)
                    || !encoded.func_150297_b(SPECIES_KEY, 8)
                    || !encoded.func_150297_b(SLOT_KEY, 99)
                    || !encoded.func_150297_b(ROOT_POS_KEY, 4)
                    || !encoded.func_150297_b(FACING_KEY, 8)) {
                return null;
            }
            PastureSpecies species = PastureSpecies.parse(encoded.func_74779_i(SPECIES_KEY));
            Direction facing = Direction.func_176739_a(encoded.func_74779_i(FACING_KEY));
            // A binding written for another species is refused, so a binding is returned only when
            // its species matches the expected one.
            if (species != expectedSpecies || facing == null || !facing.func_176740_k().func_176722_c()) {
                return null;
            }
            return new PastureLivestockBinding(
                    encoded.func_186857_a(PASTURE_KEY),
                    encoded.func_74763_f(GENERATION_KEY),
                    species,
                    encoded.func_74762_e(SLOT_KEY),
                    BlockPos.func_218283_e(encoded.func_74763_f(ROOT_POS_KEY)),
                    facing);
        } catch (RuntimeException ignored) {
            // Constructor rejections, such as a negative generation or an out-of-range slot, end
            // up here and also give null.
            return null;
        }
    }

    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (!(value instanceof PastureLivestockBinding)) {
            return false;
        }
        PastureLivestockBinding other = (PastureLivestockBinding) value;
        // Compares all six fields, the same ones hashCode uses, so equal bindings hash alike.
        return slot == other.slot && pastureId.equals(other.pastureId) && generation == other.generation
                && species == other.species && root.equals(other.root) && facing == other.facing;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pastureId, generation, species, slot, root, facing);
    }
}
