package net.mcreator.iceeramen.systems.missions.fight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleText;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * Queries the NPC combat senses put to the fight runtime: which side an NPC is on, and whom it
 * may target. Each query only walks the one encounter the NPC belongs to.
 */
public final class NpcFightSenses {

    private NpcFightSenses() {
    }

    // ------------------------------------------------------------------
    // Allies
    // ------------------------------------------------------------------

    public static boolean isAlly(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && NpcFightRuntime.isFightLive(npc)
                && NpcFightRuntime.role(npc) == NpcFightRuntime.Role.ALLY;
    }

    public static boolean isBoss(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && NpcFightRuntime.isFightLive(npc)
                && NpcFightRuntime.role(npc) == NpcFightRuntime.Role.BOSS;
    }

    // ------------------------------------------------------------------
    // The enemy side, seen from a player-side member
    // ------------------------------------------------------------------

    /** Boss and every live add of the member's encounter. Never allies. */
    public static List<ShinobiNpcEntity.CustomEntity> enemiesOfPlayerSide(@Nullable ShinobiNpcEntity.CustomEntity member) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(member);
        // A finished encounter has no enemies; fightPlayers makes no such check.
        if (encounter == null || encounter.isFinished())
            return Collections.emptyList();
        List<ShinobiNpcEntity.CustomEntity> enemies = new ArrayList<>();
        for (ShinobiNpcEntity.CustomEntity other : NpcFightRuntime.liveMembers(encounter)) {
            // The role comes from this encounter's member table, keyed by UUID.
            NpcFightRuntime.Role role = encounter.members.get(other.func_110124_au());
            if (role == NpcFightRuntime.Role.BOSS || role == NpcFightRuntime.Role.ADD)
                enemies.add(other);
        }
        return enemies;
    }

    // ------------------------------------------------------------------
    // The player side, seen from an enemy-side member
    // ------------------------------------------------------------------

    /** Online, living players of this fight in its world who are not knocked out. */
    public static List<ServerPlayerEntity> fightPlayers(@Nullable ShinobiNpcEntity.CustomEntity member) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(member);
        if (encounter == null)
            return Collections.emptyList();
        List<ServerPlayerEntity> result = new ArrayList<>();
        List<UUID> ids = new ArrayList<>();
        // The owner is checked first, then everyone on the allowlist.
        ids.add(encounter.owner);
        ids.addAll(encounter.allowlist);
        for (UUID id : ids) {
            ServerPlayerEntity player = encounter.world.func_73046_m().func_184103_al().func_177451_a(id);
            // A player counts only when online, alive, in the encounter's world and not knocked
            // out.
            if (player != null && player.func_70089_S() && player.field_70170_p == encounter.world
                    && !encounter.isKnockedOut(id))
                result.add(player);
        }
        return result;
    }

    public static boolean isFightPlayer(@Nullable ShinobiNpcEntity.CustomEntity member, @Nullable ServerPlayerEntity player) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(member);
        return encounter != null && player != null && encounter.allows(player.func_110124_au());
    }

    // ------------------------------------------------------------------
    // Bark hooks the fight calls; the shipped spec supplies the text
    // ------------------------------------------------------------------

    /**
     * Fire an ally's callout by sending one of the spec's bark lines for {@code key}, rotated so
     * the same line does not repeat. Returns false when the ally has no fight or no such lines.
     */
    public static boolean allyCallout(@Nullable ShinobiNpcEntity.CustomEntity ally, String key) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(ally);
        if (encounter == null || key == null)
            return false;
        Map<String, Integer> barks = encounter.spec.barks;
        Integer count = barks.get(key);
        // A missing, zero or negative line count means the ally has nothing to say for this key.
        if (count == null || count <= 0)
            return false;
        Integer last = encounter.lastBarkLine.get(key);
        // Picks a line in 1..count, e.g. 1..3 for a count of 3.
        int line = 1 + ally.func_70681_au().nextInt(count);
        // Rotate: never repeat the line just heard, when there is another to speak.
        if (count > 1 && last != null && line == last)
            line = line % count + 1;
        encounter.lastBarkLine.put(key, line);
        // The name comes from the custom name, then the template's display name, then "Ally".
        String name = ally.func_145818_k_() && ally.func_200201_e() != null ? ally.func_200201_e().getString()
                : (ally.getTemplate() != null ? ally.getTemplate().getDisplayName() : "Ally");
        IFormattableTextComponent message = new StringTextComponent(name + ": ")
                .func_240699_a_(TextFormatting.AQUA)
                .func_230529_a_(ChronicleText.component(encounter.spec.barkKey(key, line)).func_240699_a_(TextFormatting.WHITE));
        // Sent to the same players that see the encounter's boss bar.
        for (ServerPlayerEntity player : NpcEncounterBossBars.viewers(ally))
            player.func_146105_b(message, false);
        return true;
    }
}
