/*
 * Runs four NPC genjutsu moves (tree binding, false surroundings, temple of nirvana and hell
 * viewing), each as a can-check paired with a cast method that opens a GenjutsuSessions request.
 * Tree binding and false surroundings do part of their work later, so they park that work in two
 * weak maps keyed by caster. STRIKES holds a vanished caster waiting to strike, and ILLUSIONS
 * holds an illusion waiting for its tell to run out. onLivingUpdate drives both maps on each
 * server-side caster tick. Temple of nirvana spawns a field entity, and templePulse puts entities
 * inside that field's radius to sleep. Package-level helpers take any LivingEntity plus a
 * TreeBindingStriker or a predicate, so casters other than NPCs can reuse the same scheduling.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.ArmorStandEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/// NPC-specific Genjutsu moves, built on the shared genjutsu session
/// lifecycle. Runtime move parameters are optional.
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcGenjutsuMoves {
    /**
     * Move ids serve both as session source keys and as the keys for NpcFightRuntime.moveParam
     * lookups such as "presses" or "strike_delay".
     */
    public static final String TREE_BINDING_ID = "npc_tree_binding_death";
    public static final String FALSE_SURROUNDINGS_ID = "npc_false_surroundings";
    public static final String TEMPLE_OF_NIRVANA_ID = "npc_temple_of_nirvana";
    public static final String HELL_VIEWING_ID = "npc_hell_viewing";

    /**
     * The range is compared as a square in canTreeBind (16 becomes 256). The hold is a base length
     * that GenjutsuContestSystem.scaleDuration rescales per caster and target before it is used.
     */
    public static final double TREE_BINDING_RANGE = 16.0D;
    public static final int TREE_BINDING_HOLD_TICKS = 70;
    /**
     * Default strike delay, used when the "strike_delay" move param is absent; strikeDelay then
     * clamps it against the scaled hold.
     */
    public static final int TREE_BINDING_STRIKE_DELAY_TICKS = 30;
    public static final float TREE_BINDING_DAMAGE = 12.0F;
    public static final int TREE_BINDING_COOLDOWN_TICKS = 260;
    /**
     * Distances behind the target: the tree trunk is placed with findExact at the shorter one, and
     * the NPC reappears with find at the longer one.
     */
    public static final double TRUNK_BEHIND_DISTANCE = 1.05D;
    public static final double STRIKE_BEHIND_DISTANCE = 1.6D;

    /**
     * Casting needs the target within 20 blocks (400 squared), but once armed the illusion only
     * drops if the target passes 28 blocks (784 squared) before it takes hold.
     */
    public static final double FALSE_SURROUNDINGS_RANGE = 20.0D;
    public static final double FALSE_SURROUNDINGS_HOLD_RANGE = 28.0D;
    public static final int FALSE_SURROUNDINGS_TICKS = 60;
    public static final int FALSE_SURROUNDINGS_PRESSES = 4;
    /// Inclusive press range rolled when no press count is given.
    public static final int FALSE_SURROUNDINGS_PRESS_MIN = 1;
    public static final int FALSE_SURROUNDINGS_PRESS_MAX = 4;
    public static final int TREE_BINDING_PRESS_MIN = 2;
    public static final int TREE_BINDING_PRESS_MAX = 6;
    /// Tell lengths for a caster's successive False Surroundings casts; the
    /// last entry repeats for every later cast.
    static final int[] FALSE_SURROUNDINGS_TELLS = {30, 20, 12};
    public static final int FALSE_SURROUNDINGS_COOLDOWN_TICKS = 200;
    /**
     * The cast counter lives in the caster's persistent NBT, so the tell keeps shortening across
     * every cast this entity makes, not just within one fight.
     */
    private static final String FALSE_SURROUNDINGS_COUNT_KEY =
            "iceeramen_false_surroundings_casts";

    /**
     * The temple radius is measured horizontally in templePulse. Player sleep is the default for
     * the "sleep_ticks" param and is contest-scaled, while NPC sleep defaults to the much longer
     * "npc_sleep_ticks" and is not scaled.
     */
    public static final float TEMPLE_RADIUS = 16.0F;
    public static final int TEMPLE_PLAYER_SLEEP_TICKS = 200;
    public static final int TEMPLE_NPC_SLEEP_TICKS = 6000;
    public static final int TEMPLE_COOLDOWN_TICKS = 900;

    /**
     * Hell viewing always uses four presses over 40 ticks; after that, the session request asks
     * for a lingering slow of amplifier 3 for 30 ticks.
     */
    public static final double HELL_VIEWING_RANGE = 14.0D;
    public static final int HELL_VIEWING_TICKS = 40;
    public static final int HELL_VIEWING_PRESSES = 4;
    public static final int HELL_VIEWING_SLOW_LINGER_TICKS = 30;
    public static final int HELL_VIEWING_SLOW_AMPLIFIER = 3;
    public static final int HELL_VIEWING_COOLDOWN_TICKS = 300;

    /**
     * Looked up in the sound registry on each play; if it is not registered, playCue silently does
     * nothing.
     */
    private static final ResourceLocation JUTSU_CUE =
            new ResourceLocation("iceeramen", "sfx_jutsu");
    /**
     * At most one pending tree-binding strike per caster. Weak keys let an entity that is no
     * longer referenced drop out without explicit cleanup.
     */
    private static final Map<LivingEntity, PendingStrike> STRIKES =
            new WeakHashMap<>();
    /**
     * At most one armed false surroundings per caster; scheduling again with put replaces the
     * earlier one.
     */
    private static final Map<LivingEntity, PendingIllusion> ILLUSIONS =
            new WeakHashMap<>();

    private NpcGenjutsuMoves() {
    }

    /// Tell length for the `castIndex`-th False Surroundings a caster has
    /// cast (0-based), clamped to the table.
    public static int falseSurroundingsTell(int castIndex) {
        // The index is clamped at both ends, so 0 gives 30, 1 gives 20, and 2 or more gives 12. A
        // negative index also gives 30.
        return FALSE_SURROUNDINGS_TELLS[
                Math.max(0, Math.min(FALSE_SURROUNDINGS_TELLS.length - 1,
                        castIndex))];
    }

    /// Strike delay clamped to end at least 4 ticks before the hold, with a
    /// floor of 10 ticks.
    public static int strikeDelay(int requested, int holdTicks) {
        // Example: requested 30 with hold 70 gives min(30, 66) = 30. With hold 20 it gives min(30,
        // 16) = 16. With hold 12 the cap would be 8, so the floor of 10 wins.
        return Math.max(10, Math.min(requested, holdTicks - 4));
    }

    /// Tree binding damage scaled by caster level and contest result.
    public static float treeBindingDamage(float levelScale,
                                          double contestMultiplier) {
        // Example: level scale 1.5 and contest multiplier 0.8 give 12 × 1.5 × 0.8 = 14.4.
        return (float) (TREE_BINDING_DAMAGE * levelScale * contestMultiplier);
    }

    /// Read-only gate checked before casting.
    public static boolean canTreeBind(ShinobiNpcEntity.CustomEntity caster,
                                      @Nullable LivingEntity target) {
        // Refuses while the caster already has a pending strike or illusion, so one caster never
        // has two deferred moves at once. The distance is compared against the squared range, 256.
        return isLiveTarget(caster, target)
                && !STRIKES.containsKey(caster)
                && !ILLUSIONS.containsKey(caster)
                && lessonAllows(caster, TREE_BINDING_ID)
                && caster.func_70068_e(target)
                <= TREE_BINDING_RANGE * TREE_BINDING_RANGE
                && caster.func_70685_l(target)
                && canOpenGenjutsu(caster, target);
    }

    /// Checks the move's optional `until_releases` / `after_releases`
    /// params against the caster's release count; without params the move
    /// is always allowed.
    static boolean lessonAllows(ShinobiNpcEntity.CustomEntity caster,
                                String moveId) {
        // A missing param reads as 0.0, which the three-argument overload treats as "no limit";
        // fractional values are truncated by the int cast.
        int releases = NpcFightRuntime.releases(caster);
        int until = (int) NpcFightRuntime.moveParam(caster, moveId,
                "until_releases", 0.0D);
        int after = (int) NpcFightRuntime.moveParam(caster, moveId,
                "after_releases", 0.0D);
        return lessonAllows(releases, until, after);
    }

    /**
     * Example: with until 2 and after 0, releases 0 and 1 pass and 2 fails. With after 3, at least
     * 3 releases are needed. A negative afterReleases counts as 0.
     */
    public static boolean lessonAllows(int releases, int untilReleases,
                                       int afterReleases) {
        return (untilReleases <= 0 || releases < untilReleases)
                && releases >= Math.max(0, afterReleases);
    }

    /**
     * Gates the cast, scales the hold, opens the bind session, then plays the bark and cue. Only
     * if the session actually started does it spawn the tree, hide the caster, schedule the strike
     * and extend the cooldown.
     */
    public static boolean castTreeBindingDeath(ShinobiNpcEntity.CustomEntity caster,
                                               LivingEntity target) {
        if (!canTreeBind(caster, target) || !(caster.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        // The same scaled hold feeds both the session length and the strike-delay clamp, so the
        // strike stays inside the hold.
        int hold = GenjutsuContestSystem.scaleDuration(caster, target, TREE_BINDING_HOLD_TICKS);
        // A param of 0 or less (the default) makes openTreeBinding roll the count from 2 to 6.
        int presses = (int) NpcFightRuntime.moveParam(caster,
                TREE_BINDING_ID, "presses", 0.0D);
        GenjutsuSessions.Started started = openTreeBinding(caster, target,
                TREE_BINDING_ID, hold, presses);
        // If the cast was not consumed, nothing is played and no cooldown is set, so the caller
        // may try another move right away.
        if (!started.consumedCast()) {
            return false;
        }
        NpcFightRuntime.bark(caster, "tree_bind");
        playCue(caster, caster.func_213303_ch().func_72441_c(
                0.0D, caster.func_213302_cg() * 0.6D, 0.0D), 0.92F);
        // Outcomes that consume the cast without starting a session end here: the bark and cue
        // have played, but no tree, vanish or strike follows.
        if (started.outcome != GenjutsuSessions.Outcome.STARTED) {
            return true;
        }
        // With no param and a 70-tick hold the delay is 30, so the cooldown below becomes at least
        // 42.
        int delay = strikeDelay((int) NpcFightRuntime.moveParam(caster,
                TREE_BINDING_ID, "strike_delay", TREE_BINDING_STRIKE_DELAY_TICKS), hold);
        growTreeAndVanish(world, caster, target, started.sessionId, hold, delay,
                NPC_STRIKER);
        // Math.max keeps any longer cooldown already set; delay + 12 keeps the NPC from casting
        // again before it has struck.
        caster.setCastCooldown(Math.max(caster.getCastCooldown(), delay + 12));
        return true;
    }

    /// Opens a tree-binding hold. A positive `presses` fixes the press count;
    /// otherwise it is rolled in the tree-binding press range.
    static GenjutsuSessions.Started openTreeBinding(LivingEntity caster,
                                                    LivingEntity target,
                                                    String sourceKey,
                                                    int hold, int presses) {
        // The bind session shows the TREE_BIND screen; the press setting below is applied to the
        // same request before start.
        GenjutsuSessions.Request request = new GenjutsuSessions.Request(caster, target,
                        sourceKey, GenjutsuSessions.Kind.BIND, hold)
                .screen(GenjutsuReleaseRules.Screen.TREE_BIND);
        // Example: presses 3 fixes three presses; presses 0 or -1 rolls within
        // TREE_BINDING_PRESS_MIN..MAX.
        if (presses > 0) {
            request.fixedPresses(presses);
        } else {
            request.pressRange(TREE_BINDING_PRESS_MIN, TREE_BINDING_PRESS_MAX);
        }
        return GenjutsuSessions.start(request);
    }

    /// Spawns the tree behind the target, then makes the caster vanish until
    /// the strike is due.
    static void growTreeAndVanish(ServerWorld world,
                                  LivingEntity caster,
                                  LivingEntity target,
                                  int sessionId, int hold, int delay,
                                  TreeBindingStriker striker) {
        // When no exact spot behind the target is found, the trunk is placed at the target's own
        // position.
        Vector3d trunk = BehindTargetSpot.findExact(world, target, caster,
                TRUNK_BEHIND_DISTANCE);
        if (trunk == null) {
            trunk = target.func_213303_ch();
        }
        GenjutsuJutsuEntities.TreeBindingEntity tree =
                new GenjutsuJutsuEntities.TreeBindingEntity(
                        GenjutsuJutsuEntities.TREE_BINDING, world);
        // The world random value is passed to configure as a per-tree seed.
        tree.configure(caster, target, sessionId, trunk, hold,
                world.field_73012_v.nextInt());
        world.func_217376_c(tree);
        // Variant 0 drift at half the caster's height marks the vanish; reappearWithoutStrike
        // sends variant 1.
        sendDrift(caster, caster.func_213303_ch().func_72441_c(
                0.0D, caster.func_213302_cg() * 0.5D, 0.0D),
                caster.func_213302_cg() * 0.55F, 0, sessionId);
        // The caster vanishes before the pending strike is recorded, and every path that removes
        // the entry calls reappear.
        striker.vanish(caster, delay);
        // The victim is kept by UUID and re-resolved through the world on each tick, so a victim
        // that unloads or dies is simply not found. The strike time is the current world time plus
        // the delay.
        STRIKES.put(caster, new PendingStrike(target.func_110124_au(), sessionId,
                world.func_82737_E() + delay, caster.func_213303_ch(), striker));
    }

    /**
     * True exactly while a strike is pending, which is the span between vanish and reappear.
     */
    public static boolean isVanished(@Nullable LivingEntity caster) {
        return caster != null && STRIKES.containsKey(caster);
    }

    /**
     * Lets callers skip casting while either deferred move is in flight, matching the checks in
     * canTreeBind and canFalseSurroundings.
     */
    public static boolean hasPendingGenjutsu(@Nullable LivingEntity caster) {
        return caster != null && (STRIKES.containsKey(caster)
                || ILLUSIONS.containsKey(caster));
    }

    /// Drops any pending strike or illusion: ends the victim's matching
    /// session, makes the caster reappear and clears the illusion tell.
    static void cancelPending(LivingEntity caster) {
        // Tolerates null and casters with nothing pending; each map is cleared independently.
        if (caster == null) return;
        PendingStrike strike = STRIKES.remove(caster);
        if (strike != null) {
            if (caster.field_70170_p instanceof ServerWorld) {
                Entity victim = ((ServerWorld) caster.field_70170_p)
                        .func_217461_a(strike.target);
                // Ends the victim's session only if it is still the one this strike opened, so a
                // newer session from another source is left running.
                if (victim instanceof LivingEntity
                        && GenjutsuSessions.activeSessionId(victim)
                        == strike.sessionId) {
                    GenjutsuSessions.end((LivingEntity) victim,
                            GenjutsuSessions.EndReason.ENDED);
                }
            }
            // Reappear runs even when the world is not a server world, so the caster is never left
            // hidden.
            strike.striker.reappear(caster);
        }
        PendingIllusion illusion = ILLUSIONS.remove(caster);
        if (illusion != null) {
            clearIllusionTell(caster, illusion);
        }
    }

    /// Holds the vanished caster each tick. If the session ended or the
    /// caster lost its hold, it reappears without striking; otherwise it
    /// strikes once the delay has passed.
    private static void tickStrike(LivingEntity caster, PendingStrike pending) {
        // Hold runs before the checks, including on the tick the caster reappears, so it cannot
        // drift during the final frame.
        pending.striker.hold(caster);
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        // The session is gone (released, expired or ended elsewhere), so the caster returns
        // without striking.
        if (!GenjutsuSessions.isSessionActive(pending.sessionId)) {
            reappearWithoutStrike(world, caster, pending);
            return;
        }
        // NpcStriker always keeps its hold; other strikers can end the victim's session early
        // through this check.
        if (!pending.striker.holdsIllusion(caster)) {
            Entity bound = world.func_217461_a(pending.target);
            if (bound instanceof LivingEntity) {
                GenjutsuSessions.end((LivingEntity) bound,
                        GenjutsuSessions.EndReason.ENDED);
            }
            reappearWithoutStrike(world, caster, pending);
            return;
        }
        if (world.func_82737_E() < pending.strikeAt) {
            return;
        }
        // Removed before reappear and strike, so the session end inside strike cannot send this
        // tick back through reappearWithoutStrike on a later update.
        STRIKES.remove(caster);
        pending.striker.reappear(caster);
        Entity found = world.func_217461_a(pending.target);
        if (!(found instanceof LivingEntity) || !found.func_70089_S()) {
            // The victim is gone: the strike misses.
            return;
        }
        // Strike receives the freshly resolved victim, not a stored reference.
        pending.striker.strike(world, caster, (LivingEntity) found, pending.sessionId);
    }

    /**
     * Clears the entry, makes the caster visible, sends the variant-1 drift, and reports to the
     * striker with the victim, which may be null if it could not be resolved.
     */
    private static void reappearWithoutStrike(ServerWorld world,
                                              LivingEntity caster,
                                              PendingStrike pending) {
        STRIKES.remove(caster);
        pending.striker.reappear(caster);
        sendDrift(caster, caster.func_213303_ch().func_72441_c(
                0.0D, caster.func_213302_cg() * 0.5D, 0.0D),
                caster.func_213302_cg() * 0.5F, 1, pending.sessionId);
        pending.striker.released(caster,
                world.func_217461_a(pending.target));
    }

    /// Yaw in degrees that turns `from` to face `to`.
    static float yawToward(Entity from, Entity to) {
        // The factor 57.29577951308232 converts radians to degrees; the 90-degree offset aligns
        // the result with the entity yaw fields set in strike.
        return (float) (MathHelper.func_181159_b(to.func_226281_cx_() - from.func_226281_cx_(),
                to.func_226277_ct_() - from.func_226277_ct_()) * 57.29577951308232D) - 90.0F;
    }

    /**
     * The seed is XORed with 0x2f so this burst differs from the drift sent at vanish for the same
     * session.
     */
    static void sendStepOutPetals(LivingEntity caster, int sessionId) {
        sendDrift(caster, caster.func_213303_ch().func_72441_c(
                0.0D, caster.func_213302_cg() * 0.55D, 0.0D),
                caster.func_213302_cg() * 0.5F, 1, sessionId ^ 0x2f);
    }

    /// Caster-specific behaviour of the tree-binding vanish and strike.
    interface TreeBindingStriker {
        /// Makes the caster disappear.
        void vanish(LivingEntity caster, int ticks);
        /// Keeps the vanished caster in place for one tick.
        void hold(LivingEntity caster);
        /// Whether the caster still keeps its hold on the victim.
        boolean holdsIllusion(LivingEntity caster);
        /// Ends the disappearance.
        void reappear(LivingEntity caster);
        /// Called when the session ended before the strike moment.
        void released(LivingEntity caster, @Nullable Entity victim);
        /// Lands the blow on the captive victim.
        void strike(ServerWorld world, LivingEntity caster,
                    LivingEntity target, int sessionId);
    }

    /// Striker used by NPC casters.
    private static final class NpcStriker implements TreeBindingStriker {
        /**
         * Sets the caster flag that reappear resets with false; NPCs also get the same call that
         * hold repeats every tick.
         */
        @Override
        public void vanish(LivingEntity caster, int ticks) {
            caster.func_82142_c(true);
            if (caster instanceof ShinobiNpcEntity.CustomEntity) {
                ((ShinobiNpcEntity.CustomEntity) caster).func_70661_as().func_75499_g();
            }
        }

        /**
         * Non-NPC casters are left alone here; their striker is expected to hold them itself.
         */
        @Override
        public void hold(LivingEntity caster) {
            if (!(caster instanceof ShinobiNpcEntity.CustomEntity)) {
                return;
            }
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) caster;
            npc.func_70661_as().func_75499_g();
            // Stop horizontal motion and any upward motion; falling continues.
            npc.func_213293_j(0.0D,
                    Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
        }

        /**
         * An NPC never loses its hold, so its strike is stopped only by the session ending,
         * cancelPending, or its own death.
         */
        @Override
        public boolean holdsIllusion(LivingEntity caster) {
            return true;
        }

        @Override
        public void reappear(LivingEntity caster) {
            caster.func_82142_c(false);
        }

        /**
         * The "release_seen" bark fires only when the victim has become genjutsu-immune, meaning
         * it broke free rather than the session simply expiring.
         */
        @Override
        public void released(LivingEntity caster, @Nullable Entity victim) {
            if (caster instanceof ShinobiNpcEntity.CustomEntity
                    && victim instanceof LivingEntity
                    && GenjutsuSessions.isImmune(victim)) {
                NpcFightRuntime.bark((ShinobiNpcEntity.CustomEntity) caster,
                        "release_seen");
            }
        }

        /**
         * Moves the NPC behind the victim if a spot is found (otherwise it strikes from where it
         * vanished), faces it, shows petals and swings. It then deals contest-scaled damage, ends
         * the session and plays a step-back animation.
         */
        @Override
        public void strike(ServerWorld world, LivingEntity caster,
                           LivingEntity target, int sessionId) {
            if (!(caster instanceof ShinobiNpcEntity.CustomEntity)) {
                return;
            }
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) caster;
            Vector3d spot = BehindTargetSpot.find(world, target, npc, STRIKE_BEHIND_DISTANCE);
            if (spot != null) {
                npc.func_70634_a(spot.field_72450_a, spot.field_72448_b, spot.field_72449_c);
            }
            float yaw = yawToward(npc, target);
            // All three yaw fields get the same value so body, head and facing agree on the strike
            // tick.
            npc.field_70177_z = yaw;
            npc.field_70759_as = yaw;
            npc.field_70761_aq = yaw;
            npc.func_70671_ap().func_75651_a(target, 90.0F, 90.0F);
            sendStepOutPetals(npc, sessionId);
            npc.func_184609_a(Hand.MAIN_HAND);
            // Example: a level scale of 1.25 gives 15 before GenjutsuContestSystem.scaleDamage
            // applies the contest result.
            float damage = GenjutsuContestSystem.scaleDamage(npc, target,
                    TREE_BINDING_DAMAGE * NpcJutsuCaster.levelScale(npc));
            // Damage is credited before the session ends.
            ShinobiDamageFeedbackAttribution.attack(npc, target,
                    ElementalJutsuDamage.genjutsu(npc), damage);
            GenjutsuSessions.end(target, GenjutsuSessions.EndReason.ENDED);
            EpicFightNpcAnimationBridge.playStepBackward(npc);
        }
    }

    /**
     * One shared instance; NpcStriker has no fields, so all NPC casters can use it.
     */
    private static final TreeBindingStriker NPC_STRIKER = new NpcStriker();

    /**
     * Same checks as canTreeBind, but with a 20-block range (400 squared) and this move's lesson
     * params.
     */
    public static boolean canFalseSurroundings(
            ShinobiNpcEntity.CustomEntity caster,
            @Nullable LivingEntity target) {
        return isLiveTarget(caster, target)
                && !ILLUSIONS.containsKey(caster)
                && !STRIKES.containsKey(caster)
                && lessonAllows(caster, FALSE_SURROUNDINGS_ID)
                && caster.func_70068_e(target)
                <= FALSE_SURROUNDINGS_RANGE * FALSE_SURROUNDINGS_RANGE
                && caster.func_70685_l(target)
                && canOpenGenjutsu(caster, target);
    }

    /**
     * Gates the cast, bumps the caster's cast counter, arms the illusion with a tell taken from
     * that counter, then barks, plays the cue and extends the cooldown.
     */
    public static boolean castFalseSurroundings(
            ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (!canFalseSurroundings(caster, target)) {
            return false;
        }
        // Each further cast by this caster gets a shorter tell.
        CompoundNBT data = caster.getPersistentData();
        // A missing key reads as 0, so the first cast uses index 0 and a 30-tick tell. The third
        // cast gets 12, as does every cast after it.
        int index = data.func_74762_e(FALSE_SURROUNDINGS_COUNT_KEY);
        data.func_74768_a(FALSE_SURROUNDINGS_COUNT_KEY, index + 1);
        int tell = falseSurroundingsTell(index);
        // Presses -1 defers to the move param or a roll when the illusion takes hold. A null
        // predicate leaves only the target checks in tickIllusion.
        scheduleFalseSurroundings(caster, target, FALSE_SURROUNDINGS_ID,
                tell, FALSE_SURROUNDINGS_TICKS, -1,
                FALSE_SURROUNDINGS_HOLD_RANGE, null);
        NpcFightRuntime.bark(caster, "illusion");
        playCue(caster,
                caster.func_213303_ch().func_72441_c(0.0D, caster.func_213302_cg() * 0.6D, 0.0D),
                1.06F);
        // Example: the first cast sets the cooldown to at least 38, which is the tell plus 8.
        caster.setCastCooldown(Math.max(caster.getCastCooldown(), tell + 8));
        return true;
    }

    /// Arms the illusion to take hold after `tell` ticks and shows the tell
    /// to a player target. The illusion is dropped if the target leaves
    /// `holdRange` or a non-null `casterHolds` stops passing.
    static void scheduleFalseSurroundings(LivingEntity caster,
                                          LivingEntity target, String sourceKey,
                                          int tell, int ticks, int presses,
                                          double holdRange,
                                          @Nullable Predicate<LivingEntity> casterHolds) {
        // The take-hold time is the current world time plus the tell; an existing entry for this
        // caster is overwritten.
        ILLUSIONS.put(caster, new PendingIllusion(target.func_110124_au(),
                caster.field_70170_p.func_82737_E() + tell, sourceKey, ticks,
                presses, holdRange, casterHolds));
        // Only player targets receive the tell screen; other targets are armed with no visible
        // warning from here.
        if (target instanceof ServerPlayerEntity) {
            GenjutsuSessions.sendTell((ServerPlayerEntity) target,
                    GenjutsuReleaseRules.Screen.FALSE_SURROUNDINGS, tell);
        }
    }

    /**
     * Drops the illusion, clearing the tell, if the target is missing, dead, in another world,
     * beyond holdRange, or the caster fails casterHolds. Otherwise it waits for takeHoldAt and
     * then opens an ILLUSION session.
     */
    private static void tickIllusion(LivingEntity caster, PendingIllusion pending) {
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        Entity found = world.func_217461_a(pending.target);
        LivingEntity target = found instanceof LivingEntity ? (LivingEntity) found : null;
        // Example: with holdRange 28, a target 29 blocks away gives 841, which is more than 784,
        // so the illusion drops.
        if (target == null || !target.func_70089_S()
                || target.field_70170_p != caster.field_70170_p
                || caster.func_70068_e(target) > pending.holdRange * pending.holdRange
                || pending.casterHolds != null && !pending.casterHolds.test(caster)) {
            ILLUSIONS.remove(caster);
            if (target instanceof ServerPlayerEntity) {
                GenjutsuSessions.clearTell((ServerPlayerEntity) target,
                        GenjutsuReleaseRules.Screen.FALSE_SURROUNDINGS);
            }
            return;
        }
        if (world.func_82737_E() < pending.takeHoldAt) {
            return;
        }
        // Removed before starting, so the illusion fires only once even when start fails.
        ILLUSIONS.remove(caster);
        // A scheduled press count wins, then the move param; otherwise the
        // press count is rolled.
        int presses = pending.presses > 0 ? pending.presses
                : (int) NpcFightRuntime.moveParam(
                caster instanceof ShinobiNpcEntity.CustomEntity
                        ? (ShinobiNpcEntity.CustomEntity) caster : null,
                FALSE_SURROUNDINGS_ID, "presses", 0.0D);
        GenjutsuSessions.Request illusion = new GenjutsuSessions.Request(caster, target, pending.sourceKey,
                GenjutsuSessions.Kind.ILLUSION, pending.ticks)
                .screen(GenjutsuReleaseRules.Screen.FALSE_SURROUNDINGS);
        if (presses > 0) {
            illusion.fixedPresses(presses);
        } else {
            illusion.pressRange(FALSE_SURROUNDINGS_PRESS_MIN, FALSE_SURROUNDINGS_PRESS_MAX);
        }
        GenjutsuSessions.Started started = GenjutsuSessions.start(illusion);
        // When no session started, the tell sent at scheduling is cleared here.
        if (started.outcome != GenjutsuSessions.Outcome.STARTED
                && target instanceof ServerPlayerEntity) {
            GenjutsuSessions.clearTell((ServerPlayerEntity) target,
                    GenjutsuReleaseRules.Screen.FALSE_SURROUNDINGS);
        }
    }

    /**
     * Used by cancelPending; it resolves the target through the server world and clears the tell
     * only for players.
     */
    private static void clearIllusionTell(LivingEntity caster,
                                          PendingIllusion pending) {
        if (!(caster.field_70170_p instanceof ServerWorld)) {
            return;
        }
        Entity target = ((ServerWorld) caster.field_70170_p)
                .func_217461_a(pending.target);
        if (target instanceof ServerPlayerEntity) {
            GenjutsuSessions.clearTell((ServerPlayerEntity) target,
                    GenjutsuReleaseRules.Screen.FALSE_SURROUNDINGS);
        }
    }

    /**
     * Unlike the single-target moves, there is no visibility check and no pending-move check. The
     * only limits are the 16-block radius (256 squared), one live temple per caster, and canSleep
     * for the given target.
     */
    public static boolean canTempleOfNirvana(
            ShinobiNpcEntity.CustomEntity caster,
            @Nullable LivingEntity target) {
        return isLiveTarget(caster, target)
                && caster.func_70068_e(target)
                <= TEMPLE_RADIUS * TEMPLE_RADIUS
                && !ownsTemple(caster)
                && canSleep(caster, target);
    }

    /**
     * The field is centred on the caster. If the world refuses to add it, the cast fails before
     * any bark or cue, and a successful cast sets a cooldown of at least 36.
     */
    public static boolean castTempleOfNirvana(
            ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (!canTempleOfNirvana(caster, target)
                || !(caster.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        GenjutsuJutsuEntities.TempleOfNirvanaEntity field =
                new GenjutsuJutsuEntities.TempleOfNirvanaEntity(
                        GenjutsuJutsuEntities.TEMPLE_OF_NIRVANA, world);
        field.configure(caster, caster.func_213303_ch(), TEMPLE_RADIUS,
                220, world.field_73012_v.nextInt());
        if (!world.func_217376_c(field)) {
            return false;
        }
        NpcFightRuntime.bark(caster, "nirvana");
        playCue(caster,
                caster.func_213303_ch().func_72441_c(0.0D, caster.func_213302_cg() * 0.6D, 0.0D),
                0.84F);
        caster.setCastCooldown(Math.max(caster.getCastCooldown(), 36));
        return true;
    }

    /**
     * Searches 40 blocks around the caster's bounding box; fading fields are ignored, so a new
     * temple may be cast while an old one fades.
     */
    public static boolean ownsTemple(LivingEntity caster) {
        if (caster == null || caster.field_70170_p == null) {
            return false;
        }
        List<GenjutsuJutsuEntities.TempleOfNirvanaEntity> fields =
                caster.field_70170_p.func_175647_a(
                GenjutsuJutsuEntities.TempleOfNirvanaEntity.class,
                caster.func_174813_aQ().func_186662_g(40.0D),
                field -> field.func_70089_S() && field.isOwnedBy(caster)
                        && !field.isFading());
        return !fields.isEmpty();
    }

    /**
     * Sleepers are chosen once per pulse and the sleep params are read once. The whole pulse then
     * runs inside an effect sphere 2 blocks wider than the field and centred 1.5 above it.
     */
    static void templePulse(GenjutsuJutsuEntities.TempleOfNirvanaEntity field,
                            LivingEntity owner) {
        if (!(field.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) field.field_70170_p;
        Vector3d center = field.func_213303_ch();
        double radius = field.getRadius();
        // The box extends the radius sideways and 10 blocks up and down, then the filter trims it
        // to a horizontal circle. For example, a box corner at dx = dz = 16 gives 512, which is
        // more than 256, so it is excluded.
        List<LivingEntity> sleepers = world.func_175647_a(LivingEntity.class,
                new AxisAlignedBB(center, center).func_72314_b(radius, 10.0D, radius),
                entity -> horizontalDistanceSq(entity.func_213303_ch(), center)
                        <= radius * radius && canSleep(owner, entity));
        // When the owner is not an NPC, null is passed to moveParam for both sleep params.
        ShinobiNpcEntity.CustomEntity npc = owner instanceof ShinobiNpcEntity.CustomEntity
                ? (ShinobiNpcEntity.CustomEntity) owner : null;
        int playerTicks = (int) NpcFightRuntime.moveParam(npc,
                TEMPLE_OF_NIRVANA_ID, "sleep_ticks", TEMPLE_PLAYER_SLEEP_TICKS);
        int npcTicks = (int) NpcFightRuntime.moveParam(npc,
                TEMPLE_OF_NIRVANA_ID, "npc_sleep_ticks", TEMPLE_NPC_SLEEP_TICKS);
        try (JutsuEffectContext.Scope ignored =
                     JutsuEffectContext.enterSphere(world, TEMPLE_OF_NIRVANA_ID, owner,
                             center.func_72441_c(0.0D, 1.5D, 0.0D), radius + 2.0D)) {
            // An absorbing effect cancels the whole pulse.
            if (JutsuEffectContext.current().tryAbsorb()) {
                return;
            }
            for (LivingEntity sleeper : sleepers) {
                boolean player = sleeper instanceof PlayerEntity;
                // Players get contest-scaled sleep and NPCs the flat param; either way the request
                // asks for at least 20 ticks.
                int ticks = player
                        ? GenjutsuContestSystem.scaleDuration(owner, sleeper, playerTicks)
                        : npcTicks;
                GenjutsuSessions.Request request =
                        new GenjutsuSessions.Request(owner, sleeper,
                        TEMPLE_OF_NIRVANA_ID, GenjutsuSessions.Kind.SLEEP,
                        Math.max(20, ticks))
                        .screen(GenjutsuReleaseRules.Screen.TEMPLE_SLEEP);
                // Only non-player sleepers are marked outlivesCaster.
                if (!player) {
                    request.outlivesCaster();
                }
                // The start result is ignored, so a failure for one sleeper does not stop the
                // loop.
                GenjutsuSessions.start(request);
            }
        }
    }

    /// Whether a Temple of Nirvana owned by `caster` may put `entity` to
    /// sleep.
    public static boolean canSleep(@Nullable LivingEntity caster,
                                   @Nullable LivingEntity entity) {
        // Rejects the caster itself, dead or removed entities, spectators, armor stands, entities
        // in another world, and anyone already in a session or immune.
        if (caster == null || entity == null || entity == caster
                || !entity.func_70089_S() || entity.field_70128_L
                || entity.func_175149_v()
                || entity instanceof ArmorStandEntity
                || entity.field_70170_p != caster.field_70170_p
                || GenjutsuSessions.isActive(entity)
                || GenjutsuSessions.isImmune(entity)) {
            return false;
        }
        // Allied or private encounters follow the fight legality rule;
        // otherwise the general hostile-target rule applies.
        if (NpcEncounterAlliance.resolve(caster, entity) != null
                || NpcEncounterPrivacy.isPrivate(caster)) {
            return isFightLegalTarget(caster, entity);
        }
        // Used only for non-allied, non-private encounters.
        return JutsuRadialCombat.canAffectHostileTarget(caster, entity);
    }

    /**
     * Unlike tree binding and false surroundings, this check consults neither lessonAllows nor the
     * pending maps.
     */
    public static boolean canHellViewing(
            ShinobiNpcEntity.CustomEntity caster,
            @Nullable LivingEntity target) {
        return isLiveTarget(caster, target)
                && caster.func_70068_e(target)
                <= HELL_VIEWING_RANGE * HELL_VIEWING_RANGE
                && caster.func_70685_l(target)
                && canOpenGenjutsu(caster, target);
    }

    /**
     * Starts the session directly; the bark and cue play only when the cast was consumed, and the
     * caster's cast cooldown is not changed here.
     */
    public static boolean castHellViewing(
            ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (!canHellViewing(caster, target)) {
            return false;
        }
        GenjutsuSessions.Started started = GenjutsuSessions.start(new GenjutsuSessions.Request(caster, target,
                HELL_VIEWING_ID, GenjutsuSessions.Kind.ILLUSION,
                HELL_VIEWING_TICKS)
                .screen(GenjutsuReleaseRules.Screen.HELL_VIEWING)
                .fixedPresses(HELL_VIEWING_PRESSES)
                .lingeringSlow(HELL_VIEWING_SLOW_LINGER_TICKS,
                        HELL_VIEWING_SLOW_AMPLIFIER));
        if (!started.consumedCast()) {
            return false;
        }
        NpcFightRuntime.bark(caster, "hell_viewing");
        playCue(caster,
                caster.func_213303_ch().func_72441_c(0.0D, caster.func_213302_cg() * 0.6D, 0.0D),
                0.78F);
        return true;
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // Only the server side ticks pending moves. Client entities leave before the weak maps are
        // read, since their keys purge on every read and would race the server thread's writes.
        if (entity == null || entity.field_70170_p == null
                || entity.field_70170_p.field_72995_K) {
            return;
        }
        // Fast path: most living updates find both maps empty and leave at once.
        if (STRIKES.isEmpty() && ILLUSIONS.isEmpty()) {
            return;
        }
        PendingStrike strike = STRIKES.get(entity);
        PendingIllusion illusion = ILLUSIONS.get(entity);
        if (strike == null && illusion == null) {
            return;
        }
        // A dead caster loses both entries. If only an illusion was pending, the caster's flag is
        // reset directly, with the same call NpcStriker.reappear makes.
        if (!entity.func_70089_S()) {
            STRIKES.remove(entity);
            ILLUSIONS.remove(entity);
            if (strike != null) {
                strike.striker.reappear(entity);
            } else {
                entity.func_82142_c(false);
            }
            return;
        }
        // The strike is ticked before the illusion.
        if (strike != null) {
            tickStrike(entity, strike);
        }
        // The strike tick may have cleared the pending illusion; only tick
        // it if it is still the pending one.
        if (illusion != null && ILLUSIONS.get(entity) == illusion) {
            tickIllusion(entity, illusion);
        }
    }

    /**
     * Also requires the caster to be in a server world, which is why the cast methods can cast the
     * world safely afterward.
     */
    private static boolean isLiveTarget(@Nullable LivingEntity caster,
                                        @Nullable LivingEntity target) {
        return caster != null && target != null && caster != target
                && caster.func_70089_S() && target.func_70089_S()
                && !target.field_70128_L
                && target.field_70170_p == caster.field_70170_p
                && caster.field_70170_p instanceof ServerWorld;
    }

    /**
     * The target must be free of any session, immunity and shackling stakes, legal for this fight,
     * and open to control from the caster.
     */
    private static boolean canOpenGenjutsu(LivingEntity caster,
                                           LivingEntity target) {
        return !GenjutsuSessions.isActive(target)
                && !GenjutsuSessions.isImmune(target)
                && !ShacklingStakesStatusSystem.isActive(target)
                && isFightLegalTarget(caster, target)
                && CombatControlStatusSystem.canApplyControlFrom(caster, target);
    }

    /// Legality of a target for the caster. Alliance decides first; a
    /// non-private caster may target anyone else, while a private caster may
    /// only target players that can track it or NPCs with the same owner.
    static boolean isFightLegalTarget(LivingEntity caster, LivingEntity target) {
        // A null result means alliance gives no verdict; true means same side, so the target is
        // refused.
        Boolean sameSide = NpcEncounterAlliance.resolve(caster, target);
        if (sameSide != null) {
            return !sameSide;
        }
        if (!NpcEncounterPrivacy.isPrivate(caster)) {
            return true;
        }
        // Players count only if they are server players that can track this caster.
        if (target instanceof PlayerEntity) {
            return target instanceof ServerPlayerEntity
                    && NpcEncounterPrivacy.canTrack(
                            (ServerPlayerEntity) target, caster);
        }
        // For an NPC target, both NPCs must share a non-null owner.
        UUID owner = NpcEncounterPrivacy.owner(
                (ShinobiNpcEntity.CustomEntity) caster);
        return target instanceof ShinobiNpcEntity.CustomEntity
                && owner != null && owner.equals(NpcEncounterPrivacy.owner(
                        (ShinobiNpcEntity.CustomEntity) target));
    }

    /**
     * Ignores height, so the temple acts as a vertical column limited by the 10-block search box.
     */
    private static double horizontalDistanceSq(Vector3d a, Vector3d b) {
        double dx = a.field_72450_a - b.field_72450_a;
        double dz = a.field_72449_c - b.field_72449_c;
        return dx * dx + dz * dz;
    }

    /**
     * Non-NPC casters play no cue. Volume is 0.85 in the hostile category, and the pitch varies
     * per move.
     */
    private static void playCue(LivingEntity caster, Vector3d at, float pitch) {
        if (!(caster instanceof ShinobiNpcEntity.CustomEntity)) {
            return;
        }
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(JUTSU_CUE);
        if (sound == null) {
            return;
        }
        // Only the encounter's viewers hear the cue.
        for (ServerPlayerEntity viewer
                : NpcEncounterBossBars.viewers((ShinobiNpcEntity.CustomEntity) caster)) {
            viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound,
                    SoundCategory.HOSTILE, at.field_72450_a, at.field_72448_b,
                    at.field_72449_c, 0.85F, pitch));
        }
    }

    /**
     * NPC casters send burst 52 to their encounter viewers; server-player casters broadcast it
     * within 64 blocks. Any other caster sends nothing, and the scale never drops below 0.3.
     */
    static void sendDrift(LivingEntity caster, Vector3d at, float scale,
                          int variant, int seed) {
        if (caster instanceof ShinobiNpcEntity.CustomEntity) {
            for (ServerPlayerEntity viewer
                    : NpcEncounterBossBars.viewers((ShinobiNpcEntity.CustomEntity) caster)) {
                JutsuVisualBurstNetwork.sendTo(viewer, 52, at,
                        new Vector3d(0.0D, 1.0D, 0.0D),
                        Math.max(0.3F, scale), variant, seed);
            }
        } else if (caster instanceof ServerPlayerEntity && caster.field_70170_p instanceof ServerWorld) {
            JutsuVisualBurstNetwork.send((ServerWorld) caster.field_70170_p, 52, at,
                    new Vector3d(0.0D, 1.0D, 0.0D), Math.max(0.3F, scale),
                    variant, seed, 64.0D);
        }
    }

    /**
     * The origin is captured when the strike is scheduled; the victim is stored by UUID and
     * resolved on each tick.
     */
    private static final class PendingStrike {
        final UUID target;
        final int sessionId;
        final long strikeAt;
        final Vector3d origin;
        final TreeBindingStriker striker;

        PendingStrike(UUID target, int sessionId, long strikeAt,
                      Vector3d origin, TreeBindingStriker striker) {
            this.target = target;
            this.sessionId = sessionId;
            this.strikeAt = strikeAt;
            this.origin = origin;
            this.striker = striker;
        }
    }

    /// An armed False Surroundings that takes hold at `takeHoldAt` if the
    /// target is still within `holdRange`.
    private static final class PendingIllusion {
        final UUID target;
        final long takeHoldAt;
        final String sourceKey;
        final int ticks;
        /// `<= 0` defers to the move param or a rolled press count.
        final int presses;
        final double holdRange;
        /// When non-null, the caster must keep passing this check for the
        /// illusion to take hold.
        @Nullable
        final Predicate<LivingEntity> casterHolds;

        PendingIllusion(UUID target, long takeHoldAt, String sourceKey,
                        int ticks, int presses, double holdRange,
                        @Nullable Predicate<LivingEntity> casterHolds) {
            this.target = target;
            this.takeHoldAt = takeHoldAt;
            this.sourceKey = sourceKey;
            this.ticks = ticks;
            this.presses = presses;
            this.holdRange = holdRange;
            this.casterHolds = casterHolds;
        }
    }
}
