package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSites;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A ranged target drill: stationary marks stand in a ring around a center (or on
 * authored places) and the player has to hit every target from range; the step
 * resolves once all targets are hit. Melee hits on targets don't count. Decoys
 * stand on the line from the center to some of the targets; every decoy hit is
 * recorded as a miss, and going past {@code decoy_limit} misses resets the count
 * and the drill starts over. Marks that get knocked away are put back home and
 * missing ones are respawned.
 *
 * Params: {@code targets} (1-12, default 9), {@code decoys} (0-8, default 3),
 * {@code decoy_limit} (0-5, default 0), {@code center} (a {@link ChronicleSites}
 * place, default the step's point), {@code radius} (4-16, default 8), {@code arc}
 * (degrees the ring spans, 30-360, default 360), {@code yaw} (the ring's
 * direction, default 0), {@code decoy_at} (how far along the line to a target a
 * decoy stands, 0.3-0.8, default 0.55), {@code on_hit} (light, the default: a hit
 * target stays standing with the lit skin and a gold name; drop: a hit target
 * vanishes in smoke), {@code label} (the objective line's noun, default
 * "Targets"), {@code target_points} / {@code decoy_points} (exact places, one per
 * target/decoy, site#anchor, used instead of the ring), {@code target} /
 * {@code decoy} (actor specs {template, name, skin, lit_skin}).
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class BeamDrillHook implements ChronicleHooks.Hook {

    public static final String ID = "beam_drill";

    // Mission data keys: bit i of the done mask is target i; misses counts decoy hits.
    static final String DONE_MASK = "done_mask";
    static final String MISSES = "misses";
    // How many times the drill has started over.
    static final String RESTARTS = "restarts";
    static final String SCRATCH = "beam_drill.actors";
    static final String LAST_AUTOPILOT = "autopilot_hit";

    private static final List<String> KEYS = Arrays.asList("targets", "decoys",
            "radius", "decoy_at", "yaw", "arc", "center", "target", "decoy",
            "on_hit", "label", "decoy_limit", "target_points", "decoy_points");
    private static final List<String> ACTOR_KEYS = Arrays.asList("template", "name", "skin", "lit_skin");

    private static final ResourceLocation SUBSTITUTION_SOUND =
            new ResourceLocation("iceeramen", "substitution");

    /** One drill mark: the player it belongs to, its kind and its index. */
    static final class Slot {
        final UUID owner;
        final boolean target;
        final int index;
        Slot(UUID owner, boolean target, int index) {
            this.owner = owner;
            this.target = target;
            this.index = index;
        }
    }

    /** One recorded hit on a mark; melee marks a hit made with bare hands. */
    static final class Hit {
        final boolean target;
        final int index;
        final boolean melee;
        Hit(boolean target, int index, boolean melee) {
            this.target = target;
            this.index = index;
            this.melee = melee;
        }
    }

    /** One placed mark: its kind, index, home spot and the spawned entity's id. */
    static final class Actor {
        final boolean target;
        final int index;
        final Vector3d home;
        UUID id;
        Actor(boolean target, int index, Vector3d home) {
            this.target = target;
            this.index = index;
            this.home = home;
        }
    }

    /** mark entity uuid → its slot. */
    static final Map<UUID, Slot> SLOTS = new ConcurrentHashMap<>();
    /** player uuid → hits recorded since that player's drill last ticked. */
    static final Map<UUID, List<Hit>> PENDING = new ConcurrentHashMap<>();

    /**
     * Collects every problem instead of stopping at the first one. An empty list means the params
     * passed.
     */
    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, com.google.gson.JsonElement> e : params.entrySet()) {
            if (!KEYS.contains(e.getKey())) problems.add("unknown parameter " + e.getKey() + " (allowed: " + KEYS + ")");
        }
        range(params, "targets", 1, 12, problems);
        range(params, "decoys", 0, 8, problems);
        range(params, "radius", 4, 16, problems);
        range(params, "arc", 30, 360, problems);
        range(params, "yaw", -360, 360, problems);
        range(params, "decoy_limit", 0, 5, problems);
        if (params.has("decoy_at")) {
            com.google.gson.JsonElement d = params.get("decoy_at");
            if (!d.isJsonPrimitive() || !d.getAsJsonPrimitive().isNumber()
                    || d.getAsDouble() < 0.3 || d.getAsDouble() > 0.8)
                problems.add("decoy_at must be a number 0.3-0.8");
        }
        if (params.has("center") && string(params, "center") == null)
            problems.add("center must be a site or site#anchor");
        if (params.has("on_hit")) {
            String o = string(params, "on_hit");
            if (!"light".equals(o) && !"drop".equals(o))
                problems.add("on_hit must be light or drop");
        }
        if (params.has("label") && string(params, "label") == null)
            problems.add("label must be text");
        points(params, "target_points", problems);
        points(params, "decoy_points", problems);
        // The size is compared against targets, or 9 when unset, so authored places and the target
        // count can't disagree.
        if (params.has("target_points") && params.get("target_points").isJsonArray()
                && params.getAsJsonArray("target_points").size()
                        != integer(params, "targets", 9))
            problems.add("target_points must list one place per target");
        if (params.has("decoy_points") && params.get("decoy_points").isJsonArray()
                && params.getAsJsonArray("decoy_points").size()
                        != integer(params, "decoys", 3))
            problems.add("decoy_points must list one place per decoy");
        actor(params, "target", true, problems);
        // A decoy actor spec is required only when decoys, default 3, is above zero.
        actor(params, "decoy", integer(params, "decoys", 3) > 0, problems);
        // Keeping decoys at or below targets lets place give each decoy its own target.
        if (integer(params, "decoys", 3) > integer(params, "targets", 9))
            problems.add("decoys can't outnumber targets");
        return problems;
    }

    /**
     * Rejects a missing list, an empty list, or any entry that is not non-blank text. Whether an
     * entry resolves is checked only at placement.
     */
    private static void points(JsonObject params, String key, List<String> problems) {
        if (!params.has(key)) return;
        com.google.gson.JsonElement v = params.get(key);
        if (!v.isJsonArray() || v.getAsJsonArray().size() == 0) {
            problems.add(key + " must be a list of places (site#anchor)");
            return;
        }
        for (com.google.gson.JsonElement e : v.getAsJsonArray()) {
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()
                    || e.getAsString().trim().isEmpty())
                problems.add(key + " entries must be places (site#anchor)");
        }
    }

    /** The exact floor points {@code key} names, or null when unauthored (or any
     *  entry does not resolve). */
    @Nullable
    private static List<Vector3d> exact(ChronicleHooks.Context c, String key) {
        com.google.gson.JsonElement v = c.params.get(key);
        if (v == null || !v.isJsonArray()) return null;
        List<Vector3d> out = new ArrayList<>();
        for (com.google.gson.JsonElement e : v.getAsJsonArray()) {
            ChronicleSites.Point p = c.place(e.getAsString());
            // A single unresolved entry voids the whole list. For target_points that falls back to
            // the ring. For decoy_points it means no decoys are placed.
            if (p == null) return null;
            // The +0.5 centers the spot on the block's x and z.
            out.add(new Vector3d(p.x + 0.5, p.y, p.z + 0.5));
        }
        return out;
    }

    /**
     * A missing spec is a problem only when required is true. Every key must be one of ACTOR_KEYS
     * with a text value, and template and name must be present.
     */
    private static void actor(JsonObject params, String key, boolean required, List<String> problems) {
        com.google.gson.JsonElement v = params.get(key);
        if (v == null) {
            if (required) problems.add(key + " (an actor: template, name, skin) is required");
            return;
        }
        if (!v.isJsonObject()) {
            problems.add(key + " must be an actor object");
            return;
        }
        JsonObject o = v.getAsJsonObject();
        for (Map.Entry<String, com.google.gson.JsonElement> e : o.entrySet()) {
            if (!ACTOR_KEYS.contains(e.getKey())) {
                problems.add(key + ": unknown key " + e.getKey() + " (allowed: " + ACTOR_KEYS + ")");
            } else if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isString()) {
                problems.add(key + "." + e.getKey() + " must be text");
            }
        }
        if (string(o, "template") == null) problems.add(key + ".template is required");
        if (string(o, "name") == null) problems.add(key + ".name (a speaker id) is required");
    }

    /**
     * Returns "+" once every target is hit, and null while the drill is still open or not yet
     * placed.
     */
    @Nullable
    @Override
    public String tick(ChronicleHooks.Context c) {
        if (!(c.player.field_70170_p instanceof ServerWorld)) return null;
        ServerWorld world = (ServerWorld) c.player.field_70170_p;
        int targets = integer(c.params, "targets", 9);
        // Bit i stands for target i, so with 9 targets full is 511 (nine low bits set). validate
        // caps targets at 12, which keeps the shift well inside an int.
        int full = (1 << targets) - 1;
        List<Actor> actors = actors(c);
        if (actors == null) {
            // No formation yet: place it.
            actors = place(c, world);
            // Returning null keeps the step open, so placement is attempted again on the next
            // tick.
            if (actors == null) return null; // no center or not enough floor yet
            // Caching the formation means placement runs once per step. While place returns null,
            // it is retried on every tick.
            c.scratch.put(SCRATCH, actors);
        }

        int mask = c.data.func_74762_e(DONE_MASK);
        boolean drop = "drop".equals(string(c.params, "on_hit"));
        // Removing the whole list takes every hit recorded so far. Hits that arrive after this
        // call start a fresh list for the next tick.
        List<Hit> hits = PENDING.remove(c.player.func_110124_au());
        if (hits != null) {
            boolean meleeTold = false;
            for (Hit h : hits) {
                if (!h.target) {
                    int misses = c.data.func_74762_e(MISSES) + 1;
                    c.data.func_74768_a(MISSES, misses);
                    // With the default decoy_limit of 0, the first decoy hit restarts the drill.
                    // With a limit of 2, the third decoy hit restarts it.
                    if (misses > integer(c.params, "decoy_limit", 0)) {
                        // Past the limit: the count resets and the drill starts over.
                        restart(c, world, actors);
                        // The local mask must match the done mask that restart just cleared. The
                        // break discards the rest of this batch, so no hit made before the restart
                        // counts after it.
                        mask = 0;
                        break;
                    }
                    continue;
                }
                if (h.melee) {
                    // A fist on a target doesn't count: say so once per tick.
                    if (!meleeTold) {
                        c.player.func_146105_b(
                                new StringTextComponent("Not with your fists: reach it from where you stand.")
                                        .func_240699_a_(TextFormatting.GRAY), true);
                        meleeTold = true;
                    }
                    continue;
                }
                int bit = 1 << h.index;
                // A repeated hit on a target that is already done changes nothing and sends no
                // message.
                if ((mask & bit) != 0) continue; // already counted
                mask |= bit;
                // The mask is saved after each hit, so progress survives even if a later decoy hit
                // in the same batch restarts the drill.
                c.data.func_74768_a(DONE_MASK, mask);
                Actor mark = find(actors, true, h.index);
                Entity e = mark == null || mark.id == null ? null : world.func_217461_a(mark.id);
                if (e instanceof ShinobiNpcEntity.CustomEntity) {
                    ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) e;
                    if (drop) {
                        // Drop: the mark vanishes in smoke.
                        smoke(c.player, npc.func_213303_ch());
                        SLOTS.remove(npc.func_110124_au());
                        npc.func_70106_y();
                        // Clearing the id makes the autopilot skip this mark. The keep-home loop
                        // also skips it because it is a dropped target that was hit.
                        mark.id = null;
                    } else {
                        // Light: the mark stays standing with the lit skin and a gold name.
                        String lit = string(object(c.params, "target"), "lit_skin");
                        if (lit != null)
                            npc.setSkinPath("textures/entity/shinobi_imported/" + lit);
                        npc.func_200203_b(name(object(c.params, "target"))
                                .func_240699_a_(TextFormatting.GOLD));
                        sound(c.player, npc.func_213303_ch(),
                                SoundEvents.field_193808_ex, 0.8f, 1.4f);
                    }
                }
                int done = Integer.bitCount(mask);
                c.player.func_146105_b(
                        new StringTextComponent(label(c) + ": " + done + "/" + targets)
                                .func_240699_a_(TextFormatting.GOLD), true);
                ChronicleHookAccess.changed(c.player, "beam drill");
            }
        }

        if ((mask & full) == full) return "+"; // every target hit

        // Keep every live mark at home and healthy; respawn missing ones (dropped
        // targets that were hit stay gone).
        for (Actor mark : actors) {
            // Respawn is skipped only for targets that were dropped after being hit. Lit targets
            // and decoys are always brought back.
            if (mark.target && (mask & (1 << mark.index)) != 0 && drop) continue;
            Entity e = mark.id == null ? null : world.func_217461_a(mark.id);
            if (e == null || !e.func_70089_S()) {
                spawn(c, world, mark);
                continue;
            }
            // The mark is moved back only when it has drifted more than 0.4 blocks (0.16 is the
            // squared distance), so small jitter does not cause constant teleports.
            if (e.func_213303_ch().func_72436_e(mark.home) > 0.16) {
                // Motion is zeroed first, so the mark does not slide away again after the
                // teleport.
                e.func_213317_d(Vector3d.field_186680_a);
                e.func_70634_a(mark.home.field_72450_a, mark.home.field_72448_b, mark.home.field_72449_c);
            }
            // Full health and no fire.
            if (e instanceof LivingEntity) {
                LivingEntity live = (LivingEntity) e;
                if (live.func_110143_aJ() < live.func_110138_aP()) live.func_70606_j(live.func_110138_aP());
                live.func_70066_B();
            }
        }
        return null;
    }

    /** Reset the count and the targets' look, and tell the player to start over. */
    private void restart(ChronicleHooks.Context c, ServerWorld world, List<Actor> actors) {
        c.data.func_74768_a(DONE_MASK, 0);
        c.data.func_74768_a(MISSES, 0);
        c.data.func_74768_a(RESTARTS, c.data.func_74762_e(RESTARTS) + 1);
        JsonObject spec = object(c.params, "target");
        String skin = string(spec, "skin");
        for (Actor a : actors) {
            if (!a.target) continue;
            Entity e = a.id == null ? null : world.func_217461_a(a.id);
            if (e instanceof ShinobiNpcEntity.CustomEntity) {
                ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) e;
                if (skin != null)
                    npc.setSkinPath("textures/entity/shinobi_imported/" + skin);
                npc.func_200203_b(name(spec));
            }
        }
        sound(c.player, c.player.func_213303_ch(), SoundEvents.field_187679_dF, 0.9f, 0.6f);
        // Example: mission "m1" at step "s2" looks up "chronicle.m1.s2.miss" and falls back to the
        // fixed line when it has no text.
        String key = "chronicle." + c.mission.id + "." + c.step.id + ".miss";
        String line = ChronicleHookAccess.hasText(key) ? ChronicleHookAccess.text(key, c.player)
                : "You hit one you were meant to miss. Start over.";
        c.player.func_146105_b(new StringTextComponent(line).func_240699_a_(TextFormatting.RED), false);
        ChronicleHookAccess.changed(c.player, "beam drill restart");
    }

    @Override
    @Nullable
    public String progress(ChronicleHooks.Context c) {
        int targets = integer(c.params, "targets", 9);
        int done = c.data.func_74762_e(DONE_MASK);
        // Math.min caps the shown count at the target total.
        String base = label(c) + ": " + Math.min(targets, Integer.bitCount(done)) + "/" + targets;
        int decoys = integer(c.params, "decoys", 3);
        // The count shown is the configured decoys number, even if fewer decoys found floor.
        return decoys > 0 ? base + " · don't touch the " + decoys + " in the line" : base;
    }

    @Override
    public boolean interact(ChronicleHooks.Context c, Entity target) {
        Slot slot = target == null ? null : SLOTS.get(target.func_110124_au());
        // Only the owner's own marks are handled. Any other entity returns false and is passed on.
        if (slot == null || !slot.owner.equals(c.player.func_110124_au())) return false;
        c.player.func_146105_b(
                new StringTextComponent(slot.target
                        ? "Hit it from range: a jutsu, not your hands."
                        : "Leave this one standing.").func_240699_a_(TextFormatting.GRAY), true);
        return true;
    }

    @Override
    public void end(ChronicleHooks.Context c) {
        List<Actor> actors = actors(c);
        if (actors != null && c.player.field_70170_p instanceof ServerWorld) {
            ServerWorld world = (ServerWorld) c.player.field_70170_p;
            for (Actor a : actors) {
                if (a.id == null) continue;
                SLOTS.remove(a.id);
                Entity e = world.func_217461_a(a.id);
                if (e != null) e.func_70106_y();
            }
        }
        // This sweep also clears any of this player's slots that the actor list no longer reaches.
        SLOTS.values().removeIf(s -> s.owner.equals(c.player.func_110124_au()));
        PENDING.remove(c.player.func_110124_au());
        // Clearing scratch makes the next start of the step place a fresh formation.
        c.scratch.remove(SCRATCH);
    }

    /** Autopilot: hits the next target not yet hit, with a pause of 30 between hits. */
    @Override
    public void autopilot(ChronicleHooks.Context c) {
        List<Actor> actors = actors(c);
        if (actors == null || !(c.player.field_70170_p instanceof ServerWorld)) return;
        // LAST_AUTOPILOT reads as 0 until it is first set, so the first call can hit at once.
        // After that, hits come at least 30 units of c.now() apart.
        if (c.now() - c.data.func_74763_f(LAST_AUTOPILOT) < 30) return;
        ServerWorld world = (ServerWorld) c.player.field_70170_p;
        int mask = c.data.func_74762_e(DONE_MASK);
        for (Actor a : actors) {
            if (!a.target || (mask & (1 << a.index)) != 0 || a.id == null) continue;
            Entity e = world.func_217461_a(a.id);
            if (e == null) continue;
            // The time is stamped before the attack, and the method returns after one hit, so each
            // call lands at most one hit.
            c.data.func_74772_a(LAST_AUTOPILOT, c.now());
            // An indirect hit from the player, so it isn't taken for melee.
            e.func_70097_a(DamageSource.func_76354_b(c.player, c.player), 1.0f);
            return;
        }
    }

    /**
     * Every attack on a drill mark is cancelled; hits by the mark's owner become
     * hit records that the owner's next tick picks up.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity living = event.getEntityLiving();
        if (living == null || living.field_70170_p.field_72995_K) return;
        Slot slot = SLOTS.get(living.func_110124_au());
        if (slot == null) return;
        // Cancelling at HIGHEST priority means a drill mark never takes damage from anyone. Only
        // the owner's hits go on to be recorded.
        event.setCanceled(true);
        DamageSource source = event.getSource();
        // The true source is preferred, so a projectile's shooter is the attacker. The direct
        // entity is used only when there is no true source.
        Entity attacker = source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f();
        if (attacker == null || !slot.owner.equals(attacker.func_110124_au())) return;
        // A hit counts as melee only when the direct entity is the attacker itself and the source
        // type is "player". A projectile has a different direct entity, and the autopilot's
        // indirect source has a different type, so neither counts as melee.
        boolean melee = source.func_76364_f() == attacker && "player".equals(source.func_76355_l());
        // computeIfAbsent keeps one list per owner, and the owner's next tick takes that list
        // whole.
        PENDING.computeIfAbsent(slot.owner,
                        k -> java.util.Collections.synchronizedList(new ArrayList<>()))
                .add(new Hit(slot.target, slot.index, melee));
    }

    /**
     * Lay the formation: targets spread evenly over the floor found along a ring
     * (or an arc of it) around the center, and each decoy on the line from the
     * center to one of the targets, {@code decoy_at} of the way out. Authored
     * places are used as they are. Null when there is no center or not enough
     * floor for the targets.
     */
    @Nullable
    private List<Actor> place(ChronicleHooks.Context c, ServerWorld world) {
        String centerRef = string(c.params, "center");
        ChronicleSites.Point p = centerRef == null ? c.point : c.place(centerRef);
        if (p == null) return null;
        int targets = integer(c.params, "targets", 9);
        int decoys = integer(c.params, "decoys", 3);
        double radius = integer(c.params, "radius", 8);
        double arc = integer(c.params, "arc", 360);
        double yaw = integer(c.params, "yaw", 0);
        double decoyAt = number(c.params, "decoy_at", 0.55);
        Vector3d center = new Vector3d(p.x + 0.5, p.y, p.z + 0.5);

        // Authored places: one exact spot per target and decoy.
        List<Vector3d> authored = exact(c, "target_points");
        if (authored != null) {
            List<Actor> actors = new ArrayList<>();
            // The authored list sets the target count. validate requires it to equal targets,
            // which keeps the done mask bits and full in step.
            for (int i = 0; i < authored.size(); i++)
                actors.add(new Actor(true, i, authored.get(i)));
            List<Vector3d> decoyPoints = exact(c, "decoy_points");
            if (decoyPoints != null) {
                for (int i = 0; i < decoyPoints.size(); i++)
                    actors.add(new Actor(false, i, decoyPoints.get(i)));
            }
            boolean dropM = "drop".equals(string(c.params, "on_hit"));
            int mask = c.data.func_74762_e(DONE_MASK);
            for (Actor a : actors) {
                // A re-placed formation (for example, after the scratch was lost) must not bring
                // back targets that were already dropped. The done mask lives in mission data, not
                // in scratch.
                if (dropM && a.target && (mask & (1 << a.index)) != 0) continue;
                spawn(c, world, a);
            }
            ChronicleHookAccess.changed(c.player, "beam drill placed");
            return actors;
        }

        List<Vector3d> floor = new ArrayList<>();
        int wheel = 72;
        for (int i = 0; i < wheel; i++) {
            // A full ring divides by wheel, so bearing 360 is not a repeat of bearing 0, giving 5
            // degree steps. A partial arc divides by wheel - 1 so both ends are included. For
            // example, arc 90 at yaw 0 runs from -45 to +45.
            double yawI = arc >= 360 ? yaw + 360.0 * i / wheel
                                     : yaw - arc / 2 + arc * i / (wheel - 1);
            // No floor at full radius: step inward, but never under three blocks.
            for (double h = radius; h >= Math.max(3, radius * 0.6); h -= 1.0) {
                Vector3d spot = floor(world, center, yawI, h);
                if (spot != null) {
                    floor.add(spot);
                    break;
                }
            }
        }
        if (floor.size() < targets) {
            // Not enough floor for every target: no formation.
            ChronicleHookAccess.changed(c.player, "beam drill: too few floors");
            return null;
        }

        List<Actor> actors = new ArrayList<>();
        for (int i = 0; i < targets; i++) {
            // Spread the targets evenly around the wheel.
            int wi = (int) Math.floor((i + 0.5) * floor.size() / targets) % floor.size();
            actors.add(new Actor(true, i, floor.get(wi)));
        }
        for (int d = 0; d < decoys; d++) {
            // Decoys are spread over the targets the same way. With 9 targets and 3 decoys they
            // claim targets 1, 4 and 7. validate keeps decoys at or below targets, so no two
            // decoys claim the same target. With 0 decoys the loop never runs, so the division
            // never happens.
            Actor claimed = actors.get((int) Math.floor((d + 0.5) * targets / decoys) % targets);
            Vector3d line = claimed.home.func_178788_d(center);
            // This is the inverse of the bearing mapping in floor() (x = -sin, z = cos), so the
            // decoy lands on the line toward its claimed target.
            double yawTowards = Math.toDegrees(Math.atan2(-line.field_72450_a, line.field_72449_c));
            // Example: a target 8 blocks out with decoy_at 0.55 puts its decoy about 4.4 blocks
            // from the center.
            double horizontal = Math.sqrt(line.field_72450_a * line.field_72450_a
                    + line.field_72449_c * line.field_72449_c) * decoyAt;
            // No floor at the exact depth: search a little either way along the line.
            Vector3d spot = null;
            // Step 0 tries the exact depth. Later steps try 0.5, 1.0, 1.5 and 2.0 blocks further
            // out, then the same distances further in. If every try fails, this decoy is not
            // placed, so fewer decoys can stand than configured.
            for (double step = 0; spot == null && step < 2.5; step += 0.5) {
                spot = floor(world, center, yawTowards, horizontal + step);
                if (spot == null) spot = floor(world, center, yawTowards, horizontal - step);
            }
            if (spot != null) actors.add(new Actor(false, d, spot));
        }
        boolean drop = "drop".equals(string(c.params, "on_hit"));
        int mask = c.data.func_74762_e(DONE_MASK);
        for (Actor a : actors) {
            if (drop && a.target && (mask & (1 << a.index)) != 0) continue;
            spawn(c, world, a);
        }
        ChronicleHookAccess.changed(c.player, "beam drill placed");
        return actors;
    }

    /** The nearest floor a body fits on along a horizontal bearing, or null. */
    @Nullable
    static Vector3d floor(ServerWorld world, Vector3d center, double yawDegrees, double horizontal) {
        double yaw = Math.toRadians(yawDegrees);
        int x = MathHelper.func_76128_c(center.field_72450_a - Math.sin(yaw) * horizontal);
        int z = MathHelper.func_76128_c(center.field_72449_c + Math.cos(yaw) * horizontal);
        int baseY = MathHelper.func_76128_c(center.field_72448_b);
        for (int dy = 0; dy <= 9; dy++) {
            // The probe alternates around the center height, trying offsets 0, -1, +1, -2, +2, -3,
            // +3, -4, +4, -5, so the nearest fitting floor wins and ties go downward.
            int y = baseY + (dy % 2 == 0 ? dy / 2 : -(dy + 1) / 2);
            if (y - baseY > 4 || baseY - y > 5) continue; // at most 4 up, 5 down
            BlockPos pos = new BlockPos(x, y, z);
            // An unloaded column ends the whole search instead of trying the next height, so
            // placement never loads chunks.
            if (!world.func_175667_e(pos)) return null; // outside the loaded world
            Vector3d standing = ShinobiNpcSpawnSafety.resolveStableStandingPosition(world, pos);
            if (standing == null) continue;
            return standing;
        }
        return null;
    }

    /**
     * Does nothing when the spec has no template or the spawn fails. In that case actor.id keeps
     * its old value and the next tick tries again.
     */
    private void spawn(ChronicleHooks.Context c, ServerWorld world, Actor actor) {
        JsonObject o = object(c.params, actor.target ? "target" : "decoy");
        String template = string(o, "template");
        if (template == null) return;
        ShinobiNpcEntity.CustomEntity npc = ChronicleHookAccess.spawnContact(c,
                template,
                new net.minecraft.util.math.BlockPos(actor.home.field_72450_a, actor.home.field_72448_b,
                        actor.home.field_72449_c),
                string(o, "name"), string(o, "skin"), 1);
        if (npc == null) return;
        npc.func_184224_h(false);
        // Pin the mark to its home spot.
        npc.func_213317_d(Vector3d.field_186680_a);
        npc.func_70634_a(actor.home.field_72450_a, actor.home.field_72448_b, actor.home.field_72449_c);
        // Face the center.
        String centerRef = string(c.params, "center");
        ChronicleSites.Point cp = centerRef == null ? c.point : c.place(centerRef);
        Vector3d toCenter = actor.home.func_178788_d(cp == null ? c.player.func_213303_ch()
                : new Vector3d(cp.x + 0.5, cp.y, cp.z + 0.5));
        // toCenter points from the ring's center (or the player) out to the mark. Adding 180 turns
        // the mark to look back toward that point.
        float facing = (float) Math.toDegrees(Math.atan2(-toCenter.field_72450_a, toCenter.field_72449_c)) + 180;
        npc.field_70177_z = facing;
        npc.field_70759_as = facing;
        npc.field_70761_aq = facing;
        npc.func_200203_b(name(o));
        // A light-mode target respawned after being hit comes back already lit, so its look
        // matches the done mask.
        if (actor.target && (c.data.func_74762_e(DONE_MASK) & (1 << actor.index)) != 0) {
            // Already hit: wear the lit skin and the gold name.
            String hitSkin = string(o, "lit_skin");
            if (hitSkin != null)
                npc.setSkinPath("textures/entity/shinobi_imported/" + hitSkin);
            npc.func_200203_b(name(o).func_240699_a_(TextFormatting.GOLD));
        }
        actor.id = npc.func_110124_au();
        // Register the mark so attacks on it become hit records.
        SLOTS.put(npc.func_110124_au(), new Slot(c.player.func_110124_au(), actor.target, actor.index));
    }

    /** The placed marks kept in the step's scratch, or null. */
    @Nullable
    private static List<Actor> actors(ChronicleHooks.Context c) {
        Object raw = c.scratch.get(SCRATCH);
        return raw instanceof List ? (List<Actor>) raw : null;
    }

    @Nullable
    private static Actor find(List<Actor> actors, boolean target, int index) {
        for (Actor a : actors) {
            if (a.target == target && a.index == index) return a;
        }
        return null;
    }

    /** The objective line's noun, default "Targets". */
    private static String label(ChronicleHooks.Context c) {
        String label = string(c.params, "label");
        return label == null ? "Targets" : label;
    }

    /** The actor's speaker name when it has text, otherwise "Target". */
    private static net.minecraft.util.text.IFormattableTextComponent name(@Nullable JsonObject o) {
        String id = o == null ? null : string(o, "name");
        String key = "chronicle.speaker." + id;
        return new StringTextComponent(id != null && ChronicleHookAccess.hasText(key)
                ? ChronicleHookAccess.text(key) : "Target");
    }

    /** A mark vanishing: the substitution puff and its sound. */
    private static void smoke(net.minecraft.entity.player.ServerPlayerEntity player,
                              Vector3d at) {
        JutsuVisualBurstNetwork.sendTo(player, 14,
                at, new Vector3d(0.0, 1.0, 0.0), 1.0f, 0, player.func_70681_au().nextInt());
        SoundEvent puff = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
        if (puff != null) sound(player, at, puff, 0.75f, 1.0f);
    }

    private static void sound(net.minecraft.entity.player.ServerPlayerEntity player,
                              Vector3d at, SoundEvent event, float volume, float pitch) {
        player.field_71135_a.func_147359_a(new net.minecraft.network.play.server
                .SPlaySoundEffectPacket(event, net.minecraft.util.SoundCategory.PLAYERS,
                at.field_72450_a, at.field_72448_b, at.field_72449_c, volume, pitch));
    }

    // --- read helpers ----------------------------------------------------------

    @Nullable
    static JsonObject object(@Nullable JsonObject params, String key) {
        com.google.gson.JsonElement v = params == null ? null : params.get(key);
        return v != null && v.isJsonObject() ? v.getAsJsonObject() : null;
    }

    /**
     * Returns null for a missing key, a non-string value or blank text.
     */
    @Nullable
    static String string(@Nullable JsonObject params, String key) {
        com.google.gson.JsonElement v = params == null ? null : params.get(key);
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) return null;
        // Blank or whitespace-only text reads as null, so an empty label falls back to "Targets".
        String s = v.getAsString().trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Returns the fallback when the value is missing or not a number.
     */
    static int integer(@Nullable JsonObject params, String key, int fallback) {
        com.google.gson.JsonElement v = params == null ? null : params.get(key);
        return v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()
                ? fallback : v.getAsInt();
    }

    static double number(@Nullable JsonObject params, String key, double fallback) {
        com.google.gson.JsonElement v = params == null ? null : params.get(key);
        return v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()
                ? fallback : v.getAsDouble();
    }

    /**
     * An absent key passes. A present key must be a whole number between min and max, both ends
     * included.
     */
    private static void range(JsonObject params, String key, int min, int max, List<String> problems) {
        if (!params.has(key)) return;
        com.google.gson.JsonElement v = params.get(key);
        if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
            problems.add(key + " must be a number");
            return;
        }
        double x = v.getAsDouble();
        // The rint check rejects fractions, so 8.5 fails even though it is within range.
        if (x != Math.rint(x) || x < min || x > max)
            problems.add(key + " must be a whole number " + min + "-" + max);
    }
}
