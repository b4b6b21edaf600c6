/*
 * Draws a custom health bar on the HUD for the entity the player rides, or for the player's own
 * tailed-beast form, and hides the vanilla mount hearts when the ridden entity qualifies. On each
 * overlay pass, render picks a Subject from the vehicle or from the client beast-form session.
 * draw then paints the panel, frame, track, trail strip, fill, ticks and text. A light trail strip
 * lags behind the fill after damage. Its state lives in static fields tied to the subject's key,
 * so switching subjects, or having none, resets it.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastCompanionEntity;
import net.mcreator.iceeramen.systems.jutsu.AnimalKind;
import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.mcreator.iceeramen.systems.jutsu.DragonSageEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonRules;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaEntity;
import net.mcreator.iceeramen.systems.jutsu.GamakichiEntity;
import net.mcreator.iceeramen.systems.jutsu.MandaEntity;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.Util;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Health bar for ridden summons and tailed beasts, drawn in place of the vanilla mount hearts. */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class MountHealthHud {
	/**
	 * Bar width in pixels including the 1-pixel frame, which leaves WIDTH - 2 = 180 pixels for the
	 * fill track.
	 */
	static final int WIDTH = 182;
	static final int BAR_HEIGHT = 10;
	/**
	 * Distance of the bar's top edge above the bottom of the scaled window.
	 */
	static final int BAR_TOP = 100;
	/**
	 * Health fraction at or below which the fill switches to the pulsing danger colour; 30 of 100
	 * health gives ratio 0.30, which pulses.
	 */
	static final float LOW = 0.30F;
	static final long TRAIL_HOLD_MS = 450L;
	/**
	 * Share of the maximum that the trail drains per second; at a maximum of 200 that is 90 health
	 * per second.
	 */
	static final float TRAIL_DRAIN_PER_SECOND = 0.45F;
	static final long FLASH_MS = 220L;
	private static final int PANEL = 0x70000000, FRAME = 0xE0141010, TRACK = 0xD0301C1A,
			TRAIL = 0xFFF1E3C6, BEAST = 0xFFE5772C, SUMMON = 0xFF4CB85A, DANGER = 0xFFD63A2B, TICK = 0x38000000;

	/**
	 * Key of the subject the trail state belongs to; MIN_VALUE means no subject, so the next draw
	 * with any other key reinitialises trail, last, hitAt and lastFrame.
	 */
	private static int trailKey = Integer.MIN_VALUE;
	/**
	 * Health value the trail strip currently reaches, at least the current health.
	 */
	private static float trail;
	/**
	 * Health drawn on the previous frame, compared against the new health to detect a drop.
	 */
	private static float last;
	/**
	 * Time in ms of the last detected drop; 0 after a reset, which keeps the frame flash off.
	 */
	private static long hitAt;
	/**
	 * Time of the previous draw, used for the frame delta that the drain is scaled by.
	 */
	private static long lastFrame;

	private MountHealthHud() {}

	// Hides the vanilla mount hearts while this bar is shown.
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void hideMountHearts(RenderGameOverlayEvent.Pre event) {
		if (event.getType() != RenderGameOverlayEvent.ElementType.HEALTHMOUNT)
			return;
		Minecraft mc = Minecraft.func_71410_x();
		// Uses the same vehicle test as the bar, so vanilla hearts still show on mounts that get
		// no custom bar.
		if (mc.field_71439_g != null && shown(mc.field_71439_g.func_184187_bx()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void render(RenderGameOverlayEvent.Post event) {
		// Draws once per frame, after the whole overlay, so the bar sits on top.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL)
			return;
		Minecraft mc = Minecraft.func_71410_x();
		// Without a player or world, with the GUI hidden, or when the player check fails, the key
		// is cleared so the next bar starts fresh instead of draining from stale values.
		if (mc.field_71439_g == null || mc.field_71441_e == null || mc.field_71474_y.field_74319_N
				|| !mc.field_71439_g.func_70089_S()) {
			trailKey = Integer.MIN_VALUE;
			return;
		}
		Subject subject = subject(mc);
		if (subject == null) {
			trailKey = Integer.MIN_VALUE;
			return;
		}
		// The bar is centred horizontally; the Util millisecond clock drives both the trail timing
		// and the danger pulse.
		draw(event.getMatrixStack(), mc.field_71466_p, subject, mc.func_228018_at_().func_198107_o() / 2,
				mc.func_228018_at_().func_198087_p() - BAR_TOP, Util.func_211177_b());
	}

	/**
	 * A qualifying ridden vehicle takes precedence over the beast form, and its entity id keys the
	 * trail state.
	 */
	private static Subject subject(Minecraft mc) {
		Entity vehicle = mc.field_71439_g.func_184187_bx();
		if (shown(vehicle)) {
			LivingEntity mount = (LivingEntity) vehicle;
			boolean beast = mount instanceof TailedBeastCompanionEntity;
			return new Subject(mount.func_145782_y(), name(mount), mount.func_110143_aJ(), mount.func_110138_aP(),
					beast, mount instanceof ExplosionC2DragonEntity ? c2Hint((ExplosionC2DragonEntity) mount) : null);
		}
		// The beast-form fallback needs an action other than 4, a form stage of 4 and a positive
		// maximum; the negated <= test also rejects a NaN maximum.
		TailedBeastFormClientState.State beast = TailedBeastFormClientState.session(mc.field_71439_g);
		if (beast != null && beast.action != 4 && beast.form.stage == 4 && !(beast.beastMaximum <= 0.0F))
			// Key -1 marks the player's own beast form rather than a ridden entity.
			return new Subject(-1, beastName(beast.beastId), beast.beastHealth, beast.beastMaximum, true,
					beast.detached ? "Right-click to ride" : null);
		return null;
	}

	/**
	 * Only living entities of the listed summon and beast types that pass the alive check qualify;
	 * both the heart hiding and the bar use this test.
	 */
	static boolean shown(Entity vehicle) {
		return vehicle instanceof LivingEntity && vehicle.func_70089_S()
				&& (vehicle instanceof TailedBeastCompanionEntity || vehicle instanceof AnimalSummonEntity
						|| vehicle instanceof GamakichiEntity || vehicle instanceof GamabuntaEntity
						|| vehicle instanceof MandaEntity || vehicle instanceof DragonSageEntity
						|| vehicle instanceof WoodGolemEntity || vehicle instanceof ExplosionC2DragonEntity);
	}

	/**
	 * For example, 8 missiles, -1 mines and 12 seconds gives "Missiles 6  Mines 0  12s".
	 */
	static String c2Hint(int missiles, int mines, int seconds) {
		// Counts are clamped to the payload sizes and never shown below zero.
		return String.format(Locale.ROOT, "Missiles %d  Mines %d  %ds",
				Math.max(0, Math.min(missiles, 6)),
				Math.max(0, Math.min(mines, 4)),
				Math.max(0, seconds));
	}

	/**
	 * The dragon's age is cast to long before the rules helper turns it into remaining seconds.
	 */
	private static String c2Hint(ExplosionC2DragonEntity dragon) {
		return c2Hint(dragon.missilesLeft(), dragon.minesLeft(),
				ExplosionC2DragonRules.secondsLeft((long) dragon.age(0.0F)));
	}

	/**
	 * Beasts use their raid profile name, the C2 dragon a fixed label and animal summons their
	 * kind. Any other mount shows its display name with a trailing " Summon" dropped.
	 */
	private static String name(LivingEntity mount) {
		if (mount instanceof TailedBeastCompanionEntity)
			return ((TailedBeastCompanionEntity) mount).raidProfile().displayName();
		if (mount instanceof ExplosionC2DragonEntity)
			return "C2 Dragon";
		if (mount instanceof AnimalSummonEntity)
			return animalName(((AnimalSummonEntity) mount).kind());
		return trimSummon(mount.func_145748_c_().getString());
	}

	static String animalName(AnimalKind kind) {
		if (kind == null)
			return "Summon";
		// Strips a leading "rinnegan_" and a trailing "_summon", so "rinnegan_giant_crab_summon"
		// becomes "Giant Crab". The bird gets its hyphen spelled out because title would give
		// "Drill Beaked Bird".
		String core = kind.id.replaceFirst("^rinnegan_", "").replaceFirst("_summon$", "");
		return "drill_beaked_bird".equals(core) ? "Drill-Beaked Bird" : title(core);
	}

	static String beastName(String beastId) {
		return beastId == null || beastId.isEmpty() ? "Tailed Beast" : title(beastId);
	}

	// Drops a trailing " Summon" from display names.
	static String trimSummon(String name) {
		return name.endsWith(" Summon") ? name.substring(0, name.length() - " Summon".length()) : name;
	}

	private static String title(String id) {
		StringBuilder out = new StringBuilder();
		// Empty pieces from doubled or edge underscores are skipped, so "red__fox_" becomes "Red
		// Fox".
		for (String word : id.split("_")) {
			if (word.isEmpty())
				continue;
			if (out.length() > 0)
				out.append(' ');
			out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return out.toString();
	}

	// Rises snap the trail to health; after a hit the trail holds, then drains toward health
	// at a fixed share of the maximum per second.
	static float drained(float trail, float health, float maximum, long sinceHitMs, long frameMs) {
		if (health >= trail)
			return health;
		if (sinceHitMs < TRAIL_HOLD_MS)
			return trail;
		// Example: trail 80, health 50, maximum 100, 16 ms frame gives 80 - 100 * 0.45 * 16 / 1000
		// = 79.28; the result never drops below health.
		return Math.max(health, trail - maximum * TRAIL_DRAIN_PER_SECOND * frameMs / 1000.0F);
	}

	private static void draw(MatrixStack stack, FontRenderer font, Subject subject, int center, int top,
			long now) {
		// A maximum below 1 is treated as 1 so the ratio divisions stay finite, and health is
		// clamped into [0, maximum].
		float maximum = Math.max(1.0F, subject.maximum);
		float health = MathHelper.func_76131_a(subject.health, 0.0F, maximum);
		// A new key resets the trail to the current health, so no drain carries over from a
		// previous mount.
		if (trailKey != subject.key) {
			trailKey = subject.key;
			last = health;
			trail = health;
			hitAt = 0L;
			lastFrame = now;
		}
		// A drop of more than 0.01 counts as a hit and restarts both the hold and the flash.
		if (health < last - 0.01F)
			hitAt = now;
		// Clamp the frame delta so a stall cannot drain the trail in one step.
		long frame = MathHelper.func_226163_a_(now - lastFrame, 0L, 250L);
		// The trail is first raised to the previous health so a fresh drop starts the strip from
		// what was shown; drained then snaps, holds or drains it.
		trail = drained(Math.max(trail, last), health, maximum, now - hitAt, frame);
		last = health;
		lastFrame = now;

		int left = center - WIDTH / 2;
		int right = left + WIDTH;
		int bottom = top + BAR_HEIGHT;
		float ratio = health / maximum;
		float trailRatio = MathHelper.func_76131_a(trail / maximum, 0.0F, 1.0F);
		// Both ends start inside the 1-pixel frame; at ratio 0.5, fill = left + 1 + 90.
		int fill = left + 1 + Math.round((WIDTH - 2) * ratio);
		int trailEnd = left + 1 + Math.round((WIDTH - 2) * trailRatio);
		// The danger colour overrides the beast or summon colour at or below LOW.
		int color = ratio <= LOW ? pulse(DANGER, now) : subject.beast ? BEAST : SUMMON;
		boolean flash = hitAt > 0L && now - hitAt < FLASH_MS;
		// Layers are painted back to front: the panel with room for the name row, the frame, the
		// track, the trail strip from fill to trailEnd, and then the fill.
		AbstractGui.func_238467_a_(stack, left - 3, top - 13, right + 3, bottom + 3, PANEL);
		AbstractGui.func_238467_a_(stack, left, top, right, bottom, flash ? 0xF0F4E8D8 : FRAME);
		AbstractGui.func_238467_a_(stack, left + 1, top + 1, right - 1, bottom - 1, TRACK);
		if (trailEnd > fill)
			AbstractGui.func_238467_a_(stack, fill, top + 1, trailEnd, bottom - 1, TRAIL);
		// The fill, with its lighter top band and darker bottom band, is skipped when health
		// rounds to zero pixels.
		if (fill > left + 1) {
			AbstractGui.func_238467_a_(stack, left + 1, top + 1, fill, bottom - 1, color);
			AbstractGui.func_238467_a_(stack, left + 1, top + 1, fill, top + 3, shade(color, 1.35F));
			AbstractGui.func_238467_a_(stack, left + 1, bottom - 3, fill, bottom - 1, shade(color, 0.70F));
		}
		// Nine faint ticks split the track into tenths.
		for (int tick = 1; tick < 10; tick++) {
			int x = left + 1 + Math.round((WIDTH - 2) * tick / 10.0F);
			AbstractGui.func_238467_a_(stack, x, top + 1, x + 1, bottom - 1, TICK);
		}
		font.func_238405_a_(stack, subject.name, left, top - 10, subject.beast ? 0xFFF4C79A : 0xFFC9F0CF);
		if (subject.hint != null) {
			// The hint is right-aligned to the bar's right edge on the name row.
			font.func_238405_a_(stack, subject.hint, right - font.func_78256_a(subject.hint), top - 10, 0xFFB8B0A8);
		}
		// Health is rounded up so a sliver never reads as zero; 0.2 of 40 shows "1 / 40".
		String value = String.format(Locale.ROOT, "%,d / %,d", (int) Math.ceil(health), Math.round(maximum));
		font.func_238405_a_(stack, value, center - font.func_78256_a(value) / 2.0F, top + 1, 0xFFFFFFFF);
	}

	private static int pulse(int color, long now) {
		// Brightness swings between 0.70 and 1.00 of the colour, with one cycle about every 1005
		// ms (2π × 160).
		float wave = 0.85F + 0.15F * MathHelper.func_76126_a(now / 160.0F);
		return shade(color, wave);
	}

	/**
	 * Scales each RGB channel by the factor, capped at 255, and keeps the alpha; green 0x4C (76) ×
	 * 1.35 = 102.6, which rounds to 103.
	 */
	private static int shade(int color, float factor) {
		int r = Math.min(255, Math.round(((color >> 16) & 0xFF) * factor));
		int g = Math.min(255, Math.round(((color >> 8) & 0xFF) * factor));
		int b = Math.min(255, Math.round((color & 0xFF) * factor));
		return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Snapshot of one bar's contents; key -1 is the player's own beast form, otherwise it is the
	 * ridden entity's id.
	 */
	private static final class Subject {
		final int key;
		final String name;
		final float health;
		final float maximum;
		final boolean beast;
		final String hint;

		Subject(int key, String name, float health, float maximum, boolean beast, String hint) {
			this.key = key;
			this.name = name;
			this.health = health;
			this.maximum = maximum;
			this.beast = beast;
			this.hint = hint;
		}
	}
}
