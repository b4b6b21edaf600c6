/*
 * Gates and launches a story NPC's Rinnegan moves. Each canX method checks whether a move can be
 * used against a target now, and the paired X method fires it through RinneganStoryActors.cast
 * with a lambda that calls the matching path system. Most gates share can() and then add sight or
 * squared-distance checks of their own. The King of Hell repair is recorded per NPC in a weak set,
 * so it fires at most once per entity. A successful push also starts the charge tell in
 * RinneganStoryTells.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.world.server.ServerWorld;

public final class RinneganStoryMoves {
	/**
	 * These ids are the keys passed to RinneganStoryActors.allows and the cast systems; several
	 * are taken from KingOfHellLifecycle.Variant and AnimalKind, so those enums and this class
	 * share the same strings.
	 */
	public static final String PUSH = "rinnegan_almighty_push", PULL = "rinnegan_universal_pull",
			ASURA_MODE = "rinnegan_asura_mode", ASURA_WARHEAD = "rinnegan_flaming_arrow_warhead",
			ASURA_BAZOOKA = "rinnegan_bazooka_arm", SOUL_REMOVAL = "rinnegan_soul_removal",
			PRETA_ABSORPTION = "rinnegan_chakra_absorption",
			KING_OF_HELL = KingOfHellLifecycle.Variant.INTERROGATE.id,
			KING_OF_HELL_REPAIR = KingOfHellLifecycle.Variant.REPAIR.id, DOG = AnimalKind.DOG.id, RHINO = AnimalKind.RHINO.id,
			PANDA = AnimalKind.PANDA.id, OUTER_CHAINS = "rinnegan_demon_statue_chains";
	public static final double KING_REACH = 16.0, REPAIR_AT = .40, REPAIR_TO = .70, PUSH_REACH = 8.0;
	/**
	 * Weak keys let an NPC's entry vanish once nothing else references the entity, and every
	 * access locks the set because WeakHashMap is not thread-safe.
	 */
	private static final Set<LivingEntity> REPAIRED = Collections.newSetFromMap(new WeakHashMap<>());
	private RinneganStoryMoves() {}

	/**
	 * All three RinneganStoryActors checks must pass, evaluated left to right, so the target is
	 * examined only after the actor is active and the move is allowed.
	 */
	private static boolean can(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target, String id) {
		return RinneganStoryActors.active(npc) && RinneganStoryActors.allows(npc, id) && RinneganStoryActors.target(npc, target);
	}

	public static boolean canPush(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// 64.0 is PUSH_REACH squared (8 × 8), the same squared scale that canKingOfHell uses for
		// KING_REACH.
		return can(npc, target, PUSH) && npc.func_70068_e(target) <= 64.0;
	}

	public static boolean push(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// Facing is set before the cast runs, so the cast sees the NPC already turned toward the
		// target.
		face(npc, target);
		return RinneganStoryActors.cast(npc, () -> {
			// The charge tell starts only when the cast helper reports success; a false result
			// goes straight back out through cast.
			if (!RinneganJutsuCastHelper.castAlmightyPushNpc(npc))
				return false;
			RinneganStoryTells.startPush(npc);
			return true;
		});
	}

	public static boolean canPull(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return can(npc, target, PULL) && npc.func_70685_l(target);
	}

	public static boolean pull(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return RinneganStoryActors.cast(npc, () -> RinneganJutsuCastHelper.castUniversalPullNpc(npc, target));
	}

	public static boolean canAsuraMode(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// Unlike the other gates, this one ignores the target and refuses only while Asura mode is
		// already active.
		return RinneganStoryActors.active(npc) && RinneganStoryActors.allows(npc, ASURA_MODE) && !AsuraPathJutsu.isActive(npc);
	}

	public static boolean asuraMode(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return RinneganStoryActors.cast(npc, () -> AsuraPathJutsu.castStory(npc, ASURA_MODE));
	}

	public static boolean canAsuraWarhead(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return can(npc, target, ASURA_WARHEAD) && !AsuraPathJutsu.barraging(npc) && npc.func_70685_l(target);
	}

	public static boolean asuraWarhead(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return RinneganStoryActors.cast(npc, () -> AsuraPathJutsu.castStory(npc, ASURA_WARHEAD));
	}

	public static boolean canAsuraBazooka(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return can(npc, target, ASURA_BAZOOKA) && npc.func_70685_l(target);
	}

	public static boolean asuraBazooka(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return RinneganStoryActors.cast(npc, () -> AsuraPathJutsu.castStory(npc, ASURA_BAZOOKA));
	}

	public static boolean canSoulRemoval(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return can(npc, target, SOUL_REMOVAL) && SoulRemovalSystem.canStartStory(npc, target);
	}

	public static boolean soulRemoval(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return RinneganStoryActors.cast(npc, () -> SoulRemovalSystem.startStory(npc, target));
	}

	public static boolean canPretaAbsorption(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return can(npc, target, PRETA_ABSORPTION) && !PretaChakraAbsorptionSystem.isActive(npc);
	}

	public static boolean pretaAbsorption(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return RinneganStoryActors.cast(npc, () -> PretaChakraAbsorptionSystem.startStory(npc));
	}

	public static boolean canKingOfHell(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// KING_REACH of 16 becomes 256 on the squared scale, and NarakaPathJutsu.hasKing blocks a
		// second king while one exists.
		return can(npc, target, KING_OF_HELL) && !NarakaPathJutsu.hasKing(npc) && npc.func_70068_e(target) <= KING_REACH * KING_REACH
				&& npc.func_70685_l(target);
	}

	public static boolean kingOfHell(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		face(npc, target);
		return RinneganStoryActors.cast(npc, () -> NarakaPathJutsu.castStory(npc, KING_OF_HELL));
	}

	public static boolean canKingOfHellRepair(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// The repair fires at most once per NPC. repaired() must be false, no king may be out, and
		// func_110143_aJ must be at or below 40% of func_110138_aP, for example 80 or less when
		// the latter is 200.
		return RinneganStoryActors.active(npc) && RinneganStoryActors.allows(npc, KING_OF_HELL_REPAIR) && !NarakaPathJutsu.hasKing(npc) && !repaired(npc)
				&& npc.func_110143_aJ() <= npc.func_110138_aP() * REPAIR_AT;
	}

	public static boolean kingOfHellRepair(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// The NPC is marked only after a successful cast, so a failed attempt leaves the repair
		// available for a later try.
		if (!RinneganStoryActors.cast(npc, () -> NarakaPathJutsu.castStory(npc, KING_OF_HELL_REPAIR)))
			return false;
		synchronized (REPAIRED) {
			REPAIRED.add(npc);
		}
		return true;
	}

	/**
	 * Reads the once-only repair flag under the same lock that kingOfHellRepair uses to write it.
	 */
	static boolean repaired(LivingEntity npc) {
		synchronized (REPAIRED) {
			return REPAIRED.contains(npc);
		}
	}

	public static boolean canSummon(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, AnimalKind kind) {
		// AnimalKind.id doubles as the move id, so each animal is allowed or blocked on its own,
		// and storyFree adds the per-kind check from AnimalPathSummons.
		return can(npc, target, kind.id) && AnimalPathSummons.storyFree(npc, kind);
	}

	public static boolean summon(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, AnimalKind kind) {
		face(npc, target);
		return RinneganStoryActors.cast(npc, () -> AnimalPathSummons.castStory(npc, kind));
	}

	public static boolean canOuterChains(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// 484.0 is 22 squared, so the chains reach 22 units; a target that OuterPathJutsu already
		// reports as chained is skipped.
		return can(npc, target, OUTER_CHAINS) && !OuterPathJutsu.isChained(target) && npc.func_70068_e(target) <= 484.0 && npc.func_70685_l(target);
	}

	public static boolean outerChains(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return RinneganStoryActors.cast(npc, () -> OuterPathJutsu.castStory(npc, OUTER_CHAINS));
	}

	/**
	 * Turns the NPC only on the horizontal plane. atan2(-dx, dz) in degrees gives 0 when the
	 * target lies straight along +z and -90 when it lies along +x (dx = 5, dz = 0). The angle goes
	 * into three rotation fields and the fourth is zeroed; a null target leaves the NPC unchanged.
	 */
	private static void face(LivingEntity npc, @Nullable LivingEntity target) {
		if (target == null)
			return;
		double dx = target.func_226277_ct_() - npc.func_226277_ct_(), dz = target.func_226281_cx_() - npc.func_226281_cx_();
		float y = (float) Math.toDegrees(Math.atan2(-dx, dz));
		npc.field_70761_aq = npc.field_70759_as = npc.field_70177_z = y;
		npc.field_70125_A = 0;
	}
}
