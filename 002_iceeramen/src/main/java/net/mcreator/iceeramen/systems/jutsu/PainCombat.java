/*
 * Runs each Pain body's combat behaviour once per server tick. tick first applies a fixed ladder
 * of early exits: the boss arena return, Naraka occupancy, root or silence, the owner leash, an
 * Almighty Push charge, chakra recovery, animal staging, riding and guarding. Only after those
 * does it pick a target every five ticks and hand off to the routine for the body's role. The role
 * routines share navigate, melee and face, and navigate sends every goal through separate so
 * bodies spread apart. All timers are absolute game-time fields on the PainPathEntity.
 * coordinateRepair, defend and cleanup are public entry points that tick itself never calls.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.function.Predicate;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Pain 各身体的战斗状态机。
 */
public final class PainCombat {
    /**
     * Skill ids used for the learned, canCast, cooldown, chakra-spend and refund calls on the Push
     * and Pull techniques.
     */
    private static final String PUSH = "rinnegan_almighty_push";
    private static final String PULL = "rinnegan_universal_pull";
    /**
     * The fixed rotation the Animal body works through. animalCursor indexes into it and wraps
     * with modulo, so the try after CHAMELEON starts again at BIRD.
     */
    private static final AnimalKind[] SUMMON_ORDER = {AnimalKind.BIRD, AnimalKind.DOG, AnimalKind.PANDA,
            AnimalKind.RHINO, AnimalKind.CHAMELEON};

    private PainCombat() {}

    /** 每tick入口。 */
    public static void tick(PainPathEntity self) {
        // A body with no squad, or in a different world from its owner, does nothing this tick;
        // code further down reads squad.owner without re-checking because of this guard.
        PainTechnique.Squad squad = PainTechnique.squad(self);
        if (squad == null || self.field_70170_p != squad.owner.field_70170_p) {
            return;
        }
        // World game time; every timer field on the body (nextDecision, nextPath, meleeAt,
        // defenseAt, summonAt, pushAt) is an absolute tick compared against this value.
        long time = self.field_70170_p.func_82737_E();

        if (self.isPainBoss() && PainBossEncounter.returnToArena(self)) {
            return;
        }
        // These three updates run before any gate below, so Asura state, Preta absorption and push
        // fall protection keep ticking even while the body is rooted, leashed or occupying Naraka.
        AsuraPathJutsu.tickActor(self);
        PretaChakraAbsorptionSystem.tick(self);
        AlmightyPushHoverController.tickFallProtection(self);
        // While this body is held as a Naraka occupant it only stops pathing and skips everything
        // else.
        if (NarakaPathJutsu.isOccupant(self)) {
            self.func_70661_as().func_75499_g();
            return;
        }
        // 被定身或封术时中断施法并停止移动。
        if (CombatControlStatusSystem.isMovementRooted(self) || CombatControlStatusSystem.isJutsuSilenced(self)
                || self.isPainBoss() && StatusController.isActive(self, "movement_root")) {
            interruptCasts(self);
            self.func_70661_as().func_75499_g();
            return;
        }
        // 离主控超过64格：中断施法并返回主控身边。
        if (self.func_70068_e(squad.owner) > 64 * 64) {
            interruptCasts(self);
            // Leaves any mount before the return trip so returnToOwner paths the body itself.
            self.func_184210_p();
            returnToOwner(self, squad.owner, time);
            return;
        }
        // Back inside the leash, a returnSince of -1 makes returnToOwner start a fresh 100-tick
        // window the next time the body strays.
        self.returnSince = -1L;
        LivingEntity target = self.func_70638_az();
        // Invalid targets are dropped here so the push and recovery steps below see null rather
        // than an out-of-range or invisible entity.
        if (!valid(self, target)) {
            self.func_70624_b(null);
            target = null;
        }
        // lastSeen feeds the 30-tick barrage cutoff below. A non-controller Naraka does not turn
        // toward targets because naraka() aims it outward before a repair summon.
        if (target != null && self.func_70685_l(target)) {
            if (self.isOuterController() || self.role() != PainRules.Role.NARAKA) {
                face(self, target.func_174824_e(1.0F));
            }
            self.lastSeen = time;
        }
        // Almighty Push 蓄力中：目标丢失或不可见即中断。
        if (self.pushAt >= 0L) {
            if (target == null || !self.func_70685_l(target)) {
                interruptCasts(self);
                self.action("", time, 0);
                return;
            }
            // The body stands still while charging, and tickCharge gets the ticks elapsed since
            // the push action began.
            self.func_70661_as().func_75499_g();
            AlmightyPushHoverController.tickCharge(self, time - self.actionAt());
            // When the charge completes, the push fires only if learned. A spawn that returns null
            // refunds pushPaid, the amount recorded at charge start, and skips the 1600-tick
            // cooldown. In every case hover state is cleared and pushAt returns to -1, so this
            // branch stops on the next tick.
            if (time >= self.pushAt) {
                if (RinneganCast.learned(self, PUSH)) {
                    if (RinneganJutsuCastHelper.spawnAlmightyPush(self, self.func_70681_au().nextInt(), self.pushCharge) != null) {
                        self.cooldown(PUSH, 1600);
                    } else {
                        RinneganCast.refund(self, self.pushPaid, PUSH);
                    }
                }
                AlmightyPushHoverController.clear(self, true);
                self.pushAt = -1L;
                self.action("", time, 0);
            }
            // Returning on every charge tick holds all other behaviour until the push resolves or
            // is interrupted.
            return;
        }
        if (AsuraPathJutsu.barraging(self) && time - self.lastSeen > 30L) {
            AsuraPathJutsu.stopBarrage(self);
        }

        // A Gedo attempt by the outer controller that reports true consumes the tick.
        if (self.isOuterController() && PainBossEncounter.tryGedo(self, time)) return;

        // recover may set charging, and while charging the body only stands and regains chakra.
        recover(self, target, time);
        if (self.charging) {
            self.func_70661_as().func_75499_g();
            return;
        }
        // Summoning is polled every 20 ticks. For example, at time 1000 a failed or pending
        // attempt retries at 1020, while a successful castNpc pushes summonAt out by
        // PainRules.animalSummonDelay instead.
        if (self.role() == PainRules.Role.ANIMAL && time >= self.summonAt) {
            self.summonAt = time + 20L;
            AnimalKind kind = nextAnimal(self);
            if (kind != null) {
                Vector3d site = animalSite(self, squad, kind);
                if (PainTactics.atSummonSite(self.func_213303_ch(), site)) {
                    if (AnimalPathSummons.castNpc(self, kind)) {
                        self.summonAt = time + PainRules.animalSummonDelay(self.func_70681_au());
                    }
                    // The cursor advances once the site is reached even if castNpc failed, so one
                    // refused animal cannot stall the rotation.
                    advanceAnimal(self, kind);
                } else if (time - self.animalSiteSince >= 160L) {
                    // 迟迟到不了召唤点时跳过该动物，避免卡住后续召唤。
                    advanceAnimal(self, kind);
                }
            }
        }
        // While riding, the target is still refreshed every five ticks, but control goes to
        // mounted and nothing below runs.
        if (self.func_184218_aH()) {
            if (time >= self.nextDecision) {
                self.nextDecision = time + 5L;
                target = select(self, squad);
                self.func_70624_b(target);
            }
            mounted(self, target);
            return;
        }
        // While the guard raised below is still held, the body stays put.
        if (self.func_184585_cz()) {
            self.func_70661_as().func_75499_g();
            return;
        }
        // A squared distance under 16 means within 4 blocks. Each tick past defenseAt then has a
        // 1-in-20 chance to raise a guard.
        if (target != null && self.func_70068_e(target) < 16 && time >= self.defenseAt) {
            // 近距离时偶尔举起格挡姿态。
            if (self.func_70681_au().nextInt(20) == 0) {
                self.action("guard", time, 8);
                // defenseAt is shared with defend, so a guard also holds off substitution and
                // dodging for 40 ticks.
                self.defenseAt = time + 40L;
                self.func_184598_c(Hand.MAIN_HAND);
                return;
            }
        }

        if (SoulRemovalSystem.isActive(self)) {
            self.func_70661_as().func_75499_g();
            return;
        }
        // Target choice and role logic run at most once every five ticks; the steps above run
        // every tick.
        if (time < self.nextDecision) return;
        self.nextDecision = time + 5L;
        target = select(self, squad);
        self.func_70624_b(target);
        if (target != null && (self.isOuterController() || self.role() != PainRules.Role.NARAKA)) {
            face(self, target.func_174824_e(1.0F));
        }

        // A pending repair overrides the role: within 5 blocks (25 squared) the body enters the
        // King of Hell, otherwise it walks to it.
        if (self.repairTarget != null && !self.repairTarget.field_70128_L) {
            if (self.func_70068_e(self.repairTarget) < 25) {
                NarakaPathJutsu.enterRepair(self.repairTarget, self);
            } else navigate(self, self.repairTarget.func_213303_ch(), 1.0);
            return;
        }
        if (self.isOuterController()) {
            PainBossEncounter.fightController(self, squad, target, time);
            return;
        }
        switch (self.role()) {
            case DEVA: deva(self, squad, target); break;
            case ASURA: asura(self, squad, target); break;
            case HUMAN: human(self, squad, target); break;
            case ANIMAL: animal(self, squad, target); break;
            case PRETA:
                // 有投射物威胁时启动查克拉吸收。
                if (!PretaChakraAbsorptionSystem.isActive(self) && threat(squad, self)) {
                    PretaChakraAbsorptionSystem.startNpc(self);
                }
                formation(self, squad);
                break;
            case NARAKA: naraka(self, squad, target, time); break;
        }
    }

    /**
     * A target must be in the same world, not invisible, within 64 blocks of the squad owner (not
     * of this body), an enemy of the squad and accepted by the combat check. Callers need the body
     * to have a squad, because squad(self).owner is read directly.
     */
    private static boolean valid(PainPathEntity self, LivingEntity target) {
        return target != null && target.field_70170_p == self.field_70170_p && !target.func_82150_aj()
                && target.func_70068_e(PainTechnique.squad(self).owner) <= 64 * 64
                && PainTactics.enemy(PainTechnique.squad(self), target) && RinneganJutsuEntities.isCombatValidTarget(self, target);
    }

    /** 每10tick重新选择目标；其余时间保留仍有效的当前目标。 */
    private static LivingEntity select(PainPathEntity self, PainTechnique.Squad squad) {
        long time = self.field_70170_p.func_82737_E();
        // tick calls this every five ticks, so roughly every other call reuses the current target
        // while it stays valid, and the rest rescan.
        if (time < self.selectAt && valid(self, self.func_70638_az())) return self.func_70638_az();
        self.selectAt = time + 10L;
        LivingEntity best = null;
        double score = Double.MAX_VALUE;
        // The lowest score wins, where the score is squared distance times any factors that apply.
        // For example, candidates at 8 and 9 blocks score 64 and 81. If the 9-block one is the
        // current target, 81 × 0.8 = 64.8, which still narrowly loses. As the boss focus it would
        // score 81 × 0.25 = 20.25 and win. With no visible valid candidate the result is null, and
        // tick clears the attack target to match.
        for (LivingEntity target : squad.candidates) {
            if (!valid(self, target) || !self.func_70685_l(target)) continue;
            double value = self.func_70068_e(target);
            if (self.role() == PainRules.Role.HUMAN && CombatControlStatusSystem.isFullyStunned(target)) value *= 0.2D;
            if (target == self.func_70638_az()) value *= 0.8D;
            // Boss 优先攻击当前集火目标。
            if (squad.boss && target == PainBossEncounter.focus(self)) value *= 0.25D;
            if (value < score) { score = value; best = target; }
        }
        return best;
    }

    /**
     * The threat flag is squad-wide; the body argument is not consulted.
     */
    private static boolean threat(PainTechnique.Squad squad, PainPathEntity self) {
        return squad.projectileThreat;
    }

    private static void deva(PainPathEntity self, PainTechnique.Squad squad, LivingEntity target) {
        if (target == null) {
            formation(self, squad);
            return;
        }
        // Counts candidates within 12 blocks (144 squared) of the target, the target itself
        // included if listed. Three or more, or a target with max health of at least 500, unlocks
        // the Chibaku casts.
        int group = 0;
        for (LivingEntity candidate : squad.candidates) if (candidate.func_70068_e(target) < 144) group++;
        // A sphere that is already ready is released with tengai_shinsei before any new cast is
        // considered.
        if (ChibakuTenseiSystem.readySphere(self) && ChibakuTenseiSystem.castNpc(self, "rinnegan_tengai_shinsei")) return;
        if (group >= 3 || target.func_110138_aP() >= 500) {
            if (!ChibakuTenseiSystem.hasSphere(self) && ChibakuTenseiSystem.castNpc(self, "rinnegan_chibaku_tensei")) return;
            if (!ChibakuTenseiSystem.hasSphere(self) && ChibakuTenseiSystem.castNpc(self, "rinnegan_tengai_shinsei")) return;
        }
        // Push needs the target within 20 blocks (400 squared). spendMoveChakra deducts the cost
        // up front, and pushPaid records the effective cost so tick can refund it if the spawn
        // fails.
        if (self.canCast(PUSH) && self.func_70068_e(target) < 400
                && JutsuCombatService.spendMoveChakra(self, 250D, PUSH)) {
            // A random roll of 0–99 becomes a charge level, and chargeTicks turns that level into
            // the delay before release.
            self.pushCharge = PainRules.pushCharge(self.func_70681_au().nextInt(100));
            // 蓄力等级决定蓄力时长。
            int duration = chargeTicks(self.pushCharge);
            self.pushAt = self.field_70170_p.func_82737_E() + duration;
            self.pushPaid = JutsuCombatService.getEffectiveMoveChakraCost(self, 250D);
            self.action("push", self.field_70170_p.func_82737_E(), duration);
            RinneganJutsuEntities.AlmightyPushChargeVisualEntity charge = new RinneganJutsuEntities.AlmightyPushChargeVisualEntity(
                    RinneganJutsuEntities.ALMIGHTY_PUSH_CHARGE_VISUAL, self.field_70170_p);
            charge.configure(self, self.func_70681_au().nextInt());
            self.field_70170_p.func_217376_c(charge);
            // Starting a charge ends this decision, so the Deva does not reposition or swing on
            // that tick.
            return;
        }
        // Pull covers 12 to 28 blocks (144 to 784 squared). The refund is chakra before minus
        // chakra after, which is the amount actually spent.
        if (self.canCast(PULL) && self.func_70068_e(target) > 144 && self.func_70068_e(target) < 784) {
            double before = JutsuCombatService.getRawChakra(self, PULL);
            if (JutsuCombatService.spendMoveChakra(self, 150D, PULL)) {
                if (RinneganJutsuCastHelper.castUniversalPullNpc(self, target)) self.cooldown(PULL, 480);
                else RinneganCast.refund(self, before - JutsuCombatService.getRawChakra(self, PULL), PULL);
            }
        }
        PainPathEntity asura = squad.bodies.get(PainRules.Role.ASURA);
        // With a negative length, away gives the point 16 blocks from the target on the Deva's
        // side, so the Deva backs off to that range. When Asura is more than 12 blocks away, the
        // goal becomes 8 blocks from Asura toward the Deva instead. melee still runs afterwards,
        // but only lands if the target happens to be within reach.
        Vector3d retreat = away(target.func_213303_ch(), self.func_213303_ch(), -16);
        if (asura != null && self.func_70068_e(asura) > 144) retreat = away(asura.func_213303_ch(), self.func_213303_ch(), -8);
        navigate(self, retreat, 1.0D);
        melee(self, target);
    }

    /** 返回蓄力单位首次达到 level 的 tick 数，最多120。 */
    public static int chargeTicks(int level) {
        // Scans the charge curve tick by tick. If, say, the units first reach the level at tick
        // 40, it returns 40; a level never reached is capped at 120.
        for (int ticks = 0; ticks <= 120; ticks++) {
            if (RinneganJutsuCastHelper.getAlmightyPushChargeUnits(ticks) >= level) return ticks;
        }
        return 120;
    }

    private static void asura(PainPathEntity self, PainTechnique.Squad squad, LivingEntity target) {
        // Asura mode is recast on each decision whenever it has lapsed.
        if (!AsuraPathJutsu.isActive(self)) AsuraPathJutsu.castNpc(self, "rinnegan_asura_mode");
        if (target != null && self.func_70685_l(target)) {
            self.lastSeen = self.field_70170_p.func_82737_E();
            // The warhead is only cast when no barrage is running; the bazooka arm and melee are
            // tried on every decision that has sight.
            if (!AsuraPathJutsu.barraging(self)) AsuraPathJutsu.castNpc(self, "rinnegan_flaming_arrow_warhead");
            AsuraPathJutsu.castNpc(self, "rinnegan_bazooka_arm");
            melee(self, target);
        }
        PainPathEntity deva = squad.bodies.get(PainRules.Role.DEVA);
        // With a Deva alive, Asura keeps the same offset from the Deva that the two formation
        // slots have from each other (Asura slot minus Deva slot, both from the origin). Without a
        // Deva it falls back to its own slot around the owner.
        navigate(self, deva == null ? PainTactics.formation(squad.owner.func_213303_ch(), squad.formationYaw, self.role())
                : deva.func_213303_ch().func_178787_e(PainTactics.formation(Vector3d.field_186680_a, squad.formationYaw, PainRules.Role.ASURA)
                        .func_178788_d(PainTactics.formation(Vector3d.field_186680_a, squad.formationYaw, PainRules.Role.DEVA))), 1.0D);
    }

    private static void human(PainPathEntity self, PainTechnique.Squad squad, LivingEntity target) {
        if (target == null) {
            formation(self, squad);
            return;
        }
        // Soul removal is tried within 8 blocks (64 squared). Otherwise the body chases while
        // farther than 3 blocks and circles the target once closer.
        if (self.func_70068_e(target) < 64 && SoulRemovalSystem.startNpc(self, target)) return;
        navigate(self, self.func_70068_e(target) > 9 ? target.func_213303_ch() : orbit(target, self), 1.0D);
        melee(self, target);
    }

    private static void animal(PainPathEntity self, PainTechnique.Squad squad, LivingEntity target) {
        // While an animal is still due, the body only walks to its site at 1.15 speed; the actual
        // summon happens in tick.
        AnimalKind pending = nextAnimal(self);
        if (pending != null) {
            navigate(self, animalSite(self, squad, pending), 1.15D);
            return;
        }
        // Summons are looked up under the body itself for a boss squad and under the owner
        // otherwise. A BIRD is preferred, and a CHAMELEON is used when there is no bird or the
        // bird already has a rider.
        AnimalSummonEntity mount = AnimalPathSummons.livingSummon(squad.boss ? self : squad.owner, AnimalKind.BIRD);
        if (mount == null || mount.func_184207_aI()) mount = AnimalPathSummons.livingSummon(squad.boss ? self : squad.owner, AnimalKind.CHAMELEON);
        if (mount != null && !mount.materializing() && !mount.func_184207_aI()) {
            // Boards once within the mount's width plus 3 blocks; for a width of 2 that means
            // within 5 blocks (25 squared).
            if (self.func_70068_e(mount) <= Math.pow(mount.func_213311_cf() + 3, 2.0D)) self.func_184220_m(mount);
            else navigate(self, mount.func_213303_ch(), 1.0D);
            return;
        }
        // With no mount available the body patrols on the ground and swings only if a target
        // happens to be in reach.
        navigate(self, PainTactics.groundGoal(self, squad, "animal_patrol", PainTactics.patrol(squad, self.field_70170_p.func_82737_E())), 1.1D);
        if (target != null) melee(self, target);
    }

    /** 从游标开始按召唤顺序寻找下一个可召唤的动物。 */
    private static AnimalKind nextAnimal(PainPathEntity self) {
        return nextAnimal(self.animalCursor, kind -> AnimalPathSummons.canCastNpc(self, kind));
    }

    /**
     * Tries at most five kinds starting at cursor. For example, cursor 3 checks RHINO, CHAMELEON,
     * BIRD, DOG and PANDA in that order, returning null if all fail. The availability test is
     * passed in rather than read from an entity.
     */
    static AnimalKind nextAnimal(int cursor, Predicate<AnimalKind> available) {
        for (int i = 0; i < SUMMON_ORDER.length; i++) {
            AnimalKind candidate = SUMMON_ORDER[(cursor + i) % SUMMON_ORDER.length];
            if (available.test(candidate)) return candidate;
        }
        return null;
    }

    private static Vector3d animalSite(PainPathEntity self, PainTechnique.Squad squad, AnimalKind kind) {
        // animalSiteSince restarts only when the staged kind changes, which gives tick its
        // 160-tick give-up window per animal.
        if (self.stagedAnimal != kind) {
            self.stagedAnimal = kind;
            self.animalSiteSince = self.field_70170_p.func_82737_E();
        }
        Vector3d desired = PainTactics.animalSite(squad, kind);
        Vector3d goal = PainTactics.groundGoal(self, squad, "animal_" + kind.name(), desired);
        // The ground-adjusted goal is used only when tacticalGoal is set after groundGoal runs;
        // otherwise the raw site is returned.
        return self.tacticalGoal == null ? desired : goal;
    }

    /**
     * Moves the cursor one past the given kind and clears stagedAnimal, so the next animalSite
     * call restarts the timer.
     */
    private static void advanceAnimal(PainPathEntity self, AnimalKind kind) {
        for (int i = 0; i < SUMMON_ORDER.length; i++) {
            if (SUMMON_ORDER[i] == kind) self.animalCursor = (i + 1) % SUMMON_ORDER.length;
        }
        self.stagedAnimal = null;
    }

    private static void formation(PainPathEntity self, PainTechnique.Squad squad) {
        navigate(self, PainTactics.groundGoal(self, squad, "formation", PainTactics.formation(squad.owner.func_213303_ch(), squad.formationYaw, self.role())), 1.0D);
    }

    private static void naraka(PainPathEntity self, PainTechnique.Squad squad, LivingEntity target, long time) {
        // Naraka heads for a shelter if there is one. Otherwise it moves to the point 12 blocks
        // farther from the target, and with neither a shelter nor a target it does not move.
        Vector3d shelter = PainTactics.shelter(self, squad);
        if (shelter == null) {
            if (target != null) navigate(self, away(self.func_213303_ch(), target.func_213303_ch(), 12), 1.15D);
        } else navigate(self, shelter, 1.15D);
        // summonAt doubles as the King of Hell cooldown here, since the Animal summon logic in
        // tick only runs for the Animal role.
        if (time < self.summonAt) return;
        // No new summon while a king already exists for the summoning owner.
        if (NarakaPathJutsu.hasKing(squad.boss ? self : squad.owner)) return;

        String repairKey = KingOfHellLifecycle.Variant.REPAIR.id;
        // Repair counts as unavailable when it is suppressed or still has cooldown remaining.
        boolean repairUnavailable = PainTechnique.suppressed(self, repairKey)
                || RinneganCombatContext.remaining(squad.boss ? self : squad.owner, repairKey) > 0;
        if (repairUnavailable) {
            // 修复不可用时，对9格内可见目标改用审问。
            if (target != null && self.func_70685_l(target) && self.func_70068_e(target) <= 9 * 9) {
                face(self, target.func_174824_e(1.0F));
                self.summonAt = time + 40L;
                NarakaPathJutsu.castNpc(self, KingOfHellLifecycle.Variant.INTERROGATE.id);
            }
            return;
        }
        // 只在隐蔽的避难点附近、面朝外侧时召唤修复。
        if (shelter == null || self.func_213303_ch().func_72436_e(shelter) > 16.0D || !PainTactics.secluded(squad, self.func_213303_ch())) return;
        // outward is the flat unit vector from the owner to this body. face turns at most 18° per
        // call, so aligning can take several decisions. The summon waits until the look vector is
        // within about 20° of outward (dot product at least 0.94).
        Vector3d outward = self.func_213303_ch().func_178788_d(squad.owner.func_213303_ch()).func_216372_d(1.0D, 0.0D, 1.0D).func_72432_b();
        face(self, self.func_174824_e(1.0F).func_178787_e(outward.func_186678_a(10.0D)));
        if (self.func_70040_Z().func_72430_b(outward) < 0.94D) return;
        self.summonAt = time + 40L;
        NarakaPathJutsu.castNpc(self, repairKey);
    }

    private static void mounted(PainPathEntity self, LivingEntity target) {
        // Only animal-summon mounts are steered. The bird flies 12 blocks above the patrol point
        // when idle and 16 above the target otherwise.
        if (!(self.func_184187_bx() instanceof AnimalSummonEntity)) return;
        AnimalSummonEntity mount = (AnimalSummonEntity) self.func_184187_bx();
        PainTechnique.Squad squad = PainTechnique.squad(self);
        Vector3d to = target == null ? PainTactics.patrol(squad, self.field_70170_p.func_82737_E()).func_72441_c(0, mount.kind() == AnimalKind.BIRD ? 12 : 0, 0)
                : target.func_213303_ch().func_72441_c(0, mount.kind() == AnimalKind.BIRD ? 16 : 0, 0);
        AnimalPathSummons.npcInput(mount, self, to, target);
    }

    private static void recover(PainPathEntity self, LivingEntity target, long time) {
        double max = ShinobiBuildSystem.getMaxChakra(self);
        double raw = JutsuCombatService.getRawChakra(self, "rinnegan_six_paths_technique");
        // Passive regen restores 2% of max every 140 calls regardless of combat.
        if (++self.passiveTicks >= 140) { self.passiveTicks = 0; JutsuCombatService.restoreRawChakra(self, max * 0.02D, max, "rinnegan_six_paths_technique"); }
        // The safety check needs 40 ticks past the entity's stored timestamp and no target within
        // 12 blocks.
        boolean safe = time - self.field_110153_bc >= 40 && (target == null || self.func_70068_e(target) >= 144);
        // Charging starts below 25% and continues until raw reaches 75%, a gap that stops it
        // flickering. With max 1000, it starts under 250 and stops at 750. Below 25% with a target
        // inside 20 blocks, the body first walks 8 blocks away instead of charging.
        if (safe && raw < max * 0.75D && !CombatControlStatusSystem.isChakraChargeBlocked(self)) {
            if (!self.charging && raw < max * 0.25D) {
                if (target != null && self.func_70068_e(target) < 400) { navigate(self, away(self.func_213303_ch(), target.func_213303_ch(), 8), 1.0D); return; }
                self.charging = true;
                interruptCasts(self);
                self.action("charge", time, 0);
            }
            if (self.charging) {
                if (++self.chargeTicks % 40 == 0) {
                    // Every 40 charge ticks restores max × (2 + chakra/15)%; a chakra stat of 30
                    // with max 1000 gives 4%, which is 40 chakra.
                    JutsuCombatService.restoreRawChakra(self, max * (2.0D + ShinobiBuildSystem.getEffectiveStat(self, "chakra") / 15.0D) / 100.0D, max, "rinnegan_six_paths_technique");
                }
                if (self.chargeTicks % 4 == 0) JutsuVisualBurstNetwork.send((ServerWorld) self.field_70170_p, 38, self.func_213303_ch(), new Vector3d(0, 1, 0), 1.0F, 0, self.func_70681_au().nextInt(), 48.0D);
            }
            return;
        }
        // Leaving the safe charging state clears the action and resets the counter so the next
        // charge starts from zero.
        if (self.charging) self.action("", time, 0);
        self.charging = false; self.chargeTicks = 0;
    }

    static void melee(PainPathEntity self, LivingEntity target) {
        long time = self.field_70170_p.func_82737_E();
        // Reach is 3 blocks plus any Asura bonus, with a 7-tick swing cooldown, and there is no
        // swing while blocking or without sight.
        double reach = 3.0D + AsuraPathJutsu.bonusReach(self);
        if (time < self.meleeAt || self.func_184585_cz() || self.func_70068_e(target) > reach * reach || !self.func_70685_l(target)) return;
        self.meleeAt = time + 7L; self.func_184609_a(Hand.MAIN_HAND); AsuraPathJutsu.stab(self);
        // 只有 Epic Fight 未接管这次命中时才执行原版攻击。
        if (EpicFightNpcAnimationBridge.playSwordDash(self) != EpicFightNpcAnimationBridge.HitOwnership.EPIC_FIGHT_OWNS_HIT) self.func_70652_k(target);
    }

    public static void navigate(PainPathEntity self, Vector3d at, double speed) {
        long time = self.field_70170_p.func_82737_E();
        // Calls are throttled by nextPath, so repeated role calls inside the delay are ignored.
        if (time < self.nextPath) return;
        at = separate(self, at);
        if (ChakraClimbSystem.prioritizeNpcClimbTowardPosition(self, at.field_72450_a, at.field_72448_b, at.field_72449_c, speed)) {
            self.nextPath = time + 5L;
            return;
        }
        // 已在目标1.5格内则停止寻路。
        if (self.func_213303_ch().func_72436_e(at) < 2.25) { self.func_70661_as().func_75499_g(); self.nextPath = time + 10L; return; }
        boolean queued = self.func_70661_as().func_75492_a(at.field_72450_a, at.field_72448_b, at.field_72449_c, speed);
        // Repath waits 10 ticks after a queued path and 30 after a failed one, plus the role
        // ordinal so bodies do not all repath on the same tick.
        self.nextPath = time + (queued ? 10 : 30) + self.role().ordinal();
        // A body blocked sideways while on the ground jumps to get over the obstacle.
        if (self.field_70123_F && self.func_233570_aj_()) self.func_70683_ar().func_75660_a();
    }

    // 同队身体在水平方向相互排斥，偏移最多6格。
    private static Vector3d separate(PainPathEntity self, Vector3d goal) {
        // Repair walks skip separation so the body can reach the king. For example, another body 2
        // blocks east pushes the goal 4 blocks west. Bodies less than 0.01 apart use the role's
        // formation offset as the push direction, since a zero vector has no direction.
        PainTechnique.Squad squad = PainTechnique.squad(self);
        if (squad == null || self.repairTarget != null) return goal;
        Vector3d vector = Vector3d.field_186680_a;
        for (PainPathEntity other : squad.bodies.values()) {
            if (other == self || !other.func_70089_S() || other.func_184218_aH() || other.field_70170_p != self.field_70170_p) continue;
            Vector3d away = self.func_213303_ch().func_178788_d(other.func_213303_ch()).func_216372_d(1.0D, 0.0D, 1.0D);
            double distance = away.func_72433_c();
            if (distance < 6.0D) {
                if (distance < 0.01D) away = PainTactics.formation(Vector3d.field_186680_a, squad.formationYaw, self.role());
                vector = vector.func_178787_e(away.func_72432_b().func_186678_a(6.0D - distance));
            }
        }
        // The summed push is capped at length 6 (36 squared) however many neighbours overlap.
        if (vector.func_189985_c() > 36.0D) vector = vector.func_72432_b().func_186678_a(6.0D);
        return goal.func_178787_e(vector);
    }

    private static void returnToOwner(PainPathEntity self, LivingEntity owner, long time) {
        double distance = self.func_70068_e(owner);
        // returnProgress.x holds the squared distance at the last progress point. The timer resets
        // only when the body gets more than 4 squared units closer.
        if (self.returnSince < 0L || distance + 4.0D < self.returnProgress.field_72450_a) {
            self.returnSince = time;
            self.returnProgress = new Vector3d(distance, 0, 0);
        }
        navigate(self, owner.func_213303_ch(), 1.0D);
        // 100tick内没有接近主控则直接传送到主控附近的地面。
        if (time - self.returnSince >= 100L) {
            Vector3d safe = PainTechnique.ground(self, owner.func_213303_ch(), Collections.emptyList());
            if (safe != null) {
                self.func_70634_a(safe.field_72450_a, safe.field_72448_b, safe.field_72449_c);
                self.func_213317_d(Vector3d.field_186680_a);
                self.field_70143_R = 0;
            }
            self.returnSince = time;
        }
    }

    public static void face(PainPathEntity self, Vector3d target) {
        // Yaw turns at most 18° per call while pitch is set at once; for a target 90° to the side,
        // this call turns 18°. Head and body yaw are synced to the new yaw.
        Vector3d diff = target.func_178788_d(self.func_174824_e(1.0F));
        float yaw = (float) Math.toDegrees(Math.atan2(-diff.field_72450_a, diff.field_72449_c));
        self.field_70177_z += MathHelper.func_76131_a(MathHelper.func_76142_g(yaw - self.field_70177_z), -18.0F, 18.0F);
        self.field_70125_A = (float) -Math.toDegrees(Math.atan2(diff.field_72448_b, Math.sqrt(diff.field_72450_a * diff.field_72450_a + diff.field_72449_c * diff.field_72449_c)));
        self.field_70759_as = self.field_70761_aq = self.field_70177_z;
        self.func_70671_ap().func_75650_a(target.field_72450_a, target.field_72448_b, target.field_72449_c, 18.0F, 18.0F);
    }

    private static Vector3d orbit(LivingEntity target, PainPathEntity self) {
        // Returns the point 2.5 blocks from the target, 0.7 radians (about 40°) further round from
        // the body's current bearing, so repeated calls circle the target.
        double angle = Math.atan2(self.func_226281_cx_() - target.func_226281_cx_(), self.func_226277_ct_() - target.func_226277_ct_()) + 0.7D;
        return target.func_213303_ch().func_72441_c(Math.cos(angle) * 2.5D, 0, Math.sin(angle) * 2.5D);
    }

    private static Vector3d away(Vector3d from, Vector3d away, double length) {
        // Moves horizontally from `from` directly away from `away` by length, or toward it when
        // length is negative. When the two points share x and z, normalize returns zero and the
        // result is `from`.
        Vector3d delta = from.func_178788_d(away).func_216372_d(1.0D, 0.0D, 1.0D).func_72432_b();
        return from.func_178787_e(delta.func_186678_a(length));
    }

    /** 选出生命比例最低且符合修复条件的身体作为修复对象。 */
    public static void coordinateRepair(PainTechnique.Squad squad) {
        // The boss squad's repair king belongs to its Naraka body, which may be absent; other
        // squads use the owner.
        LivingEntity repairOwner = squad.boss ? squad.bodies.get(PainRules.Role.NARAKA) : squad.owner;
        KingOfHellEntity king = repairOwner == null ? null : NarakaPathJutsu.readyRepair(repairOwner);
        PainPathEntity patient = null;
        for (PainPathEntity pain : squad.bodies.values()) {
            // Every body's repairTarget is cleared on each call, so only the chosen patient keeps
            // one. With no ready king, no body is eligible.
            pain.repairTarget = null;
            boolean eligible = king != null && !pain.materializing() && !NarakaPathJutsu.isOccupant(pain)
                    && (squad.boss ? PainBossRules.repairEligible(pain.func_110143_aJ(), pain.func_110138_aP())
                    : PainRules.repairEligible(pain.func_110143_aJ(), pain.func_110138_aP(), squad.owner.func_110143_aJ(), squad.owner.func_110138_aP()));
            // Picks the lowest health fraction: 30/100 beats 50/120, which is about 0.42.
            if (eligible && (patient == null || pain.func_110143_aJ() / pain.func_110138_aP() < patient.func_110143_aJ() / patient.func_110138_aP())) patient = pain;
        }
        if (patient != null) patient.repairTarget = king;
    }

    /** 返回true表示替身术已生效；否则可能后撤闪避。 */
    public static boolean defend(PainPathEntity self, DamageSource source) {
        // No defence on the client, without an attacking entity, for sources the check flags, or
        // while rooted, silenced, occupying Naraka or riding.
        if (self.field_70170_p.field_72995_K || source.func_76346_g() == null || source.func_151517_h()
                || CombatControlStatusSystem.isMovementRooted(self) || CombatControlStatusSystem.isJutsuSilenced(self)
                || NarakaPathJutsu.isOccupant(self) || self.func_184218_aH()) return false;
        long time = self.field_70170_p.func_82737_E();
        if (time < self.defenseAt) return false;
        Entity attacker = source.func_76346_g();
        // 生命低于40%时尝试用替身术移到远离攻击者12格处。
        if (self.func_110143_aJ() < self.func_110138_aP() * 0.4D && time >= self.substitutionAt) {
            // The substitution spot is ground-adjusted 12 blocks directly away from the attacker.
            // Success sets a 20-tick cooldown and reports true.
            Vector3d away = self.func_213303_ch().func_178788_d(attacker.func_213303_ch()).func_216372_d(1.0D, 0.0D, 1.0D).func_72432_b();
            Vector3d safe = PainTechnique.ground(self, self.func_213303_ch().func_178787_e(away.func_186678_a(12.0D)), Collections.emptyList());
            if (SubstitutionJutsuSystem.tryCastNpc(self, safe)) { self.defenseAt = time + 20L; return true; }
        }
        // Any other defence attempt costs 40 ticks, even if no dodge follows.
        self.defenseAt = time + 40L;
        // A 30% chance to hop back 0.6 horizontally with 0.12 extra upward speed, only when the
        // attacker is within 6 blocks.
        if (self.func_70681_au().nextFloat() < 0.3 && self.func_70068_e(attacker) < 36) {
            Vector3d away = self.func_213303_ch().func_178788_d(attacker.func_213303_ch()).func_216372_d(1.0D, 0.0D, 1.0D).func_72432_b();
            self.func_213293_j(away.field_72450_a * 0.6D, self.func_213322_ci().field_72448_b + 0.12D, away.field_72449_c * 0.6D);
            self.field_70133_I = true;
            EpicFightNpcAnimationBridge.playStepBackward(self);
            self.action("dodge", time, 8);
        }
        return false;
    }

    public static void interruptCasts(PainPathEntity self) {
        if (self.isOuterController()) OuterPathJutsu.interruptChains(self);
        // Whether anything was active is recorded before teardown, because the animation cancel at
        // the end depends on it.
        boolean active = self.pushAt >= 0L || AsuraPathJutsu.barraging(self) || SoulRemovalSystem.isActive(self)
                || PretaChakraAbsorptionSystem.isActive(self);
        // Hover is cleared only while a charge is pending, so this must happen before pushAt is
        // reset.
        if (self.pushAt >= 0L) AlmightyPushHoverController.clear(self, true);
        if (self.pull != null) { self.pull.cancelByAreaSuppression(); self.pull = null; }
        self.pushAt = -1L;
        AsuraPathJutsu.stopBarrage(self);
        SoulRemovalSystem.forceEnd(self);
        PretaChakraAbsorptionSystem.forceEnd(self);
        if (active) EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(self);
    }

    public static void cleanup(PainPathEntity self) {
        // Full teardown: casts, Asura and Chibaku state, any Naraka patient, pathing and riding
        // are released, charging is turned off and the action is reset.
        interruptCasts(self);
        AsuraPathJutsu.cleanup(self);
        ChibakuTenseiSystem.cleanup(self);
        NarakaPathJutsu.releasePatient(self);
        self.func_70661_as().func_75499_g();
        self.func_184210_p();
        self.charging = false;
        self.action("", self.field_70170_p.func_82737_E(), 0);
    }
}
