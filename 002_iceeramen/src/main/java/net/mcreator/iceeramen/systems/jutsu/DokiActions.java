/*
 * Runs a summoned Doki's three server-side strikes: a club slam, a two-swipe claw attack and a
 * needle grab that holds its victim. start stores one Act per Doki in a shared weak map. Each
 * server living-update tick for that Doki then calls tick, which checks that the fight is still
 * valid and dispatches to a per-kind timeline driven by the strike's age in ticks. Each timeline
 * closes the distance, deals damage at fixed tick offsets through legal and strike, and finishes
 * through end, which also releases a grabbed victim's stun. The query methods expose whether a
 * Doki is striking, which kind, how old the strike is and whether it landed. World unload and
 * server stop drop the records.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSummons;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Server-side Doki strikes: the club slam, the claw swipes and the needle grab.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DokiActions {
    /**
     * Control tags passed to CombatControlStatusSystem, so that stuns from the slam and the grab
     * can later be checked and cleared by their source.
     */
    static final String CLUB_CONTROL = "npc_doki_club_slam";
    static final String NEEDLE_CONTROL = "npc_doki_needle_grab";
    static final float CLUB_CLIP_RATE = 0.75f;
    /**
     * Claw clip rate is 18.4 divided by the tick of the first swipe, so the earlier that swipe
     * tick is, the faster the clip plays.
     */
    static final float CLAW_CLIP_RATE = (float) (18.400000000000002 / (double) DokiRules.clawSwipeTick(0));
    static final float NEEDLE_CLIP_RATE = 12f / 7f;
    // Strike kinds.
    private static final int K_CLUB = 0, K_CLAW = 1, K_NEEDLE = 2;

    /**
     * Holds at most one live strike record per Doki; weak keys let a discarded Doki fall out of
     * the map without an explicit end.
     */
    private static final Map<DokiEntity, Act> ACTS = new WeakHashMap<>();
    /**
     * True only inside strike, around the damage call, so code reached from that call can tell the
     * hit comes from a Doki strike.
     */
    private static boolean applying;

    private DokiActions() {
    }

    /**
     * Mutable state of one strike. start is the queue tick; swingStart stays -1 while club or claw
     * is still closing in; the heading is a unit XZ vector used during the swing; landed turns
     * true on the first damaging hit; held, holdUntil and holdAt describe a needle seizure.
     */
    static final class Act {
        final int kind;
        final UUID target;
        final long start;
        long swingStart = -1L;    // game time the strike itself began (after the close)
        double headingX, headingZ;
        double lungeSpeed;
        boolean landed;
        int swipes;
        @Nullable
        UUID held;                 // needle seizure
        long holdUntil;
        Vector3d holdAt;

        Act(int kind, UUID target, long start) {
            this.kind = kind;
            this.target = target;
            this.start = start;
        }
    }

    // -----------------------------------------------------------------------
    // Queries
    // -----------------------------------------------------------------------

    /** True while a Doki strike is dealing its damage. */
    static boolean applying() {
        return applying;
    }

    public static boolean isActing(@Nullable LivingEntity doki) {
        return doki instanceof DokiEntity && ACTS.containsKey(doki);
    }

    /** 0 club / 1 claw / 2 needle while striking, else -1. */
    public static int actingKind(@Nullable LivingEntity doki) {
        Act act = doki instanceof DokiEntity ? ACTS.get(doki) : null;
        return act == null ? -1 : act.kind;
    }

    /** Strike age in game ticks for the active record, else -1. */
    public static int actionAge(@Nullable LivingEntity doki) {
        Act act = doki instanceof DokiEntity ? ACTS.get(doki) : null;
        if (act != null && doki.field_70170_p != null) {
            // Needle has no approach phase, so its age counts from the queue tick; club and claw
            // count from the swing and report -1 while still closing in.
            long from = act.kind == K_NEEDLE ? act.start : act.swingStart;
            return from < 0L ? -1 : (int) (doki.field_70170_p.func_82737_E() - from);
        }
        return -1;
    }

    public static boolean hasLanded(@Nullable LivingEntity doki) {
        Act act = doki instanceof DokiEntity ? ACTS.get(doki) : null;
        return act != null && act.landed;
    }

    /** Is Needle Doki currently holding this exact victim? */
    public static boolean isHolding(@Nullable LivingEntity doki, @Nullable LivingEntity victim) {
        Act act = doki instanceof DokiEntity ? ACTS.get(doki) : null;
        // Matches by UUID, and only while a seizure is live, because end clears held.
        return act != null && victim != null && act.held != null && act.held.equals(victim.func_110124_au());
    }

    // -----------------------------------------------------------------------
    // Server API
    // -----------------------------------------------------------------------

    /** Begin a Doki strike. Refused when one is already live. */
    static boolean start(DokiEntity doki, ShinobiNpcEntity.CustomEntity tayuya,
                         int kind, LivingEntity target) {
        // Rejects null input, client worlds and a Doki that already has a record, so a second
        // start never replaces a live strike.
        if (doki == null || target == null || !(doki.field_70170_p instanceof ServerWorld)
                || isActing(doki)) return false;
        long now = doki.field_70170_p.func_82737_E();
        Act act = new Act(kind, target.func_110124_au(), now);
        ACTS.put(doki, act);
        // Only the needle starts its clip and turns to face at once; club and claw wait until
        // their approach ends.
        if (kind == K_NEEDLE) {
            doki.playOneShot("special", 15, NEEDLE_CLIP_RATE);
            DokiConductor.face(doki, target.func_213303_ch());
        }
        return true;
    }

    /** Hard-stop the live strike. */
    public static void cancel(@Nullable DokiEntity doki) {
        // Removing first means a repeated cancel finds nothing; the second removal inside end is
        // harmless.
        Act act = doki == null ? null : ACTS.remove(doki);
        if (act != null) end(doki, act);
    }

    private static void end(DokiEntity doki, Act act) {
        ACTS.remove(doki);
        // The clip is cut if the strike never landed or a grab was still holding; a landed club or
        // claw lets its clip play out.
        if (!act.landed || act.held != null) doki.stopOneShot();
        // Clearing the stun by the Doki's UUID and the needle tag frees a grabbed victim,
        // whichever path ended the strike.
        if (act.held != null && doki.field_70170_p instanceof ServerWorld) {
            Entity e = ((ServerWorld) doki.field_70170_p).func_217461_a(act.held);
            if (e instanceof LivingEntity)
                CombatControlStatusSystem.clearFullStunFrom(doki.func_110124_au(),
                        (LivingEntity) e, NEEDLE_CONTROL);
        }
        act.held = null;
    }

    // -----------------------------------------------------------------------
    // Tick
    // -----------------------------------------------------------------------

    private static void tick(DokiEntity doki, Act act) {
        // Only reached from onLivingUpdate, which has already excluded client worlds, so the cast
        // holds.
        ServerWorld world = (ServerWorld) doki.field_70170_p;
        long now = world.func_82737_E();
        Entity targetEntity = world.func_217461_a(act.target);
        // The target becomes null if it died, was removed or changed world; the per-kind code
        // treats null as a lost target.
        LivingEntity target = targetEntity instanceof LivingEntity
                && targetEntity.func_70089_S() && targetEntity.field_70170_p == world
                ? (LivingEntity) targetEntity : null;
        LivingEntity tayuya = DokiConductor.summonerOf(doki);
        // Ends the strike if the Doki is dead or removed, its summoner is not a shinobi NPC in a
        // live fight, or the Doki is idled; freezing only stops a strike that has not landed, so a
        // landed grab survives it.
        boolean invalid = !doki.func_70089_S() || doki.field_70128_L
                || !(tayuya instanceof ShinobiNpcEntity.CustomEntity)
                || !NpcFightRuntime.isFightLive((ShinobiNpcEntity.CustomEntity) tayuya)
                || DokiConductor.isIdled(doki) || (!act.landed && DokiConductor.isFrozen(doki));
        // Strikes are capped at 160 ticks.
        if (invalid || now - act.start > 160L) {
            end(doki, act);
            return;
        }
        // Any kind other than club or claw runs as needle.
        switch (act.kind) {
            case K_CLUB:
                tickClub(doki, act, target, now);
                break;
            case K_CLAW:
                tickClaw(doki, act, target, now);
                break;
            default:
                tickNeedle(doki, act, target, now);
                break;
        }
    }

    // -------------------------------------------------------------------
    // CLUB — close in, wind up, then slam the ground in front of her.
    // -------------------------------------------------------------------

    private static void tickClub(DokiEntity doki, Act act, @Nullable LivingEntity target, long now) {
        // Approach phase, which lasts until within 3.4 blocks flat or 60 ticks after queueing;
        // losing the target here ends the strike.
        if (act.swingStart < 0) {
            // Close to striking distance first — it's a close-range swing.
            if (target == null) {
                end(doki, act);
                return;
            }
            double flat = DokiConductor.flat(doki, target);
            if (flat <= 3.4 || now - act.start >= 60L) {
                // Setting swingStart sends later ticks to the swing branch; the clip and launch
                // sound start on this same tick.
                act.swingStart = now;
                DokiConductor.hold(doki);
                DokiConductor.face(doki, target.func_213303_ch());
                doki.playOneShot("special", 38, CLUB_CLIP_RATE);
                DokiConductor.play(doki, "fang_over_fang_launch", 0.7f, 0.6f);
                return;
            }
            // The chase is left to the vanilla navigator, re-targeted every 5 ticks or when idle.
            if ((now - act.start) % 5L == 0L || doki.func_70661_as().func_75500_f())
                doki.func_70661_as().func_75497_a(target, 1.2);
            // Keeps her head turned to the target while the navigator chases.
            doki.func_70671_ap().func_75651_a(target, 30f, 30f);
            return;
        }

        // Swing timeline by e, ticks since swingStart: the heading tracks the target while e < 18,
        // she creeps forward while e < 14, the slam fires at e = 24 and the strike ends at e = 38.
        int e = (int) (now - act.swingStart);
        DokiConductor.hold(doki);
        if (target != null && e < 18) {
            // Track the target during the wind-up and creep toward it while still out of reach.
            Vector3d toV = target.func_213303_ch().func_178788_d(doki.func_213303_ch());
            double f2 = Math.sqrt(toV.field_72450_a * toV.field_72450_a + toV.field_72449_c * toV.field_72449_c);
            // Skips the update when the target stands on her spot, so a zero vector is never
            // normalised.
            if (f2 > 1e-4) {
                act.headingX = toV.field_72450_a / f2;
                act.headingZ = toV.field_72449_c / f2;
            }
            if (e < 14 && f2 > 3.4) {
                // Spreads the remaining gap plus 0.4 over the ticks left before 14, capped at 0.22
                // per tick. For example, f2 = 3.5 at e = 4 gives 0.5 / 10 = 0.05, and f2 = 6 at e
                // = 4 gives 3.0 / 10 = 0.3, capped to 0.22.
                double step = Math.min(0.22, (f2 - 3.4 + 0.4) / Math.max(1, 14 - e));
                // Vertical motion is clamped to at most zero, so the creep never lifts her.
                doki.func_213293_j(act.headingX * step,
                        Math.min(0.0, doki.func_213322_ci().field_72448_b), act.headingZ * step);
                // Flags the changed motion so it is sent to clients.
                doki.field_70133_I = true;
            }
        }
        // The heading stays zero only if it was never set; in that case the facing is left alone.
        if (act.headingX != 0 || act.headingZ != 0) faceHeading(doki, act.headingX, act.headingZ);

        // Fires once, on the single tick where e is 24.
        if (e == 24) slam(doki, act);
        if (e >= 38) end(doki, act);
    }

    private static void slam(DokiEntity doki, Act act) {
        act.landed = true;
        ServerWorld world = (ServerWorld) doki.field_70170_p;
        // Falls back to body yaw when no heading was ever recorded.
        Vector3d forward = (act.headingX == 0 && act.headingZ == 0)
                ? StoryKitVisuals.facing(doki.field_70761_aq)
                : new Vector3d(act.headingX, 0, act.headingZ);
        Vector3d feet = doki.func_213303_ch();
        double impactRadius = 2.0;
        // Impact burst in front of her, snapped to the ground.
        Vector3d center0 = feet.func_178787_e(
                forward.func_186678_a(impactRadius));
        // Ground is searched from foot height at the burst point; if none is found, the unsnapped
        // point is used.
        Vector3d groundCenter = NpcSubstitutionReaction.groundAt(world,
                center0.field_72450_a, feet.field_72448_b, center0.field_72449_c);
        if (groundCenter == null) groundCenter = center0;
        GroundBursts.Request.at(world, groundCenter)
                .profile(0).strength(1.35f).bias(forward)
                .privacy(doki)
                .shake(16.0, 0.55f, 8).spawn();
        // A crack running forward from the impact.
        for (int i = 1; i <= 3; i++) {
            // Three crack bursts at 1.4 + 3.4·i/3 blocks ahead, about 2.53, 3.67 and 4.8; unlike
            // the main burst, a point with no ground is skipped.
            Vector3d crackAt = feet.func_178787_e(
                    forward.func_186678_a(1.4 + 3.4 * i / 3.0));
            Vector3d ground = NpcSubstitutionReaction.groundAt(world,
                    crackAt.field_72450_a, feet.field_72448_b, crackAt.field_72449_c);
            if (ground != null) GroundBursts.Request.at(world, ground)
                    .profile(5).strength(1.0f).bias(forward)
                    .privacy(doki).spawn();
        }
        DokiConductor.play(doki, "fang_over_fang_impact", 1.4f, 0.7f);

        // A broad box reaching 5.8 blocks out and 2 blocks up and down, narrowed per victim by
        // clubLineHits along the forward line and by a 2.5-block height gap.
        AxisAlignedBB box = doki.func_174813_aQ().func_72314_b(5.8, 2.0, 5.8);
        List<LivingEntity> list = world.func_175647_a(LivingEntity.class, box,
                c -> c != doki && c.func_70089_S());
        float dmg = DokiRules.scaled(10f, DokiConductor.levelScale(doki));
        for (LivingEntity victim : list) {
            double dx = victim.func_226277_ct_() - doki.func_226277_ct_();
            double dz = victim.func_226281_cx_() - doki.func_226281_cx_();
            if (!DokiRules.clubLineHits(forward.field_72450_a, forward.field_72449_c,
                    dx, dz, victim.func_213311_cf())) continue;
            if (Math.abs(victim.func_226278_cu_() - doki.func_226278_cu_()) > 2.5)
                continue;
            // The stun, knockback and hit sound follow only a legal hit that actually landed.
            if (!legal(doki, victim) || !strike(doki, victim, dmg)) continue;
            // A 14-tick stun anchored at the victim's current position.
            CombatControlStatusSystem.tryFullStunFrom(doki, victim,
                    14, victim.func_213303_ch(), CLUB_CONTROL);
            // Drops the victim's vertical motion and keeps 20% of its horizontal motion, then adds
            // 0.45 forward and 0.3 downward.
            victim.func_213317_d(victim.func_213322_ci().func_216372_d(0.2, 0, 0.2)
                    .func_72441_c(forward.field_72450_a * 0.45, -0.3, forward.field_72449_c * 0.45));
            victim.field_70133_I = true;
            DokiConductor.play(victim, "fang_over_fang_hit", 1.0f, 0.7f);
        }
    }

    /**
     * Excludes the Doki and its summoner; with no shinobi NPC summoner nothing is legal. Otherwise
     * the victim must be on the player side of the fight and pass YamatoWoodClonePassiveSystem's
     * hostile-impact check.
     */
    static boolean legal(DokiEntity doki, LivingEntity victim) {
        LivingEntity tayuya = DokiConductor.summonerOf(doki);
        if (!(tayuya instanceof ShinobiNpcEntity.CustomEntity) || victim == doki
                || victim == tayuya) return false;
        return NpcFightSummons.playerSide((ShinobiNpcEntity.CustomEntity) tayuya).contains(victim)
                && YamatoWoodClonePassiveSystem.isLegalHostileImpact(doki, victim);
    }

    /**
     * Final damage is the given value times fightScale; returns whether the attack landed.
     */
    static boolean strike(DokiEntity doki, LivingEntity victim, float damage) {
        double scale = DokiConductor.fightScale(doki);
        // Clear the invulnerability window for the hit; restore it if the hit didn't land.
        int elapsedNoDamageTicks = victim.field_70172_ad;
        victim.field_70172_ad = 0;
        // The finally block resets applying even if the attack throws, so the flag never stays
        // set.
        applying = true;
        boolean hit;
        try {
            hit = ShinobiDamageFeedbackAttribution.attack(doki, victim,
                    DamageSource.func_76358_a(doki), (float) (damage * scale));
        } finally {
            applying = false;
        }
        // Restoring the saved value means a failed strike leaves the victim's earlier
        // invulnerability intact.
        if (!hit) victim.field_70172_ad = elapsedNoDamageTicks;
        return hit;
    }

    // -------------------------------------------------------------------
    // CLAW — close in, lunge, then two swipes.
    // -------------------------------------------------------------------

    private static void tickClaw(DokiEntity doki, Act act, @Nullable LivingEntity target, long now) {
        // Claw approach ends within 7.7 blocks or after 40 ticks; unlike the club, the swing runs
        // on the same tick the approach ends.
        if (act.swingStart < 0) {
            if (target == null) {
                end(doki, act);
                return;
            }
            double flat = DokiConductor.flat(doki, target);
            if (flat <= 7.7 || now - act.start >= 40L) {
                act.swingStart = now;
                doki.playOneShot("special", 29, CLAW_CLIP_RATE);
                DokiConductor.face(doki, target.func_213303_ch());
            } else {
                // Same navigator cadence as the club.
                if ((now - act.start) % 5L == 0L || doki.func_70661_as().func_75500_f())
                    doki.func_70661_as().func_75497_a(target, 1.35);
                return;
            }
        }
        // Timeline by e: hold still for e < 5, fix the heading and lunge speed at e = 5, lunge for
        // e 5 to 9, then stand with swipes at the two clawSwipeTick offsets and end at e = 29.
        int e = (int) (now - act.swingStart);

        if (e < 5) {
            // Set: hold still, square to the target.
            DokiConductor.hold(doki);
            if (target != null) DokiConductor.face(doki, target.func_213303_ch());
            return;
        }
        if (e == 5) {
            // With no target the heading follows the current yaw and the lunge speed is 0, so she
            // only turns.
            Vector3d toT = target != null
                    ? target.func_213303_ch().func_178788_d(doki.func_213303_ch())
                    : StoryKitVisuals.facing(doki.field_70177_z);
            double f = Math.sqrt(toT.field_72450_a * toT.field_72450_a + toT.field_72449_c * toT.field_72449_c);
            // A zero-length vector falls back to heading (0, 1).
            act.headingX = f < 1e-4 ? 0 : toT.field_72450_a / f;
            act.headingZ = f < 1e-4 ? 1 : toT.field_72449_c / f;
            // Speed comes from DokiRules using the flat distance at e = 5 and is reused on every
            // lunge tick.
            act.lungeSpeed = target == null ? 0.0 : DokiRules.lungeSpeed(f);
            DokiConductor.play(doki, "fang_over_fang_launch", 1.0f, 1.15f);
        }
        if (e < 10) {
            // Clearing the path stops the navigator from working against the scripted lunge.
            doki.func_70661_as().func_75499_g();
            doki.func_213293_j(act.headingX * act.lungeSpeed,
                    Math.min(doki.func_213322_ci().field_72448_b, 0.0),
                    act.headingZ * act.lungeSpeed);
            doki.field_70133_I = true;
            faceHeading(doki, act.headingX, act.headingZ);
            return;
        }

        // Stop dead for the swipes.
        DokiConductor.hold(doki);
        // The first swipe tick passes first = true, which mirrors the slash arc between the two
        // swipes.
        if (e == DokiRules.clawSwipeTick(0) || e == DokiRules.clawSwipeTick(1))
            swipe(doki, act, e == DokiRules.clawSwipeTick(0));
        if (e >= 29) end(doki, act);
    }

    private static void swipe(DokiEntity doki, Act act, boolean first) {
        ServerWorld world = (ServerWorld) doki.field_70170_p;
        float yaw = doki.field_70761_aq;
        Vector3d look = StoryKitVisuals.facing(yaw);
        // VS scales the slash origin to 0.7·2.4 = 1.68 blocks ahead and 1.1·2.4 = 2.64 up.
        final double VS = 2.4f;
        // The slash starts in front of her chest.
        Vector3d fore = doki.func_213303_ch().func_178787_e(look.func_186678_a(0.7 * VS))
                .func_72441_c(0, 1.1 * VS, 0);
        // The second swipe negates the signed angles, so it arcs the opposite way.
        StoryKitSlash.spawn(doki, 2, fore, yaw,
                -8f, first ? 28f : -28f, 2.9f, first ? 150f : -150f);
        DokiConductor.play(doki, "fang_over_fang_dive", 0.7f, 1.4f);

        // A box reaching 4 blocks out and 1.5 up and down, narrowed per victim by clawReaches
        // along the look direction.
        AxisAlignedBB box = doki.func_174813_aQ().func_72314_b(4.0, 1.5, 4.0);
        List<LivingEntity> list = world.func_175647_a(LivingEntity.class, box,
                c -> c != doki && c.func_70089_S());
        float dmg = DokiRules.scaled(3.2f, DokiConductor.levelScale(doki));
        for (LivingEntity victim : list) {
            double dx = victim.func_226277_ct_() - doki.func_226277_ct_();
            double dz = victim.func_226281_cx_() - doki.func_226281_cx_();
            if (!DokiRules.clawReaches(look.field_72450_a, look.field_72449_c,
                    dx, dz, victim.func_213311_cf())) continue;
            // Skips victims whose feet are above her head or more than 2 blocks below her feet.
            if (victim.func_226278_cu_() > doki.func_226278_cu_() + doki.func_213302_cg()) continue;
            if (victim.func_226278_cu_() < doki.func_226278_cu_() - 2.0) continue;
            if (!legal(doki, victim) || !strike(doki, victim, dmg)) continue;
            // landed and swipes change per landed hit, so two victims in one swipe add two to
            // swipes.
            act.landed = true;
            act.swipes++;
            // Adds 0.35 along the look direction and 0.15 upward to the victim's existing motion.
            victim.func_70024_g(look.field_72450_a * 0.35, 0.15, look.field_72449_c * 0.35);
            victim.field_70133_I = true;
            DokiConductor.play(victim, "fang_over_fang_hit", 0.9f, 1.15f);
        }
    }

    // -------------------------------------------------------------------
    // NEEDLE — rush in, seize the target and hold it at her grip.
    // -------------------------------------------------------------------

    /** Rush -> stop close -> seize -> release. */
    private static void tickNeedle(DokiEntity doki, Act act, @Nullable LivingEntity target, long now) {
        // Age counts from the queue tick: rush while e < 7, try one seize at e = 7, and end at e
        // >= 15 if nothing was grabbed; once a victim is held, every tick goes to holdTick
        // instead.
        int e = (int) (now - act.start);
        if (act.held != null) {
            holdTick(doki, act, now);
            return;
        }

        if (e < 7) {
            // Rush toward the target until within 2.8 blocks.
            doki.func_70661_as().func_75499_g();
            if (target != null) {
                DokiConductor.face(doki, target.func_213303_ch());
                double flat = DokiConductor.flat(doki, target);
                Vector3d toT = target.func_213303_ch().func_178788_d(doki.func_213303_ch());
                double f = Math.max(1e-4, Math.sqrt(toT.field_72450_a * toT.field_72450_a
                        + toT.field_72449_c * toT.field_72449_c));
                // Moves 0.32 blocks per tick until within 2.8 blocks, then stops pushing but keeps
                // facing the target.
                double go = flat > 2.8 ? 0.32 : 0.0;
                doki.func_213293_j(toT.field_72450_a / f * go, Math.min(doki.func_213322_ci().field_72448_b, 0.0),
                        toT.field_72449_c / f * go);
                doki.field_70133_I = true;
            }
            return;
        }
        DokiConductor.hold(doki);
        // Only one seize attempt, on the single tick where e is 7, and only with a live target.
        if (e == 7 && target != null) seize(doki, act, target, now);
        if (act.held == null && e >= 15) end(doki, act);   // missed
    }

    private static void seize(DokiEntity doki, Act act, LivingEntity e, long now) {
        double flat = DokiConductor.flat(doki, e);
        // Reach grows with the victim's width: a 0.6-wide victim is seized within 3.6 + 0.3 = 3.9
        // blocks flat, and only if within 2.5 blocks vertically.
        if (!(flat > 3.6 + e.func_213311_cf() * 0.5)
                && !(Math.abs(e.func_226278_cu_() - doki.func_226278_cu_()) > 2.5)
                && legal(doki, e)) {
            YamatoWoodClonePassiveSystem.HardControlInterception interception = YamatoWoodClonePassiveSystem
                    .tryInterceptDamagingJutsuHardControl(
                            doki, e, NEEDLE_CONTROL);
            // An intercepted attempt returns with no damage and no miss sound; the strike then
            // ends at e = 15.
            if (interception.consumesControlAttempt()) return;
            float dmg = DokiRules.scaled(2.0f, DokiConductor.levelScale(doki));
            if (!strike(doki, e, dmg)) return;
            act.landed = true;
            // holdAt is the right-hand grip of the hold animation turned into world space by the
            // current yaw, lowered by 0.55 of the victim's height; without rig data it is 1.9
            // blocks ahead and 1.4 up.
            double[] grip = DokiRig.anchor(TayuyaClanMath.DokiKind.NEEDLE, "special_hold", 0.0,
                    "hand_right_grip");
            act.holdAt = grip == null
                    ? doki.func_213303_ch().func_178787_e(
                    StoryKitVisuals.facing(doki.field_70177_z).func_186678_a(1.9))
                    .func_72441_c(0, 1.4, 0)                    // missing rig data only
                    : new Vector3d(0, 0, 0).func_178787_e(toWorld(doki, grip))
                    .func_178786_a(0, e.func_213302_cg() * 0.55, 0);   // hang the victim below the grip
            // The hold starts only if this stun is accepted; otherwise the hit counts as landed,
            // nothing is held, and the strike ends at e = 15.
            if (CombatControlStatusSystem.tryFullStunFromAfterAcceptedHardControl(
                    doki, e, 30, act.holdAt, NEEDLE_CONTROL)) {
                act.held = e.func_110124_au();
                // The hold lasts 30 ticks, the same as the stun length passed above.
                act.holdUntil = now + 30L;
                doki.playOneShot("special_hold", 32, 1.0f);
                DokiConductor.play(doki, "magnet_coffin_snap", 1.0f, 0.75f);
                LivingEntity t = DokiConductor.summonerOf(doki);
                if (t instanceof ShinobiNpcEntity.CustomEntity)
                    NpcFightRuntime.bark((ShinobiNpcEntity.CustomEntity) t, "doki_hold");
            }
            return;
        }
        // Reached only when the reach, height or legality checks fail, and plays a miss sound.
        DokiConductor.play(doki, "fang_over_fang_dive", 0.5f, 0.8f);
    }

    private static void holdTick(DokiEntity doki, Act act, long now) {
        ServerWorld world = (ServerWorld) doki.field_70170_p;
        Entity t = world.func_217461_a(act.held);
        LivingEntity e = t instanceof LivingEntity && t.func_70089_S() && t.field_70170_p == world
                ? (LivingEntity) t : null;
        // 16.0 is a squared distance, so the hold breaks once the victim is more than 4 blocks
        // from holdAt.
        if (e == null || !CombatControlStatusSystem.isFullyStunnedFrom(doki, e, NEEDLE_CONTROL)
                || e.func_195048_a(act.holdAt) > 16.0) {
            // Victim gone, stun broken or pulled too far away: release.
            end(doki, act);
            return;
        }
        // A squared distance of 0.16 means the victim snaps back only when more than 0.4 blocks
        // off the grip, so small drift does not teleport it every tick.
        if (e.func_195048_a(act.holdAt) > 0.16)
            e.func_70634_a(act.holdAt.field_72450_a, act.holdAt.field_72448_b, act.holdAt.field_72449_c);
        e.func_213293_j(0, 0, 0);
        e.field_70133_I = true;
        // Resetting fall distance each tick keeps the hold from building up fall damage.
        e.field_70143_R = 0;
        doki.func_70671_ap().func_75651_a(e, 30f, 30f);

        if (now >= act.holdUntil) end(doki, act);
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    /** DokiRig local -> world, rotated by the live yaw. */
    private static Vector3d toWorld(DokiEntity doki, double[] local) {
        // DokiRig does the rotation and offset; this only wraps its three-element result.
        double[] w = DokiRig.toWorld(doki.func_226277_ct_(), doki.func_226278_cu_(), doki.func_226281_cx_(), doki.field_70177_z, local);
        return new Vector3d(w[0], w[1], w[2]);
    }

    private static void faceHeading(DokiEntity doki, double hx, double hz) {
        // Like DokiConductor.face, but along a fixed heading.
        float yaw = ExplosionClientMotion.yawOf(hx, hz);
        // Setting base, head and body yaw together keeps any of them from turning back on its own.
        doki.field_70177_z = yaw;
        doki.field_70759_as = yaw;
        doki.field_70761_aq = yaw;
    }

    /** Resolve a sound name to its SoundEvent. */
    @Nullable
    static SoundEvent sound(String name) {
        // Delegates to DokiConductor.
        return DokiConductor.sound(name);
    }

    // -----------------------------------------------------------------------
    // Events
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        // Receives every living entity's update, so the checks below keep the cost low for
        // entities that are not striking.
        LivingEntity living = event.getEntityLiving();
        // Strikes tick only on the server, and client entities leave before ACTS is read: its weak
        // keys purge on every read, which the client thread must not race with the server's writes.
        if (living == null || living.field_70170_p == null || living.field_70170_p.field_72995_K) return;
        // Quick exit when no Doki is striking anywhere.
        if (ACTS.isEmpty()) return;
        Act act = ACTS.get(living);
        // Only entities that have a record and are Doki get ticked.
        if (act != null && living instanceof DokiEntity) tick((DokiEntity) living, act);
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only server worlds are cleaned; entries removed here skip end, so no stun release runs
        // for them.
        if (event.getWorld() == null || event.getWorld().func_201670_d()) return;
        ACTS.keySet().removeIf(d -> d.field_70170_p == event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Drops every record when the server stops, so nothing carries over to a later server in
        // the same process.
        ACTS.clear();
    }
}
