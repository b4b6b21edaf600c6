// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.gameasset.Animations, only the members the mod calls.
package yesman.epicfight.gameasset;

import net.minecraft.util.Hand;

import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.MovementAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.model.Model;

/** The built-in biped animations (no keyframes in the stand-in). */
public final class Animations {
	private static final Model BIPED = Models.LOGICAL_SERVER.biped;

	public static final StaticAnimation DUMMY_ANIMATION = new StaticAnimation(0.0F, false, "", BIPED);
	public static final StaticAnimation BIPED_IDLE = new StaticAnimation(0.1F, true, "biped/living/idle", BIPED);
	public static final StaticAnimation BIPED_WALK = new MovementAnimation(0.1F, true, "biped/living/walk", BIPED);
	public static final StaticAnimation BIPED_RUN = new MovementAnimation(0.1F, true, "biped/living/run", BIPED);
	public static final StaticAnimation BIPED_SNEAK = new MovementAnimation(0.1F, true, "biped/living/sneak", BIPED);
	public static final StaticAnimation BIPED_KNEEL = new StaticAnimation(0.1F, true, "biped/living/kneel", BIPED);
	public static final StaticAnimation BIPED_SWIM = new MovementAnimation(0.1F, true, "biped/living/swim", BIPED);
	public static final StaticAnimation BIPED_FLOAT = new StaticAnimation(0.1F, true, "biped/living/float", BIPED);
	public static final StaticAnimation BIPED_FLYING = new StaticAnimation(0.1F, true, "biped/living/fly", BIPED);
	public static final StaticAnimation BIPED_FALL = new StaticAnimation(0.1F, false, "biped/living/fall", BIPED);
	public static final StaticAnimation BIPED_JUMP = new StaticAnimation(0.083F, false, "biped/living/jump", BIPED);
	public static final StaticAnimation BIPED_CLIMBING = new MovementAnimation(0.16F, true, "biped/living/climb", BIPED);
	public static final StaticAnimation BIPED_DEATH = new StaticAnimation(0.16F, false, "biped/living/death", BIPED);
	public static final StaticAnimation BIPED_HIT_SHORT = new StaticAnimation(0.05F, false, "biped/combat/hit_short", BIPED);

	/** Basic attacks (one main-hand phase each); the mod looks these up by field name. */
	public static final StaticAnimation FIST_AUTO1 = basicAttack("fist_auto1");
	public static final StaticAnimation FIST_AUTO2 = basicAttack("fist_auto2");
	public static final StaticAnimation FIST_AUTO3 = basicAttack("fist_auto3");
	public static final StaticAnimation FIST_DASH = basicAttack("fist_dash");
	public static final StaticAnimation SWORD_AUTO1 = basicAttack("sword_auto1");
	public static final StaticAnimation SWORD_AUTO2 = basicAttack("sword_auto2");
	public static final StaticAnimation SWORD_AUTO3 = basicAttack("sword_auto3");
	public static final StaticAnimation SWORD_DASH = basicAttack("sword_dash");
	public static final StaticAnimation SWORD_DUAL_AUTO1 = basicAttack("sword_dual_auto1");
	public static final StaticAnimation SWORD_DUAL_AUTO2 = basicAttack("sword_dual_auto2");
	public static final StaticAnimation SWORD_DUAL_AUTO3 = basicAttack("sword_dual_auto3");
	public static final StaticAnimation KATANA_AUTO1 = basicAttack("katana_auto1");
	public static final StaticAnimation KATANA_AUTO2 = basicAttack("katana_auto2");
	public static final StaticAnimation KATANA_AUTO3 = basicAttack("katana_auto3");
	public static final StaticAnimation LONGSWORD_AUTO1 = basicAttack("longsword_auto1");
	public static final StaticAnimation LONGSWORD_AUTO2 = basicAttack("longsword_auto2");
	public static final StaticAnimation LONGSWORD_AUTO3 = basicAttack("longsword_auto3");
	public static final StaticAnimation GREATSWORD_AUTO1 = basicAttack("greatsword_auto1");
	public static final StaticAnimation GREATSWORD_AUTO2 = basicAttack("greatsword_auto2");
	public static final StaticAnimation GREATSWORD_DASH = basicAttack("greatsword_dash");
	public static final StaticAnimation DAGGER_AUTO1 = basicAttack("dagger_auto1");
	public static final StaticAnimation DAGGER_AUTO2 = basicAttack("dagger_auto2");
	public static final StaticAnimation DAGGER_AUTO3 = basicAttack("dagger_auto3");
	public static final StaticAnimation SPEAR_TWOHAND_AUTO1 = basicAttack("spear_twohand_auto1");
	public static final StaticAnimation SPEAR_TWOHAND_AUTO2 = basicAttack("spear_twohand_auto2");
	public static final StaticAnimation SPEAR_DASH = basicAttack("spear_dash");
	public static final StaticAnimation AXE_AUTO1 = basicAttack("axe_auto1");
	public static final StaticAnimation AXE_AUTO2 = basicAttack("axe_auto2");
	public static final StaticAnimation AXE_DASH = basicAttack("axe_dash");
	public static final StaticAnimation BIPED_MOB_ONEHAND1 = attack("biped/combat/mob_onehand1");
	public static final StaticAnimation BIPED_STEP_BACKWARD = new ActionAnimation(0.0F, "biped/skill/step_backward", BIPED);

	private Animations() {}

	private static StaticAnimation attack(String path) {
		// Every attack here gets a single main-hand phase whose three times are all 0.0F, whereas
		// Epic Fight gives its attacks timed phases with a collider.
		return new AttackAnimation(0.1F, path, BIPED, new AttackAnimation.Phase(0.0F, 0.0F, 0.0F, Hand.MAIN_HAND));
	}

	private static StaticAnimation basicAttack(String name) { return attack("biped/combat/" + name).setBasicAttack(true); }
}
