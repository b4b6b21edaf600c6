/*
 * Cancels an attack on a server player when an active dojutsu wins a random dodge roll, then shows
 * particles and sends an afterimage. The handler ignores attacks that are already cancelled or
 * deal no damage, and skips friendly damage using party, team and arena rules. It also keeps a
 * six-tick gap between dodges, using the last dodge tick stored in the player's persistent NBT.
 * readLastDodgeTick checks that stored value before use: it removes malformed entries and pulls a
 * future tick back to the current time.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaVisualNetwork;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DojutsuDodgeSystem {
    /**
     * Holds the world game-time tick of the last successful dodge; it is written only when a dodge
     * happens.
     */
    private static final String LAST_DODGE_TICK_KEY = "iceeramen_dojutsu_dodge_last_tick";
    private static final int DODGE_VISUAL_TICKS = 12;
    /**
     * Example: a dodge at tick 100 blocks any dodge on attacks at ticks 101 to 105, and the roll
     * is allowed again from tick 106.
     */
    private static final int DODGE_ROLL_GUARD_TICKS = 6;
    // NBT type id that matches any numeric tag
    private static final int TAG_ANY_NUMERIC = 99;

    private DojutsuDodgeSystem() {
    }

    /**
     * Lowest priority makes this run after other handlers, so the cancelled check below skips
     * attacks that something else already stopped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null) return;
        // Zero or negative damage returns before the roll, so a harmless hit cannot use up the
        // dodge guard.
        if (event.getEntityLiving().field_70170_p.field_72995_K || event.isCanceled() || event.getAmount() <= 0.0F) return;
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)) return;

        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        if (!player.func_70089_S() || player.func_175149_v()) return;

        String activeDojutsu = getActiveDojutsu(player);
        // An empty string means neither dojutsu is active.
        if (activeDojutsu.isEmpty() || isFriendlyDamage(player, event.getSource())) return;

        long now = player.field_70170_p.func_82737_E();
        CompoundNBT data = player.getPersistentData();
        // With no stored tick the read returns 0, so the difference equals the current time and
        // the guard passes once the world is at least six ticks old.
        if (now - readLastDodgeTick(data, now) < DODGE_ROLL_GUARD_TICKS) return;

        double dodgeChance = UchihaJutsuCastHelper.getDojutsuDodgeChance(player, activeDojutsu);
        // The roll comes from nextDouble and lies in [0,1).
        if (!doesDodgeProc(dodgeChance, player.func_70681_au().nextDouble())) return;

        // A failed roll returns before this point, so only successful dodges restart the guard.
        event.setCanceled(true);
        data.func_74772_a(LAST_DODGE_TICK_KEY, now);
        spawnServerParticles(player, activeDojutsu);
        UchihaVisualNetwork.sendDojutsuAfterimage(player, activeDojutsu, DODGE_VISUAL_TICKS);
    }

    private static String getActiveDojutsu(ServerPlayerEntity player) {
        // Sharingan is checked first, so it wins when both are active.
        if (UchihaJutsuCastHelper.isSharinganActive(player)) return "base_sharingan";
        if (DojutsuStateSystem.isByakuganActive(player)) return "byakugan";
        return "";
    }

    /**
     * Returns false when there is no attacker or the player hurt themselves, so such damage can
     * still be dodged.
     */
    private static boolean isFriendlyDamage(ServerPlayerEntity player, net.minecraft.util.DamageSource source) {
        Entity attacker = source == null ? null : source.func_76346_g();
        if (attacker == null || attacker == player) return false;

        ServerPlayerEntity responsiblePlayer = null;
        if (player.field_70170_p instanceof ServerWorld) {
            ServerWorld world = (ServerWorld) player.field_70170_p;
            responsiblePlayer = ShinobiPartyRelations.resolveResponsiblePlayer(attacker, world);
            // When no player is found from the attacker, this retries with the source's other
            // entity if it differs.
            if (responsiblePlayer == null && source.func_76364_f() != attacker) {
                responsiblePlayer = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
            }
        }
        // A responsible player that resolves back to the victim falls through to the plain team
        // check against the attacker entity.
        if (responsiblePlayer != null && responsiblePlayer != player) {
            boolean arenaOpponents = ShinobiPvpArenaSystem.areOpponents(player, responsiblePlayer);
            return isFriendlyPlayerDamage(
                    arenaOpponents,
                    player.func_184191_r(responsiblePlayer),
                    ShinobiPartyManager.areInSameParty(player, responsiblePlayer));
        }
        return player.func_184191_r(attacker);
    }

    static boolean doesDodgeProc(double dodgeChance, double roll) {
        // Example: chance 0.25 with roll 0.10 dodges, and roll 0.25 does not; a chance of 0 or
        // less never dodges.
        return dodgeChance > 0.0D && roll >= 0.0D && roll < dodgeChance;
    }

    static boolean isFriendlyPlayerDamage(boolean arenaOpponents, boolean sameTeam, boolean sameParty) {
        // Being arena opponents overrides team and party: opponents on the same team still count
        // as hostile.
        return !arenaOpponents && (sameTeam || sameParty);
    }

    private static void spawnServerParticles(ServerPlayerEntity player, String activeDojutsu) {
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        // Sharingan bursts are deep red, and any other dojutsu gets a pale blue-white.
        boolean sharingan = "base_sharingan".equals(activeDojutsu);
        float red = sharingan ? 0.95F : 0.78F;
        float green = sharingan ? 0.03F : 0.95F;
        float blue = sharingan ? 0.025F : 1.0F;
        double x = player.func_226277_ct_();
        double y = player.func_226278_cu_() + (double) (player.func_213302_cg() * 0.58F);
        double z = player.func_226281_cx_();
        world.func_195598_a(new RedstoneParticleData(red, green, blue, 0.95F), x, y, z, 12, 0.26D, 0.40D, 0.26D, 0.02D);
        // A second, darker burst is added only for the sharingan.
        if (sharingan) world.func_195598_a(new RedstoneParticleData(0.02F, 0.0F, 0.0F, 0.70F), x, y, z, 6, 0.18D, 0.28D, 0.18D, 0.01D);
    }

    /**
     * The value is first read as a double, so a tag that is fractional, NaN, negative or beyond
     * long range is removed and treated as 0 before the long read. A future tick is rewritten to
     * now. Example: stored 5000 at time 200 becomes 200, which blocks dodges for six ticks instead
     * of until tick 5006.
     */
    private static long readLastDodgeTick(CompoundNBT data, long now) {
        if (!data.func_74764_b(LAST_DODGE_TICK_KEY)) return 0L;
        if (!data.func_150297_b(LAST_DODGE_TICK_KEY, TAG_ANY_NUMERIC)) return clearLastDodgeTick(data);
        double value = data.func_74769_h(LAST_DODGE_TICK_KEY);
        if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0D || value > (double) Long.MAX_VALUE)
            return clearLastDodgeTick(data);
        long tick = data.func_74763_f(LAST_DODGE_TICK_KEY);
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
