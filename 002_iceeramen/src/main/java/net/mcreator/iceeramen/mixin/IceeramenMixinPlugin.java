/*
 * Decides, for each mixin class the Mixin framework offers it, whether that mixin should be
 * applied, by checking that the classes it depends on can be found as .class resources.
 * shouldApplyMixin compares the mixin's fully qualified name against a chain of string tests. Each
 * matching branch returns the result of one or more isClassPresent probes, and any mixin it does
 * not recognise falls through to being applied. isClassPresent looks up resources through the
 * thread context class loader and then the plugin's own loader, without loading the class. The
 * remaining plugin hooks are empty or return null, and the class keeps no mutable state, so the
 * order of calls does not matter to it.
 */
package net.mcreator.iceeramen.mixin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin creates an IMixinConfigPlugin named by a mixin config and asks its shouldApplyMixin about
 * each mixin and target pair before applying that mixin.
 */
public class IceeramenMixinPlugin implements IMixinConfigPlugin {
	/**
	 * Fully qualified names of this mod's own mixin classes. Each must equal the real mixin name
	 * exactly, because shouldApplyMixin compares with equals. A mixin whose name matches no
	 * constant or literal falls through to the final return true and is applied unconditionally.
	 */
	private static final String EPIC_FIGHT_AKIMICHI_DAMAGE_PIPELINE_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightAkimichiDamagePipelineMixin";

	private static final String EPIC_FIGHT_AKIMICHI_NPC_DAMAGE_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightAkimichiNpcDamageMixin";

	private static final String EPIC_FIGHT_DAMAGE_SOURCE_SAFETY_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightDamageSourceSafetyMixin";

	private static final String EPIC_FIGHT_EMS_ANIMATED_ATTACK_GOAL_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightEmsAnimatedAttackGoalMixin";

	private static final String EPIC_FIGHT_EMS_ATTACK_ANIMATION_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightEmsAttackAnimationMixin";

	private static final String EPIC_FIGHT_EMS_TACTICAL_GOAL_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightEmsTacticalGoalMixin";

	private static final String EPIC_FIGHT_MIRROR_COLLISION_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightMirrorCollisionMixin";

	private static final String EPIC_FIGHT_SUSANOO_PILOT_COLLISION_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightSusanooPilotCollisionMixin";

	private static final String EPIC_FIGHT_SUSANOO_PILOT_MOVEMENT_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightSusanooPilotMovementMixin";

	private static final String EPIC_FIGHT_LINK_ROOT_SAFETY_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightLinkRootSafetyMixin";

	private static final String EPIC_FIGHT_SUSANOO_WEAPON_CAPABILITY_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightSusanooWeaponCapabilityMixin";

	private static final String EPIC_FIGHT_SUSANOO_WEAPON_EQUIPMENT_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightSusanooWeaponEquipmentMixin";

	private static final String EPIC_FIGHT_LEGENDARY_WEAPON_PHASE_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightLegendaryWeaponPhaseMixin";

	private static final String EPIC_FIGHT_FROG_KUMITE_REACH_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightFrogKumiteReachMixin";

	private static final String EPIC_FIGHT_NPC_ACTOR_SCALE_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightNpcActorScaleMixin";

	private static final String EPIC_FIGHT_NPC_MELEE_COMBO_SPEED_MIXIN = "net.mcreator.iceeramen.mixin.EpicFightNpcMeleeComboSpeedMixin";

	/**
	 * Dotted class names of yesman.epicfight types that are probed before their dependent mixins
	 * are applied. Several are shared by many checks, LIVING_PATCH most widely, so changing one
	 * value changes the gate of every mixin that uses it.
	 */
	private static final String EPIC_FIGHT_COLLIDER_CLASS = "yesman.epicfight.api.collider.Collider";

	private static final String EPIC_FIGHT_ATTACK_ANIMATION_CLASS = "yesman.epicfight.api.animation.types.AttackAnimation";

	private static final String EPIC_FIGHT_ACTION_ANIMATION_CLASS = "yesman.epicfight.api.animation.types.ActionAnimation";

	private static final String EPIC_FIGHT_DAMAGE_SOURCE_CLASS = "yesman.epicfight.api.utils.EpicFightDamageSource";

	private static final String EPIC_FIGHT_EXTENDED_DAMAGE_SOURCE_CLASS = "yesman.epicfight.api.utils.ExtendedDamageSource";

	private static final String EPIC_FIGHT_EXTRA_DAMAGE_TYPE_CLASS = "yesman.epicfight.api.utils.math.ExtraDamageType";

	private static final String EPIC_FIGHT_LIVING_PATCH_CLASS = "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch";

	private static final String EPIC_FIGHT_VALUE_CORRECTOR_CLASS = "yesman.epicfight.api.utils.math.ValueCorrector";

	private static final String EPIC_FIGHT_ENTITY_EVENTS_CLASS = "yesman.epicfight.events.EntityEvents";

	private static final String EPIC_FIGHT_CUSTOM_MOB_PATCH_CLASS = "yesman.epicfight.world.capabilities.entitypatch.CustomMobPatch";

	private static final String EPIC_FIGHT_TARGET_CHASING_GOAL_CLASS = "yesman.epicfight.world.entity.ai.goal.TargetChasingGoal";

	private static final String EPIC_FIGHT_ANIMATED_ATTACK_GOAL_CLASS = "yesman.epicfight.world.entity.ai.goal.AnimatedAttackGoal";

	/**
	 * A nested class, written in binary form with the $ separator, because isClassPresent maps the
	 * name straight onto a resource file name.
	 */
	private static final String EPIC_FIGHT_COMBAT_BEHAVIOR_CLASS = "yesman.epicfight.world.entity.ai.goal.CombatBehaviors$Behavior";

	/**
	 * Client-side mixins sit in the mixin.client subpackage, and these names must include that
	 * segment or the equals checks miss them.
	 */
	private static final String EPIC_FIGHT_CLIENT_ANIMATOR_SAFETY_MIXIN = "net.mcreator.iceeramen.mixin.client.EpicFightClientAnimatorSafetyMixin";

	private static final String EPIC_FIGHT_CLIENT_ANIMATOR_CLASS = "yesman.epicfight.api.client.animation.ClientAnimator";

	private static final String EPIC_FIGHT_STATIC_ANIMATION_CLASS = "yesman.epicfight.api.animation.types.StaticAnimation";

	private static final String EPIC_FIGHT_FIRST_PERSON_SCALE_MIXIN = "net.mcreator.iceeramen.mixin.client.EpicFightFirstPersonScaleMixin";

	private static final String EPIC_FIGHT_FIRST_PERSON_RENDERER_CLASS = "yesman.epicfight.client.renderer.FirstPersonRenderer";

	private static final String EPIC_FIGHT_PERFECT_SUSANOO_CAMERA_MIXIN = "net.mcreator.iceeramen.mixin.client.EpicFightPerfectSusanooCameraMixin";

	private static final String EPIC_FIGHT_RENDER_ENGINE_CLASS = "yesman.epicfight.client.events.engine.RenderEngine";

	private static final String EPIC_FIGHT_SUSANOO_HELD_ITEM_MIXIN = "net.mcreator.iceeramen.mixin.client.EpicFightSusanooPilotHeldItemMixin";

	private static final String EPIC_FIGHT_PATCHED_ITEM_LAYER_CLASS = "yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer";

	private static final String EPIC_FIGHT_SUSANOO_HEAD_PITCH_MIXIN = "net.mcreator.iceeramen.mixin.client.EpicFightSusanooPilotHeadPitchMixin";

	private static final String EPIC_FIGHT_HUMANOID_RENDERER_CLASS = "yesman.epicfight.client.renderer.patched.entity.PHumanoidRenderer";

	private static final String EPIC_FIGHT_SUSANOO_PILOT_POSE_MIXIN = "net.mcreator.iceeramen.mixin.client.EpicFightSusanooPilotPoseMixin";

	private static final String EPIC_FIGHT_TSUKUYOMI_MODEL_FACING_MIXIN = "net.mcreator.iceeramen.mixin.client.EpicFightTsukuyomiModelFacingMixin";

	private static final String EPIC_FIGHT_PATCHED_ENTITY_RENDERER_CLASS = "yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer";

	private static final String EPIC_FIGHT_PATCHED_LIVING_RENDERER_CLASS = "yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer";

	/**
	 * Names of the xaero-facing mixins. Their dependency classes are written inline in
	 * shouldApplyMixin rather than held in constants.
	 */
	private static final String XAERO_WORLD_MAP_READER_MIXIN = "net.mcreator.iceeramen.mixin.client.XaeroWaypointReaderMixin";

	private static final String XAERO_WORLD_MAP_RENDERER_MIXIN = "net.mcreator.iceeramen.mixin.client.XaeroWaypointRendererMixin";

	private static final String XAERO_WORLD_MAP_SYMBOL_MIXIN = "net.mcreator.iceeramen.mixin.client.XaeroWaypointSymbolCreatorMixin";

	private static final String XAERO_ANBU_RADAR_ICON_MIXIN = "net.mcreator.iceeramen.mixin.client.XaeroAnbuRadarIconMixin";

	private static final String XAERO_ANBU_RADAR_LAYERS_MIXIN = "net.mcreator.iceeramen.mixin.client.XaeroAnbuRadarLayersMixin";

	private static final String XAERO_ANBU_RADAR_NAME_MIXIN = "net.mcreator.iceeramen.mixin.client.XaeroAnbuRadarNameMixin";

	private static final String XAERO_KAGE_VISUAL_CONTROLLER_RADAR_MIXIN = "net.mcreator.iceeramen.mixin.client.XaeroKageVisualControllerRadarMixin";

	private static final String XAERO_USERDEV_CLIENT_PACKET_MIXIN = "net.mcreator.iceeramen.mixin.client.XaeroUserdevClientPacketMixin";

	private static final String XAERO_USERDEV_RENDER_MIXIN = "net.mcreator.iceeramen.mixin.client.XaeroUserdevRenderMixin";

	private static final String XAERO_WAYPOINT_DELETER_MIXIN = "net.mcreator.iceeramen.mixin.client.XaeroWaypointDeleterMixin";

	private static final String XAERO_WAYPOINT_MUTATION_GUARD_MIXIN = "net.mcreator.iceeramen.mixin.client.XaeroWaypointMutationGuardMixin";

	private static final String XAERO_WAYPOINT_SET_GUARD_MIXIN = "net.mcreator.iceeramen.mixin.client.XaeroWaypointSetGuardMixin";

	/**
	 * Nothing needs preparing on load; the plugin reads nothing from the mixin package.
	 */
	@Override
	public void onLoad(String mixinPackage) {
	}

	/**
	 * Returning null leaves Mixin to use whatever refmap the mixin config itself names.
	 */
	@Override
	public String getRefMapperConfig() {
		return null;
	}

	/**
	 * Only mixinClassName decides the result and targetClassName is ignored, so a mixin with
	 * several targets gets the same answer for each of them. Tests run top to bottom and the first
	 * matching name returns. Each name appears once, so order only matters for the suffix test
	 * that comes first. Returning false skips the mixin and leaves its target unpatched.
	 */
	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// This is a suffix match, not equals: any mixin whose name ends with this text, in any
		// package, is gated on the com.performant LivingEntityMixin class being found.
		if (mixinClassName.endsWith("LivingEntitySusanooPerformantMovementMixin"))
			return isClassPresent("com.performant.coremod.mixin.entity.LivingEntityMixin");
		if ("net.mcreator.iceeramen.mixin.client.EpicFightTailedBeastMovementInputMixin".equals(mixinClassName))
			return isClassPresent("yesman.epicfight.client.events.engine.ControllEngine$Events");
		if ("net.mcreator.iceeramen.mixin.EpicFightTailedBeastSkillMixin".equals(mixinClassName))
			return isClassPresent("yesman.epicfight.skill.SkillContainer");
		if ("net.mcreator.iceeramen.mixin.EpicFightTailedBeastAttackMixin".equals(mixinClassName))
			return isClassPresent("yesman.epicfight.api.animation.types.AttackAnimation");
		if ("net.mcreator.iceeramen.mixin.EpicFightTailedBeastVanillaAttackMixin".equals(mixinClassName))
			return isClassPresent("yesman.epicfight.events.PlayerEvents");
		if ("net.mcreator.iceeramen.mixin.client.EpicFightTailedBeastFirstPersonMixin".equals(mixinClassName))
			return isClassPresent("yesman.epicfight.client.renderer.FirstPersonRenderer");
		// Both probes must succeed. Because && short-circuits, the second lookup is skipped when
		// the first class is missing.
		if ("net.mcreator.iceeramen.mixin.client.EpicFightRasenshurikenFirstPersonMixin".equals(mixinClassName))
			return isClassPresent("yesman.epicfight.client.renderer.FirstPersonRenderer")
					&& isClassPresent("yesman.epicfight.api.client.animation.ClientAnimator");
		if ("net.mcreator.iceeramen.mixin.client.EpicFightNpcNarutoRunMixin".equals(mixinClassName))
			return isClassPresent("yesman.epicfight.world.capabilities.entitypatch.CustomMobPatch")
					&& isClassPresent("yesman.epicfight.api.client.animation.ClientAnimator");
		if ("net.mcreator.iceeramen.mixin.client.EpicFightRasenshurikenPoseMixin".equals(mixinClassName))
			return isClassPresent("yesman.epicfight.api.client.animation.ClientAnimator");
		if ("net.mcreator.iceeramen.mixin.client.EpicFightGeoArmorBakeryMixin".equals(mixinClassName))
			return isClassPresent("yesman.epicfight.api.client.model.CustomModelBakery");
		// This check is inverted: these two BufferBuilder mixins apply only when
		// net.optifine.Config cannot be found, and are skipped whenever it is present.
		if ("net.mcreator.iceeramen.mixin.client.BufferBuilderFastSortMixin".equals(mixinClassName))
			return !isClassPresent("net.optifine.Config");
		if ("net.mcreator.iceeramen.mixin.client.BufferBuilderPositionTexMixin".equals(mixinClassName))
			return !isClassPresent("net.optifine.Config");
		if ("net.mcreator.iceeramen.mixin.client.EpicFightLeeSkinTintMixin".equals(mixinClassName))
			return isClassPresent("yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer")
					&& isClassPresent("yesman.epicfight.api.client.model.ClientModel");
		if ("net.mcreator.iceeramen.mixin.client.EpicFightLeeSkinTintFirstPersonMixin".equals(mixinClassName))
			return isClassPresent("yesman.epicfight.client.renderer.FirstPersonRenderer")
					&& isClassPresent("yesman.epicfight.api.client.model.ClientModel");
		if ("net.mcreator.iceeramen.mixin.client.EpicFightFastSkinningMixin".equals(mixinClassName))
			return isClassPresent("yesman.epicfight.api.client.model.ClientModel")
					&& isClassPresent("yesman.epicfight.api.client.model.VertexIndicator");
		if (EPIC_FIGHT_AKIMICHI_NPC_DAMAGE_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS) && isClassPresent(EPIC_FIGHT_EXTENDED_DAMAGE_SOURCE_CLASS);
		// Every listed class must be found. With five probes joined by &&, one missing class such
		// as ValueCorrector makes the whole call return false.
		if (EPIC_FIGHT_AKIMICHI_DAMAGE_PIPELINE_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_ATTACK_ANIMATION_CLASS)
					&& isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS)
					&& isClassPresent(EPIC_FIGHT_EXTENDED_DAMAGE_SOURCE_CLASS)
					&& isClassPresent(EPIC_FIGHT_VALUE_CORRECTOR_CLASS)
					&& isClassPresent(EPIC_FIGHT_EXTRA_DAMAGE_TYPE_CLASS);
		if (EPIC_FIGHT_DAMAGE_SOURCE_SAFETY_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_DAMAGE_SOURCE_CLASS) && isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		if ("net.mcreator.iceeramen.mixin.EpicFightStoryChaseHoldMixin".equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_TARGET_CHASING_GOAL_CLASS) && isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		if (EPIC_FIGHT_EMS_ANIMATED_ATTACK_GOAL_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_ANIMATED_ATTACK_GOAL_CLASS)
					&& isClassPresent(EPIC_FIGHT_COMBAT_BEHAVIOR_CLASS)
					&& isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		if (EPIC_FIGHT_EMS_ATTACK_ANIMATION_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_ATTACK_ANIMATION_CLASS) && isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		if (EPIC_FIGHT_EMS_TACTICAL_GOAL_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_CUSTOM_MOB_PATCH_CLASS)
					&& isClassPresent(EPIC_FIGHT_TARGET_CHASING_GOAL_CLASS)
					&& isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		if (EPIC_FIGHT_MIRROR_COLLISION_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_ATTACK_ANIMATION_CLASS) && isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		// These gates also probe this mod's own compat classes. Moving or renaming
		// EpicFightSusanooPilotCompat therefore quietly disables the collision and movement
		// mixins, because the lookup simply returns false.
		if (EPIC_FIGHT_SUSANOO_PILOT_COLLISION_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_ATTACK_ANIMATION_CLASS)
					&& isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS)
					&& isClassPresent("net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooPilotCompat");
		if (EPIC_FIGHT_SUSANOO_PILOT_MOVEMENT_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_ACTION_ANIMATION_CLASS)
					&& isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS)
					&& isClassPresent("net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooPilotCompat");
		if (EPIC_FIGHT_LINK_ROOT_SAFETY_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_ACTION_ANIMATION_CLASS)
					&& isClassPresent("yesman.epicfight.api.animation.types.LinkAnimation");
		if (EPIC_FIGHT_SUSANOO_WEAPON_CAPABILITY_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS)
					&& isClassPresent("net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooWeaponCompat");
		if (EPIC_FIGHT_SUSANOO_WEAPON_EQUIPMENT_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_ENTITY_EVENTS_CLASS)
					&& isClassPresent("net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooWeaponCompat");
		if (EPIC_FIGHT_LEGENDARY_WEAPON_PHASE_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_ATTACK_ANIMATION_CLASS) && isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		if (EPIC_FIGHT_CLIENT_ANIMATOR_SAFETY_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_CLIENT_ANIMATOR_CLASS) && isClassPresent(EPIC_FIGHT_STATIC_ANIMATION_CLASS);
		if (EPIC_FIGHT_FIRST_PERSON_SCALE_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_FIRST_PERSON_RENDERER_CLASS);
		if (EPIC_FIGHT_PERFECT_SUSANOO_CAMERA_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_RENDER_ENGINE_CLASS);
		if (EPIC_FIGHT_SUSANOO_HELD_ITEM_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_PATCHED_ITEM_LAYER_CLASS);
		if (EPIC_FIGHT_SUSANOO_HEAD_PITCH_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_HUMANOID_RENDERER_CLASS) && isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		if (EPIC_FIGHT_SUSANOO_PILOT_POSE_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_PATCHED_LIVING_RENDERER_CLASS) && isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		if (EPIC_FIGHT_TSUKUYOMI_MODEL_FACING_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS) && isClassPresent(EPIC_FIGHT_PATCHED_ENTITY_RENDERER_CLASS);
		// Needs classes from both the xaero.common and xaero.map packages, so the mixin is skipped
		// when only one side is found.
		if (XAERO_WORLD_MAP_READER_MIXIN.equals(mixinClassName))
			return isClassPresent("xaero.common.XaeroMinimapSession") && isClassPresent("xaero.map.mods.gui.WaypointReader");
		if (EPIC_FIGHT_NPC_ACTOR_SCALE_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		if (EPIC_FIGHT_NPC_MELEE_COMBO_SPEED_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_ATTACK_ANIMATION_CLASS) && isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS);
		if (EPIC_FIGHT_FROG_KUMITE_REACH_MIXIN.equals(mixinClassName))
			return isClassPresent(EPIC_FIGHT_ATTACK_ANIMATION_CLASS)
					&& isClassPresent(EPIC_FIGHT_LIVING_PATCH_CLASS)
					&& isClassPresent(EPIC_FIGHT_COLLIDER_CLASS);
		if (XAERO_ANBU_RADAR_NAME_MIXIN.equals(mixinClassName))
			return isClassPresent("xaero.common.misc.Misc");
		// All three radar icon classes must be present. They sit under xaero.hud packages, so this
		// gate fails when those packages are absent, even if other xaero classes are found.
		if (XAERO_ANBU_RADAR_ICON_MIXIN.equals(mixinClassName))
			return isClassPresent("xaero.hud.minimap.radar.icon.RadarIconManager")
					&& isClassPresent("xaero.hud.minimap.radar.icon.definition.form.sprite.RadarIconSpriteForm")
					&& isClassPresent("xaero.hud.minimap.radar.icon.definition.form.type.RadarIconFormTypes");
		if (XAERO_ANBU_RADAR_LAYERS_MIXIN.equals(mixinClassName))
			return isClassPresent("xaero.hud.minimap.radar.icon.creator.render.form.model.RadarIconModelFormPrerenderer");
		if (XAERO_KAGE_VISUAL_CONTROLLER_RADAR_MIXIN.equals(mixinClassName))
			return isClassPresent("xaero.hud.minimap.radar.state.RadarList");
		// Boolean.getBoolean reads the system property mixin.env.remapRefMap and is true only when
		// the property equals "true", ignoring case. When the property is unset, this mixin and
		// the render mixin below are skipped whichever xaero classes exist.
		if (XAERO_USERDEV_CLIENT_PACKET_MIXIN.equals(mixinClassName))
			return Boolean.getBoolean("mixin.env.remapRefMap")
					&& isClassPresent("xaero.common.core.XaeroMinimapCore")
					&& isClassPresent("xaero.map.core.XaeroWorldMapCore");
		if (XAERO_USERDEV_RENDER_MIXIN.equals(mixinClassName))
			return Boolean.getBoolean("mixin.env.remapRefMap") && isClassPresent("xaero.map.core.XaeroWorldMapCore");
		if (XAERO_WORLD_MAP_SYMBOL_MIXIN.equals(mixinClassName))
			return isClassPresent("xaero.map.mods.gui.WaypointSymbolCreator")
					&& isClassPresent("xaero.map.icon.XaeroIcon");
		if (XAERO_WORLD_MAP_RENDERER_MIXIN.equals(mixinClassName))
			return isClassPresent("xaero.map.mods.gui.WaypointRenderer")
					&& isClassPresent("xaero.map.mods.gui.WaypointRenderContext")
					&& isClassPresent("xaero.map.graphics.MapRenderHelper");
		if (XAERO_WAYPOINT_DELETER_MIXIN.equals(mixinClassName))
			return isClassPresent("xaero.hud.minimap.waypoint.render.WaypointDeleter")
					&& isClassPresent("xaero.common.minimap.waypoints.Waypoint");
		// The mutation guard needs only Waypoint, while the deleter above and the set guard below
		// each also need a class of their own. The mutation guard can therefore apply in setups
		// where those two are skipped.
		if (XAERO_WAYPOINT_MUTATION_GUARD_MIXIN.equals(mixinClassName))
			return isClassPresent("xaero.common.minimap.waypoints.Waypoint");
		if (XAERO_WAYPOINT_SET_GUARD_MIXIN.equals(mixinClassName))
			return isClassPresent("xaero.hud.minimap.waypoint.set.WaypointSet")
					&& isClassPresent("xaero.common.minimap.waypoints.Waypoint");
		// This is the default for every other mixin, including any whose listed name no longer
		// matches: it is applied with no presence check at all.
		return true;
	}

	/**
	 * No targets are claimed or filtered here.
	 */
	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	/**
	 * Returning null adds no mixins beyond those listed in the config.
	 */
	@Override
	public List<String> getMixins() {
		return null;
	}

	/**
	 * The target class is left untouched both before and after a mixin is applied.
	 */
	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	/**
	 * Reports whether a class can be found as a resource, without defining or initialising it. For
	 * example, "yesman.epicfight.api.collider.Collider" is looked up as
	 * "yesman/epicfight/api/collider/Collider.class". Returns false when neither loader finds the
	 * resource or the lookup throws.
	 */
	private static boolean isClassPresent(String className) {
		// Every dot becomes a slash and the $ of a nested name is kept. So
		// "...goal.CombatBehaviors$Behavior" maps to ".../goal/CombatBehaviors$Behavior.class",
		// the nested class's own file.
		String classResource = className.replace('.', '/') + ".class";
		try {
			// The context loader is tried first, and a hit there returns true without consulting
			// the second loader.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null && loader.getResource(classResource) != null)
				return true;
			// Falls back to the loader that loaded this plugin, in case the context loader cannot
			// see the class. A null loader counts as not found.
			ClassLoader pluginLoader = IceeramenMixinPlugin.class.getClassLoader();
			return pluginLoader != null && pluginLoader.getResource(classResource) != null;
		} catch (RuntimeException ignored) {
			return false;
		} catch (LinkageError ignored) {
			return false;
		}
	}
}
