/*
 * Starts, tracks and ends the Chidori channel, and the purple lightning cutter that reuses it, for
 * players and NPCs. It links a caster to its spawned ChidoriEntity through the caster's persistent
 * NBT. The active key holds the entity id, and for players a slot key also holds the combat slot,
 * so a cooldown can still be applied after the entity is lost. getActiveChidori is the lookup the
 * other paths rely on, and it repairs a stale id by searching the world for an owned entity. Forge
 * event handlers turn melee hits into a launch and force the channel to end on death, logout and
 * dimension change.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.RegistryKey;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChidoriJutsuCastHelper {

	public static final String REQUIREMENT_ID = "sasuke_uchiha_chidori";
	public static final int PLAYER_DAMAGE = 80;
	public static final float PURPLE_LIGHTNING_DAMAGE = 96.0f;
	public static final int ROOT_AND_SILENCE_TICKS = 40;
	public static final String CONTROL_SOURCE = "iceeramen:chidori";
	public static final int FULL_COOLDOWN_TICKS = 800;

	private static final String ACTIVE_CHIDORI_KEY = "iceeramen_active_chidori";
	private static final String ACTIVE_CHIDORI_SLOT_KEY = "iceeramen_active_chidori_slot";
	/**
	 * Type argument for the NBT presence checks; 99 matches any numeric tag type.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	private ChidoriJutsuCastHelper() {
	}

	public static float kakashiDamageMultiplier(LivingEntity owner) {
		// Returns 1.25 when the owner has the kakashi branch unlock, and 1.0 otherwise, including
		// for a null owner.
		return owner != null && ShinobiUnlockService.hasUnlock(owner, "iceeramen:uchiha_kakashi_branch") ? 1.25f : 1.0f;
	}

	public static boolean startChidori(JutsuCastContext context) {
		return startChidoriVariant(context, REQUIREMENT_ID, PLAYER_DAMAGE);
	}

	public static boolean startPurpleLightningCutter(JutsuCastContext context) {
		return startChidoriVariant(context, "kage_purple_lightning_cutter", PURPLE_LIGHTNING_DAMAGE);
	}

	private static boolean startChidoriVariant(JutsuCastContext context, String requirementId, float damage) {
		JutsuCastContext safeContext = JutsuCastContext.require(context, "Chidori cast", requirementId);
		ServerPlayerEntity player = safeContext.getPlayer();
		// An anchored cast or an already active Chidori fails without a failure message.
		if (DeepForestEmergenceCastHelper.isCastingAnchored(player)) {
			safeContext.suppressFailureMessage();
			return false;
		}
		if (getActiveChidori(player) != null) {
			safeContext.suppressFailureMessage();
			return false;
		}
		// A slot key left behind with no live entity found is a leftover channel: it gets the full
		// cooldown, and this cast fails silently.
		if (player.getPersistentData().func_150297_b(ACTIVE_CHIDORI_SLOT_KEY, TAG_ANY_NUMERIC)) {
			finishDetachedPlayerState(player);
			safeContext.suppressFailureMessage();
			return false;
		}
		// A zero spend must succeed before affordability is checked; if either fails, false is
		// returned and the failure message is not suppressed.
		if (!safeContext.spendChakra(0.0)) {
			return false;
		}
		if (!JutsuCombatService.hasMoveChakra(player, safeContext.getRequirement().getChakraCost(),
				"Chidori chakra affordability")) {
			return false;
		}
		// Other exclusive hand techniques are displaced only after affordability passes, so an
		// unaffordable cast leaves them running. The real spend then must succeed, and failing it
		// is treated as a broken invariant.
		ExclusiveHandTechniqueCoordinator.replaceFor(player, requirementId);
		if (!safeContext.spendChakra(safeContext.getRequirement().getChakraCost())) {
			throw new IllegalStateException("Chidori chakra changed after a same-thread affordability check.");
		}
		LightningJutsuEntities.ChidoriEntity chidori = new LightningJutsuEntities.ChidoriEntity(LightningJutsuEntities.CHIDORI,
				player.field_70170_p);
		chidori.configurePlayer(player, safeContext.getSlot(), safeContext.getRequirement().getId(), damage);
		// Chakra has already been spent here, so a failed spawn still puts the slot on full
		// cooldown.
		if (!player.field_70170_p.func_217376_c(chidori)) {
			applyFullCooldown(player, safeContext.getSlot(), requirementId);
			safeContext.suppressFailureMessage();
			return false;
		}
		// setActive throws on a non-positive entity id.
		setActive(player, chidori);
		// Only the base Chidori plays the cast sound; the cutter does not.
		if (REQUIREMENT_ID.equals(requirementId)) {
			JutsuSoundHelper.playChidoriCast(player);
		}
		return true;
	}

	public static boolean startNpcChidori(LivingEntity caster, LivingEntity target, float damage,
										  int cooldownTicks, int recoveryTicks) {
		// Missing, client-side or dead participants return false quietly, while bad numbers throw;
		// for example NaN damage or zero cooldown throws, but zero recovery is allowed.
		if (caster == null || target == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K
				|| !caster.func_70089_S() || !target.func_70089_S()) {
			return false;
		}
		if (!Float.isFinite(damage) || damage <= 0.0f || cooldownTicks <= 0 || recoveryTicks < 0) {
			throw new IllegalArgumentException(
					"NPC Chidori requires positive damage/cooldown and non-negative recovery.");
		}
		if (getActiveChidori(caster) != null) {
			return false;
		}
		LightningJutsuEntities.ChidoriEntity chidori = new LightningJutsuEntities.ChidoriEntity(LightningJutsuEntities.CHIDORI,
				caster.field_70170_p);
		chidori.configureNpc(caster, target, REQUIREMENT_ID, damage, cooldownTicks, recoveryTicks);
		// Unlike the player path, a failed NPC spawn applies no cooldown.
		if (!caster.field_70170_p.func_217376_c(chidori)) {
			return false;
		}
		setActive(caster, chidori);
		JutsuSoundHelper.playChidoriCast(caster);
		return true;
	}

	public static boolean hasActiveChidori(LivingEntity player) {
		return getActiveChidori(player) != null;
	}

	public static void clearNpcActiveState(LivingEntity entity) {
		// Players are skipped because their record also has a slot key, which clearActive and
		// finishDetachedPlayerState remove.
		if (entity == null || entity instanceof ServerPlayerEntity) {
			return;
		}
		entity.getPersistentData().func_82580_o(ACTIVE_CHIDORI_KEY);
	}

	/**
	 * A stored id that resolves to a live, unfinished, owned ChidoriEntity is returned directly.
	 * Otherwise the id key is removed and, if that key existed or a player still has a slot key,
	 * findActiveForOwner scans the world and re-records any match. With neither key, null is
	 * returned without a scan.
	 */
	public static LightningJutsuEntities.ChidoriEntity getActiveChidori(LivingEntity player) {
		if (player == null || player.field_70170_p == null) {
			return null;
		}
		CompoundNBT data = player.getPersistentData();
		boolean shouldRecoverOrphan = false;
		if (data.func_150297_b(ACTIVE_CHIDORI_KEY, TAG_ANY_NUMERIC)) {
			shouldRecoverOrphan = true;
			int id = data.func_74762_e(ACTIVE_CHIDORI_KEY);
			Entity entity = id > 0 ? player.field_70170_p.func_73045_a(id) : null;
			if (entity instanceof LightningJutsuEntities.ChidoriEntity && entity.func_70089_S()) {
				LightningJutsuEntities.ChidoriEntity chidori = (LightningJutsuEntities.ChidoriEntity) entity;
				if (chidori.isOwnedBy(player) && !chidori.isFinished()) {
					return chidori;
				}
			}
			data.func_82580_o(ACTIVE_CHIDORI_KEY);
		}
		shouldRecoverOrphan = shouldRecoverOrphan || player instanceof ServerPlayerEntity
				&& data.func_150297_b(ACTIVE_CHIDORI_SLOT_KEY, TAG_ANY_NUMERIC);
		if (!shouldRecoverOrphan) {
			return null;
		}
		LightningJutsuEntities.ChidoriEntity chidori = findActiveForOwner(player);
		if (chidori != null) {
			setActive(player, chidori);
		}
		return chidori;
	}

	public static boolean tryLaunch(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K || player.field_70128_L
				|| !player.func_70089_S()) {
			return false;
		}
		LightningJutsuEntities.ChidoriEntity chidori = getActiveChidori(player);
		// A launch only queues a dash retry on the entity and returns whether it was queued.
		return chidori != null && chidori.queuePlayerDashRetry(player);
	}

	public static boolean consumeForReplacement(ServerPlayerEntity player) {
		LightningJutsuEntities.ChidoriEntity active = getActiveChidori(player);
		return active != null && active.consumeWithoutImpact(player);
	}

	public static boolean forceEndChidori(ServerPlayerEntity player) {
		LightningJutsuEntities.ChidoriEntity active = getActiveChidori(player);
		if (active != null && active.consumeWithoutImpact(player)) {
			return true;
		}
		// When no live entity consumes the channel, slot-based cleanup runs instead and applies
		// the full cooldown if a slot key exists.
		return finishDetachedPlayerState(player);
	}

	static void finishPlayerChannel(ServerPlayerEntity player,
									 LightningJutsuEntities.ChidoriEntity chidori) {
		if (player == null || chidori == null) {
			throw new IllegalArgumentException("Chidori finish requires a player and active entity.");
		}
		clearActive(player, chidori);
		// Uses the entity's own slot and requirement id, so the cutter is cooled down under its
		// own requirement.
		applyFullCooldown(player, chidori.getSlot(), chidori.getRequirementId());
	}

	static void clearActive(LivingEntity player, LightningJutsuEntities.ChidoriEntity chidori) {
		if (player == null || chidori == null) {
			return;
		}
		CompoundNBT data = player.getPersistentData();
		// The record is cleared only when the stored id matches this entity, so an older entity
		// finishing cannot erase a newer channel.
		if (data.func_150297_b(ACTIVE_CHIDORI_KEY, TAG_ANY_NUMERIC)
				&& data.func_74762_e(ACTIVE_CHIDORI_KEY) == chidori.func_145782_y()) {
			data.func_82580_o(ACTIVE_CHIDORI_KEY);
			if (player instanceof ServerPlayerEntity) {
				data.func_82580_o(ACTIVE_CHIDORI_SLOT_KEY);
			}
		}
	}

	/**
	 * Highest priority with canceled events received, so an attack while channeling is always
	 * canceled and turned into a launch.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onAttackEntity(AttackEntityEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		if (hasActiveChidori(player)) {
			event.setCanceled(true);
			tryLaunch(player);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingHurt(LivingHurtEvent event) {
		// Damage whose type string is iceeramen_chidori is left alone here, so the Chidori's own
		// hit is never canceled or turned into another launch.
		if (event == null || event.getSource() == null || "iceeramen_chidori".equals(event.getSource().func_76355_l())) {
			return;
		}
		ShinobiMeleeHitContext context = ShinobiMeleeHitContext.from(event);
		ServerPlayerEntity player = context == null ? null : context.getPlayerAttacker();
		if (player != null && hasActiveChidori(player)) {
			event.setCanceled(true);
			tryLaunch(player);
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			forceEndChidori((ServerPlayerEntity) event.getEntityLiving());
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			forceEndChidori((ServerPlayerEntity) event.getPlayer());
			// Clearing the input record makes the first packet after rejoining count as the first
			// for that UUID.
			ChidoriInputNetwork.clearInputSequence((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			forceEndForDimensionChange((ServerPlayerEntity) event.getPlayer(), event.getFrom());
		}
	}

	/**
	 * Returns the nearest live, unfinished ChidoriEntity owned by the caster, by squared distance;
	 * on ties the first one found stays. On a non-server world it returns null.
	 */
	private static LightningJutsuEntities.ChidoriEntity findActiveForOwner(LivingEntity player) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		Entity[] candidates = ((ServerWorld) player.field_70170_p).getEntities()
				.filter(entity -> entity instanceof LightningJutsuEntities.ChidoriEntity).toArray(Entity[]::new);
		LightningJutsuEntities.ChidoriEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Entity candidate : candidates) {
			LightningJutsuEntities.ChidoriEntity chidori = (LightningJutsuEntities.ChidoriEntity) candidate;
			if (chidori.func_70089_S() && !chidori.isFinished() && chidori.isOwnedBy(player)) {
				double distance = chidori.func_70068_e(player);
				if (distance < bestDistance) {
					best = chidori;
					bestDistance = distance;
				}
			}
		}
		return best;
	}

	private static void setActive(LivingEntity player, LightningJutsuEntities.ChidoriEntity chidori) {
		if (chidori.func_145782_y() <= 0) {
			throw new IllegalStateException("Chidori must be spawned before it becomes active.");
		}
		// Players also get the slot so a later cleanup can cool down the right slot without the
		// entity.
		player.getPersistentData().func_74768_a(ACTIVE_CHIDORI_KEY, chidori.func_145782_y());
		if (player instanceof ServerPlayerEntity) {
			player.getPersistentData().func_74768_a(ACTIVE_CHIDORI_SLOT_KEY, chidori.getSlot());
		}
	}

	private static boolean forceEndForDimensionChange(ServerPlayerEntity player, RegistryKey<World> fromDimension) {
		if (player == null) {
			return false;
		}
		CompoundNBT data = player.getPersistentData();
		int id = data.func_150297_b(ACTIVE_CHIDORI_KEY, TAG_ANY_NUMERIC) ? data.func_74762_e(ACTIVE_CHIDORI_KEY) : 0;
		// The id is looked up in the world named by the from-dimension key, because that is where
		// the stored entity was spawned.
		ServerWorld sourceWorld = player.func_184102_h() == null || fromDimension == null
				? null
				: player.func_184102_h().func_71218_a(fromDimension);
		Entity entity = sourceWorld == null || id <= 0 ? null : sourceWorld.func_73045_a(id);
		if (entity instanceof LightningJutsuEntities.ChidoriEntity
				&& ((LightningJutsuEntities.ChidoriEntity) entity).isOwnedBy(player)
				&& ((LightningJutsuEntities.ChidoriEntity) entity).consumeAfterOwnerTransfer(player)) {
			return true;
		}
		return finishDetachedPlayerState(player);
	}

	private static boolean finishDetachedPlayerState(ServerPlayerEntity player) {
		if (player == null) {
			return false;
		}
		CompoundNBT data = player.getPersistentData();
		// Without a slot key, only the id key is cleared and no cooldown is applied.
		if (!data.func_150297_b(ACTIVE_CHIDORI_SLOT_KEY, TAG_ANY_NUMERIC)) {
			data.func_82580_o(ACTIVE_CHIDORI_KEY);
			return false;
		}
		int slot = data.func_74762_e(ACTIVE_CHIDORI_SLOT_KEY);
		// Both keys are removed before the slot is validated, so even a throw for an invalid slot
		// leaves no stale record.
		data.func_82580_o(ACTIVE_CHIDORI_KEY);
		data.func_82580_o(ACTIVE_CHIDORI_SLOT_KEY);
		if (!ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalStateException("Detached Chidori state has invalid combat slot " + slot + ".");
		}
		// Only the slot is stored, so this path always uses REQUIREMENT_ID.
		applyFullCooldown(player, slot);
		return true;
	}

	private static void applyFullCooldown(ServerPlayerEntity player, int slot) {
		applyFullCooldown(player, slot, REQUIREMENT_ID);
	}

	private static void applyFullCooldown(ServerPlayerEntity player, int slot, String requirementId) {
		// FULL_COOLDOWN_TICKS is 800 ticks, which is 40 seconds at 20 ticks per second.
		JutsuCombatService.finishModernChannel(player, requirementId, slot, FULL_COOLDOWN_TICKS);
	}

}
