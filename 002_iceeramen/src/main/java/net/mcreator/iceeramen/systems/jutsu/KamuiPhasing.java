/*
 * Keeps a timed Kamui phasing state on server players and makes a phased player untouchable and
 * unable to hurt others directly. begin and end switch a status in StatusController and a client
 * visual sent through IceeMenuNetwork. The event handlers remove phased players from explosions,
 * melee candidate lists, attacks and hurt events. VISUAL_ACTIVE is shared static state: the tick
 * handler uses it to send the hide message once the status lapses by itself. Death, logout and
 * dimension change call end, and every handler skips client worlds.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Centralized server-side physical phasing state and collision contract for Kamui. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KamuiPhasing {
	/**
	 * Every StatusController call and visual packet uses this key, so begin, the isPhased checks
	 * and clearing all refer to the same status.
	 */
	public static final String STATUS_ID = "kamui_phasing";
	/**
	 * The visual is tracked apart from the status because the status can expire without end being
	 * called. Entries are added by begin and removed by end, the tick handler and logout.
	 */
	private static final Set<UUID> VISUAL_ACTIVE = new HashSet<>();

	private KamuiPhasing() {
	}

	/**
	 * Activates phasing for a server player and shows its status visual.
	 */
	public static void begin(ServerPlayerEntity player, int durationTicks, String sourceRequirementId) {
		// Unlike end, which quietly returns, a bad caller here gets an exception.
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Kamui phasing requires a server player.");
		if (durationTicks <= 0)
			throw new IllegalArgumentException("Kamui phasing duration must be positive: " + durationTicks + ".");
		StatusController.activate(player, STATUS_ID, durationTicks, 0, sourceRequirementId);
		// Recording the UUID lets onPlayerTick send the hide message later if the status expires
		// on its own.
		VISUAL_ACTIVE.add(player.func_110124_au());
		IceeMenuNetwork.sendStatusVisual(player, STATUS_ID, true, 0);
	}

	/**
	 * Cancels block phasing, clears the phasing status and hides its status visual.
	 */
	public static void end(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
			return;
		// Block phasing is cancelled even when the status is already inactive.
		KamuiBlockPhasing.cancel(player);
		// Read before clearing, because clear would make isActive false.
		boolean wasActive = StatusController.isActive(player, STATUS_ID);
		if (wasActive)
			StatusController.clear(player, STATUS_ID);
		// The hide message goes out if either the set held the player or the status was active.
		// Example: the status expired but the UUID is still in the set, so the message is still
		// sent. If neither holds, no packet is sent.
		if (VISUAL_ACTIVE.remove(player.func_110124_au()) || wasActive)
			IceeMenuNetwork.sendStatusVisual(player, STATUS_ID, false, 0);
	}

	public static boolean isPhased(Entity entity) {
		// Only living, non-removed players can be phased. A null entity fails the instanceof test
		// and gives false.
		return entity instanceof PlayerEntity && !entity.field_70128_L && StatusController.isActive(entity, STATUS_ID);
	}

	public static boolean isPhasedBy(Entity entity, String sourceRequirementId) {
		return entity instanceof PlayerEntity && !entity.field_70128_L
				&& StatusController.isActiveFromSource(entity, STATUS_ID, sourceRequirementId);
	}

	public static boolean isDirectPassThrough(Entity candidate) {
		return isPhased(candidate);
	}

	/**
	 * Phasing ignores damage unless the source is null, is operator self-test damage, or is one
	 * for which func_76357_e is true.
	 */
	public static boolean passesThroughDamage(LivingEntity target, DamageSource source) {
		return isPhased(target) && source != null && !ElementalJutsuDamage.isOperatorSelfTestDamage(source)
				&& !source.func_76357_e();
	}

	/**
	 * Removes phased entities from melee candidates; a phased attacker gets no candidates at all.
	 * The original list is returned unchanged when nothing is removed.
	 */
	public static List<Entity> filterMeleeCandidates(List<Entity> candidates, Entity attacker) {
		// A null or empty input is returned as it is.
		if (candidates == null || candidates.isEmpty())
			return candidates;
		// Returns a new empty list, so the caller's list is never changed.
		if (isPhased(attacker))
			return new ArrayList<>();
		// The copy is made lazily. It stays null until the first phased candidate, and then the
		// entries before that candidate are copied. For [A, P, B] with only P phased, index 1
		// copies [A] and index 2 adds B, giving [A, B].
		List<Entity> filtered = null;
		for (int index = 0; index < candidates.size(); index++) {
			Entity candidate = candidates.get(index);
			if (isPhased(candidate)) {
				if (filtered == null)
					filtered = new ArrayList<>(candidates.subList(0, index));
			} else if (filtered != null) {
				filtered.add(candidate);
			}
		}
		return filtered == null ? candidates : filtered;
	}

	/**
	 * Lowest priority makes this run after higher-priority listeners, so entities they add to the
	 * list are still filtered.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
		if (event.getWorld() == null || event.getWorld().field_72995_K)
			return;
		// Removes phased entries in place from the event's own list.
		event.getAffectedEntities().removeIf(KamuiPhasing::isPhased);
	}

	/**
	 * Because receiveCanceled is true, this still runs on events that are already cancelled and
	 * cancels them again.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingAttack(LivingAttackEvent event) {
		if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		if (passesThroughDamage(event.getEntityLiving(), event.getSource())
				|| isPhasedAttacker(event.getEntityLiving(), event.getSource()))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		if (passesThroughDamage(event.getEntityLiving(), event.getSource())
				|| isPhasedAttacker(event.getEntityLiving(), event.getSource())) {
			// The amount is zeroed as well, so listeners that receive cancelled events see no
			// damage.
			event.setAmount(0.0F);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttackEntity(AttackEntityEvent event) {
		// A player's attack is blocked if either the attacker or the target is phased.
		if (event != null && (isPhased(event.getPlayer()) || isPhased(event.getTarget())))
			event.setCanceled(true);
	}

	private static boolean isPhasedAttacker(LivingEntity target, DamageSource source) {
		if (source == null)
			return false;
		Entity attacker = source.func_76346_g();
		// Only direct hits count: the attacker must not be the target, and func_76364_f must
		// return that same entity.
		return attacker != null && attacker != target && isPhased(attacker) && source.func_76364_f() == attacker;
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Handles only the end phase and server players, and skips the lookup when no visual is
		// recorded.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity) || VISUAL_ACTIVE.isEmpty())
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		// The status has lapsed without end, so the visual is cleared here.
		if (VISUAL_ACTIVE.contains(player.func_110124_au()) && !StatusController.isActive(player, STATUS_ID)) {
			VISUAL_ACTIVE.remove(player.func_110124_au());
			IceeMenuNetwork.sendStatusVisual(player, STATUS_ID, false, 0);
		}
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		// A player who begins tracking a phased player is sent that player's visual.
		if (event.getPlayer() instanceof ServerPlayerEntity && isPhased(event.getTarget()))
			IceeMenuNetwork.sendStatusVisualTo((ServerPlayerEntity) event.getPlayer(), event.getTarget(), STATUS_ID, true,
					0);
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity)
			end((ServerPlayerEntity) event.getEntityLiving());
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			end((ServerPlayerEntity) event.getPlayer());
		// Removes the UUID even for a player that is not a ServerPlayerEntity, which end does not
		// handle.
		if (event.getPlayer() != null)
			VISUAL_ACTIVE.remove(event.getPlayer().func_110124_au());
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			end((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		// The clone only has its status cleared. No visual message is sent here.
		if (event.getPlayer() instanceof ServerPlayerEntity && StatusController.isActive(event.getPlayer(), STATUS_ID))
			StatusController.clear(event.getPlayer(), STATUS_ID);
	}
}
