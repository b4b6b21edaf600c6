package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * Shared handling for a player acting on a mission NPC that belongs to
 * someone else.
 */
public final class StoryOwnerActions {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private StoryOwnerActions() {
    }

    /**
     * Tells a player why nothing happened when they act on somebody else's
     * mission NPC. Does nothing when the NPC has no owner or the clicker owns it.
     */
    static void notOwner(ServerPlayerEntity clicker, ShinobiNpcEntity.CustomEntity npc) {
        UUID owner = NpcEncounterPrivacy.owner(npc);
        // Ownerless NPCs and the owner's own clicks get no message, so the normal action can
        // proceed elsewhere.
        if (owner == null || owner.equals(clicker.func_110124_au())) {
            return;
        }
        if (clicker.func_184102_h() == null) {
            return;
        }
        // An offline owner cannot be named, so the message falls back to a generic phrase.
        ServerPlayerEntity player = clicker.func_184102_h().func_184103_al().func_177451_a(owner);
        String who = player == null ? "the mission's owner" : player.func_146103_bH().getName();
        // Passing true shows the text on the action bar rather than in chat, which keeps repeated
        // clicks from spamming the log.
        clicker.func_146105_b(new StringTextComponent(
                "Only " + who + " can do this: it's their story.")
                        .func_240699_a_(TextFormatting.GRAY), true);
    }
}
