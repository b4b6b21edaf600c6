package net.mcreator.iceeramen.systems.missions.fight;

import static net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime.liveMembers;
import static net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime.summon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime.Encounter;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime.Role;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSpec.AddRole;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSpec.AddSpec;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Bridge to the NPC fight runtime: summon declared adds, dismiss them and query
 * live encounter state.
 */
public final class NpcFightSummons {

    private NpcFightSummons() {
    }

    /** True when the boss's live encounter declares an add with this id. */
    public static boolean declares(@Nullable ShinobiNpcEntity.CustomEntity boss, String addKey) {
        Encounter encounter = bossEncounter(boss);
        // A null add id answers false even when the boss leads a live encounter.
        return encounter != null && addKey != null && encounter.spec.adds.containsKey(addKey);
    }

    /**
     * Summon one batch of a declared add (ADD role only) for the boss's live
     * encounter. Ids in {@code forget} that are no longer live adds are dropped
     * from the membership first. When {@code exactly} is positive, at most that
     * many of the newly joined members are kept. Returns the joined members.
     */
    public static List<ShinobiNpcEntity.CustomEntity> summonAdd(@Nullable ShinobiNpcEntity.CustomEntity boss,
            String addKey, int exactly, @Nullable Collection<UUID> forget) {
        Encounter encounter = bossEncounter(boss);
        if (encounter == null || addKey == null) return Collections.emptyList();
        AddSpec add = encounter.spec.adds.get(addKey);
        // Only ADD-role declarations are summoned here; an ALLY declaration or an unknown id
        // returns an empty list and changes nothing.
        if (add == null || add.role != AddRole.ADD) return Collections.emptyList();
        if (forget != null) {
            // The live set is collected before anything is removed. Then only ids that are both
            // gone and registered as ADD leave the map, so live adds, the boss and allies always
            // keep their membership.
            java.util.Set<UUID> live = new LinkedHashSet<>();
            for (ShinobiNpcEntity.CustomEntity member : liveMembers(encounter))
                live.add(member.func_110124_au());
            // Forget only departed adds
            for (UUID gone : forget)
                if (gone != null && !live.contains(gone) && encounter.members.get(gone) == Role.ADD)
                    encounter.members.remove(gone);
        }
        // This snapshot of ids is taken after the forget step. Anyone it lists, including a member
        // that has gone, is never reported as newly joined.
        LinkedHashSet<UUID> before = new LinkedHashSet<>(encounter.members.keySet());
        summon(encounter, add, 1);
        List<ShinobiNpcEntity.CustomEntity> joined = new ArrayList<>();
        // Only members still live after the summon count as joined, so a newly registered member
        // that is not live is not returned or trimmed.
        for (ShinobiNpcEntity.CustomEntity member : liveMembers(encounter))
            if (!before.contains(member.func_110124_au())) joined.add(member);
        // Zero or a negative value keeps every joined member.
        if (exactly > 0) {
            // Keep at most N: unregister and remove the newest surplus
            while (joined.size() > exactly) {
                // The trim works from the end of the list, which is in liveMembers order. For
                // example, with exactly = 2 and 5 joined, the last 3 are dropped and the first 2
                // are returned.
                ShinobiNpcEntity.CustomEntity extra = joined.remove(joined.size() - 1);
                NpcFightRuntime.unregister(extra);
                // Each surplus member is unregistered before the entity call, the same order
                // dismiss uses.
                extra.func_70106_y();
            }
        }
        return joined;
    }

    /** Persisted add identity, or "" when {@code npc} is null. */
    public static String addKeyOf(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc == null ? "" : npc.getPersistentData().func_74779_i("iceeramen_fight_add");
    }

    /** The live boss leading {@code member}'s encounter, or {@code null}. */
    @Nullable
    public static ShinobiNpcEntity.CustomEntity bossOf(@Nullable ShinobiNpcEntity.CustomEntity member) {
        Encounter encounter = NpcFightRuntime.encounter(member);
        if (encounter == null || encounter.isFinished()) return null;
        ShinobiNpcEntity.CustomEntity boss = encounter.boss;
        // If the boss fails either entity check, the result is null even though the encounter
        // itself is unfinished.
        return boss == null || !boss.func_70089_S() || boss.field_70128_L ? null : boss;
    }

    /** True when {@code npc} is a live fight member with the ADD role. */
    public static boolean isAdd(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && NpcFightRuntime.isFightLive(npc) && NpcFightRuntime.role(npc) == Role.ADD;
    }

    /**
     * Remove a scripted add: pending AI actions, fight membership, its boss bar
     * and finally the entity. When {@code defeated}, the runtime's death handling
     * runs first.
     */
    public static void dismiss(@Nullable ShinobiNpcEntity.CustomEntity add, boolean defeated) {
        if (add == null) return;
        // Drop any pending actions of this add
        NpcActionDirector.cancel(add);
        // Death handling runs while the add is still registered; membership is dropped only
        // afterwards.
        if (defeated) NpcFightRuntime.onMemberDeath(add);
        NpcFightRuntime.unregister(add);
        NpcEncounterBossBars.close(add);
        add.func_70106_y();
    }

    /**
     * The player side of the fight {@code member} belongs to: its players plus
     * allies that are not downed. Empty when {@code member} is not in an
     * unfinished encounter.
     */
    public static List<LivingEntity> playerSide(@Nullable ShinobiNpcEntity.CustomEntity member) {
        Encounter encounter = NpcFightRuntime.encounter(member);
        if (encounter == null || encounter.isFinished()) return Collections.emptyList();
        List<LivingEntity> side = new ArrayList<>();
        // Players come first, then non-downed allies. Members with any other role are never
        // included.
        side.addAll(NpcFightSenses.fightPlayers(member));
        for (ShinobiNpcEntity.CustomEntity actor : liveMembers(encounter)) {
            if (encounter.members.get(actor.func_110124_au()) != Role.ALLY) continue;
            if (!NpcAllyController.isDowned(actor)) side.add(actor);
        }
        return side;
    }

    /** The encounter's participating players. */
    public static List<ServerPlayerEntity> players(@Nullable ShinobiNpcEntity.CustomEntity member) {
        return NpcFightSenses.fightPlayers(member);
    }

    /** The boss's current scripted phase id, or "" when none is active. */
    public static String phaseId(@Nullable ShinobiNpcEntity.CustomEntity boss) {
        Encounter encounter = bossEncounter(boss);
        if (encounter == null) return "";
        // Phase numbers are 1-based: number 1 maps to phases[0]. Zero, a negative number or a
        // number past the authored list gives "".
        int index = boss.getCombatPhaseNumber() - 1;
        return index >= 0 && index < encounter.spec.phases.size() ? encounter.spec.phases.get(index).id : "";
    }

    /** True when {@code boss} leads an authored encounter still in progress. */
    public static boolean leadsLiveFight(@Nullable ShinobiNpcEntity.CustomEntity boss) {
        return bossEncounter(boss) != null;
    }

    /**
     * Level for a declared add: the encounter's scaled level (or the boss's own
     * level without a live encounter) plus the offset, clamped to 1..100.
     */
    public static int addLevel(@Nullable ShinobiNpcEntity.CustomEntity boss, int offset) {
        Encounter encounter = bossEncounter(boss);
        // The encounter's scaled level takes precedence; the boss's own level is used only without
        // a live encounter. For example, base 98 with offset 5 gives 100, and base 1 with offset
        // -3 gives 1.
        int base = encounter != null ? encounter.scaling.level : (boss != null ? boss.getNpcLevel() : 1);
        return Math.max(1, Math.min(100, base + offset));
    }

    /**
     * The fight's outgoing-damage multiplier: encounter scaling times the
     * authored damage scale. Returns 1.0 when no live encounter leads {@code boss}.
     */
    public static double outgoingScale(@Nullable ShinobiNpcEntity.CustomEntity boss) {
        Encounter encounter = bossEncounter(boss);
        // Both factors multiply: a damageMultiplier of 1.5 and a damage scale of 0.8 give 1.2.
        return encounter == null ? 1.0D : encounter.scaling.damageMultiplier * encounter.spec.effectiveDamageScale();
    }

    /**
     * True when {@code player} takes part in the boss's live encounter and is
     * not knocked out.
     */
    public static boolean allows(@Nullable ShinobiNpcEntity.CustomEntity boss, @Nullable UUID player) {
        Encounter encounter = bossEncounter(boss);
        return encounter != null && player != null
                && encounter.allows(player) && !encounter.isKnockedOut(player);
    }

    /** True when {@code entity} is the boss or a boss/add member of its encounter. */
    public static boolean onBossSide(@Nullable ShinobiNpcEntity.CustomEntity boss, @Nullable Entity entity) {
        if (boss == null || entity == null) return false;
        if (entity == boss) return true;
        Encounter encounter = bossEncounter(boss);
        if (encounter == null || !(entity instanceof ShinobiNpcEntity.CustomEntity)) return false;
        Role role = encounter.members.get(entity.func_110124_au());
        // The role entry alone is not enough. The entity's own encounter must be this same
        // instance, and ALLY members are excluded.
        return NpcFightRuntime.encounter((ShinobiNpcEntity.CustomEntity) entity) == encounter
                && (role == Role.BOSS || role == Role.ADD);
    }

    @Nullable
    private static Encounter bossEncounter(@Nullable ShinobiNpcEntity.CustomEntity boss) {
        Encounter encounter = NpcFightRuntime.encounter(boss);
        // Only a BOSS-role member resolves. Adds and allies get null, so every boss query above
        // falls back to its empty or default answer.
        return encounter != null && !encounter.isFinished() && NpcFightRuntime.role(boss) == Role.BOSS
                ? encounter : null;
    }
}
