/*
 * Gives hook code a narrow way into chronicle state, text and actor spawning. The read methods
 * tolerate a null player: they peek at the player's chronicle NBT root, go down to the active
 * entry and its mission step, and return null, 0 or false when any link is missing instead of
 * throwing. The spawn methods pass the context's player and session token to ChronicleActors,
 * raise the level to at least 1 and pass the owner's squad. They then record each NPC that was
 * actually spawned through Context.addActor, so the context's actor collection lists it.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;

/**
 * Entry points into the chronicle package for hooks.
 */
public final class ChronicleHookAccess {

    private ChronicleHookAccess() {}

    /** The live hook context for the player's running step, or null. */
    @Nullable
    public static ChronicleHooks.Context live(ServerPlayerEntity player) {
        return player == null ? null : ChronicleRunner.liveHookContext(player);
    }

    @Nullable
    public static ChronicleMission.Step activeHookStep(ServerPlayerEntity player, String hookId) {
        CompoundNBT root = player == null ? null : ChronicleState.peek(player);
        CompoundNBT active = root == null ? null : ChronicleState.active(root);
        ChronicleMission mission = active == null ? null : ChronicleRegistry.mission(active.func_74779_i("mission"));
        ChronicleMission.Step step = mission == null ? null : mission.step(active.func_74779_i("step"));
        return step != null && step.type == ChronicleMission.StepType.HOOK && hookId.equals(step.hook) ? step : null;
    }

    @Nullable
    public static CompoundNBT activeStepData(ServerPlayerEntity player) {
        // Returns null when the player has no stored root or no active entry. Otherwise it returns
        // whatever ChronicleState.stepData gives for the active entry.
        CompoundNBT root = player == null ? null : ChronicleState.peek(player);
        CompoundNBT active = root == null ? null : ChronicleState.active(root);
        return active == null ? null : ChronicleState.stepData(active);
    }

    public static int activeAttempt(ServerPlayerEntity player) {
        CompoundNBT root = player == null ? null : ChronicleState.peek(player);
        CompoundNBT active = root == null ? null : ChronicleState.active(root);
        // Gives 0 when nothing is active. An active entry without an "attempt" key also reads as
        // 0, because getInt returns 0 for a missing key.
        return active == null ? 0 : active.func_74762_e("attempt");
    }

    public static void changed(ServerPlayerEntity player, String reason) {
        if (player != null) {
            ChronicleProgress.changed(player, reason);
        }
    }

    public static boolean hasFlag(ServerPlayerEntity player, String flag) {
        // Goes through peek, so a player with no stored root reads every flag as false. setFlag
        // goes through ChronicleState.root instead.
        CompoundNBT root = player == null ? null : ChronicleState.peek(player);
        return root != null && ChronicleState.hasFlag(root, flag);
    }

    /** Only flag ids made of a-z, 0-9, '_' and '.' are written. */
    public static void setFlag(ServerPlayerEntity player, String flag, boolean value) {
        // A null or non-matching id is dropped silently, with no exception, unlike
        // ChronicleHooks.register. For example "met.elder" is written, but "Met" or "met elder" is
        // ignored.
        if (player == null || flag == null || !flag.matches("[a-z0-9_.]+")) {
            return;
        }
        ChronicleState.setFlag(ChronicleState.root(player), flag, value);
    }

    @Nullable
    public static String village(ServerPlayerEntity player) {
        return player == null ? null : ChronicleProgress.village(player);
    }

    public static int dutiesSince(ServerPlayerEntity player) {
        CompoundNBT root = player == null ? null : ChronicleState.peek(player);
        // Reads 0 for a player with no stored root.
        return root == null ? 0 : ChronicleSummons.dutiesSince(root);
    }

    public static Set<UUID> squad(ServerPlayerEntity owner) {
        // A null owner gets an immutable empty set. Every spawn method here passes this squad on
        // to ChronicleActors.
        return owner == null ? Collections.emptySet() : ChronicleActors.squad(owner);
    }

    @Nullable
    public static net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity spawnContact(
            ChronicleHooks.Context c, String template, BlockPos at, @Nullable String speaker,
            @Nullable String skin, int level) {
        // The speaker id becomes a text key by prefixing, so "elder" turns into
        // "chronicle.speaker.elder", and a null speaker stays null. A level of 0 or -3 is raised
        // to 1. The NPC is recorded only when the spawn returns non-null.
        net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity npc = ChronicleActors.spawn(c.player, c.token,
                ChronicleActors.Role.CONTACT, template, Math.max(1, level), at,
                speaker == null ? null : "chronicle.speaker." + speaker, skin, squad(c.player));
        if (npc != null) {
            c.addActor(npc);
        }
        return npc;
    }

    /** Spawns a contact from a mission actor's template, name and skin. */
    @Nullable
    public static net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity spawnContact(
            ChronicleHooks.Context c, ChronicleMission.Actor actor, BlockPos at, int level) {
        // Returns null before the context is touched when the actor or its template is missing.
        // The actor's name is used as the speaker id.
        if (actor == null || actor.template == null) {
            return null;
        }
        return spawnContact(c, actor.template, at, actor.name, actor.skin, level);
    }

    public static java.util.List<net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity> spawnEnemies(
            ChronicleHooks.Context c, String template, int level, BlockPos center, int count) {
        // The group size is clamped to the range 1..12, so a count of 0 spawns 1 and a count of 20
        // spawns 12. Every NPC in the returned group is recorded on the context.
        java.util.List<net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity> group = ChronicleActors.spawnGroup(
                c.player, c.token, template, Math.max(1, level), center, Math.max(1, Math.min(12, count)),
                squad(c.player));
        for (net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity npc : group) {
            c.addActor(npc);
        }
        return group;
    }

    @Nullable
    public static net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity spawnCompanion(
            ChronicleHooks.Context c, String template, BlockPos at, @Nullable String speaker,
            @Nullable String skin, int level) {
        // Uses the ESCORT role, which the attack handler in ChronicleEvents shields from
        // player-driven damage and from actors of other sessions.
        net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity npc = ChronicleActors.spawn(c.player, c.token,
                ChronicleActors.Role.ESCORT, template, Math.max(1, level), at,
                speaker == null ? null : "chronicle.speaker." + speaker, skin, squad(c.player));
        if (npc != null) {
            c.addActor(npc);
        }
        return npc;
    }

    /**
     * Spawns a quarry actor that is invulnerable and starts without an attack target.
     */
    @Nullable
    public static net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity spawnRunner(
            ChronicleHooks.Context c, String template, BlockPos at, @Nullable String speaker,
            @Nullable String skin, int level) {
        net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity npc = ChronicleActors.spawn(c.player, c.token,
                ChronicleActors.Role.QUARRY, template, Math.max(1, level), at,
                speaker == null ? null : "chronicle.speaker." + speaker, skin, squad(c.player));
        if (npc != null) {
            // Sets the NPC invulnerable, then clears its attack target, before recording it as a
            // session actor.
            npc.func_184224_h(true);
            npc.func_70624_b(null);
            c.addActor(npc);
        }
        return npc;
    }

    /** Turns the NPC toward the owner. */
    public static void face(net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity npc,
            ServerPlayerEntity owner) {
        if (npc != null && owner != null) {
            ChronicleActors.face(npc, owner);
        }
    }

    public static boolean isSessionActor(ChronicleHooks.Context c,
            @Nullable net.minecraft.entity.Entity entity) {
        // Gives false for null and for any entity that is not a CustomEntity. Otherwise the NPC
        // counts only when its session token equals the context's token.
        if (!(entity instanceof net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity)) {
            return false;
        }
        String token = ChronicleActors.session(
                (net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity) entity);
        return token != null && token.equals(c.token);
    }

    public static String role(net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity npc) {
        // Returns the enum constant's name, for example "CONTACT" or "QUARRY".
        return ChronicleActors.role(npc).name();
    }

    /** Chronicle text for the key. */
    public static String text(String key) {
        return ChronicleText.get(key);
    }

    public static String text(String key, ServerPlayerEntity player) {
        // A null player passes an empty string as the name to ChronicleText.forPlayer.
        return ChronicleText.forPlayer(key, player == null ? "" : player.func_200200_C_().getString());
    }

    public static boolean hasText(String key) {
        return ChronicleText.has(key);
    }
}
