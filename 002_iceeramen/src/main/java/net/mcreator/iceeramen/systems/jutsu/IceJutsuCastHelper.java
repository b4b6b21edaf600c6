/*
 * Runs the server-side lifecycle of three ice jutsu: the Shattering Ice Spear channel, the Demonic
 * Ice Mirrors toggle, and the Ice Sword blade for players and NPCs. Each cast first validates its
 * JutsuCastContext, then spends chakra, spawns or applies the effect, and records the live entity
 * id or combat slot in the player's persistent NBT. The lookup helpers resolve those records
 * against the current world and clear them when they have gone stale. Forge event handlers clear
 * the records on death, logout, dimension change and clone. During combat, an attack on a player
 * with active mirrors goes to the mirror entity instead, and Ice Blade hits are marked, then given
 * flat bonus damage and finally a slow, at staggered event priorities.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeService;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * All members are static and the constructor is private, so Forge registers the annotated handlers
 * on the event bus for this mod id without creating an instance.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class IceJutsuCastHelper {

	/**
	 * Requirement ids passed to JutsuCastContext.require, to the upgrade and lockout systems, and
	 * to the damage-source marking, which ties each cast and hit to its registry entry.
	 */
	public static final String SHATTERING_ICE_SPEAR_REQUIREMENT_ID = "ice_shattering_ice_spear";
	public static final String ICE_SWORD_REQUIREMENT_ID = "ice_sword";
	public static final String DEMONIC_ICE_MIRRORS_REQUIREMENT_ID = "ice_demonic_ice_mirrors";
	public static final String SHATTERING_ICE_SPEAR_UNLOCK_ID = "iceeramen:ice_shattering_ice_spear_unlock";
	public static final String ICE_SWORD_UNLOCK_ID = "iceeramen:ice_sword_unlock";
	public static final String DEMONIC_ICE_MIRRORS_UNLOCK_ID = "iceeramen:ice_demonic_ice_mirrors_unlock";
	public static final String SHATTERING_ICE_SPEAR_SELECTED_MOVE = "Shattering Ice Spear";
	public static final String ICE_SWORD_SELECTED_MOVE = "Ice Sword";
	public static final String DEMONIC_ICE_MIRRORS_SELECTED_MOVE = "Demonic Ice Mirrors";
	/**
	 * The Ice Sword spends this fixed amount. The spear and the mirrors instead spend their
	 * requirement's own chakra cost.
	 */
	public static final double ICE_SWORD_COST = 60.0D;
	/**
	 * Tick counts assume 20 ticks per second: 20*20 is 400 ticks (20 s) of blade, 50*20 is 1000
	 * ticks (50 s) of cooldown, and the NPC values are 500 and 900 ticks.
	 */
	public static final int ICE_SWORD_DURATION_TICKS = 20 * 20;
	public static final int ICE_SWORD_COOLDOWN_TICKS = 50 * 20;
	public static final int ICE_SWORD_NPC_POST_USE_COOLDOWN_TICKS = 25 * 20;
	public static final int ICE_SWORD_NPC_RECAST_TICKS = 45 * 20;
	/**
	 * Added unchanged to every qualifying melee hit. The chat text in castIceSword states "+10"
	 * and "20 seconds" literally, so it must be edited whenever this value or the duration
	 * changes.
	 */
	public static final float ICE_SWORD_MELEE_BONUS_DAMAGE = 10.0F;
	/**
	 * 40 ticks is 2 seconds of movement slow at amplifier 1, passed to
	 * StatusController.applyMovementSlow.
	 */
	public static final int ICE_SWORD_SLOW_TICKS = 40;
	public static final int ICE_SWORD_SLOW_AMPLIFIER = 1;

	/**
	 * The spear and mirror keys hold positive entity ids and the blade key holds a combat slot,
	 * all in the player's persistent data. The NPC key holds a boolean that records that an "on"
	 * blade visual was sent.
	 */
	private static final String ACTIVE_ICE_SPEAR_KEY = "iceeramen_active_shattering_ice_spear";
	private static final String ACTIVE_DEMONIC_ICE_MIRRORS_KEY = "iceeramen_active_demonic_ice_mirrors";
	private static final String ACTIVE_ICE_BLADE_SLOT_KEY = "IceeramenIceBladeSlot";
	private static final String NPC_ICE_BLADE_VISUAL_KEY = "IceeramenNpcIceBladeVisual";
	// NBT type id that matches any numeric tag
	private static final int TAG_ANY_NUMERIC = 99;

	private IceJutsuCastHelper() {
	}

	/**
	 * Returns false without charging if a live, owned channel already exists, or if chakra cannot
	 * be spent. An upgraded tier casts a one-shot field with a 160-tick (8 s) cooldown and records
	 * nothing. Otherwise a channel entity is spawned, its id is stored, and slot animation 1 is
	 * sent.
	 */
	public static boolean startShatteringIceSpear(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Shattering Ice Spear cast",
				SHATTERING_ICE_SPEAR_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// Checked before spending, so pressing again while channeling costs no chakra.
		if (hasActiveIceSpear(player)) {
			return false;
		}
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost()))
			return false;

		int upgradeTier = KekkeiJutsuUpgradeService.getEffectiveTier(player, SHATTERING_ICE_SPEAR_REQUIREMENT_ID);
		if (upgradeTier > 0) {
			// The upgraded field is never stored as active, so the stop paths later find nothing
			// and return false for it.
			IceJutsuEntities.castUpgradedIceSpearField(player, upgradeTier);
			castContext.setCooldown(8 * 20);
			return true;
		}

		// The channel is configured with owner, slot and requirement before it is added to the
		// world, and its id is stored only after spawning. setStoredActiveEntityId rejects ids of
		// zero or below.
		IceJutsuEntities.IceSpikeChannelEntity channel = new IceJutsuEntities.IceSpikeChannelEntity(IceJutsuEntities.ICE_SPIKE_CHANNEL, player.field_70170_p);
		channel.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
		player.field_70170_p.func_217376_c(channel);
		setActiveIceSpear(player, channel);
		IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 1);
		return true;
	}

	/**
	 * Sends slot animation 2 only when a live channel was actually found and asked to stop.
	 */
	public static boolean stopShatteringIceSpear(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Shattering Ice Spear stop",
				SHATTERING_ICE_SPEAR_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		boolean stopped = stopShatteringIceSpear(player);
		if (stopped)
			IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 2);
		return stopped;
	}

	/**
	 * Only requests a stop. The stored id stays until getActiveIceSpear finds the channel dead or
	 * clearShatteringIceSpear is called with that same channel.
	 */
	public static boolean stopShatteringIceSpear(ServerPlayerEntity player) {
		IceJutsuEntities.IceSpikeChannelEntity channel = getActiveIceSpear(player);
		if (channel == null)
			return false;
		channel.requestStop();
		return true;
	}

	/**
	 * Removes every spear channel and ice patch this player owns in their current server world at
	 * once, unlike the requested stop, then drops the active key whether or not anything was
	 * found. The cost grows with the world's entity count.
	 */
	public static void cancelShatteringIceSpearImmediately(ServerPlayerEntity player) {
		requireServerPlayer(player, "Shattering Ice Spear exclusive cancel");
		// The stream is copied into an array first, so entities are cancelled or removed only
		// after the scan is complete, not while it is iterating.
		for (Entity entity : player.func_71121_q().getEntities()
				.filter(candidate -> candidate instanceof IceJutsuEntities.IceSpikeChannelEntity
						|| candidate instanceof IceJutsuEntities.IceSpikePatchEntity)
				.toArray(Entity[]::new)) {
			if (entity instanceof IceJutsuEntities.IceSpikeChannelEntity) {
				IceJutsuEntities.IceSpikeChannelEntity channel = (IceJutsuEntities.IceSpikeChannelEntity) entity;
				if (channel.isOwnedBy(player))
					channel.cancelImmediately();
			} else {
				IceJutsuEntities.IceSpikePatchEntity patch = (IceJutsuEntities.IceSpikePatchEntity) entity;
				// Calling equals on the player's UUID means a patch with a null owner id simply
				// fails to match.
				if (player.func_110124_au().equals(patch.getFieldOwnerId()))
					patch.func_70106_y();
			}
		}
		player.getPersistentData().func_82580_o(ACTIVE_ICE_SPEAR_KEY);
	}

	/**
	 * Acts as a toggle. With live mirrors it only requests a stop and returns true, with no chakra
	 * cost and no animation. Otherwise it charges chakra, cancels other exclusive jutsu, spawns
	 * the mirrors, and stores their id together with a lockout.
	 */
	public static boolean toggleDemonicIceMirrors(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Demonic Ice Mirrors cast",
				DEMONIC_ICE_MIRRORS_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		IceJutsuEntities.DemonicIceMirrorsEntity active = getActiveDemonicIceMirrors(player);
		if (active != null) {
			active.requestStop();
			return true;
		}
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost()))
			return false;
		// This runs only after the chakra spend succeeds, so a failed cast leaves the player's
		// other jutsu running.
		JutsuCombatService.cancelForExclusiveJutsu(player);

		IceJutsuEntities.DemonicIceMirrorsEntity mirrors = new IceJutsuEntities.DemonicIceMirrorsEntity(IceJutsuEntities.DEMONIC_ICE_MIRRORS, player.field_70170_p);
		mirrors.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
		player.field_70170_p.func_217376_c(mirrors);
		// Besides storing the id, this activates the Demonic Ice Mirrors jutsu lockout, which
		// clearDemonicIceMirrorAuthority later removes.
		setActiveDemonicIceMirrors(player, mirrors);
		IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 1);
		return true;
	}

	public static boolean stopDemonicIceMirrors(ServerPlayerEntity player) {
		IceJutsuEntities.DemonicIceMirrorsEntity mirrors = getActiveDemonicIceMirrors(player);
		if (mirrors == null)
			return false;
		mirrors.requestStop();
		return true;
	}

	public static boolean hasActiveDemonicIceMirrors(ServerPlayerEntity player) {
		return getActiveDemonicIceMirrors(player) != null;
	}

	/**
	 * Returns false for non-players and client-side worlds. Otherwise it asks the live mirror
	 * entity. A stale record is cleared as a side effect of the lookup.
	 */
	public static boolean preservesUnmanagedInvisibility(LivingEntity owner) {
		if (!(owner instanceof ServerPlayerEntity) || owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
			return false;
		}
		IceJutsuEntities.DemonicIceMirrorsEntity mirrors = getActiveDemonicIceMirrors((ServerPlayerEntity) owner);
		return mirrors != null && mirrors.preservesUnmanagedInvisibility();
	}

	/**
	 * A read-only check. Unlike getActiveDemonicIceMirrors it never clears stale state, and it
	 * also requires the mirror's owner UUID to match the player. A malformed stored value still
	 * throws instead of returning false.
	 */
	public static boolean isDemonicIceMirrorsControlBlocked(Entity target) {
		if (!(target instanceof ServerPlayerEntity) || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
			return false;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) target;
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(ACTIVE_DEMONIC_ICE_MIRRORS_KEY)) {
			return false;
		}
		if (!data.func_150297_b(ACTIVE_DEMONIC_ICE_MIRRORS_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Demonic Ice Mirrors active state must store a numeric entity id.");
		}
		int entityId = data.func_74762_e(ACTIVE_DEMONIC_ICE_MIRRORS_KEY);
		if (entityId <= 0) {
			throw new IllegalStateException("Demonic Ice Mirrors active state contains invalid entity id " + entityId + ".");
		}
		// Ids are only unique within one world, so the type, liveness and owner checks guard
		// against resolving an unrelated entity.
		Entity entity = player.field_70170_p.func_73045_a(entityId);
		return entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity
				&& entity.func_70089_S()
				&& player.func_110124_au().equals(((IceJutsuEntities.DemonicIceMirrorsEntity) entity).getJutsuOwnerUuid());
	}

	/**
	 * The blade is cleared immediately, while the spear and mirrors are only asked to stop. The
	 * mirror key and lockout are then dropped at once, so a mirror entity still finishing no
	 * longer counts as active.
	 */
	public static void stopAllActiveIce(ServerPlayerEntity player) {
		clearActiveIceBlade(player);
		stopShatteringIceSpear(player);
		stopDemonicIceMirrors(player);
		clearDemonicIceMirrorAuthority(player);
	}

	/**
	 * Removes the stored mirror id and the mirror lockout together. requireServerPlayer throws for
	 * a null player or a client-side world.
	 */
	public static void clearDemonicIceMirrorAuthority(ServerPlayerEntity player) {
		requireServerPlayer(player, "Demonic Ice Mirrors authority clear");
		player.getPersistentData().func_82580_o(ACTIVE_DEMONIC_ICE_MIRRORS_KEY);
		JutsuLockoutSystem.clearJutsuLockout(player, DEMONIC_ICE_MIRRORS_REQUIREMENT_ID);
	}

	/**
	 * Toggles the blade. If it had already expired with its slot still saved, this press only
	 * finalizes that expiry (cooldown and off visual) and returns false. An active blade is ended
	 * early with the full 1000-tick cooldown. Otherwise 60 chakra is spent and the blade runs for
	 * 400 ticks.
	 */
	public static boolean castIceSword(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Ice Sword cast",
				ICE_SWORD_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// cleanupExpiredIceBlade returns true only in the expired-but-unrecorded case, and it has
		// already applied the cooldown for that slot.
		if (cleanupExpiredIceBlade(player)) {
			return false;
		}
		if (hasActiveIceBlade(player)) {
			clearActiveIceBlade(player);
			castContext.setCooldown(ICE_SWORD_COOLDOWN_TICKS);
			IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 0);
			return true;
		}
		if (!castContext.spendChakra(ICE_SWORD_COST)) {
			return false;
		}

		StatusController.applyIceBlade(player, ICE_SWORD_DURATION_TICKS, ICE_SWORD_REQUIREMENT_ID);
		// The slot is saved so that expiry, detected later by the tick handler, knows which slot's
		// cooldown to start.
		setStoredActiveSlot(player, ACTIVE_ICE_BLADE_SLOT_KEY, castContext.getSlot(), "Ice Sword active slot");
		IceeMenuNetwork.sendStatusVisual(player, "ice_blade", true, 0);
		player.func_146105_b(new StringTextComponent("Ice Release Blade active: +10 melee damage and slowing strikes for 20 seconds."), false);
		IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 0);
		return true;
	}

	/**
	 * NPC casts cost no chakra and set no cooldown. A stale visual flag is resolved first, then
	 * the cast is refused if the NPC is dead or already has the blade.
	 */
	public static boolean castIceSwordNpc(ShinobiNpcEntity.CustomEntity npc) {
		requireServerNpc(npc, "NPC Ice Sword cast");
		cleanupExpiredNpcIceBlade(npc);
		if (!npc.func_70089_S() || StatusController.isActive(npc, "ice_blade")) {
			return false;
		}
		StatusController.applyIceBlade(npc, ICE_SWORD_DURATION_TICKS, ICE_SWORD_REQUIREMENT_ID);
		// The flag lets cleanupExpiredNpcIceBlade send the "off" visual once the status lapses.
		npc.getPersistentData().func_74757_a(NPC_ICE_BLADE_VISUAL_KEY, true);
		IceeMenuNetwork.sendStatusVisual(npc, "ice_blade", true, 0);
		return true;
	}

	/**
	 * A null source throws. With no attacker, or an attacker without the blade, the source is
	 * returned unchanged; otherwise the call returns whatever markMeleeRequirement returns.
	 */
	public static DamageSource markIceBladeMeleeRequirement(LivingEntity attacker, DamageSource source) {
		if (source == null) {
			throw new IllegalArgumentException("Ice Blade melee attribution requires a damage source.");
		}
		return attacker != null && StatusController.isActive(attacker, "ice_blade")
				? ElementalJutsuDamage.markMeleeRequirement(source, ICE_SWORD_REQUIREMENT_ID)
				: source;
	}

	/**
	 * Clears the record only when it still names this exact channel, so a finishing older channel
	 * cannot erase a newer channel's id. An absent key reads as 0, which never equals a real id.
	 */
	static void clearShatteringIceSpear(LivingEntity owner, IceJutsuEntities.IceSpikeChannelEntity channel) {
		if (!(owner instanceof ServerPlayerEntity) || channel == null)
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		if (getStoredActiveEntityId(player, ACTIVE_ICE_SPEAR_KEY, "Shattering Ice Spear active state") == channel.func_145782_y())
			player.getPersistentData().func_82580_o(ACTIVE_ICE_SPEAR_KEY);
	}

	/**
	 * Same identity guard as the spear, but a match also removes the mirror lockout.
	 */
	static void clearDemonicIceMirrors(LivingEntity owner, IceJutsuEntities.DemonicIceMirrorsEntity mirrors) {
		if (!(owner instanceof ServerPlayerEntity) || mirrors == null)
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		if (getStoredActiveEntityId(player, ACTIVE_DEMONIC_ICE_MIRRORS_KEY, "Demonic Ice Mirrors active state") == mirrors.func_145782_y())
			clearDemonicIceMirrorAuthority(player);
	}

	/**
	 * The END-phase server tick detects blade expiry even if the player never presses the slot
	 * again, so the cooldown and "off" visual are still applied.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity))
			return;
		if (event.player.field_70170_p == null || event.player.field_70170_p.field_72995_K)
			return;
		cleanupExpiredIceBlade((ServerPlayerEntity) event.player);
	}

	/**
	 * Runs on every server living update of a custom NPC, only to retire a stale blade visual
	 * flag.
	 */
	@SubscribeEvent
	public static void onNpcLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity))
			return;
		if (event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		cleanupExpiredNpcIceBlade((ShinobiNpcEntity.CustomEntity) event.getEntityLiving());
	}

	/**
	 * Death clears the blade without applying its cooldown, because clearActiveIceBlade never sets
	 * one. NPCs lose only their blade, since they hold no spear or mirrors here.
	 */
	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
			clearActiveIceBlade(player);
			stopShatteringIceSpear(player);
			stopDemonicIceMirrors(player);
			clearDemonicIceMirrorAuthority(player);
		} else if (event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity) {
			clearActiveNpcIceBlade((ShinobiNpcEntity.CustomEntity) event.getEntityLiving());
		}
	}

	/**
	 * Same teardown as death, so no stored id or lockout outlives the session.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			clearActiveIceBlade(player);
			stopShatteringIceSpear(player);
			stopDemonicIceMirrors(player);
			clearDemonicIceMirrorAuthority(player);
		}
	}

	/**
	 * By this point the old-world spear and mirrors were already asked to stop by
	 * onPlayerTravelToDimension. This handler clears the stored records and the lockout.
	 */
	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			clearActiveIceBlade(player);
			stopShatteringIceSpear(player);
			stopDemonicIceMirrors(player);
			clearDemonicIceMirrorAuthority(player);
		}
	}

	/**
	 * Runs before the player leaves the old world, so the spear and mirrors still resolve there.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerTravelToDimension(EntityTravelToDimensionEvent event) {
		// Forge does not deliver cancelled events to this handler, so a travel cancelled earlier
		// leaves both jutsu running. Records and the lockout are left for
		// onPlayerChangedDimension.
		if (event.getEntity() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getEntity();
			stopShatteringIceSpear(player);
			stopDemonicIceMirrors(player);
		}
	}

	/**
	 * The mirrors are stopped through the original player, whose world still holds them. The new
	 * player has the blade status, slot key, mirror key and lockout cleared. The spear is not
	 * touched here.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayerEntity) {
			stopDemonicIceMirrors((ServerPlayerEntity) event.getOriginal());
		}
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			clearActiveIceBlade(player);
			clearDemonicIceMirrorAuthority(player);
		}
	}

	/**
	 * When a player starts tracking a living entity with an active blade, the "on" visual is sent
	 * to that viewer alone, so it appears even though the cast happened earlier.
	 */
	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity) || !(event.getTarget() instanceof LivingEntity))
			return;
		LivingEntity target = (LivingEntity) event.getTarget();
		if (StatusController.isActive(target, "ice_blade"))
			IceeMenuNetwork.sendStatusVisualTo((ServerPlayerEntity) event.getPlayer(), target, "ice_blade", true, 0);
	}

	/**
	 * HIGHEST priority marks the source at the attack stage, so the later hurt and damage handlers
	 * find it through isRequirementDamage.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onIceBladeMeleeAttack(LivingAttackEvent event) {
		if (isActiveIceBladeMeleeAttack(event))
			ElementalJutsuDamage.markMeleeRequirement(event.getSource(), ICE_SWORD_REQUIREMENT_ID);
	}

	/**
	 * For a protected player, the hit goes to the mirror entity with the same source and amount,
	 * and the attack is then cancelled so the player takes nothing.
	 */
	@SubscribeEvent
	public static void onLivingAttack(LivingAttackEvent event) {
		IceJutsuEntities.DemonicIceMirrorsEntity protectingMirror = getProtectingDemonicIceMirrors(event.getEntityLiving());
		if (protectingMirror == null)
			return;
		protectingMirror.func_70097_a(event.getSource(), event.getAmount());
		event.setCanceled(true);
	}

	/**
	 * HIGH priority lets the bonus run before onLivingHurt. Protected players are skipped so the
	 * bonus is never computed for a hit that is about to be zeroed.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onIceBladeMeleeHurt(LivingHurtEvent event) {
		if (event == null || isProtectedByDemonicIceMirrors(event.getEntityLiving())) {
			return;
		}
		applyIceBladeMeleeDamage(event);
	}

	/**
	 * Any hurt event that still reaches a mirror-protected player is zeroed as well as cancelled.
	 */
	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		if (!isProtectedByDemonicIceMirrors(event.getEntityLiving())) {
			return;
		}
		event.setAmount(0.0F);
		event.setCanceled(true);
	}

	/**
	 * LOWEST priority applies the slow after all other damage changes, and only when the final
	 * amount is still above zero.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onIceBladeMeleeDamage(LivingDamageEvent event) {
		applyIceBladeMeleeSlow(event);
	}

	private static boolean isProtectedByDemonicIceMirrors(LivingEntity entity) {
		return getProtectingDemonicIceMirrors(entity) != null;
	}

	/**
	 * Only server players can be protected. The lookup can clear stale mirror state even during
	 * combat events.
	 */
	static IceJutsuEntities.DemonicIceMirrorsEntity getProtectingDemonicIceMirrors(LivingEntity entity) {
		return entity instanceof ServerPlayerEntity ? getActiveDemonicIceMirrors((ServerPlayerEntity) entity) : null;
	}

	/**
	 * True only for a positive server-side hit whose source resolves to a melee context, where
	 * offensive effects are allowed and the attacker has the blade.
	 */
	private static boolean isActiveIceBladeMeleeAttack(LivingAttackEvent event) {
		if (event == null || event.getEntityLiving() == null) {
			return false;
		}
		if (event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K || event.getAmount() <= 0.0F) {
			return false;
		}
		DamageSource source = event.getSource();
		if (source == null) {
			return false;
		}
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, event.getEntityLiving());
		LivingEntity attacker = melee == null ? null : melee.getAttacker();
		return attacker != null && melee.canApplyOffensiveEffects() && StatusController.isActive(attacker, "ice_blade");
	}

	/**
	 * Four cases: no slot and no status returns false; no slot with active status throws; a saved
	 * slot with the status gone clears the slot, sends the "off" visual, applies the cooldown and
	 * returns true; a saved slot with active status returns false.
	 */
	private static boolean cleanupExpiredIceBlade(ServerPlayerEntity player) {
		requireServerPlayer(player, "Ice Sword cleanup");
		boolean active = StatusController.isActive(player, "ice_blade");
		int slot = getStoredActiveSlot(player, ACTIVE_ICE_BLADE_SLOT_KEY, "Ice Sword active slot");
		if (slot == 0) {
			if (active) {
				throw new IllegalStateException("Ice Sword status is active without a saved combat slot.");
			}
			return false;
		}
		if (!active) {
			player.getPersistentData().func_82580_o(ACTIVE_ICE_BLADE_SLOT_KEY);
			IceeMenuNetwork.sendStatusVisual(player, "ice_blade", false, 0);
			applyIceSwordCooldown(player, slot);
			return true;
		}
		return false;
	}

	/**
	 * Ends the blade with no cooldown and tolerates null. The "off" visual is sent only if the
	 * blade was actually active and the world is server-side.
	 */
	private static void clearActiveIceBlade(ServerPlayerEntity player) {
		if (player == null)
			return;
		boolean wasActive = StatusController.isActive(player, "ice_blade");
		StatusController.clear(player, "ice_blade");
		player.getPersistentData().func_82580_o(ACTIVE_ICE_BLADE_SLOT_KEY);
		if (wasActive && player.field_70170_p != null && !player.field_70170_p.field_72995_K)
			IceeMenuNetwork.sendStatusVisual(player, "ice_blade", false, 0);
	}

	private static boolean hasActiveIceBlade(ServerPlayerEntity player) {
		return player != null && StatusController.isActive(player, "ice_blade");
	}

	/**
	 * Uses the registered requirement but the fixed ICE_SWORD_COOLDOWN_TICKS, not the
	 * requirement's own cooldown ticks.
	 */
	private static void applyIceSwordCooldown(ServerPlayerEntity player, int slot) {
		if (player == null) {
			throw new IllegalArgumentException("Ice Sword cooldown requires a player.");
		}
		if (!ShinobiBuildSystem.isValidSlot(slot)) {
			throw new IllegalStateException("Ice Sword active slot is invalid: " + slot);
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(ICE_SWORD_REQUIREMENT_ID);
		if (requirement == null) {
			throw new IllegalStateException("Missing requirement definition for " + ICE_SWORD_REQUIREMENT_ID + '.');
		}
		JutsuCombatService.setModernCooldown(player, slot, requirement, ICE_SWORD_COOLDOWN_TICKS);
	}

	/**
	 * Needs a source already marked for the Ice Sword and an attacker whose blade is still active.
	 * For example, a 7.5 hit becomes 17.5.
	 */
	private static void applyIceBladeMeleeDamage(LivingHurtEvent event) {
		if (event == null || event.getEntityLiving() == null) {
			return;
		}
		if (event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K || event.getAmount() <= 0.0F) {
			return;
		}
		DamageSource source = event.getSource();
		if (!ElementalJutsuDamage.isRequirementDamage(source, ICE_SWORD_REQUIREMENT_ID)) {
			return;
		}
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
		LivingEntity attacker = melee == null ? null : melee.getAttacker();
		if (attacker == null || !melee.canApplyOffensiveEffects()) {
			return;
		}
		if (!StatusController.isActive(attacker, "ice_blade")) {
			return;
		}
		float beforeIceBlade = event.getAmount();
		float afterIceBlade = applyIceBladeFlatBonus(beforeIceBlade);
		// Order matters: the Akimichi anchors are first synchronized to the pre-bonus amount, and
		// then the 10-point difference is added as a flat anchor after the amount is raised.
		AkimichiJutsuSystem.synchronizeMultiSizeNpcMeleeDamageAnchors(source, beforeIceBlade);
		event.setAmount(afterIceBlade);
		AkimichiJutsuSystem.addFlatMultiSizeNpcMeleeDamageAnchor(source, afterIceBlade - beforeIceBlade);
	}

	/**
	 * Uses the same marking, melee and blade checks as the damage bonus, at the damage stage. It
	 * slows the target for 40 ticks.
	 */
	private static void applyIceBladeMeleeSlow(LivingDamageEvent event) {
		if (event == null || event.getEntityLiving() == null) {
			return;
		}
		if (event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K || event.getAmount() <= 0.0F) {
			return;
		}
		DamageSource source = event.getSource();
		if (!ElementalJutsuDamage.isRequirementDamage(source, ICE_SWORD_REQUIREMENT_ID)) {
			return;
		}
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, event.getEntityLiving());
		LivingEntity attacker = melee == null ? null : melee.getAttacker();
		if (attacker == null || !melee.canApplyOffensiveEffects()) {
			return;
		}
		if (StatusController.isActive(attacker, "ice_blade")) {
			StatusController.applyMovementSlow(event.getEntityLiving(), ICE_SWORD_SLOW_TICKS, ICE_SWORD_SLOW_AMPLIFIER, ICE_SWORD_REQUIREMENT_ID);
		}
	}

	/**
	 * The bonus is flat and ignores the base, so 0.5 becomes 10.5. The event callers skip amounts
	 * of zero or below.
	 */
	static float applyIceBladeFlatBonus(float meleeDamage) {
		return meleeDamage + ICE_SWORD_MELEE_BONUS_DAMAGE;
	}

	/**
	 * Returns true only when the visual flag is set but the status has lapsed. It then removes the
	 * flag and sends the "off" visual. NPCs get no cooldown.
	 */
	private static boolean cleanupExpiredNpcIceBlade(ShinobiNpcEntity.CustomEntity npc) {
		requireServerNpc(npc, "NPC Ice Sword cleanup");
		if (npc.getPersistentData().func_74767_n(NPC_ICE_BLADE_VISUAL_KEY)
				&& !StatusController.isActive(npc, "ice_blade")) {
			npc.getPersistentData().func_82580_o(NPC_ICE_BLADE_VISUAL_KEY);
			IceeMenuNetwork.sendStatusVisual(npc, "ice_blade", false, 0);
			return true;
		}
		return false;
	}

	/**
	 * Does nothing silently for null or client-side NPCs. The "off" visual is sent when either the
	 * flag or the status was present.
	 */
	private static void clearActiveNpcIceBlade(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K)
			return;
		boolean hadVisual = npc.getPersistentData().func_74767_n(NPC_ICE_BLADE_VISUAL_KEY)
				|| StatusController.isActive(npc, "ice_blade");
		StatusController.clear(npc, "ice_blade");
		npc.getPersistentData().func_82580_o(NPC_ICE_BLADE_VISUAL_KEY);
		if (hadVisual)
			IceeMenuNetwork.sendStatusVisual(npc, "ice_blade", false, 0);
	}

	/**
	 * A null NPC raises IllegalArgumentException, and a missing or client-side world raises
	 * IllegalStateException.
	 */
	private static void requireServerNpc(ShinobiNpcEntity.CustomEntity npc, String source) {
		if (npc == null)
			throw new IllegalArgumentException(source + " requires an NPC caster.");
		if (npc.field_70170_p == null || npc.field_70170_p.field_72995_K)
			throw new IllegalStateException(source + " requires a server-side NPC.");
	}

	private static boolean hasActiveIceSpear(ServerPlayerEntity player) {
		return getActiveIceSpear(player) != null;
	}

	private static void setActiveIceSpear(ServerPlayerEntity player, IceJutsuEntities.IceSpikeChannelEntity channel) {
		requireServerPlayer(player, "Shattering Ice Spear active state");
		if (channel == null)
			throw new IllegalArgumentException("Shattering Ice Spear active state requires a channel entity.");
		setStoredActiveEntityId(player, ACTIVE_ICE_SPEAR_KEY, channel.func_145782_y(), "Shattering Ice Spear active state");
	}

	/**
	 * An absent key yields null. A live channel owned by the player is returned. Anything else
	 * removes the key, so stale records heal on lookup.
	 */
	private static IceJutsuEntities.IceSpikeChannelEntity getActiveIceSpear(ServerPlayerEntity player) {
		int entityId = getStoredActiveEntityId(player, ACTIVE_ICE_SPEAR_KEY, "Shattering Ice Spear active lookup");
		if (entityId == 0)
			return null;
		Entity entity = player.field_70170_p.func_73045_a(entityId);
		if (entity instanceof IceJutsuEntities.IceSpikeChannelEntity && entity.func_70089_S()
				&& ((IceJutsuEntities.IceSpikeChannelEntity) entity).isOwnedBy(player))
			return (IceJutsuEntities.IceSpikeChannelEntity) entity;
		player.getPersistentData().func_82580_o(ACTIVE_ICE_SPEAR_KEY);
		return null;
	}

	private static void setActiveDemonicIceMirrors(ServerPlayerEntity player, IceJutsuEntities.DemonicIceMirrorsEntity mirrors) {
		requireServerPlayer(player, "Demonic Ice Mirrors active state");
		if (mirrors == null)
			throw new IllegalArgumentException("Demonic Ice Mirrors active state requires a mirror entity.");
		setStoredActiveEntityId(player, ACTIVE_DEMONIC_ICE_MIRRORS_KEY, mirrors.func_145782_y(), "Demonic Ice Mirrors active state");
		JutsuLockoutSystem.activateJutsuLockout(player, DEMONIC_ICE_MIRRORS_REQUIREMENT_ID, "Demonic Ice Mirrors");
	}

	/**
	 * Unlike the spear lookup, this one does not check the owner. A dead or missing entity clears
	 * both the key and the lockout.
	 */
	private static IceJutsuEntities.DemonicIceMirrorsEntity getActiveDemonicIceMirrors(ServerPlayerEntity player) {
		int entityId = getStoredActiveEntityId(player, ACTIVE_DEMONIC_ICE_MIRRORS_KEY, "Demonic Ice Mirrors active lookup");
		if (entityId == 0)
			return null;
		Entity entity = player.field_70170_p.func_73045_a(entityId);
		if (entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity && entity.func_70089_S())
			return (IceJutsuEntities.DemonicIceMirrorsEntity) entity;
		clearDemonicIceMirrorAuthority(player);
		return null;
	}

	/**
	 * An absent key returns 0 as "none". A non-numeric tag or a value of zero or below throws,
	 * rather than being silently dropped.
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
	 * Read first as a double so that fractions and non-finite values are rejected: a stored 2.0
	 * passes, while 2.5 throws. Only then is it read as an int and checked with isValidSlot. An
	 * absent key gives 0.
	 */
	private static int getStoredActiveSlot(ServerPlayerEntity player, String key, String source) {
		requireServerPlayer(player, source);
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(key)) {
			return 0;
		}
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " must store a numeric combat slot.");
		}
		double slotValue = data.func_74769_h(key);
		if (!Double.isFinite(slotValue) || Math.floor(slotValue) != slotValue) {
			throw new IllegalStateException(source + " must store a whole-number combat slot: " + slotValue + ".");
		}
		int slot = data.func_74762_e(key);
		if (!ShinobiBuildSystem.isValidSlot(slot)) {
			throw new IllegalStateException(source + " contains invalid combat slot " + slot + ".");
		}
		return slot;
	}

	/**
	 * Rejects ids of zero or below, so 0 can keep meaning "no record" on read.
	 */
	private static void setStoredActiveEntityId(ServerPlayerEntity player, String key, int entityId, String source) {
		requireServerPlayer(player, source);
		if (entityId <= 0) {
			throw new IllegalArgumentException(source + " requires a positive entity id, received " + entityId + ".");
		}
		player.getPersistentData().func_74768_a(key, entityId);
	}

	/**
	 * Only slots accepted by ShinobiBuildSystem.isValidSlot are written, matching the check on
	 * read.
	 */
	private static void setStoredActiveSlot(ServerPlayerEntity player, String key, int slot, String source) {
		requireServerPlayer(player, source);
		if (!ShinobiBuildSystem.isValidSlot(slot)) {
			throw new IllegalArgumentException(source + " requires a valid combat slot, received " + slot + ".");
		}
		player.getPersistentData().func_74768_a(key, slot);
	}

	/**
	 * A null player and a client-side world both raise IllegalArgumentException.
	 */
	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}

	/**
	 * Rejects null, empty and unregistered ids, and returns the id unchanged so calls can chain.
	 */
	static String requireRequirementId(String requirementId, String source) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
		}
		if (JutsuRequirementRegistry.get(requirementId) == null) {
			throw new IllegalStateException(source + " received unregistered jutsu requirement id " + requirementId + '.');
		}
		return requirementId;
	}

	/**
	 * The id is validated first, so the registry lookup below cannot return null.
	 */
	static int requireCooldownTicks(String requirementId, String source) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requireRequirementId(requirementId, source));
		return requirement.getCooldownTicks();
	}
}
