/*
 * Casts the Rasenshuriken and keeps a registry of live controller entities grouped by owner. A
 * cast spawns one controller into the player's world and charges chakra only after the spawn
 * succeeds. Callers add and remove controllers through track and untrack. Static event handlers
 * cancel all of a player's controllers on dimension change, death or logout, and cancel those in a
 * world when that world unloads. At the end of each server tick, every tracked controller runs its
 * lifecycle check.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class UzumakiRasenshuriken {

	public static final String ID = "naruto_uzumaki_rasenshuriken";
	public static final double COST = 350;
	public static final int FORM_TICKS = 20;
	public static final int INFUSE_TICKS = 40;
	public static final int THROW_TICKS = 4;
	public static final int RECOVERY_TICKS = 6;
	public static final int COOLDOWN = 1800;
	public static final int FLIGHT_TICKS = 100;
	public static final int VORTEX_TICKS = 80;
	public static final int PULSE_TICKS = 10;
	public static final int FADE_TICKS = 12;
	public static final double RADIUS = 12;
	public static final double SPEED_SCALE = 0.5;
	public static final float BURST_DAMAGE = 80.0F;
	public static final float PULSE_DAMAGE = 20.0F;
	public static final float VOLUME = 0.3F;
	public static final float LOOP_VOLUME = 0.2F;
	public static final float IMPACT_VOLUME = 1.8F;
	public static final float IMPACT_PITCH = 0.75F;
	public static final int EXPLOSION_SOUND_FADE_TICKS = 30;
	public static final double IMPACT_SHAKE_RADIUS = 32;
	public static final float IMPACT_SHAKE_STRENGTH = 0.9F;
	public static final int IMPACT_SHAKE_TICKS = 12;

	// Live effects grouped by owner UUID.
	private static final Map<UUID, Set<RasenshurikenController>> ACTIVE = new HashMap<>();

	private UzumakiRasenshuriken() {
	}

	static void track(RasenshurikenController effect) {
		// The set is created on an owner's first effect; adding the same controller twice leaves
		// one entry, because it is a HashSet.
		ACTIVE.computeIfAbsent(effect.ownerUuid(), uuid -> new HashSet<>()).add(effect);
	}

	static void untrack(RasenshurikenController effect) {
		Set<RasenshurikenController> set = ACTIVE.get(effect.ownerUuid());
		if (set != null) {
			set.remove(effect);
			if (set.isEmpty())
				ACTIVE.remove(effect.ownerUuid());
		}
	}

	public static boolean cast(JutsuCastContext ctx) {
		JutsuCastContext.require(ctx, "Rasenshuriken cast", ID);
		ServerPlayerEntity player = ctx.getPlayer();
		// A held Rasenshuriken counts as a successful cast, with no second controller spawned and
		// no chakra spent.
		if (RasenshurikenController.findHeld(player) != null) {
			return true;
		}
		// The cast fails before any spawn if the player check fails, DeepForestEmergenceCastHelper
		// reports an anchored cast, or the player lacks the move's chakra.
		if (!player.func_70089_S() || DeepForestEmergenceCastHelper.isCastingAnchored(player)
				|| !JutsuCombatService.hasMoveChakra(player, COST, "Rasenshuriken")) {
			return false;
		}
		RasenshurikenController effect = new RasenshurikenController(RasenshurikenController.TYPE, player.field_70170_p);
		effect.configure(player, ctx.getSlot());
		// The effect is spawned before chakra is spent. It is discarded if it cannot be added or
		// the chakra cannot be spent, so a failed cast leaves no controller in the world.
		if (!player.field_70170_p.func_217376_c(effect)) {
			effect.func_70106_y();
			return false;
		}
		if (!ctx.spendChakra(COST)) {
			effect.func_70106_y();
			return false;
		}
		// Other exclusive hand techniques are replaced only once the cast has fully succeeded.
		ExclusiveHandTechniqueCoordinator.replaceFor(player, ID);
		return true;
	}

	/**
	 * A copy grant bypasses the tree checks. Otherwise the move needs a registered requirement, an
	 * unlocked tree node and every listed use unlock. An empty unlock list passes once the node is
	 * unlocked.
	 */
	public static boolean authorized(ServerPlayerEntity player) {
		if (player == null || !player.func_70089_S() || player.field_70128_L || player.field_71135_a == null) {
			return false;
		}
		if (JutsuCopyAuthority.grants(player, ID)) {
			return true;
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(ID);
		if (requirement == null || !JutsuTreeSystem.isRequirementNodeUnlocked(player, ID))
			return false;
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (!JutsuRequirementHelper.hasUnlock(player, unlock.getId())) {
				return false;
			}
		}
		return true;
	}

	public static void cancelHeld(ServerPlayerEntity player) {
		RasenshurikenController effect = RasenshurikenController.findHeld(player);
		if (effect != null)
			effect.cancel();
	}

	public static void cancelAll(ServerPlayerEntity player) {
		Set<RasenshurikenController> set = ACTIVE.get(player.func_110124_au());
		if (set == null)
			return;
		// The loop iterates over a copy, so it survives cancel removing entries from the live set.
		for (RasenshurikenController effect : new ArrayList<>(set)) {
			effect.cancel();
		}
	}

	@SubscribeEvent
	public static void onDimension(EntityTravelToDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayerEntity)
			cancelAll((ServerPlayerEntity) event.getEntity());
	}

	@SubscribeEvent
	public static void onUnload(WorldEvent.Unload event) {
		if (event.getWorld().func_201670_d())
			return;
		// Both the map values and each set are copied before cancelling. Controllers are matched
		// to the unloading world by reference.
		for (Set<RasenshurikenController> set : new ArrayList<>(ACTIVE.values())) {
			for (RasenshurikenController effect : new ArrayList<>(set)) {
				if (effect.field_70170_p == event.getWorld())
					effect.cancel();
			}
		}
	}

	@SubscribeEvent
	public static void expireUnloadedEffects(TickEvent.ServerTickEvent event) {
		// Only the END phase runs, so each controller is checked once per server tick rather than
		// once for each phase.
		if (event.phase != TickEvent.Phase.END)
			return;
		for (Set<RasenshurikenController> set : new ArrayList<>(ACTIVE.values())) {
			for (RasenshurikenController effect : new ArrayList<>(set)) {
				effect.checkLifecycle();
			}
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity)
			cancelAll((ServerPlayerEntity) event.getEntityLiving());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			cancelAll((ServerPlayerEntity) event.getPlayer());
	}
}
