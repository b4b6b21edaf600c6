/*
 * Lists the ordered forms a tailed beast can step through for a tail cap of 1 to 9. Stage 1 covers
 * up to 3 tails, stage 2 covers 4 to 5, stage 3 runs from 6 to the cap, and a stage 4 full form
 * sits at the cap. Both at and valid rebuild this list on every call and look up a step, or a
 * stage id and tail pair, in it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TailedBeastFormProgression {
	private TailedBeastFormProgression() {
	}

	public static List<Form> forms(int cap) {
		if (cap < 1 || cap > 9)
			throw new IllegalArgumentException("Tail cap must be 1..9");
		List<Form> result = new ArrayList<>();
		// Stages 2 and 3 are always present; with a low cap their tail range is clamped to the cap.
		for (int tails = 1; tails <= Math.min(3, cap); tails++)
			result.add(new Form(1, tails));
		// For example, cap 4 gives stage 1 at tails 1 to 3, stage 2 at 4, stage 3 also at 4, then
		// the full form at 4, six forms in all. Cap 9 gives ten.
		for (int tails = Math.min(4, cap); tails <= Math.min(5, cap); tails++)
			result.add(new Form(2, tails));
		for (int tails = Math.min(6, cap); tails <= cap; tails++)
			result.add(new Form(3, tails));
		if (hasFullForm(cap))
			result.add(new Form(4, cap));
		return Collections.unmodifiableList(result);
	}

	public static boolean hasFullForm(int cap) {
		return cap >= 1 && cap <= 9;
	}

	public static Form at(int cap, int step) {
		List<Form> forms = forms(cap);
		if (step < 0 || step >= forms.size())
			throw new IllegalArgumentException("Invalid form step");
		return forms.get(step);
	}

	public static boolean valid(String stageId, int tails, int cap) {
		for (Form form : forms(cap))
			if (form.id().equals(stageId) && form.tails == tails)
				return true;
		return false;
	}

	public static final class Form {
		public final int stage;
		public final int tails;

		private Form(int stage, int tails) {
			this.stage = stage;
			this.tails = tails;
		}

		public String id() {
			return stage == 4 ? "tailed_beast_mode" : "tailed_beast_stage_" + stage;
		}
	}
}
