/*
 * Runs the server side of two scorch casts and tears down their entities. Both casts find the
 * player's orb controller and blast entity first through ScorchJutsuEntities tracking. If that
 * fails, they fall back to an entity id stored in the player's persistent data, and they refresh
 * or drop that stored id as they go. An active blast blocks both casts, and the blast can start
 * only when a live controller has three available orbs. Death, logout, dimension change and clone
 * events all call stopAllActiveScorch, while hurt events from water or ice damage emit steam.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.jutsu.ScorchJutsuEntities.GreatSteamingBlastEntity;
import net.mcreator.iceeramen.systems.jutsu.ScorchJutsuEntities.ScorchOrbControllerEntity;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ScorchJutsuCastHelper {
	/**
	 * Requirement ids that the two cast methods hand to JutsuCastContext.require.
	 */
	public static final String EXTREMELY_STEAMING_MURDER_REQUIREMENT_ID = "scorch_extremely_steaming_murder";
	public static final String GREAT_STEAMING_BLAST_REQUIREMENT_ID = "scorch_great_steaming_blast";
	public static final String EXTREMELY_STEAMING_MURDER_SELECTED_MOVE = "Extremely Steaming Murder";
	public static final String GREAT_STEAMING_BLAST_SELECTED_MOVE = "Great Steaming Blast";

	/**
	 * Persistent-data keys holding the entity id of the player's current controller and blast; a
	 * missing key reads back as 0, meaning none.
	 */
	private static final String ACTIVE_CONTROLLER_KEY = "iceeramen_active_scorch_orb_controller";
	private static final String ACTIVE_GREAT_KEY = "iceeramen_active_great_steaming_blast";
	/**
	 * Type code given to the NBT type check in getStoredActiveEntityId; as its name says, it lets
	 * a numeric tag of any width pass.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	private ScorchJutsuCastHelper() {
	}

	/**
	 * Either summons a full orb set or fires a focused attack, chosen by the controller's
	 * available orb count; the requirement's full chakra cost is charged only inside the chosen
	 * branch.
	 */
	public static boolean castExtremelySteamingMurder(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Extremely Steaming Murder cast",
				EXTREMELY_STEAMING_MURDER_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (getActiveGreat(player) != null) {
			return false;
		}
		// The selected attack's real chakra cost is spent only after the correct summon or focused-attack branch is known.
		if (!castContext.spendChakra(0.0D)) {
			return false;
		}
		// A null result means the new controller could not be spawned or tracked, so the cast
		// fails after only the zero-cost chakra check.
		ScorchOrbControllerEntity controller = getOrCreateController(player);
		if (controller == null) {
			return false;
		}
		// While orbs are relinking, the cast fails quietly: no failure message and no chakra
		// charged.
		if (controller.isWaitingForOrbRelink()) {
			castContext.suppressFailureMessage();
			return false;
		}
		boolean invoked;
		// Example: with 2 available orbs the full cost is spent and a new set is summoned; with 3
		// or more the cast instead needs a latched target.
		if (controller.getAvailableOrbCount() < 3) {
			if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
				return false;
			}
			invoked = controller.summonFullOrbSet(player, castContext.getSlot(), castContext.getRequirement().getId());
		} else {
			LivingEntity target = controller.findLatchedAttackTarget(player);
			// No latched target gives a silent failure before any chakra is spent.
			if (target == null) {
				castContext.suppressFailureMessage();
				return false;
			}
			if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
				return false;
			}
			invoked = controller.triggerFocusedAttack(player, target, castContext.getSlot());
		}
		// Cooldown and slot animation 0 follow only a summon or attack that the controller reports
		// as done.
		if (invoked) {
			castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
			IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 0);
		}
		return invoked;
	}

	/**
	 * Each failure after the blast entity is built calls func_70106_y on it before returning
	 * false, and only the final success stores its id and plays slot animation 1.
	 */
	public static boolean startGreatSteamingBlast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Great Steaming Blast cast",
				GREAT_STEAMING_BLAST_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (getActiveGreat(player) != null) {
			return false;
		}
		ScorchOrbControllerEntity controller = getActiveController(player);
		// getActiveController never spawns a controller, unlike getOrCreateController, so the
		// blast needs orbs summoned by an earlier cast.
		if (controller == null || !controller.hasThreeAvailableOrbs()) {
			return false;
		}
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			return false;
		}
		GreatSteamingBlastEntity great = new GreatSteamingBlastEntity(ScorchJutsuEntities.GREAT_STEAMING_BLAST, player.field_70170_p);
		great.configure(player, controller, castContext.getSlot(), castContext.getRequirement().getId());
		if (!player.field_70170_p.func_217376_c(great)) {
			great.func_70106_y();
			return false;
		}
		// The world call returning true is not enough: the blast must also pass func_70089_S and
		// be the exact instance the tracker resolves for this player.
		if (!great.func_70089_S() || ScorchJutsuEntities.findTrackedGreatSteamingBlast(player) != great) {
			great.func_70106_y();
			return false;
		}
		// The controller must accept the blast before its id is stored, so a refusal leaves no
		// stored blast id behind.
		if (!controller.beginGreatBlast(great)) {
			great.func_70106_y();
			return false;
		}
		setActiveGreat(player, great);
		IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 1);
		return true;
	}

	/**
	 * Returns quietly on a null player. Each entity is looked up by UUID in the tracker first and
	 * then through its stored id, so either source can supply it. Both keys and the scorch
	 * countdown are cleared even when neither entity was found.
	 */
	public static void stopAllActiveScorch(ServerPlayerEntity player) {
		if (player == null) {
			return;
		}
		GreatSteamingBlastEntity great = ScorchJutsuEntities.findTrackedGreatSteamingBlast(player.func_110124_au());
		if (great == null) {
			great = getActiveGreat(player);
		}
		if (great != null) {
			great.cancelForOwnerLifecycle();
		}
		ScorchOrbControllerEntity controller = ScorchJutsuEntities.findTrackedScorchController(player.func_110124_au());
		if (controller == null) {
			controller = getActiveController(player);
		}
		if (controller != null) {
			controller.removeWithOrbs();
		}
		player.getPersistentData().func_82580_o(ACTIVE_CONTROLLER_KEY);
		player.getPersistentData().func_82580_o(ACTIVE_GREAT_KEY);
		IceeMenuNetwork.clearScorchCountdown(player);
	}

	/**
	 * Does nothing for non-server owners or a null controller. The key is removed only when its id
	 * matches this controller, so clearing an old controller cannot erase a newer controller's id.
	 */
	static void clearController(LivingEntity owner, ScorchOrbControllerEntity controller) {
		if (!(owner instanceof ServerPlayerEntity) || controller == null) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity)owner;
		if (getStoredActiveEntityId(player, ACTIVE_CONTROLLER_KEY, "Scorch Orb controller active state") == controller.func_145782_y()) {
			player.getPersistentData().func_82580_o(ACTIVE_CONTROLLER_KEY);
		}
	}

	/**
	 * Same id-matching rule as clearController, applied to the blast key.
	 */
	static void clearActiveGreat(LivingEntity owner, GreatSteamingBlastEntity great) {
		if (!(owner instanceof ServerPlayerEntity) || great == null) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity)owner;
		if (getStoredActiveEntityId(player, ACTIVE_GREAT_KEY, "Great Steaming Blast active state") == great.func_145782_y()) {
			player.getPersistentData().func_82580_o(ACTIVE_GREAT_KEY);
		}
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		// Only server-side hurts are handled; the null checks skip events lacking a living entity
		// or a world.
		if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null
				|| event.getEntityLiving().field_70170_p.field_72995_K) {
			return;
		}
		if (ElementalJutsuDamage.isWaterOrIce(event.getSource())) {
			ScorchJutsuEntities.emitSteamNearElementalImpact(event.getEntityLiving(), event.getSource());
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// Each lifecycle handler below passes server players to stopAllActiveScorch and ignores
		// any other player type.
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			stopAllActiveScorch((ServerPlayerEntity)event.getEntityLiving());
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			stopAllActiveScorch((ServerPlayerEntity)event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			stopAllActiveScorch((ServerPlayerEntity)event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			stopAllActiveScorch((ServerPlayerEntity)event.getPlayer());
		}
	}

	/**
	 * Returns a controller that already resolves; otherwise it configures and spawns a new one. If
	 * spawning or the tracking check fails, it returns null and stores nothing.
	 */
	private static ScorchOrbControllerEntity getOrCreateController(ServerPlayerEntity player) {
		ScorchOrbControllerEntity existing = getActiveController(player);
		if (existing != null) {
			return existing;
		}
		ScorchOrbControllerEntity controller = new ScorchOrbControllerEntity(ScorchJutsuEntities.SCORCH_ORB_CONTROLLER, player.field_70170_p);
		controller.configure(player);
		if (!player.field_70170_p.func_217376_c(controller)) {
			controller.func_70106_y();
			return null;
		}
		if (!controller.func_70089_S() || ScorchJutsuEntities.findTrackedScorchController(player) != controller) {
			controller.removeWithOrbs();
			return null;
		}
		setActiveController(player, controller);
		return controller;
	}

	/**
	 * A tracker hit wins and its id is re-stored, keeping the persistent data in step. The
	 * stored-id fallback accepts only a controller in the same world that passes both liveness
	 * checks and has this player's UUID as owner. Example: a stored id pointing at a dead or
	 * foreign entity gets its key removed, so the next lookup returns null at once.
	 */
	private static ScorchOrbControllerEntity getActiveController(ServerPlayerEntity player) {
		ScorchOrbControllerEntity tracked = ScorchJutsuEntities.findTrackedScorchController(player);
		if (tracked != null) {
			setActiveController(player, tracked);
			return tracked;
		}
		int entityId = getStoredActiveEntityId(player, ACTIVE_CONTROLLER_KEY, "Scorch Orb controller active lookup");
		if (entityId == 0) {
			return null;
		}
		Entity entity = player.field_70170_p.func_73045_a(entityId);
		if (entity instanceof ScorchOrbControllerEntity && entity.field_70170_p == player.field_70170_p && entity.func_70089_S()
				&& !entity.field_70128_L && player.func_110124_au().equals(((ScorchOrbControllerEntity)entity).getJutsuOwnerUuid())) {
			return (ScorchOrbControllerEntity)entity;
		}
		player.getPersistentData().func_82580_o(ACTIVE_CONTROLLER_KEY);
		return null;
	}

	/**
	 * Same two-stage lookup as getActiveController, applied to the blast entity and its key.
	 */
	private static GreatSteamingBlastEntity getActiveGreat(ServerPlayerEntity player) {
		GreatSteamingBlastEntity tracked = ScorchJutsuEntities.findTrackedGreatSteamingBlast(player);
		if (tracked != null) {
			setActiveGreat(player, tracked);
			return tracked;
		}
		int entityId = getStoredActiveEntityId(player, ACTIVE_GREAT_KEY, "Great Steaming Blast active lookup");
		if (entityId == 0) {
			return null;
		}
		Entity entity = player.field_70170_p.func_73045_a(entityId);
		if (entity instanceof GreatSteamingBlastEntity && entity.field_70170_p == player.field_70170_p && entity.func_70089_S()
				&& !entity.field_70128_L && player.func_110124_au().equals(((GreatSteamingBlastEntity)entity).getJutsuOwnerUuid())) {
			return (GreatSteamingBlastEntity)entity;
		}
		player.getPersistentData().func_82580_o(ACTIVE_GREAT_KEY);
		return null;
	}

	/**
	 * A null blast throws instead of clearing the key; clearing is done through clearActiveGreat
	 * or stopAllActiveScorch.
	 */
	private static void setActiveGreat(ServerPlayerEntity player, GreatSteamingBlastEntity great) {
		requireServerPlayer(player, "Great Steaming Blast active state");
		if (great == null) {
			throw new IllegalArgumentException("Great Steaming Blast active state requires a Great Blast entity.");
		}
		setStoredActiveEntityId(player, ACTIVE_GREAT_KEY, great.func_145782_y(), "Great Steaming Blast active state");
	}

	/**
	 * A null controller throws; removal goes through clearController or stopAllActiveScorch.
	 */
	private static void setActiveController(ServerPlayerEntity player, ScorchOrbControllerEntity controller) {
		requireServerPlayer(player, "Scorch Orb controller active state");
		if (controller == null) {
			throw new IllegalArgumentException("Scorch Orb controller active state requires a controller entity.");
		}
		setStoredActiveEntityId(player, ACTIVE_CONTROLLER_KEY, controller.func_145782_y(), "Scorch Orb controller active state");
	}

	/**
	 * Returns 0 when the key is absent, which callers read as none. A non-numeric or non-positive
	 * stored value throws instead of being ignored; for example, a stored -3 raises
	 * IllegalStateException.
	 */
	private static int getStoredActiveEntityId(ServerPlayerEntity player, String key, String source) {
		requireServerPlayer(player, source);
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(key)) {
			return 0;
		}
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " must store a numeric entity id.");
		}
		int entityId = data.func_74762_e(key);
		if (entityId <= 0) {
			throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
		}
		return entityId;
	}

	/**
	 * Ids must be positive so that 0 stays free to mean absent on read.
	 */
	private static void setStoredActiveEntityId(ServerPlayerEntity player, String key, int entityId, String source) {
		requireServerPlayer(player, source);
		if (entityId <= 0) {
			throw new IllegalArgumentException(source + " requires a positive entity id, received " + entityId + ".");
		}
		player.getPersistentData().func_74768_a(key, entityId);
	}

	/**
	 * Every persistent-data access here goes through this check, so calling these helpers for a
	 * player in a client-side world throws IllegalArgumentException.
	 */
	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}
}
