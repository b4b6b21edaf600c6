package net.mcreator.iceeramen.systems.dungeons.run;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.dungeons.DungeonDefinition;
import net.minecraft.block.BlockState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

/**
 * The layout of one dungeon: its stages (waves / the boss fight / the vault), their bounds, and the {@code gate_plane} and
 * {@code spawn_door} volumes belonging to them, with the exact cells and block states recorded in the definition.
 */
public final class DungeonLayout {

	public final DungeonDefinition def;
	public final List<Stage> stages;

	private DungeonLayout(DungeonDefinition def) {
		this.def = def;
		List<Stage> stages = new ArrayList<>();
		// Only wave, boss and vault segments become stages. An index is a position among stages,
		// not among all segments.
		for (DungeonDefinition.Segment segment : def.segments)
			if ("wave".equals(segment.role) || "boss".equals(segment.role) || "vault".equals(segment.role))
				stages.add(new Stage(stages.size(), segment, def));
		this.stages = Collections.unmodifiableList(stages);
	}

	// --- one layout per definition, reused across runs ----
	private static final java.util.Map<String, DungeonLayout> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * The layout of {@code def}, parsed once. Cached by definition id; rebuilt when the cached layout belongs to a different
	 * definition object.
	 */
	public static DungeonLayout of(DungeonDefinition def) {
		DungeonLayout cached = CACHE.get(def.id);
		// Compared by identity. A new definition object with an existing id replaces the cached
		// layout, while the same object reuses it.
		if (cached == null || cached.def != def)
			CACHE.put(def.id, cached = new DungeonLayout(def));
		return cached;
	}

	/** A stage by its {@code segment} name, or by 1-based order ({@code "2"}), or {@code null}. */
	@Nullable
	public Stage stage(String segmentOrIndex) {
		// Index is 0-based, so "1" finds the first stage.
		for (Stage stage : stages)
			if (stage.segment.equals(segmentOrIndex) || String.valueOf(stage.index + 1).equals(segmentOrIndex))
				return stage;
		return null;
	}

	/**
	 * One room: a segment plus its gate volumes and its world box.
	 */
	public static final class Stage {

		public final int index;
		public final String segment;
		public final String role;
		/** Segment bounds: origin to origin + width/height/depth. */
		public final AxisAlignedBB box;
		/** {@code gate_plane} regions of this segment, in declaration order. */
		public final List<Gate> gates;
		/** {@code spawn_door} regions of this segment, in declaration order. */
		public final List<Gate> spawnDoors;

		Stage(int index, DungeonDefinition.Segment segment, DungeonDefinition def) {
			this.index = index;
			this.segment = segment.name;
			this.role = segment.role;
			BlockPos o = segment.origin;
			// For example, origin x 10 and width 5 give x 10 to 15, covering blocks 10–14.
			this.box = new AxisAlignedBB(o.func_177958_n(), o.func_177956_o(), o.func_177952_p(),
					o.func_177958_n() + segment.width, o.func_177956_o() + segment.height, o.func_177952_p() + segment.depth);
			List<Gate> gates = new ArrayList<>();
			List<Gate> spawnDoors = new ArrayList<>();
			for (com.google.gson.JsonObject r : def.regions) {
				if (!segment.name.equals(str(r, "segment")))
					continue;
				String kind = str(r, "kind");
				// A gate_plane without "closed" or a spawn_door without "open" is skipped
				// entirely. Gates keep their closed cells; spawn doors keep their open cells.
				if ("gate_plane".equals(kind) && r.has("closed"))
					gates.add(new Gate(r, r.getAsJsonArray("closed"), this.box, false));
				else if ("spawn_door".equals(kind) && r.has("open"))
					spawnDoors.add(new Gate(r, r.getAsJsonArray("open"), this.box, true));
			}
			this.gates = Collections.unmodifiableList(gates);
			this.spawnDoors = Collections.unmodifiableList(spawnDoors);
		}

		public boolean isWave() {
			return "wave".equals(role);
		}

		public boolean isBoss() {
			return "boss".equals(role);
		}

		public boolean isVault() {
			return "vault".equals(role);
		}

		/** Interior containment: inset one block on each side along X and Z, full height along Y. */
		public boolean contains(double x, double y, double z) {
			// Upper bounds are exclusive. For a box with x 10 to 15, the interior is 11 <= x < 14.
			return x >= box.field_72340_a + 1 && x < box.field_72336_d - 1
					&& y >= box.field_72338_b && y < box.field_72337_e
					&& z >= box.field_72339_c + 1 && z < box.field_72334_f - 1;
		}

		@Nullable
		public Gate gate(String id) {
			for (Gate gate : gates)
				if (gate.id.equals(id))
					return gate;
			return null;
		}

		@Nullable
		public Gate spawnDoor(String id) {
			for (Gate gate : spawnDoors)
				if (gate.id.equals(id))
					return gate;
			return null;
		}
	}

	/**
	 * One axis-aligned plane of a room, carrying the exact cells and block states recorded for it.
	 */
	public static final class Gate {

		public final String id;
		/** {@code true} for a {@code spawn_door} region, {@code false} for a {@code gate_plane}. */
		public final boolean spawnDoor;
		public final Direction.Axis axis;
		/** Block-layer coordinate on {@link #axis} that the plane occupies. */
		public final int plane;
		/** {@code +1} if interior lies toward +axis, {@code -1} toward -axis, from the room centre vs plane. */
		public final int interiorSign;
		/** Plane bounds as authored. {@code min == max} on {@link #axis}. */
		public final int[] min;
		public final int[] max;
		public final List<BlockPos> positions;
		public final List<BlockState> states;

		Gate(com.google.gson.JsonObject region, com.google.gson.JsonArray cells, AxisAlignedBB room, boolean spawnDoor) {
			this.id = str(region, "id");
			this.spawnDoor = spawnDoor;
			this.min = ints(region.getAsJsonArray("min"));
			this.max = ints(region.getAsJsonArray("max"));
			// The first axis with min == max becomes the plane's axis, with X tested before Z. Y
			// is the fallback even when min[1] != max[1].
			if (min[0] == max[0])
				this.axis = Direction.Axis.X;
			else if (min[2] == max[2])
				this.axis = Direction.Axis.Z;
			else
				this.axis = Direction.Axis.Y;
			this.plane = axis == Direction.Axis.X ? min[0] : axis == Direction.Axis.Z ? min[2] : min[1];
			// For example, a room with x 10 to 20 has centre 15. A plane at 19 gives 15 >= 19.5
			// false, so the sign is -1. A plane at 10 gives +1.
			double centre = axis == Direction.Axis.X ? (room.field_72340_a + room.field_72336_d) / 2
					: axis == Direction.Axis.Z ? (room.field_72339_c + room.field_72334_f) / 2
					: (room.field_72338_b + room.field_72337_e) / 2;
			// Interior is the side the room centre is on.
			this.interiorSign = centre >= plane + 0.5D ? 1 : -1;
			List<BlockPos> positions = new ArrayList<>();
			List<BlockState> states = new ArrayList<>();
			for (com.google.gson.JsonElement e : cells) {
				com.google.gson.JsonArray c = e.getAsJsonArray();
				// Each cell is [x, y, z, state], and any extra entries are ignored. positions and
				// states are parallel lists with matching indexes.
				positions.add(new BlockPos(c.get(0).getAsInt(), c.get(1).getAsInt(), c.get(2).getAsInt()));
				states.add(parseState(c.get(3).getAsString()));
			}
			this.positions = Collections.unmodifiableList(positions);
			this.states = Collections.unmodifiableList(states);
		}

		/**
		 * Does {@code box} overlap the plane's extent on the two axes other than {@link #axis}, widened by {@code margin}?
		 */
		public boolean laterallyCovers(AxisAlignedBB box, double margin) {
			// max is an inclusive block coordinate, hence the +1. min 3 and max 5 span 3 to 6.
			boolean x = axis == Direction.Axis.X
					|| (box.field_72336_d > min[0] - margin && box.field_72340_a < max[0] + 1 + margin);
			boolean y = axis == Direction.Axis.Y
					|| (box.field_72337_e > min[1] - margin && box.field_72338_b < max[1] + 1 + margin);
			boolean z = axis == Direction.Axis.Z
					|| (box.field_72334_f > min[2] - margin && box.field_72339_c < max[2] + 1 + margin);
			return x && y && z;
		}

		/**
		 * How far {@code box} reaches past the plane's interior face toward the outside; negative when it is wholly on the
		 * interior side.
		 */
		public double intrusion(AxisAlignedBB box) {
			// For example, plane 10 has its interior face at 11. A box starting at 10.7 intrudes
			// 0.3, and one starting at 11.2 gives -0.2.
			if (interiorSign > 0) {
				double floorFace = plane + 1;
				return floorFace - min(box);
			}
			double ceilingFace = plane;
			return max(box) - ceilingFace;
		}

		/**
		 * The coordinate along {@link #axis} at which a box of half width {@code halfBox} lies wholly on the interior side of
		 * the plane.
		 */
		public double insideCoordinate(double halfBox) {
			// Adds 0.05 of clearance. Plane 10, sign +1 and halfBox 0.3 give 11.35; with sign -1
			// they give 9.65.
			return interiorSign > 0 ? plane + 1 + halfBox + 0.05D : plane - halfBox - 0.05D;
		}

		/** A position just on the interior side of the plane, centred on its extent. */
		public double[] insideSpot() {
			// The +1 centres on inclusive block ranges: min 3 and max 5 give 4.5. For a Y-axis
			// plane nothing is moved off the plane.
			double x = (min[0] + max[0] + 1) / 2.0D;
			double z = (min[2] + max[2] + 1) / 2.0D;
			double y = min[1];
			if (axis == Direction.Axis.X)
				x = interiorSign > 0 ? plane + 1.5D : plane - 0.5D;
			else if (axis == Direction.Axis.Z)
				z = interiorSign > 0 ? plane + 1.5D : plane - 0.5D;
			return new double[] { x, y, z };
		}

		private double min(AxisAlignedBB box) {
			return axis == Direction.Axis.X ? box.field_72340_a
					: axis == Direction.Axis.Z ? box.field_72339_c : box.field_72338_b;
		}

		private double max(AxisAlignedBB box) {
			return axis == Direction.Axis.X ? box.field_72336_d
					: axis == Direction.Axis.Z ? box.field_72334_f : box.field_72337_e;
		}
	}

	// --- json helpers ------------

	static String str(com.google.gson.JsonObject o, String k) {
		// A missing or JSON-null key yields "", so absent ids and segments compare as empty.
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}

	static int[] ints(com.google.gson.JsonArray a) {
		int[] out = new int[a.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = a.get(i).getAsInt();
		return out;
	}

	/**
	 * Build a {@link BlockState} from text of the form {@code name} or {@code name[key=value,...]}, by composing the NBT
	 * {@code Name}/{@code Properties} compound and reading it with {@code NBTUtil}.
	 */
	static BlockState parseState(String text) {
		CompoundNBT nbt = new CompoundNBT();
		int bracket = text.indexOf('[');
		nbt.func_74778_a("Name", bracket < 0 ? text : text.substring(0, bracket));
		if (bracket >= 0) {
			CompoundNBT props = new CompoundNBT();
			// Assumes the text ends with ']' and drops that last character. Pairs with no '=', or
			// with '=' first, are left out, so "minecraft:stone[a=1,b]" keeps only a=1.
			for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					props.func_74778_a(pair.substring(0, eq), pair.substring(eq + 1));
			}
			nbt.func_218657_a("Properties", props);
		}
		return NBTUtil.func_190008_d(nbt);
	}
}
