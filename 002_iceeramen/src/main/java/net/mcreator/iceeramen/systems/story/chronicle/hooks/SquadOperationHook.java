/*
 * Runs a chronicle step as a live squad fight, driven by a state machine stored in the step's NBT:
 * empty, then ready, then fight, then pass or fail, and a failure re-arms to ready. start resolves
 * the fight script and spawns it through NpcFightRuntime. It records the leader and ally UUIDs in
 * an Op held in the static LIVE map, keyed by the player's UUID. While the fight runs,
 * onServerTick steers the allies by the current order, observe counts falls and the commander's
 * lowest health, and a listener that listen registers once sets the outcome. finish then removes
 * the Op, scores it, sets grade flags and stores pass or fail.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.missions.fight.NpcAllyController;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScript;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSpec;
import net.mcreator.iceeramen.systems.missions.fight.NpcStoryActorFactory;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.squad.SquadHudSyncState;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleArc;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Chronicle step hook: a scripted fight where the player leads a squad (or students) of
 * allies and switches their orders (follow, attack the leader, retreat to me).
 *
 * <p>The operation is graded on the objective, how many squadmates fell, the orders
 * given and the commander's own lowest health.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SquadOperationHook implements ChronicleHooks.Hook {
	public static final String ID = "squad_operation";

	/**
	 * Keys in the step's NBT. STATE holds one of the state strings below, NEXT_AT is a game-time
	 * tick, RETRY_AT is wall-clock milliseconds, DUTY is a snapshot of the duty count, and LINE is
	 * the grade line shown after a pass.
	 */
	static final String STATE = "so_state";
	static final String NEXT_AT = "so_next";
	static final String RETRY_AT = "so_retry_at";
	static final String DUTY = "so_duty";
	static final String LINE = "so_line";

	/**
	 * An empty STATE, read before anything is written, is treated as the step's first tick, not as
	 * one of these values.
	 */
	static final String READY = "ready";
	static final String FIGHTING = "fight";
	static final String PASSED = "pass";
	static final String FAILED = "fail";

	/**
	 * Order names; onSquadCommand turns any other string into FOLLOW.
	 */
	public static final String FOLLOW = "FOLLOW";
	public static final String ATTACK = "ATTACK";
	public static final String RETREAT = "RETREAT";

	/**
	 * The only parameter keys validate accepts; any other key is reported.
	 */
	private static final List<String> KEYS = Arrays.asList("fight", "variant", "squad", "pass", "retry_minutes");

	/**
	 * In-memory record of one running operation; it is not kept in NBT, so when tick finds the
	 * fight state with no Op it re-arms the step to ready.
	 */
	static final class Op {
		final UUID owner;
		final String fight;
		final long started;
		/**
		 * UUID of the NPC returned by the spawn; it stays null until the spawn succeeds, and while
		 * null the attack order has no target.
		 */
		@Nullable UUID boss;
		/**
		 * Allies in the order start found them; this order sets their numbering and their HUD
		 * slot.
		 */
		final List<UUID> squad = new ArrayList<>();
		/**
		 * Last seen down flag for each ally, so observe counts only the change from up to down.
		 */
		final Map<UUID, Boolean> downed = new HashMap<>();

		String command = FOLLOW;
		int orders; // times the commander actually CHANGED the order
		int savingRetreats; // commander retreated while a squadmate was badly hurt
		int downs; // squadmate falls
		float lowest = 1.0F; // commander's lowest health fraction (composure)

		/**
		 * Null while the fight runs; the listener sets it, which blocks further orders and makes
		 * the next tick call finish.
		 */
		@Nullable NpcFightSpec.Outcome outcome;

		Op(UUID owner, String fight, long started) {
			this.owner = owner;
			this.fight = fight;
			this.started = started;
		}
	}

	/**
	 * At most one operation per player, because start's put replaces any earlier entry for the
	 * same UUID.
	 */
	private static final Map<UUID, Op> LIVE = new HashMap<>();
	/**
	 * Makes sure listen registers its fight listener only once.
	 */
	private static boolean listening;

	@Override
	public List<String> validate(JsonObject params) {
		// Collects every problem rather than stopping at the first, so an empty list means the
		// parameters are valid.
		List<String> problems = new ArrayList<>();
		for (Map.Entry<String, JsonElement> entry : params.entrySet())
			if (!KEYS.contains(entry.getKey()))
				problems.add("unknown key " + entry.getKey() + " (allowed: " + KEYS + ")");
		// fight is required and may hold only lower-case letters, digits and underscores.
		String fight = WrittenTestHook.text(params, "fight", null);
		if (fight == null || !fight.matches("[a-z0-9_]+"))
			problems.add("fight must name a fight script");
		String squad = WrittenTestHook.text(params, "squad", "squad");
		if (squad == null || !squad.matches("squad|students"))
			problems.add("squad must be squad or students");
		// pass and retry_minutes may be left out; when given, each must be a JSON number from 0 to
		// 1440.
		for (String key : new String[] { "pass", "retry_minutes" })
			if (params.has(key)) {
				JsonElement value = params.get(key);
				if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
						|| value.getAsInt() < 0 || value.getAsInt() > 1440)
					problems.add(key + " must be a whole number");
			}
		return problems;
	}

	@Override
	@Nullable
	public String tick(ChronicleHooks.Context c) {
		// Called on every tick but does nothing after the first call, so the outcome listener
		// exists before any fight starts.
		listen();
		CompoundNBT d = c.data;
		String state = d.func_74779_i(STATE);
		long now = c.now();
		// First tick: arm the ready state so that start runs 40 ticks later.
		if (state.isEmpty()) {
			d.func_74778_a(STATE, READY);
			d.func_74772_a(NEXT_AT, now + 40L);
			return null;
		}
		if (PASSED.equals(state))
			return "+";
		if (FAILED.equals(state)) {
			// A failed step reopens when the wall-clock retry time has passed or a duty has been
			// done since the failure. For example, with DUTY stored as 3, a dutiesSince of 4
			// reopens it at once.
			if (System.currentTimeMillis() >= d.func_74763_f(RETRY_AT)
					|| ChronicleHookAccess.dutiesSince(c.player) > d.func_74762_e(DUTY)) {
				d.func_74778_a(STATE, READY);
				d.func_74772_a(NEXT_AT, now + 40L);
				c.player.func_146105_b(new StringTextComponent(
						"The board gives you another squad: try again.")
						.func_240699_a_(TextFormatting.GOLD), false);
			}
			return null;
		}
		if (READY.equals(state)) {
			// start may push NEXT_AT further back when it cannot launch, so a broken script is
			// retried at intervals, not on every tick.
			if (now >= d.func_74763_f(NEXT_AT))
				start(c);
			return null;
		}
		// Any other state is the fight state, which needs a live Op.
		Op op = LIVE.get(c.player.func_110124_au());
		if (op == null) {
			// No live operation for this player: re-arm the step.
			d.func_74778_a(STATE, READY);
			d.func_74772_a(NEXT_AT, now + 40L);
			return null;
		}
		// observe runs before finish so that falls and health on the final tick still count in the
		// score.
		observe(c.player, op);
		hud(c.player, op, true);
		if (op.outcome != null)
			finish(c, op);
		return null;
	}

	@Override
	public void end(ChronicleHooks.Context c) {
		// Removing the Op first means a late outcome from the stopped fight finds no Op to update.
		Op op = LIVE.remove(c.player.func_110124_au());
		if (op != null && op.outcome == null)
			// The operation is still running: stop its fight.
			NpcFightRuntime.stop(c.player.func_110124_au());
		if (op != null)
			hud(c.player, op, false);
	}

	@Override
	@Nullable
	public String progress(ChronicleHooks.Context c) {
		CompoundNBT d = c.data;
		// Builds a status line for the current state; ready and first-tick states show nothing.
		Op op = LIVE.get(c.player.func_110124_au());
		if (FIGHTING.equals(d.func_74779_i(STATE)) && op != null)
			return "Squad order: " + op.command + " (G to change) · downed " + op.downs;
		if (FAILED.equals(d.func_74779_i(STATE))) {
			// Rounds the time left up to whole minutes, at least 1. For example, 61,000 ms left
			// gives (61000 + 59999) / 60000 = 2; a time already past still shows 1.
			long minutes = Math.max(1L, (d.func_74763_f(RETRY_AT) - System.currentTimeMillis() + 59999L) / 60000L);
			return "Retake in " + minutes + " min, or after one Duty";
		}
		if (PASSED.equals(d.func_74779_i(STATE)))
			return d.func_74779_i(LINE);
		return null;
	}

	@Override
	public void autopilot(ChronicleHooks.Context c) {
		// Plays the step by itself: it walks to the point, gives orders at set ticks, then wears
		// the enemies down.
		Op op = LIVE.get(c.player.func_110124_au());
		if (op == null || op.outcome != null || !(c.player.field_70170_p instanceof ServerWorld))
			return;
		long elapsed = c.now() - op.started;
		// Walk back to the step's point first; then issue scripted orders at fixed ticks.
		if (JudgedDuelHook.returnToPlace((ServerWorld) c.player.field_70170_p, c, 20.0D))
			return;
		// Two ticks are checked so that the order still fires if one is missed; a repeat of the
		// same order is not a change, so it adds no order count.
		if (elapsed == 60L || elapsed == 61L)
			onSquadCommand(c.player, ATTACK);
		if (elapsed == 140L || elapsed == 141L)
			onSquadCommand(c.player, FOLLOW);
		// Once engaged (or after 400 ticks), hurt the enemies every 15 ticks; after 1200
		// ticks kill them outright.
		boolean engaged = false;
		// Engaged means some non-ally member is within 4 blocks of the player.
		List<ShinobiNpcEntity.CustomEntity> members = JudgedDuelHook.members(c.player);
		for (ShinobiNpcEntity.CustomEntity member : members)
			if (!"ALLY".equals(role(member)) && member.func_70032_d(c.player) <= 4.0D)
				engaged = true;
		if (!engaged && elapsed < 400L)
			return;
		if (elapsed % 15L != 0L)
			return;
		// Before tick 1200 each blow deals 45% of the enemy's max health, at least 40; for
		// example, max health 200 takes 90 and max health 60 takes 40. From tick 1200 on, enemies
		// take 1e6 damage.
		boolean finish = elapsed >= 1200L;
		for (ShinobiNpcEntity.CustomEntity member : members) {
			if ("ALLY".equals(role(member)))
				continue;
			if (finish)
				member.func_70097_a(DamageSource.field_76380_i, 1.0E6F);
			else
				member.func_70097_a(DamageSource.func_76365_a(c.player), Math.max(40.0F, member.func_110138_aP() * 0.45F));
		}
	}

	/** Whether the player is leading an operation that is still running. */
	public static boolean isCommanding(@Nullable ServerPlayerEntity player) {
		// True only between a successful start and the moment an outcome arrives.
		Op op = player == null ? null : LIVE.get(player.func_110124_au());
		return op != null && op.outcome == null;
	}

	/**
	 * Gives FOLLOW when the player has no operation, which is the same order a new Op starts with.
	 */
	public static String command(@Nullable ServerPlayerEntity player) {
		Op op = player == null ? null : LIVE.get(player.func_110124_au());
		return op == null ? FOLLOW : op.command;
	}

	/**
	 * Applies one squad command; anything but attack or retreat means follow. Only a
	 * change counts as an order, and a change to retreat while a squadmate is badly hurt
	 * also counts as a saving retreat.
	 */
	public static boolean onSquadCommand(ServerPlayerEntity player, String command) {
		// Returns false, changing nothing, when there is no operation or it has already ended. For
		// example, going from FOLLOW to RETREAT while one ally is at 30% health adds one order and
		// one saving retreat.
		Op op = player == null ? null : LIVE.get(player.func_110124_au());
		if (op == null || op.outcome != null)
			return false;
		String next = ATTACK.equals(command) || RETREAT.equals(command) ? command : FOLLOW;
		if (!next.equals(op.command)) {
			op.orders++;
			if (RETREAT.equals(next) && squadHurt(player, op))
				op.savingRetreats++;
		}
		// The order is stored and announced even when it did not change, so pressing the same
		// order again still refreshes the message and the HUD.
		op.command = next;
		player.func_146105_b(new StringTextComponent("Squad order: " + label(next) + ".")
				.func_240699_a_(TextFormatting.AQUA), true);
		hud(player, op, true);
		return true;
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Runs once per server tick, at the END phase, and only while some operation is live.
		if (event.phase != TickEvent.Phase.END || LIVE.isEmpty())
			return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return;
		// Iterates a copy of the values, so changes to LIVE during the loop do not break it.
		// Operations on FOLLOW are skipped and their allies are not steered here.
		for (Op op : new ArrayList<>(LIVE.values())) {
			if (op.outcome != null || FOLLOW.equals(op.command))
				continue;
			ServerPlayerEntity owner = server.func_184103_al().func_177451_a(op.owner);
			if (owner == null || !(owner.field_70170_p instanceof ServerWorld))
				continue;
			ServerWorld world = (ServerWorld) owner.field_70170_p;
			Entity boss = op.boss == null ? null : world.func_217461_a(op.boss);
			for (UUID id : op.squad) {
				Entity entity = world.func_217461_a(id);
				// Allies that are missing, dead or downed are left alone.
				if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !entity.func_70089_S()
						|| NpcAllyController.isDowned(entity))
					continue;
				ShinobiNpcEntity.CustomEntity ally = (ShinobiNpcEntity.CustomEntity) entity;
				if (RETREAT.equals(op.command)) {
					// Clearing the target stops the ally from fighting while it retreats.
					ally.func_70624_b(null);
					// Walk back to the commander every 10 ticks while further than 3 blocks.
					if (ally.func_70032_d(owner) > 3.0D && world.func_82737_E() % 10L == 0L)
						ally.func_70661_as().func_75497_a(owner, 1.3D);
				} else if (boss instanceof LivingEntity && boss.func_70089_S()
						&& ally.func_70638_az() != boss)
					ally.func_70624_b((LivingEntity) boss);
			}
		}
	}

	private void start(ChronicleHooks.Context c) {
		CompoundNBT d = c.data;
		// A missing or unknown script waits 200 ticks before the next try instead of retrying on
		// every tick.
		String fight = WrittenTestHook.text(c.params, "fight", null);
		NpcFightScript script = fight == null ? null : NpcFightScriptRegistry.find(fight);
		if (script == null) {
			notice(c, "The operation's fight " + fight + " is not loaded; tell the developer.");
			d.func_74772_a(NEXT_AT, c.now() + 200L);
			return;
		}
		String variant = WrittenTestHook.text(c.params, "variant", null);
		// With no variant given, the mission id is used as the variant when the script offers one
		// by that name.
		if (variant == null && script.getVariantIds().contains(c.mission.id))
			variant = c.mission.id;
		NpcFightSpec spec;
		try {
			spec = script.resolve(variant);
		} catch (RuntimeException invalid) {
			notice(c, "The operation's fight is invalid: " + invalid.getMessage());
			d.func_74772_a(NEXT_AT, c.now() + 200L);
			return;
		}
		NpcFightRuntime.Options options = new NpcFightRuntime.Options();
		options.allowlist = ChronicleHookAccess.squad(c.player);
		options.mode = JudgedDuelHook.fightMode(c);
		// The fight is anchored on a floor found within radius 10 of the step's point, and on the
		// point itself if none is found. The indoor flag comes from a sky check on the block above
		// the center.
		if (c.point != null && c.player.field_70170_p instanceof ServerWorld) {
			BlockPos center = new BlockPos(c.point.x, c.point.y, c.point.z);
			StoryActorPlacement.Search arena = new StoryActorPlacement.Search().radius(0, 10);
			arena.indoors = !c.player.field_70170_p.func_226660_f_(center.func_177984_a());
			BlockPos floor = StoryActorPlacement.find(
					(ServerWorld) c.player.field_70170_p, center, arena, c.player.func_70681_au(), pos -> true);
			options.anchor = floor != null ? floor : center;
		}
		// Op.fight takes the spec's character, which the listener compares with each encounter's
		// character. The Op enters LIVE before the spawn so that an outcome can be matched from
		// then on, and it is removed again if the spawn fails.
		Op op = new Op(c.player.func_110124_au(), spec.character, c.now());
		LIVE.put(c.player.func_110124_au(), op);
		NpcStoryActorFactory.Result spawned = NpcFightRuntime.spawn(c.player, spec, options);
		if (spawned.npc == null) {
			LIVE.remove(c.player.func_110124_au());
			notice(c, "The operation could not start: " + spawned.message);
			d.func_74772_a(NEXT_AT, c.now() + 100L);
			return;
		}
		op.boss = spawned.npc.func_110124_au();
		// Dress the allies in their village's skins and number them.
		boolean students = "students".equals(WrittenTestHook.text(c.params, "squad", "squad"));
		String village = ChronicleHookAccess.village(c.player);
		// A missing or unknown village falls back to the LEAF skins.
		String[] skins = (students ? STUDENT_SKINS : SQUAD_SKINS).get(village == null ? "LEAF" : village);
		if (skins == null)
			skins = (students ? STUDENT_SKINS : SQUAD_SKINS).get("LEAF");
		int index = 0;
		for (ShinobiNpcEntity.CustomEntity member : JudgedDuelHook.members(c.player)) {
			if (!"ALLY".equals(role(member)))
				continue;
			op.squad.add(member.func_110124_au());
			op.downed.put(member.func_110124_au(), Boolean.FALSE);
			// Skins repeat when there are more allies than skins; a fourth ally wears the first
			// skin again.
			member.setSkinPath("textures/entity/shinobi_imported/" + skins[index % skins.length]);
			member.func_200203_b(new StringTextComponent((students ? "Genin " : "Squadmate ") + (index + 1))
					.func_240699_a_(TextFormatting.GREEN));
			member.func_174805_g(true);
			index++;
		}
		d.func_74778_a(STATE, FIGHTING);
		c.player.func_146105_b(new StringTextComponent((students ? "Your genin"
				: "Your squad") + " is with you. G cycles the orders: follow, attack the leader, retreat.")
				.func_240699_a_(TextFormatting.GOLD), false);
		hud(c.player, op, true);
		ChronicleHookAccess.changed(c.player, "Chronicle squad operation started");
	}

	private void finish(ChronicleHooks.Context c, Op op) {
		// Removing the Op first means a second outcome cannot grade the step twice.
		LIVE.remove(c.player.func_110124_au());
		hud(c.player, op, false);
		CompoundNBT d = c.data;
		// EXIT counts as a win, the same as WIN.
		boolean won = op.outcome == NpcFightSpec.Outcome.WIN || op.outcome == NpcFightSpec.Outcome.EXIT;
		int score = score(won, op.downs, op.orders, op.savingRetreats, op.lowest);
		String letter = JudgedDuelHook.grade(score);
		// The pass mark is 55 unless set. For example, a win with one fall, two orders, no saving
		// retreat and lowest health 0.3 scores 35 + 20 + 20 + 10 = 85, which passes.
		int pass = WrittenTestHook.integer(c.params, "pass", 55);
		boolean passed = won && score >= pass;
		String prefix = c.mission.id.toLowerCase(Locale.ROOT);
		// The grade flag is named from the lower-cased mission id, such as "<mission>.grade.b"; a
		// flawless flag is also set when a win had no falls.
		ChronicleHookAccess.setFlag(c.player, prefix + ".grade." + letter.toLowerCase(Locale.ROOT), true);
		if (won && op.downs == 0)
			ChronicleHookAccess.setFlag(c.player, prefix + ".squad.flawless", true);
		String line = "Board grade " + letter + " (" + score + ")";
		d.func_74778_a(LINE, line);
		c.player.func_146105_b(new StringTextComponent(line + " · operation " + (won ? "done" : "failed")
				+ " · squad downed " + op.downs + " · orders " + op.orders)
				.func_240699_a_(passed ? TextFormatting.GREEN : TextFormatting.RED), false);
		if (passed)
			d.func_74778_a(STATE, PASSED);
		else {
			boolean exam = c.mission.kind == ChronicleArc.Kind.EXAM;
			// The retry delay defaults to 60 minutes for an exam and 2 otherwise, and is stored as
			// an absolute time in milliseconds.
			long minutes = Math.max(0,
					WrittenTestHook.integer(c.params, "retry_minutes", exam ? 60 : 2));
			d.func_74778_a(STATE, FAILED);
			d.func_74772_a(RETRY_AT, System.currentTimeMillis() + minutes * 60_000L);
			// Snapshot of the duty count, which tick compares against to reopen the step after one
			// more duty.
			d.func_74768_a(DUTY, ChronicleHookAccess.dutiesSince(c.player));
			c.player.func_146105_b(new StringTextComponent("The board isn't satisfied ("
					+ pass + " needed, and the operation done). Retake in " + minutes
					+ " min, or after one Duty.")
					.func_240699_a_(TextFormatting.RED), false);
		}
		ChronicleHookAccess.changed(c.player, "Chronicle squad operation graded");
	}

	/**
	 * The gradeable core. Objective 35 · squad preservation 30 (minus 10 per downed
	 * squadmate) · command 20 (a saving retreat adds) · composure 15.
	 */
	public static int score(boolean won, int downs, int orders, int savingRetreats, float lowest) {
		// Four falls or more leave the squad part at 0. For command, one order gives 10 and two or
		// more give 20; each saving retreat adds 10, up to 20 in all, so one order plus one saving
		// retreat gives 20.
		int objective = won ? 35 : 0;
		int squad = Math.max(0, 30 - 10 * downs);
		int command = Math.min(20, (orders <= 0 ? 0 : orders == 1 ? 10 : 20) + 10 * savingRetreats);
		int composure = lowest >= 0.50F ? 15 : lowest >= 0.25F ? 10 : 5;
		return Math.min(100, objective + squad + command + composure);
	}

	private static void observe(ServerPlayerEntity player, Op op) {
		// Health is taken as a fraction of max health, with the max clamped to at least 1 so the
		// division can't be by zero.
		op.lowest = Math.min(op.lowest, player.func_110143_aJ() / Math.max(1.0F, player.func_110138_aP()));
		if (!(player.field_70170_p instanceof ServerWorld))
			return;
		for (UUID id : op.squad) {
			Entity ally = ((ServerWorld) player.field_70170_p).func_217461_a(id);
			// An ally that cannot be found in the world counts as down, the same as a dead or
			// downed one.
			boolean down = ally == null || !ally.func_70089_S()
					|| NpcAllyController.isDowned(ally);
			Boolean was = op.downed.get(id);
			if (down && (was == null || !was))
				op.downs++; // count the FALL, not the downed tick
			op.downed.put(id, down);
		}
	}

	/** A living squadmate below 40% health at the moment of retreat: a saving order. */
	private static boolean squadHurt(ServerPlayerEntity player, Op op) {
		// Any one ally living below 40% of its max health is enough, and the search stops at the
		// first.
		if (!(player.field_70170_p instanceof ServerWorld))
			return false;
		for (UUID id : op.squad) {
			Entity ally = ((ServerWorld) player.field_70170_p).func_217461_a(id);
			if (ally instanceof LivingEntity && ally.func_70089_S()
					&& ((LivingEntity) ally).func_110143_aJ()
					< ((LivingEntity) ally).func_110138_aP() * 0.40F)
				return true;
		}
		return false;
	}

	private static void hud(ServerPlayerEntity player, Op op, boolean active) {
		// HUD plumbing must never end the operation the player is watching.
		try {
			// The HUD has three fixed slots, so allies beyond the third are not shown. When active
			// is false every slot shows as down with zero health.
			SquadHudSyncState.Slot[] slots = new SquadHudSyncState.Slot[3];
			int alive = 0;
			for (int i = 0; i < slots.length; i++) {
				Entity ally = i < op.squad.size() && player.field_70170_p instanceof ServerWorld
						? ((ServerWorld) player.field_70170_p).func_217461_a(op.squad.get(i)) : null;
				boolean up = active && ally instanceof LivingEntity
						&& ally.func_70089_S() && !NpcAllyController.isDowned(ally);
				float max = ally instanceof LivingEntity
						? ((LivingEntity) ally).func_110138_aP() : 1.0F;
				slots[i] = SquadHudSyncState.Slot.trainee(
						up, up ? ((LivingEntity) ally).func_110143_aJ() : 0.0F, max);
				if (up)
					alive++;
			}
			// The count of allies still up is sent with the current order, and !active is passed
			// as the last argument when the operation ends.
			IceeMenuNetwork.sendSquadHudState(player,
					SquadHudSyncState.leadership(
							active, op.command, alive, 1, slots), !active);
		} catch (RuntimeException failure) {
			IceeramenMod.LOGGER.debug("Squad HUD for {} failed: {}",
					player.func_195047_I_(), failure.toString());
		}
	}

	/**
	 * synchronized so that two callers can't both register the listener. The listener sets an
	 * outcome only for the owner's unresolved Op and only when the encounter's character matches
	 * Op.fight.
	 */
	private static synchronized void listen() {
		if (listening)
			return;
		listening = true;
		NpcFightRuntime.addListener((encounter, outcome) -> {
			Op op = LIVE.get(encounter.owner);
			if (op != null && op.outcome == null && encounter.spec.character.equals(op.fight))
				op.outcome = outcome;
		});
	}

	/**
	 * Reads the role tag from the NPC's persistent data; an untagged NPC gives an empty string,
	 * which counts as non-ally everywhere it is used.
	 */
	static String role(ShinobiNpcEntity.CustomEntity npc) {
		return npc.getPersistentData().func_74779_i("iceeramen_fight_role");
	}

	/**
	 * Text for the order message; any unknown order reads as follow.
	 */
	private static String label(String order) {
		return ATTACK.equals(order) ? "attack the leader"
				: RETREAT.equals(order) ? "retreat to me" : "follow and fight";
	}

	// Ally skins keyed by home village, textures from the imported shinobi pool.
	private static final Map<String, String[]> SQUAD_SKINS = new LinkedHashMap<>();
	/**
	 * Each array holds three names, so squads of up to three get a different entry each, even
	 * where names repeat.
	 */
	private static final Map<String, String[]> STUDENT_SKINS = new LinkedHashMap<>();
	static {
		SQUAD_SKINS.put("LEAF", new String[] { "leaf2.png", "femaleleaf2.png", "leaf3.png" });
		SQUAD_SKINS.put("SAND", new String[] { "sand2.png", "femalesand1.png", "sand3.png" });
		SQUAD_SKINS.put("STONE", new String[] { "stone2.png", "femalestone1.png", "stone3.png" });
		SQUAD_SKINS.put("CLOUD", new String[] { "cloud2.png", "cloud3.png", "cloud1.png" });
		SQUAD_SKINS.put("MIST", new String[] { "mist1.png", "mist_swordsman.png", "mist1.png" });
		STUDENT_SKINS.put("LEAF", new String[] { "leaf1.png", "femaleleaf1.png", "femaleleaf3.png" });
		STUDENT_SKINS.put("SAND", new String[] { "sand1.png", "femalesand1.png", "sand4.png" });
		STUDENT_SKINS.put("STONE", new String[] { "stone1.png", "femalestone1.png", "stone2.png" });
		STUDENT_SKINS.put("CLOUD", new String[] { "cloud1.png", "cloud2.png", "cloud3.png" });
		STUDENT_SKINS.put("MIST", new String[] { "mist1.png", "mist1.png", "mist1.png" });
	}

	/**
	 * Problems are both logged as warnings with the mission and step ids and shown to the player
	 * in red.
	 */
	private static void notice(ChronicleHooks.Context c, String text) {
		IceeramenMod.LOGGER.warn("Chronicle {}.{}: {}", c.mission.id, c.step.id, text);
		c.player.func_146105_b(new StringTextComponent(text).func_240699_a_(TextFormatting.RED), false);
	}
}
