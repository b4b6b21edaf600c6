/*
 * Draws a squad panel in the bottom-right corner after the full in-game overlay, for either an
 * active Jonin trial squad or a permanent squad. The panel has three command buttons with the
 * current command highlighted, a team-count summary and three health rows. Data comes from the
 * synced story compound for the trial or from PermanentSquadHudClientState for a permanent squad.
 * When the trial is active it takes precedence, and permanent squad rows prefer live entity health
 * over the snapshot.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.hud.ScrollHud;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws the squad command selector and squad health rows for the Jonin trial or a permanent squad. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class JoninSquadCommandOverlay {
	private static final String[] COMMANDS = {"FOLLOW", "ATTACK", "RETREAT"};
	private static final String[] LABELS = {"Follow", "Attack", "Retreat"};
	private static final int HEALTH_BAR_HEIGHT = 7;
	private static final int HEALTH_ROW_GAP = 10;

	private JoninSquadCommandOverlay() {
	}

	@SubscribeEvent(priority = EventPriority.LOW) public static void render(RenderGameOverlayEvent.Post event) {
		// Only the ALL element type passes, so the panel is drawn once per frame rather than once
		// for each overlay element.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71474_y.field_74319_N) return;
		// Draws only when no screen is open or the open screen is chat.
		if (minecraft.field_71462_r != null && !(minecraft.field_71462_r instanceof ChatScreen))
			return;
		// Without a story snapshot an empty compound is used, so all trial keys are absent and the
		// trial counts as inactive.
		CompoundNBT jonin = IceeMenuClientState.hasSnapshot()
				? IceeMenuClientState.getStory().func_74775_l("jonin_trial") : new CompoundNBT();
		CompoundNBT squad = PermanentSquadHudClientState.getSnapshot();
		boolean temporaryTrial = jonin.func_74767_n("squad_active");
		// A permanent squad is shown only when no trial squad is active, which keeps the two
		// sources from mixing in one frame.
		boolean permanentSquad = !temporaryTrial && PermanentSquadHudClientState.isActive();
		if (!temporaryTrial && !permanentSquad) return;
		MatrixStack ms = event.getMatrixStack();
		int screenW = minecraft.func_228018_at_().func_198107_o();
		// The panel width is 28% of the scaled width, held to the range 176 to 202. For example, a
		// width of 640 gives 179, and 1000 gives 280, which is clamped to 202.
		int w = clamp((int) (screenW * 0.28F), 176, 202);
		int h = 88;
		int x = minecraft.func_228018_at_().func_198107_o() - w - 12;
		int y = minecraft.func_228018_at_().func_198087_p() - h - 54;
		// normalize always returns one entry of COMMANDS, so exactly one button is highlighted. A
		// missing or unknown command shows as FOLLOW.
		String current = normalize(temporaryTrial ? jonin.func_74779_i("squad_command") : squad.func_74779_i("command"));
		ScrollHud.card(ms, x, y, w, h, -13931352, 1.0F);
		int capW = Math.max(11, ScrollText.width(ScrollText.Face.BODY, "G") + 6);
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, "SQUAD COMMAND", x + 10, y + 9, w - 26 - capW, -14016232);
		ScrollKit.keycap(ms, x + w - 10 - capW, y + 8, "G");
		int commandGap = 6;
		// Three buttons share the inner width minus two gaps. With w=179 each is (179-32)/3=49,
		// and the minimum of 48 applies when w=176.
		int commandW = Math.max(48, (w - 20 - commandGap * 2) / COMMANDS.length);
		for (int i = 0; i < COMMANDS.length; i++) {
			int rowX = x + 10 + i * (commandW + commandGap);
			int rowY = y + 25;
			boolean active = COMMANDS[i].equals(current);
			ScrollHud.slip(ms, rowX, rowY, commandW, 15, active ? -12682422 : -4678806, 1.0F);
			if (active) ScrollDraw.frame(ms, rowX + 1, rowY + 1, commandW - 2, 13, 1, -12682422);
			String label = ScrollText.fit(ScrollText.Face.BODY, LABELS[i].toUpperCase(Locale.ROOT),
					commandW - 8);
			ScrollText.drawCentered(ms, ScrollText.Face.BODY, label, rowX + commandW / 2, rowY + 4,
					active ? -12682422 : -11912406);
		}
		// Counts are floored at 0. The summary turns to the success colour when alive reaches
		// required, which is the required-alive count for a trial and the roster count for a
		// permanent squad.
		int alive = Math.max(0, temporaryTrial ? jonin.func_74762_e("trainees_alive")
				: squad.func_74762_e("members_alive"));
		int required = Math.max(0, temporaryTrial ? jonin.func_74762_e("trainees_required_alive")
				: squad.func_74762_e("roster_count"));
		ScrollText.draw(ms, ScrollText.Face.BODY, "TEAM HEALTH", x + 10, y + 47, -11912406);
		// The trial summary assumes a team of three, matching the three health rows below.
		String summary = temporaryTrial ? (alive + "/3  Need " + required)
				: (alive + "/" + Math.max(0, squad.func_74762_e("roster_count")) + " Active");
		ScrollText.drawRight(ms, ScrollText.Face.BODY,
				ScrollText.fit(ScrollText.Face.BODY, summary.toUpperCase(Locale.ROOT),
						Math.max(76, w - 98)), x + w - 10, y + 47,
				alive >= required ? -12682422 : -4896740);
		ListNBT health = temporaryTrial ? jonin.func_150295_c("trainee_health", 10)
				: squad.func_150295_c("member_health", 10);
		// The name column takes the widest of the three labels, with a floor of 12 and a cap of
		// 44, so every bar starts at the same x.
		int nameW = 12;
		for (int slot = 1; slot <= 3; slot++)
			nameW = Math.max(nameW, ScrollText.width(ScrollText.Face.BODY,
					memberLabel(temporaryTrial, healthEntry(health, slot), slot)));
		nameW = Math.min(44, nameW);
		int barX = x + 10 + nameW + 5;
		// The bar runs from the name column to 46 pixels short of the right padding, which leaves
		// room for the right-aligned value text. Its width is never below 48.
		int barW = Math.max(48, x + w - 10 - 46 - barX);
		for (int slot = 1; slot <= 3; slot++) {
			CompoundNBT entry = healthEntry(health, slot);
			boolean traineeAlive = entry != null && entry.func_74767_n("alive");
			float currentHealth = entry == null ? 0F : entry.func_74760_g("health");
			float maxHealth = Math.max(1F, entry == null ? 1F : entry.func_74760_g("max_health"));
			// Permanent squad members read live health from the client world when the entity is loaded.
			if (!temporaryTrial && entry != null && minecraft.field_71441_e != null
					&& entry.func_74762_e("entity_id") >= 0) {
				Entity liveEntity = minecraft.field_71441_e.func_73045_a(entry.func_74762_e("entity_id"));
				if (liveEntity instanceof LivingEntity) {
					LivingEntity live = (LivingEntity) liveEntity;
					currentHealth = Math.max(0F, live.func_110143_aJ());
					maxHealth = Math.max(1F, live.func_110138_aP());
					traineeAlive = live.func_70089_S() && currentHealth > 0F;
				}
			}
			int barY = y + 58 + (slot - 1) * HEALTH_ROW_GAP;
			int color = healthColor(traineeAlive, currentHealth, maxHealth);
			String label = memberLabel(temporaryTrial, entry, slot);
			// Only permanent squad entries carrying tier_color get a custom label colour, forced
			// opaque by OR-ing in the alpha byte.
			int labelColor = !temporaryTrial && entry != null && entry.func_74764_b("tier_color")
					? 0xFF000000 | ScrollHud.ink(entry.func_74762_e("tier_color")) : -14016232;
			ScrollText.draw(ms, ScrollText.Face.BODY, ScrollText.fit(ScrollText.Face.BODY, label, nameW), x + 10,
					barY, traineeAlive ? labelColor : -4678806);
			ScrollHud.bar(ms, barX, barY, barW, HEALTH_BAR_HEIGHT, traineeAlive ? currentHealth / maxHealth : 0F, color);
			// Dead or missing rows show the entry's status text instead of numbers, or "Empty"
			// when the slot has no entry.
			String status = entry == null ? "Empty" : entry.func_74779_i("status");
			String value = traineeAlive
					? (Math.max(0, Math.round(currentHealth)) + "/" + Math.max(1, Math.round(maxHealth)))
					: status;
			ScrollText.drawRight(ms, ScrollText.Face.BODY,
					ScrollText.fit(ScrollText.Face.BODY, value, 42), x + w - 10, barY,
					traineeAlive ? ScrollHud.deep(color) : -9544894);
		}
	}

	private static String memberLabel(boolean temporaryTrial, CompoundNBT entry, int slot) {
		if (temporaryTrial) return "T" + slot;
		return entry != null && !entry.func_74779_i("label").isEmpty() ? entry.func_74779_i("label") : "S" + slot;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static String normalize(String command) {
		for (String candidate : COMMANDS)
			if (candidate.equals(command)) return candidate;
		return COMMANDS[0];
	}

	/**
	 * Entries are matched by their "slot" field, not by list position, and the first match wins.
	 * It returns null when the list is null or has no match.
	 */
	private static CompoundNBT healthEntry(ListNBT health, int slot) {
		if (health == null) return null;
		for (int i = 0; i < health.size(); i++) {
			CompoundNBT entry = health.func_150305_b(i);
			if (entry.func_74762_e("slot") == slot) return entry;
		}
		return null;
	}

	/**
	 * Dead members use the grey colour. Otherwise a ratio of 0.30 or less is the low colour, up to
	 * 0.60 is the middle colour and anything above is the healthy colour; for example 10/20 = 0.5
	 * picks the middle colour.
	 */
	private static int healthColor(boolean alive, float health, float maxHealth) {
		if (!alive) return -4678806;
		float ratio = maxHealth <= 0F ? 0F : health / maxHealth;
		return ratio <= 0.30F ? -5755356 : (ratio <= 0.60F ? -2840518 : -12682422);
	}
}
