/*
 * Reads a player's LuckPerms groups and sorts them into a village, kage title, advisor and staff
 * role, and can add a village group to a player. Every LuckPerms and Bukkit type is reached by
 * reflection, so the code runs even when those APIs are absent. In inspect, findLuckPerms locates
 * the API instance and getLoadedUser fetches the user. The add* helpers then collect group names
 * into an insertion-ordered set, which classify matches against the fixed VILLAGES and
 * STAFF_GROUPS tables. assignVillage runs inspect first to refuse players who already belong to a
 * village, then adds an inheritance node and waits for the save; no state is kept between calls.
 */
package net.mcreator.iceeramen.systems.integration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class LuckPermsVillageIntegration {
	/**
	 * Class names are loaded by string so there is no compile-time or link-time dependency on the
	 * LuckPerms API.
	 */
	private static final String LUCKPERMS_CLASS = "net.luckperms.api.LuckPerms";
	private static final String LUCKPERMS_PROVIDER_CLASS = "net.luckperms.api.LuckPermsProvider";

	/**
	 * Table order decides ties, because classify and findVillage scan it front to back and stop at
	 * the first match. For example, groups "Leaf" and "Sand" classify as "Sand". The first kage
	 * title of each entry is the canonical title; Rain is recognised but not selectable.
	 */
	private static final List<VillageRule> VILLAGES = Collections.unmodifiableList(Arrays.<VillageRule>asList(new VillageRule("Sand", "Kazekage"), new VillageRule("Leaf", "Hokage"), new VillageRule("Rain", false, "Amekage", "RainKage"), new VillageRule("Mist", "Mizukage"), new VillageRule("Cloud", "Raikage"), new VillageRule("Stone", "Tsuchikage")));

	/**
	 * Order decides which staff group is reported when several match, e.g. a player in both "Mod"
	 * and "Admin" gets staffGroup "Admin".
	 */
	private static final List<String> STAFF_GROUPS = Collections.unmodifiableList(Arrays.asList("Smod", "Sadmin", "Sradmin", "Admin", "Owner", "Smoderator", "Mod", "Helper", "Manager"));

	private LuckPermsVillageIntegration() {
	}

	/**
	 * Each early exit returns a snapshot carrying a reason, so callers can show why no village was
	 * resolved.
	 */
	public static PlayerVillageSnapshot inspect(ServerPlayerEntity player) {
		if (player == null)
			return PlayerVillageSnapshot.unavailable("unknown", "No player was supplied.");

		if (!FastTravelSystem.isDedicatedServerRuntime(player))
			return PlayerVillageSnapshot.unavailable(player.func_200200_C_().getString(), "Village selection is disabled in singleplayer.");

		LuckPermsAccess access;
		try {
			access = findLuckPerms();
		} catch (LinkageError error) {
			return PlayerVillageSnapshot.unavailable(player.func_200200_C_().getString(), "LuckPerms compatibility is unavailable: " + friendlyException(error));
		}

		// access.status holds the accumulated lookup message, which becomes both the status and
		// the error of the snapshot.
		if (!access.detected)
			return PlayerVillageSnapshot.unavailable(player.func_200200_C_().getString(), access.status);

		try {
			Object user = getLoadedUser(access, player.func_110124_au(), player.func_200200_C_().getString());
			if (user == null)
				return PlayerVillageSnapshot.detectedWithoutUser(player.func_200200_C_().getString(), access.status);

			// The insertion order puts the primary group first. Exact duplicates collapse, but
			// names differing only in case both stay, since addGroup only trims.
			LinkedHashSet<String> groups = new LinkedHashSet<>();
			String primaryGroup = readPrimaryGroup(access, user);
			addGroup(groups, primaryGroup);
			// Both helpers swallow their own failures, so groups already gathered still reach
			// classify if one of them fails.
			addDirectInheritanceGroups(access, user, groups);
			addContextualInheritedGroups(access, user, groups);

			Classification classification = classify(groups);
			// The error field is null only on this path, which marks a complete read.
			return new PlayerVillageSnapshot(player.func_200200_C_().getString(), true, true, access.status, primaryGroup, new ArrayList<>(groups), classification.village, classification.villageGroup, classification.kageTitle, classification.kageGroup, classification.advisorGroup, classification.staffGroup, null);
		} catch (Exception | LinkageError exception) {
			return PlayerVillageSnapshot.detectedWithError(player.func_200200_C_().getString(), access.status, friendlyException(exception));
		}
	}

	/**
	 * Includes villages that cannot be selected, such as Rain.
	 */
	public static List<String> villageNames() {
		List<String> names = new ArrayList<>();
		for (VillageRule village : VILLAGES)
			names.add(village.name);
		return Collections.unmodifiableList(names);
	}

	/**
	 * Skips entries built with selectable set to false; in the table that is only Rain.
	 */
	public static List<String> selectableVillageNames() {
		List<String> names = new ArrayList<>();
		for (VillageRule village : VILLAGES) {
			if (village.selectable)
				names.add(village.name);
		}
		return Collections.unmodifiableList(names);
	}

	/**
	 * The match trims and ignores case, so " leaf " counts as a village name.
	 */
	public static boolean isVillageName(String villageName) {
		return findVillage(villageName) != null;
	}

	public static boolean isSelectableVillageName(String villageName) {
		VillageRule village = findVillage(villageName);
		return village != null && village.selectable;
	}

	/**
	 * Runs a full inspect, group reads included. It is true even for a player with no village, and
	 * false when reading groups failed, because detectedWithError clears userLoaded.
	 */
	public static boolean canResolveVillages(ServerPlayerEntity player) {
		PlayerVillageSnapshot snapshot = inspect(player);
		return snapshot.luckPermsDetected && snapshot.userLoaded;
	}

	/**
	 * Returns the table's spelling, e.g. "MIST" gives "Mist"; unknown names give an empty string
	 * rather than null.
	 */
	public static String canonicalVillageName(String villageName) {
		VillageRule village = findVillage(villageName);
		return village == null ? "" : village.name;
	}

	/**
	 * Checks run cheapest first: village name, player, runtime, then a full inspect before any
	 * LuckPerms change.
	 */
	public static AssignmentResult assignVillage(ServerPlayerEntity player, String villageName) {
		VillageRule village = findVillage(villageName);
		if (village == null || !village.selectable)
			return AssignmentResult.fail("", "That village is not available.");
		if (player == null)
			return AssignmentResult.fail(village.name, "No player was supplied for village assignment.");
		if (!FastTravelSystem.isDedicatedServerRuntime(player))
			return AssignmentResult.fail(village.name, "Village assignment is only available on multiplayer servers.");

		PlayerVillageSnapshot before = inspect(player);
		if (!before.luckPermsDetected)
			return AssignmentResult.fail(village.name, "LuckPerms is not detected, so the village group could not be assigned.");
		if (!before.userLoaded)
			return AssignmentResult.fail(village.name, "LuckPerms detected, but this player's user data is not loaded yet.");
		// Any derived village blocks assignment, including one that comes only from a kage or
		// advisor group.
		if (before.isInVillage())
			return AssignmentResult.fail(village.name, "This player is already assigned to " + before.village + ".");

		// The snapshot keeps no handle to the API, so the instance is looked up again.
		LuckPermsAccess access = findLuckPerms();
		if (!access.detected)
			return AssignmentResult.fail(village.name, "LuckPerms became unavailable while assigning the village.");

		try {
			Object user = getLoadedUser(access, player.func_110124_au(), player.func_200200_C_().getString());
			if (user == null)
				return AssignmentResult.fail(village.name, "LuckPerms user data is not loaded for this player.");

			ClassLoader loader = access.apiClassLoader();
			Class<?> userManagerClass = Class.forName("net.luckperms.api.model.user.UserManager", false, loader);
			Class<?> userClass = Class.forName("net.luckperms.api.model.user.User", false, loader);
			Class<?> permissionHolderClass = Class.forName("net.luckperms.api.model.PermissionHolder", false, loader);
			Class<?> inheritanceNodeClass = Class.forName("net.luckperms.api.node.types.InheritanceNode", false, loader);
			Class<?> nodeBuilderClass = Class.forName("net.luckperms.api.node.NodeBuilder", false, loader);
			Class<?> nodeClass = Class.forName("net.luckperms.api.node.Node", false, loader);
			Class<?> nodeMapClass = Class.forName("net.luckperms.api.model.data.NodeMap", false, loader);

			// The group name in the node is exactly the table name, e.g. "Leaf", which is the
			// spelling classify later matches case-insensitively.
			Object nodeBuilder = inheritanceNodeClass.getMethod("builder", String.class).invoke(null, village.name);
			Object node = nodeBuilderClass.getMethod("build").invoke(nodeBuilder);
			Object nodeMap = permissionHolderClass.getMethod("data").invoke(user);
			Object mutateResult = nodeMapClass.getMethod("add", nodeClass).invoke(nodeMap, node);
			// The mutation result's enum constant name, or its string form, feeds both the
			// already-present check and the failure message.
			String resultName = mutateResult instanceof Enum ? ((Enum<?>) mutateResult).name() : String.valueOf(mutateResult);
			// An already-present group node counts as a successful assignment
			if (!wasMutationSuccessful(mutateResult) && !"FAIL_ALREADY_HAS".equals(resultName))
				return AssignmentResult.fail(village.name, "LuckPerms rejected the " + village.name + " group assignment: " + resultName + ".");

			// saveUser persists the change; without it the node lives only in the user's in-memory
			// data.
			Object userManager = access.luckPermsClass.getMethod("getUserManager").invoke(access.luckPerms);
			Object saveFuture = userManagerClass.getMethod("saveUser", userClass).invoke(userManager, user);
			// Blocks the calling thread for up to five seconds. A timeout or failed save is caught
			// below and reported as a failure, even though the node was already added in memory.
			if (saveFuture instanceof CompletableFuture)
				((CompletableFuture<?>) saveFuture).get(5L, TimeUnit.SECONDS);

			return AssignmentResult.success(village.name, "Assigned LuckPerms group " + village.name + ".");
		} catch (Exception | LinkageError exception) {
			return AssignmentResult.fail(village.name, "LuckPerms village assignment failed: " + friendlyException(exception));
		}
	}

	/**
	 * One entry per village, using only the first title, so Rain contributes "Amekage" and not
	 * "RainKage".
	 */
	public static List<String> kageTitles() {
		List<String> titles = new ArrayList<>();
		for (VillageRule village : VILLAGES)
			titles.add(village.kageTitles[0]);
		return Collections.unmodifiableList(titles);
	}

	/**
	 * The list is unmodifiable, so callers cannot change the staff table.
	 */
	public static List<String> staffGroups() {
		return STAFF_GROUPS;
	}

	// Tries the Bukkit ServicesManager first, then falls back to LuckPermsProvider
	private static LuckPermsAccess findLuckPerms() {
		// Falls back to this class's own loader when the thread has no context loader.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
			loader = LuckPermsVillageIntegration.class.getClassLoader();

		// Collects why the Bukkit route failed, so a later provider failure can report both
		// reasons in one string.
		String bukkitStatus = null;
		try {
			Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit", false, loader);
			Object servicesManager = bukkitClass.getMethod("getServicesManager").invoke(null);
			Class<?> luckPermsClass = findLuckPermsServiceClass(servicesManager, loader);
			if (luckPermsClass != null) {
				Object luckPerms = servicesManager.getClass().getMethod("load", Class.class).invoke(servicesManager, luckPermsClass);
				if (luckPerms != null)
					return new LuckPermsAccess(true, luckPerms, luckPermsClass, "detected via Bukkit ServicesManager");
				bukkitStatus = "Bukkit ServicesManager had the LuckPerms API class, but no LuckPerms provider was registered.";
			} else {
				bukkitStatus = "Bukkit is present, but the LuckPerms service is not registered.";
			}
		} catch (ClassNotFoundException exception) {
			bukkitStatus = "Bukkit is not present on this server classpath.";
		} catch (Exception | LinkageError exception) {
			bukkitStatus = "Bukkit ServicesManager lookup failed: " + friendlyException(exception);
		}

		try {
			Class<?> providerClass = Class.forName(LUCKPERMS_PROVIDER_CLASS, false, loader);
			Object luckPerms = providerClass.getMethod("get").invoke(null);
			// A null provider result counts as not detected and reports only the Bukkit message.
			if (luckPerms == null)
				return new LuckPermsAccess(false, null, null, bukkitStatus);

			// The interface is loaded from the provider's own loader, so the later reflective
			// lookups in apiClassLoader use the same class space as the instance.
			Class<?> luckPermsClass = Class.forName(LUCKPERMS_CLASS, false, providerClass.getClassLoader());
			return new LuckPermsAccess(true, luckPerms, luckPermsClass, "detected via LuckPermsProvider");
		} catch (ClassNotFoundException exception) {
			// Messages are concatenated, e.g. "Bukkit is not present on this server classpath.
			// LuckPerms API classes are not visible to the mod classloader."
			return new LuckPermsAccess(false, null, null, bukkitStatus + " LuckPerms API classes are not visible to the mod classloader.");
		} catch (Exception | LinkageError exception) {
			return new LuckPermsAccess(false, null, null, bukkitStatus + " LuckPermsProvider lookup failed: " + friendlyException(exception));
		}
	}

	/**
	 * Known services are matched by class name rather than identity, so a LuckPerms class from
	 * another loader is still found. If none matches, loading the name through the fallback loader
	 * is tried; null means neither worked.
	 */
	private static Class<?> findLuckPermsServiceClass(Object servicesManager, ClassLoader fallbackLoader) {
		try {
			Object services = servicesManager.getClass().getMethod("getKnownServices").invoke(servicesManager);
			if (services instanceof Collection) {
				for (Object service : (Collection<?>) services) {
					if (service instanceof Class && LUCKPERMS_CLASS.equals(((Class<?>) service).getName()))
						return (Class<?>) service;
				}
			}
		} catch (Exception | LinkageError ignored) {
		}

		try {
			return Class.forName(LUCKPERMS_CLASS, false, fallbackLoader);
		} catch (ClassNotFoundException | LinkageError ignored) {
			return null;
		}
	}

	/**
	 * The UUID lookup comes first; the name lookup runs only when it returns null and a non-empty
	 * name was given. Null is returned when both miss.
	 */
	private static Object getLoadedUser(LuckPermsAccess access, UUID uniqueId, String playerName) throws Exception {
		ClassLoader loader = access.apiClassLoader();
		Class<?> userManagerClass = Class.forName("net.luckperms.api.model.user.UserManager", false, loader);
		Object userManager = access.luckPermsClass.getMethod("getUserManager").invoke(access.luckPerms);
		Object user = userManagerClass.getMethod("getUser", UUID.class).invoke(userManager, uniqueId);
		if (user == null && playerName != null && !playerName.isEmpty())
			user = userManagerClass.getMethod("getUser", String.class).invoke(userManager, playerName);
		return user;
	}

	/**
	 * A non-String result becomes an empty string, which addGroup then ignores.
	 */
	private static String readPrimaryGroup(LuckPermsAccess access, Object user) throws Exception {
		Class<?> userClass = Class.forName("net.luckperms.api.model.user.User", false, access.apiClassLoader());
		Object primaryGroup = userClass.getMethod("getPrimaryGroup").invoke(user);
		return primaryGroup instanceof String ? (String) primaryGroup : "";
	}

	/**
	 * Only nodes that are InheritanceNode instances contribute, each through its group name. A
	 * failure partway leaves the groups added so far in the set.
	 */
	private static void addDirectInheritanceGroups(LuckPermsAccess access, Object user, Set<String> groups) {
		try {
			ClassLoader loader = access.apiClassLoader();
			Class<?> permissionHolderClass = Class.forName("net.luckperms.api.model.PermissionHolder", false, loader);
			Class<?> inheritanceNodeClass = Class.forName("net.luckperms.api.node.types.InheritanceNode", false, loader);
			Method getGroupName = inheritanceNodeClass.getMethod("getGroupName");
			Object nodes = permissionHolderClass.getMethod("getNodes").invoke(user);
			if (!(nodes instanceof Collection))
				return;
			for (Object node : (Collection<?>) nodes) {
				if (inheritanceNodeClass.isInstance(node)) {
					Object groupName = getGroupName.invoke(node);
					if (groupName instanceof String)
						addGroup(groups, (String) groupName);
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Query options come from the user's current context when present, otherwise from the static
	 * options. Without either, nothing is added. The inherited groups are then those LuckPerms
	 * resolves under those options.
	 */
	private static void addContextualInheritedGroups(LuckPermsAccess access, Object user, Set<String> groups) {
		try {
			ClassLoader loader = access.apiClassLoader();
			Class<?> contextManagerClass = Class.forName("net.luckperms.api.context.ContextManager", false, loader);
			Class<?> userClass = Class.forName("net.luckperms.api.model.user.User", false, loader);
			Class<?> queryOptionsClass = Class.forName("net.luckperms.api.query.QueryOptions", false, loader);
			Class<?> permissionHolderClass = Class.forName("net.luckperms.api.model.PermissionHolder", false, loader);
			Class<?> groupClass = Class.forName("net.luckperms.api.model.group.Group", false, loader);
			Object contextManager = access.luckPermsClass.getMethod("getContextManager").invoke(access.luckPerms);
			Object queryOptions = null;
			Object optional = contextManagerClass.getMethod("getQueryOptions", userClass).invoke(contextManager, user);
			if (optional instanceof Optional && ((Optional<?>) optional).isPresent())
				queryOptions = ((Optional<?>) optional).get();
			if (queryOptions == null)
				queryOptions = contextManagerClass.getMethod("getStaticQueryOptions").invoke(contextManager);
			if (queryOptions == null)
				return;

			Object inheritedGroups = permissionHolderClass.getMethod("getInheritedGroups", queryOptionsClass).invoke(user, queryOptions);
			Method getName = groupClass.getMethod("getName");
			if (!(inheritedGroups instanceof Collection))
				return;
			for (Object group : (Collection<?>) inheritedGroups) {
				Object groupName = getName.invoke(group);
				if (groupName instanceof String)
					addGroup(groups, (String) groupName);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Runs four independent passes over the trimmed, lower-cased names. The village, kage and
	 * advisor passes can each overwrite village, so the last pass that matches decides it.
	 */
	private static Classification classify(Collection<String> groups) {
		LinkedHashSet<String> normalized = new LinkedHashSet<>();
		for (String group : groups) {
			String clean = normalize(group);
			if (!clean.isEmpty())
				normalized.add(clean);
		}

		Classification classification = new Classification();
		// The first pass matches plain village groups and sets both village and villageGroup.
		for (VillageRule village : VILLAGES) {
			if (normalized.contains(normalize(village.name))) {
				classification.village = village.name;
				classification.villageGroup = village.name;
				break;
			}
		}

		// A kage match overrides village but keeps an earlier villageGroup. For example, groups
		// "Leaf" and "Kazekage" give village "Sand", kageTitle "Kazekage" and villageGroup "Leaf".
		for (VillageRule village : VILLAGES) {
			for (String title : village.kageTitles) {
				if (normalized.contains(normalize(title))) {
					classification.village = village.name;
					classification.kageTitle = village.kageTitles[0];
					// kageGroup stores the table spelling of the matched title, not the player's
					// own casing.
					classification.kageGroup = title;
					// With only "RainKage", villageGroup becomes "RainKage", kageTitle "Amekage"
					// and village "Rain".
					if (classification.villageGroup == null)
						classification.villageGroup = title;
					break;
				}
			}
			if (classification.kageGroup != null)
				break;
		}

		for (VillageRule village : VILLAGES) {
			// Advisor group names are built by suffixing, e.g. "Mist" gives "MistAdvisor", which
			// matches a group "mistadvisor".
			String advisorGroup = village.name + "Advisor";
			if (normalized.contains(normalize(advisorGroup))) {
				classification.village = village.name;
				classification.advisorGroup = advisorGroup;
				if (classification.villageGroup == null)
					classification.villageGroup = advisorGroup;
				break;
			}
		}

		// The staff match is independent of the village passes, so a player can be both staff and
		// in a village.
		for (String staffGroup : STAFF_GROUPS) {
			if (normalized.contains(normalize(staffGroup))) {
				classification.staffGroup = staffGroup;
				break;
			}
		}

		return classification;
	}

	/**
	 * A null name normalizes to an empty string, which matches no table name, so the result is
	 * null.
	 */
	private static VillageRule findVillage(String villageName) {
		String normalized = normalize(villageName);
		for (VillageRule village : VILLAGES) {
			if (normalize(village.name).equals(normalized))
				return village;
		}
		return null;
	}

	/**
	 * Prefers the result's wasSuccessful method. If that call throws, it falls back to comparing
	 * the string form with "SUCCESS"; null always counts as failure.
	 */
	private static boolean wasMutationSuccessful(Object mutateResult) {
		if (mutateResult == null)
			return false;
		try {
			Object success = mutateResult.getClass().getMethod("wasSuccessful").invoke(mutateResult);
			return Boolean.TRUE.equals(success);
		} catch (Exception ignored) {
			return "SUCCESS".equals(String.valueOf(mutateResult));
		}
	}

	private static void addGroup(Set<String> groups, String group) {
		// Blank or null names are dropped so they never reach classify or the snapshot list.
		String clean = group == null ? "" : group.trim();
		if (!clean.isEmpty())
			groups.add(clean);
	}

	private static String normalize(String value) {
		// Locale.ROOT keeps the case mapping independent of the server locale, e.g. the dotted and
		// dotless i in Turkish.
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Unwraps one level of InvocationTargetException so the message names the real exception
	 * thrown inside the invoked method.
	 */
	private static String friendlyException(Throwable exception) {
		Throwable cause = exception;
		if (exception instanceof InvocationTargetException && ((InvocationTargetException) exception).getTargetException() != null)
			cause = ((InvocationTargetException) exception).getTargetException();
		String message = cause.getMessage();
		// Yields "SimpleName: message", or just the simple name when there is no message. Newlines
		// become spaces so the text stays on one chat line.
		return cause.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message.replace('\n', ' '));
	}

	/**
	 * Result of one LuckPerms lookup. When detected is false, the instance and class are null and
	 * status explains why.
	 */
	private static final class LuckPermsAccess {
		private final boolean detected;
		private final Object luckPerms;
		private final Class<?> luckPermsClass;
		private final String status;

		private LuckPermsAccess(boolean detected, Object luckPerms, Class<?> luckPermsClass, String status) {
			this.detected = detected;
			this.luckPerms = luckPerms;
			this.luckPermsClass = luckPermsClass;
			this.status = status == null ? "" : status;
		}

		/**
		 * Uses the API class's loader when known so every reflective Class.forName resolves the
		 * same LuckPerms types.
		 */
		private ClassLoader apiClassLoader() {
			return luckPermsClass == null ? LuckPermsVillageIntegration.class.getClassLoader() : luckPermsClass.getClassLoader();
		}
	}

	private static final class VillageRule {
		private final String name;
		private final boolean selectable;
		/**
		 * The first entry is the canonical title reported as kageTitle; later entries are
		 * alternative group names that classify also accepts.
		 */
		private final String[] kageTitles;

		private VillageRule(String name, String... kageTitles) {
			this(name, true, kageTitles);
		}

		private VillageRule(String name, boolean selectable, String... kageTitles) {
			this.name = name;
			this.selectable = selectable;
			this.kageTitles = kageTitles;
		}
	}

	/**
	 * Mutable scratch result for classify; each field stays null when its pass finds no match.
	 */
	private static final class Classification {
		private String village;
		private String villageGroup;
		private String kageTitle;
		private String kageGroup;
		private String advisorGroup;
		private String staffGroup;
	}

	/**
	 * Immutable read-only view returned to callers. Derived fields are null when not resolved, and
	 * the is* helpers also treat empty strings as absent.
	 */
	public static final class PlayerVillageSnapshot {
		public final String playerName;
		public final boolean luckPermsDetected;
		public final boolean userLoaded;
		public final String providerStatus;
		public final String primaryGroup;
		public final List<String> groups;
		public final String village;
		public final String villageGroup;
		public final String kageTitle;
		public final String kageGroup;
		public final String advisorGroup;
		public final String staffGroup;
		/**
		 * Null only when groups were fully read; otherwise it holds the reason shown to players.
		 */
		public final String error;

		private PlayerVillageSnapshot(String playerName, boolean luckPermsDetected, boolean userLoaded, String providerStatus, String primaryGroup, List<String> groups, String village, String villageGroup, String kageTitle,
				String kageGroup, String advisorGroup, String staffGroup, String error) {
			this.playerName = playerName;
			this.luckPermsDetected = luckPermsDetected;
			this.userLoaded = userLoaded;
			this.providerStatus = providerStatus == null ? "" : providerStatus;
			this.primaryGroup = primaryGroup == null ? "" : primaryGroup;
			// Null becomes an empty list, and the result is wrapped so callers cannot modify it.
			this.groups = Collections.unmodifiableList(groups == null ? new ArrayList<String>() : groups);
			this.village = village;
			this.villageGroup = villageGroup;
			this.kageTitle = kageTitle;
			this.kageGroup = kageGroup;
			this.advisorGroup = advisorGroup;
			this.staffGroup = staffGroup;
			this.error = error;
		}

		private static PlayerVillageSnapshot unavailable(String playerName, String reason) {
			// The reason fills both providerStatus and error.
			return new PlayerVillageSnapshot(playerName, false, false, reason, "", Collections.<String>emptyList(), null, null, null, null, null, null, reason);
		}

		private static PlayerVillageSnapshot detectedWithoutUser(String playerName, String providerStatus) {
			String error = "LuckPerms is detected, but this player's user data is not currently loaded.";
			return new PlayerVillageSnapshot(playerName, true, false, providerStatus, "", Collections.<String>emptyList(), null, null, null, null, null, null, error);
		}

		private static PlayerVillageSnapshot detectedWithError(String playerName, String providerStatus, String error) {
			// userLoaded is false here even though a user object may have been found, so
			// canResolveVillages returns false after a read error.
			return new PlayerVillageSnapshot(playerName, true, false, providerStatus, "", Collections.<String>emptyList(), null, null, null, null, null, null, error);
		}

		public boolean isInVillage() {
			return village != null && !village.isEmpty();
		}

		public boolean isKage() {
			return kageGroup != null && !kageGroup.isEmpty();
		}

		public boolean isAdvisor() {
			return advisorGroup != null && !advisorGroup.isEmpty();
		}

		public boolean isStaff() {
			return staffGroup != null && !staffGroup.isEmpty();
		}
	}

	/**
	 * Outcome of assignVillage. village holds the canonical name, or an empty string when the
	 * requested name matched no selectable village.
	 */
	public static final class AssignmentResult {
		public final boolean success;
		public final String village;
		public final String message;

		private AssignmentResult(boolean success, String village, String message) {
			this.success = success;
			this.village = village == null ? "" : village;
			this.message = message == null ? "" : message;
		}

		private static AssignmentResult success(String village, String message) {
			return new AssignmentResult(true, village, message);
		}

		private static AssignmentResult fail(String village, String message) {
			return new AssignmentResult(false, village, message);
		}
	}
}
