/*
 * Runs a boss fight for one dungeon segment and keeps per-run state keyed by instance id and
 * segment; start creates that state and each tick call advances it. The boss spawns only once a
 * party member inside the stage box has dropped below the landing height, and is then moved to a
 * perch. While she lives, her health fraction is checked every ten game ticks and queues
 * reinforcement waves from a difficulty schedule. pulse releases those waves at doki-group spawn
 * markers under a population cap. progress feeds the display, and isCleared ends the encounter
 * once she is down and nothing lives, or once spawning her was given up.
 */
package net.mcreator.iceeramen.systems.dungeons.run.encounter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.dungeons.DungeonDefinition;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonEncounterConfig;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonNetwork;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonRunService;
import net.mcreator.iceeramen.systems.jutsu.DokiConductor;
import net.mcreator.iceeramen.systems.jutsu.DokiEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Tayuya's Demon Flute Hollow boss encounter. Reinforcement waves are keyed on her HP fraction,
 * and she starts on the perch named by her boss marker.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TayuyaHollowBoss implements DungeonEncounterConfig {

    public static final String DUNGEON = "tayuya";
    public static final String SEGMENT = "s09_hollow";
    public static final String CHARACTER = "tayuya";
    public static final String VARIANT = "dungeon";
    public static final String CHUNIN = "story_sound_lab_guard";
    public static final String KAGUYA = "kaguya_specialist";

    /** Players below this height count as having dropped into the hollow. */
    public static final double LANDED_Y = 12.0D;
    /** The clearing where she is spawned. */
    public static final BlockPos CLEARING = new BlockPos(4732, 6, 5523);
    /** Fallback perch when no boss marker names Tayuya. */
    public static final BlockPos DEFAULT_PERCH = new BlockPos(4748, 18, 5513);

    /**
     * Gap in ticks after a failed spawn; the sixth failure gives up, and isCleared then reports
     * the room cleared.
     */
    static final int SPAWN_RETRY_TICKS = 40;
    static final int MAX_SPAWN_ATTEMPTS = 6;
    /**
     * Delay before she is spawned again after leaving without dying; the fourth such departure
     * gives up instead.
     */
    static final int RESPAWN_DELAY_TICKS = 60;
    static final int MAX_RESPAWNS = 3;

    /** One scheduled reinforcement wave: its HP threshold and group sizes. */
    public static final class Reinforcement {
        /**
         * Fraction of max health at or below which this wave fires.
         */
        public final double hp;
        public final int chunin;
        public final int kaguya;

        Reinforcement(double hp, int chunin, int kaguya) {
            this.hp = hp;
            this.chunin = chunin;
            this.kaguya = kaguya;
        }

        /** Template ids for this wave; the chunin group is the wave's single caller-rolled count. */
        public List<String> roster(int chuninCount) {
            List<String> out = new ArrayList<>();
            // The chunin field is not read here; the caller passes the already scaled count.
            // Chunin are queued before kaguya, so they leave the queue first.
            for (int i = 0; i < chuninCount; i++) out.add(CHUNIN);
            for (int i = 0; i < kaguya; i++) out.add(KAGUYA);
            return out;
        }

        @Override
        public String toString() {
            // For example, the second nightmare wave prints "0.35:3+1".
            return hp + ":" + chunin + "+" + kaguya;
        }
    }

    // Normal has no waves at all.
    private static final List<Reinforcement> NONE = Collections.emptyList();
    /**
     * Thresholds must run in descending order, because wavesDue stops at the first one still below
     * her fraction.
     */
    private static final List<Reinforcement> HARD = Collections.unmodifiableList(Arrays.asList(
            new Reinforcement(0.70D, 2, 0), new Reinforcement(0.35D, 2, 0)));
    private static final List<Reinforcement> NIGHTMARE = Collections.unmodifiableList(Arrays.asList(
            new Reinforcement(0.70D, 3, 0), new Reinforcement(0.35D, 3, 1)));

    /**
     * Every difficulty other than HARD and NIGHTMARE, including null, gets the empty schedule.
     */
    public static List<Reinforcement> schedule(DungeonNetwork.Difficulty difficulty) {
        if (difficulty == DungeonNetwork.Difficulty.HARD) return HARD;
        if (difficulty == DungeonNetwork.Difficulty.NIGHTMARE) return NIGHTMARE;
        return NONE;
    }

    /** Number of scheduled waves due at this health fraction, given how many already fired. */
    public static int wavesDue(List<Reinforcement> schedule, int fired, double hpFraction) {
        // A negative fired count is clamped to 0. On HARD with fired 0 and a fraction of 0.30,
        // both 0.70 and 0.35 pass, giving 2; at 0.50 it gives 1; at exactly 0.70 the first wave is
        // already due.
        int due = Math.max(0, fired);
        while (due < schedule.size() && hpFraction <= schedule.get(due).hp) {
            due++;
        }
        return due;
    }

    /**
     * How many chunin a wave actually brings, decided once when the wave fires and queued
     * together; a wave without chunin brings none.
     */
    public static int chuninCount(Reinforcement wave, DungeonScalingMath.Snapshot scaling) {
        // Otherwise the snapshot turns the wave's base chunin number into the count actually
        // spawned.
        if (wave.chunin <= 0) return 0;
        return scaling.count(wave.chunin);
    }

    /** Reinforcements to release on a pulse: at most two, never past the population cap. */
    public static int release(int pending, int alive, int cap) {
        // Example: pending 5, alive 7, cap 8 gives min(5, 1) = 1. When alive exceeds the cap, the
        // negative room is clamped to 0.
        return Math.max(0, Math.min(2, Math.min(pending, cap - alive)));
    }

    /** True once a player has dropped below the landing line. */
    public static boolean landed(double y) {
        // Strict comparison: a player standing at exactly y 12.0 has not landed.
        return y < LANDED_Y;
    }

    /** Per-run fight state. */
    private static final class Run {
        @Nullable
        ShinobiNpcEntity.CustomEntity boss;
        @Nullable
        DungeonScalingMath.Snapshot scaling;
        /**
         * Set once she dies; it stops further spawn attempts for this run.
         */
        boolean bossDown;
        /**
         * Makes tick do nothing and isCleared report true.
         */
        boolean gaveUp;
        int attempts;
        int respawns;
        /**
         * Game time before which trySpawn does nothing.
         */
        long nextTryAt;
        /**
         * Schedule entries already queued; progress also uses it for the wave number.
         */
        int fired;
        /**
         * Game time before which pulse releases nothing.
         */
        long nextPulseAt;
        /**
         * Round-robin counter over doki markers; it is never reset and is reduced modulo the
         * marker count at use.
         */
        int nextMarker;
        /**
         * Template ids waiting to be released, in first-in first-out order.
         */
        final Deque<String> pending = new ArrayDeque<>();
        /**
         * Reinforcements spawned by pulse; dead ones are pruned before targets are chosen.
         */
        final List<ShinobiNpcEntity.CustomEntity> mobs = new ArrayList<>();
        /** Doki already scaled, weakly held so unloaded doki drop out. */
        final Set<LivingEntity> scaledDoki = Collections.newSetFromMap(new WeakHashMap<>());
    }

    /**
     * A single instance serves every run, so all fight state lives in this map under key().
     */
    private final Map<String, Run> runs = new HashMap<>();

    private static String key(DungeonRunService.EncounterContext context) {
        // For example, instance "abc" gives "abc/s09_hollow"; start recovers the instance id by
        // cutting the key at its last slash.
        return context.instance.id + "/" + context.stage.segment;
    }

    @Override
    public void start(DungeonRunService.EncounterContext context) {
        // Drops state of instances that are no longer active before adding the new run. The put
        // replaces any existing state for this key, so a restart begins fresh.
        runs.keySet().removeIf(k -> !DungeonRunService.isActiveInstance(k.substring(0, k.lastIndexOf('/'))));
        DungeonFightBridge.prune();
        runs.put(key(context), new Run());
    }

    @Override
    public void tick(DungeonRunService.EncounterContext context) {
        Run run = runs.get(key(context));
        if (run == null) { // no state yet: build it and carry on next tick
            start(context);
            return;
        }
        if (run.gaveUp) {
            return;
        }
        long now = context.gameTime();
        // A null boss that is not down means she is either not yet spawned or waiting to come
        // back.
        if (run.boss == null) {
            if (!run.bossDown) trySpawn(context, run, now);
        } else {
            watchBoss(context, run, now);
        }
        // Scaling exists only after a landed player let trySpawn take a snapshot, so no adds are
        // adopted before that.
        if (run.scaling != null && now % 10L == 0L) {
            DungeonFightBridge.adoptAdds(context, run.scaling);
        }
        if (now % 20L == 0L) {
            context.adoptStrays();
        }
        // Runs on every tick call; its own nextPulseAt check sets the pace.
        pulse(context, run, now);
        if (now % 100L == 0L && !run.mobs.isEmpty()) {
            // Dead mobs are pruned first so targets are spread over the living only.
            run.mobs.removeIf(mob -> !mob.func_70089_S());
            DungeonEnemies.spreadTargets(context.members(), run.mobs);
        }
    }

    public static final String ROOM_NAME = "Demon Flute Hollow";

    @Override
    public String roomName() {
        return ROOM_NAME;
    }

    /**
     * Enemies still to deal with: the boss until she appears, whatever is alive, and the
     * reinforcements already queued but not yet released.
     */
    public static int enemiesLeft(boolean bossToCome, int alive, int queued) {
        // For example, boss still to come, 0 alive and 3 queued gives 4. Negative counts are
        // clamped to 0.
        return (bossToCome ? 1 : 0) + Math.max(0, alive) + Math.max(0, queued);
    }

    @Override
    public boolean progress(DungeonRunService.EncounterContext context, Progress out) {
        Run run = runs.get(key(context));
        if (run == null || run.gaveUp) {
            return false;
        }
        int alive = context.livingMobs();
        int queued = run.pending.size();
        // True both before her first spawn and while she waits to come back.
        boolean toCome = run.boss == null && !run.bossDown;
        out.kind = "boss";
        // She counts as the first wave, so HARD shows 3 waves; the current wave is 1 + fired,
        // capped at that total.
        out.waveCount = 1 + schedule(context.difficulty()).size();
        out.wave = Math.min(out.waveCount, 1 + run.fired);
        out.enemiesLeft = enemiesLeft(toCome, alive, queued);
        out.phase = "fight";
        // No respawns yet means she has never appeared, so the party still has to trigger her by
        // dropping in.
        if (toCome && run.respawns == 0) {
            out.phase = "trigger";
            out.waveLabel = "Tayuya";
            out.hint = "Drop into the hollow to face her";
        } else if (toCome) {
            out.waveLabel = "Tayuya";
            out.hint = "Tayuya is coming back";
        } else if (run.bossDown) {
            out.waveLabel = "Reinforcements";
            out.hint = "Tayuya is down: finish the rest";
        } else if (queued > 0) {
            out.waveLabel = "Reinforcements";
            out.hint = "Sound reinforcements are coming";
        } else if (alive > 1) {
            out.waveLabel = "Reinforcements";
            out.hint = "Cut down her reinforcements";
        } else {
            out.waveLabel = "Tayuya";
            out.hint = "Her Doki fall with her";
        }
        return true;
    }

    @Override
    public boolean isCleared(DungeonRunService.EncounterContext context) {
        Run run = runs.get(key(context));
        if (run == null) {
            return false;
        }
        // Giving up counts as cleared. Removing the entry means any later tick for the same key
        // builds fresh state through start.
        boolean cleared = run.gaveUp || (run.bossDown && context.livingMobs() <= 0);
        if (cleared) {
            runs.remove(key(context));
        }
        return cleared;
    }

    private static void trySpawn(DungeonRunService.EncounterContext context, Run run, long now) {
        // Checks only every fifth tick, and not before the retry or respawn delay ends.
        if (now < run.nextTryAt || now % 5L != 0L) {
            return;
        }
        boolean landed = false;
        for (ServerPlayerEntity p : context.members()) {
            // A member must be inside the stage box and below LANDED_Y at the same time.
            if (context.stage.box.func_72318_a(p.func_213303_ch()) && landed(p.func_226278_cu_())) {
                landed = true;
                break;
            }
        }
        if (!landed) {
            return; // wait until someone has dropped into the hollow
        }
        // Taken at each spawn attempt, even a failing one; waves later replace it with a fresh
        // snapshot.
        run.scaling = DungeonPower.snapshot(context);
        ShinobiNpcEntity.CustomEntity boss = DungeonFightBridge.spawnBoss(context, CHARACTER, VARIANT, CLEARING,
                run.scaling);
        if (boss == null) {
            run.nextTryAt = now + SPAWN_RETRY_TICKS;
            // Pre-increment: the sixth failure gives up, leaving five retries 40 ticks apart.
            if (++run.attempts >= MAX_SPAWN_ATTEMPTS) {
                IceeramenMod.LOGGER.error("Dungeon {}: Tayuya did not spawn after {} tries; opening the hollow.",
                        context.instance.id, run.attempts);
                run.gaveUp = true;
            }
            return;
        }
        run.boss = boss;
        toPerch(context, boss);
    }

    /**
     * Moves her to the start perch if there is standing room near it, facing the nearest player;
     * otherwise she stays where she spawned.
     */
    private static void toPerch(DungeonRunService.EncounterContext context, ShinobiNpcEntity.CustomEntity boss) {
        BlockPos perch = startPerch(context);
        ServerWorld world = context.world;
        Vector3d before = boss.func_213303_ch();
        // Tries the perch height first, then one block up, one down, and two up.
        for (int dy : new int[]{0, 1, -1, 2}) {
            BlockPos feet = perch.func_177981_b(dy);
            // Skips a height unless the block below the feet has a collision shape and the feet
            // and head blocks have none.
            if (world.func_180495_p(feet.func_177977_b()).func_196952_d(world, feet.func_177977_b()).func_197766_b()
                    || !world.func_180495_p(feet).func_196952_d(world, feet).func_197766_b()
                    || !world.func_180495_p(feet.func_177984_a()).func_196952_d(world, feet.func_177984_a()).func_197766_b()) {
                continue;
            }
            // She is moved before the check below, because that collision test uses her box at the
            // new spot.
            boss.func_70634_a(feet.func_177958_n() + 0.5D, feet.func_177956_o(), feet.func_177952_p() + 0.5D);
            if (world.func_226669_j_(boss)) {
                ServerPlayerEntity look = nearest(context.members(), boss.func_213303_ch());
                if (look != null) {
                    // atan2(dz, dx) minus 90 degrees gives yaw with 0 facing +Z: a player due +Z
                    // gives atan2(d, 0) = 90, then 0. Body, head and render yaw are all set so she
                    // visibly faces them.
                    float yaw = (float) (Math.toDegrees(Math.atan2(
                            look.func_226281_cx_() - boss.func_226281_cx_(),
                            look.func_226277_ct_() - boss.func_226277_ct_())) - 90.0D);
                    boss.field_70177_z = yaw;
                    boss.field_70759_as = yaw;
                    boss.field_70761_aq = yaw;
                }
                return;
            }
        }
        // No height fitted, so she returns to where she spawned.
        boss.func_70634_a(before.field_72450_a, before.field_72448_b, before.field_72449_c);
        IceeramenMod.LOGGER.warn("Dungeon {}: no standing room on Tayuya's perch {}; she starts by the clearing.",
                context.instance.id, perch);
    }

    /** Start perch: the perch named by her boss marker, else the boss marker itself, else the default. */
    static BlockPos startPerch(DungeonRunService.EncounterContext context) {
        String perchId = null;
        BlockPos bossPos = null;
        // When several boss markers carry her id, the last one wins for both position and perch
        // id.
        for (DungeonDefinition.Marker m : context.markers("boss")) {
            if (!CHARACTER.equals(m.id)) continue;
            bossPos = m.pos;
            if (m.data != null && m.data.has("start_perch")) {
                perchId = m.data.get("start_perch").getAsString();
            }
        }
        // A perch id that matches no perch marker falls back to the boss marker position, which is
        // always set whenever a perch id is.
        if (perchId != null) {
            for (DungeonDefinition.Marker m : context.markers("perch")) {
                if (perchId.equals(m.id)) return m.pos;
            }
        }
        return bossPos != null ? bossPos : DEFAULT_PERCH;
    }

    private static void watchBoss(DungeonRunService.EncounterContext context, Run run, long now) {
        ShinobiNpcEntity.CustomEntity boss = run.boss;
        if (boss == null) {
            return;
        }
        if (!boss.func_70089_S()) {
            // Zero health or a running death timer counts as a death; otherwise she left the world
            // without dying.
            if (boss.func_110143_aJ() <= 0.0F || boss.field_70725_aQ > 0) {
                run.bossDown = true;
                // Unreleased reinforcements are dropped, but those already spawned must still be
                // killed before isCleared passes.
                run.pending.clear();
                IceeramenMod.LOGGER.info("Dungeon {}: Tayuya is down.", context.instance.id);
            } else if (++run.respawns <= MAX_RESPAWNS) {
                IceeramenMod.LOGGER.warn("Dungeon {}: Tayuya left without dying; she comes back.",
                        context.instance.id);
                run.nextTryAt = now + RESPAWN_DELAY_TICKS;
            } else {
                IceeramenMod.LOGGER.error("Dungeon {}: Tayuya keeps leaving; opening the hollow.",
                        context.instance.id);
                run.gaveUp = true;
            }
            // With no boss, the next tick goes back to trySpawn, which waits out nextTryAt and
            // again needs a landed player.
            run.boss = null;
            return;
        }
        if (now % 10L != 0L) {
            return;
        }
        scaleDoki(boss, run);
        List<Reinforcement> schedule = schedule(context.difficulty());
        // Max health is floored at 1 to avoid dividing by zero; for example, 210 of 300 gives 0.70
        // and fires the first wave.
        double hp = boss.func_110143_aJ() / Math.max(1.0F, boss.func_110138_aP());
        int due = wavesDue(schedule, run.fired, hp);
        // A single big hit that crosses both thresholds queues both waves in the same check.
        while (run.fired < due) {
            Reinforcement wave = schedule.get(run.fired);
            // A fresh snapshot per wave sets both this wave's chunin count and later pulse caps
            // from the current party.
            run.scaling = DungeonPower.snapshot(context);
            run.pending.addAll(wave.roster(chuninCount(wave, run.scaling)));
            // Pulls a lapsed pulse time up to now so pulse, which runs later in the same tick, can
            // release at once; a future pulse time is kept.
            if (run.nextPulseAt < now) run.nextPulseAt = now;
            IceeramenMod.LOGGER.info("Dungeon {}: Tayuya at {}%, reinforcements {} ({} queued).",
                    context.instance.id, Math.round(hp * 100.0D), wave, run.pending.size());
            run.fired++;
        }
    }

    /** Scales the incoming damage of each of her doki once, by the over-cap factor. */
    private static void scaleDoki(ShinobiNpcEntity.CustomEntity boss, Run run) {
        List<DokiEntity> doki = DokiConductor.dokiOf(boss);
        if (doki.isEmpty()) {
            return;
        }
        // -1 marks the factor as not yet computed; it is computed at most once per call, and only
        // when some doki is new.
        double factor = -1.0D;
        for (DokiEntity d : doki) {
            // The set keeps each doki from being scaled twice.
            if (run.scaledDoki.contains(d)) {
                continue;
            }
            if (factor < 0.0D) {
                factor = overCapFactor(boss);
            }
            DungeonEnemies.scaleIncoming(d, factor);
            run.scaledDoki.add(d);
        }
    }

    /**
     * Ratio of the boss's actual max health to the health her template and encounter scaling ask
     * for, capped at 1. Any missing reference applies no scaling.
     */
    static double overCapFactor(ShinobiNpcEntity.CustomEntity boss) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounterOf(boss);
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(boss.getTemplateId());
        if (encounter == null || template == null) {
            return 1.0D;
        }
        // Example: base 200 at level 10 gives 200 × 1.45 = 290 with both multipliers at 1; an
        // actual max of 145 gives a factor of 0.5.
        double desired = template.getHealthBase() * (1.0D + encounter.scaling.level * 0.045D)
                * encounter.scaling.healthMultiplier * encounter.spec.effectiveHealthScale();
        // The factor is capped at 1, so it never makes doki take more damage; a desired value of 1
        // or less also yields 1.
        return desired <= 1.0D ? 1.0D : Math.min(1.0D, boss.func_110138_aP() / desired);
    }

    private static void pulse(DungeonRunService.EncounterContext context, Run run, long now) {
        // Scaling is set whenever waves have been queued, because each wave takes a snapshot
        // first.
        if (run.pending.isEmpty() || run.scaling == null || now < run.nextPulseAt) {
            return;
        }
        List<DungeonDefinition.Marker> markers = dokiMarkers(context);
        if (markers.isEmpty()) {
            IceeramenMod.LOGGER.warn("Dungeon {}: no doki spawn markers; reinforcements dropped.", context.instance.id);
            // The whole queue is dropped, so progress stops counting it.
            run.pending.clear();
            return;
        }
        int count = release(run.pending.size(), context.livingMobs(), run.scaling.aliveCap());
        if (count <= 0) {
            return;
        }
        // The 60-tick gap is set only when something is released; a pulse blocked by the cap tries
        // again on the next tick.
        run.nextPulseAt = now + 60L;
        List<ServerPlayerEntity> members = context.members();
        run.mobs.removeIf(mob -> !mob.func_70089_S());
        // A failed spawn still uses up its template.
        for (int i = 0; i < count && !run.pending.isEmpty(); i++) {
            String template = run.pending.poll();
            // Markers are used in turn, carrying on across pulses.
            DungeonDefinition.Marker marker = markers.get((run.nextMarker++) % markers.size());
            Vector3d pos = Vector3d.func_237492_c_(marker.pos);
            // Chosen per spawn; each new mob joins the list first, so the next pick sees it.
            ServerPlayerEntity target = DungeonEnemies.leastTargeted(members, run.mobs, pos);
            ShinobiNpcEntity.CustomEntity npc = DungeonEnemies.spawn(context, template, pos,
                    DungeonScalingMath.Role.WAVE, run.scaling, target);
            if (npc != null) {
                run.mobs.add(npc);
            }
        }
    }

    /** Spawn markers in the "doki" group. */
    private static List<DungeonDefinition.Marker> dokiMarkers(DungeonRunService.EncounterContext context) {
        List<DungeonDefinition.Marker> out = new ArrayList<>();
        for (DungeonDefinition.Marker m : context.markers("spawn")) {
            // Markers without data or without a group count as no group.
            String group = m.data != null && m.data.has("group") ? m.data.get("group").getAsString() : "";
            if ("doki".equals(group)) {
                out.add(m);
            }
        }
        return out;
    }

    @Nullable
    private static ServerPlayerEntity nearest(List<ServerPlayerEntity> members, Vector3d from) {
        ServerPlayerEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayerEntity p : members) {
            // Squared distance is enough for comparing; an empty member list gives null.
            double d = p.func_213303_ch().func_72436_e(from);
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    /** Registers this encounter for its dungeon segment. */
    public static void register() {
        // INSTANCE is set during class initialisation, which finishes before setup calls this.
        DungeonEncounterConfig.register(DUNGEON, SEGMENT, INSTANCE);
    }

    private static final TayuyaHollowBoss INSTANCE = new TayuyaHollowBoss();

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        register();
    }
}
