package net.mcreator.iceeramen.systems.missions.fight;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TenseiganChakraModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthEntities;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * NPC-facing story glue for Tenseigan Chakra Mode.
 *
 * <p>Activates and deactivates the mode for story NPCs, keeps the entities such an NPC spawns
 * in its private encounter, and turns the mode off for all fight members when a fight finishes.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class StoryTenseiganMode {
	public static final String MODE_ID = "tenseigan_chakra_mode";
	/** Chakra an NPC is topped up to before entering the mode. */
	public static final double NPC_CHAKRA_POOL = 10000.0;
	private static final String CHAKRA_SOURCE = "story_npc_tenseigan_chakra_mode";

	static {
		// The listener is registered when this class initializes; finished fights are handled only
		// once the class has loaded.
		NpcFightRuntime.addListener(StoryTenseiganMode::onFightFinished);
	}

	private StoryTenseiganMode() {}

	/**
	 * A living shinobi NPC on the server may enter the mode unless it is already active or the NPC
	 * is in Susanoo stage 5.
	 */
	public static boolean canActivate(@Nullable LivingEntity npc) {
		return npc instanceof ShinobiNpcEntity.CustomEntity
				&& !(npc instanceof PlayerEntity) && npc.field_70170_p instanceof ServerWorld
				&& npc.func_70089_S() && !npc.field_70128_L
				&& !TenseiganChakraModeSystem.isActive(npc)
				&& !SusanooModeSystem.isActiveStage(npc, 5);
	}

	public static boolean activate(@Nullable LivingEntity npc) {
		if (!canActivate(npc)) return false;
		double current = JutsuCombatService.getRawChakra(npc, CHAKRA_SOURCE);
		// Chakra below the pool is raised to it; a higher amount is left untouched.
		if (current < NPC_CHAKRA_POOL) JutsuCombatService.setRawChakra(npc, NPC_CHAKRA_POOL, NPC_CHAKRA_POOL, CHAKRA_SOURCE);
		return TenseiganChakraModeSystem.activateForNpc(npc);
	}

	public static boolean deactivate(@Nullable LivingEntity npc) {
		// Only NPCs on the server with the mode active are switched off; otherwise this returns
		// false.
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || npc instanceof PlayerEntity
				|| !TenseiganChakraModeSystem.isActive(npc))
			return false;
		return TenseiganChakraModeSystem.deactivateForNpc(npc);
	}

	@SubscribeEvent
	public static void onEntityJoin(EntityJoinWorldEvent event) {
		Entity entity = event.getEntity();
		// Client-side joins are ignored.
		if (!(event.getWorld() instanceof ServerWorld)) return;
		UUID owner = null;
		// Only rebirth entities and golden-wheel dust beams are tied to a caster; every other
		// entity returns below.
		if (entity instanceof TenseiganRebirthEntities.BaseRebirthEntity)
			owner = ((TenseiganRebirthEntities.BaseRebirthEntity) entity).getJutsuOwnerUuid();
		else if (entity instanceof KekkeiJutsuEntities.DustBeamEntity && ((KekkeiJutsuEntities.DustBeamEntity) entity).isGoldenWheel())
			owner = ((KekkeiJutsuEntities.DustBeamEntity) entity).getJutsuOwnerUuid();
		if (owner == null) return;
		// A caster not found in this world leaves the entity where it is.
		Entity caster = ((ServerWorld) event.getWorld()).func_217461_a(owner);
		if (caster instanceof ShinobiNpcEntity.CustomEntity && NpcEncounterPrivacy.isPrivate(caster))
			NpcEncounterPrivacy.followCaster(entity, caster);
	}

	/** Turns the mode off for every live member and the boss once a fight finishes. */
	static void onFightFinished(@Nullable NpcFightRuntime.Encounter encounter, NpcFightSpec.Outcome ignored) {
		if (encounter == null) return;
		for (ShinobiNpcEntity.CustomEntity member : NpcFightRuntime.liveMembers(encounter))
			deactivate(member);
		ShinobiNpcEntity.CustomEntity boss = encounter.boss;
		// The boss is handled separately. Calling deactivate twice is harmless, because it returns
		// false once the mode is off.
		if (boss != null && boss.func_70089_S() && !boss.field_70128_L) deactivate(boss);
	}
}
