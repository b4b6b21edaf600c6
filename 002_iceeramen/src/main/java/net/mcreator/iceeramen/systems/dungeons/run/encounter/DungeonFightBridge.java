package net.mcreator.iceeramen.systems.dungeons.run.encounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonRunService;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSpec;
import net.mcreator.iceeramen.systems.missions.fight.NpcStoryActorFactory;
import net.mcreator.iceeramen.systems.missions.fight.StoryScalingPolicy;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/**
 * Dungeon hooks into the NPC-fight layer: dungeon bosses run on
 * {@link NpcFightRuntime} fight scripts, with a dungeon-specific
 * {@link NpcFightRuntime.Manager} choosing successor targets:
 * <ul>
 *   <li>scaling: {@code StoryScalingPolicy.fixed} from the run's {@link DungeonScalingMath}
 *       snapshot;</li>
 *   <li>arena: {@code Options.anchor} is the given anchor block;</li>
 *   <li>adds: every hostile NPC the fight raises is adopted into the run;</li>
 *   <li>successor targeting: the nearest living player of the same dungeon instance
 *       in the boss's world.</li>
 * </ul>
 */
public final class DungeonFightBridge {
    /** Variant tag for dungeon fights. */
    public static final String DUNGEON_VARIANT = "dungeon";

    /** Live dungeon-fight encounters per instance id, for add adoption. */
    private static final Map<String, List<NpcFightRuntime.Encounter>> FIGHTS = new HashMap<>();
    /**
     * This is a reusable buffer for adoptAdds. It is cleared before each fight and after the sweep
     * so no NPC references outlive a call.
     */
    private static final List<ShinobiNpcEntity.CustomEntity> SCRATCH = new ArrayList<>();
    /** The shared dungeon fight manager. */
    private static final NpcFightRuntime.Manager MANAGER = DungeonFightBridge::successor;

    private DungeonFightBridge() {
    }

    // ------------------------------------------------------------------ spawn
    /**
     * Spawn a scripted dungeon boss and put it under runtime control.
     *
     * @param character a {@link NpcFightScriptRegistry} key
     * @param variant   optional script variant
     * @param anchor    the arena anchor; when given, the party member nearest to it
     *                  owns the fight
     * @return the spawned boss, or null when the script/party is unusable
     */
    @Nullable
    public static ShinobiNpcEntity.CustomEntity spawnBoss(DungeonRunService.EncounterContext context, String character, @Nullable String variant, @Nullable BlockPos anchor, DungeonScalingMath.Snapshot scaling) {
        NpcFightSpec spec = NpcFightScriptRegistry.resolve(character, variant);
        if (spec == null) {
            IceeramenMod.LOGGER.warn("Dungeon {}: unknown fight script {}{}", context.instance.id, character, variant == null ? "" : "." + variant);
            return null;
        }
        // With an empty party, nothing is spawned.
        List<ServerPlayerEntity> members = context.members();
        if (members.isEmpty()) {
            return null;
        }
        ServerPlayerEntity owner = members.get(0);
        if (anchor != null) {
            double best = Double.MAX_VALUE;
            for (ServerPlayerEntity member : members) {
                double distance = member.func_70092_e(anchor.func_177958_n() + 0.5, anchor.func_177956_o(), anchor.func_177952_p() + 0.5);
                // Strict < keeps the earlier member when distances are equal.
                if (distance < best) {
                    best = distance;
                    owner = member;
                }
            }
        }
        // Insertion order follows the party order, and duplicate UUIDs collapse.
        Set<UUID> allowlist = new LinkedHashSet<>();
        for (ServerPlayerEntity member : members) {
            allowlist.add(member.func_110124_au());
        }
        DungeonScalingMath.Role role = DungeonScalingMath.Role.BOSS;
        StoryScalingPolicy.Team team = new StoryScalingPolicy.Team(scaling.partySize, 0);
        StoryScalingPolicy.Result base = StoryScalingPolicy.scale(scaling.partyPower, spec.challenge(), team, StoryScalingPolicy.Mode.SHINOBI);
        NpcFightRuntime.Options options = new NpcFightRuntime.Options();
        options.forcedPower = scaling.partyPower;
        options.allowlist = allowlist;
        options.anchor = anchor;
        options.scaling = StoryScalingPolicy.fixed(base, scaling.level, scaling.eliteTier(role), scaling.health(role), scaling.damage(role));
        NpcStoryActorFactory.Result result;
        // The fight spawns inside the context's isolation scope. Try-with-resources closes the
        // scope even if the spawn throws.
        try (DungeonIsolation.Scope ignored = context.emit()) {
            result = NpcFightRuntime.spawn(owner, spec, options);
        }
        ShinobiNpcEntity.CustomEntity boss = result.npc;
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounterOf(boss);
        // Both the NPC and its runtime encounter must exist. Otherwise nothing is adopted or
        // registered.
        if (boss == null || encounter == null) {
            IceeramenMod.LOGGER.warn("Dungeon {}: fight {} did not spawn: {}", context.instance.id, character, result.message);
            return null;
        }
        // The manager is set before the add sweep so successor choice is dungeon-specific from the
        // start.
        encounter.manager = MANAGER;
        context.adopt(boss);
        // Registering under the instance id lets later adoptAdds calls find this fight.
        FIGHTS.computeIfAbsent(context.instance.id, key -> new ArrayList<>()).add(encounter);
        // Sweep for adds the spawn call already raised.
        adoptAdds(context, scaling);
        IceeramenMod.LOGGER.info("Dungeon {}: {} for {} ({}): {}", context.instance.id, character, members.size(), scaling, result.message);
        return boss;
    }

    /**
     * Adopt any hostile NPCs of the instance's fights that the context does not count
     * yet. Adds other than the boss are health-scaled at the WAVE role. Finished fights
     * without hostile members are dropped.
     */
    public static void adoptAdds(DungeonRunService.EncounterContext context, DungeonScalingMath.Snapshot scaling) {
        List<NpcFightRuntime.Encounter> fights = FIGHTS.get(context.instance.id);
        if (fights == null) {
            return;
        }
        Iterator<NpcFightRuntime.Encounter> it = fights.iterator();
        while (it.hasNext()) {
            NpcFightRuntime.Encounter encounter = it.next();
            SCRATCH.clear();
            NpcFightRuntime.hostileMembers(encounter, SCRATCH);
            // Finished fights stay listed while hostile members remain, so their leftover adds are
            // still adopted.
            if (encounter.isFinished() && SCRATCH.isEmpty()) {
                it.remove();
                continue;
            }
            for (ShinobiNpcEntity.CustomEntity npc : SCRATCH) {
                // Skipping counted NPCs means each one is health-scaled only once across repeated
                // sweeps.
                if (context.isCounted(npc)) {
                    continue;
                }
                // The boss keeps its fight-script scaling. Adds get WAVE health with damage reset
                // to 1.0.
                if (npc != encounter.boss()) {
                    DungeonEnemies.applyHealth(npc, scaling.health(DungeonScalingMath.Role.WAVE));
                }
                context.adopt(npc);
            }
        }
        SCRATCH.clear();
        // The empty list is removed so FIGHTS holds no entries for instances without fights.
        if (fights.isEmpty()) {
            FIGHTS.remove(context.instance.id);
        }
    }

    /** Drop the fights of instances that are no longer active. */
    public static void prune() {
        // Removal depends only on whether the instance is active, not on fight state.
        FIGHTS.keySet().removeIf(id -> !DungeonRunService.isActiveInstance(id));
    }

    // ------------------------------------------------------------------ manager policy
    /**
     * Successor targeting: the nearest living player of the boss's dungeon instance,
     * other than the current owner and in the boss's world. Null when there is none.
     */
    @Nullable
    private static UUID successor(NpcFightRuntime.Encounter encounter) {
        ShinobiNpcEntity.CustomEntity boss = encounter.boss();
        String instanceId = boss == null ? null : DungeonIsolation.instanceOf(boss);
        MinecraftServer server = boss == null ? null : boss.func_184102_h();
        // Without a boss, an instance tag or a server, there is no successor.
        if (instanceId == null || server == null) {
            return null;
        }
        ServerPlayerEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayerEntity candidate : DungeonRunService.instancePlayers(server, instanceId)) {
            // The owner is compared by UUID, and only players in the boss's own world are
            // eligible.
            if (candidate.func_110124_au().equals(encounter.owner) || !candidate.func_70089_S() || candidate.field_70170_p != boss.field_70170_p) {
                continue;
            }
            double distance = candidate.func_70068_e(boss);
            if (distance < bestDist) {
                bestDist = distance;
                best = candidate;
            }
        }
        return best == null ? null : best.func_110124_au();
    }
}
