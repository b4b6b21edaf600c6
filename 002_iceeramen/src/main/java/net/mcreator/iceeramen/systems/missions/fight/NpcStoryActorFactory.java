package net.mcreator.iceeramen.systems.missions.fight;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.missions.StoryWalkMap;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Materializes a {@link ShinobiNpcTemplate} as a story-fight actor near a player: the actor is
 * configured at the requested level, attached to {@link NpcPhaseDirector}, made private to the
 * owner plus an optional allowlist, given a boss bar when the template is a boss, registered
 * with the fight runtime, placed, and set to target the owner.
 */
public final class NpcStoryActorFactory {
    public static final String ENCOUNTER_TYPE = "story_fight";

    private NpcStoryActorFactory() {}

    /**
     * npc is null exactly on failure; failure replaces a null message with a default.
     */
    public static final class Result {
        @Nullable public final ShinobiNpcEntity.CustomEntity npc;
        public final String message;

        private Result(@Nullable ShinobiNpcEntity.CustomEntity npc, String message) {
            this.npc = npc;
            this.message = message;
        }
    }

    static Result failure(String message) {
        return new Result(null, message == null ? "Spawn failed." : message);
    }

    static Result success(ShinobiNpcEntity.CustomEntity npc, String message) {
        return new Result(npc, message);
    }

    /** Spawns a private story actor in front of the player and makes it engage the player. */
    public static Result spawnNear(ServerPlayerEntity player, String templateId, int requestedLevel,
            @Nullable Collection<UUID> privateAudience) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return failure("A story actor needs an online owner.");
        }
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(templateId);
        if (template == null) return failure("Unknown template " + templateId + ".");
        // Site-reserved templates have a dedicated story clone that must be used instead.
        String reservedClone = ShinobiNpcTemplateRegistry.storyCloneIdFor(templateId);
        if (reservedClone != null) {
            return failure(templateId + " is site-reserved; use " + reservedClone + ".");
        }

        ServerWorld world = (ServerWorld) player.field_70170_p;
        ShinobiNpcEntity.CustomEntity npc;
        try {
            // Creation errors become a failure result carrying the exception's message.
            npc = ShinobiNpcEntity.createForTemplate(world, template.getId());
        } catch (RuntimeException invalid) {
            return failure(invalid.getMessage());
        }
        // Configured first because the ownership checks read its template and encounter type. The
        // check below is stricter than canAttach: a reward-suppressing actor is refused even when
        // it is story EMS.
        npc.configure(template, requestedLevel, player, ENCOUNTER_TYPE);
        // Actors owned by another combat runtime cannot become story actors.
        if (EnhancedClanBossSystem.suppressesGenericNpcRewards(npc) || !NpcPhaseDirector.attach(npc)) {
            return failure(templateId + " is owned by another combat runtime and cannot be a story actor.");
        }
        NpcEncounterPrivacy.makePrivate(npc, player.func_110124_au(),
                privateAudience == null ? Collections.<UUID>emptySet() : privateAudience);
        if (template.isBoss()) NpcEncounterBossBars.enable(npc, null);
        NpcFightRuntime.registerDirectorOnly(npc);

        // Placement runs before the actor joins the world, so a failure here leaves it unspawned.
        if (!placeNear(world, player, npc, null)) {
            return failure("No safe spot in front of you for " + template.getDisplayName() + ".");
        }
        npc.func_70624_b(player);
        // Joining the world is the last step; every earlier failure returns before it.
        if (!world.func_217376_c(npc)) return failure("The world refused the story actor.");
        return success(npc, "Spawned " + template.getDisplayName() + " Lv. " + npc.getNpcLevel()
                + " (story fight, private to you).");
    }

    /**
     * Places the actor near {@code anchor} (within 10 blocks, at least 4 away from the player)
     * and, failing that, on a spot 6-12 blocks ahead of the player that the actor can walk to.
     */
    static boolean placeNear(ServerWorld world, ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc,
            @Nullable BlockPos anchor) {
        // Defaults to the strict path, where anchor candidates must also pass the reach check.
        return placeNear(world, player, npc, anchor, false);
    }

    static boolean placeNear(ServerWorld world, ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc,
            @Nullable BlockPos anchor, boolean allowVisibleStory) {
        StoryActorPlacement.Search search = new StoryActorPlacement.Search()
                .radius(0, 10);
        search.avoid = player.func_213303_ch();
        search.avoidRadius = 4.0;
        // Anchor candidates here need no reach check; if none fits, the reach-checked search below
        // still runs.
        if (anchor != null && allowVisibleStory) {
            // The anchor counts as indoors when it has no sky above it; no reach check applies here.
            search.indoors = !world.func_226660_f_(anchor.func_177984_a());
            if (StoryActorPlacement.find(world, anchor, search, npc.func_70681_au(),
                    candidate -> ShinobiNpcSpawnSafety.placeForMissionSpawn(world, npc, candidate)
                            && world.func_226669_j_(npc)) != null) {
                return true;
            }
        }
        // A reach map is built only on the anchored, non-visible path; requireReach follows
        // whether one exists.
        if (anchor != null && !allowVisibleStory) search.reachFrom(world, player, anchor);
        StoryWalkMap reach = search.reach;
        boolean requireReach = reach != null;
        if (anchor != null && StoryActorPlacement.find(world, anchor, search, npc.func_70681_au(),
                candidate -> ShinobiNpcSpawnSafety.placeForMissionSpawn(world, npc, candidate)
                        && world.func_226669_j_(npc)
                        && (!requireReach || StoryActorPlacement.mobCanReach(npc, player, 2.5)))
                != null) {
            return true;
        }
        // Without an anchor, or after the anchored search fails, a walk map around the player
        // serves the fallback.
        if (reach == null) reach = StoryWalkMap.build(world, player.func_233580_cy_(), 16, 40_000);
        // Fallback: try spots ahead of the player at the player's level, widening sideways,
        // that are reachable on foot.
        Vector3d look = player.func_70040_Z();
        // Horizontal look direction, normalized; looking nearly straight up or down falls back to
        // +Z.
        double length = Math.sqrt(look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c);
        double lookX = length < 0.01 ? 0.0 : look.field_72450_a / length;
        double lookZ = length < 0.01 ? 1.0 : look.field_72449_c / length;
        // Center first, then alternating sides; 4 distances times 5 offsets give 20 candidates,
        // nearest first.
        int[] lateral = {0, 2, -2, 4, -4};
        for (int ahead = 6; ahead <= 12; ahead += 2) {
            for (int side : lateral) {
                // The side offset runs perpendicular to the look: looking along +Z, side 2 lands
                // at x - 2 and ahead 6 at z + 6.
                int x = MathHelper.func_76128_c(player.func_226277_ct_() + lookX * ahead - lookZ * side);
                int z = MathHelper.func_76128_c(player.func_226281_cx_() + lookZ * ahead + lookX * side);
                BlockPos candidate = new BlockPos(x, MathHelper.func_76128_c(player.func_226278_cu_()), z);
                // Reach is tested at the actor's own position after the placement call, not at the
                // candidate.
                if (ShinobiNpcSpawnSafety.placeForMissionSpawn(world, npc, candidate)
                        && world.func_226669_j_(npc)
                        && (reach == null || reach.reaches(npc.func_233580_cy_()))
                        && StoryActorPlacement.mobCanReach(npc, player, 2.5)) {
                    return true;
                }
            }
        }
        return false;
    }
}
