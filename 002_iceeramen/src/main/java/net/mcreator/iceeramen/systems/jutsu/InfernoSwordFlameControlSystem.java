/*
 * Server-side Forge event handlers let a living entity holding one of the listed weapons be armed
 * with ten charges, and each qualifying melee hit then spends one charge to store a black-flame
 * burn on the target. The armed state lives in StatusController under STATUS_ID, with the
 * amplifier holding the charge count. The burn lives as a versioned compound in the target's
 * persistent data and is validated each time it is read. Every server living update checks the
 * armed state, then runs the burn, which deals fixed damage on a pulse schedule until it expires
 * or a check fails. State changes are mirrored to clients through IceeMenuNetwork, and a private
 * burn is shown only to its one viewer. Death, logout, dimension change and clone clear both
 * states.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class InfernoSwordFlameControlSystem {
	/**
	 * Used both as the copy-authority grant checked for players and as the key passed to the Preta
	 * protection checks.
	 */
	public static final String REQUIREMENT_ID = "sasuke_uchiha_flame_control";
	public static final String STATUS_ID = "inferno_sword_flame_control";
	public static final String BURN_STATUS_ID = "inferno_black_flame_burn";
	public static final String SASUKE_MANGEKYO_REQUIREMENT_ID = "sasuke_ms";
	/**
	 * Stored as the status amplifier, and getRemainingCharges rejects any saved value outside
	 * 1..10, so one arming gives exactly ten burning hits.
	 */
	public static final int INITIAL_CHARGES = 10;
	/**
	 * With the 20-tick interval, a burn applied at tick T expires at T+100 and pulses at T+20, 40,
	 * 60, 80 and 100 (five pulses), because the final pulse lands on the expiry tick itself.
	 */
	public static final int BURN_DURATION_TICKS = 100;
	public static final int BURN_PULSE_INTERVAL_TICKS = 20;
	/** 1.5 full hearts per expected one-second pulse. */
	public static final float BURN_DAMAGE_PER_PULSE = 3.0F;

	/**
	 * Weapons are matched by registry key, not by item instance, and the wrapper makes the set
	 * read-only.
	 */
	public static final Set<ResourceLocation> SUPPORTED_WEAPON_IDS =
			Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
					itemId("samehada"),
					itemId("kubikiribocho"),
					itemId("hiramekarei"),
					itemId("hiramekarei_chakra_infused"),
					itemId("kiba_blades"),
					itemId("nuibari"),
					itemId("shibuki"),
					itemId("kabutowari"),
					itemId("itachi_katana"))));

	private static final String STATUS_SOURCE_ID = "sasuke_uchiha_flame_control";
	/**
	 * Name of the compound inside the target's persistent data that holds the whole burn record.
	 */
	private static final String BURN_ROOT_KEY = "iceeramen_inferno_black_flame";
	private static final String BURN_VERSION_KEY = "version";
	private static final String BURN_OWNER_KEY = "owner";
	private static final String BURN_EXPIRES_KEY = "expires";
	private static final String BURN_NEXT_PULSE_KEY = "next_pulse";
	private static final String BURN_PRIVATE_VIEWER_KEY = "private_viewer";
	private static final String BURN_PRIVATE_ATTEMPT_KEY = "private_attempt";
	/**
	 * readBurnState throws on any other stored version instead of migrating it.
	 */
	private static final int BURN_SCHEMA_VERSION = 1;
	/**
	 * NBT type ids: 10 is a compound tag, and 99 matches any numeric tag type when checking a key.
	 */
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;

	private InfernoSwordFlameControlSystem() {
	}

	/**
	 * Throws for a null or client-side entity. It returns false when the entity is already armed
	 * or its main hand holds no supported weapon. The -1 duration keeps the status until charges
	 * run out or something clears it.
	 */
	public static boolean arm(LivingEntity entity) {
		requireServerEntity(entity, "Inferno Sword Flame Control arming");
		if (isArmed(entity) || !isSupportedWeapon(entity.func_184614_ca())) {
			return false;
		}
		StatusController.activate(entity, STATUS_ID, -1, INITIAL_CHARGES, STATUS_SOURCE_ID);
		IceeMenuNetwork.sendStatusVisual(entity, STATUS_ID, true, INITIAL_CHARGES);
		return true;
	}

	/**
	 * Non-throwing precheck for players that mirrors arm's conditions and also requires Mangekyo
	 * readiness.
	 */
	public static boolean canPlayerCast(ServerPlayerEntity player) {
		return player != null
				&& player.field_70170_p != null
				&& !player.field_70170_p.field_72995_K
				&& isPlayerMangekyoReady(player)
				&& isSupportedWeapon(player.func_184614_ca())
				&& !isArmed(player);
	}

	public static boolean isArmed(Entity entity) {
		return entity != null && StatusController.isActive(entity, STATUS_ID);
	}

	/**
	 * An out-of-range saved amplifier is surfaced as an exception rather than clamped.
	 */
	public static int getRemainingCharges(Entity entity) {
		if (!isArmed(entity)) {
			return 0;
		}
		int charges = StatusController.getAmplifier(entity, STATUS_ID);
		if (charges < 1 || charges > INITIAL_CHARGES) {
			throw new IllegalStateException("Saved Inferno Sword Flame Control charges must be between 1 and "
					+ INITIAL_CHARGES + ": " + charges + ".");
		}
		return charges;
	}

	/**
	 * Clients only see the synced status, so they ask StatusController. The server reads the NBT,
	 * and expiry is inclusive: at tick expiresAt the target still counts as burning.
	 */
	public static boolean isBurning(LivingEntity entity) {
		if (entity == null || entity.field_70170_p == null) {
			return false;
		}
		if (entity.field_70170_p.field_72995_K) {
			return StatusController.isActive(entity, BURN_STATUS_ID);
		}
		BurnState burn = readBurnState(entity);
		return burn != null && burn.expiresAt >= entity.field_70170_p.func_82737_E();
	}

	public static boolean isSupportedWeapon(ItemStack stack) {
		if (stack == null || stack.func_190926_b()) {
			return false;
		}
		ResourceLocation item = ForgeRegistries.ITEMS.getKey(stack.func_77973_b());
		return item != null && SUPPORTED_WEAPON_IDS.contains(item);
	}

	/**
	 * The status is cleared on either side, but the visual update is only sent from the server.
	 */
	public static void clearArmed(LivingEntity entity) {
		if (!isArmed(entity)) {
			return;
		}
		StatusController.clear(entity, STATUS_ID);
		if (entity.field_70170_p != null && !entity.field_70170_p.field_72995_K) {
			IceeMenuNetwork.sendStatusVisual(entity, STATUS_ID, false, 0);
		}
	}

	/**
	 * Clears armed state and stored burns for exactly the supplied owner UUIDs.
	 */
	public static int clearForOwnerGroup(
			ServerWorld world,
			Iterable<? extends LivingEntity> loadedOwners,
			Set<UUID> ownerIds) {
		// Null UUIDs are rejected up front because a null owner could never match a stored burn
		// owner.
		if (world == null
				|| world.field_72995_K
				|| loadedOwners == null
				|| ownerIds == null
				|| ownerIds.contains(null)) {
			throw new IllegalArgumentException("Inferno Sword group cleanup requires a server world, owner entities, and non-null owner UUIDs.");
		}

		Set<UUID> exactOwnerIds = new LinkedHashSet<>(ownerIds);
		int cleared = 0;
		// Only loaded owners in this same world are disarmed, and an owner is counted only if it
		// was actually armed.
		for (LivingEntity owner : loadedOwners) {
			if (owner != null
					&& owner.field_70170_p == world
					&& exactOwnerIds.contains(owner.func_110124_au())
					&& isArmed(owner)) {
				clearArmed(owner);
				cleared++;
			}
		}

		// Scans every living entity, not just the owners, because burns are stored on the targets.
		// The array snapshot keeps the scan independent of the clears. The result adds armed
		// clears and burn clears, so an armed owner that is also burned by a group member counts
		// twice.
		for (Entity entity : world.getEntities()
				.filter(candidate -> candidate instanceof LivingEntity)
				.toArray(Entity[]::new)) {
			LivingEntity target = (LivingEntity) entity;
			CompoundNBT root = target.getPersistentData();
			if (!root.func_150297_b(BURN_ROOT_KEY, TAG_COMPOUND)) {
				continue;
			}
			CompoundNBT burn = root.func_74775_l(BURN_ROOT_KEY);
			if (burn.func_186855_b(BURN_OWNER_KEY)
					&& exactOwnerIds.contains(burn.func_186857_a(BURN_OWNER_KEY))) {
				clearBurn(target);
				cleared++;
			}
		}
		return cleared;
	}

	/**
	 * Lowest priority makes this run after other subscribers, so the amount check sees their final
	 * value.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDamage(LivingDamageEvent event) {
		if (event == null || event.getAmount() <= 0.0F || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p.field_72995_K) {
			return;
		}

		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event.getSource(), event.getEntityLiving());
		// Nothing happens unless the hit context allows offensive effects and the STATUS_ID claim
		// succeeds.
		if (melee == null || !melee.canApplyOffensiveEffects() || !melee.claim(STATUS_ID)) {
			return;
		}
		LivingEntity attacker = melee.getAttacker();
		if (!isArmed(attacker)) {
			return;
		}
		// Swapping to an unsupported weapon or losing Mangekyo readiness disarms on the next hit
		// without burning the target.
		if (!isSupportedWeapon(attacker.func_184614_ca())
				|| attacker instanceof ServerPlayerEntity && !isPlayerMangekyoReady((ServerPlayerEntity) attacker)) {
			clearArmed(attacker);
			return;
		}
		int charges = getRemainingCharges(attacker);
		if (charges <= 0) {
			clearArmed(attacker);
			return;
		}

		// Example: at 10 charges a hit burns and re-arms with 9. At 1 charge the hit still burns,
		// drops to 0 and disarms.
		applyBurn(event.getEntityLiving(), attacker);
		charges--;
		if (charges <= 0) {
			clearArmed(attacker);
		} else {
			// Re-activating overwrites the amplifier with the new count, and the visual carries
			// that count to clients.
			StatusController.activate(attacker, STATUS_ID, -1, charges, STATUS_SOURCE_ID);
			IceeMenuNetwork.sendStatusVisual(attacker, STATUS_ID, true, charges);
		}
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity living = event.getEntityLiving();
		if (living == null || living.field_70170_p == null || living.field_70170_p.field_72995_K) {
			return;
		}
		if (isArmed(living)) {
			// Called for its validation: a corrupt saved charge count throws here on the tick it
			// is seen.
			getRemainingCharges(living);
			if (!living.func_70089_S()
					|| !isSupportedWeapon(living.func_184614_ca())
					|| living instanceof ServerPlayerEntity && !isPlayerMangekyoReady((ServerPlayerEntity) living)) {
				clearArmed(living);
			}
		}
		// Runs for every server-side living entity each tick, whether or not it is armed.
		tickBurn(living);
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		LivingEntity living = event.getEntityLiving();
		// Both clears return quietly when there is nothing to remove.
		clearArmed(living);
		clearBurn(living);
	}

	/**
	 * Clears both the armed state and any burn at every player lifecycle boundary.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		clearPlayerLifecycleState(event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		clearPlayerLifecycleState(event.getPlayer());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerClone(PlayerEvent.Clone event) {
		// Both the old and the new player instance are cleared, so neither carries armed or burn
		// state across the clone.
		clearPlayerLifecycleState(event.getOriginal());
		clearPlayerLifecycleState(event.getPlayer());
	}

	/**
	 * A player who starts tracking an entity missed the earlier broadcasts, so the current visuals
	 * are sent to that viewer alone. A private burn is sent only when this viewer is its recorded
	 * viewer.
	 */
	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity) || !(event.getTarget() instanceof LivingEntity)) {
			return;
		}
		ServerPlayerEntity viewer = (ServerPlayerEntity) event.getPlayer();
		LivingEntity target = (LivingEntity) event.getTarget();
		if (isArmed(target)) {
			IceeMenuNetwork.sendStatusVisualTo(viewer, target, STATUS_ID, true, getRemainingCharges(target));
		}
		BurnState burn = readBurnState(target);
		if (burn != null && burn.expiresAt >= target.field_70170_p.func_82737_E()
				&& (!burn.isPrivate() || viewer.func_110124_au().equals(burn.privateViewerId))) {
			IceeMenuNetwork.sendStatusVisualTo(viewer, target, BURN_STATUS_ID, true, 0);
		}
	}

	private static void applyBurn(LivingEntity target, LivingEntity owner) {
		requireServerEntity(target, "Inferno black-flame target");
		requireServerEntity(owner, "Inferno black-flame owner");
		// Burn timing uses the target world's game time and tickBurn resolves the owner in that
		// world, so both entities must share it.
		if (target.field_70170_p != owner.field_70170_p) {
			throw new IllegalArgumentException("Inferno black-flame owner and target must be in the same world.");
		}
		if (PretaChakraAbsorptionSystem.tryProtectTarget(target, owner, REQUIREMENT_ID)) {
			return;
		}
		long now = target.field_70170_p.func_82737_E();
		BurnState existing = readBurnState(target);
		boolean privateNight = ClanMissionSystem.isItachiNightPrivateSource(owner);
		ServerPlayerEntity privateViewer = privateNight
				? ClanMissionSystem.getItachiNightPrivateViewerForSource(owner)
				: null;
		UUID privateAttemptId = privateNight
				? ClanMissionSystem.getItachiNightActorAttemptId(owner)
				: null;
		// A private-night source can only burn its own private viewer. Any other target, or a
		// missing viewer or attempt id, gets no burn at all.
		if (privateNight && (privateViewer == null || privateAttemptId == null || target != privateViewer)) {
			return;
		}
		// Re-hitting an active burn keeps its pulse schedule and only extends expiry. Example: a
		// burn applied at 1000 pulses at 1020, and a re-hit at 1010 keeps 1020 but moves expiry to
		// 1110. An absent or expired burn starts at now+20.
		long nextPulse = existing != null && existing.expiresAt >= now
				? existing.nextPulseAt
				: now + BURN_PULSE_INTERVAL_TICKS;
		// When the privacy mode changes, the old visual went to a different audience, so it is
		// turned off first.
		if (existing != null && existing.expiresAt >= now && existing.isPrivate() != privateNight) {
			sendBurnVisual(target, existing, false);
		}
		// A fresh compound replaces the old record, so the latest hitter becomes the owner and any
		// stale private ids are dropped.
		CompoundNBT burn = new CompoundNBT();
		burn.func_74768_a(BURN_VERSION_KEY, BURN_SCHEMA_VERSION);
		burn.func_186854_a(BURN_OWNER_KEY, owner.func_110124_au());
		burn.func_74772_a(BURN_EXPIRES_KEY, now + BURN_DURATION_TICKS);
		burn.func_74772_a(BURN_NEXT_PULSE_KEY, nextPulse);
		if (privateNight) {
			burn.func_186854_a(BURN_PRIVATE_VIEWER_KEY, privateViewer.func_110124_au());
			burn.func_186854_a(BURN_PRIVATE_ATTEMPT_KEY, privateAttemptId);
		}
		target.getPersistentData().func_218657_a(BURN_ROOT_KEY, burn);
		// The visual is built from the same values just written, so clients match the stored
		// record.
		sendBurnVisual(target, new BurnState(
				owner.func_110124_au(),
				now + BURN_DURATION_TICKS,
				nextPulse,
				privateNight ? privateViewer.func_110124_au() : null,
				privateAttemptId), true);
	}

	/**
	 * Checks run in order: protection, expiry, owner loaded and alive, village PvP block, private
	 * validity, then the pulse. Each failure clears the burn.
	 */
	private static void tickBurn(LivingEntity target) {
		if (clearProtectedJutsuBurn(target)) {
			return;
		}
		BurnState burn = readBurnState(target);
		if (burn == null) {
			return;
		}
		long now = target.field_70170_p.func_82737_E();
		// A strict comparison, so the tick equal to expiresAt is still processed and can deliver
		// the final pulse.
		if (now > burn.expiresAt) {
			clearBurn(target);
			return;
		}

		ServerWorld world = (ServerWorld) target.field_70170_p;
		// The owner is resolved by UUID in the target's world, so an owner that is unloaded, dead
		// or in another world ends the burn.
		Entity ownerEntity = world.func_217461_a(burn.ownerId);
		if (!(ownerEntity instanceof LivingEntity) || !ownerEntity.func_70089_S()) {
			clearBurn(target);
			return;
		}
		if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(ownerEntity, target)) {
			clearBurn(target);
			return;
		}

		if (burn.isPrivate()) {
			ServerPlayerEntity privateViewer = world.func_73046_m()
					.func_184103_al()
					.func_177451_a(burn.privateViewerId);
			// A private burn stays valid only while its NPC owner, the online viewer and this
			// attempt still form a valid Itachi-night cast in this world.
			if (!(ownerEntity instanceof ShinobiNpcEntity.CustomEntity)
					|| privateViewer == null
					|| target != privateViewer
					|| privateViewer.field_70170_p != world
					|| !ClanMissionSystem.isValidItachiNightJutsuCast(
					(ShinobiNpcEntity.CustomEntity) ownerEntity,
					privateViewer,
					burn.privateAttemptId)) {
				clearBurn(target);
				return;
			}
		}

		if (now >= burn.nextPulseAt) {
			// Whether the owner may affect the target is rechecked on each pulse tick, not only
			// when the burn is applied.
			if (!ClanMissionSystem.canAffect(ownerEntity, target)) {
				clearBurn(target);
				return;
			}
			DamageSource source = ElementalJutsuDamage.fromDamageType(
					"iceeramen_inferno_flame_control",
					ownerEntity);
			// The damage source is attributed to the owner entity, so the hit counts as the
			// owner's.
			target.func_70097_a(source, BURN_DAMAGE_PER_PULSE);
			// The burn is cleared after the target dies or after the pulse on the expiry tick.
			if (!target.func_70089_S() || now >= burn.expiresAt) {
				clearBurn(target);
				return;
			}
			CompoundNBT data = target.getPersistentData().func_74775_l(BURN_ROOT_KEY);
			// The next pulse is advanced from the scheduled tick, not from now, which keeps the
			// 20-tick cadence fixed: 1020 becomes 1040.
			data.func_74772_a(BURN_NEXT_PULSE_KEY, burn.nextPulseAt + BURN_PULSE_INTERVAL_TICKS);
			target.getPersistentData().func_218657_a(BURN_ROOT_KEY, data);
		}
	}

	/** Clears the burn when the protected target is shielded from its owner. */
	public static boolean clearProtectedJutsuBurn(LivingEntity target) {
		// Returns true only when the target is protected and the protection check succeeds against
		// the burn's owner. The owner lookup can yield null if that owner is not loaded in this
		// world.
		if (target == null || !(target.field_70170_p instanceof ServerWorld) || !PretaChakraAbsorptionSystem.isProtected(target)) {
			return false;
		}
		BurnState burn = readBurnState(target);
		if (burn != null && PretaChakraAbsorptionSystem.tryProtectTarget(target, ((ServerWorld) target.field_70170_p).func_217461_a(burn.ownerId), REQUIREMENT_ID)) {
			clearBurn(target);
			return true;
		}
		return false;
	}

	/**
	 * Returns null when no burn is stored. Any malformed record throws instead of being silently
	 * treated as absent.
	 */
	private static BurnState readBurnState(LivingEntity target) {
		CompoundNBT root = target.getPersistentData();
		if (!root.func_74764_b(BURN_ROOT_KEY)) {
			return null;
		}
		if (!root.func_150297_b(BURN_ROOT_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("Saved inferno black-flame state must be a compound tag.");
		}
		CompoundNBT burn = root.func_74775_l(BURN_ROOT_KEY);
		int version = requireWholeNumber(burn, BURN_VERSION_KEY, "inferno black-flame version");
		if (version != BURN_SCHEMA_VERSION) {
			throw new IllegalStateException("Unsupported inferno black-flame version " + version + ".");
		}
		if (!burn.func_186855_b(BURN_OWNER_KEY)) {
			throw new IllegalStateException("Saved inferno black-flame owner must be a UUID.");
		}
		long expiresAt = requireLong(burn, BURN_EXPIRES_KEY, "inferno black-flame expiry");
		long nextPulseAt = requireLong(burn, BURN_NEXT_PULSE_KEY, "inferno black-flame next pulse");
		boolean hasPrivateViewer = burn.func_186855_b(BURN_PRIVATE_VIEWER_KEY);
		boolean hasPrivateAttempt = burn.func_186855_b(BURN_PRIVATE_ATTEMPT_KEY);
		// A private receipt must hold both ids or neither, matching BurnState.isPrivate.
		if (hasPrivateViewer != hasPrivateAttempt) {
			throw new IllegalStateException("Saved inferno black-flame private receipt must contain both viewer and attempt UUIDs.");
		}
		return new BurnState(
				burn.func_186857_a(BURN_OWNER_KEY),
				expiresAt,
				nextPulseAt,
				hasPrivateViewer ? burn.func_186857_a(BURN_PRIVATE_VIEWER_KEY) : null,
				hasPrivateAttempt ? burn.func_186857_a(BURN_PRIVATE_ATTEMPT_KEY) : null);
	}

	/**
	 * Negative values are already rejected by requireLong, so only the upper bound needs a check
	 * here.
	 */
	private static int requireWholeNumber(CompoundNBT data, String key, String label) {
		long value = requireLong(data, key, label);
		if (value > Integer.MAX_VALUE) {
			throw new IllegalStateException("Saved " + label + " is too large: " + value + ".");
		}
		return (int) value;
	}

	/**
	 * The value is first read as a double so that NaN, infinity, negatives and fractions such as
	 * 2.5 are rejected, and only then read as a long.
	 */
	private static long requireLong(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Saved " + label + " must be numeric.");
		}
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value) || value < 0.0 || Math.floor(value) != value) {
			throw new IllegalStateException("Saved " + label + " must be a non-negative whole number: " + value + ".");
		}
		return data.func_74763_f(key);
	}

	/**
	 * The state is read before removal so the off-visual reaches the right audience. A malformed
	 * record throws before anything is removed.
	 */
	private static void clearBurn(LivingEntity target) {
		if (target == null || !target.getPersistentData().func_74764_b(BURN_ROOT_KEY)) {
			return;
		}
		BurnState burn = readBurnState(target);
		target.getPersistentData().func_82580_o(BURN_ROOT_KEY);
		if (target.field_70170_p != null && !target.field_70170_p.field_72995_K) {
			sendBurnVisual(target, burn, false);
		}
	}

	/** Removes the stored and synced private burn tied to one attempt on its viewer. */
	public static void clearItachiNightAttempt(ServerPlayerEntity owner, UUID attemptId) {
		if (owner == null || attemptId == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
			return;
		}
		BurnState burn = readBurnState(owner);
		if (burn != null && burn.isPrivate() && attemptId.equals(burn.privateAttemptId) && owner.func_110124_au().equals(burn.privateViewerId)) {
			clearBurn(owner);
		}
	}

	/**
	 * A public burn is broadcast, while a private one goes only to its viewer, and only when that
	 * viewer is online in the target's world.
	 */
	private static void sendBurnVisual(LivingEntity target, BurnState burn, boolean active) {
		if (target == null || burn == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
			return;
		}
		if (!burn.isPrivate()) {
			IceeMenuNetwork.sendStatusVisual(target, BURN_STATUS_ID, active, 0);
			return;
		}
		if (!(target.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerPlayerEntity viewer = ((ServerWorld) target.field_70170_p)
				.func_73046_m()
				.func_184103_al()
				.func_177451_a(burn.privateViewerId);
		if (viewer != null && viewer.field_70170_p == target.field_70170_p) {
			IceeMenuNetwork.sendStatusVisualTo(viewer, target, BURN_STATUS_ID, active, 0);
		}
	}

	/**
	 * Non-living entities are ignored, and both clears tolerate entities with no state.
	 */
	private static void clearPlayerLifecycleState(Entity entity) {
		if (entity instanceof LivingEntity) {
			clearArmed((LivingEntity) entity);
			clearBurn((LivingEntity) entity);
		}
	}

	/**
	 * A copy-authority grant for REQUIREMENT_ID is enough, and otherwise Sasuke's Mangekyo or EMS
	 * must be active.
	 */
	private static boolean isPlayerMangekyoReady(ServerPlayerEntity player) {
		if (JutsuCopyAuthority.grants(player, REQUIREMENT_ID)) {
			return true;
		}
		return UchihaJutsuCastHelper.isSasukeMangekyoOrEmsActive(player);
	}

	/**
	 * The ServerWorld check matters because callers later cast the world to ServerWorld to look up
	 * owners and players.
	 */
	private static void requireServerEntity(LivingEntity entity, String source) {
		if (entity == null
				|| entity.field_70170_p == null
				|| entity.field_70170_p.field_72995_K
				|| !(entity.field_70170_p instanceof ServerWorld)) {
			throw new IllegalArgumentException(source + " requires a living entity in a server world.");
		}
	}

	private static ResourceLocation itemId(String path) {
		return new ResourceLocation("iceeramen", path);
	}

	/**
	 * Immutable snapshot of one validated burn record, with both private ids null for a public
	 * burn.
	 */
	private static final class BurnState {
		private final UUID ownerId;
		private final long expiresAt;
		private final long nextPulseAt;
		private final UUID privateViewerId;
		private final UUID privateAttemptId;

		private BurnState(UUID ownerId, long expiresAt, long nextPulseAt, UUID privateViewerId, UUID privateAttemptId) {
			this.ownerId = ownerId;
			this.expiresAt = expiresAt;
			this.nextPulseAt = nextPulseAt;
			this.privateViewerId = privateViewerId;
			this.privateAttemptId = privateAttemptId;
		}

		/**
		 * Both ids are required, so a record with only one counts as public. readBurnState rejects
		 * such records anyway.
		 */
		private boolean isPrivate() {
			return privateViewerId != null && privateAttemptId != null;
		}
	}
}
