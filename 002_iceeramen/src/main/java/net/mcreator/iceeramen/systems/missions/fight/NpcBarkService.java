/*
 * Sends one line of a named bark, spoken by the encounter boss, to the players that
 * NpcEncounterBossBars.viewers returns. The line is prefixed with the encounter name in the spec
 * colour, or gold if that lookup fails. The spec maps each key to a count of numbered lines. The
 * encounter stores the last bark time and the last line per key, which throttle unscripted barks
 * and avoid repeats.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.List;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleText;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * Boss barks, sent as chat lines to the players near the speaker.
 */
public final class NpcBarkService {
	/** Minimum gap between unscripted barks. */
	public static final int MIN_GAP_TICKS = 80; // 4 seconds

	private NpcBarkService() {
	}

	/** @param scripted direct authored call (ignores the minimum gap). */
	public static boolean bark(NpcFightRuntime.Encounter encounter, String key, boolean scripted) {
		if (encounter == null || key == null)
			return false;
		Integer lines = encounter.spec.barks.get(key);
		ShinobiNpcEntity.CustomEntity speaker = encounter.boss;
		if (lines == null || lines <= 0 || speaker == null)
			return false;
		long now = encounter.world.func_82737_E();
		// Unscripted barks within 80 ticks of the last bark of any key are dropped, while scripted
		// ones always pass and still restart the gap.
		if (!scripted && now - encounter.lastBarkTick < MIN_GAP_TICKS)
			return false;

		int count = lines;
		Integer last = encounter.lastBarkLine.get(key);
		// Lines are numbered from 1 to count, and a repeat moves to the next number with
		// wrap-around, so with count 3 and last 3 a pick of 3 becomes 1.
		int pick = 1 + speaker.func_70681_au().nextInt(count);
		if (count > 1 && last != null && pick == last)
			pick = (pick % count) + 1; // guaranteed variation, never the same line twice running
		// The pick and time are saved before the viewer check, so a bark nobody hears still counts
		// for the gap and the repeat rule.
		encounter.lastBarkLine.put(key, pick);
		encounter.lastBarkTick = now;

		List<ServerPlayerEntity> viewers = NpcEncounterBossBars.viewers(speaker);
		if (viewers.isEmpty())
			return false;
		TextFormatting color = TextFormatting.func_96300_b(encounter.spec.color);
		IFormattableTextComponent line = new StringTextComponent(encounter.displayName() + ": ")
				.func_240699_a_(color != null ? color : TextFormatting.GOLD)
				.func_230529_a_(ChronicleText.component(encounter.spec.barkKey(key, pick))
						.func_240699_a_(TextFormatting.WHITE));
		for (ServerPlayerEntity viewer : viewers)
			viewer.func_146105_b(line, false);
		return true;
	}
}
