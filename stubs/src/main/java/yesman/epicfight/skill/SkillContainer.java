// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.skill.SkillContainer, only the members the mod calls.
package yesman.epicfight.skill;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** One skill slot of a player; the stand-in holds no skill, so nothing can be executed. */
public class SkillContainer {
	public boolean canExecute(PlayerPatch<?> executer) { return false; }
}
