/*
 * Turns a player's saved Chronicle state into NBT read models: trackerOr builds the story HUD
 * tracker for the active step, and create builds the mission browser snapshot. Both start from
 * ChronicleState.peek, so reading never creates state. Both resolve the active mission and step
 * through ChronicleRegistry and turn keys into text with ChronicleText. The tracker also reads the
 * live ChronicleRunner session, which is used only when it matches the current mission, step and
 * attempt. stageLabel, actName and capital build the village-and-act line that the tracker shows.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.Locale;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.story.chronicle.hooks.HookViews;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.MathHelper;

/** Shapes the read-only status the browser and story HUD receive. */
public final class ChronicleSnapshot {

	/** Placeholder in progress text that the live timer replaces. */
	public static final String TIMER = "{time}";

	/** Most available missions listed in one snapshot. */
	static final int MAX_AVAILABLE = 12;

	private ChronicleSnapshot() {
	}

	/**
	 * Builds the story HUD tracker for the active step: stage label, step
	 * progress, the warning readout and the navigation target. Without an
	 * active step it returns a co-op tracker, the active fallback, or a
	 * summons tracker, in that order.
	 */
	public static CompoundNBT trackerOr(ServerPlayerEntity player, CompoundNBT fallback) {
		// peek gives null for a player who never started the Chronicle, so showing the HUD does
		// not create a root.
		CompoundNBT root = ChronicleState.peek(player);
		CompoundNBT active = root == null ? null : ChronicleState.active(root);
		ChronicleMission mission = active == null ? null : ChronicleRegistry.mission(active.func_74779_i("mission"));
		// step ends up null when there is no root, no active mission, an unregistered mission id
		// or an unknown step id; every one of these takes the fallback chain below.
		ChronicleMission.Step step = mission == null ? null : mission.step(active.func_74779_i("step"));
		if (step == null) {
			CompoundNBT helped = StoryCoopHud.helping(player);
			if (helped != null) return helped;
			if (fallback != null && fallback.func_74767_n("active")) return fallback;
			// The summons tracker is tried only when a root exists and no active compound is
			// stored. An active entry whose mission or step no longer resolves skips it and
			// returns the fallback, which may be null or inactive.
			CompoundNBT order = root == null || active != null ? null : ChronicleSummons.orderTracker(player, root);
			return order != null ? order : fallback;
		}
		ChronicleRunner.Session session = ChronicleRunner.session(player.func_110124_au());
		// ChronicleState.begin raises the attempt number on every start, so a session left over
		// from an earlier run of the same mission is dropped here. After that only the CAST and
		// WAIT branches, which need no session, can change the progress.
		if (session != null && !session.matches(mission.id, step.id, active.func_74762_e("attempt"))) session = null;
		CompoundNBT tracker = new CompoundNBT();
		tracker.func_74757_a("active", true);
		boolean record = active.func_74767_n("record");
		tracker.func_74778_a("category_label", active.func_74767_n("memory") ? "MEMORY"
				: (record ? "RECORD" : "STORY"));
		tracker.func_74757_a("memory", active.func_74767_n("memory"));
		tracker.func_74778_a("title", ChronicleText.get(mission.titleKey()));
		String stageLabel = stageLabel(mission);
		tracker.func_74778_a("stage_label", stageLabel);
		tracker.func_74778_a("tier", stageLabel);
		tracker.func_74778_a("description", ChronicleText.get(step.objectiveKey()));
		// Generic progress: step position by default; eliminate/cast/wait and
		// live sessions overwrite it below.
		int progress = step.index;
		int target = mission.steps.size();
		// Example: the third of five steps (index 2) gives progress 2, target 5 and the text "Step
		// 3 / 5".
		String progressText = "Step " + (step.index + 1) + " / " + mission.steps.size();
		CompoundNBT data = ChronicleState.stepData(active);
		if (step.type == ChronicleMission.StepType.ELIMINATE && session != null && session.begun) {
			progress = session.enemiesKilled;
			// The floor of 1 keeps the target positive before anything has spawned, so the text
			// reads "Defeated: 0 / 1".
			target = Math.max(1, session.enemiesSpawned);
			progressText = "Defeated: " + progress + " / " + target;
		} else if (step.type == ChronicleMission.StepType.CAST) {
			// Counts above the goal are capped, so 7 casts against a count of 5 still show "Done:
			// 5 / 5".
			progress = Math.min(step.count, data.func_74762_e("count"));
			target = step.count;
			progressText = "Done: " + progress + " / " + target;
		} else if (step.type == ChronicleMission.StepType.ESCORT && session != null && session.begun) {
			ChronicleSites.Point dest = ChronicleRunner.destination(player, step);
			// The route length is floored at 1.0 so that the ratio below never divides by zero.
			double route = Math.max(1.0, data.func_74769_h("route"));
			double left = dest == null ? route : ChronicleRunner.escortDistanceLeft(player, session, dest, route);
			// Example: with a route of 200 and 50 left, 1 − 0.25 gives 75 percent. A distance left
			// that is longer than the route clamps to 0.
			progress = (int) Math.round(100.0 * Math.max(0.0, Math.min(1.0, 1.0 - left / route)));
			target = 100;
			progressText = session.ambushLive ? "Ambush! Protect your client"
					: "Distance left: " + (int) Math.ceil(left) + " m";
		} else if (step.type == ChronicleMission.StepType.SCENE && session != null && session.begun) {
			progressText = "Watching";
		} else if (step.type == ChronicleMission.StepType.HOOK && session != null && session.begun) {
			ChronicleHooks.Hook hook = ChronicleHooks.find(step.hook);
			ChronicleHooks.Context context = ChronicleRunner.liveHookContext(player);
			String text = hook == null || context == null ? null : hook.progress(context);
			if (text != null) progressText = text;
			// A countdown is written only when the hook's text contains the placeholder. A
			// negative value from the hook leaves the tracker without a timer.
			long seconds = text != null && text.contains(TIMER) ? hook.timer(context) : -1L;
			if (seconds >= 0L) timer(tracker, seconds, true, hook.timerStyle());
		} else if (step.type == ChronicleMission.StepType.CHASE && session != null && session.begun) {
			Entity quarry = ChronicleRunner.quarry(player, session);
			if (quarry != null) progressText = (int) Math.ceil(quarry.func_70032_d(player)) + " m away";
		} else if (step.type == ChronicleMission.StepType.WAIT) {
			// With no stored "remaining" value the full step.ticks is used, so progress starts at
			// 0. Example: 200 ticks with 50 remaining gives progress 150 out of 200.
			int remaining = data.func_74764_b("remaining") ? data.func_74762_e("remaining") : step.ticks;
			progress = step.ticks - remaining;
			target = step.ticks;
			progressText = "Time left: " + TIMER;
			ChronicleSites.Point at = ChronicleRunner.point(player, step);
			// The countdown runs only while the player is within the step radius of its point. A
			// step with no point always counts as being there.
			boolean there = at == null || at.contains(player.func_226277_ct_(), player.func_226278_cu_(),
					player.func_226281_cx_(), step.radius);
			timer(tracker, Math.max(0, remaining), there, "seconds");
		}
		// If no timer was written, for example because a hook's text contained {time} but its
		// timer was negative, the placeholder is removed so the raw token never shows.
		if (progressText.contains(TIMER) && !tracker.func_74764_b("timer_ticks"))
			progressText = progressText.replace(TIMER, "");
		// Progress is clamped into 0..target, and the target is written as at least 1.
		tracker.func_74768_a("progress", Math.max(0, Math.min(progress, target)));
		tracker.func_74768_a("target", Math.max(1, target));
		tracker.func_74778_a("progress_text", progressText);
		// The warning line shows the live run notice, or the co-op readout.
		tracker.func_74778_a("ready_text", "");
		tracker.func_74778_a("warning_text",
				session != null && session.notice != null ? session.notice : StoryCoopHud.readout(player, mission, step));
		tracker.func_74778_a("accent", "gold");
		tracker.func_74757_a("completeReady", false);
		tracker.func_74757_a("auto_ready", false);
		tracker.func_74778_a("chronicle_mission", mission.id);
		tracker.func_74778_a("chronicle_step", step.id);
		// Record runs carry their village for the HUD badge.
		if (record && mission.village != null) tracker.func_74778_a("record_village", mission.village);
		// Escorts steer toward their escort waypoint; every other step uses its fixed point.
		ChronicleSites.Point point = step.type == ChronicleMission.StepType.ESCORT
				? ChronicleRunner.escortWaypoint(player, step, session, data) : ChronicleRunner.point(player, step);
		// Hunts navigate to where the quarry actually is, not to a fixed mark.
		if (step.type == ChronicleMission.StepType.CHASE && session != null && session.begun && point != null) {
			Entity quarry = ChronicleRunner.quarry(player, session);
			if (quarry != null) {
				// The point moves to the block coordinates under the quarry and takes the quarry's
				// display name. This happens only when the step already has a point.
				point = point.moved(MathHelper.func_76128_c(quarry.func_226277_ct_()),
						MathHelper.func_76128_c(quarry.func_226278_cu_()),
						MathHelper.func_76128_c(quarry.func_226281_cx_()), null)
						.named(quarry.func_200200_C_().getString());
			}
		}
		// During a live boss, scene or eliminate step the tracker carries no navigation fields.
		boolean fighting = session != null && session.begun && (step.type == ChronicleMission.StepType.BOSS
				|| step.type == ChronicleMission.StepType.SCENE || step.type == ChronicleMission.StepType.ELIMINATE);
		// Steps with a contact actor (other than escorts) use a tight arrival
		// radius; otherwise the step's radius, or the point's own.
		if (point != null && !fighting) {
			boolean contact = step.actor != null && step.type != ChronicleMission.StepType.ESCORT;
			// Example: a non-escort step with an actor gets radius 4; otherwise a step radius of
			// 10 gives 10, and a step radius of 0 falls back to the point's own radius.
			int radius = contact ? 4 : (step.radius > 0 ? step.radius : point.radius);
			tracker.func_74757_a("navigation_active", true);
			tracker.func_74778_a("navigation_label", point.name);
			tracker.func_74778_a("navigation_dimension", "minecraft:overworld");
			// The half-block offsets aim at the centre of the block rather than its corner.
			tracker.func_74780_a("navigation_x", point.x + 0.5);
			tracker.func_74780_a("navigation_y", point.y);
			tracker.func_74780_a("navigation_z", point.z + 0.5);
			tracker.func_74780_a("navigation_radius", radius);
			tracker.func_74757_a("navigation_cylindrical_arrival", true);
			// The vertical tolerance is at least 12: radius 4 gives 12, while radius 20 gives 20.
			tracker.func_74780_a("navigation_vertical_tolerance", Math.max(12, radius));
			tracker.func_74778_a("coordinate_status", "CONFIRMED");
		}
		return tracker;
	}

	/**
	 * Writes a live countdown into the tracker, stamped with the time it was
	 * written.
	 */
	static void timer(CompoundNBT tracker, long ticks, boolean running, String style) {
		// Negative tick counts are stored as 0. The stamp comes from System.nanoTime, a monotonic
		// clock reading, not wall time.
		tracker.func_74772_a("timer_ticks", Math.max(0L, ticks));
		tracker.func_74757_a("timer_running", running);
		tracker.func_74778_a("timer_style", style);
		tracker.func_74772_a("timer_stamp", System.nanoTime());
	}

	/**
	 * One mission's stage line: village plus act. The kind label stays as the
	 * fallback for streams without an act.
	 */
	static String stageLabel(ChronicleMission mission) {
		// Example: village "leaf" with act "2" gives "Leaf · Act 2". A mission with no village
		// gets the act part alone.
		String village = mission.village == null ? "" : capital(mission.village) + " \u00b7 ";
		return village + actName(mission.act, mission.kind);
	}

	private static String actName(@Nullable String act, ChronicleArc.Kind kind) {
		// With no act, the kind's enum name is shown lowercased with a capital first letter.
		if (act == null) return capital(kind.name());
		switch (act) {
			case "P": return "Prologue";
			case "L": return "Legacy";
			default: return "Act " + act;
		}
	}

	private static String capital(String value) {
		String lower = value.toLowerCase(Locale.ROOT);
		// The empty check keeps charAt(0) from throwing on an empty value.
		return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
	}

	/**
	 * Per-player read model for the browser: village, rank, completed count,
	 * seals, the active mission and a bounded list of available missions.
	 *
	 * @param player receiving player.
	 */
	public static CompoundNBT create(ServerPlayerEntity player) {
		CompoundNBT out = new CompoundNBT();
		// As in the tracker, peek keeps the browser from creating state. A missing root shows zero
		// completed missions.
		CompoundNBT root = ChronicleState.peek(player);
		String village = ChronicleProgress.village(player);
		out.func_74778_a("village", village == null ? "" : village);
		out.func_74778_a("rank", ChronicleProgress.rank(player).name());
		// Only missions whose record has at least one completion are counted.
		out.func_74768_a("completed", root == null ? 0 : ChronicleState.completed(root).size());
		out.func_74768_a("seals", ChronicleLegendSeal.count(root));
		CompoundNBT active = root == null ? null : ChronicleState.active(root);
		ChronicleMission mission = active == null ? null : ChronicleRegistry.mission(active.func_74779_i("mission"));
		if (mission != null) {
			CompoundNBT current = new CompoundNBT();
			current.func_74778_a("mission", mission.id);
			current.func_74778_a("title_key", mission.titleKey());
			current.func_74778_a("title", ChronicleText.get(mission.titleKey()));
			current.func_74778_a("step", active.func_74779_i("step"));
			ChronicleMission.Step step = mission.step(active.func_74779_i("step"));
			if (step != null) current.func_74778_a("objective_key", step.objectiveKey());
			StoryCoopHud.decorate(current, player, mission);
			out.func_218657_a("active", current);
		} else if (active != null && !active.func_74779_i("mission").isEmpty()) {
			// The stored mission is no longer registered in the story data.
			CompoundNBT current = new CompoundNBT();
			// An unregistered mission has no title key, so its raw id is used as the title.
			current.func_74778_a("mission", active.func_74779_i("mission"));
			current.func_74778_a("title", active.func_74779_i("mission"));
			current.func_74778_a("summary", "This story mission is no longer in the story data. Abandon it to play on.");
			out.func_218657_a("active", current);
		}
		ListNBT available = new ListNBT();
		for (ChronicleMission next : ChronicleProgress.available(player)) {
			// At most MAX_AVAILABLE (12) entries are sent; the loop stops at the first entry over
			// that limit.
			if (available.size() >= MAX_AVAILABLE) break;
			CompoundNBT entry = new CompoundNBT();
			entry.func_74778_a("mission", next.id);
			entry.func_74778_a("title_key", next.titleKey());
			entry.func_74778_a("title", ChronicleText.get(next.titleKey()));
			entry.func_74778_a("summary_key", next.summaryKey());
			entry.func_74778_a("summary", ChronicleText.get(next.summaryKey()));
			entry.func_74778_a("arc", next.arc);
			// A null act is written as an empty string, since NBT string tags cannot hold null.
			entry.func_74778_a("act", next.act == null ? "" : next.act);
			entry.func_74768_a("level", next.level);
			StoryCoopHud.decorate(entry, player, next);
			available.add(entry);
		}
		out.func_218657_a("available", available);
		// The co-op, hook and story-tab decorators run after the core fields are in place and add
		// their data to the same compound.
		StoryCoopHud.decorate(out, player);
		HookViews.decorate(out, player);
		ChronicleStoryTab.decorate(out, player, root);
		return out;
	}
}
