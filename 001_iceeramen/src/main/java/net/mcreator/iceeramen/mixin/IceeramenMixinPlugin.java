/*
 * Enables or disables a fixed set of optional mixins depending on whether the yesman.epicfight and
 * xaero classes they depend on can be found at load time. Mixin asks shouldApplyMixin about each
 * mixin and target pair. A mixin named here is applied only if every class listed for it resolves,
 * while any other mixin is applied unconditionally. Presence is checked by looking up the class
 * file as a resource, which neither defines nor initializes the class. All other plugin hooks are
 * empty or return null, so the refmap and mixin list come from the JSON config alone.
 */
package net.mcreator.iceeramen.mixin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class IceeramenMixinPlugin implements IMixinConfigPlugin {
	/**
	 * Fully qualified names of the gated mixins; they are compared with String.equals against
	 * mixinClassName, so a renamed or moved mixin class silently falls through to the
	 * unconditional true branch.
	 */
	private static final String EPIC_FIGHT_MIRROR_COLLISION_MIXIN =
			"net.mcreator.iceeramen.mixin.EpicFightMirrorCollisionMixin";
	private static final String EPIC_FIGHT_LEGENDARY_WEAPON_PHASE_MIXIN =
			"net.mcreator.iceeramen.mixin.EpicFightLegendaryWeaponPhaseMixin";
	/**
	 * Classes that must both be present for either of the two Epic Fight attack mixins to apply.
	 */
	private static final String EPIC_FIGHT_ATTACK_ANIMATION_CLASS =
			"yesman.epicfight.api.animation.types.AttackAnimation";
	private static final String EPIC_FIGHT_LIVING_PATCH_CLASS =
			"yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch";
	private static final String EPIC_FIGHT_CLIENT_ANIMATOR_SAFETY_MIXIN =
			"net.mcreator.iceeramen.mixin.client.EpicFightClientAnimatorSafetyMixin";
	private static final String EPIC_FIGHT_CLIENT_ANIMATOR_CLASS =
			"yesman.epicfight.api.client.animation.ClientAnimator";
	private static final String EPIC_FIGHT_STATIC_ANIMATION_CLASS =
			"yesman.epicfight.api.animation.types.StaticAnimation";
	private static final String XAERO_WORLD_MAP_READER_MIXIN =
			"net.mcreator.iceeramen.mixin.client.XaeroWaypointReaderMixin";
	private static final String XAERO_WORLD_MAP_RENDERER_MIXIN =
			"net.mcreator.iceeramen.mixin.client.XaeroWaypointRendererMixin";
	private static final String XAERO_WORLD_MAP_SYMBOL_MIXIN =
			"net.mcreator.iceeramen.mixin.client.XaeroWaypointSymbolCreatorMixin";
	private static final String XAERO_WAYPOINT_DELETER_MIXIN =
			"net.mcreator.iceeramen.mixin.client.XaeroWaypointDeleterMixin";
	private static final String XAERO_WAYPOINT_MUTATION_GUARD_MIXIN =
			"net.mcreator.iceeramen.mixin.client.XaeroWaypointMutationGuardMixin";
	private static final String XAERO_WAYPOINT_SET_GUARD_MIXIN =
			"net.mcreator.iceeramen.mixin.client.XaeroWaypointSetGuardMixin";

	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		// Null leaves the refmap setting to the mixin config.
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		if (EPIC_FIGHT_MIRROR_COLLISION_MIXIN.equals(mixinClassName)) {
			return isClassPresent(EPIC_FIGHT_ATTACK_ANIMATION_CLASS)
					&& isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		}
		if (EPIC_FIGHT_LEGENDARY_WEAPON_PHASE_MIXIN.equals(mixinClassName)) {
			return isClassPresent(EPIC_FIGHT_ATTACK_ANIMATION_CLASS)
					&& isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		}
		if (EPIC_FIGHT_CLIENT_ANIMATOR_SAFETY_MIXIN.equals(mixinClassName)) {
			return isClassPresent(EPIC_FIGHT_CLIENT_ANIMATOR_CLASS)
					&& isClassPresent(EPIC_FIGHT_STATIC_ANIMATION_CLASS);
		}
		// Xaero class names are written inline; this mixin needs a class from xaero.common and one
		// from xaero.map, so both packages must be on the classpath.
		if (XAERO_WORLD_MAP_READER_MIXIN.equals(mixinClassName)) {
			return isClassPresent("xaero.common.XaeroMinimapSession")
					&& isClassPresent("xaero.map.mods.gui.WaypointReader");
		}
		if (XAERO_WORLD_MAP_SYMBOL_MIXIN.equals(mixinClassName)) {
			return isClassPresent("xaero.map.mods.gui.WaypointSymbolCreator")
					&& isClassPresent("xaero.map.icon.XaeroIcon");
		}
		if (XAERO_WORLD_MAP_RENDERER_MIXIN.equals(mixinClassName)) {
			return isClassPresent("xaero.map.mods.gui.WaypointRenderer")
					&& isClassPresent("xaero.map.mods.gui.WaypointRenderContext")
					&& isClassPresent("xaero.map.graphics.MapRenderHelper");
		}
		if (XAERO_WAYPOINT_DELETER_MIXIN.equals(mixinClassName)) {
			return isClassPresent("xaero.hud.minimap.waypoint.render.WaypointDeleter")
					&& isClassPresent("xaero.common.minimap.waypoints.Waypoint");
		}
		if (XAERO_WAYPOINT_MUTATION_GUARD_MIXIN.equals(mixinClassName)) {
			return isClassPresent("xaero.common.minimap.waypoints.Waypoint");
		}
		if (XAERO_WAYPOINT_SET_GUARD_MIXIN.equals(mixinClassName)) {
			return isClassPresent("xaero.hud.minimap.waypoint.set.WaypointSet")
					&& isClassPresent("xaero.common.minimap.waypoints.Waypoint");
		}
		// Every mixin not named above is applied without any check.
		return true;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// Null means no mixins are added beyond those listed in the config.
		return null;
	}

	@Override
	public void preApply(
			String targetClassName,
			ClassNode targetClass,
			String mixinClassName,
			IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(
			String targetClassName,
			ClassNode targetClass,
			String mixinClassName,
			IMixinInfo mixinInfo) {
	}

	/**
	 * Turns a dotted name into a resource path, for example "xaero.map.icon.XaeroIcon" into
	 * "xaero/map/icon/XaeroIcon.class". It asks the thread context loader first and then this
	 * plugin's own loader, skipping any that is null. A runtime or linkage error is treated as
	 * "absent", so a failed probe disables the mixin instead of aborting loading.
	 */
	private static boolean isClassPresent(String className) {
		String classResource = className.replace('.', '/') + ".class";
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null && loader.getResource(classResource) != null) return true;
			ClassLoader pluginLoader = IceeramenMixinPlugin.class.getClassLoader();
			return pluginLoader != null && pluginLoader.getResource(classResource) != null;
		} catch (RuntimeException ignored) {
			return false;
		} catch (LinkageError ignored) {
			return false;
		}
	}
}
