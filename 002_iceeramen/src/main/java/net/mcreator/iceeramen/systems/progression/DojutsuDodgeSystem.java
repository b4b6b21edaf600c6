/*
 * Cancels damage to a server-side player by chance when a sharingan or byakugan is active or
 * KageClanRuntimeSystem.getDodgeChance gives a positive chance. The attack handler drops client
 * worlds, already-canceled or non-positive attacks, operator self-test damage, dead or spectating
 * players and friendly hits. It then applies a short cooldown kept in the player's persistent NBT
 * and rolls against the larger of the two chances. A successful roll cancels the event, records
 * the tick and spawns particles, plus an afterimage packet when a dojutsu caused the dodge.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaVisualNetwork;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DojutsuDodgeSystem {
    /**
     * Holds the world game time of the last successful dodge; readLastDodgeTick sanitizes it
     * before use.
     */
    private static final String LAST_DODGE_TICK_KEY = "iceeramen_dojutsu_dodge_last_tick";
    private static final int DODGE_VISUAL_TICKS = 12;
    /**
     * With a dodge recorded at tick 100, attacks at ticks 100 to 105 skip the roll and tick 106
     * may dodge again.
     */
    private static final int DODGE_ROLL_GUARD_TICKS = 6;
    /**
     * NBT type id that matches any numeric tag, so ints, doubles and longs all pass the type
     * check.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    private DojutsuDodgeSystem() {
    }

    /**
     * Lowest priority lets other handlers cancel first, and the isCanceled check then skips those
     * attacks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K) {
            return;
        }
        if (event.isCanceled() || event.getAmount() <= 0.0F || !(event.getEntityLiving() instanceof ServerPlayerEntity)) {
            return;
        }
        if (ElementalJutsuDamage.isOperatorSelfTestDamage(event.getSource())) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        if (!player.func_70089_S() || player.func_175149_v()) {
            return;
        }
        String activeDojutsu =
                getActiveDojutsu(player);
        double kageChance = KageClanRuntimeSystem.getDodgeChance(player);
        // Returns when no chance source exists at all, or when the hit counts as friendly.
        if (activeDojutsu.isEmpty() && kageChance <= 0.0 || isFriendlyDamage(player, event.getSource())) {
            return;
        }

        long now = player.field_70170_p.func_82737_E();
        CompoundNBT data = player.getPersistentData();
        // A missing record reads as 0, so with no prior dodge an attack passes this guard once the
        // world time is at least 6.
        if (now - readLastDodgeTick(data, now) < DODGE_ROLL_GUARD_TICKS) {
            return;
        }

        double dojutsuChance = activeDojutsu.isEmpty()
                ? 0.0
                : UchihaJutsuCastHelper.getDojutsuDodgeChance(player, activeDojutsu);
        // Chances do not stack: a Kage chance of 0.2 and a dojutsu chance of 0.35 give 0.35.
        double chance = Math.max(kageChance, dojutsuChance);
        if (!doesDodgeProc(chance, player.func_70681_au().nextDouble())) {
            return;
        }

        event.setCanceled(true);
        data.func_74772_a(LAST_DODGE_TICK_KEY, now);
        // Kage-only dodges pass an id that spawnServerParticles treats as non-sharingan, so they
        // get the pale cyan colors.
        String visualId = activeDojutsu.isEmpty() ? "kage_lightning_chakra_mode" : activeDojutsu;
        spawnServerParticles(player, visualId);
        if (!activeDojutsu.isEmpty()) {
            UchihaVisualNetwork.sendDojutsuAfterimage(player, activeDojutsu, DODGE_VISUAL_TICKS);
        }
    }

    /**
     * Sharingan is checked first, so it wins when both are active; the empty string means none.
     */
    private static String getActiveDojutsu(ServerPlayerEntity player) {
        if (UchihaJutsuCastHelper.isSharinganActive(player)) {
            return "base_sharingan";
        }
        if (DojutsuStateSystem.isByakuganActive(player)) {
            return "byakugan";
        }
        return "";
    }

    /**
     * Resolves the player behind the attacker, or behind the direct source when the attacker
     * resolves to no player. Without such a player it falls back to the vanilla team check.
     */
    private static boolean isFriendlyDamage(ServerPlayerEntity player, DamageSource source) {
        Entity attacker = source == null ? null : source.func_76346_g();
        if (attacker == null || attacker == player) {
            return false;
        }
        ServerPlayerEntity responsiblePlayer = null;
        if (player.field_70170_p instanceof ServerWorld) {
            ServerWorld world = (ServerWorld) player.field_70170_p;
            responsiblePlayer = ShinobiPartyRelations.resolveResponsiblePlayer(attacker, world);
            // The direct source, such as a projectile, is tried only when it differs from the
            // attacker.
            if (responsiblePlayer == null && source.func_76364_f() != attacker) {
                responsiblePlayer = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
            }
        }
        if (responsiblePlayer == null || responsiblePlayer == player) {
            // Damage from the player's own pets or summons resolves to the player and lands here.
            return player.func_184191_r(attacker);
        }
        return isFriendlyPlayerDamage(ShinobiPvpArenaSystem.areOpponents(player, responsiblePlayer),
                player.func_184191_r(responsiblePlayer), ShinobiPartyManager.areInSameParty(player, responsiblePlayer));
    }

    /**
     * With chance 0.3, a roll of 0.29 dodges and a roll of 0.3 does not; a chance of 0 or less
     * never dodges.
     */
    static boolean doesDodgeProc(double chance, double roll) {
        return chance > 0.0 && roll >= 0.0 && roll < chance;
    }

    static boolean isFriendlyPlayerDamage(boolean arenaOpponents, boolean sameTeam, boolean sameParty) {
        // Arena opponents are never friendly, even when they share a team or party.
        return !arenaOpponents && (sameTeam || sameParty);
    }

    private static void spawnServerParticles(ServerPlayerEntity player, String activeDojutsu) {
        if (!(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        boolean sharingan = "base_sharingan".equals(activeDojutsu);
        // Sharingan gets a strong red burst; every other id gets a pale cyan one.
        float r = sharingan ? 0.95F : 0.78F;
        float g = sharingan ? 0.03F : 0.95F;
        float b = sharingan ? 0.025F : 1.0F;
        double x = player.func_226277_ct_();
        // Particles center slightly above mid-height of the player's bounding box.
        double y = player.func_226278_cu_() + player.func_213302_cg() * 0.58F;
        double z = player.func_226281_cx_();
        world.func_195598_a(new RedstoneParticleData(r, g, b, 0.95F), x, y, z, 12, 0.26, 0.40, 0.26, 0.02);
        if (sharingan) {
            // Sharingan adds a second, smaller burst in near-black red.
            world.func_195598_a(new RedstoneParticleData(0.02F, 0.0F, 0.0F, 0.7F), x, y, z, 6, 0.18, 0.28, 0.18, 0.01);
        }
    }

    /**
     * Returns a usable tick, removing a malformed value and returning 0 in its place.
     */
    private static long readLastDodgeTick(CompoundNBT data, long now) {
        if (!data.func_74764_b(LAST_DODGE_TICK_KEY)) {
            return 0L;
        }
        if (!data.func_150297_b(LAST_DODGE_TICK_KEY, TAG_ANY_NUMERIC)) {
            return clearLastDodgeTick(data);
        }
        double value = data.func_74769_h(LAST_DODGE_TICK_KEY);
        // Rejects NaN, infinities, fractions, negatives and values past the long range before
        // reading the value as a long.
        if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0 || value > Long.MAX_VALUE) {
            return clearLastDodgeTick(data);
        }

        long tick = data.func_74763_f(LAST_DODGE_TICK_KEY);
        // A stored tick later than now is rewritten to now, which blocks dodging for the next
        // guard window.
        if (tick > now) {
            data.func_74772_a(LAST_DODGE_TICK_KEY, now);
            return now;
        }
        return tick;
    }

    private static long clearLastDodgeTick(CompoundNBT data) {
        data.func_82580_o(LAST_DODGE_TICK_KEY);
        return 0L;
    }
}
