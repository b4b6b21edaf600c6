/*
 * Sites are read from sites.json first, then their anchors from anchors.json, into one
 * insertion-ordered map; anchors must name a site already read, so that order matters. resolve
 * turns a reference string into a Point, built fresh for a bare site and taken from the stored
 * anchors for an anchor reference. Point copies the site's name and status alongside its own
 * position and radius, and named and moved derive altered copies without touching the stored ones.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Named places and their anchors, parsed from {@code sites.json} and {@code anchors.json}.
 * {@link #EMPTY} stands in when there are none.
 */
public final class ChronicleSites
{
	/**
	 * Filled from each site's optional status field, defaulting to HAVE when that field is absent.
	 */
	public enum Status
	{
		HAVE, FIX, ADD
	}

	public static final class Site
	{
		public final String id;
		public final String name;
		public final int x, y, z;
		public final int radius;
		public final Status status;
		/**
		 * Filled only by parse from anchors.json, keyed by anchor name in file order; resolve
		 * returns these stored Point instances directly.
		 */
		final Map<String, Point> anchors = new LinkedHashMap<>();

		Site(String id, String name, int[] pos, int radius, Status status)
		{
			this.id = id;
			this.name = name;
			this.x = pos[0];
			this.y = pos[1];
			this.z = pos[2];
			this.radius = radius;
			this.status = status;
		}
	}

	/**
	 * A resolved location: a site, or one of its anchors.
	 */
	public static final class Point
	{
		/** "site#anchor", or the bare site id for a point with no anchor. */
		public final String ref;
		public final String siteId;
		@Nullable
		public final String anchor;
		public final String name;
		public final int x, y, z;
		public final int radius;
		public final Status status;

		Point(String ref, Site site, @Nullable String anchor, int[] pos, int radius)
		{
			// Name and status come from the owning site, so an anchor point carries the site's
			// name rather than its anchor name.
			this(ref, site.id, anchor, site.name, pos, radius, site.status);
		}

		private Point(String ref, String siteId, @Nullable String anchor, String name, int[] pos, int radius, Status status)
		{
			this.ref = ref;
			this.siteId = siteId;
			this.anchor = anchor;
			this.name = name;
			this.x = pos[0];
			this.y = pos[1];
			this.z = pos[2];
			this.radius = radius;
			this.status = status;
		}

		public Point named(String name2)
		{
			// Only the name changes; position, radius, status and ref stay the same.
			return new Point(ref, siteId, anchor, name2, new int[]
			{ x, y, z }, radius, status);
		}

		/** Same point at a new position; a non-null {@code nameSuffix} is appended to the name. */
		public Point moved(int x, int y, int z, @Nullable String nameSuffix)
		{
			String nm = nameSuffix == null ? name : name + nameSuffix;
			return new Point(ref, siteId, anchor, nm, new int[]
			{ x, y, z }, radius, status);
		}

		/** Horizontal distance plus a vertical allowance of at least 12 blocks. */
		public boolean contains(double px, double py, double pz, int radiusOverride)
		{
			// A zero or negative override falls back to the point's own radius.
			int r = radiusOverride > 0 ? radiusOverride : radius;
			double dx = px - (x + 0.5), dz = pz - (z + 0.5);
			// Example with x=10, z=10, y=64, r=8: a player at (18.5, 70, 10.5) has dx=8, dz=0, so
			// 64 <= 64 passes, and |70-64|=6 is within max(12, 8)=12, so it is inside.
			return dx * dx + dz * dz <= (double) r * r && Math.abs(py - y) <= Math.max(12, r);
		}
	}

	/**
	 * On this instance resolve returns null for every reference.
	 */
	static final ChronicleSites EMPTY = new ChronicleSites(Collections.emptyMap());

	private final Map<String, Site> sites;

	private ChronicleSites(Map<String, Site> sites)
	{
		this.sites = sites;
	}

	public Map<String, Site> all()
	{
		// The returned view is read-only, but each Site's anchors map is still reachable for
		// writing from this package.
		return Collections.unmodifiableMap(sites);
	}

	/** Resolve {@code site:X} (the prefix is optional) or {@code site:X#anchor}. */
	@Nullable
	public Point resolve(@Nullable String ref)
	{
		if(ref == null)
			return null;
		// Example: "site:mill#gate" becomes r="mill#gate", hash=4, site "mill", anchor "gate"; a
		// bare "mill" yields a new Point whose ref is "mill", without the prefix.
		String r = ref.startsWith("site:") ? ref.substring(5) : ref;
		int hash = r.indexOf('#');
		Site site = sites.get(hash < 0 ? r : r.substring(0, hash));
		if(site == null)
			return null;
		if(hash < 0)
			return new Point(r, site, null, new int[]
			{ site.x, site.y, site.z }, site.radius);
		return site.anchors.get(r.substring(hash + 1)); // unknown anchor -> null
	}

	static ChronicleSites parse(@Nullable JsonElement sitesJson, @Nullable JsonElement anchorsJson)
	{
		Map<String, Site> sites = new LinkedHashMap<>();

		// --- sites.json ---------------------------------------------------------------------
		if(sitesJson != null)
		{
			JsonObject root = ChronicleJson.object(sitesJson, "sites.json");
			ChronicleJson.onlyKeys(root, ChronicleJson.keys("schema", "generated_by", "sites"), "sites.json");
			JsonObject block = ChronicleJson.object(root.get("sites"), "sites.json.sites");
			for(Map.Entry<String, JsonElement> e : block.entrySet())
			{
				String path = "sites.json.sites." + e.getKey();
				JsonObject o = ChronicleJson.object(e.getValue(), path);
				// zone, bbox and surface_y are accepted here but not read by this parser.
				ChronicleJson.onlyKeys(o, ChronicleJson.keys("name", "pos", "status", "zone", "bbox", "radius", "surface_y"), path);
				Status status = ChronicleJson.enumValue(o, "status", Status.class, Status.HAVE, path);
				sites.put(e.getKey(), new Site(e.getKey(),
						ChronicleJson.string(o, "name", e.getKey(), path),
						ChronicleJson.position(o.get("pos"), path + ".pos"),
						ChronicleJson.integer(o, "radius", 8, 2, 96, path),
						status));
			}
		}

		// --- anchors.json -------------------------------------------------------------------
		if(anchorsJson != null)
		{
			JsonObject root = ChronicleJson.object(anchorsJson, "anchors.json");
			ChronicleJson.onlyKeys(root, ChronicleJson.keys("schema", "note", "anchors"), "anchors.json");
			JsonObject all = ChronicleJson.object(root.get("anchors"), "anchors.json.anchors");
			for(Map.Entry<String, JsonElement> e : all.entrySet())
			{
				String sitePath = "anchors.json.anchors." + e.getKey();
				// When sitesJson is null the map is empty, so any anchors entry ends in this
				// exception.
				Site site = sites.get(e.getKey());
				if(site == null)
					throw new ChronicleJson.DataException(sitePath, "unknown site " + e.getKey());
				for(Map.Entry<String, JsonElement> a : ChronicleJson.object(e.getValue(), sitePath).entrySet())
				{
					String path = sitePath + "." + a.getKey();
					// The pattern keeps '#' out of anchor names, so resolve's split at the first
					// '#' always lands on the site/anchor boundary.
					if(!a.getKey().matches("[a-z0-9_]+"))
						throw new ChronicleJson.DataException(path, "anchor names use a-z, 0-9 and '_'");
					JsonObject o = ChronicleJson.object(a.getValue(), path);
					ChronicleJson.onlyKeys(o, ChronicleJson.keys("pos", "radius", "note"), path);
					// The stored ref is "siteId#anchor" with no "site:" prefix, and the default
					// anchor radius passed is 4 where a site passes 8.
					site.anchors.put(a.getKey(), new Point(site.id + "#" + a.getKey(), site, a.getKey(),
							ChronicleJson.position(o.get("pos"), path + ".pos"),
							ChronicleJson.integer(o, "radius", 4, 1, 96, path)));
				}
			}
		}
		return new ChronicleSites(sites);
	}

	@Override
	public String toString()
	{
		// Locale.ROOT keeps the number's formatting independent of the server's default locale.
		return String.format(Locale.ROOT, "%d sites", sites.size());
	}
}
