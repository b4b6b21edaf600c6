// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.entity.ai.goal.CombatBehaviors, only the members the mod calls.
package yesman.epicfight.world.entity.ai.goal;

import java.util.function.Consumer;

import yesman.epicfight.world.capabilities.entitypatch.MobPatch;

/** A mob's attack moves; the stand-in runs no AI, so no move is ever activated. */
public class CombatBehaviors<T extends MobPatch<?>> {
	public boolean hasActivatedMove() { return false; }

	/** One move: what it does to the mob patch. */
	public static class Behavior<T extends MobPatch<?>> {
		private final Consumer<T> behavior;

		public Behavior(Consumer<T> behavior) { this.behavior = behavior; }

		public void execute(T mobpatch) { behavior.accept(mobpatch); }
	}
}
