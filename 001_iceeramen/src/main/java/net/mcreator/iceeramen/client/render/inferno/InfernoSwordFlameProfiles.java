/*
 * Holds a fixed, client-only table of flame profiles keyed by item path, and finds the held stack
 * that each profile component attaches to. The static block builds each weapon's hull geometry
 * through InfernoFlameHullBuilder and wraps it into components and profiles. It registers all
 * eight profiles into an insertion-ordered map and then freezes it, so all() iterates in
 * registration order and nothing can be added later. Lookups go through get, which accepts only
 * items in the "iceeramen" namespace, and through attachmentStack, which maps a component's
 * Attachment to the mainhand stack, or to an offhand companion for the two paired weapons.
 */
package net.mcreator.iceeramen.client.render.inferno;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class InfernoSwordFlameProfiles {

    /**
     * Boolean tag key that marks an offhand kiba_blades stack as the companion of the mainhand
     * one; resolveCompanionStack both reads it and writes it onto the copies it builds.
     */
    private static final String KIBA_OFFHAND_TAG = "IceeKibaOffhandMirror";
    /**
     * Same role as KIBA_OFFHAND_TAG, for the kabutowari offhand blade.
     */
    private static final String KABUTOWARI_OFFHAND_TAG = "IceeKabutowariOffhandAxe";
    /**
     * Keyed by the registry path alone, such as "samehada", without the namespace; the namespace
     * is checked separately in get(ItemStack) and isWeaponStack.
     */
    private static final Map<String, InfernoSwordFlameProfile> PROFILES;

    static {
        Map<String, InfernoSwordFlameProfile> profiles = new LinkedHashMap<>();
        // register throws on a repeated weapon path, so a duplicate here makes class
        // initialization fail instead of quietly replacing an earlier profile.
        register(profiles, samehada());
        register(profiles, kubikiribocho());
        register(profiles, hiramekarei());
        register(profiles, kiba());
        register(profiles, nuibari());
        register(profiles, shibuki());
        register(profiles, kabutowari());
        register(profiles, itachiKatana());
        // Callers of all() get a read-only view, so put or remove on it throws
        // UnsupportedOperationException.
        PROFILES = Collections.unmodifiableMap(profiles);
    }

    private InfernoSwordFlameProfiles() {
    }

    /**
     * Returns null for a null stack, one that func_190926_b reports, an item with no registry
     * name, or an item outside the "iceeramen" namespace. Example: an item registered as
     * iceeramen:nuibari yields the nuibari profile, while one registered under another namespace
     * with path nuibari yields null even though the path matches.
     */
    public static InfernoSwordFlameProfile get(ItemStack stack) {
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null) {
            return null;
        }
        ResourceLocation id = stack.func_77973_b().getRegistryName();
        return "iceeramen".equals(id.func_110624_b()) ? PROFILES.get(id.func_110623_a()) : null;
    }

    /**
     * Path-only lookup with no namespace check; a null path gives null without touching the map.
     */
    public static InfernoSwordFlameProfile get(String weaponPath) {
        return weaponPath == null ? null : PROFILES.get(weaponPath);
    }

    /**
     * Returns the shared frozen map itself, not a copy.
     */
    public static Map<String, InfernoSwordFlameProfile> all() {
        return PROFILES;
    }

    /* Accepts the real paired item, a tagged offhand companion, or, for
       non-player entities only, a synthesized companion copy. Players are
       never given a cloned companion. */
    public static ItemStack attachmentStack(LivingEntity entity, InfernoSwordFlameProfile profile,
                                            InfernoSwordFlameProfile.Component component) {
        // field_190927_a stands for "no stack" everywhere in this class, so callers never receive
        // null from here.
        if (entity == null || profile == null || component == null) {
            return ItemStack.field_190927_a;
        }
        ItemStack mainhand = entity.func_184614_ca();
        // A main-hand component resolves only to the entity's own mainhand, and only while it
        // holds this profile's weapon; any other item there gives no attachment.
        if (component.getAttachment() == InfernoSwordFlameProfile.Attachment.MAIN_HAND) {
            return isWeaponStack(mainhand, profile.getWeaponPath()) ? mainhand : ItemStack.field_190927_a;
        }

        ItemStack offhand = entity.func_184592_cb();
        // Among the registered profiles, only kiba_blades and kabutowari have OFF_HAND components;
        // an off-hand request for any other profile falls through to field_190927_a.
        if ("kiba_blades".equals(profile.getWeaponPath())) {
            return resolveCompanionStack(entity, mainhand, offhand, "kiba_blades", KIBA_OFFHAND_TAG);
        }
        if ("kabutowari".equals(profile.getWeaponPath())) {
            return resolveCompanionStack(entity, mainhand, offhand, "kabutowari", KABUTOWARI_OFFHAND_TAG);
        }
        return ItemStack.field_190927_a;
    }

    /**
     * Order matters: a tagged offhand is accepted for any entity, players included, before the
     * player check, and only after that does the non-player fallback apply. Cases for kiba_blades:
     * a player with kiba_blades in both hands but an untagged offhand gets field_190927_a. A
     * non-player with the same setup gets a tagged copy of the offhand. A non-player with an empty
     * offhand gets a tagged copy of the mainhand. A non-player holding any other item in offhand
     * gets field_190927_a.
     */
    private static ItemStack resolveCompanionStack(LivingEntity entity, ItemStack mainhand, ItemStack offhand,
                                                   String weaponPath, String tagKey) {
        if (isTaggedCompanion(offhand, weaponPath, tagKey)) {
            return offhand;
        }
        // The fallback also needs the same weapon in mainhand, so an untagged weapon held only in
        // offhand is never turned into a companion.
        if (entity instanceof PlayerEntity || !isWeaponStack(mainhand, weaponPath)) {
            return ItemStack.field_190927_a;
        }
        if (!offhand.func_190926_b() && !isWeaponStack(offhand, weaponPath)) {
            return ItemStack.field_190927_a;
        }

        /* Non-player fallback: build a single tagged companion copy from the
           offhand weapon, or from the mainhand one when the offhand is empty. */
        ItemStack source = offhand.func_190926_b() ? mainhand : offhand;
        // Working on a copy leaves the entity's real stacks unchanged; this path builds a new copy
        // on every call, and nothing keeps it between calls.
        ItemStack companion = source.func_77946_l();
        // Forcing the count to 1 means a stacked source still gives a single-count companion, and
        // setting tagKey makes the result pass isTaggedCompanion.
        companion.func_190920_e(1);
        companion.func_196082_o().func_74757_a(tagKey, true);
        return companion;
    }

    /**
     * True only when the stack is the given weapon and has a tag whose boolean under tagKey is
     * set; func_77942_o is checked first, and && stops before func_77978_p is read when it is
     * false.
     */
    private static boolean isTaggedCompanion(ItemStack stack, String weaponPath, String tagKey) {
        return isWeaponStack(stack, weaponPath) && stack.func_77942_o() && stack.func_77978_p().func_74767_n(tagKey);
    }

    /**
     * Same namespace and path test as get(ItemStack), but against one expected path; weaponPath
     * must be non-null because equals is called on it.
     */
    private static boolean isWeaponStack(ItemStack stack, String weaponPath) {
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null) {
            return false;
        }
        ResourceLocation itemId = stack.func_77973_b().getRegistryName();
        return "iceeramen".equals(itemId.func_110624_b()) && weaponPath.equals(itemId.func_110623_a());
    }

    /**
     * Samehada is one swept hull over eight sections, where the second float climbs from 0.057 to
     * 1.897 while the first and third stay fixed, and the last two floats rise to 0.289 and 0.227
     * mid-way and fall again at both ends.
     */
    private static InfernoSwordFlameProfile samehada() {
        InfernoFlameHull blade = InfernoFlameHullBuilder.swept("organic_blade", 0.018F, 8,
                InfernoFlameHullBuilder.section(0.5F, 0.0570F, 0.4670F, 0.0900F, 0.0700F),
                InfernoFlameHullBuilder.section(0.5F, 0.2200F, 0.4670F, 0.2150F, 0.1650F),
                InfernoFlameHullBuilder.section(0.5F, 0.5200F, 0.4670F, 0.2890F, 0.2270F),
                InfernoFlameHullBuilder.section(0.5F, 0.9000F, 0.4670F, 0.2810F, 0.2190F),
                InfernoFlameHullBuilder.section(0.5F, 1.2800F, 0.4670F, 0.2650F, 0.2020F),
                InfernoFlameHullBuilder.section(0.5F, 1.6100F, 0.4670F, 0.2250F, 0.1720F),
                InfernoFlameHullBuilder.section(0.5F, 1.8200F, 0.4670F, 0.1550F, 0.1150F),
                InfernoFlameHullBuilder.section(0.5F, 1.8970F, 0.4670F, 0.0750F, 0.0600F));
        return profile("samehada", component("blade", InfernoSwordFlameProfile.Attachment.MAIN_HAND, blade));
    }

    /**
     * Kubikiribocho is one component of four outlines that share the same plane and depth range.
     * The lower piece tops out at y 1.3, and the rails and bridge start at y 1.28 or 1.61. This
     * leaves x 0.4 to 0.6 between y 1.3 and 1.61 uncovered, which is the opening the hull ids
     * refer to.
     */
    private static InfernoSwordFlameProfile kubikiribocho() {
        InfernoFlameHull lower = InfernoFlameHullBuilder.extruded("lower_blade", InfernoFlameHullBuilder.Plane.XY,
                0.4640F, 0.5350F, 0.0180F,
                InfernoFlameHullBuilder.point(0.4200F, -0.2190F), InfernoFlameHullBuilder.point(0.6200F, -0.1000F),
                InfernoFlameHullBuilder.point(0.7170F, 0.1800F), InfernoFlameHullBuilder.point(0.7170F, 1.3000F),
                InfernoFlameHullBuilder.point(0.6000F, 1.3000F), InfernoFlameHullBuilder.point(0.4000F, 1.3000F),
                InfernoFlameHullBuilder.point(0.2380F, 1.3000F), InfernoFlameHullBuilder.point(0.2380F, 0.1200F));
        InfernoFlameHull leftRail = InfernoFlameHullBuilder.extruded("opening_left", InfernoFlameHullBuilder.Plane.XY,
                0.4640F, 0.5350F, 0.0180F,
                InfernoFlameHullBuilder.point(0.2380F, 1.2800F), InfernoFlameHullBuilder.point(0.4000F, 1.2800F),
                InfernoFlameHullBuilder.point(0.4000F, 1.6100F), InfernoFlameHullBuilder.point(0.2380F, 1.8600F));
        InfernoFlameHull rightRail = InfernoFlameHullBuilder.extruded("opening_right", InfernoFlameHullBuilder.Plane.XY,
                0.4640F, 0.5350F, 0.0180F,
                InfernoFlameHullBuilder.point(0.6000F, 1.2800F), InfernoFlameHullBuilder.point(0.7170F, 1.2800F),
                InfernoFlameHullBuilder.point(0.7170F, 1.9000F), InfernoFlameHullBuilder.point(0.6000F, 1.6100F));
        InfernoFlameHull topBridge = InfernoFlameHullBuilder.extruded("opening_bridge", InfernoFlameHullBuilder.Plane.XY,
                0.4640F, 0.5350F, 0.0180F,
                InfernoFlameHullBuilder.point(0.4000F, 1.6100F), InfernoFlameHullBuilder.point(0.6000F, 1.6100F),
                InfernoFlameHullBuilder.point(0.6400F, 1.9420F), InfernoFlameHullBuilder.point(0.2380F, 1.8600F));
        return profile("kubikiribocho", component("blade", InfernoSwordFlameProfile.Attachment.MAIN_HAND,
                lower, leftRail, rightRail, topBridge));
    }

    /**
     * Builds the same four outlines twice, with minZ/maxZ 0.345–0.405 and 0.495–0.555, into one
     * component; the "front" and "back" prefixes keep the eight hull ids distinct, which Component
     * requires within a component.
     */
    private static InfernoSwordFlameProfile hiramekarei() {
        List<InfernoFlameHull> hulls = new ArrayList<>();
        hulls.addAll(hiramekareiPlate("front", 0.3450F, 0.4050F));
        hulls.addAll(hiramekareiPlate("back", 0.4950F, 0.5550F));
        return profile("hiramekarei", component("blades", InfernoSwordFlameProfile.Attachment.MAIN_HAND,
                hulls.toArray(new InfernoFlameHull[hulls.size()])));
    }

    /**
     * The four outlines share corner points such as (0.72, 0.84) and (0.9, 0.58), so they meet
     * edge to edge as a ring with roughly x 0.3–0.7, y 0.84–1.37 left open in the middle.
     */
    private static List<InfernoFlameHull> hiramekareiPlate(String prefix, float minZ, float maxZ) {
        return Arrays.asList(
                InfernoFlameHullBuilder.extruded(prefix + "_lower", InfernoFlameHullBuilder.Plane.XY, minZ, maxZ, 0.018F,
                        InfernoFlameHullBuilder.point(0.4000F, 0.4390F), InfernoFlameHullBuilder.point(0.7200F, 0.4390F),
                        InfernoFlameHullBuilder.point(0.9000F, 0.5800F), InfernoFlameHullBuilder.point(0.7200F, 0.8400F),
                        InfernoFlameHullBuilder.point(0.2800F, 0.8400F), InfernoFlameHullBuilder.point(0.1000F, 0.5800F)),
                InfernoFlameHullBuilder.extruded(prefix + "_right", InfernoFlameHullBuilder.Plane.XY, minZ, maxZ, 0.018F,
                        InfernoFlameHullBuilder.point(0.7200F, 0.8400F), InfernoFlameHullBuilder.point(0.9000F, 0.5800F),
                        InfernoFlameHullBuilder.point(0.9810F, 1.1000F), InfernoFlameHullBuilder.point(0.9100F, 1.5500F),
                        InfernoFlameHullBuilder.point(0.7000F, 1.3700F), InfernoFlameHullBuilder.point(0.7600F, 1.1000F)),
                InfernoFlameHullBuilder.extruded(prefix + "_upper", InfernoFlameHullBuilder.Plane.XY, minZ, maxZ, 0.018F,
                        InfernoFlameHullBuilder.point(0.3000F, 1.3700F), InfernoFlameHullBuilder.point(0.7000F, 1.3700F),
                        InfernoFlameHullBuilder.point(0.9100F, 1.5500F), InfernoFlameHullBuilder.point(0.7000F, 1.7340F),
                        InfernoFlameHullBuilder.point(0.3000F, 1.7340F), InfernoFlameHullBuilder.point(0.0900F, 1.5500F)),
                InfernoFlameHullBuilder.extruded(prefix + "_left", InfernoFlameHullBuilder.Plane.XY, minZ, maxZ, 0.018F,
                        InfernoFlameHullBuilder.point(0.2400F, 0.8400F), InfernoFlameHullBuilder.point(0.2400F, 1.1000F),
                        InfernoFlameHullBuilder.point(0.3000F, 1.3700F), InfernoFlameHullBuilder.point(0.0900F, 1.5500F),
                        InfernoFlameHullBuilder.point(0.0190F, 1.1000F), InfernoFlameHullBuilder.point(0.1000F, 0.5800F)));
    }

    /**
     * Calling kibaBladeHulls twice gives each component its own hull list. Hull ids repeat between
     * the two components, which is allowed because Component checks uniqueness only within itself,
     * while the component ids must still differ.
     */
    private static InfernoSwordFlameProfile kiba() {
        List<InfernoFlameHull> right = kibaBladeHulls();
        List<InfernoFlameHull> left = kibaBladeHulls();
        return new InfernoSwordFlameProfile("kiba_blades", Arrays.asList(
                component("right_blade", InfernoSwordFlameProfile.Attachment.MAIN_HAND,
                        right.toArray(new InfernoFlameHull[right.size()])),
                component("left_blade", InfernoSwordFlameProfile.Attachment.OFF_HAND,
                        left.toArray(new InfernoFlameHull[left.size()]))));
    }

    private static List<InfernoFlameHull> kibaBladeHulls() {
        return Arrays.asList(
                InfernoFlameHullBuilder.swept("core", 0.0120F, 4,
                        InfernoFlameHullBuilder.section(0.5690F, -0.0150F, 0.5160F, 0.0280F, 0.0280F),
                        InfernoFlameHullBuilder.section(0.5690F, 0.3000F, 0.5160F, 0.0600F, 0.0600F),
                        InfernoFlameHullBuilder.section(0.5690F, 1.2500F, 0.5160F, 0.0750F, 0.0750F),
                        InfernoFlameHullBuilder.section(0.5690F, 1.7800F, 0.5160F, 0.0500F, 0.0500F),
                        InfernoFlameHullBuilder.section(0.5690F, 1.9960F, 0.5160F, 0.0180F, 0.0180F)),
                InfernoFlameHullBuilder.swept("lower_back_prong", 0.0120F, 4,
                        InfernoFlameHullBuilder.section(0.5500F, 0.5700F, 0.4550F, 0.0320F, 0.0250F),
                        InfernoFlameHullBuilder.section(0.5350F, 0.3600F, 0.2450F, 0.0270F, 0.0220F),
                        InfernoFlameHullBuilder.section(0.5300F, 0.1760F, 0.0450F, 0.0200F, 0.0160F)),
                InfernoFlameHullBuilder.swept("lower_front_prong", 0.0120F, 4,
                        InfernoFlameHullBuilder.section(0.5500F, 0.5700F, 0.5750F, 0.0320F, 0.0250F),
                        InfernoFlameHullBuilder.section(0.5350F, 0.3600F, 0.7750F, 0.0270F, 0.0220F),
                        InfernoFlameHullBuilder.section(0.5300F, 0.1760F, 0.9410F, 0.0200F, 0.0160F)),
                InfernoFlameHullBuilder.swept("upper_back_prong", 0.0120F, 4,
                        InfernoFlameHullBuilder.section(0.5500F, 1.3870F, 0.4550F, 0.0320F, 0.0250F),
                        InfernoFlameHullBuilder.section(0.5250F, 1.1700F, 0.2700F, 0.0270F, 0.0220F),
                        InfernoFlameHullBuilder.section(0.5200F, 0.9700F, 0.0850F, 0.0200F, 0.0160F)),
                InfernoFlameHullBuilder.swept("upper_front_prong", 0.0120F, 4,
                        InfernoFlameHullBuilder.section(0.5500F, 1.3870F, 0.5750F, 0.0320F, 0.0250F),
                        InfernoFlameHullBuilder.section(0.5250F, 1.1700F, 0.7550F, 0.0270F, 0.0220F),
                        InfernoFlameHullBuilder.section(0.5200F, 0.9700F, 0.9280F, 0.0200F, 0.0160F)));
    }

    private static InfernoSwordFlameProfile nuibari() {
        InfernoFlameHull needle = InfernoFlameHullBuilder.swept("needle", 0.0120F, 8,
                InfernoFlameHullBuilder.section(0.5000F, -0.5460F, 0.5000F, 0.0250F, 0.0250F),
                InfernoFlameHullBuilder.section(0.5000F, -0.4200F, 0.5000F, 0.0650F, 0.0650F),
                InfernoFlameHullBuilder.section(0.5000F, 0.5000F, 0.5000F, 0.0790F, 0.0790F),
                InfernoFlameHullBuilder.section(0.5000F, 1.6500F, 0.5000F, 0.0600F, 0.0600F),
                InfernoFlameHullBuilder.section(0.5000F, 1.9650F, 0.5000F, 0.0160F, 0.0160F));
        return profile("nuibari", component("needle", InfernoSwordFlameProfile.Attachment.MAIN_HAND, needle));
    }

    /**
     * The plate and the scroll hull sit in one MAIN_HAND component, so attachmentStack always
     * resolves them together; the scroll's third coordinate runs from -0.301 to 1.093, well past
     * the plate's 0.405–0.625 range.
     */
    private static InfernoSwordFlameProfile shibuki() {
        InfernoFlameHull blade = InfernoFlameHullBuilder.extruded("blade_plate", InfernoFlameHullBuilder.Plane.XY,
                0.4050F, 0.6250F, 0.0180F,
                InfernoFlameHullBuilder.point(0.3400F, 0.2080F), InfernoFlameHullBuilder.point(0.6600F, 0.2080F),
                InfernoFlameHullBuilder.point(0.7800F, 0.3500F), InfernoFlameHullBuilder.point(0.8680F, 1.1500F),
                InfernoFlameHullBuilder.point(0.6500F, 1.2850F), InfernoFlameHullBuilder.point(0.3500F, 1.2850F),
                InfernoFlameHullBuilder.point(0.1340F, 1.1500F), InfernoFlameHullBuilder.point(0.2200F, 0.3500F));
        InfernoFlameHull scroll = InfernoFlameHullBuilder.swept("explosive_scroll", 0.0180F, 8,
                InfernoFlameHullBuilder.section(0.5000F, 1.4200F, -0.3010F, 0.3600F, 0.2050F),
                InfernoFlameHullBuilder.section(0.5000F, 1.4200F, 0.1500F, 0.3600F, 0.2240F),
                InfernoFlameHullBuilder.section(0.5000F, 1.4200F, 0.6500F, 0.3600F, 0.2240F),
                InfernoFlameHullBuilder.section(0.5000F, 1.4200F, 1.0930F, 0.3600F, 0.2050F));
        return profile("shibuki", component("blade", InfernoSwordFlameProfile.Attachment.MAIN_HAND, blade, scroll));
    }

    /**
     * Kabutowari splits into a MAIN_HAND hammer and an OFF_HAND blade, so the blade attaches only
     * through a tagged offhand companion or the non-player fallback in resolveCompanionStack.
     */
    private static InfernoSwordFlameProfile kabutowari() {
        InfernoFlameHull hammer = InfernoFlameHullBuilder.beveledBox("hammer_head",
                -0.0030F, 0.3920F, -0.1110F, 0.7590F, 1.1540F, 0.8670F, 0.1050F, 0.0200F);
        InfernoFlameHull blade = InfernoFlameHullBuilder.extruded("curved_blade", InfernoFlameHullBuilder.Plane.YZ,
                0.2690F, 0.4810F, 0.0150F,
                InfernoFlameHullBuilder.point(-0.0330F, 0.5400F), InfernoFlameHullBuilder.point(0.1000F, 0.2690F),
                InfernoFlameHullBuilder.point(0.7500F, 0.3000F), InfernoFlameHullBuilder.point(1.3000F, 0.4200F),
                InfernoFlameHullBuilder.point(1.5590F, 0.5800F), InfernoFlameHullBuilder.point(1.4200F, 0.9000F),
                InfernoFlameHullBuilder.point(0.8000F, 1.2310F), InfernoFlameHullBuilder.point(0.2000F, 1.0800F));
        return new InfernoSwordFlameProfile("kabutowari", Arrays.asList(
                component("hammer", InfernoSwordFlameProfile.Attachment.MAIN_HAND, hammer),
                component("blade", InfernoSwordFlameProfile.Attachment.OFF_HAND, blade)));
    }

    /**
     * Unlike the XY outlines above, this blade is extruded in the YZ plane with a depth range of
     * only 0.511–0.52.
     */
    private static InfernoSwordFlameProfile itachiKatana() {
        InfernoFlameHull blade = InfernoFlameHullBuilder.extruded("katana_blade", InfernoFlameHullBuilder.Plane.YZ,
                0.5110F, 0.5200F, 0.0120F,
                InfernoFlameHullBuilder.point(0.5680F, 0.4900F), InfernoFlameHullBuilder.point(0.6100F, 0.4900F),
                InfernoFlameHullBuilder.point(1.4430F, 0.5050F), InfernoFlameHullBuilder.point(1.4000F, 0.5530F),
                InfernoFlameHullBuilder.point(0.6100F, 0.5590F));
        return profile("itachi_katana", component("blade", InfernoSwordFlameProfile.Attachment.MAIN_HAND, blade));
    }

    /**
     * Shorthand for the common case of a profile with one component.
     */
    private static InfernoSwordFlameProfile profile(String path, InfernoSwordFlameProfile.Component component) {
        return new InfernoSwordFlameProfile(path, Collections.singletonList(component));
    }

    /**
     * Varargs accept either separate hulls or an array built from a list; Arrays.asList wraps that
     * array, and Component then copies it into its own list.
     */
    private static InfernoSwordFlameProfile.Component component(String id, InfernoSwordFlameProfile.Attachment attachment,
                                                                 InfernoFlameHull... hulls) {
        return new InfernoSwordFlameProfile.Component(id, attachment, Arrays.asList(hulls));
    }

    /**
     * Map.put returns the earlier value, so a non-null result means the path was already
     * registered; by then the newer profile has replaced it, but the exception stops
     * initialization before the map is ever published.
     */
    private static void register(Map<String, InfernoSwordFlameProfile> profiles,
                                 InfernoSwordFlameProfile profile) {
        if (profiles.put(profile.getWeaponPath(), profile) != null) {
            throw new IllegalStateException("Duplicate Inferno sword flame profile: " + profile.getWeaponPath());
        }
    }

}
