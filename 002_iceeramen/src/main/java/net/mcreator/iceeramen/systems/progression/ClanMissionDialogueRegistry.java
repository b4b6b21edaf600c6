/*
 * Builds a fixed, read-only table of clan mission dialogues when the class loads, keyed by
 * dialogue id and kept in registration order, and serves lookups through get, require and all.
 * Each DialogueDefinition holds one or more DialoguePage entries, each with a speaker key, a body
 * key, a portrait texture and an optional outfit, plus one or more DialogueChoice entries. The
 * static block builds every definition through register, which rejects repeated ids, and then
 * wraps the map so callers cannot change it. Choices belong to the last page only:
 * getChoicesForPage returns them there and an empty list on earlier pages.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.systems.items.KageArmorVariant;
import net.minecraft.util.ResourceLocation;

/**
 * Data-only content source for the clan mission dialogues.
 *
 * Speaker names, dialogue bodies and choice labels are localized through
 * translation keys.
 */
public final class ClanMissionDialogueRegistry {
	/**
	 * Dialogue ids; each is both the key in DEFINITIONS and the id of its definition, so get and
	 * require expect one of these exact strings.
	 */
	public static final String OROCHIMARU_INVITATION = "iceeramen:sasuke_orochimaru_invitation";
	public static final String OROCHIMARU_SOUND_BASE = "iceeramen:sasuke_orochimaru_sound_base";
	public static final String SURPASSING_SERPENT = "iceeramen:sasuke_surpassing_serpent_dialogue";
	public static final String DEIDARA_ENCOUNTER = "iceeramen:sasuke_deidara_encounter_dialogue";
	public static final String ITACHI_CONFRONTATION = "iceeramen:sasuke_itachi_confrontation_dialogue";
	public static final String ITACHI_FUGAKU_BRIEFING = "iceeramen:itachi_fugaku_briefing_dialogue";
	public static final String ITACHI_HOKAGE_BRIEFING = "iceeramen:itachi_hokage_briefing_dialogue";
	public static final String ITACHI_SHISUI_REPORT = "iceeramen:itachi_shisui_report_dialogue";
	public static final String ITACHI_SHISUI_LAST_WILL = "iceeramen:itachi_shisui_last_will_dialogue";
	public static final String ITACHI_HIRUZEN_CRISIS_BRIEFING = "iceeramen:itachi_hiruzen_crisis_briefing_dialogue";
	public static final String ITACHI_DANZO_ULTIMATUM = "iceeramen:itachi_danzo_ultimatum_dialogue";

	/**
	 * Choice ids that callers compare through hasChoice; one id can appear in several dialogues,
	 * e.g. CHOICE_NOT_YET is offered in four of them.
	 */
	public static final String CHOICE_CONTINUE = "continue";
	public static final String CHOICE_ACCEPT_TRAINING = "accept_training";
	public static final String CHOICE_CONFRONT = "confront";
	public static final String CHOICE_FACE_ITACHI = "face_itachi";
	public static final String CHOICE_NOT_YET = "not_yet";
	public static final String CHOICE_MEET_HOKAGE = "meet_hokage";
	public static final String CHOICE_ACCEPT_ANBU_MISSION = "accept_anbu_mission";
	public static final String CHOICE_CONFIDE_IN_SHISUI = "confide_in_shisui";
	public static final String CHOICE_PROTECT_THEM_BOTH = "protect_them_both";
	public static final String CHOICE_BUY_TIME = "buy_time";
	public static final String CHOICE_PROTECT_SASUKE = "protect_sasuke";

	/**
	 * Portrait textures shared across pages; a page cannot be built without one.
	 */
	private static final ResourceLocation OROCHIMARU_PORTRAIT = new ResourceLocation("iceeramen", "textures/entity/shinobi_imported/orochimaru.png");
	private static final ResourceLocation DEIDARA_PORTRAIT = new ResourceLocation("iceeramen", "textures/entity/shinobi_imported/deidara.png");
	private static final ResourceLocation ITACHI_PORTRAIT = new ResourceLocation("iceeramen", "textures/entity/shinobi_imported/itachi1.png");
	private static final ResourceLocation FUGAKU_PORTRAIT = new ResourceLocation("iceeramen", "textures/entity/shinobi_imported/fugaku_uchiha.png");
	private static final ResourceLocation HIRUZEN_PORTRAIT = new ResourceLocation("iceeramen", "textures/entity/shinobi_imported/hiruzen.png");
	private static final ResourceLocation SHISUI_PORTRAIT = new ResourceLocation("iceeramen", "textures/entity/shinobi_imported/shisui_uchiha.png");
	private static final ResourceLocation DANZO_PORTRAIT = new ResourceLocation("iceeramen", "textures/entity/shinobi_imported/danzo.png");
	/**
	 * Filled once in the static block and never modified afterwards; LinkedHashMap keeps
	 * registration order, so all() iterates in the order the definitions are registered below.
	 */
	private static final Map<String, DialogueDefinition> DEFINITIONS;

	static {
		// The definitions are built in a local map first, so DEFINITIONS is assigned only after
		// every register call has succeeded; a duplicate id throws during class initialization.
		Map<String, DialogueDefinition> definitions = new LinkedHashMap<String, DialogueDefinition>();
		// Single-page form: the five-argument constructor wraps the speaker, body and portrait
		// into one page with a null outfit.
		register(definitions, new DialogueDefinition(OROCHIMARU_INVITATION, "dialogue.iceeramen.orochimaru.name",
				"dialogue.iceeramen.orochimaru.invitation.body", OROCHIMARU_PORTRAIT,
				Collections.singletonList(new DialogueChoice(CHOICE_CONTINUE, "dialogue.iceeramen.choice.continue"))));
		List<DialogueChoice> soundBaseChoices = new ArrayList<DialogueChoice>();
		soundBaseChoices.add(new DialogueChoice(CHOICE_ACCEPT_TRAINING, "dialogue.iceeramen.choice.accept_training"));
		soundBaseChoices.add(new DialogueChoice(CHOICE_NOT_YET, "dialogue.iceeramen.choice.not_yet"));
		register(definitions, new DialogueDefinition(OROCHIMARU_SOUND_BASE, "dialogue.iceeramen.orochimaru.name",
				"dialogue.iceeramen.orochimaru.sound_base.body", OROCHIMARU_PORTRAIT, soundBaseChoices));
		List<DialogueChoice> chamberChoices = new ArrayList<DialogueChoice>();
		chamberChoices.add(new DialogueChoice(CHOICE_CONFRONT, "dialogue.iceeramen.choice.confront"));
		chamberChoices.add(new DialogueChoice(CHOICE_NOT_YET, "dialogue.iceeramen.choice.not_yet"));
		register(definitions, new DialogueDefinition(SURPASSING_SERPENT, "dialogue.iceeramen.orochimaru.name",
				"dialogue.iceeramen.orochimaru.chamber.body", OROCHIMARU_PORTRAIT, chamberChoices));
		List<DialogueChoice> deidaraChoices = new ArrayList<DialogueChoice>();
		// This choice keeps the id continue but shows the no_time_for_you label key, so code that
		// checks the id treats it like any other continue choice.
		deidaraChoices.add(new DialogueChoice(CHOICE_CONTINUE, "dialogue.iceeramen.choice.no_time_for_you"));
		deidaraChoices.add(new DialogueChoice(CHOICE_NOT_YET, "dialogue.iceeramen.choice.not_yet"));
		register(definitions, new DialogueDefinition(DEIDARA_ENCOUNTER, "dialogue.iceeramen.deidara.name",
				"dialogue.iceeramen.deidara.encounter.body", DEIDARA_PORTRAIT, deidaraChoices));
		List<DialogueChoice> itachiChoices = new ArrayList<DialogueChoice>();
		itachiChoices.add(new DialogueChoice(CHOICE_FACE_ITACHI, "dialogue.iceeramen.choice.face_itachi"));
		itachiChoices.add(new DialogueChoice(CHOICE_NOT_YET, "dialogue.iceeramen.choice.not_yet"));
		register(definitions, new DialogueDefinition(ITACHI_CONFRONTATION, "dialogue.iceeramen.itachi.name",
				"dialogue.iceeramen.itachi.confrontation.body", ITACHI_PORTRAIT, itachiChoices));
		// Multi-page form: the pages alternate speakers, and the single choice is offered only on
		// the third page, index 2.
		register(definitions, new DialogueDefinition(ITACHI_FUGAKU_BRIEFING, pages(
				page("dialogue.iceeramen.fugaku.name", "dialogue.iceeramen.fugaku.briefing.1", FUGAKU_PORTRAIT),
				page("dialogue.iceeramen.itachi.name", "dialogue.iceeramen.fugaku.briefing.2", ITACHI_PORTRAIT),
				page("dialogue.iceeramen.fugaku.name", "dialogue.iceeramen.fugaku.briefing.3", FUGAKU_PORTRAIT)),
				Collections.singletonList(new DialogueChoice(CHOICE_MEET_HOKAGE, "dialogue.iceeramen.choice.meet_hokage"))));
		// kagePage attaches the HOKAGE outfit to Hiruzen's pages, while Itachi's pages, built with
		// page, carry a null outfit.
		register(definitions, new DialogueDefinition(ITACHI_HOKAGE_BRIEFING, pages(
				kagePage("dialogue.iceeramen.hiruzen.name", "dialogue.iceeramen.hiruzen.briefing.1", HIRUZEN_PORTRAIT,
						KageArmorVariant.HOKAGE),
				page("dialogue.iceeramen.itachi.name", "dialogue.iceeramen.hiruzen.briefing.2", ITACHI_PORTRAIT),
				kagePage("dialogue.iceeramen.hiruzen.name", "dialogue.iceeramen.hiruzen.briefing.3", HIRUZEN_PORTRAIT,
						KageArmorVariant.HOKAGE)),
				Collections.singletonList(new DialogueChoice(CHOICE_ACCEPT_ANBU_MISSION,
						"dialogue.iceeramen.choice.accept_anbu_mission"))));
		// The choice id confide_in_shisui is paired with the wait_for_shisui label key, so the
		// shown label and the id that callers check use different names.
		register(definitions, new DialogueDefinition(ITACHI_SHISUI_REPORT, pages(
				page("dialogue.iceeramen.itachi.name", "dialogue.iceeramen.shisui.report.1", ITACHI_PORTRAIT),
				page("dialogue.iceeramen.shisui.name", "dialogue.iceeramen.shisui.report.2", SHISUI_PORTRAIT),
				page("dialogue.iceeramen.itachi.name", "dialogue.iceeramen.shisui.report.3", ITACHI_PORTRAIT),
				page("dialogue.iceeramen.shisui.name", "dialogue.iceeramen.shisui.report.4", SHISUI_PORTRAIT)),
				Collections.singletonList(new DialogueChoice(CHOICE_CONFIDE_IN_SHISUI,
						"dialogue.iceeramen.choice.wait_for_shisui"))));
		// Seven pages, indices 0 to 6; getChoicesForPage returns the protect_them_both choice only
		// for index 6.
		register(definitions, new DialogueDefinition(ITACHI_SHISUI_LAST_WILL, pages(
				page("dialogue.iceeramen.shisui.name", "dialogue.iceeramen.shisui.last_will.1", SHISUI_PORTRAIT),
				page("dialogue.iceeramen.itachi.name", "dialogue.iceeramen.shisui.last_will.2", ITACHI_PORTRAIT),
				page("dialogue.iceeramen.shisui.name", "dialogue.iceeramen.shisui.last_will.3", SHISUI_PORTRAIT),
				page("dialogue.iceeramen.itachi.name", "dialogue.iceeramen.shisui.last_will.4", ITACHI_PORTRAIT),
				page("dialogue.iceeramen.shisui.name", "dialogue.iceeramen.shisui.last_will.5", SHISUI_PORTRAIT),
				page("dialogue.iceeramen.itachi.name", "dialogue.iceeramen.shisui.last_will.6", ITACHI_PORTRAIT),
				page("dialogue.iceeramen.shisui.name", "dialogue.iceeramen.shisui.last_will.7", SHISUI_PORTRAIT)),
				Collections.singletonList(new DialogueChoice(CHOICE_PROTECT_THEM_BOTH,
						"dialogue.iceeramen.choice.protect_them_both"))));
		register(definitions, new DialogueDefinition(ITACHI_HIRUZEN_CRISIS_BRIEFING, pages(
				kagePage("dialogue.iceeramen.hiruzen.name", "dialogue.iceeramen.hiruzen.crisis.1", HIRUZEN_PORTRAIT,
						KageArmorVariant.HOKAGE),
				page("dialogue.iceeramen.itachi.name", "dialogue.iceeramen.hiruzen.crisis.2", ITACHI_PORTRAIT),
				kagePage("dialogue.iceeramen.hiruzen.name", "dialogue.iceeramen.hiruzen.crisis.3", HIRUZEN_PORTRAIT,
						KageArmorVariant.HOKAGE),
				page("dialogue.iceeramen.itachi.name", "dialogue.iceeramen.hiruzen.crisis.4", ITACHI_PORTRAIT),
				kagePage("dialogue.iceeramen.hiruzen.name", "dialogue.iceeramen.hiruzen.crisis.5", HIRUZEN_PORTRAIT,
						KageArmorVariant.HOKAGE)),
				Collections.singletonList(new DialogueChoice(CHOICE_BUY_TIME,
						"dialogue.iceeramen.choice.buy_time"))));
		register(definitions, new DialogueDefinition(ITACHI_DANZO_ULTIMATUM, pages(
				page("dialogue.iceeramen.danzo.name", "dialogue.iceeramen.danzo.ultimatum.1", DANZO_PORTRAIT),
				page("dialogue.iceeramen.itachi.name", "dialogue.iceeramen.danzo.ultimatum.2", ITACHI_PORTRAIT),
				page("dialogue.iceeramen.danzo.name", "dialogue.iceeramen.danzo.ultimatum.3", DANZO_PORTRAIT),
				page("dialogue.iceeramen.itachi.name", "dialogue.iceeramen.danzo.ultimatum.4", ITACHI_PORTRAIT),
				page("dialogue.iceeramen.danzo.name", "dialogue.iceeramen.danzo.ultimatum.5", DANZO_PORTRAIT),
				page("dialogue.iceeramen.itachi.name", "dialogue.iceeramen.danzo.ultimatum.6", ITACHI_PORTRAIT),
				page("dialogue.iceeramen.danzo.name", "dialogue.iceeramen.danzo.ultimatum.7", DANZO_PORTRAIT)),
				Collections.singletonList(new DialogueChoice(CHOICE_PROTECT_SASUKE,
						"dialogue.iceeramen.choice.protect_sasuke"))));
		// Read-only view over the local map; any attempt to put into it throws
		// UnsupportedOperationException.
		DEFINITIONS = Collections.unmodifiableMap(definitions);
	}

	/**
	 * Not instantiable; all access goes through the static methods.
	 */
	private ClanMissionDialogueRegistry() { }

	/**
	 * Returns null for a null or unregistered id rather than throwing, so callers must check the
	 * result.
	 */
	public static DialogueDefinition get(String dialogueId) {
		return dialogueId == null ? null : DEFINITIONS.get(dialogueId);
	}

	/**
	 * Same lookup as get, but it throws IllegalArgumentException naming the id when nothing
	 * matches, including for a null id.
	 */
	public static DialogueDefinition require(String dialogueId) {
		DialogueDefinition definition = get(dialogueId);
		if (definition == null) {
			throw new IllegalArgumentException("Unknown clan mission dialogue id: " + dialogueId + ".");
		}
		return definition;
	}

	/**
	 * Returns the shared unmodifiable map itself, not a copy; it iterates in registration order,
	 * starting with OROCHIMARU_INVITATION.
	 */
	public static Map<String, DialogueDefinition> all() {
		return DEFINITIONS;
	}

	/**
	 * Map.put returns the value it replaced, so a non-null result means the id was already
	 * present; the exception then aborts the static block before DEFINITIONS is assigned.
	 */
	private static void register(Map<String, DialogueDefinition> definitions, DialogueDefinition definition) {
		DialogueDefinition previous = definitions.put(definition.getId(), definition);
		if (previous != null) {
			throw new IllegalStateException("Duplicate clan mission dialogue id: " + definition.getId() + ".");
		}
	}

	/**
	 * Builds a page with a null outfit, so callers of getOutfit must handle null.
	 */
	private static DialoguePage page(String speakerTranslationKey, String bodyTranslationKey, ResourceLocation portraitTexture) {
		return new DialoguePage(speakerTranslationKey, bodyTranslationKey, portraitTexture, null);
	}

	/**
	 * Same as page but stores the given outfit, which is still null if null is passed.
	 */
	private static DialoguePage kagePage(String speakerTranslationKey, String bodyTranslationKey, ResourceLocation portraitTexture, KageArmorVariant outfit) {
		return new DialoguePage(speakerTranslationKey, bodyTranslationKey, portraitTexture, outfit);
	}

	/**
	 * Copies the varargs into a mutable list; the DialogueDefinition constructor copies it again
	 * before storing it.
	 */
	private static List<DialoguePage> pages(DialoguePage... pages) {
		List<DialoguePage> result = new ArrayList<DialoguePage>();
		Collections.addAll(result, pages);
		return result;
	}

	/**
	 * One dialogue: an ordered page list and the choices offered on its last page. Both lists are
	 * stored as unmodifiable copies.
	 */
	public static final class DialogueDefinition {
		private final String id;
		private final List<DialoguePage> pages;
		private final List<DialogueChoice> choices;

		/**
		 * Shortcut for single-page dialogues: the one page has index 0, which is also the final
		 * page, so its choices are offered on that first page.
		 */
		private DialogueDefinition(String id, String speakerTranslationKey, String bodyTranslationKey,
				ResourceLocation portraitTexture, List<DialogueChoice> choices) {
			this(id, Collections.singletonList(page(speakerTranslationKey, bodyTranslationKey, portraitTexture)), choices);
		}

		/**
		 * The id is trimmed and must not be blank; pages and choices must be non-null and
		 * non-empty, and no page may be null.
		 */
		private DialogueDefinition(String id, List<DialoguePage> pages, List<DialogueChoice> choices) {
			this.id = requireText("Dialogue id", id);
			if (pages == null || pages.isEmpty()) {
				throw new IllegalArgumentException("Dialogue requires at least one page.");
			}
			if (choices == null || choices.isEmpty()) {
				throw new IllegalArgumentException("Dialogue requires at least one choice.");
			}
			for (DialoguePage page : pages) {
				if (page == null) {
					throw new IllegalArgumentException("Dialogue pages cannot contain null entries.");
				}
			}
			// Copying into a new ArrayList detaches the stored lists from the caller's list, so
			// later changes to the argument do not reach this definition.
			this.pages = Collections.unmodifiableList(new ArrayList<DialoguePage>(pages));
			this.choices = Collections.unmodifiableList(new ArrayList<DialogueChoice>(choices));
		}

		public String getId() { return id; }
		/**
		 * These three getters read page 0, so for multi-page dialogues they describe only the
		 * opening page; pages is never empty, so get(0) cannot fail.
		 */
		public String getSpeakerTranslationKey() { return pages.get(0).getSpeakerTranslationKey(); }
		public String getBodyTranslationKey() { return pages.get(0).getBodyTranslationKey(); }
		public ResourceLocation getPortraitTexture() { return pages.get(0).getPortraitTexture(); }
		public List<DialoguePage> getPages() { return pages; }
		/**
		 * Throws IndexOutOfBoundsException for any index outside 0 to getPageCount() - 1.
		 */
		public DialoguePage getPage(int pageIndex) { return pages.get(pageIndex); }
		public int getPageCount() { return pages.size(); }
		public List<DialogueChoice> getChoices() { return choices; }
		/**
		 * The pages.get call is there only for its bounds check, so an out-of-range index throws
		 * instead of returning an empty list. For a three-page dialogue, index 2 returns the
		 * choices and indices 0 and 1 return an empty list.
		 */
		public List<DialogueChoice> getChoicesForPage(int pageIndex) {
			pages.get(pageIndex);
			return pageIndex == pages.size() - 1 ? choices : Collections.<DialogueChoice>emptyList();
		}
		/**
		 * Also checks bounds through pages.get; returns true only for the last index, e.g. 6 for a
		 * seven-page dialogue.
		 */
		public boolean isFinalPage(int pageIndex) {
			pages.get(pageIndex);
			return pageIndex == pages.size() - 1;
		}

		/**
		 * Linear search that calls equals on each stored id, so a null argument returns false
		 * rather than throwing; ids were trimmed at construction, so an argument with surrounding
		 * spaces never matches.
		 */
		public boolean hasChoice(String choiceId) {
			for (DialogueChoice choice : choices) {
				if (choice.getId().equals(choiceId)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * One screen of dialogue: speaker and body translation keys, a required portrait, and an
	 * outfit that is null unless the page was built through kagePage.
	 */
	public static final class DialoguePage {
		private final String speakerTranslationKey;
		private final String bodyTranslationKey;
		private final ResourceLocation portraitTexture;
		private final KageArmorVariant outfit;

		private DialoguePage(String speakerTranslationKey, String bodyTranslationKey,
				ResourceLocation portraitTexture, KageArmorVariant outfit) {
			// Both keys are trimmed and must not be blank; the portrait must be non-null, while
			// the outfit is stored without a check and may be null.
			this.speakerTranslationKey = requireText("Dialogue speaker translation key", speakerTranslationKey);
			this.bodyTranslationKey = requireText("Dialogue body translation key", bodyTranslationKey);
			if (portraitTexture == null) {
				throw new IllegalArgumentException("Dialogue portrait texture is required.");
			}
			this.portraitTexture = portraitTexture;
			this.outfit = outfit;
		}

		public String getSpeakerTranslationKey() { return speakerTranslationKey; }
		public String getBodyTranslationKey() { return bodyTranslationKey; }
		public ResourceLocation getPortraitTexture() { return portraitTexture; }
		public KageArmorVariant getOutfit() { return outfit; }
	}

	/**
	 * A selectable answer: the id is what callers compare and the label key is what is displayed;
	 * both are trimmed and must not be blank.
	 */
	public static final class DialogueChoice {
		private final String id;
		private final String labelTranslationKey;

		private DialogueChoice(String id, String labelTranslationKey) {
			this.id = requireText("Dialogue choice id", id);
			this.labelTranslationKey = requireText("Dialogue choice translation key", labelTranslationKey);
		}

		public String getId() { return id; }
		public String getLabelTranslationKey() { return labelTranslationKey; }
	}

	/**
	 * Throws IllegalArgumentException starting with the given label for null or whitespace-only
	 * input, and otherwise returns the trimmed value, e.g. " continue " becomes "continue".
	 */
	private static String requireText(String label, String value) {
		if (value == null || value.trim().isEmpty()) {
			throw new IllegalArgumentException(label + " is required.");
		}
		return value.trim();
	}
}
