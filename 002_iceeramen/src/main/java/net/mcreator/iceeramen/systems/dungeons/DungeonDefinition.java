/*
 * Loads a dungeon definition from a gzipped JSON resource and decodes it once into immutable lists
 * of segments, shell runs, solid boxes, markers and raw region objects, plus a block bounding box
 * and an optional reef. Segment cells and reef cells are dense short arrays whose non-zero values
 * index a string palette; each palette is parsed into BlockStates by the shared parseState only on
 * the first state lookup. The contains tests use the bounds as a cheap reject before scanning the
 * boxes, and marker lookups scan the marker list in file order.
 */
package net.mcreator.iceeramen.systems.dungeons;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.minecraft.block.BlockState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

/**
 * Runtime shape of a shipped dungeon definition (data/.../dungeons/&lt;id&gt;.json.gz): its
 * segments (palette-indexed dense cells, decoded once on load), merged solid boxes (the
 * containment test), shell runs, the fill regions carried verbatim, the marker list and an
 * optional reef.
 */
public final class DungeonDefinition
{
	public final String id;
	public final String title;
	public final int version;
	public final List<Segment> segments;
	/** [x0, y0, z0, x1, y1, z1] shell runs. */
	public final List<int[]> shellRuns;
	/** [x0, y0, z0, x1, y1, z1] merged solid boxes used by the contains test. */
	public final List<int[]> boxes;
	public final List<Marker> markers;
	/** the "regions" entries, kept as raw JSON objects. */
	public final List<JsonObject> regions;
	public final AxisAlignedBB bounds;
	/** reef columns [x, y0, y1], decoded from "reef" (empty when absent). */
	public final List<int[]> reefColumns;
	/** per reefColumns entry: the column's short cell values (palette index + 1). */
	public final List<short[]> reefCells;
	private final String[] reefPaletteNames;
	private BlockState[] reefPalette;

	/**
	 * Reads the keys id, title, version, segments, shell, boxes, markers, regions and bounds from
	 * the root, so every definition must carry them; only "reef" is optional.
	 */
	private DungeonDefinition(JsonObject root)
	{
		this.id = root.get("id").getAsString();
		this.title = root.get("title").getAsString();
		this.version = root.get("version").getAsInt();
		List<Segment> segs = new ArrayList<>();
		for (JsonElement s : root.getAsJsonArray("segments")) segs.add(new Segment(s.getAsJsonObject()));
		this.segments = Collections.unmodifiableList(segs);
		this.shellRuns = Collections.unmodifiableList(intRows(root.getAsJsonArray("shell")));
		this.boxes = Collections.unmodifiableList(intRows(root.getAsJsonArray("boxes")));
		List<Marker> marks = new ArrayList<>();
		for (JsonElement m : root.getAsJsonArray("markers")) marks.add(new Marker(m.getAsJsonObject()));
		this.markers = Collections.unmodifiableList(marks);
		List<JsonObject> regs = new ArrayList<>();
		for (JsonElement r : root.getAsJsonArray("regions")) regs.add(r.getAsJsonObject());
		this.regions = Collections.unmodifiableList(regs);
		int[] b = ints(root.getAsJsonArray("bounds"));
		// The JSON bounds are inclusive, so each maximum is raised by one to make a half-open box;
		// for bounds [0,0,0,9,4,9] the box spans 0..10, so x=9 is inside and x=10 is not.
		this.bounds = new AxisAlignedBB(b[0], b[1], b[2], b[3] + 1, b[4] + 1, b[5] + 1);

		// optional reef decoded to per-column short arrays;
		// the palette becomes BlockStates lazily on first use.
		List<int[]> rc = new ArrayList<>();
		List<short[]> rcells = new ArrayList<>();
		String[] rpal = new String[0];
		if (root.has("reef"))
		{
			JsonObject rf = root.getAsJsonObject("reef");
			JsonArray pal = rf.getAsJsonArray("palette");
			rpal = new String[pal.size()];
			for (int i = 0; i < rpal.length; i++) rpal[i] = pal.get(i).getAsString();
			for (JsonElement colEl : rf.getAsJsonArray("columns"))
			{
				JsonArray col = colEl.getAsJsonArray(); // [x, y0, y1, [cells...]]
				// Each column entry is [x, y0, y1, cells], and reefColumns and reefCells are
				// filled in step so that entry i of one matches entry i of the other.
				rc.add(new int[]{col.get(0).getAsInt(), col.get(1).getAsInt(), col.get(2).getAsInt()});
				JsonArray idx = col.get(3).getAsJsonArray();
				short[] dense = new short[idx.size()];
				// Values are narrowed to short, the same width as segment cells, one value per
				// block of the column.
				for (int i = 0; i < dense.length; i++) dense[i] = (short) idx.get(i).getAsInt();
				rcells.add(dense);
			}
		}
		this.reefColumns = Collections.unmodifiableList(rc);
		this.reefCells = Collections.unmodifiableList(rcells);
		this.reefPaletteNames = rpal;
	}

	/** Resolved reef BlockState for a non-zero short cell value (1..n). */
	public BlockState reefState(int indexPlusOne)
	{
		// The palette names are parsed on the first call and the array is reused after that, so
		// later calls cost only an array lookup.
		if (reefPalette == null)
		{
			BlockState[] p = new BlockState[reefPaletteNames.length];
			for (int i = 0; i < p.length; i++) p[i] = parseState(reefPaletteNames[i]);
			reefPalette = p;
		}
		// The value is the palette index plus one, so 1 selects the first name; a value of 0 would
		// index -1 and throw, so callers pass only non-zero cells.
		return reefPalette[indexPlusOne - 1];
	}

	/** Loads a retired version from the bundled retired/ archive; null when absent or unreadable. */
	public static DungeonDefinition loadRetired(String id, int version)
	{
		// Retired copies are named "<id>-<version>.json.gz" in the retired/ folder, so id "crypt"
		// version 2 resolves to retired/crypt-2.json.gz.
		try (InputStream in = DungeonDefinition.class
			.getResourceAsStream("/data/iceeramen/dungeons/retired/" + id + "-" + version + ".json.gz"))
		{
			// A missing resource and an IOException both yield null, unlike load, which throws in
			// both cases.
			if (in == null) return null;
			try (Reader r = new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8))
			{
				return new DungeonDefinition(new JsonParser().parse(r).getAsJsonObject());
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Reads the current definition for an id, unzipping the stream and parsing it as UTF-8 JSON.
	 */
	public static DungeonDefinition load(String id) throws IOException
	{
		String path = "/data/iceeramen/dungeons/" + id + ".json.gz";
		try (InputStream in = DungeonDefinition.class.getResourceAsStream(path))
		{
			if (in == null) throw new IOException("missing dungeon resource " + path);
			try (Reader r = new InputStreamReader(new java.util.zip.GZIPInputStream(in), StandardCharsets.UTF_8))
			{
				return new DungeonDefinition(new JsonParser().parse(r).getAsJsonObject());
			}
		}
	}

	// ---- contains tests ------------------------------------------------------------------

	public boolean contains(int x, int y, int z)
	{
		// Positions outside the half-open bounds are rejected before any box is scanned.
		if (x < bounds.field_72340_a || x >= bounds.field_72336_d || y < bounds.field_72338_b
			|| y >= bounds.field_72337_e || z < bounds.field_72339_c || z >= bounds.field_72334_f) return false;
		// Box maxima are inclusive here, unlike the bounds test above; the first box that holds
		// the position settles the answer.
		for (int[] b : boxes)
			if (x >= b[0] && x <= b[3] && y >= b[1] && y <= b[4] && z >= b[2] && z <= b[5])
				return true;
		return false;
	}

	public boolean contains(BlockPos p)
	{
		// A null position is reported as not contained instead of throwing.
		return p != null && contains(p.func_177958_n(), p.func_177956_o(), p.func_177952_p());
	}

	public Marker marker(String kind, String markerId)
	{
		// Returns the first marker of the kind in file order; with a null markerId any id matches,
		// so marker("spawn", null) yields the first spawn marker.
		for (Marker m : markers)
			if (m.kind.equals(kind) && (markerId == null || markerId.equals(m.id))) return m;
		return null;
	}

	// ---- segment ------------------------------------------------------------------------

	public static final class Segment
	{
		public final String name, role;
		public final BlockPos origin;
		public final int width, height, depth;
		public final String[] paletteNames;
		private BlockState[] palette;
		private final short[] cells;

		/**
		 * Cells arrive as base64 of little-endian 16-bit values, two bytes per cell, and must
		 * match width times height times depth exactly or construction fails.
		 */
		Segment(JsonObject o)
		{
			this.name = o.get("name").getAsString();
			this.role = o.get("role").getAsString();
			int[] org = ints(o.getAsJsonArray("origin"));
			this.origin = new BlockPos(org[0], org[1], org[2]);
			int[] sz = ints(o.getAsJsonArray("size"));
			this.width = sz[0];
			this.height = sz[1];
			this.depth = sz[2];
			JsonArray pal = o.getAsJsonArray("palette");
			paletteNames = new String[pal.size()];
			for (int i = 0; i < paletteNames.length; i++) paletteNames[i] = pal.get(i).getAsString();
			byte[] raw = Base64.getDecoder().decode(o.get("cells").getAsString());
			// For a 2x3x4 segment, 24 cells are expected, so the decoded data must be 48 bytes
			// long.
			cells = new short[raw.length / 2];
			ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(cells);
			if (cells.length != width * height * depth)
				throw new IllegalStateException("segment " + name + " has " + cells.length
					+ " cells for size " + width + "x" + height + "x" + depth);
		}

		/** cell value at local (x, y, z): palette index + 1 for non-zero cells. */
		public int cell(int lx, int ly, int lz)
		{
			// Layout is y-major, then z, then x; with width 4 and depth 3, local (1,2,2) maps to
			// (2*3+2)*4+1 = 33, and the mask reads the short as unsigned, giving 0..65535.
			return cells[(ly * depth + lz) * width + lx] & 0xFFFF;
		}

		/** resolved BlockState for a non-zero cell value (palette built lazily). */
		public BlockState state(int cellValue)
		{
			// Built on first use and cached in the same way as the reef palette.
			if (palette == null)
			{
				BlockState[] p = new BlockState[paletteNames.length];
				for (int i = 0; i < p.length; i++) p[i] = parseState(paletteNames[i]);
				palette = p;
			}
			// Takes cell values from cell(), which are the palette index plus one; passing 0 would
			// index -1.
			return palette[cellValue - 1];
		}

		/** XZ overlap with an inclusive column range. */
		public boolean overlapsColumn(int minX, int minZ, int maxX, int maxZ)
		{
			// The segment covers origin to origin + size - 1 on each axis, so with origin x 10 and
			// width 5 it spans 10..14 and overlaps a range of 14..20.
			return origin.func_177958_n() <= maxX && origin.func_177958_n() + width - 1 >= minX
				&& origin.func_177952_p() <= maxZ && origin.func_177952_p() + depth - 1 >= minZ;
		}
	}

	// ---- marker -------------------------------------------------------------------------

	public static final class Marker
	{
		public final String kind, id, segment;
		public final BlockPos pos;
		/** the raw entry, for kind-specific fields. */
		public final JsonObject data;

		Marker(JsonObject o)
		{
			this.kind = o.get("kind").getAsString();
			// The id falls back to the "tag" key and then to an empty string, so it is never null.
			this.id = o.has("id") ? o.get("id").getAsString()
				: o.has("tag") ? o.get("tag").getAsString() : "";
			// An absent segment name becomes an empty string instead of null.
			this.segment = o.has("segment") ? o.get("segment").getAsString() : "";
			int[] p = ints(o.getAsJsonArray("pos"));
			this.pos = new BlockPos(p[0], p[1], p[2]);
			this.data = o;
		}
	}

	// ---- shared decoding ---------------------------------------------------------------

	static List<int[]> intRows(JsonArray rows)
	{
		List<int[]> out = new ArrayList<>(rows.size());
		for (JsonElement row : rows) out.add(ints(row.getAsJsonArray()));
		return out;
	}

	/**
	 * Reads an array of JSON numbers as ints; any shorter array than a caller indexes would throw
	 * at that caller.
	 */
	static int[] ints(JsonArray a)
	{
		int[] out = new int[a.size()];
		for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsInt();
		return out;
	}

	/** parses a state string such as "minecraft:bricks[part=north,age=1]". */
	static BlockState parseState(String str)
	{
		CompoundNBT c = new CompoundNBT();
		// With no '[' the whole string is the block name and no properties are set.
		int b = str.indexOf('[');
		c.func_74778_a("Name", b < 0 ? str : str.substring(0, b));
		if (b >= 0)
		{
			CompoundNBT props = new CompoundNBT();
			// The text between '[' and the final character is split on commas, so "a[x=1,y=2]"
			// gives x=1 and y=2; a pair with no '=' or an empty key is skipped.
			for (String pair : str.substring(b + 1, str.length() - 1).split(","))
			{
				int eq = pair.indexOf('=');
				if (eq > 0) props.func_74778_a(pair.substring(0, eq), pair.substring(eq + 1));
			}
			c.func_218657_a("Properties", props);
		}
		// The name and properties compound is turned into a BlockState by the library's NBT
		// reader.
		return NBTUtil.func_190008_d(c);
	}
}
