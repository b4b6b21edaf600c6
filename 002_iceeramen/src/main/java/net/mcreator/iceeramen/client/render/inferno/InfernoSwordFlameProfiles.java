/*
 * Builds a fixed, read-only table of flame geometry keyed by weapon path, and finds the right
 * entry for a held item stack or a path string. The static initializer fills the table once from
 * the private factory methods. Each profile holds named components, each tied to a hand and built
 * from hulls made by InfernoFlameHullBuilder (swept sections, extruded outlines or a beveled box).
 * attachmentStack decides which stack a component follows. Main-hand components need the profile's
 * own weapon in the main hand. Off-hand components resolve only for the two dual-weapon profiles,
 * through resolveCompanionStack.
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
     * Key of a boolean flag that resolveCompanionStack writes onto the companion stack it builds
     * for kiba_blades, and that isTaggedCompanion reads back to recognise that stack.
     */
    private static final String KIBA_OFFHAND_TAG = "IceeKibaOffhandMirror";
    private static final String KABUTOWARI_OFFHAND_TAG = "IceeKabutowariOffhandAxe";
    /**
     * Keys are weapon paths. The wrapped LinkedHashMap keeps registration order, so all() iterates
     * in the order of the register calls below.
     */
    private static final Map<String, InfernoSwordFlameProfile> PROFILES;
    static {
        // A duplicate path makes register throw inside this initializer, so the class fails to
        // initialise rather than silently keeping one of the two profiles.
        Map<String, InfernoSwordFlameProfile> profiles = new LinkedHashMap<String, InfernoSwordFlameProfile>();
        register(profiles, samehada());
        register(profiles, kubikiribocho());
        register(profiles, hiramekarei());
        register(profiles, kiba());
        register(profiles, nuibari());
        register(profiles, shibuki());
        register(profiles, kabutowari());
        register(profiles, itachiKatana());
        PROFILES = Collections.unmodifiableMap(profiles);
    }
    private InfernoSwordFlameProfiles() {
    }
    /**
     * Returns null for a null stack, a stack for which func_190926_b is true, an item with no
     * registry name, or an id outside the "iceeramen" namespace. Otherwise the path is the key, so
     * "iceeramen:nuibari" gives the nuibari profile and an unregistered path gives null. The one
     * alias is "hiramekarei_chakra_infused", which shares the "hiramekarei" profile.
     */
    public static InfernoSwordFlameProfile get(ItemStack stack) {
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null)
            return null;
        ResourceLocation id = stack.func_77973_b().getRegistryName();
        if (!"iceeramen".equals(id.func_110624_b()))
            return null;
        return "hiramekarei_chakra_infused".equals(id.func_110623_a()) ? PROFILES.get("hiramekarei")
                : PROFILES.get(id.func_110623_a());
    }
    /**
     * Plain lookup with no alias, so "hiramekarei_chakra_infused" returns null here even though
     * get(ItemStack) maps it.
     */
    public static InfernoSwordFlameProfile get(String weaponPath) {
        return weaponPath == null ? null : PROFILES.get(weaponPath);
    }
    /**
     * Hands out the shared unmodifiable map, so callers cannot add or replace profiles.
     */
    public static Map<String, InfernoSwordFlameProfile> all() {
        return PROFILES;
    }
    /**
     * Any null argument gives field_190927_a. Off-hand components resolve only for "kiba_blades"
     * and "kabutowari". An OFF_HAND component in any other profile always gets field_190927_a.
     */
    public static ItemStack attachmentStack(LivingEntity entity, InfernoSwordFlameProfile profile,
            InfernoSwordFlameProfile.Component component) {
        if (entity == null || profile == null || component == null)
            return ItemStack.field_190927_a;
        ItemStack mainhand = entity.func_184614_ca();
        // A main-hand component draws only when the main hand holds this profile's weapon (the
        // chakra-infused item counts for hiramekarei). Otherwise its flame has no stack to follow.
        if (component.getAttachment() == InfernoSwordFlameProfile.Attachment.MAIN_HAND)
            return isWeaponStack(mainhand, profile.getWeaponPath()) ? mainhand : ItemStack.field_190927_a;
        ItemStack offhand = entity.func_184592_cb();
        // These literals must match the paths passed to the InfernoSwordFlameProfile constructors
        // in kiba() and kabutowari(), or the off-hand blade never resolves.
        if ("kiba_blades".equals(profile.getWeaponPath()))
            return resolveCompanionStack(entity, mainhand, offhand, "kiba_blades", KIBA_OFFHAND_TAG);
        if ("kabutowari".equals(profile.getWeaponPath()))
            return resolveCompanionStack(entity, mainhand, offhand, "kabutowari", KABUTOWARI_OFFHAND_TAG);
        return ItemStack.field_190927_a;
    }
    // Non-player holders get a tagged single-item copy to stand in for the off-hand weapon.
    private static ItemStack resolveCompanionStack(LivingEntity entity, ItemStack mainhand, ItemStack offhand,
            String weaponPath, String tagKey) {
        // Checked before the player test, so a stack that already carries the flag resolves for
        // players too.
        if (isTaggedCompanion(offhand, weaponPath, tagKey))
            return offhand;
        // Apart from that case, a player gets nothing for the off hand. A non-player gets nothing
        // unless its main hand holds the weapon.
        if (entity instanceof PlayerEntity || !isWeaponStack(mainhand, weaponPath))
            return ItemStack.field_190927_a;
        // A non-player holding some other item in the off hand gets no companion.
        if (!offhand.func_190926_b() && !isWeaponStack(offhand, weaponPath))
            return ItemStack.field_190927_a;
        // Worked case: a non-player with kabutowari in the main hand and an empty off hand. The
        // tagged check fails on the empty off hand, the guards pass, and source becomes the
        // main-hand stack. The result has count 1 and IceeKabutowariOffhandAxe set to true.
        ItemStack source = offhand.func_190926_b() ? mainhand : offhand;
        ItemStack companion = source.func_77946_l();
        companion.func_190920_e(1);
        // The flag goes on the stack returned by func_77946_l, which is the one handed back, so
        // the source stack itself is left as it was.
        companion.func_196082_o().func_74757_a(tagKey, true);
        return companion;
    }
    private static boolean isTaggedCompanion(ItemStack stack, String weaponPath, String tagKey) {
        // Needs the weapon match, func_77942_o to be true and the flag under tagKey to read true.
        // A stack of the right weapon without the flag fails.
        return isWeaponStack(stack, weaponPath) && stack.func_77942_o() && stack.func_77978_p().func_74767_n(tagKey);
    }
    /**
     * Same guards as get(ItemStack), but it answers a yes/no match. weaponPath must not be null.
     * Every caller passes a literal or profile.getWeaponPath().
     */
    private static boolean isWeaponStack(ItemStack stack, String weaponPath) {
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null)
            return false;
        ResourceLocation id = stack.func_77973_b().getRegistryName();
        // Exact path match, or the hiramekarei alias. Because of this, a chakra-infused stack
        // counts as the hiramekarei weapon in attachmentStack.
        return "iceeramen".equals(id.func_110624_b()) && (weaponPath.equals(id.func_110623_a())
                || "hiramekarei".equals(weaponPath) && "hiramekarei_chakra_infused".equals(id.func_110623_a()));
    }
    /**
     * Eight sections sweep along y at fixed x 0.500 and z 0.467, rising from 0.057 to 1.897. The
     * last two values grow to a peak of 0.289/0.227 at y 0.520, then taper to 0.075/0.060 at the
     * tip.
     */
    private static InfernoSwordFlameProfile samehada() {
        InfernoFlameHull blade = InfernoFlameHullBuilder.swept("organic_blade", 0.018F, 8,
                InfernoFlameHullBuilder.section(0.500F, 0.057F, 0.467F, 0.090F, 0.070F),
                InfernoFlameHullBuilder.section(0.500F, 0.220F, 0.467F, 0.215F, 0.165F),
                InfernoFlameHullBuilder.section(0.500F, 0.520F, 0.467F, 0.289F, 0.227F),
                InfernoFlameHullBuilder.section(0.500F, 0.900F, 0.467F, 0.281F, 0.219F),
                InfernoFlameHullBuilder.section(0.500F, 1.280F, 0.467F, 0.265F, 0.202F),
                InfernoFlameHullBuilder.section(0.500F, 1.610F, 0.467F, 0.225F, 0.172F),
                InfernoFlameHullBuilder.section(0.500F, 1.820F, 0.467F, 0.155F, 0.115F),
                InfernoFlameHullBuilder.section(0.500F, 1.897F, 0.467F, 0.075F, 0.060F));
        return profile("samehada", component("blade", InfernoSwordFlameProfile.Attachment.MAIN_HAND, blade));
    }
    private static InfernoSwordFlameProfile kubikiribocho() {
        // All four outlines share the 0.464 to 0.535 bounds and 0.018. The lower outline tops out
        // at y 1.300 and both rails start at 1.280, so the pieces overlap by 0.020.
        InfernoFlameHull lower = InfernoFlameHullBuilder.extruded("lower_blade",
                InfernoFlameHullBuilder.Plane.XY, 0.464F, 0.535F, 0.018F,
                InfernoFlameHullBuilder.point(0.420F, -0.219F), InfernoFlameHullBuilder.point(0.620F, -0.100F),
                InfernoFlameHullBuilder.point(0.717F, 0.180F), InfernoFlameHullBuilder.point(0.717F, 1.300F),
                InfernoFlameHullBuilder.point(0.600F, 1.300F), InfernoFlameHullBuilder.point(0.400F, 1.300F),
                InfernoFlameHullBuilder.point(0.238F, 1.300F), InfernoFlameHullBuilder.point(0.238F, 0.120F));
        InfernoFlameHull leftRail = InfernoFlameHullBuilder.extruded("opening_left",
                InfernoFlameHullBuilder.Plane.XY, 0.464F, 0.535F, 0.018F,
                InfernoFlameHullBuilder.point(0.238F, 1.280F), InfernoFlameHullBuilder.point(0.400F, 1.280F),
                InfernoFlameHullBuilder.point(0.400F, 1.610F), InfernoFlameHullBuilder.point(0.238F, 1.860F));
        InfernoFlameHull rightRail = InfernoFlameHullBuilder.extruded("opening_right",
                InfernoFlameHullBuilder.Plane.XY, 0.464F, 0.535F, 0.018F,
                InfernoFlameHullBuilder.point(0.600F, 1.280F), InfernoFlameHullBuilder.point(0.717F, 1.280F),
                InfernoFlameHullBuilder.point(0.717F, 1.900F), InfernoFlameHullBuilder.point(0.600F, 1.610F));
        // The bridge reuses the rails' corner points (0.400, 1.610), (0.600, 1.610) and (0.238,
        // 1.860), closing the outline above the opening.
        InfernoFlameHull topBridge = InfernoFlameHullBuilder.extruded("opening_bridge",
                InfernoFlameHullBuilder.Plane.XY, 0.464F, 0.535F, 0.018F,
                InfernoFlameHullBuilder.point(0.400F, 1.610F), InfernoFlameHullBuilder.point(0.600F, 1.610F),
                InfernoFlameHullBuilder.point(0.640F, 1.942F), InfernoFlameHullBuilder.point(0.238F, 1.860F));
        return profile("kubikiribocho",
                component("blade", InfernoSwordFlameProfile.Attachment.MAIN_HAND, lower, leftRail, rightRail, topBridge));
    }
    /**
     * Two copies of the same outline at different depths: front 0.345 to 0.405 and back 0.495 to
     * 0.555. Each is 0.060 thick with a 0.090 gap between them. All eight hulls go in one
     * main-hand component.
     */
    private static InfernoSwordFlameProfile hiramekarei() {
        List<InfernoFlameHull> hulls = new ArrayList<InfernoFlameHull>();
        hulls.addAll(hiramekareiPlate("front", 0.345F, 0.405F));
        hulls.addAll(hiramekareiPlate("back", 0.495F, 0.555F));
        return profile("hiramekarei", component("blades", InfernoSwordFlameProfile.Attachment.MAIN_HAND,
                hulls.toArray(new InfernoFlameHull[hulls.size()])));
    }
    private static List<InfernoFlameHull> hiramekareiPlate(String prefix, float minZ, float maxZ) {
        // Four outlines share vertices to form a closed ring. Lower and right share (0.720, 0.840)
        // and (0.900, 0.580), and upper and left share (0.300, 1.370) and (0.090, 1.550).
        return Arrays.asList(
                InfernoFlameHullBuilder.extruded(prefix + "_lower", InfernoFlameHullBuilder.Plane.XY, minZ, maxZ, 0.018F,
                        InfernoFlameHullBuilder.point(0.400F, 0.439F), InfernoFlameHullBuilder.point(0.720F, 0.439F),
                        InfernoFlameHullBuilder.point(0.900F, 0.580F), InfernoFlameHullBuilder.point(0.720F, 0.840F),
                        InfernoFlameHullBuilder.point(0.280F, 0.840F), InfernoFlameHullBuilder.point(0.100F, 0.580F)),
                InfernoFlameHullBuilder.extruded(prefix + "_right", InfernoFlameHullBuilder.Plane.XY, minZ, maxZ,
                        0.018F, InfernoFlameHullBuilder.point(0.720F, 0.840F), InfernoFlameHullBuilder.point(0.900F, 0.580F),
                        InfernoFlameHullBuilder.point(0.981F, 1.100F), InfernoFlameHullBuilder.point(0.910F, 1.550F),
                        InfernoFlameHullBuilder.point(0.700F, 1.370F), InfernoFlameHullBuilder.point(0.760F, 1.100F)),
                InfernoFlameHullBuilder.extruded(prefix + "_upper", InfernoFlameHullBuilder.Plane.XY, minZ, maxZ, 0.018F,
                        InfernoFlameHullBuilder.point(0.300F, 1.370F), InfernoFlameHullBuilder.point(0.700F, 1.370F),
                        InfernoFlameHullBuilder.point(0.910F, 1.550F), InfernoFlameHullBuilder.point(0.700F, 1.734F),
                        InfernoFlameHullBuilder.point(0.300F, 1.734F), InfernoFlameHullBuilder.point(0.090F, 1.550F)),
                InfernoFlameHullBuilder.extruded(prefix + "_left", InfernoFlameHullBuilder.Plane.XY, minZ, maxZ,
                        0.018F, InfernoFlameHullBuilder.point(0.240F, 0.840F), InfernoFlameHullBuilder.point(0.240F, 1.100F),
                        InfernoFlameHullBuilder.point(0.300F, 1.370F), InfernoFlameHullBuilder.point(0.090F, 1.550F),
                        InfernoFlameHullBuilder.point(0.019F, 1.100F), InfernoFlameHullBuilder.point(0.100F, 0.580F)));
    }
    /**
     * kibaBladeHulls runs once per hand, so each component gets its own list with identical
     * coordinates. The left blade is OFF_HAND and depends on resolveCompanionStack to find a
     * stack.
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
    /**
     * A core sweeps up at z 0.516, and four prongs slant down from it, two at y 0.570 and two at y
     * 1.387. Each back/front pair starts at z 0.455 and 0.575, either side of the core, and fans
     * outward to near 0.045 and 0.941 (lower) or 0.085 and 0.928 (upper).
     */
    private static List<InfernoFlameHull> kibaBladeHulls() {
        return Arrays.asList(
                InfernoFlameHullBuilder.swept("core", 0.012F, 4,
                        InfernoFlameHullBuilder.section(0.569F, -0.015F, 0.516F, 0.028F, 0.028F),
                        InfernoFlameHullBuilder.section(0.569F, 0.300F, 0.516F, 0.060F, 0.060F),
                        InfernoFlameHullBuilder.section(0.569F, 1.250F, 0.516F, 0.075F, 0.075F),
                        InfernoFlameHullBuilder.section(0.569F, 1.780F, 0.516F, 0.050F, 0.050F),
                        InfernoFlameHullBuilder.section(0.569F, 1.996F, 0.516F, 0.018F, 0.018F)),
                InfernoFlameHullBuilder.swept("lower_back_prong", 0.012F, 4,
                        InfernoFlameHullBuilder.section(0.550F, 0.570F, 0.455F, 0.032F, 0.025F),
                        InfernoFlameHullBuilder.section(0.535F, 0.360F, 0.245F, 0.027F, 0.022F),
                        InfernoFlameHullBuilder.section(0.530F, 0.176F, 0.045F, 0.020F, 0.016F)),
                InfernoFlameHullBuilder.swept("lower_front_prong", 0.012F, 4,
                        InfernoFlameHullBuilder.section(0.550F, 0.570F, 0.575F, 0.032F, 0.025F),
                        InfernoFlameHullBuilder.section(0.535F, 0.360F, 0.775F, 0.027F, 0.022F),
                        InfernoFlameHullBuilder.section(0.530F, 0.176F, 0.941F, 0.020F, 0.016F)),
                InfernoFlameHullBuilder.swept("upper_back_prong", 0.012F, 4,
                        InfernoFlameHullBuilder.section(0.550F, 1.387F, 0.455F, 0.032F, 0.025F),
                        InfernoFlameHullBuilder.section(0.525F, 1.170F, 0.270F, 0.027F, 0.022F),
                        InfernoFlameHullBuilder.section(0.520F, 0.970F, 0.085F, 0.020F, 0.016F)),
                InfernoFlameHullBuilder.swept("upper_front_prong", 0.012F, 4,
                        InfernoFlameHullBuilder.section(0.550F, 1.387F, 0.575F, 0.032F, 0.025F),
                        InfernoFlameHullBuilder.section(0.525F, 1.170F, 0.755F, 0.027F, 0.022F),
                        InfernoFlameHullBuilder.section(0.520F, 0.970F, 0.928F, 0.020F, 0.016F)));
    }
    private static InfernoSwordFlameProfile nuibari() {
        // Starts below the origin at y -0.546. The last two values are equal in every section,
        // peaking at 0.079 at y 0.500 and ending at 0.016 at y 1.965.
        InfernoFlameHull needle = InfernoFlameHullBuilder.swept("needle", 0.012F, 8,
                InfernoFlameHullBuilder.section(0.500F, -0.546F, 0.500F, 0.025F, 0.025F),
                InfernoFlameHullBuilder.section(0.500F, -0.420F, 0.500F, 0.065F, 0.065F),
                InfernoFlameHullBuilder.section(0.500F, 0.500F, 0.500F, 0.079F, 0.079F),
                InfernoFlameHullBuilder.section(0.500F, 1.650F, 0.500F, 0.060F, 0.060F),
                InfernoFlameHullBuilder.section(0.500F, 1.965F, 0.500F, 0.016F, 0.016F));
        return profile("nuibari", component("needle", InfernoSwordFlameProfile.Attachment.MAIN_HAND, needle));
    }
    private static InfernoSwordFlameProfile shibuki() {
        InfernoFlameHull blade = InfernoFlameHullBuilder.extruded("blade_plate",
                InfernoFlameHullBuilder.Plane.XY, 0.405F, 0.625F, 0.018F,
                InfernoFlameHullBuilder.point(0.340F, 0.208F), InfernoFlameHullBuilder.point(0.660F, 0.208F),
                InfernoFlameHullBuilder.point(0.780F, 0.350F), InfernoFlameHullBuilder.point(0.868F, 1.150F),
                InfernoFlameHullBuilder.point(0.650F, 1.285F), InfernoFlameHullBuilder.point(0.350F, 1.285F),
                InfernoFlameHullBuilder.point(0.134F, 1.150F), InfernoFlameHullBuilder.point(0.220F, 0.350F));
        // Unlike the other sweeps, these sections hold x 0.50 and y 1.42 fixed and advance along
        // z, from -0.301 to 1.093.
        InfernoFlameHull scroll = InfernoFlameHullBuilder.swept("explosive_scroll", 0.018F, 8,
                InfernoFlameHullBuilder.section(0.50F, 1.42F, -0.301F, 0.360F, 0.205F),
                InfernoFlameHullBuilder.section(0.50F, 1.42F, 0.150F, 0.360F, 0.224F),
                InfernoFlameHullBuilder.section(0.50F, 1.42F, 0.650F, 0.360F, 0.224F),
                InfernoFlameHullBuilder.section(0.50F, 1.42F, 1.093F, 0.360F, 0.205F));
        return profile("shibuki",
                component("blade", InfernoSwordFlameProfile.Attachment.MAIN_HAND, blade, scroll));
    }
    /**
     * The hammer is the MAIN_HAND component and the YZ-plane blade is OFF_HAND. The blade only
     * draws when resolveCompanionStack yields a stack flagged with IceeKabutowariOffhandAxe.
     */
    private static InfernoSwordFlameProfile kabutowari() {
        InfernoFlameHull hammer = InfernoFlameHullBuilder.beveledBox("hammer_head",
                -0.003F, 0.392F, -0.111F, 0.759F, 1.154F, 0.867F, 0.105F, 0.020F);
        InfernoFlameHull blade = InfernoFlameHullBuilder.extruded("curved_blade",
                InfernoFlameHullBuilder.Plane.YZ, 0.269F, 0.481F, 0.015F,
                InfernoFlameHullBuilder.point(-0.033F, 0.540F), InfernoFlameHullBuilder.point(0.100F, 0.269F),
                InfernoFlameHullBuilder.point(0.750F, 0.300F), InfernoFlameHullBuilder.point(1.300F, 0.420F),
                InfernoFlameHullBuilder.point(1.559F, 0.580F), InfernoFlameHullBuilder.point(1.420F, 0.900F),
                InfernoFlameHullBuilder.point(0.800F, 1.231F), InfernoFlameHullBuilder.point(0.200F, 1.080F));
        return new InfernoSwordFlameProfile("kabutowari", Arrays.asList(
                component("hammer", InfernoSwordFlameProfile.Attachment.MAIN_HAND, hammer),
                component("blade", InfernoSwordFlameProfile.Attachment.OFF_HAND, blade)));
    }
    private static InfernoSwordFlameProfile itachiKatana() {
        // A thin five-point outline in the YZ plane. Its two bounds, 0.511 and 0.520, are only
        // 0.009 apart.
        InfernoFlameHull blade = InfernoFlameHullBuilder.extruded("katana_blade",
                InfernoFlameHullBuilder.Plane.YZ, 0.511F, 0.520F, 0.012F,
                InfernoFlameHullBuilder.point(0.568F, 0.490F), InfernoFlameHullBuilder.point(0.610F, 0.490F),
                InfernoFlameHullBuilder.point(1.443F, 0.505F), InfernoFlameHullBuilder.point(1.400F, 0.553F),
                InfernoFlameHullBuilder.point(0.610F, 0.559F));
        return profile("itachi_katana", component("blade", InfernoSwordFlameProfile.Attachment.MAIN_HAND, blade));
    }
    /**
     * Shorthand for profiles with exactly one component. singletonList makes the component list
     * fixed.
     */
    private static InfernoSwordFlameProfile profile(String path,
            InfernoSwordFlameProfile.Component component) {
        return new InfernoSwordFlameProfile(path, Collections.singletonList(component));
    }
    private static InfernoSwordFlameProfile.Component component(String id,
            InfernoSwordFlameProfile.Attachment attachment, InfernoFlameHull... hulls) {
        // Arrays.asList wraps the varargs array as a fixed-size list.
        return new InfernoSwordFlameProfile.Component(id, attachment, Arrays.asList(hulls));
    }
    private static void register(Map<String, InfernoSwordFlameProfile> profiles,
            InfernoSwordFlameProfile profile) {
        // put returns the previous value for the path, so a non-null result means the path was
        // already registered. The exception then aborts class initialisation.
        if (profiles.put(profile.getWeaponPath(), profile) != null)
            throw new IllegalStateException("Duplicate Inferno sword flame profile: " + profile.getWeaponPath());
    }
}
