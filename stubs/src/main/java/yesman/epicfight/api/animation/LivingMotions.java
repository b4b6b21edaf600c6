// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.LivingMotions, only the members the mod calls.
package yesman.epicfight.api.animation;

public enum LivingMotions implements LivingMotion {
	IDLE, WALK, RUN, SNEAK, KNEEL, SWIM, FLY, FLOAT, FALL, JUMP, CLIMB, DEATH, CHASE, AIM
}
