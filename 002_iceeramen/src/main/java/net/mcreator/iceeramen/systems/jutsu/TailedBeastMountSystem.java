/*
 * Keeps one rideable companion entity per player while that player's tailed beast mode is at stage
 * 4, keyed by player UUID in static maps shared by every method. summon and tickFullForm spawn and
 * seat companions, remount and tickFullForm handle seating that must wait until the beast's attack
 * ends, and recall, clear and companionFell tear the link down. Rider input, the roar and the bomb
 * cost checks work through the stored companion and the mode state. The event handlers cancel
 * attacks on a riding owner and move mob targeting onto the mount, and dismountPoint finds a free
 * floor spot near the beast for a rider who leaves.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastCompanionEntity;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastCompanionRegistry;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastCompanionRules;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCooldownGameRules;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.passive.GolemEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TailedBeastMountSystem {
    static final int MISSING_GRACE_TICKS = 40;
    /**
     * Extra distance grown around each companion part box when remountNearby tests whether the
     * player's eyes are close enough.
     */
    public static final double REMOUNT_REACH = 6.0;
    static final int REMOUNT_WAIT_TICKS = 100;
    /**
     * An entry can outlive its entity, so readers go through companion(), which screens out
     * removed or moved instances.
     */
    private static final Map<UUID, TailedBeastCompanionEntity> COMPANIONS = new HashMap<>();
    /**
     * Game tick at which companion() first came back null for a player; tickFullForm spawns a
     * replacement once 40 ticks have passed.
     */
    private static final Map<UUID, Long> MISSING_SINCE = new HashMap<>();
    /**
     * Game tick at which a remount was asked for while the companion was committed to an attack;
     * tickFullForm keeps retrying for up to REMOUNT_WAIT_TICKS.
     */
    private static final Map<UUID, Long> REMOUNT_ASKED = new HashMap<UUID, Long>();

    private TailedBeastMountSystem() {
    }

    public static double maximumHealth(String beastId) {
        return TailedBeastCompanionRules.maximumHealth(TailedBeastCompanionRules.tails(beastId));
    }

    /**
     * Does nothing unless the mode is at stage 4. Reuses a valid existing companion, otherwise
     * spawns one at the player's position and facing, then seats the player.
     */
    static void summon(ServerPlayerEntity player) {
        TailedBeastModeSystem.ActiveState state = TailedBeastModeSystem.getActiveState(player);
        if (state == null || state.getStage() != 4) {
            return;
        }
        TailedBeastCompanionEntity companion = TailedBeastMountSystem.companion(player);
        if (companion == null) {
            companion = TailedBeastMountSystem.spawn(player, state, player.func_213303_ch(), player.field_70177_z);
        }
        if (companion == null) {
            return;
        }
        TailedBeastMountSystem.seat(player, companion);
    }

    /**
     * Refuses when the player doesn't own this companion, raidAlive is false, it already has a
     * rider, or the player is sealing. While the companion is committed, the request time is
     * stored so tickFullForm can seat the player later; otherwise any pending request is dropped
     * and the player is seated at once.
     */
    public static void remount(ServerPlayerEntity player, TailedBeastCompanionEntity companion) {
        if (!TailedBeastMountSystem.ownsCompanion(player, companion) || !companion.raidAlive()
                || companion.mounted() || UzumakiChainsSealingSystem.isSealing(player)) {
            return;
        }
        if (companion.committed()) {
            REMOUNT_ASKED.put(player.func_110124_au(), player.field_70170_p.func_82737_E());
            player.func_146105_b(new StringTextComponent("Your tailed beast will carry you after this attack."), true);
            return;
        }
        REMOUNT_ASKED.remove(player.func_110124_au());
        TailedBeastMountSystem.seat(player, companion);
    }

    /**
     * Returns true whenever a free companion is within reach, even if remount then refuses or
     * defers; false means there was nothing to remount.
     */
    static boolean remountNearby(ServerPlayerEntity player) {
        TailedBeastCompanionEntity companion = TailedBeastMountSystem.companion(player);
        if (companion == null || companion.mounted() || !TailedBeastMountSystem.near(player, companion, REMOUNT_REACH)) {
            return false;
        }
        TailedBeastMountSystem.remount(player, companion);
        return true;
    }

    /**
     * The eye point must lie inside some part box grown by reach on all sides. For reach 6 and a
     * part spanning x 0 to 4, eyes at x 9.5 count but eyes at x 10.5 do not.
     */
    private static boolean near(ServerPlayerEntity player,
                                TailedBeastCompanionEntity companion,
                                double reach) {
        Vector3d eye = player.func_174824_e(1.0f);
        for (AxisAlignedBB part : MultipartCombatTargets.bounds(companion)) {
            if (part.func_186662_g(reach).func_72318_a(eye)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the player off any current vehicle, clears stale rider input, and aligns the
     * companion's aim with the player's look. Fall distance, the detached flag and the visuals are
     * only updated if mounting succeeds.
     */
    private static void seat(ServerPlayerEntity player, TailedBeastCompanionEntity companion) {
        player.func_184210_p();
        companion.resetRiderInput();
        companion.aimYaw = player.field_70177_z;
        companion.aimPitch = player.field_70125_A;
        if (!player.func_184205_a(companion, true)) {
            return;
        }
        player.field_70143_R = 0.0f;
        TailedBeastModeSystem.setDetached(player, false);
        TailedBeastVisualNetwork.sendActive(player, TailedBeastModeSystem.getActiveState(player));
    }

    /**
     * Ignored for a companion that is not the registered one or not alive, or when the mode has
     * left stage 4. Otherwise it marks the player detached, zeroes fall distance so the drop from
     * the mount starts fresh, and resends the visuals.
     */
    public static void riderLeft(ServerPlayerEntity player, TailedBeastCompanionEntity companion) {
        if (TailedBeastMountSystem.COMPANIONS.get(player.func_110124_au()) != companion || !companion.raidAlive()) {
            return;
        }
        TailedBeastModeSystem.ActiveState state = TailedBeastModeSystem.getActiveState(player);
        if (state == null || state.getStage() != 4) {
            return;
        }
        TailedBeastModeSystem.setDetached(player, true);
        player.field_70143_R = 0.0f;
        TailedBeastVisualNetwork.sendActive(player, TailedBeastModeSystem.getActiveState(player));
    }

    /**
     * Returns false without acting when the player isn't riding their own companion.
     */
    static boolean dismount(ServerPlayerEntity player) {
        if (!TailedBeastCompanionEntity.isOwnerRiding(player)) {
            return false;
        }
        player.func_184210_p();
        return true;
    }

    /**
     * Health is read before clear because clear despawns the entity. When there is no valid live
     * companion, the stored value passed in is returned instead.
     */
    static float recall(ServerPlayerEntity player, float stored) {
        TailedBeastCompanionEntity companion = TailedBeastMountSystem.companion(player);
        float health = companion != null && companion.raidAlive() ? companion.func_110143_aJ() : stored;
        TailedBeastMountSystem.clear(player);
        return health;
    }

    /**
     * Returns at once for a null player. The map entry is removed first, and the entity is ejected
     * of passengers and removed only if it is still present and alive. The missing and remount
     * timers are dropped as well.
     */
    static void clear(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        TailedBeastCompanionEntity companion = COMPANIONS.remove(player.func_110124_au());
        if (companion != null && !companion.field_70128_L && companion.raidAlive()) {
            companion.func_184226_ay();
            companion.func_70106_y();
        }
        MISSING_SINCE.remove(player.func_110124_au());
        REMOUNT_ASKED.remove(player.func_110124_au());
    }

    /**
     * Gives back the registered companion only if it is not removed, shares the player's world,
     * and the server world's UUID lookup resolves to this same instance. Otherwise it returns null
     * and leaves the map untouched, and tickFullForm treats that null as missing.
     */
    static TailedBeastCompanionEntity companion(ServerPlayerEntity player) {
        TailedBeastCompanionEntity companion = COMPANIONS.get(player.func_110124_au());
        return companion == null || companion.field_70128_L || companion.field_70170_p != player.field_70170_p
                || player.func_71121_q().func_217461_a(companion.func_110124_au()) != companion ? null : companion;
    }

    /**
     * All conditions must hold: stage 4, the map holding this instance, the activation tick and
     * visual seed set by link in spawn, and the entity type registered for the active beast. A
     * companion left from an earlier activation fails the tick or seed check.
     */
    public static boolean ownsCompanion(ServerPlayerEntity player, TailedBeastCompanionEntity companion) {
        TailedBeastModeSystem.ActiveState state = TailedBeastModeSystem.getActiveState(player);
        return state != null && state.getStage() == 4
                && TailedBeastMountSystem.COMPANIONS.get(player.func_110124_au()) == companion
                && state.getActivationGameTick() == companion.activation()
                && state.getVisualSeed() == companion.seed()
                && companion.func_200600_R() == TailedBeastCompanionRegistry.forBeast(state.getBeastId()).type;
    }

    /**
     * spawn reads this value back through beastHealth when it links a replacement.
     */
    public static void companionHealth(ServerPlayerEntity player, float health) {
        TailedBeastModeSystem.setBeastHealth(player, health);
    }

    /**
     * Only the registered companion ends the mode. Its entry is removed before endActiveMode, so a
     * later clear has no entity left to despawn.
     */
    public static void companionFell(ServerPlayerEntity player, TailedBeastCompanionEntity companion) {
        if (TailedBeastMountSystem.COMPANIONS.get(player.func_110124_au()) != companion) {
            return;
        }
        TailedBeastMountSystem.COMPANIONS.remove(player.func_110124_au());
        TailedBeastModeSystem.setBeastHealth(player, 0.0f);
        player.func_146105_b(new StringTextComponent("Your tailed beast has fallen."), true);
        TailedBeastModeSystem.endActiveMode(player, true);
    }

    /**
     * With a valid companion, the missing timer is dropped and any pending remount is handled
     * here. The request is discarded once the player is mounted or after more than 100 ticks.
     * Until then, each tick seats the player if the attack has ended and their eyes are within 8
     * blocks of a part.
     */
    static void tickFullForm(ServerPlayerEntity player) {
        long now = player.field_70170_p.func_82737_E();
        TailedBeastCompanionEntity companion = TailedBeastMountSystem.companion(player);
        if (companion != null) {
            MISSING_SINCE.remove(player.func_110124_au());
            Long asked = REMOUNT_ASKED.get(player.func_110124_au());
            if (asked == null) {
                return;
            }
            if (companion.mounted() || now - asked > REMOUNT_WAIT_TICKS) {
                REMOUNT_ASKED.remove(player.func_110124_au());
            } else if (!companion.committed() && TailedBeastMountSystem.near(player, companion, 8.0D)) {
                TailedBeastMountSystem.remount(player, companion);
            }
            return;
        }
        // The first missing tick is recorded only once, so missing since tick 1000 gives a respawn
        // attempt at tick 1040.
        long missing = MISSING_SINCE.computeIfAbsent(player.func_110124_au(), ignored -> now);
        if (now - missing < 40L) {
            return;
        }
        // The timer is cleared before the stage check and spawn, so a failed attempt restarts the
        // 40-tick wait instead of retrying every tick.
        MISSING_SINCE.remove(player.func_110124_au());
        TailedBeastModeSystem.ActiveState state = TailedBeastModeSystem.getActiveState(player);
        if (state == null || state.getStage() != 4) {
            return;
        }
        TailedBeastCompanionEntity replacement = TailedBeastMountSystem.spawn(player, state, player.func_213303_ch(), player.field_70177_z);
        if (replacement == null) {
            return;
        }
        // The replacement rejoins the player without seating them, which is why the player is
        // marked detached.
        replacement.rejoin(player);
        TailedBeastModeSystem.setDetached(player, true);
    }

    /**
     * Creates the entity type registered for the active beast and links it with the activation
     * tick, visual seed and stored beast health that ownsCompanion later checks. It is registered
     * in COMPANIONS only after the world accepts it; on refusal the entity is removed and null is
     * returned.
     */
    private static TailedBeastCompanionEntity spawn(ServerPlayerEntity player,
                                                    TailedBeastModeSystem.ActiveState state,
                                                    Vector3d at,
                                                    float yaw) {
        ServerWorld world = player.func_71121_q();
        TailedBeastCompanionEntity companion = TailedBeastCompanionRegistry.forBeast(state.getBeastId()).type
                .func_200721_a(world);
        if (companion == null) {
            return null;
        }
        companion.func_70012_b(at.field_72450_a, at.field_72448_b, at.field_72449_c, yaw, 0.0f);
        // Previous, head and body yaw are set to the same angle so the model starts out facing
        // yaw.
        companion.field_70126_B = yaw;
        companion.field_70759_as = yaw;
        companion.field_70761_aq = yaw;
        companion.link(player, state.getActivationGameTick(), state.getVisualSeed(),
                TailedBeastModeSystem.beastHealth(player));
        if (!world.func_217376_c(companion)) {
            companion.func_70106_y();
            return null;
        }
        COMPANIONS.put(player.func_110124_au(), companion);
        return companion;
    }

    /**
     * Drops input for another entity id, input sent while the owner isn't riding or doesn't own
     * this companion, and any sequence not newer than the last one accepted. With inputSequence 7,
     * packets 5 and 7 are ignored and 8 is applied.
     */
    static void acceptInput(ServerPlayerEntity owner, TailedBeastCompanionEntity companion, AnimalInputNetwork.Input input) {
        if (companion.func_145782_y() != input.entity
                || !companion.ownerRiding(owner)
                || !TailedBeastMountSystem.ownsCompanion(owner, companion)
                || input.sequence <= companion.inputSequence) {
            return;
        }
        companion.acceptRiderInput(input.sequence, input.flags, input.forward,
                input.strafe, input.yaw, input.pitch);
    }

    /**
     * Queues a roar on the vehicle the player rides; returns false when they aren't riding their
     * own companion.
     */
    static boolean roar(ServerPlayerEntity player) {
        if (!TailedBeastCompanionEntity.isOwnerRiding(player)) {
            return false;
        }
        ((TailedBeastCompanionEntity) player.func_184187_bx()).queueRoar();
        return true;
    }


    /**
     * Checks cooldown, then the exclusive lockout, then 1000 chakra. Only the first failure is
     * shown to the player, and the result is true only when none of them fail.
     */
    public static boolean riderBombReady(ServerPlayerEntity player) {
        String error = null;
        if (PlayerTailedBeastBombSystem.remaining(player) > 0) {
            // Ticks round up to whole seconds: 21 remaining ticks give (21 + 19) / 20 = 2 s, and
            // 20 ticks give 1 s.
            error = "Tailed Beast Bomb: " + (PlayerTailedBeastBombSystem.remaining(player) + 19) / 20 + "s cooldown";
        } else if (JutsuCombatService.blocksJutsuForLiveExclusiveLockout(player, "tailed_beast_mode_bomb")) {
            error = "Cannot charge Tailed Beast Bomb now";
        } else if (!JutsuCombatService.hasMoveChakra(player, 1000.0, "Tailed Beast Bomb")) {
            error = "Tailed Beast Bomb: insufficient chakra";
        }
        if (error != null) {
            player.func_146105_b(new StringTextComponent(error), true);
        }
        return error == null;
    }

    /**
     * Does no readiness checks itself; those are in riderBombReady. The cooldown is 0 when
     * cooldown game rules are off, otherwise the 3600-tick base scaled by the player's build, and
     * it is stored as the game tick at which it expires.
     */
    public static void payForRiderBomb(ServerPlayerEntity player) {
        JutsuRequirement requirement = JutsuRequirementRegistry.get("tailed_beast_mode_bomb");
        int cooldown = JutsuCooldownGameRules.areJutsuCooldownsDisabled(player) ? 0
                : ShinobiBuildSystem.scaleCooldownTicks(player, requirement, 3600);
        JutsuCombatService.spendMoveChakra(player, 1000.0, "Tailed Beast Bomb");
        player.getPersistentData()
                .func_74772_a("IceeramenPlayerBeastBombCooldown", player.field_70170_p.func_82737_E() + (long) cooldown);
    }

    /**
     * Runs at highest priority and cancels attacks on a player riding their own companion. Sources
     * for which the first source check returns true are not cancelled.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void riderAttacked(LivingAttackEvent event) {
        if (event.getSource() != null && !event.getSource().func_76357_e()
                && event.getEntityLiving() instanceof ServerPlayerEntity
                && TailedBeastCompanionEntity.isOwnerRiding(event.getEntityLiving())) {
            event.setCanceled(true);
        }
    }

    /**
     * A mob that picks the riding owner as its target is turned onto the entity the owner rides. A
     * golem targeting a companion has its target cleared unless the companion's getter in the
     * check returns that same golem.
     */
    @SubscribeEvent
    public static void attackTarget(LivingSetAttackTargetEvent event) {
        LivingEntity attacker = event.getEntityLiving();
        LivingEntity target = event.getTarget();
        if (!(attacker instanceof MobEntity)) {
            return;
        }
        if (target instanceof ServerPlayerEntity && TailedBeastCompanionEntity.isOwnerRiding(target)) {
            ((MobEntity) attacker).func_70624_b((LivingEntity) target.func_184187_bx());
        } else if (target instanceof TailedBeastCompanionEntity && attacker instanceof GolemEntity
                && ((TailedBeastCompanionEntity) target).func_70643_av() != attacker) {
            ((MobEntity) attacker).func_70624_b(null);
        }
    }

    /**
     * First looks for floor straight under the rider, from one block above them down to 16 below
     * the lower of rider and beast Y. Failing that, it tries four points around the combined part
     * bounds: each side, behind, then in front. The last resort is the beast's own position.
     */
    public static Vector3d dismountPoint(TailedBeastCompanionEntity beast, LivingEntity rider) {
        Vector3d anchor = rider.func_213303_ch();
        Vector3d above = TailedBeastMountSystem.standable((ServerWorld) beast.field_70170_p, rider, anchor,
                MathHelper.func_76128_c(anchor.field_72448_b) + 1,
                MathHelper.func_76128_c(Math.min(anchor.field_72448_b, beast.func_226278_cu_())) - 16);
        if (above != null) {
            return above;
        }
        AxisAlignedBB bounds = null;
        for (AxisAlignedBB part : MultipartCombatTargets.bounds(beast)) {
            bounds = bounds == null ? part : bounds.func_111270_a(part);
        }
        // With no parts, the beast's own box widened by 6 on x and z stands in for the bounds.
        if (bounds == null) {
            bounds = beast.func_174813_aQ().func_72314_b(6.0D, 0.0D, 6.0D);
        }
        Vector3d forward = Vector3d.func_189986_a(0.0f, beast.field_70177_z);
        // side is forward turned a quarter turn in the horizontal plane, so the four candidates
        // lie across from or along the facing.
        Vector3d side = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
        double half_x = (bounds.field_72336_d - bounds.field_72340_a) / 2.0D;
        double half_z = (bounds.field_72334_f - bounds.field_72339_c) / 2.0D;
        Vector3d center = new Vector3d((bounds.field_72340_a + bounds.field_72336_d) / 2.0D, beast.func_226278_cu_(), (bounds.field_72339_c + bounds.field_72334_f) / 2.0D);
        for (Vector3d direction : new Vector3d[]{side, side.func_186678_a(-1.0D), forward.func_186678_a(-1.0D), forward}) {
            // The distance is the bounds' half-extent along the direction plus 1.5 blocks. For a
            // union 10 wide on x and a direction along x, that is 5 + 1.5 = 6.5 from the center.
            double distance = Math.abs(direction.field_72450_a) * half_x + Math.abs(direction.field_72449_c) * half_z + 1.5D;
            Vector3d landing = TailedBeastMountSystem.standable((ServerWorld) beast.field_70170_p, rider, center.func_178787_e(direction.func_186678_a(distance)));
            if (landing == null) continue;
            return landing;
        }
        return new Vector3d(beast.func_226277_ct_(), beast.func_226278_cu_(), beast.func_226281_cx_());
    }

    /**
     * Searches from 8 blocks above to 16 below the anchor's block Y.
     */
    private static Vector3d standable(ServerWorld world, LivingEntity rider, Vector3d anchor) {
        return TailedBeastMountSystem.standable(world, rider, anchor,
                MathHelper.func_76128_c(anchor.field_72448_b) + 8,
                MathHelper.func_76128_c(anchor.field_72448_b) - 16);
    }

    /**
     * Returns null for a column that is unloaded or outside the world border. The rider's box is
     * moved to the origin so it can be placed at each candidate.
     */
    private static Vector3d standable(ServerWorld world, LivingEntity rider, Vector3d anchor, int top, int bottom) {
        BlockPos column = new BlockPos(anchor.field_72450_a, 0.0D, anchor.field_72449_c);
        if (!world.func_175667_e(column) || !world.func_175723_af().func_177746_a(column)) {
            return null;
        }
        AxisAlignedBB box = rider.func_174813_aQ().func_72317_d(-rider.func_226277_ct_(), -rider.func_226278_cu_(), -rider.func_226281_cx_());
        // Scan the column downward for a solid floor with room for the rider's box.
        for (int y = top; y >= Math.max(bottom, 1); --y) {
            BlockPos cell = new BlockPos(column.func_177958_n(), y, column.func_177952_p());
            BlockPos floor = cell.func_177977_b();
            // Skips cells whose floor block has no collision shape or which hold any fluid.
            if (world.func_180495_p(floor).func_196952_d(world, floor).func_197766_b() || !world.func_204610_c(cell).func_206888_e()) continue;
            // The rider stands on the top of the floor's shape, so a half-height floor block at y
            // 63 gives 63.5.
            double surface = floor.func_177956_o() + world.func_180495_p(floor).func_196952_d(world, floor).func_197758_c(Direction.Axis.Y);
            Vector3d candidate = new Vector3d(anchor.field_72450_a, surface, anchor.field_72449_c);
            // The box is raised 0.01 so the floor surface itself doesn't count as a collision.
            if (!world.func_226665_a__(rider, box.func_191194_a(candidate).func_72317_d(0.0D, 0.01D, 0.0D))) continue;
            return candidate;
        }
        return null;
    }
}
