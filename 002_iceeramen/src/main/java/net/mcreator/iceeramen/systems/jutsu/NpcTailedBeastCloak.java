/*
 * Gives non-player living entities a timed cloak. Activation stores four values in the entity's
 * persistent NBT (expiry tick, beast id, start tick, random seed), adds a multiplicative speed
 * modifier and broadcasts the visual state. On each server-side living update, the data and
 * modifier are removed once the entity dies or its expiry passes. Players who start tracking a
 * cloaked entity get the current state sent just to them. Because the start tick and seed are
 * stored, every `state` call rebuilds the same visual state from NBT.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcTailedBeastCloak {
	/**
	 * 900 game ticks, which is 45 seconds at the standard 20 ticks per second.
	 */
	public static final int NPC_CLOAK_TICKS = 900;
	/**
	 * Applied as MULTIPLY_TOTAL, so a base speed of 0.25 becomes 0.25 × 1.18 = 0.295.
	 */
	public static final double NPC_SPEED_BONUS = 0.18;
	/**
	 * The presence of this key is what `onLivingUpdate` checks to decide whether an entity still
	 * needs cleanup.
	 */
	private static final String UNTIL_KEY = "iceeramen_npc_cloak_until";
	private static final String BEAST_KEY = "iceeramen_npc_cloak_beast";
	private static final String STARTED_KEY = "iceeramen_npc_cloak_started";
	private static final String SEED_KEY = "iceeramen_npc_cloak_seed";
	/**
	 * A fixed id lets `activateNpc` detect an existing modifier and lets `end` remove exactly this
	 * one.
	 */
	private static final UUID SPEED_ID = UUID.fromString("8d3f2b61-4c7a-4e9b-9a21-6f0c3d5e7b14");

	private NpcTailedBeastCloak() {
	}

	/**
	 * A missing expiry key reads as 0, so an entity without cloak data is never active. The cloak
	 * also stops being active on the tick where game time reaches the stored expiry.
	 */
	public static boolean isActive(@Nullable Entity npc) {
		return npc != null && !(npc instanceof PlayerEntity) && npc.field_70170_p != null
				&& npc.getPersistentData().func_74763_f(UNTIL_KEY) > npc.field_70170_p.func_82737_E();
	}

	/**
	 * Tail counts 1 to 9 index the registry list at `tails - 1`, so 3 tails reads entry 2.
	 * Anything outside that range returns the fixed fallback id.
	 */
	public static String beastForTails(int tails) {
		if (tails < 1 || tails > 9)
			return "kurama";
		return TailedBeastDefinitionRegistry.all().get(tails - 1).getId();
	}

	/**
	 * Returns false if the cloak is already active, so a second call neither refreshes nor extends
	 * the timer. It also refuses players, client worlds, dead entities and unknown beast ids.
	 */
	public static boolean activateNpc(LivingEntity npc, String beastId, int ticks) {
		if (npc == null || npc instanceof PlayerEntity || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()
				|| npc.func_145782_y() <= 0 || isActive(npc) || !TailedBeastDefinitionRegistry.isKnownId(beastId))
			return false;

		long now = npc.field_70170_p.func_82737_E();
		CompoundNBT data = npc.getPersistentData();
		// The duration is clamped to at least 40 ticks: a request for 10 ticks at game time 1000
		// stores an expiry of 1040.
		data.func_74772_a(UNTIL_KEY, now + Math.max(40, ticks));
		data.func_74778_a(BEAST_KEY, beastId);
		data.func_74772_a(STARTED_KEY, now);
		// The seed is drawn once per activation, so later re-sends to new trackers reproduce the
		// same visuals.
		data.func_74772_a(SEED_KEY, npc.func_70681_au().nextLong());
		ModifiableAttributeInstance speed = npc.func_110148_a(Attributes.field_233821_d_);
		// Skipping when the id is already present avoids stacking a second copy of the speed
		// bonus.
		if (speed != null && speed.func_111127_a(SPEED_ID) == null)
			speed.func_233767_b_(new AttributeModifier(SPEED_ID, "Nine-Tails Chakra (NPC)", NPC_SPEED_BONUS,
					AttributeModifier.Operation.MULTIPLY_TOTAL));
		TailedBeastVisualNetwork.sendActive(npc, state(npc));
		return true;
	}

	private static TailedBeastModeSystem.ActiveState state(LivingEntity npc) {
		CompoundNBT data = npc.getPersistentData();
		return TailedBeastModeSystem.stageOneVisualState(data.func_74779_i(BEAST_KEY), data.func_74763_f(STARTED_KEY),
				data.func_74763_f(SEED_KEY));
	}

	/**
	 * Clearing all four keys makes `onLivingUpdate` ignore this entity afterwards, so `end` runs
	 * once per expiry.
	 */
	private static void end(LivingEntity npc) {
		CompoundNBT data = npc.getPersistentData();
		data.func_82580_o(UNTIL_KEY);
		data.func_82580_o(BEAST_KEY);
		data.func_82580_o(STARTED_KEY);
		data.func_82580_o(SEED_KEY);
		ModifiableAttributeInstance speed = npc.func_110148_a(Attributes.field_233821_d_);
		if (speed != null && speed.func_111127_a(SPEED_ID) != null)
			speed.func_188479_b(SPEED_ID);
		if (npc.field_70170_p instanceof ServerWorld && npc.func_145782_y() > 0)
			TailedBeastVisualNetwork.sendInactive(npc);
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// Only server-side, non-player entities that still carry the expiry key go on to the
		// liveness and expiry check.
		if (entity == null || entity instanceof PlayerEntity || entity.field_70170_p == null || entity.field_70170_p.field_72995_K
				|| !entity.getPersistentData().func_74764_b(UNTIL_KEY))
			return;
		if (!entity.func_70089_S() || !isActive(entity))
			end(entity);
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		// Only the newly tracking player is sent the state; other watchers already received it
		// when the cloak was activated.
		if (event.getPlayer() instanceof ServerPlayerEntity && event.getTarget() instanceof LivingEntity
				&& isActive(event.getTarget())) {
			LivingEntity npc = (LivingEntity) event.getTarget();
			TailedBeastVisualNetwork.sendActiveTo((ServerPlayerEntity) event.getPlayer(), npc, state(npc));
		}
	}
}
