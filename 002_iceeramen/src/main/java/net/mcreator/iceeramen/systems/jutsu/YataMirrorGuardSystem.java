/*
 * Runs a timed, server-tracked guard for the Yata mirror Susanoo shield and reflects some incoming
 * hits back at their source while the mirror is held up. Starting to use the mirror goes through
 * canStart, and onUseStart either cancels the use or opens a Guard window. onTick closes the
 * window once it runs out or the player stops using the mirror, and puts the item on cooldown.
 * onAttack runs last among attack handlers and asks reflects whether to cancel a hit and return
 * its full amount to the attacker. GUARDS holds one Guard per player and is cleared on logout or
 * exam reset, while the player tick also strips virtual Susanoo weapons from the inventory and
 * cursor.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EntityDamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class YataMirrorGuardSystem {
    /**
     * A guard lasts at most 100 ticks, and a new one may start only 60 ticks after the last one
     * ended. The item cooldown set when a guard ends uses the same 60, so both gates open
     * together.
     */
    public static final int MAX_GUARD_TICKS = 100, RECOVERY_TICKS = 60;
    public static final float REFLECTION_CHANCE = 0.5F;
    /**
     * Message id given to reflected damage. reflects refuses sources that carry it, so a reflected
     * hit cannot be bounced back again by another mirror.
     */
    private static final String REFLECTED_DAMAGE = "iceeramen_yata_reflection";
    /**
     * Weak keys let entries for discarded player objects drop out even if no logout event removes
     * them.
     */
    private static final Map<PlayerEntity, Guard> GUARDS = new WeakHashMap<>();
    public static void clearForExamReset(ServerPlayerEntity player) { GUARDS.remove(player); }

    /**
     * Guard window in world game-time ticks. Example: begin at 1000, expired from 1100; end at
     * 1100 sets readyAt to 1160, so canStart stays false until then.
     */
    static final class Guard {
        long started;
        long readyAt;
        boolean active;
        boolean canStart(long now) { return !active && now >= readyAt; }
        void begin(long now) { started = now; active = true; }
        boolean expired(long now) { return active && now - started >= MAX_GUARD_TICKS; }
        void end(long now) { active = false; readyAt = now + RECOVERY_TICKS; }
    }

    public static boolean canStart(PlayerEntity player) {
        SusanooWeaponDefinition e = SusanooWeaponEquipmentView.resolve(player);
        if (e == null || !e.hasShield()) return false;
        ItemStack shield = SusanooWeaponEquipmentView.shieldStack(player, Hand.OFF_HAND);
        if (shield == null || player.func_184811_cZ().func_185141_a(shield.func_77973_b())) return false;
        // On the client only equipment and item cooldown are checked. The window rules depend on
        // the server's GUARDS entry.
        if (player.field_70170_p.field_72995_K) return true;
        Guard guard = GUARDS.get(player);
        // Parses as guard == null || canStart || (active && not expired && using the mirror),
        // because && binds tighter than ||. The last case lets a live window continue.
        return guard == null || guard.canStart(player.field_70170_p.func_82737_E()) || guard.active
                && !guard.expired(player.field_70170_p.func_82737_E()) && player.func_184587_cr()
                && isMirror(player.func_184607_cu());
    }

    private static boolean isMirror(ItemStack stack) {
        return !stack.func_190926_b() && new ResourceLocation("iceeramen", "susanoo_weapon_yata_mirror").equals(stack.func_77973_b().getRegistryName());
    }

    @SubscribeEvent public static void onUseStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity) || !isMirror(event.getItem())) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        if (!canStart(player)) { event.setCanceled(true); return; }
        Guard guard = GUARDS.computeIfAbsent(player, key -> new Guard());
        // An already active guard keeps its original start time, so restarting the use cannot
        // stretch the 100-tick window.
        if (!guard.active) guard.begin(player.field_70170_p.func_82737_E());
    }

    @SubscribeEvent public static void onTick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayerEntity) || event.phase != TickEvent.Phase.END) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        // Virtual Susanoo weapons must never stay in the inventory or on the cursor.
        boolean changed = false;
        for (int i = 0; i < player.field_71071_by.func_70302_i_(); i++) if (SusanooWeaponEquipmentView.isVirtualWeapon(player.field_71071_by.func_70301_a(i))) { player.field_71071_by.func_70299_a(i, ItemStack.field_190927_a); changed = true; }
        if (SusanooWeaponEquipmentView.isVirtualWeapon(player.field_71071_by.func_70445_o())) { player.field_71071_by.func_70437_b(ItemStack.field_190927_a); changed = true; }
        // The inventory is marked dirty and the open container is pushed to the client only when
        // something was removed.
        if (changed) { player.field_71071_by.func_70296_d(); player.field_71070_bA.func_75142_b(); }
        Guard guard = GUARDS.get(player);
        if (guard == null || !guard.active) return;
        long now = player.field_70170_p.func_82737_E();
        SusanooWeaponDefinition e = SusanooWeaponEquipmentView.resolve(player);
        // The guard stays open only while it is unexpired, the mirror is still in use and the
        // equipment still grants a shield. Losing any of these closes it.
        if (!guard.expired(now) && player.func_184587_cr() && isMirror(player.func_184607_cu())
                && e != null && e.hasShield()) return;
        // Read before ending so the held mirror can get its cooldown and its use stopped. If the
        // player has switched away, the mirror item is looked up in the registry so the cooldown
        // still applies.
        ItemStack mirror = player.func_184607_cu();
        guard.end(now);
        if (isMirror(mirror)) { player.func_184811_cZ().func_185145_a(mirror.func_77973_b(), RECOVERY_TICKS); player.func_184602_cy(); }
        else {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", "susanoo_weapon_yata_mirror"));
            if (item != null) player.func_184811_cZ().func_185145_a(item, RECOVERY_TICKS);
        }
    }

    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getPlayer() instanceof ServerPlayerEntity) GUARDS.remove(event.getPlayer()); }

    /**
     * Needs a not-yet-reflected source that counts as facility-structure damage and not genjutsu,
     * plus a non-zero offset that lies in front of the player's horizontal facing, plus a roll
     * under 0.5. Example: facing +X with the source 3 blocks toward -X gives a dot of -1, so
     * nothing is reflected. Looking straight up flattens the look to zero, the dot is 0, and
     * nothing reflects.
     */
    static boolean reflects(DamageSource source, Vector3d look, Vector3d incoming, float roll) {
        return source != null && !REFLECTED_DAMAGE.equals(source.func_76355_l())
                && ElementalJutsuDamage.isFacilityStructureDamage(source) && !ElementalJutsuDamage.isGenjutsu(source)
                && incoming != null && incoming.func_189985_c() > 1.0e-8
                && new Vector3d(look.field_72450_a, 0, look.field_72449_c).func_72432_b().func_72430_b(new Vector3d(incoming.field_72450_a, 0, incoming.field_72449_c).func_72432_b()) > 0
                && roll < REFLECTION_CHANCE;
    }

    /**
     * Lowest priority runs after other handlers. With the default receiveCanceled, hits they
     * cancel never arrive here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        Guard guard = GUARDS.get(player);
        // Requires a live, unexpired guard while the player is blocking with the mirror as the
        // item in use.
        if (guard == null || !guard.active || guard.expired(player.field_70170_p.func_82737_E())
                || !player.func_184585_cz() || !isMirror(player.func_184607_cu())) return;
        DamageSource source = event.getSource();
        Entity attacker = SusanooPilotCombatOwnership.resolveResponsibleEntity(source.func_76346_g());
        // The responsible entity must be a living, alive entity other than the player, in the same
        // world, and not shielded by party rules.
        if (!(attacker instanceof LivingEntity) || attacker == player || !attacker.func_70089_S() || attacker.field_70170_p != player.field_70170_p
                || ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(player, (LivingEntity) attacker)) return;
        Vector3d from = source.func_188404_v();
        // Without a source position, the attacker's own position stands in as the point the hit
        // came from.
        if (from == null) from = attacker.func_213303_ch();
        // The incoming vector points from the player toward the source.
        if (!reflects(source, player.func_70040_Z(), from.func_178788_d(player.func_213303_ch()), player.func_70681_au().nextFloat())) return;
        event.setCanceled(true);
        // The attacker takes exactly the amount the player would have taken, tagged with the
        // reflection id and flagged as thorns damage.
        attacker.func_70097_a(new EntityDamageSource(REFLECTED_DAMAGE, player).func_82726_p(), event.getAmount());
        // The burst starts at the top of the player's height and points toward the attacker.
        JutsuVisualBurstNetwork.send((ServerWorld) player.field_70170_p, 5,
                player.func_213303_ch().func_72441_c(0, player.func_213302_cg(), 0),
                attacker.func_213303_ch().func_178788_d(player.func_213303_ch()), 1.5F, 0,
                player.func_70681_au().nextInt(), 96);
    }
}
