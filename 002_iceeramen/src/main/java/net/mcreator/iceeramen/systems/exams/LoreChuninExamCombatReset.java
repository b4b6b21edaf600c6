/*
 * Pauses and resumes a player's combat state around the Chunin Exams. capturePause builds a
 * versioned NBT snapshot of health, absorption, chakra, substitution cooldown, control-burst
 * state, copies of selected persistent-data roots, active potion effects and remaining item
 * cooldowns, then quiesces jutsu. restorePause checks that the snapshot belongs to the player and
 * shifts stored deadlines forward by the paused time, capped at 1200 ticks. It then writes the
 * roots back, rebuilds effects and item cooldowns, restores the stats and resyncs cooldowns. A
 * snapshot is meant to be captured and restored for the same player, in that order.
 */
package net.mcreator.iceeramen.systems.exams;

import java.util.ArrayList;
import java.util.Map;

import net.mcreator.iceeramen.mixin.CooldownEntryChuninExamAccessor;
import net.mcreator.iceeramen.mixin.ItemCooldownTrackerChuninExamAccessor;
import net.mcreator.iceeramen.systems.jutsu.ChuninExamJutsuCleanup;
import net.mcreator.iceeramen.systems.jutsu.CombatControlBurstSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.potion.EffectInstance;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class LoreChuninExamCombatReset {
    private LoreChuninExamCombatReset() {
    }

    /**
     * Persistent-data keys saved by capturePause and replaced by restorePause; a key absent at
     * capture is deleted on restore.
     */
    private static final String[] PAUSE_ROOTS = {
            "iceeramen_combat_cooldowns", "iceeramen_jutsu_burnout", "iceeramen_status_controller",
            "iceeramen_yamato_wood_clone_cooldown_until", "iceeramen_heal_bite_passive_cooldown_until",
            "iceeramen_shadow_clone_command_cooldown_until", "iceeramen_shadow_clone_all_gone_cooldown_until",
            "iceeramen_chakra_pills", "IceeramenPlayerBeastBombCooldown"
    };

    public static void reset(ServerPlayerEntity player) {
        // Rejects a missing player or a client-side world.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
            throw new IllegalArgumentException("Chunin Exams reset requires a server player.");
        ChuninExamJutsuCleanup.reset(player);
    }

    public static CompoundNBT capturePause(ServerPlayerEntity player) {
        requirePlayer(player);
        CompoundNBT snapshot = new CompoundNBT();
        // restorePause rejects any snapshot whose Version is not exactly 1.
        snapshot.func_74768_a("Version", 1);
        snapshot.func_186854_a("Player", player.func_110124_au());
        // World game time at capture, later subtracted from the current time to measure how long
        // the pause lasted.
        snapshot.func_74772_a("CapturedTick", player.field_70170_p.func_82737_E());
        snapshot.func_74776_a("Health", player.func_110143_aJ());
        snapshot.func_74776_a("Absorption", player.func_110139_bj());
        snapshot.func_74780_a("Chakra", JutsuCombatService.getRawChakra(player, "Chunin Exams pause"));
        snapshot.func_74780_a("Substitution", ShinobiProfile.getSubstitutionCooldown(player));
        snapshot.func_218657_a("ControlBurst", CombatControlBurstSystem.captureForExamPause(player));
        CompoundNBT roots = new CompoundNBT();
        for (String key : PAUSE_ROOTS)
            if (player.getPersistentData().func_74764_b(key))
                roots.func_218657_a(key, player.getPersistentData().func_74781_a(key).func_74737_b());
        snapshot.func_218657_a("Roots", roots);
        ListNBT potions = new ListNBT();
        for (EffectInstance effect : player.func_70651_bq())
            potions.add(effect.func_82719_a(new CompoundNBT()));
        snapshot.func_218657_a("Potions", potions);
        ListNBT items = new ListNBT();
        ItemCooldownTrackerChuninExamAccessor tracker =
                (ItemCooldownTrackerChuninExamAccessor) player.func_184811_cZ();
        // Stores remaining ticks rather than the absolute end tick: an entry ending at 500 with
        // the tracker at 380 is saved as 120.
        for (Map.Entry<Item, ?> entry : tracker.iceeramen$getExamItemCooldowns().entrySet()) {
            int ticks = ((CooldownEntryChuninExamAccessor) entry.getValue())
                    .iceeramen$getExamCooldownEnd() - tracker.iceeramen$getExamCooldownTick();
            // Expired entries and items with no registry name are skipped, since they could not be
            // restored by id.
            if (ticks > 0 && entry.getKey().getRegistryName() != null) {
                CompoundNBT item = new CompoundNBT();
                item.func_74778_a("Item", entry.getKey().getRegistryName().toString());
                item.func_74768_a("Ticks", ticks);
                items.add(item);
            }
        }
        snapshot.func_218657_a("Items", items);
        // Quiescing runs after every value is read, so the snapshot holds the state from before
        // the pause.
        ChuninExamJutsuCleanup.quiesceForPause(player);
        return snapshot;
    }

    public static void restorePause(ServerPlayerEntity player, CompoundNBT snapshot) {
        requirePlayer(player);
        if (snapshot == null || snapshot.func_74762_e("Version") != 1 || !snapshot.func_186855_b("Player")
                || !player.func_110124_au().equals(snapshot.func_186857_a("Player")))
            throw new IllegalArgumentException("Chunin Exams pause snapshot does not belong to this player.");
        // For example, captured at 10000 and resumed at 10300 gives 300; resumed at 12000 is
        // capped to 1200; a clock behind the capture gives 0.
        long paused = Math.max(0L, Math.min(1200L,
                player.field_70170_p.func_82737_E() - snapshot.func_74763_f("CapturedTick")));
        // rebase edits a copy, leaving the snapshot's own Roots unchanged.
        CompoundNBT roots = snapshot.func_74775_l("Roots").func_74737_b();
        rebase(roots, paused);
        // This key ends in neither _until nor _tick, so rebase skips it; it is shifted here, and
        // only when it holds a positive number.
        String bombCooldownKey = "IceeramenPlayerBeastBombCooldown";
        // 99 matches any numeric tag type
        if (roots.func_150297_b(bombCooldownKey, 99)
                && roots.func_74763_f(bombCooldownKey) > 0L)
            roots.func_74772_a(bombCooldownKey, roots.func_74763_f(bombCooldownKey) + paused);
        // Removing before re-adding makes sure roots missing from the snapshot do not survive from
        // the live data.
        for (String key : PAUSE_ROOTS) {
            player.getPersistentData().func_82580_o(key);
            if (roots.func_74764_b(key))
                player.getPersistentData().func_218657_a(key, roots.func_74781_a(key).func_74737_b());
        }
        StatusController.ensureInitialized(player);
        StatusController.tick(player);
        StatusController.restoreCapturedVanillaEffectsForExamPause(
                player, snapshot.func_150295_c("Potions", 10));
        // Type 10 selects compound entries only.
        ListNBT items = snapshot.func_150295_c("Items", 10);
        // Zeroes every current item cooldown first; iteration runs over a copied key set because
        // setting a cooldown writes into the same map.
        for (Item item : new ArrayList<>(((ItemCooldownTrackerChuninExamAccessor)
                player.func_184811_cZ()).iceeramen$getExamItemCooldowns().keySet()))
            player.func_184811_cZ().func_185145_a(item, 0);
        // Saved cooldowns are rebuilt from their remaining ticks; ids that fail to parse, unknown
        // items and non-positive tick counts are skipped.
        for (int i = 0; i < items.size(); i++) {
            CompoundNBT item = items.func_150305_b(i);
            ResourceLocation id = ResourceLocation.func_208304_a(item.func_74779_i("Item"));
            Item type = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (type != null && item.func_74762_e("Ticks") > 0)
                player.func_184811_cZ().func_185145_a(type, item.func_74762_e("Ticks"));
        }
        // A negative stored cooldown is restored as zero.
        ShinobiProfile.setSubstitutionCooldown(player, Math.max(0.0D, snapshot.func_74769_h("Substitution")));
        CombatControlBurstSystem.restoreForExamPause(player, snapshot.func_74775_l("ControlBurst"));
        player.func_110149_m(Math.max(0F, snapshot.func_74760_g("Absorption")));
        // Health is clamped to at least 0.01 and at most the current max health, so resuming never
        // kills and never overheals: a stored 30 with max 20 restores 20.
        player.func_70606_j(Math.max(0.01F, Math.min(player.func_110138_aP(), snapshot.func_74760_g("Health"))));
        // Chakra is restored against the player's current maximum chakra, not the value at
        // capture.
        JutsuCombatService.setRawChakra(player, snapshot.func_74769_h("Chakra"),
                ShinobiBuildSystem.getMaxChakra(player), "Chunin Exams resume");
        JutsuCombatService.syncActiveCombatCooldowns(player);
    }

    private static void requirePlayer(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
            throw new IllegalArgumentException("Chunin Exams pause requires a server player.");
    }

    // Shifts stored deadline ticks forward by the paused duration, recursing into nested tags.
    static void rebase(CompoundNBT root, long delta) {
        // Recursion covers nested compounds and compound elements of lists; plain list elements
        // are not shifted.
        for (String key : root.func_150296_c()) {
            INBT value = root.func_74781_a(key);
            if (value instanceof CompoundNBT)
                rebase((CompoundNBT) value, delta);
            else if (value instanceof ListNBT) {
                ListNBT list = (ListNBT) value;
                for (INBT child : list)
                    if (child instanceof CompoundNBT)
                        rebase((CompoundNBT) child, delta);
            } else if (root.func_150297_b(key, 99)
                    && (key.equals("expires") || key.equals("until") || key.endsWith("_until")
                    || key.endsWith("_tick"))) {
                long ticks = root.func_74763_f(key);
                // Zero or negative values are left alone, as is any value that would overflow: a
                // cooldown_until of 5000 with delta 300 becomes 5300.
                if (ticks > 0L && ticks <= Long.MAX_VALUE - delta)
                    root.func_74772_a(key, ticks + delta);
            }
        }
    }
}
