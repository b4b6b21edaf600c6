/*
 * Turns a sealed "hiramekarei" held in the main hand into a time-limited
 * "hiramekarei_chakra_infused" blade, and puts a marked copy of it in the off hand. tryUnseal for
 * players and unsealNpc for other living entities create this pair. They re-serialize the stack
 * under the other item id and write an absolute expiry game time into its NBT; the off-hand copy
 * also carries a boolean mirror tag. On the server, event handlers reconcile each player every
 * tick, revert NPCs every fifth tick, and reseal everything on login, logout, respawn, death and
 * dimension change. All unseal state lives in the stacks' NBT, and the class keeps no fields that
 * change.
 */
package net.mcreator.iceeramen.systems.weapons;

import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.systems.progression.ChakraColorService;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class HiramekareiReleaseService {
    /**
     * Half of the current raw chakra is spent to unseal; for example, 80 chakra costs 40.
     */
    public static final double UNSEAL_CHAKRA_FRACTION = 0.5D;
    /**
     * The 1,000-tick duration is written as an expiry. The 1,500-tick cooldown goes on the sealed
     * item, so it outlasts the unsealed form by 500 ticks.
     */
    public static final int UNSEALED_DURATION_TICKS = 1_000;
    public static final int UNSEAL_COOLDOWN_TICKS = 1_500;
    /**
     * NBT keys: a boolean that marks the off-hand copy, and a long holding the absolute game time
     * at which the form expires.
     */
    public static final String OFFHAND_MIRROR_TAG = "IceeHiramekareiOffhandMirror";
    public static final String UNSEALED_UNTIL_TAG = "IceeHiramekareiUnsealedUntil";

    /**
     * Passed to JutsuCombatService as the source id for chakra reads and spends.
     */
    private static final String SOURCE_ID = "hiramekarei_unseal";
    private static final ResourceLocation SEALED_ITEM_ID = itemId("hiramekarei");
    private static final ResourceLocation UNSEALED_ITEM_ID = itemId("hiramekarei_chakra_infused");

    private HiramekareiReleaseService() {
    }

    /**
     * Null arguments throw. Otherwise the method returns false before changing any stack unless
     * all of these hold: the main hand is used, the held stack is the sealed item, the item is off
     * cooldown, the off hand is empty, and the player has chakra.
     */
    public static boolean tryUnseal(World world, PlayerEntity player, Hand hand) {
        if (world == null || player == null || hand == null) {
            throw new IllegalArgumentException("hiramekarei_unseal requires a world, player, and hand.");
        }
        if (world.field_72995_K || hand != Hand.MAIN_HAND) {
            return false;
        }

        Item sealedItem = resolveItem(SEALED_ITEM_ID);
        ItemStack sealedStack = player.func_184614_ca();
        if (sealedStack.func_190926_b()
                || sealedStack.func_77973_b() != sealedItem
                || player.func_184811_cZ().func_185141_a(sealedItem)
                || !player.func_184592_cb().func_190926_b()) {
            return false;
        }

        // Chakra is read only after the stack checks pass. An amount of zero or less refuses the
        // unseal.
        double currentChakra = JutsuCombatService.getRawChakra(player, SOURCE_ID);
        if (currentChakra <= 0.0D) {
            return false;
        }
        // The drain is computed from the amount just read, so 60 chakra asks for 30. A failed
        // spend leaves the held stack untouched.
        if (!JutsuCombatService.spendRawChakra(
                player,
                calculateUnsealChakraDrain(currentChakra),
                SOURCE_ID
        )) {
            return false;
        }

        // The expiry is absolute. At game time 24,000 the tag stores 25,000, and remainingTicks
        // later subtracts the current time from it.
        ItemStack unsealed = copyAs(sealedStack, resolveItem(UNSEALED_ITEM_ID));
        unsealed.func_196082_o().func_74772_a(
                UNSEALED_UNTIL_TAG,
                world.func_82737_E() + UNSEALED_DURATION_TICKS
        );
        player.func_184611_a(Hand.MAIN_HAND, unsealed);
        // The mirror is a one-item copy of the unsealed stack, so it carries the same expiry plus
        // the mirror flag.
        player.func_184611_a(Hand.OFF_HAND, createOffhandMirror(unsealed));
        // The cooldown is placed on the sealed item, so it blocks the next tryUnseal after the
        // blade reverts.
        player.func_184811_cZ().func_185145_a(sealedItem, UNSEAL_COOLDOWN_TICKS);
        player.field_71071_by.func_70296_d();
        return true;
    }

    public static boolean isUnsealed(ItemStack stack) {
        return hasItemId(stack, UNSEALED_ITEM_ID);
    }

    /**
     * A mirror is a stack with the unsealed id whose tag has the mirror boolean set. A stack with
     * no tag never counts as a mirror.
     */
    public static boolean isOffhandMirror(ItemStack stack) {
        return isUnsealed(stack)
                && stack.func_77942_o()
                && stack.func_77978_p().func_74767_n(OFFHAND_MIRROR_TAG);
    }

    /**
     * True only for the main blade: the unsealed id without the mirror flag.
     */
    public static boolean isTemporaryCombatForm(ItemStack stack) {
        return isUnsealed(stack) && !isOffhandMirror(stack);
    }

    // Mirrors vanish when dropped; the main unsealed blade reverts to its sealed form.
    public static boolean handleDroppedUnsealed(ItemStack stack, ItemEntity entity) {
        if (!isUnsealed(stack) || entity == null || entity.field_70170_p == null) {
            return false;
        }
        // On the client, the result only reports whether the stack is a mirror. On the server,
        // true means the entity was removed, and false means the entity was kept and given the
        // sealed stack.
        if (entity.field_70170_p.field_72995_K) {
            return isOffhandMirror(stack);
        }
        if (isOffhandMirror(stack)) {
            entity.func_70106_y();
            return true;
        }
        entity.func_92058_a(toSealed(stack));
        return false;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs at the END phase, on the server only. reconcile runs before the aura, so a form it
        // reverts emits no smoke that tick.
        if (event.phase != TickEvent.Phase.END
                || event.player == null
                || event.player.field_70170_p == null
                || event.player.field_70170_p.field_72995_K) {
            return;
        }
        reconcile(event.player);
        emitUnsealedAura(event.player);
    }

    /**
     * This handler and the four after it reseal every copy in the main inventory and off hand at
     * login, logout, respawn, death and dimension change. sealAll ignores calls from the client
     * side.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        sealAll(event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        sealAll(event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        sealAll(event.getPlayer());
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof PlayerEntity) {
            sealAll((PlayerEntity) event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        sealAll(event.getPlayer());
    }

    /**
     * Returns 0 for stacks that aren't unsealed or that lack the expiry tag. The result is clamped
     * at zero; for example, expiry 25,000 at game time 24,400 gives 600.
     */
    static long remainingTicks(ItemStack stack, long gameTime) {
        if (!isUnsealed(stack) || !stack.func_77942_o() || !stack.func_77978_p().func_150297_b(UNSEALED_UNTIL_TAG, 99)) {
            return 0L;
        }
        return Math.max(0L, stack.func_77978_p().func_74763_f(UNSEALED_UNTIL_TAG) - gameTime);
    }

    /**
     * Pure arithmetic. NaN, infinities and negative values throw, and zero returns zero.
     */
    public static double calculateUnsealChakraDrain(double currentChakra) {
        if (!Double.isFinite(currentChakra) || currentChakra < 0.0D) {
            throw new IllegalArgumentException("Hiramekarei unseal requires finite non-negative chakra.");
        }
        return currentChakra * UNSEAL_CHAKRA_FRACTION;
    }

    /**
     * Checks only the main hand, which must hold the non-mirror unsealed form with time left.
     */
    public static boolean hasActiveUnsealedForm(LivingEntity entity) {
        return entity != null
                && entity.field_70170_p != null
                && isTemporaryCombatForm(entity.func_184614_ca())
                && remainingTicks(entity.func_184614_ca(), entity.field_70170_p.func_82737_E()) > 0L;
    }

    /**
     * The NPC counterpart of tryUnseal, with a duration chosen by the caller. It has no chakra
     * cost and no cooldown, and it overwrites whatever was in the off hand. Players, client worlds
     * and durations of zero or less return false.
     */
    public static boolean unsealNpc(LivingEntity npc, int ticks) {
        if (npc == null || npc instanceof PlayerEntity || npc.field_70170_p == null || npc.field_70170_p.field_72995_K || ticks <= 0) {
            return false;
        }
        ItemStack held = npc.func_184614_ca();
        if (held.func_190926_b() || !hasItemId(held, SEALED_ITEM_ID)) {
            return false;
        }
        ItemStack unsealed = copyAs(held, resolveItem(UNSEALED_ITEM_ID));
        unsealed.func_196082_o().func_74772_a(UNSEALED_UNTIL_TAG, npc.field_70170_p.func_82737_E() + ticks);
        npc.func_184611_a(Hand.MAIN_HAND, unsealed);
        npc.func_184611_a(Hand.OFF_HAND, createOffhandMirror(unsealed));
        return true;
    }

    /**
     * Reverts the main hand to sealed, and clears any unsealed stack from the off hand, whether or
     * not it is a mirror.
     */
    public static void sealNpc(LivingEntity npc) {
        if (npc == null || npc instanceof PlayerEntity || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) {
            return;
        }
        ItemStack main = npc.func_184614_ca();
        if (isUnsealed(main)) {
            npc.func_184611_a(Hand.MAIN_HAND, toSealed(main));
        }
        if (isUnsealed(npc.func_184592_cb())) {
            npc.func_184611_a(Hand.OFF_HAND, ItemStack.field_190927_a);
        }
    }

    @SubscribeEvent
    public static void onNpcUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        if (entity == null || entity instanceof PlayerEntity || entity.field_70170_p == null || entity.field_70170_p.field_72995_K
                || entity.field_70173_aa % 5 != 0) {
            return;
        }
        ItemStack main = entity.func_184614_ca();
        if (!isUnsealed(main) && !isUnsealed(entity.func_184592_cb())) {
            return;
        }
        // Seals when the main hand no longer holds the main blade, such as when only an off-hand
        // copy remains, or when its time has run out.
        if (!isTemporaryCombatForm(main) || remainingTicks(main, entity.field_70170_p.func_82737_E()) <= 0L) {
            sealNpc(entity);
        }
    }

    // Spawns chakra smoke along both blades while the unsealed form is active.
    private static void emitUnsealedAura(PlayerEntity player) {
        // Runs only on even values of the tick counter. The smoke particle is chosen from the
        // player's effective chakra color.
        if (!(player.field_70170_p instanceof ServerWorld)
                || player.field_70173_aa % 2 != 0
                || !hasActiveUnsealedForm(player)) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        ChakraColor color = ChakraColorService.getEffectiveColor(player);
        BasicParticleType particle = ChakraChargeSmokeParticle.particleFor(color);

        // The angle is converted from degrees to radians. forward points along it, tilted slightly
        // downward by the -0.18 y component before normalizing.
        float yaw = player.field_70761_aq * 0.017453292F;
        Vector3d forward =
                new Vector3d(
                                -MathHelper.func_76126_a(yaw),
                                -0.18D,
                                MathHelper.func_76134_b(yaw))
                        .func_72432_b();
        // right is forward turned a quarter turn in the horizontal plane and normalized again,
        // which drops the downward tilt.
        Vector3d right =
                new Vector3d(
                        -forward.field_72449_c,
                        0.0D,
                        forward.field_72450_a).func_72432_b();
        // The sign flips the lateral offsets when func_184591_cq is HandSide.LEFT. Because both
        // sides are always drawn, the flip only changes which side is emitted first.
        double handSide = player.func_184591_cq() == HandSide.LEFT ? -1.0D : 1.0D;
        // Starts at the player's x and z and the y from func_226283_e_(0.63D), then moves 0.18
        // along forward.
        Vector3d base =
                new Vector3d(
                        player.func_226277_ct_(),
                        player.func_226283_e_(0.63D),
                        player.func_226281_cx_()
                ).func_178787_e(forward.func_186678_a(0.18D));

        // Two blades sit at ±0.40 sideways. Each gets four puffs at 0.32, 0.70, 1.08 and 1.46
        // along forward, so eight particles are sent per emitting tick.
        for (int sideIndex = -1; sideIndex <= 1; sideIndex += 2) {
            Vector3d hand =
                    base.func_178787_e(right.func_186678_a(0.40D * handSide * sideIndex));
            for (int point = 0; point < 4; point++) {
                Vector3d position = hand.func_178787_e(
                        forward.func_186678_a(0.32D + 0.38D * point));
                world.func_195598_a(
                        particle,
                        position.field_72450_a,
                        position.field_72448_b,
                        position.field_72449_c,
                        1,
                        0.16D,
                        0.16D,
                        0.16D,
                        0.005D
                );
            }
        }
    }

    // Keeps the main hand, off-hand mirror and inventory copies consistent with the unsealed state.
    private static void reconcile(PlayerEntity player) {
        ItemStack mainHand = player.func_184614_ca();
        ItemStack offHand = player.func_184592_cb();
        boolean changed = false;

        // A mirror in the main hand collapses the whole form. The main hand is sealed, an unsealed
        // off hand is cleared, other copies are sealed, and the method returns early.
        if (isOffhandMirror(mainHand)) {
            player.func_184611_a(Hand.MAIN_HAND, toSealed(mainHand));
            if (isUnsealed(offHand)) {
                player.func_184611_a(Hand.OFF_HAND, ItemStack.field_190927_a);
            }
            sealInventoryCopies(player);
            player.field_71071_by.func_70296_d();
            return;
        }

        boolean active = isTemporaryCombatForm(mainHand)
                && remainingTicks(mainHand, player.field_70170_p.func_82737_E()) > 0L;
        // A foreign stack in the off hand while the form is active cancels the form. The blade is
        // sealed and active drops to false, so the later branches won't restore a mirror.
        if (active && !offHand.func_190926_b() && !isOffhandMirror(offHand)) {
            player.func_184611_a(Hand.MAIN_HAND, toSealed(mainHand));
            active = false;
            changed = true;
        } else if (!active && isTemporaryCombatForm(mainHand)) {
            player.func_184611_a(Hand.MAIN_HAND, toSealed(mainHand));
            changed = true;
        }

        // Copies in other slots are handled in every case, and changed collects every change so
        // the inventory is flagged at most once.
        changed |= sealInventoryCopies(player);
        offHand = player.func_184592_cb();
        // While the form is active, a missing mirror is recreated. A mirror that fails the
        // ItemStack.func_77989_b check against a fresh copy of the main blade, such as one with an
        // older expiry, is replaced.
        if (active) {
            ItemStack expected = createOffhandMirror(player.func_184614_ca());
            if (offHand.func_190926_b()
                    || (isOffhandMirror(offHand) && !ItemStack.func_77989_b(offHand, expected))) {
                player.func_184611_a(Hand.OFF_HAND, expected);
                changed = true;
            }
        } else if (isOffhandMirror(offHand)) {
            player.func_184611_a(Hand.OFF_HAND, ItemStack.field_190927_a);
            changed = true;
        } else if (isTemporaryCombatForm(offHand)) {
            player.func_184611_a(Hand.OFF_HAND, toSealed(offHand));
            changed = true;
        }
        if (changed) {
            player.field_71071_by.func_70296_d();
        }
    }

    /**
     * Skips the selected slot, which reconcile treats as the main hand. Mirrors elsewhere are
     * deleted and main blades sealed, and the method reports whether anything changed.
     */
    private static boolean sealInventoryCopies(PlayerEntity player) {
        int selectedSlot = player.field_71071_by.field_70461_c;
        boolean changed = false;
        for (int slot = 0; slot < player.field_71071_by.field_70462_a.size(); slot++) {
            if (slot == selectedSlot) {
                continue;
            }
            ItemStack stack = player.field_71071_by.field_70462_a.get(slot);
            if (isOffhandMirror(stack)) {
                player.field_71071_by.func_70299_a(slot, ItemStack.field_190927_a);
                changed = true;
            } else if (isTemporaryCombatForm(stack)) {
                player.field_71071_by.func_70299_a(slot, toSealed(stack));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Unlike sealInventoryCopies, this includes the selected slot and flags the inventory even
     * when nothing changed.
     */
    private static void sealAll(PlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return;
        }
        for (int slot = 0; slot < player.field_71071_by.field_70462_a.size(); slot++) {
            ItemStack stack = player.field_71071_by.field_70462_a.get(slot);
            if (isOffhandMirror(stack)) {
                player.field_71071_by.func_70299_a(slot, ItemStack.field_190927_a);
            } else if (isTemporaryCombatForm(stack)) {
                player.field_71071_by.func_70299_a(slot, toSealed(stack));
            }
        }
        ItemStack offHand = player.func_184592_cb();
        if (isOffhandMirror(offHand)) {
            player.func_184611_a(Hand.OFF_HAND, ItemStack.field_190927_a);
        } else if (isTemporaryCombatForm(offHand)) {
            player.func_184611_a(Hand.OFF_HAND, toSealed(offHand));
        }
        player.field_71071_by.func_70296_d();
    }

    /**
     * The copy keeps all NBT, including the expiry; its count is forced to 1 and the mirror flag
     * is set.
     */
    private static ItemStack createOffhandMirror(ItemStack source) {
        ItemStack mirror = source.func_77946_l();
        mirror.func_190920_e(1);
        mirror.func_196082_o().func_74757_a(OFFHAND_MIRROR_TAG, true);
        return mirror;
    }

    /**
     * Both unseal tags are stripped. If nothing else remains, the tag is set to null, so the
     * sealed stack carries no empty tag.
     */
    private static ItemStack toSealed(ItemStack source) {
        ItemStack sealed = copyAs(source, resolveItem(SEALED_ITEM_ID));
        CompoundNBT tag = sealed.func_77978_p();
        if (tag != null) {
            tag.func_82580_o(OFFHAND_MIRROR_TAG);
            tag.func_82580_o(UNSEALED_UNTIL_TAG);
            if (tag.isEmpty()) {
                sealed.func_77982_d(null);
            }
        }
        return sealed;
    }

    // Re-serializes the stack under another item id, keeping its NBT and forcing a count of one.
    private static ItemStack copyAs(ItemStack source, Item target) {
        // Empty stacks and items without a registry name throw instead of producing a stack.
        if (source == null || source.func_190926_b() || target == null || target.getRegistryName() == null) {
            throw new IllegalArgumentException("hiramekarei_unseal cannot convert an empty or unregistered stack.");
        }
        // Going through the serialized form carries every tag of the old stack over to the new
        // item. Count is set in the data and again after loading.
        CompoundNBT serialized = source.func_77955_b(new CompoundNBT());
        serialized.func_74778_a("id", target.getRegistryName().toString());
        serialized.func_74774_a("Count", (byte) 1);
        ItemStack converted = ItemStack.func_199557_a(serialized);
        converted.func_190920_e(1);
        return converted;
    }

    private static boolean hasItemId(ItemStack stack, ResourceLocation expected) {
        return stack != null
                && !stack.func_190926_b()
                && stack.func_77973_b().getRegistryName() != null
                && expected.equals(stack.func_77973_b().getRegistryName());
    }

    /**
     * An unregistered id throws IllegalStateException, so every conversion fails loudly if either
     * item is absent.
     */
    private static Item resolveItem(ResourceLocation itemId) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null) {
            throw new IllegalStateException("hiramekarei_unseal is missing registered item " + itemId + ".");
        }
        return item;
    }

    private static ResourceLocation itemId(String path) {
        return new ResourceLocation("iceeramen", path);
    }
}
