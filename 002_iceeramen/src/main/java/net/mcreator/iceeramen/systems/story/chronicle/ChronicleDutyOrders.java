package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionContent;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDeckService;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyEras;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyThemes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.IFutureReloadListener;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.JSONUtils;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Chronicle - Duty orders: for a story beat, one Duty per allowed rank is picked from the
 * player's village board pool as the story's order, preferring Duties that carry the beat's
 * themes from the datapack themes file.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChronicleDutyOrders {
	public static final ResourceLocation FILE = new ResourceLocation("iceeramen", "chronicle/duty_themes.json");
	public static final int SCHEMA = 1;
	static final String ORDER = "order";

	/** Most delivered Duty ids an order remembers; the oldest are dropped first. */
	static final int MAX_DONE = 12;

	private static final Gson GSON = new GsonBuilder().create();
	/**
	 * Written on the game executor after each reload and read without locking. The Themes inside
	 * is never changed, so a reader sees either the old vocabulary or the new one, never a mix.
	 */
	private static volatile Themes active = Themes.EMPTY;

	private ChronicleDutyOrders() {
	}

	/** The theme vocabulary of one datapack themes file. */
	public static final class Themes {
		static final Themes EMPTY = new Themes(Collections.<String, List<String>>emptyMap(),
				Collections.<String, List<String>>emptyMap());

		private final Map<String, List<String>> themes;
		private final Map<String, List<String>> aftermath;

		private Themes(Map<String, List<String>> themes, Map<String, List<String>> aftermath) {
			this.themes = themes;
			this.aftermath = aftermath;
		}

		/** Themes the beat itself asks for. */
		public List<String> themes(@Nullable String mission) {
			List<String> out = mission == null ? null : themes.get(mission);
			return out == null ? Collections.<String>emptyList() : out;
		}

		/** Themes added to following beats once this beat is finished. */
		public List<String> aftermath(@Nullable String mission) {
			List<String> out = mission == null ? null : aftermath.get(mission);
			return out == null ? Collections.<String>emptyList() : out;
		}

		/** Every beat id this vocabulary names. */
		public Set<String> missions() {
			// The union of both maps, since a beat may appear in only one of them.
			Set<String> ids = new LinkedHashSet<String>(themes.keySet());
			ids.addAll(aftermath.keySet());
			return ids;
		}

		public static Themes parse(@Nullable JsonElement element) {
			if (element == null) {
				return EMPTY;
			}
			String path = "duty_themes";
			JsonObject json = ChronicleJson.object(element, path);
			ChronicleJson.onlyKeys(json, ChronicleJson.keys("schema", "notes", "missions"), path);
			// Any schema other than 1 rejects the whole file.
			int schema = ChronicleJson.integer(json, "schema", 0, 0, 99, path);
			if (schema != SCHEMA) {
				throw new ChronicleJson.DataException(path + ".schema", "must be " + SCHEMA);
			}
			if (ChronicleJson.has(json, "notes")) {
				// Notes are only checked to be strings; their content is not kept.
				ChronicleJson.strings(json, "notes", path);
			}
			Map<String, List<String>> themes = new LinkedHashMap<String, List<String>>();
			Map<String, List<String>> aftermath = new LinkedHashMap<String, List<String>>();
			if (ChronicleJson.has(json, "missions")) {
				JsonObject missions = ChronicleJson.object(json.get("missions"), path + ".missions");
				for (Map.Entry<String, JsonElement> entry : missions.entrySet()) {
					String id = entry.getKey();
					String where = path + ".missions." + id;
					if (!id.matches("[A-Za-z0-9_.\\-]+")) {
						throw new ChronicleJson.DataException(where, "ids use letters, digits, '_', '.' or '-'");
					}
					JsonObject beat = ChronicleJson.object(entry.getValue(), where);
					ChronicleJson.onlyKeys(beat, ChronicleJson.keys("themes", "aftermath"), where);
					List<String> own = vocabulary(ChronicleJson.strings(beat, "themes", where), where + ".themes");
					List<String> after = vocabulary(ChronicleJson.strings(beat, "aftermath", where), where + ".aftermath");
					// A beat naming no theme at all is an error. A beat with only one of the lists
					// is stored only in that map.
					if (own.isEmpty() && after.isEmpty()) {
						throw new ChronicleJson.DataException(where, "names no theme");
					}
					if (!own.isEmpty()) {
						themes.put(id, own);
					}
					if (!after.isEmpty()) {
						aftermath.put(id, after);
					}
				}
			}
			// Read-only maps let one Themes be shared across threads after publish.
			return new Themes(Collections.unmodifiableMap(themes), Collections.unmodifiableMap(aftermath));
		}

		/** {@link DutyThemes#require}, reporting unknown themes as data errors. */
		private static List<String> vocabulary(List<String> raw, String where) {
			try {
				return DutyThemes.require(raw, where);
			} catch (IllegalArgumentException unknown) {
				throw new ChronicleJson.DataException(where, unknown.getMessage());
			}
		}

		@Override
		public String toString() {
			return String.format(Locale.ROOT, "Duty themes for %d story beat(s)", missions().size());
		}
	}

	public static Themes themes() {
		return active;
	}

	static void publish(@Nullable Themes themes) {
		active = themes == null ? Themes.EMPTY : themes;
	}

	/** One Duty as seen by the picker: id, rank, and its themes. */
	public static final class Candidate {
		public final String id;
		public final VillageMissionTypes.MissionRank rank;
		public final List<String> themes;

		public Candidate(String id, VillageMissionTypes.MissionRank rank, Collection<String> themes) {
			this.id = id;
			this.rank = rank;
			// Copied so later changes to the caller's collection do not reach the picker.
			this.themes = Collections.unmodifiableList(new ArrayList<String>(themes));
		}

		static Candidate of(VillageMissionDefinition definition) {
			return new Candidate(definition.id.toString(), definition.rank, definition.themes);
		}
	}

	/** The Duty picked for one rank; an empty theme means no theme matched (whole-pool pick). */
	public static final class Pick {
		public final String id;
		public final VillageMissionTypes.MissionRank rank;
		public final String theme;

		public Pick(String id, VillageMissionTypes.MissionRank rank, String theme) {
			this.id = id;
			this.rank = rank;
			// A null theme becomes empty, so equals, hashCode and themed never see null.
			this.theme = theme == null ? "" : theme;
		}

		/** True when the pick matched one of the beat's themes. */
		public boolean themed() {
			return !theme.isEmpty();
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Pick)) {
				return false;
			}
			Pick pick = (Pick) other;
			return id.equals(pick.id) && rank == pick.rank && theme.equals(pick.theme);
		}

		@Override
		public int hashCode() {
			return (id.hashCode() * 31 + rank.hashCode()) * 31 + theme.hashCode();
		}

		@Override
		public String toString() {
			return id + (themed() ? " [" + theme + "]" : " [any]");
		}
	}

	/** The stored order: the current picks and the Duties already delivered for it. */
	public static final class Order {
		/** story mission the order was picked for */
		public final String mission;
		/** number of marked Duties delivered for this mission; part of the pick seed */
		public final int serial;
		/** village the order was picked against */
		public final String village;
		public final List<Pick> picks;
		/** Duty ids already delivered; excluded from later picks while others remain */
		public final List<String> done;

		public Order(String mission, int serial, String village, List<Pick> picks, List<String> done) {
			this.mission = mission;
			// A negative stored serial is read as 0.
			this.serial = Math.max(0, serial);
			this.village = village == null ? "" : village;
			this.picks = Collections.unmodifiableList(new ArrayList<Pick>(picks));
			// Duplicates keep their first position, so delivering an id again does not move it to
			// the back. Trimming from the front drops the oldest: with 13 distinct ids, the first
			// one goes.
			List<String> kept = new ArrayList<String>(new LinkedHashSet<String>(done));
			while (kept.size() > MAX_DONE) {
				kept.remove(0);
			}
			this.done = Collections.unmodifiableList(kept);
		}

		@Nullable
		public Pick pick(String dutyId) {
			for (Pick pick : picks) {
				if (pick.id.equals(dutyId)) {
					return pick;
				}
			}
			return null;
		}
	}

	/**
	 * The themes a beat asks for: its own, plus the aftermath themes of finished summoned
	 * parents. Recorded beats ask for none.
	 */
	public static List<String> beatThemes(Themes themes, @Nullable ChronicleMission coming,
			Collection<ChronicleMission> finished, @Nullable String ownVillage) {
		// A recorded beat asks for no themes. Recorded parents and parents that were not summoned
		// add no aftermath either.
		if (coming == null || ChronicleRecords.isRecord(coming, ownVillage)) {
			return Collections.emptyList();
		}
		// The beat's own themes come first and keep priority in pick; the set drops repeated
		// themes.
		Set<String> out = new LinkedHashSet<String>(themes.themes(coming.id));
		for (ChronicleMission previous : finished) {
			if (previous != null && ChronicleSummons.isSummoned(previous.kind)
					&& !ChronicleRecords.isRecord(previous, ownVillage)) {
				out.addAll(themes.aftermath(previous.id));
			}
		}
		return Collections.unmodifiableList(new ArrayList<String>(out));
	}

	/**
	 * Picks one Duty per allowed rank present in the pool: the first beat theme carried by any
	 * not-yet-delivered Duty wins, with a seed-picked Duty among those carrying it; without a
	 * match, a seed-picked Duty of the rank. When every Duty of the rank was already delivered,
	 * all of them are eligible again.
	 */
	public static List<Pick> pick(UUID player, String mission, int serial, List<String> beatThemes,
			Collection<VillageMissionTypes.MissionRank> ranks, Collection<Candidate> pool, Collection<String> exclude) {
		List<Pick> picks = new ArrayList<Pick>();
		// Walking the enum, not the ranks collection, keeps picks in rank order however the caller
		// builds ranks.
		for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
			if (!ranks.contains(rank)) {
				continue;
			}
			// Sorted by id so that a seed index always lands on the same Duty, whatever order the
			// pool arrives in. Duplicate ids in the pool collapse to the last candidate seen.
			TreeMap<String, Candidate> byId = new TreeMap<String, Candidate>();
			for (Candidate candidate : pool) {
				if (candidate.rank == rank) {
					byId.put(candidate.id, candidate);
				}
			}
			if (byId.isEmpty()) {
				continue;
			}
			List<Candidate> fresh = new ArrayList<Candidate>();
			for (Candidate candidate : byId.values()) {
				if (!exclude.contains(candidate.id)) {
					fresh.add(candidate);
				}
			}
			// Every Duty of this rank was already delivered, so the whole rank becomes eligible
			// again instead of skipping the rank.
			if (fresh.isEmpty()) {
				fresh.addAll(byId.values());
			}
			Pick chosen = null;
			// Themes are tried in beatThemes order. The first theme any fresh candidate carries
			// wins, even if a later theme matches more Duties.
			for (String theme : beatThemes) {
				List<Candidate> fitting = new ArrayList<Candidate>();
				for (Candidate candidate : fresh) {
					if (candidate.themes.contains(theme)) {
						fitting.add(candidate);
					}
				}
				if (!fitting.isEmpty()) {
					// The theme is part of the seed, so a themed pick and a whole-pool pick for
					// the same rank and serial land on different indexes.
					chosen = new Pick(fitting.get(seed(player, mission, serial, rank, theme, fitting.size())).id,
							rank, theme);
					break;
				}
			}
			if (chosen == null) {
				chosen = new Pick(fresh.get(seed(player, mission, serial, rank, "", fresh.size())).id, rank, "");
			}
			picks.add(chosen);
		}
		return picks;
	}

	/** Deterministic index in [0, size) from player, mission, serial, rank and theme. */
	static int seed(UUID player, String mission, int serial, VillageMissionTypes.MissionRank rank, String theme, int size) {
		// floorMod keeps the index non-negative when hashCode is negative. For example, a hash of
		// -7 with size 3 gives 2, not -1. The max(1, size) guard avoids division by zero, although
		// both callers pass a non-empty list. The string is built only from the UUID's text form
		// and String.hashCode, so the same inputs give the same index on every run.
		return Math.floorMod((player + ":" + mission + ":" + serial + ":" + rank.name() + ":" + theme).hashCode(),
				Math.max(1, size));
	}

	/** A stored order still stands when every pick is still offered in the pool. */
	static boolean stillOffered(List<Pick> picks, Collection<Candidate> pool) {
		// An empty pick list never stands. This is how an order emptied by fulfil gets replaced.
		if (picks.isEmpty()) {
			return false;
		}
		for (Pick pick : picks) {
			boolean found = false;
			for (Candidate candidate : pool) {
				if (candidate.id.equals(pick.id) && candidate.rank == pick.rank) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	@Nullable
	public static Order read(CompoundNBT duty) {
		// No order compound, or an empty mission, means no stored order.
		if (duty == null || !duty.func_150297_b(ORDER, Constants.NBT.TAG_COMPOUND)) {
			return null;
		}
		CompoundNBT tag = duty.func_74775_l(ORDER);
		String mission = tag.func_74779_i("mission");
		if (mission.isEmpty()) {
			return null;
		}
		List<Pick> picks = new ArrayList<Pick>();
		ListNBT list = tag.func_150295_c("picks", Constants.NBT.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			CompoundNBT entry = list.func_150305_b(i);
			VillageMissionTypes.MissionRank rank;
			try {
				rank = VillageMissionTypes.MissionRank.valueOf(entry.func_74779_i("rank"));
			} catch (IllegalArgumentException unknown) {
				// An entry whose rank no longer exists in the enum is dropped, not fatal.
				continue;
			}
			if (!entry.func_74779_i("id").isEmpty()) {
				picks.add(new Pick(entry.func_74779_i("id"), rank, entry.func_74779_i("theme")));
			}
		}
		List<String> done = new ArrayList<String>();
		ListNBT doneList = tag.func_150295_c("done", Constants.NBT.TAG_STRING);
		for (int i = 0; i < doneList.size(); i++) {
			if (!doneList.func_150307_f(i).isEmpty()) {
				done.add(doneList.func_150307_f(i));
			}
		}
		// A missing serial reads as 0, and a missing village as empty.
		return new Order(mission, tag.func_74762_e("serial"), tag.func_74779_i("village"), picks, done);
	}

	public static void write(CompoundNBT duty, @Nullable Order order) {
		if (order == null) {
			duty.func_82580_o(ORDER);
			return;
		}
		CompoundNBT tag = new CompoundNBT();
		tag.func_74778_a("mission", order.mission);
		tag.func_74768_a("serial", order.serial);
		tag.func_74778_a("village", order.village);
		ListNBT picks = new ListNBT();
		for (Pick pick : order.picks) {
			CompoundNBT entry = new CompoundNBT();
			entry.func_74778_a("id", pick.id);
			entry.func_74778_a("rank", pick.rank.name());
			entry.func_74778_a("theme", pick.theme);
			picks.add(entry);
		}
		tag.func_218657_a("picks", picks);
		ListNBT done = new ListNBT();
		for (String id : order.done) {
			done.add(StringNBT.func_229705_a_(id));
		}
		tag.func_218657_a("done", done);
		duty.func_218657_a(ORDER, tag);
	}

	/** Records delivery of a marked Duty and empties the picks; false if the id was not picked. */
	static boolean fulfil(CompoundNBT duty, @Nullable String dutyId) {
		Order order = read(duty);
		// Delivering a Duty that is not in the current picks changes nothing.
		if (order == null || dutyId == null || order.pick(dutyId) == null) {
			return false;
		}
		List<String> done = new ArrayList<String>(order.done);
		done.add(dutyId);
		// The serial goes up by one, which changes the seed for the next pick. Emptying the picks
		// makes stillOffered fail, so the next ensure picks again for the same gate.
		write(duty, new Order(order.mission, order.serial + 1, order.village, Collections.<Pick>emptyList(), done));
		return true;
	}

	/** Drops the stored order, if any. */
	static void clear(CompoundNBT root) {
		CompoundNBT duty = root.func_74775_l("duty");
		if (!duty.func_74764_b(ORDER)) {
			return;
		}
		duty.func_82580_o(ORDER);
		// Put back and touched so the change is kept like other chronicle edits.
		root.func_218657_a("duty", duty);
		ChronicleState.touch(root);
	}

	/** Records delivery of a marked Duty in the chronicle root; false for any other Duty. */
	static boolean onDutyCompleted(CompoundNBT root, @Nullable String dutyId) {
		CompoundNBT duty = root.func_74775_l("duty");
		if (!fulfil(duty, dutyId)) {
			return false;
		}
		root.func_218657_a("duty", duty);
		ChronicleState.touch(root);
		return true;
	}

	/**
	 * Picks this beat's order for the player's village unless the stored one still stands, and
	 * drops a stored order when the pool is empty. Failures are logged, never thrown.
	 */
	static void ensure(ServerPlayerEntity player, ChronicleMission next) {
		try {
			VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId
					.parse(ChronicleProgress.village(player));
			if (village == null || !(player.field_70170_p instanceof ServerWorld)) {
				return;
			}
			VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
			Set<VillageMissionTypes.MissionRank> ranks = ChronicleSummons.allowedRanks(next);
			List<Candidate> pool = new ArrayList<Candidate>();
			for (VillageMissionDefinition definition : VillageMissionDeckService.orderPool(data, village, ranks,
					DutyEras.of(player))) {
				pool.add(Candidate.of(definition));
			}
			CompoundNBT peeked = ChronicleState.peek(player);
			Order saved = peeked == null ? null : read(peeked.func_74775_l("duty"));
			// Both the beat and the village must match. Moving to another village starts over with
			// serial 0 and no delivered Duties.
			boolean sameGate = saved != null && saved.mission.equals(next.id)
					&& saved.village.equals(village.name());
			// The stored order is kept stable across calls while all of its Duties are still on
			// offer.
			if (sameGate && stillOffered(saved.picks, pool)) {
				return;
			}
			if (pool.isEmpty()) {
				// Nothing left to offer: drop a stale order.
				if (saved != null && !saved.picks.isEmpty()) {
					clear(peeked);
				}
				return;
			}
			/* A new gate starts at serial 0; the same gate keeps its serial and delivered Duties. */
			int serial = sameGate ? saved.serial : 0;
			List<String> done = sameGate ? saved.done : Collections.<String>emptyList();
			List<ChronicleMission> finished = new ArrayList<ChronicleMission>();
			for (String after : next.after) {
				ChronicleMission previous = ChronicleRegistry.mission(after);
				// Only parent beats the player has already completed add their aftermath themes.
				if (previous != null && peeked != null && ChronicleState.isComplete(peeked, previous.id)) {
					finished.add(previous);
				}
			}
			List<String> themes = beatThemes(active, next, finished, village.name());
			List<Pick> picks = pick(player.func_110124_au(), next.id, serial, themes, ranks, pool, done);
			// No allowed rank had a candidate, so the stored order is left as it was.
			if (picks.isEmpty()) {
				return;
			}
			CompoundNBT root = ChronicleState.root(player);
			CompoundNBT duty = root.func_74775_l("duty");
			write(duty, new Order(next.id, serial, village.name(), picks, done));
			// getCompound hands back a detached empty compound when "duty" is absent, so it must
			// be put back for the write to land in root.
			root.func_218657_a("duty", duty);
			ChronicleState.touch(root);
			announce(player, village, picks);
		} catch (RuntimeException failure) {
			IceeramenMod.LOGGER.error("Chronicle Duty order failed for {}", player.func_195047_I_(), failure);
		}
	}

	/** Tells the player which Duties are now marked as the story's orders. */
	private static void announce(ServerPlayerEntity player, VillageMissionTypes.VillageId village, List<Pick> picks) {
		List<String> titles = new ArrayList<String>();
		String theme = "";
		for (Pick pick : picks) {
			VillageMissionDefinition definition = VillageMissionContent.get(pick.id);
			if (definition == null) {
				continue;
			}
			titles.add(definition.title + " (" + pick.rank.name() + ")");
			if (theme.isEmpty() && pick.themed()) {
				theme = pick.theme;
			}
		}
		if (titles.isEmpty()) {
			return;
		}
		// The heading names the first themed pick's theme. Any other themes are shown only on the
		// board marks.
		String heading = theme.isEmpty() ? "Duty orders: " : "Duty orders (" + label(theme) + "): ";
		player.func_146105_b(new StringTextComponent(heading).func_240699_a_(TextFormatting.GOLD)
				.func_230529_a_(new StringTextComponent(String.join(" or ", titles)
						+ ". Marked on your " + village.displayName() + " mission board.")
						.func_240699_a_(TextFormatting.GRAY)), false);
	}

	/** Human-facing theme words: {@code duty_oaths} reads as {@code duty oaths}. */
	public static String label(String theme) {
		return theme == null ? "" : theme.replace('_', ' ');
	}

	/** The marked Duty id per rank, only for the village the order was picked against. */
	public static Map<VillageMissionTypes.MissionRank, String> featured(@Nullable UUID playerId,
			@Nullable VillageMissionTypes.VillageId village) {
		Map<VillageMissionTypes.MissionRank, String> out = new EnumMap<VillageMissionTypes.MissionRank, String>(
				VillageMissionTypes.MissionRank.class);
		Order order = current(playerId);
		// An order picked for another village is not shown on this board.
		if (order == null || village == null || !village.name().equals(order.village)) {
			return out;
		}
		for (Pick pick : order.picks) {
			out.put(pick.rank, pick.id);
		}
		return out;
	}

	/** The pick for this Duty id in the player's current order, or null. */
	@Nullable
	public static Pick orderedPick(@Nullable UUID playerId, @Nullable String dutyId) {
		Order order = dutyId == null ? null : current(playerId);
		return order == null ? null : order.pick(dutyId);
	}

	/** The prefix shown on a marked Duty's board entry. */
	public static String boardMark(Pick pick) {
		return pick.themed() ? "Story order (" + label(pick.theme) + "): " : "Story order: ";
	}

	/** The stored order of an online player with no active or ordered mission, or null. */
	@Nullable
	private static Order current(@Nullable UUID playerId) {
		if (playerId == null) {
			return null;
		}
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		ServerPlayerEntity player = server == null ? null : server.func_184103_al().func_177451_a(playerId);
		if (player == null) {
			return null;
		}
		CompoundNBT root = ChronicleState.peek(player);
		// The order is hidden while the player has an active or ordered story mission.
		if (root == null || ChronicleState.activeMission(root) != null
				|| ChronicleSummons.orderedMission(root) != null) {
			return null;
		}
		return read(root.func_74775_l("duty"));
	}

	/** Debug-friendly summary fragment: which Duties the story is pointing at. */
	static String describe(@Nullable CompoundNBT root) {
		Order order = root == null ? null : read(root.func_74775_l("duty"));
		if (order == null || order.picks.isEmpty()) {
			return "";
		}
		List<String> parts = new ArrayList<String>();
		for (Pick pick : order.picks) {
			parts.add(pick.toString());
		}
		return "; Duty orders for " + order.mission + ": " + String.join(", ", parts);
	}

	@SubscribeEvent
	public static void addReloadListener(AddReloadListenerEvent event) {
		if (event != null) {
			event.addListener(new Loader());
		}
	}

	private static final class Loader implements IFutureReloadListener {
		@Override
		public CompletableFuture<Void> func_215226_a(IFutureReloadListener.IStage stage, IResourceManager manager,
				IProfiler preparationsProfiler, IProfiler reloadProfiler, Executor backgroundExecutor,
				Executor gameExecutor) {
			// The file is read on the background executor, waits for the stage barrier, then is
			// applied on the game executor so publish runs there.
			return CompletableFuture.supplyAsync(() -> read(manager), backgroundExecutor)
					.thenCompose(stage::func_216872_a)
					.thenAcceptAsync(Loader::apply, gameExecutor);
		}

		@Nullable
		private static JsonElement read(IResourceManager manager) {
			// With no file in any datapack, parse receives null and picks run without themes.
			if (!manager.func_219533_b(FILE)) {
				return null;
			}
			try (IResource resource = manager.func_199002_a(FILE);
					InputStream input = resource.func_199027_b();
					Reader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
				return JSONUtils.func_193839_a(GSON, reader, JsonElement.class);
			} catch (Exception unreadable) {
				IceeramenMod.LOGGER.warn("Chronicle Duty themes {} could not be read: {}", FILE, unreadable.getMessage());
				return null;
			}
		}

		private static void apply(@Nullable JsonElement json) {
			Themes themes;
			try {
				themes = Themes.parse(json);
			} catch (RuntimeException invalid) {
				// An invalid file falls back to theme-less picks instead of failing the reload.
				IceeramenMod.LOGGER.warn("Chronicle Duty themes disabled ({}); Duty orders fall back "
						+ "to any Duty of the era.", invalid.getMessage());
				// Unknown themes, bad ids and schema mismatches all land here.
				themes = Themes.EMPTY;
			}
			publish(themes);
			IceeramenMod.LOGGER.info("Loaded {}.", themes);
		}
	}
}
