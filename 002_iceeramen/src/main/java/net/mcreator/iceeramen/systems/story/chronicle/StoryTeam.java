package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * The team an owner plays a mission with: nearby players in the same world
 * who share the owner's party.
 */
public final class StoryTeam {

    /** How far a teammate can be and still be on the mission. */
    private static final double RADIUS = 64.0;
    /** How many teammates are counted at most. */
    private static final int MAX = 3;

    private StoryTeam() {
    }

    /**
     * The owner's team right now, nearest first, as a set of UUIDs.
     */
    public static Set<UUID> squad(ServerPlayerEntity owner) {
        // LinkedHashSet keeps the nearest-first order of members().
        Set<UUID> squad = new LinkedHashSet<>();
        for (ServerPlayerEntity mate : members(owner)) {
            squad.add(mate.func_110124_au());
        }
        return squad;
    }

    /** The owner's teammates, nearest first. */
    public static List<ServerPlayerEntity> members(ServerPlayerEntity owner) {
        List<ServerPlayerEntity> team = new ArrayList<>();
        // With a null owner or no server, the team is empty rather than an error.
        if (owner == null || owner.func_184102_h() == null) {
            return team;
        }
        double radiusSq = RADIUS * RADIUS;
        for (ServerPlayerEntity other : owner.func_184102_h().func_184103_al().func_181057_v()) {
            // The owner, players in another world and spectators are never teammates. Worlds are
            // compared by reference.
            if (other == owner || other.field_70170_p != owner.field_70170_p || other.func_175149_v()) {
                continue;
            }
            // Distances are compared squared to skip a square root: 64 blocks becomes 4096.
            if (other.func_70068_e(owner) > radiusSq) {
                continue;
            }
            // No party, no team: strangers who walk past a story stay out.
            if (!ShinobiPartyManager.areInSameParty(owner, other)) {
                continue;
            }
            team.add(other);
        }
        // Sorting happens before trimming, so the cap keeps the 3 nearest teammates.
        team.sort(Comparator.comparingDouble(p -> p.func_70068_e(owner)));
        // The trimmed list is copied so callers never hold a view onto the larger list.
        return team.size() > MAX ? new ArrayList<>(team.subList(0, MAX)) : team;
    }
}
