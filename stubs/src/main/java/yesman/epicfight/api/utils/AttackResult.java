// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.utils.AttackResult, only the members the mod calls.
package yesman.epicfight.api.utils;

/** The outcome of a hurt attempt and the damage it carried. */
public class AttackResult {
	public final ResultType resultType;
	public final float damage;

	public AttackResult(ResultType resultType, float damage) {
		this.resultType = resultType;
		this.damage = damage;
	}

	public enum ResultType {
		SUCCESS, FAILED, BLOCKED
	}
}
