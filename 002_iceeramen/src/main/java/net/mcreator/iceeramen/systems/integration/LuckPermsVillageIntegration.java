/*
 * Connects the mod to the LuckPerms permission plugin purely through reflection, so it loads and
 * runs even when LuckPerms is absent. findLuckPerms locates the API, first through the Bukkit
 * ServicesManager and then through LuckPermsProvider, and every LuckPerms type is then resolved
 * through that API's class loader with per-loader caches. inspect and inspectUsersAsync read a
 * user's primary, direct and inherited groups and run them through classify to produce a
 * PlayerVillageSnapshot of village, Kage, advisor and staff membership. The assign, revoke and
 * change methods add or remove inheritance nodes on the user's NodeMap and then call saveUser.
 * assignVillage and GroupMutation undo the nodes they touched when a later step fails.
 */
package net.mcreator.iceeramen.systems.integration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.concurrent.ThreadTaskExecutor;

public final class LuckPermsVillageIntegration {
	private static final String LUCKPERMS_CLASS = "net.luckperms.api.LuckPerms";
	private static final String LUCKPERMS_PROVIDER_CLASS = "net.luckperms.api.LuckPermsProvider";
	/**
	 * Order matters: classify, findKageRule and the list getters scan this list front to back, so
	 * the first match wins. kageTitles[0] is each village's canonical title. Rain is the only rule
	 * built with selectable false and the only one with two titles.
	 */
	private static final List<VillageRule> VILLAGES = Collections.unmodifiableList(Arrays.asList(new VillageRule("Sand", "Kazekage"), new VillageRule("Leaf", "Hokage"), new VillageRule("Rain", false, "Amekage", "RainKage"), new VillageRule("Mist", "Mizukage"), new VillageRule("Cloud", "Raikage"), new VillageRule("Stone", "Tsuchikage")));
	/**
	 * classify reports the first entry of this list that the user holds, so list order decides
	 * precedence. Example: a user in both Mod and Owner gets staffGroup "Owner", because Owner
	 * comes earlier than Mod.
	 */
	private static final List<String> STAFF_GROUPS = Collections.unmodifiableList(Arrays.asList("Smod", "Sadmin", "Sradmin", "Admin", "Owner", "Smoderator", "Mod", "Helper", "Manager"));

	/**
	 * Static utility class with no instances.
	 */
	private LuckPermsVillageIntegration() {
	}

	/**
	 * Never throws. Each failure becomes an unavailable, detectedWithoutUser or detectedWithError
	 * snapshot instead. Groups are gathered in a fixed order (primary group, then direct
	 * inheritance nodes, then contextual inherited groups) into an insertion-ordered set. The set
	 * drops exact duplicates only, so "Leaf" and "leaf" can both appear; classify normalizes them
	 * later.
	 */
	public static PlayerVillageSnapshot inspect(ServerPlayerEntity player) {
		if (player == null) {
			return PlayerVillageSnapshot.unavailable("unknown", "No player was supplied.");
		}
		// The singleplayer check comes before any LuckPerms lookup, so an integrated server never
		// touches the reflection path.
		if (!FastTravelSystem.isDedicatedServerRuntime(player)) {
			return PlayerVillageSnapshot.unavailable(player.func_200200_C_().getString(), "Village selection is disabled in singleplayer.");
		}
		LuckPermsAccess access;
		try {
			access = findLuckPerms();
		} catch (LinkageError error) {
			return PlayerVillageSnapshot.unavailable(player.func_200200_C_().getString(), "LuckPerms compatibility is unavailable: " + friendlyException(error));
		}
		if (!access.detected) {
			return PlayerVillageSnapshot.unavailable(player.func_200200_C_().getString(), access.status);
		}
		try {
			// Only reads a user LuckPerms already holds in memory. A user that is not cached
			// yields null rather than being loaded from storage.
			Object user = getLoadedUser(access, player.func_110124_au(), player.func_200200_C_().getString());
			if (user == null) {
				return PlayerVillageSnapshot.detectedWithoutUser(player.func_200200_C_().getString(), access.status);
			}
			LinkedHashSet<String> groups = new LinkedHashSet<>();
			String primaryGroup = readPrimaryGroup(access, user);
			addGroup(groups, primaryGroup);
			addDirectInheritanceGroups(access, user, groups);
			addContextualInheritedGroups(access, user, groups);
			Classification classification = classify(groups);
			// A null error marks a successful read; GroupMutation.matches relies on that.
			return new PlayerVillageSnapshot(player.func_200200_C_().getString(), true, true, access.status, primaryGroup, new ArrayList<>(groups), classification.village, classification.villageGroup, classification.kageTitle, classification.kageGroup, classification.advisorGroup, classification.staffGroup, null);
		} catch (Exception | LinkageError exception) {
			return PlayerVillageSnapshot.detectedWithError(player.func_200200_C_().getString(), access.status, friendlyException(exception));
		}
	}

	/**
	 * Includes every rule, non-selectable Rain among them, in VILLAGES order.
	 */
	public static List<String> villageNames() {
		List<String> names = new ArrayList<>();
		for (VillageRule village : VILLAGES) {
			names.add(village.name);
		}
		return Collections.unmodifiableList(names);
	}

	/**
	 * With the current rules this yields Sand, Leaf, Mist, Cloud and Stone; Rain is left out.
	 */
	public static List<String> selectableVillageNames() {
		List<String> names = new ArrayList<>();
		for (VillageRule village : VILLAGES) {
			if (village.selectable) {
				names.add(village.name);
			}
		}
		return Collections.unmodifiableList(names);
	}

	/**
	 * Matching is case- and whitespace-insensitive through normalize, so " leaf " counts as Leaf.
	 * Kage titles are not accepted here.
	 */
	public static boolean isVillageName(String villageName) {
		return findVillage(villageName) != null;
	}

	public static boolean isSelectableVillageName(String villageName) {
		VillageRule village = findVillage(villageName);
		return village != null && village.selectable;
	}

	/**
	 * Runs a full inspect. The result is true whenever the user is loaded and the read did not
	 * fail, even if the player belongs to no village.
	 */
	public static boolean canResolveVillages(ServerPlayerEntity player) {
		PlayerVillageSnapshot snapshot = inspect(player);
		return snapshot.luckPermsDetected && snapshot.userLoaded;
	}

	/**
	 * Returns the spelling from VILLAGES, e.g. "mIST" gives "Mist". Unknown names give "", which
	 * changeVillageGroupAsync treats as invalid.
	 */
	public static String canonicalVillageName(String villageName) {
		VillageRule village = findVillage(villageName);
		return village == null ? "" : village.name;
	}

	/**
	 * Refuses players that classify already places in any village. classify sets the village field
	 * for Kage and advisor groups too, so holding "Hokage" alone blocks assignment. findLuckPerms
	 * runs again after inspect because the provider can disappear between the two calls.
	 */
	public static AssignmentResult assignVillage(ServerPlayerEntity player, String villageName) {
		VillageRule village = findVillage(villageName);
		if (village == null || !village.selectable) {
			return AssignmentResult.fail("", "That village is not available.");
		}
		if (player == null) {
			return AssignmentResult.fail(village.name, "No player was supplied for village assignment.");
		}
		if (!FastTravelSystem.isDedicatedServerRuntime(player)) {
			return AssignmentResult.fail(village.name, "Village assignment is only available on multiplayer servers.");
		}
		PlayerVillageSnapshot before = inspect(player);
		if (!before.luckPermsDetected) {
			return AssignmentResult.fail(village.name, "LuckPerms is not detected, so the village group could not be assigned.");
		}
		if (!before.userLoaded) {
			return AssignmentResult.fail(village.name, "LuckPerms detected, but this player's user data is not loaded yet.");
		}
		if (before.isInVillage()) {
			return AssignmentResult.fail(village.name, "This player is already assigned to " + before.village + ".");
		}
		LuckPermsAccess access = findLuckPerms();
		if (!access.detected) {
			return AssignmentResult.fail(village.name, "LuckPerms became unavailable while assigning the village.");
		}
		try {
			Object user = getLoadedUser(access, player.func_110124_au(), player.func_200200_C_().getString());
			if (user == null) {
				return AssignmentResult.fail(village.name, "LuckPerms user data is not loaded for this player.");
			}
			ClassLoader loader = access.apiClassLoader();
			Class<?> userManagerClass = cachedClass("net.luckperms.api.model.user.UserManager", loader);
			Class<?> userClass = cachedClass("net.luckperms.api.model.user.User", loader);
			Class<?> permissionHolderClass = cachedClass("net.luckperms.api.model.PermissionHolder", loader);
			Class<?> inheritanceNodeClass = cachedClass("net.luckperms.api.node.types.InheritanceNode", loader);
			Class<?> nodeBuilderClass = cachedClass("net.luckperms.api.node.NodeBuilder", loader);
			Class<?> nodeClass = cachedClass("net.luckperms.api.node.Node", loader);
			Class<?> nodeMapClass = cachedClass("net.luckperms.api.model.data.NodeMap", loader);
			// Builds an inheritance node named exactly as in VILLAGES, e.g. "Leaf", and adds it to
			// the user's in-memory NodeMap. Nothing is persisted until saveUser.
			Object nodeBuilder = inheritanceNodeClass.getMethod("builder", String.class).invoke(null, village.name);
			Object node = nodeBuilderClass.getMethod("build").invoke(nodeBuilder);
			Object nodeMap = permissionHolderClass.getMethod("data").invoke(user);
			Object mutateResult = nodeMapClass.getMethod("add", nodeClass).invoke(nodeMap, node);
			// Enum results are compared by constant name. Other result types fall back to their
			// string form.
			String resultName = mutateResult instanceof Enum ? ((Enum) mutateResult).name() : String.valueOf(mutateResult);
			// FAIL_ALREADY_HAS is accepted, so a node that is already present does not count as a
			// rejection.
			if (!wasMutationSuccessful(mutateResult) && !"FAIL_ALREADY_HAS".equals(resultName)) {
				return AssignmentResult.fail(village.name, "LuckPerms rejected the " + village.name + " group assignment: " + resultName + ".");
			}
			// Waits up to 5 s for the save. A timeout or failed save drops the node added here and
			// reaches the catch below as a failure result.
			try {
				Object userManager = access.luckPermsClass.getMethod("getUserManager").invoke(access.luckPerms);
				Object saveFuture = userManagerClass.getMethod("saveUser", userClass).invoke(userManager, user);
				if (saveFuture instanceof CompletableFuture) {
					((CompletableFuture) saveFuture).get(5L, TimeUnit.SECONDS);
				}
			} catch (Exception | LinkageError saveFailure) {
				// Removes the node only if this call actually added it, so a node the user already
				// had survives the rollback.
				if (wasMutationSuccessful(mutateResult)) {
					nodeMapClass.getMethod("remove", nodeClass).invoke(nodeMap, node);
				}
				throw saveFailure;
			}
			return AssignmentResult.success(village.name, "Assigned LuckPerms group " + village.name + ".");
		} catch (Exception | LinkageError exception) {
			return AssignmentResult.fail(village.name, "LuckPerms village assignment failed: " + friendlyException(exception));
		}
	}

	/**
	 * Lists only each village's first title, so Rain contributes "Amekage" but not "RainKage".
	 */
	public static List<String> kageTitles() {
		List<String> titles = new ArrayList<>();
		for (VillageRule village : VILLAGES) {
			titles.add(village.kageTitles[0]);
		}
		return Collections.unmodifiableList(titles);
	}

	/**
	 * The returned future covers requested plus, when allUsers is set, every UUID from
	 * getUniqueUsers. requested is copied, so it must not be null. Users already in memory are
	 * read directly; others are loaded with a 30-second wait. A failure for any single user fails
	 * the whole map with a CompletionException. Errors raised before the async stage come back as
	 * an exceptionally completed future, never as a thrown exception.
	 */
	public static CompletableFuture<Map<UUID, PlayerVillageSnapshot>> inspectUsersAsync(Set<UUID> requested, boolean allUsers) {
		try {
			LuckPermsAccess access = findLuckPerms();
			if (!access.detected)
				throw new IllegalStateException(access.status);
			ClassLoader loader = access.apiClassLoader();
			Class<?> managerType = cachedClass("net.luckperms.api.model.user.UserManager", loader);
			Class<?> userType = cachedClass("net.luckperms.api.model.user.User", loader);
			Object manager = access.luckPermsClass.getMethod("getUserManager").invoke(access.luckPerms);
			// When allUsers is false the id source is just a completed copy of requested. The
			// lambda ignores that value and only merges it when allUsers is true.
			CompletableFuture<?> ids = allUsers ? (CompletableFuture) managerType.getMethod("getUniqueUsers").invoke(manager) : CompletableFuture.completedFuture(new LinkedHashSet<>(requested));
			// thenApplyAsync without an executor runs the per-user work off the caller's thread,
			// on the common pool.
			return ids.thenApplyAsync(value -> {
				Map<UUID, PlayerVillageSnapshot> snapshots = new LinkedHashMap<>();
				Set<UUID> targets = new LinkedHashSet<>(requested);
				if (allUsers)
					for (Object id : (Collection) value)
						targets.add((UUID) id);
				for (UUID id : targets) {
					Object user = null;
					boolean wasLoaded = false;
					try {
						user = managerType.getMethod("getUser", UUID.class).invoke(manager, id);
						wasLoaded = user != null;
						if (user == null)
							user = ((CompletableFuture) managerType.getMethod("loadUser", UUID.class).invoke(manager, id)).get(30L, TimeUnit.SECONDS);
						Object username = userType.getMethod("getUsername").invoke(user);
						// Users without a stored username are keyed and named by their UUID
						// string.
						String name = username == null ? id.toString() : username.toString();
						LinkedHashSet<String> groups = new LinkedHashSet<>();
						String primary = readPrimaryGroup(access, user);
						addGroup(groups, primary);
						addDirectInheritanceGroups(access, user, groups);
						addContextualInheritedGroups(access, user, groups);
						Classification c = classify(groups);
						snapshots.put(id, new PlayerVillageSnapshot(name, true, true, access.status, primary, new ArrayList<>(groups), c.village, c.villageGroup, c.kageTitle, c.kageGroup, c.advisorGroup, c.staffGroup, null));
					} catch (Exception | LinkageError failure) {
						throw new CompletionException(failure);
					} finally {
						// Users loaded only for this inspection are released again
						if (!wasLoaded && user != null)
							try {
								managerType.getMethod("cleanupUser", userType).invoke(manager, user);
							} catch (Exception ignored) {
							}
					}
				}
				return snapshots;
			});
		} catch (Exception | LinkageError e) {
			CompletableFuture<Map<UUID, PlayerVillageSnapshot>> f = new CompletableFuture<>();
			f.completeExceptionally(e);
			return f;
		}
	}

	/**
	 * Always returns a future of AssignmentResult. Construction failures and invalid input
	 * complete it with a failure result instead of throwing. GroupMutation is built on the calling
	 * thread, capturing the user, NodeMap and the nodes to remove. AsyncVillageRoleMutation.run
	 * then receives apply, save, a check that compares a fresh inspect against matches, restore,
	 * and the server's task executor.
	 */
	public static CompletableFuture<AssignmentResult> changeVillageGroupAsync(ServerPlayerEntity player, String villageName, boolean advisor, boolean add) {
		String village = canonicalVillageName(villageName);
		CompletableFuture<AssignmentResult> result = new CompletableFuture<>();
		// An unknown village name leaves village as "", so the failure result also carries an
		// empty village.
		if (player == null || !FastTravelSystem.isDedicatedServerRuntime(player) || village.isEmpty()) {
			result.complete(AssignmentResult.fail(village, "Village roles require a multiplayer server and a valid village."));
			return result;
		}
		MinecraftServer server = player.func_184102_h();
		try {
			GroupMutation mutation = new GroupMutation(player, village, advisor, add);
			// The server is cast to ThreadTaskExecutor so that its execute method can be passed as
			// the executor.
			AsyncVillageRoleMutation.run(mutation::apply, mutation::save, () -> mutation.matches(inspect(player)), mutation::restore, ((ThreadTaskExecutor) (Object) server)::execute).thenAccept(o -> result.complete(o.success ? AssignmentResult.success(village, o.message) : AssignmentResult.fail(village, o.message)));
		} catch (Exception | LinkageError e) {
			result.complete(AssignmentResult.fail(village, "Village role change failed: " + friendlyException(e)));
		}
		return result;
	}

	/**
	 * Holds everything needed to apply and undo one add or removal of a village or advisor group
	 * for one user. group is normalized, e.g. village "Leaf" with advisor set gives "leafadvisor",
	 * and the new node is built with that lowercase name.
	 */
	private static final class GroupMutation {
		final ServerPlayerEntity player;
		final String village, group, oldPrimary;
		final boolean advisor, add;
		final Object user, manager, nodeMap, newNode;
		final Class<?> userType, managerType, nodeType, nodeMapType;
		/**
		 * Filled only for removals, at construction time. restore re-adds these exact node
		 * objects.
		 */
		final List<Object> removed = new ArrayList<>();
		/**
		 * Record what apply really changed, so restore undoes only that.
		 */
		boolean added, primaryChanged;

		GroupMutation(ServerPlayerEntity player, String village, boolean advisor, boolean add) throws Exception {
			this.player = player;
			this.village = village;
			this.advisor = advisor;
			this.add = add;
			this.group = normalize(village + (advisor ? "Advisor" : ""));
			LuckPermsAccess access = findLuckPerms();
			if (!access.detected)
				throw new IllegalStateException(access.status);
			ClassLoader loader = access.apiClassLoader();
			this.user = getLoadedUser(access, player.func_110124_au(), player.func_200200_C_().getString());
			if (user == null)
				throw new IllegalStateException("LuckPerms user data is not loaded.");
			userType = cachedClass("net.luckperms.api.model.user.User", loader);
			managerType = cachedClass("net.luckperms.api.model.user.UserManager", loader);
			nodeType = cachedClass("net.luckperms.api.node.Node", loader);
			nodeMapType = cachedClass("net.luckperms.api.model.data.NodeMap", loader);
			Class<?> holder = cachedClass("net.luckperms.api.model.PermissionHolder", loader);
			Class<?> inheritance = cachedClass("net.luckperms.api.node.types.InheritanceNode", loader);
			Class<?> builder = cachedClass("net.luckperms.api.node.NodeBuilder", loader);
			this.nodeMap = holder.getMethod("data").invoke(user);
			this.manager = access.luckPermsClass.getMethod("getUserManager").invoke(access.luckPerms);
			this.oldPrimary = readPrimaryGroup(access, user);
			Object built = inheritance.getMethod("builder", String.class).invoke(null, group);
			this.newNode = builder.getMethod("build").invoke(built);
			// For removal, snapshots every direct inheritance node whose group name normalizes to
			// group, whatever its context. The node collection is copied before filtering.
			if (!add)
				for (Object node : new ArrayList<>((Collection) holder.getMethod("getNodes").invoke(user)))
					if (inheritance.isInstance(node) && group.equals(normalize((String) inheritance.getMethod("getGroupName").invoke(node)))) {
						removed.add(node);
					}
		}

		/**
		 * Adding treats FAIL_ALREADY_HAS as acceptable but leaves added false, so restore will not
		 * remove a node the user already had. Removing requires every listed removal to succeed.
		 * If the removed group was the primary group, the primary is reset to "default". On any
		 * exception restore runs before the exception is rethrown.
		 */
		void apply() throws Exception {
			try {
				if (add) {
					Object r = nodeMapType.getMethod("add", nodeType).invoke(nodeMap, newNode);
					added = wasMutationSuccessful(r);
					if (!added && !"FAIL_ALREADY_HAS".equals(String.valueOf(r)))
						throw new IllegalStateException("LuckPerms rejected the group assignment.");
				} else {
					for (Object node : removed)
						if (!wasMutationSuccessful(nodeMapType.getMethod("remove", nodeType).invoke(nodeMap, node)))
							throw new IllegalStateException("LuckPerms rejected group removal.");
					// oldPrimary is compared normalized, so a primary of "Leaf" matches the group
					// "leaf".
					if (group.equals(normalize(oldPrimary))) {
						userType.getMethod("setPrimaryGroup", String.class).invoke(user, "default");
						primaryChanged = true;
					}
				}
			} catch (Exception e) {
				restore();
				throw e;
			}
		}

		/**
		 * Checks a fresh snapshot for the intended end state. Example: adding the Leaf advisor
		 * passes only if some advisor group is present and the snapshot's village is "Leaf".
		 * Removing a village passes only if classify finds no village, Kage or advisor group at
		 * all. A snapshot that failed or has no loaded user never matches.
		 */
		boolean matches(PlayerVillageSnapshot s) {
			if (!s.userLoaded || s.error != null)
				return false;
			if (advisor)
				return add ? s.isAdvisor() && village.equals(s.village) : !s.isAdvisor();
			return add ? village.equals(s.village) : !s.isInVillage();
		}

		/**
		 * Returns saveUser's future unchanged, so the caller decides how long to wait for it.
		 */
		CompletableFuture<?> save() throws Exception {
			return (CompletableFuture) managerType.getMethod("saveUser", userType).invoke(manager, user);
		}

		/**
		 * Undoes node changes before the primary group. Every node in removed is re-added, however
		 * many of them apply managed to remove.
		 */
		void restore() throws Exception {
			if (added)
				nodeMapType.getMethod("remove", nodeType).invoke(nodeMap, newNode);
			for (Object node : removed)
				nodeMapType.getMethod("add", nodeType).invoke(nodeMap, node);
			if (primaryChanged)
				userType.getMethod("setPrimaryGroup", String.class).invoke(user, oldPrimary);
		}
	}

	/**
	 * Accepts a village name or any Kage title in any case. Example: "leaf" and "HOKAGE" both
	 * resolve to the Leaf rule. Every village's Kage groups are removed first, then "hokage" is
	 * added, so the player ends with a single direct Kage group.
	 */
	public static AssignmentResult assignKage(ServerPlayerEntity player, String kageOrVillage) {
		VillageRule target = findKageRule(kageOrVillage);
		if (target == null)
			return AssignmentResult.fail("", "Unknown Kage title or village: " + String.valueOf(kageOrVillage) + ".");
		return mutateKageAssignments(player, target, true, true);
	}

	/**
	 * Removes only the target village's titles; for Rain that covers both Amekage and RainKage.
	 * Nothing is added.
	 */
	public static AssignmentResult revokeKage(ServerPlayerEntity player, String kageOrVillage) {
		VillageRule target = findKageRule(kageOrVillage);
		if (target == null)
			return AssignmentResult.fail("", "Unknown Kage title or village: " + String.valueOf(kageOrVillage) + ".");
		return mutateKageAssignments(player, target, false, false);
	}

	/**
	 * A null target with clearAll set removes every direct Kage group of every village and adds
	 * none.
	 */
	public static AssignmentResult clearKageAssignments(ServerPlayerEntity player) {
		return mutateKageAssignments(player, null, true, false);
	}

	/**
	 * Returns null when LuckPerms is not detected or any subscription step fails. Subscriptions
	 * made before a failure are closed first, so nothing stays half-registered. The listener
	 * receives the user's UUID for the two user events below.
	 */
	public static UserEventSubscriptions subscribeToUserEvents(Consumer<UUID> listener) {
		if (listener == null)
			throw new IllegalArgumentException("LuckPerms user event subscription requires a listener.");
		LuckPermsAccess access = findLuckPerms();
		if (!access.detected)
			return null;
		List<Object> subscriptions = new ArrayList<>();
		try {
			ClassLoader loader = access.apiClassLoader();
			Class<?> eventBusClass = Class.forName("net.luckperms.api.event.EventBus", false, loader);
			Object eventBus = access.luckPermsClass.getMethod("getEventBus").invoke(access.luckPerms);
			Method subscribe = eventBusClass.getMethod("subscribe", Class.class, Consumer.class);
			Class<?> userClass = Class.forName("net.luckperms.api.model.user.User", false, loader);
			Method getUniqueId = userClass.getMethod("getUniqueId");
			for (String eventName : new String[]{"net.luckperms.api.event.user.UserLoadEvent", "net.luckperms.api.event.user.UserDataRecalculateEvent"}) {
				Class<?> eventClass = Class.forName(eventName, false, loader);
				Consumer<Object> bridge = userEventBridge(listener, eventClass.getMethod("getUser"), getUniqueId);
				subscriptions.add(subscribe.invoke(eventBus, eventClass, bridge));
			}
			return new UserEventSubscriptions(subscriptions);
		} catch (Exception | LinkageError failure) {
			closeSubscriptions(subscriptions);
			return null;
		}
	}

	public static List<String> staffGroups() {
		return STAFF_GROUPS;
	}

	/**
	 * The flag pairs used here are (target, true, true) for assign, (target, false, false) for
	 * revoke and (null, true, false) for clear; addTarget needs a non-null target. Only direct
	 * inheritance nodes are removed, so groups inherited through other groups remain. saveUser is
	 * called only when at least one node actually changed.
	 */
	private static AssignmentResult mutateKageAssignments(ServerPlayerEntity player, VillageRule target, boolean clearAll, boolean addTarget) {
		String targetName = target == null ? "" : target.name;
		if (player == null)
			return AssignmentResult.fail(targetName, "No player was supplied for Kage assignment mutation.");
		if (!FastTravelSystem.isDedicatedServerRuntime(player))
			return AssignmentResult.fail(targetName, "Kage assignments are only available on multiplayer servers.");
		LuckPermsAccess access = findLuckPerms();
		if (!access.detected)
			return AssignmentResult.fail(targetName, "LuckPerms is not detected, so the Kage assignment could not be changed.");
		try {
			Object user = getLoadedUser(access, player.func_110124_au(), player.func_200200_C_().getString());
			if (user == null)
				return AssignmentResult.fail(targetName, "LuckPerms detected, but this player's user data is not loaded yet.");
			ClassLoader loader = access.apiClassLoader();
			Class<?> userManagerClass = Class.forName("net.luckperms.api.model.user.UserManager", false, loader);
			Class<?> userClass = Class.forName("net.luckperms.api.model.user.User", false, loader);
			Class<?> permissionHolderClass = Class.forName("net.luckperms.api.model.PermissionHolder", false, loader);
			Class<?> inheritanceNodeClass = Class.forName("net.luckperms.api.node.types.InheritanceNode", false, loader);
			Class<?> nodeBuilderClass = Class.forName("net.luckperms.api.node.NodeBuilder", false, loader);
			Class<?> nodeClass = Class.forName("net.luckperms.api.node.Node", false, loader);
			Class<?> nodeMapClass = Class.forName("net.luckperms.api.model.data.NodeMap", false, loader);
			Object nodeMap = permissionHolderClass.getMethod("data").invoke(user);
			Method nodeBuilder = inheritanceNodeClass.getMethod("builder", String.class);
			Method buildNode = nodeBuilderClass.getMethod("build");
			Method removeNode = nodeMapClass.getMethod("remove", nodeClass);
			Method addNode = nodeMapClass.getMethod("add", nodeClass);
			Method getGroupName = inheritanceNodeClass.getMethod("getGroupName");
			boolean changed = false;
			Set<String> removalGroups = new LinkedHashSet<>();
			// With clearAll set the target is ignored and every village's titles go into the
			// removal set.
			for (VillageRule rule : VILLAGES) {
				if (!clearAll && rule != target)
					continue;
				for (String title : rule.kageTitles)
					removalGroups.add(normalize(title));
			}
			Object directNodes = permissionHolderClass.getMethod("getNodes").invoke(user);
			if (directNodes instanceof Collection) {
				// Iterates a copy because nodes are removed from the user while looping.
				for (Object directNode : new ArrayList<>((Collection) directNodes)) {
					if (!inheritanceNodeClass.isInstance(directNode))
						continue;
					Object groupName = getGroupName.invoke(directNode);
					if (!(groupName instanceof String) || !removalGroups.contains(normalize((String) groupName)))
						continue;
					// Once any removal succeeds, changed stays true through the later iterations.
					changed |= wasMutationSuccessful(removeNode.invoke(nodeMap, directNode));
				}
			}
			if (addTarget) {
				// The added node uses the lowercased canonical title, e.g. "hokage" for Leaf.
				String canonicalGroup = normalize(target.kageTitles[0]);
				Object node = buildNode.invoke(nodeBuilder.invoke(null, canonicalGroup));
				Object addResult = addNode.invoke(nodeMap, node);
				// An add that reports FAIL_ALREADY_HAS also sets changed, so a save is still
				// issued.
				changed |= wasMutationSuccessful(addResult) || "FAIL_ALREADY_HAS".equals(String.valueOf(addResult));
			}
			if (changed) {
				Object userManager = access.luckPermsClass.getMethod("getUserManager").invoke(access.luckPerms);
				userManagerClass.getMethod("saveUser", userClass).invoke(userManager, user);
			}
			String message;
			if (addTarget) {
				message = "Assigned LuckPerms Kage group " + normalize(target.kageTitles[0]) + ".";
			} else if (target != null) {
				message = "Removed direct LuckPerms Kage group " + normalize(target.kageTitles[0]) + "; inherited membership, if present, remains authoritative.";
			} else {
				message = "Removed all direct LuckPerms Kage groups.";
			}
			return AssignmentResult.success(targetName, message);
		} catch (Exception | LinkageError failure) {
			return AssignmentResult.fail(targetName, "LuckPerms Kage assignment failed: " + friendlyException(failure));
		}
	}

	/**
	 * Matches the requested value against rule names first and then against every title of that
	 * rule, in VILLAGES order. Example: "RAINKAGE" resolves to Rain. Null or blank input returns
	 * null.
	 */
	private static VillageRule findKageRule(String value) {
		String requested = normalize(value);
		if (requested.isEmpty())
			return null;
		for (VillageRule rule : VILLAGES) {
			if (requested.equals(normalize(rule.name)))
				return rule;
			for (String title : rule.kageTitles)
				if (requested.equals(normalize(title)))
					return rule;
		}
		return null;
	}

	/**
	 * Adapts a LuckPerms event to a UUID callback. Reflection errors, non-UUID ids and exceptions
	 * thrown by the listener itself are all swallowed, so none reach the LuckPerms event bus.
	 */
	private static Consumer<Object> userEventBridge(Consumer<UUID> listener, Method getUser, Method getUniqueId) {
		return event -> {
			if (event == null)
				return;
			try {
				Object user = getUser.invoke(event);
				Object uniqueId = getUniqueId.invoke(user);
				if (uniqueId instanceof UUID)
					listener.accept((UUID) uniqueId);
			} catch (Exception | LinkageError ignored) {
			}
		};
	}

	/**
	 * Closes each subscription that is AutoCloseable and skips nulls. Errors are ignored so that
	 * one failing close does not stop the rest.
	 */
	private static void closeSubscriptions(List<Object> subscriptions) {
		for (Object subscription : subscriptions) {
			if (subscription == null)
				continue;
			try {
				if (subscription instanceof AutoCloseable)
					((AutoCloseable) subscription).close();
			} catch (Exception | LinkageError ignored) {
			}
		}
	}

	/**
	 * Keyed by class loader first, so the same class name loaded by two different loaders never
	 * collides.
	 */
	private static final ConcurrentHashMap<ClassLoader, ConcurrentHashMap<String, Class<?>>> CLASSES = new ConcurrentHashMap<>();
	/**
	 * The key is a list of the method name followed by its parameter types, e.g. ["getUser",
	 * UUID.class]. List equality compares elements, so separately built keys match.
	 */
	private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<List<Object>, Method>> METHODS = new ConcurrentHashMap<>();

	private static Method cachedMethod(Class<?> owner, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		ConcurrentHashMap<List<Object>, Method> bySignature = METHODS.computeIfAbsent(owner, key -> new ConcurrentHashMap<>());
		List<Object> signature = new ArrayList<>(parameterTypes.length + 1);
		signature.add(name);
		Collections.addAll(signature, parameterTypes);
		Method found = bySignature.get(signature);
		if (found == null) {
			found = owner.getMethod(name, parameterTypes);
			bySignature.put(signature, found);
		}
		return found;
	}

	/**
	 * A null loader means the bootstrap loader. That case is looked up directly and never cached,
	 * because ConcurrentHashMap rejects null keys.
	 */
	private static Class<?> cachedClass(String name, ClassLoader loader) throws ClassNotFoundException {
		if (loader == null)
			return Class.forName(name, false, null);
		ConcurrentHashMap<String, Class<?>> byName = CLASSES.computeIfAbsent(loader, key -> new ConcurrentHashMap<>());
		Class<?> found = byName.get(name);
		if (found == null) {
			found = Class.forName(name, false, loader);
			byName.put(name, found);
		}
		return found;
	}

	/**
	 * Tries the thread context loader first and this class's own loader otherwise. The Bukkit
	 * route runs first; if it yields no instance, its status text is prefixed to the
	 * LuckPermsProvider result so the final message explains both attempts. A provider instance
	 * found through Bukkit is preferred over LuckPermsProvider.
	 */
	private static LuckPermsAccess findLuckPerms() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
			loader = LuckPermsVillageIntegration.class.getClassLoader();

		String bukkitStatus = null;
		try {
			Class<?> bukkitClass = cachedClass("org.bukkit.Bukkit", loader);
			Object servicesManager = cachedMethod(bukkitClass, "getServicesManager").invoke(null);
			Class<?> luckPermsClass = findLuckPermsServiceClass(servicesManager, loader);
			if (luckPermsClass != null) {
				Object luckPerms = cachedMethod(servicesManager.getClass(), "load", Class.class).invoke(servicesManager, luckPermsClass);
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
			Class<?> providerClass = cachedClass(LUCKPERMS_PROVIDER_CLASS, loader);
			// Any exception thrown by get, for example when the API is not yet loaded, lands in
			// the second catch below.
			Object luckPerms = cachedMethod(providerClass, "get").invoke(null);
			if (luckPerms != null) {
				// The LuckPerms class is resolved from the provider's own loader, so that later
				// apiClassLoader lookups match the provider's classes.
				Class<?> luckPermsClass = cachedClass(LUCKPERMS_CLASS, providerClass.getClassLoader());
				return new LuckPermsAccess(true, luckPerms, luckPermsClass, "detected via LuckPermsProvider");
			}
		} catch (ClassNotFoundException exception) {
			return new LuckPermsAccess(false, null, null, bukkitStatus + " LuckPerms API classes are not visible to the mod classloader.");
		} catch (Exception | LinkageError exception) {
			return new LuckPermsAccess(false, null, null, bukkitStatus + " LuckPermsProvider lookup failed: " + friendlyException(exception));
		}

		// Reached when LuckPermsProvider.get returned null; only the Bukkit status is reported.
		return new LuckPermsAccess(false, null, null, bukkitStatus);
	}

	/**
	 * Prefers the class object the ServicesManager registered, since it comes from the loader that
	 * actually provides the service. Otherwise it loads the name through the fallback loader,
	 * returning null if that fails too.
	 */
	private static Class<?> findLuckPermsServiceClass(Object servicesManager, ClassLoader fallbackLoader) {
		try {
			Object services = cachedMethod(servicesManager.getClass(), "getKnownServices").invoke(servicesManager);
			if (services instanceof Collection) {
				for (Object service : ((Collection<?>) services)) {
					if (service instanceof Class && LUCKPERMS_CLASS.equals(((Class<?>) service).getName())) {
						return (Class<?>) service;
					}
				}
			}
		} catch (Exception | LinkageError ignored) {
		}
		try {
			return cachedClass(LUCKPERMS_CLASS, fallbackLoader);
		} catch (ClassNotFoundException | LinkageError ignored) {
			return null;
		}
	}

	/**
	 * Looks up by UUID first and by player name only when that fails and the name is non-empty.
	 * Returns null when LuckPerms has no such user in memory.
	 */
	private static Object getLoadedUser(LuckPermsAccess access, UUID uniqueId, String playerName) throws Exception {
		ClassLoader loader = access.apiClassLoader();
		Class<?> userManagerClass = cachedClass("net.luckperms.api.model.user.UserManager", loader);
		Object userManager = cachedMethod(access.luckPermsClass, "getUserManager").invoke(access.luckPerms);
		Object user = cachedMethod(userManagerClass, "getUser", UUID.class).invoke(userManager, uniqueId);
		if (user == null && playerName != null && !playerName.isEmpty()) {
			user = cachedMethod(userManagerClass, "getUser", String.class).invoke(userManager, playerName);
		}
		return user;
	}

	/**
	 * A null or non-String result becomes "".
	 */
	private static String readPrimaryGroup(LuckPermsAccess access, Object user) throws Exception {
		Class<?> userClass = cachedClass("net.luckperms.api.model.user.User", access.apiClassLoader());
		Object primaryGroup = cachedMethod(userClass, "getPrimaryGroup").invoke(user);
		return primaryGroup instanceof String ? (String) primaryGroup : "";
	}

	/**
	 * Best effort: any Exception ends the scan silently, so a snapshot may end up holding only the
	 * primary group. A LinkageError is not caught here and reaches the caller's catch.
	 */
	private static void addDirectInheritanceGroups(LuckPermsAccess access, Object user, Set<String> groups) {
		try {
			ClassLoader loader = access.apiClassLoader();
			Class<?> permissionHolderClass = cachedClass("net.luckperms.api.model.PermissionHolder", loader);
			Class<?> inheritanceNodeClass = cachedClass("net.luckperms.api.node.types.InheritanceNode", loader);
			Method getGroupName = cachedMethod(inheritanceNodeClass, "getGroupName");
			Object nodes = cachedMethod(permissionHolderClass, "getNodes").invoke(user);
			if (!(nodes instanceof Collection)) {
				return;
			}
			for (Object node : (Collection<?>) nodes) {
				if (!inheritanceNodeClass.isInstance(node)) {
					continue;
				}
				Object groupName = getGroupName.invoke(node);
				if (groupName instanceof String) {
					addGroup(groups, (String) groupName);
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Uses the user's current contextual query options and falls back to the static options.
	 * getInheritedGroups includes groups reached through parent groups, not only direct nodes.
	 * Exceptions are swallowed as in the direct scan.
	 */
	private static void addContextualInheritedGroups(LuckPermsAccess access, Object user, Set<String> groups) {
		try {
			ClassLoader loader = access.apiClassLoader();
			Class<?> contextManagerClass = cachedClass("net.luckperms.api.context.ContextManager", loader);
			Class<?> userClass = cachedClass("net.luckperms.api.model.user.User", loader);
			Class<?> queryOptionsClass = cachedClass("net.luckperms.api.query.QueryOptions", loader);
			Class<?> permissionHolderClass = cachedClass("net.luckperms.api.model.PermissionHolder", loader);
			Class<?> groupClass = cachedClass("net.luckperms.api.model.group.Group", loader);
			Object contextManager = cachedMethod(access.luckPermsClass, "getContextManager").invoke(access.luckPerms);
			Object queryOptions = null;
			Object optional = cachedMethod(contextManagerClass, "getQueryOptions", userClass).invoke(contextManager, user);
			if (optional instanceof Optional && ((Optional<?>) optional).isPresent()) {
				queryOptions = ((Optional<?>) optional).get();
			}
			if (queryOptions == null) {
				queryOptions = cachedMethod(contextManagerClass, "getStaticQueryOptions").invoke(contextManager);
			}
			if (queryOptions == null) {
				return;
			}
			Object inheritedGroups = cachedMethod(permissionHolderClass, "getInheritedGroups", queryOptionsClass).invoke(user, queryOptions);
			Method getName = cachedMethod(groupClass, "getName");
			if (!(inheritedGroups instanceof Collection)) {
				return;
			}
			for (Object group : (Collection<?>) inheritedGroups) {
				Object groupName = getName.invoke(group);
				if (groupName instanceof String) {
					addGroup(groups, (String) groupName);
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Four independent passes over the normalized groups. Each later pass overwrites village,
	 * while villageGroup keeps the first value set. Example: {"Leaf", "Kazekage"} gives
	 * villageGroup "Leaf" from the village pass, but the Kage pass then sets village to "Sand",
	 * kageTitle "Kazekage" and kageGroup "Kazekage".
	 */
	private static Classification classify(Collection<String> groups) {
		LinkedHashSet<String> normalized = new LinkedHashSet<>();
		for (String group : groups) {
			String clean = normalize(group);
			if (!clean.isEmpty()) {
				normalized.add(clean);
			}
		}

		Classification classification = new Classification();
		for (VillageRule village : VILLAGES) {
			if (normalized.contains(normalize(village.name))) {
				classification.village = village.name;
				classification.villageGroup = village.name;
				break;
			}
		}

		for (VillageRule village : VILLAGES) {
			for (String title : village.kageTitles) {
				if (normalized.contains(normalize(title))) {
					classification.village = village.name;
					// kageTitle is always the canonical first title, while kageGroup is the title
					// that matched, e.g. "RainKage".
					classification.kageTitle = village.kageTitles[0];
					classification.kageGroup = title;
					if (classification.villageGroup == null) {
						classification.villageGroup = title;
					}
					break;
				}
			}
			if (classification.kageGroup != null) {
				break;
			}
		}

		for (VillageRule village : VILLAGES) {
			// Advisor groups are the village name plus "Advisor", e.g. "MistAdvisor", matched
			// case-insensitively.
			String advisorGroup = village.name + "Advisor";
			if (normalized.contains(normalize(advisorGroup))) {
				classification.village = village.name;
				classification.advisorGroup = advisorGroup;
				if (classification.villageGroup == null) {
					classification.villageGroup = advisorGroup;
				}
				break;
			}
		}

		for (String staffGroup : STAFF_GROUPS) {
			if (normalized.contains(normalize(staffGroup))) {
				classification.staffGroup = staffGroup;
				break;
			}
		}

		return classification;
	}

	/**
	 * Matches village names only; Kage titles are not accepted here.
	 */
	private static VillageRule findVillage(String villageName) {
		String normalized = normalize(villageName);
		for (VillageRule village : VILLAGES) {
			if (normalize(village.name).equals(normalized)) {
				return village;
			}
		}
		return null;
	}

	/**
	 * Calls wasSuccessful reflectively. If the result type has no such method, the check falls
	 * back to comparing its string form with "SUCCESS". A null result counts as failure.
	 */
	private static boolean wasMutationSuccessful(Object mutateResult) {
		if (mutateResult == null) {
			return false;
		}
		try {
			Object success = mutateResult.getClass().getMethod("wasSuccessful").invoke(mutateResult);
			return Boolean.TRUE.equals(success);
		} catch (Exception ignored) {
			return "SUCCESS".equals(String.valueOf(mutateResult));
		}
	}

	/**
	 * Trims and drops blank names but keeps their case.
	 */
	private static void addGroup(Set<String> groups, String group) {
		String clean = group == null ? "" : group.trim();
		if (!clean.isEmpty()) {
			groups.add(clean);
		}
	}

	/**
	 * Locale.ROOT keeps lowercasing the same under every default locale, so comparisons do not
	 * depend on server language settings.
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Unwraps one level of InvocationTargetException, so failures inside reflective calls report
	 * LuckPerms' own exception. Example: a wrapped IllegalStateException("x") becomes
	 * "IllegalStateException: x". Newlines are flattened to keep the message on one line.
	 */
	private static String friendlyException(Throwable exception) {
		Throwable cause = exception;
		if (exception instanceof InvocationTargetException && ((InvocationTargetException) exception).getTargetException() != null) {
			cause = ((InvocationTargetException) exception).getTargetException();
		}
		String message = cause.getMessage();
		return cause.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message.replace('\n', ' '));
	}

	/**
	 * In every construction shown, detected true comes with a non-null instance and class, and
	 * detected false with nulls.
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
		 * Falls back to this class's loader when no LuckPerms class was found.
		 */
		private ClassLoader apiClassLoader() {
			return luckPermsClass == null ? LuckPermsVillageIntegration.class.getClassLoader() : luckPermsClass.getClassLoader();
		}
	}

	/**
	 * The shorter constructor makes the village selectable. kageTitles keeps the varargs array as
	 * given.
	 */
	private static final class VillageRule {
		private final String name;
		private final boolean selectable;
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
	 * A null field means that pass of classify found no match.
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
	 * Immutable result of one inspection. The failure factories set userLoaded false and a
	 * non-null error; unavailable also reuses the reason as providerStatus. A successful read sets
	 * both flags true and error null.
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
		public final String error;

		private PlayerVillageSnapshot(String playerName, boolean luckPermsDetected, boolean userLoaded, String providerStatus, String primaryGroup, List<String> groups, String village, String villageGroup, String kageTitle, String kageGroup, String advisorGroup, String staffGroup, String error) {
			this.playerName = playerName;
			this.luckPermsDetected = luckPermsDetected;
			this.userLoaded = userLoaded;
			this.providerStatus = providerStatus == null ? "" : providerStatus;
			this.primaryGroup = primaryGroup == null ? "" : primaryGroup;
			// Wraps the given list without copying; the shown callers pass fresh lists.
			this.groups = Collections.unmodifiableList(groups == null ? new ArrayList<>() : groups);
			this.village = village;
			this.villageGroup = villageGroup;
			this.kageTitle = kageTitle;
			this.kageGroup = kageGroup;
			this.advisorGroup = advisorGroup;
			this.staffGroup = staffGroup;
			this.error = error;
		}

		private static PlayerVillageSnapshot unavailable(String playerName, String reason) {
			return new PlayerVillageSnapshot(playerName, false, false, reason, "", Collections.emptyList(), null, null, null, null, null, null, reason);
		}

		private static PlayerVillageSnapshot detectedWithoutUser(String playerName, String providerStatus) {
			String error = "LuckPerms is detected, but this player's user data is not currently loaded.";
			return new PlayerVillageSnapshot(playerName, true, false, providerStatus, "", Collections.emptyList(), null, null, null, null, null, null, error);
		}

		private static PlayerVillageSnapshot detectedWithError(String playerName, String providerStatus, String error) {
			return new PlayerVillageSnapshot(playerName, true, false, providerStatus, "", Collections.emptyList(), null, null, null, null, null, null, error);
		}

		/**
		 * Null and empty both count as absent.
		 */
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
	 * Bundles the LuckPerms subscriptions made by subscribeToUserEvents. close is idempotent
	 * through the closed flag, and isActive turns false after close or when nothing was
	 * subscribed.
	 */
	public static final class UserEventSubscriptions implements AutoCloseable {
		private final List<Object> subscriptions;
		private boolean closed;

		private UserEventSubscriptions(List<Object> subscriptions) {
			this.subscriptions = new ArrayList<>(subscriptions);
		}

		public boolean isActive() {
			return !closed && !subscriptions.isEmpty();
		}

		@Override
		public void close() {
			if (closed)
				return;
			closed = true;
			LuckPermsVillageIntegration.closeSubscriptions(subscriptions);
			subscriptions.clear();
		}
	}

	/**
	 * The constructor turns null village and message into "", so callers never see null.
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
