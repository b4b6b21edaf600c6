/*
 * Turns a market snapshot payload in NBT into an immutable view of session, merchant, catalog
 * state, offers and an optional action result. decode checks everything in a fixed order: first
 * the header and identities, then the numeric state, then each offer, then cross-offer uniqueness,
 * then the texts and the result. The first broken rule throws IllegalArgumentException, so a
 * snapshot is built only from a payload that passes every check. The nested enums and OfferView
 * keep the lower-cased wire ids that decode matches, next to display labels. ActionResult carries
 * the outcome of a request when the payload flags one.
 */
package net.mcreator.iceeramen.client.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

public final class BuilderMarketSnapshot {
	/**
	 * decode rejects any payload whose schema entry differs from this value.
	 */
	public static final int SCHEMA = 1;
	/**
	 * Largest accepted offer list; a list of 1025 entries already throws.
	 */
	public static final int MAX_OFFERS = 1024;
	private static final int MAX_TEXT = 256;
	/**
	 * Upper bound for an offer's owned count; anything above one billion is rejected.
	 */
	private static final long MAX_DISPLAY_COUNT = 1_000_000_000L;
	private final UUID sessionId;
	private final UUID merchantId;
	private final int merchantEntityId;
	private final String dimensionId;
	private final long revision;
	private final String catalogHash;
	private final long ryoBalance;
	private final CatalogStatus catalogStatus;
	/**
	 * Checked against catalogStatus in decode: AVAILABLE requires true, CATALOG_INVALID accepts
	 * either value.
	 */
	private final boolean catalogAvailable;
	private final String catalogMessage;
	private final List<OfferView> offers;
	private final boolean terminal;
	private final String terminalMessage;
	/**
	 * Null when the payload's has_result flag is false.
	 */
	private final ActionResult actionResult;

	private BuilderMarketSnapshot(UUID sessionId, UUID merchantId, int merchantEntityId, String dimensionId, long revision,
								  String catalogHash, long ryoBalance, CatalogStatus catalogStatus, boolean catalogAvailable,
								  String catalogMessage, List<OfferView> offers, boolean terminal, String terminalMessage,
								  ActionResult actionResult) {
		this.sessionId = sessionId;
		this.merchantId = merchantId;
		this.merchantEntityId = merchantEntityId;
		this.dimensionId = dimensionId;
		this.revision = revision;
		this.catalogHash = catalogHash;
		this.ryoBalance = ryoBalance;
		this.catalogStatus = catalogStatus;
		this.catalogAvailable = catalogAvailable;
		this.catalogMessage = catalogMessage;
		// Copied into a new list and wrapped, so later changes to the caller's list do not reach
		// the snapshot and getOffers cannot be modified.
		this.offers = Collections.unmodifiableList(new ArrayList<>(offers));
		this.terminal = terminal;
		this.terminalMessage = terminalMessage;
		this.actionResult = actionResult;
	}

	/**
	 * The first failed check throws IllegalArgumentException and nothing partial is returned; a
	 * caller that wants to drop bad payloads catches it.
	 */
	public static BuilderMarketSnapshot decode(CompoundNBT payload) {
		if (payload == null || payload.func_74762_e("schema") != SCHEMA || !payload.func_186855_b("session_id")
				|| !payload.func_186855_b("merchant_id"))
			throw new IllegalArgumentException("Invalid Builder Market snapshot header.");
		UUID sessionId = payload.func_186857_a("session_id");
		UUID merchantId = payload.func_186857_a("merchant_id");
		// A UUID with both halves zero is refused for either identity.
		if (isZero(sessionId) || isZero(merchantId))
			throw new IllegalArgumentException("Invalid Builder Market snapshot identities.");
		int merchantEntityId = payload.func_74762_e("merchant_entity_id");
		// The dimension must have namespace:path form and may use any namespace, up to 256
		// characters.
		String dimensionId = cleanNamespacedId(payload.func_74779_i("dimension"), MAX_TEXT, false);
		long revision = payload.func_74763_f("revision");
		String catalogHash = cleanHash(payload.func_74779_i("catalog_hash"));
		long ryoBalance = payload.func_74763_f("ryo");
		CatalogStatus catalogStatus = CatalogStatus.decode(payload.func_74779_i("catalog_status"));
		boolean catalogAvailable = payload.func_74767_n("catalog_available");
		// Example: catalog_status "available" with catalog_available false fails
		// acceptsAvailability and throws here.
		if (merchantEntityId < 0 || revision < 0L || ryoBalance < 0L || !catalogStatus.acceptsAvailability(catalogAvailable))
			throw new IllegalArgumentException("Invalid Builder Market snapshot state.");
		// 9 and 10 are the NBT list and compound tag ids: offers must be a list, and a non-empty
		// list must hold compounds, while an empty list passes whatever its element type.
		if (!payload.func_150297_b("offers", 9))
			throw new IllegalArgumentException("Builder Market offer list is missing.");
		ListNBT tags = (ListNBT) payload.func_74781_a("offers");
		if (tags == null || (!tags.isEmpty() && tags.func_230528_d__() != 10) || tags.size() > MAX_OFFERS)
			throw new IllegalArgumentException("Builder Market offer list is too large.");
		List<OfferView> views = new ArrayList<>(tags.size());
		Set<String> offerIds = new HashSet<>();
		Set<String> itemIds = new HashSet<>();
		for (int index = 0; index < tags.size(); index++) {
			OfferView view = OfferView.decode(tags.func_150305_b(index));
			// Offer ids and item ids must each be unique: two offers for minecraft:stone under
			// different offer ids still throw.
			if (!offerIds.add(view.getOfferId()) || !itemIds.add(view.getItemId()))
				throw new IllegalArgumentException("Builder Market snapshot contains duplicate offers.");
			views.add(view);
		}
		// An unavailable catalog still decodes, but only with zero offers.
		if (!catalogAvailable && !views.isEmpty())
			throw new IllegalArgumentException("Unavailable Builder Market catalog contains offers.");
		boolean terminal = payload.func_74767_n("terminal");
		String terminalMessage = cleanText(payload.func_74779_i("terminal_message"), MAX_TEXT);
		// The result fields are read from the top-level payload, not from an offer tag.
		ActionResult actionResult = payload.func_74767_n("has_result") ? ActionResult.decode(payload) : null;
		// The catalog message is cleaned last, so an over-long message throws only after every
		// offer has passed.
		return new BuilderMarketSnapshot(sessionId, merchantId, merchantEntityId, dimensionId, revision, catalogHash, ryoBalance,
				catalogStatus, catalogAvailable, cleanText(payload.func_74779_i("catalog_message"), MAX_TEXT), views,
				terminal, terminalMessage, actionResult);
	}

	public UUID getSessionId() {
		return sessionId;
	}

	public UUID getMerchantId() {
		return merchantId;
	}

	public int getMerchantEntityId() {
		return merchantEntityId;
	}

	public String getDimensionId() {
		return dimensionId;
	}

	public long getRevision() {
		return revision;
	}

	public String getCatalogHash() {
		return catalogHash;
	}

	public long getRyoBalance() {
		return ryoBalance;
	}

	public CatalogStatus getCatalogStatus() {
		return catalogStatus;
	}

	public boolean isCatalogAvailable() {
		return catalogAvailable;
	}

	public String getCatalogMessage() {
		return catalogMessage;
	}

	public List<OfferView> getOffers() {
		return offers;
	}

	public boolean isTerminal() {
		return terminal;
	}

	public String getTerminalMessage() {
		return terminalMessage;
	}

	public ActionResult getActionResult() {
		return actionResult;
	}

	private static boolean isZero(UUID id) {
		return id.getMostSignificantBits() == 0L && id.getLeastSignificantBits() == 0L;
	}

	/**
	 * Trims and lower-cases, then requires 1 to 96 characters with an optional namespace: "
	 * Oak_Planks" becomes "oak_planks", and "minecraft:stone" also passes.
	 */
	private static String cleanOfferId(String value) {
		String clean = lower(value);
		if (clean.isEmpty() || clean.length() > 96 || !clean.matches("[a-z0-9_.-]+(?::[a-z0-9_./-]+)?"))
			throw new IllegalArgumentException("Invalid Builder Market offer id.");
		return clean;
	}

	/**
	 * Unlike offer ids, the colon is required here. With requireVanilla the id must start with
	 * "minecraft:", which isShulkerBox relies on when it cuts that prefix.
	 */
	private static String cleanNamespacedId(String value, int maximum, boolean requireVanilla) {
		String clean = lower(value);
		if (clean.isEmpty() || clean.length() > maximum || !clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
				|| requireVanilla && !clean.startsWith("minecraft:"))
			throw new IllegalArgumentException("Invalid Builder Market namespaced identifier.");
		return clean;
	}

	/**
	 * Lower-cases first, so upper-case hex digits are accepted and stored lower-case; any length
	 * other than 64 throws.
	 */
	private static String cleanHash(String value) {
		String clean = lower(value);
		if (clean.length() != 64 || !clean.matches("[0-9a-f]{64}"))
			throw new IllegalArgumentException("Invalid Builder Market catalog hash.");
		return clean;
	}

	/**
	 * Trims but keeps case; null becomes empty, and text over the limit throws instead of being
	 * cut.
	 */
	private static String cleanText(String value, int maximum) {
		String clean = value == null ? "" : value.trim();
		if (clean.length() > maximum)
			throw new IllegalArgumentException("Builder Market text is too long.");
		return clean;
	}

	/**
	 * Null-safe normaliser shared by ids and wire names, with Locale.ROOT so the result does not
	 * vary with the user's locale.
	 */
	private static String lower(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	public enum CatalogStatus {
		AVAILABLE("available"),
		CATALOG_INVALID("catalog_invalid");
		private final String wireName;

		CatalogStatus(String wireName) {
			this.wireName = wireName;
		}

		public String getWireName() {
			return wireName;
		}

		/**
		 * Matches the lower-cased wire name, so "AVAILABLE" and " available " both decode; any
		 * other value throws.
		 */
		private static CatalogStatus decode(String raw) {
			String value = lower(raw);
			for (CatalogStatus status : values())
				if (status.wireName.equals(value))
					return status;
			throw new IllegalArgumentException("Unknown Builder Market catalog status.");
		}

		/**
		 * Only AVAILABLE restricts the flag, which must then be true.
		 */
		private boolean acceptsAvailability(boolean available) {
			return this != AVAILABLE || available;
		}
	}

	/**
	 * decode matches on the id; the label is the display text OfferView returns through
	 * getCategoryLabel.
	 */
	public enum Category {
		TERRAIN("terrain", "Terrain"),
		WOOD("wood", "Wood"),
		STONE_MASONRY("stone_masonry", "Stone & Masonry"),
		COLORED_MATERIALS("colored_materials", "Colored Materials"),
		GLASS("glass", "Glass"),
		SHAPES_TRIM("shapes_trim", "Shapes & Trim"),
		PLANTS("plants", "Plants"),
		LIGHTING("lighting", "Lighting"),
		UTILITY_FURNISHINGS("utility_furnishings", "Utility & Furnishings"),
		NETHER_END_AQUATIC_LUXURY("nether_end_aquatic_luxury", "Nether, End & Aquatic Luxury"),
		SHULKER_BOXES("shulker_boxes", "Shulker Boxes");

		private final String id;
		private final String label;

		Category(String id, String label) {
			this.id = id;
			this.label = label;
		}

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}

		private static Category decode(String raw) {
			String value = lower(raw);
			for (Category category : values())
				if (category.id.equals(value))
					return category;
			throw new IllegalArgumentException("Unknown Builder Market category.");
		}
	}

	/**
	 * SHULKER_BOX may pair only with the SHULKER_BOXES category, as enforced in OfferView.decode.
	 */
	public enum WealthTier {
		BASIC("basic", "Basic"),
		COMMON("common", "Common"),
		REFINED("refined", "Refined"),
		LUXURY("luxury", "Luxury"),
		PRESTIGE("prestige", "Prestige"),
		SHOWPIECE("showpiece", "Showpiece"),
		SHULKER_BOX("shulker_box", "Shulker Box");

		private final String id;
		private final String label;

		WealthTier(String id, String label) {
			this.id = id;
			this.label = label;
		}

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}

		private static WealthTier decode(String raw) {
			String value = lower(raw);
			for (WealthTier tier : values())
				if (tier.id.equals(value))
					return tier;
			throw new IllegalArgumentException("Unknown Builder Market wealth tier.");
		}
	}

	/**
	 * One decoded offer; fits and affordable are kept as the payload sent them, not computed here.
	 */
	public static final class OfferView {
		private final String offerId;
		private final String itemId;
		private final int count;
		private final long ryoPrice;
		private final Category category;
		private final WealthTier wealthTier;
		private final int sortOrder;
		private final long ownedCount;
		private final boolean fits;
		private final boolean affordable;

		private OfferView(String offerId, String itemId, int count, long ryoPrice, Category category, WealthTier wealthTier,
				int sortOrder, long ownedCount, boolean fits, boolean affordable) {
			this.offerId = offerId;
			this.itemId = itemId;
			this.count = count;
			this.ryoPrice = ryoPrice;
			this.category = category;
			this.wealthTier = wealthTier;
			this.sortOrder = sortOrder;
			this.ownedCount = ownedCount;
			this.fits = fits;
			this.affordable = affordable;
		}

		private static OfferView decode(CompoundNBT tag) {
			String offerId = cleanOfferId(tag.func_74779_i("id"));
			// The item must carry the minecraft namespace and be at most 128 characters long.
			String itemId = cleanNamespacedId(tag.func_74779_i("item"), 128, true);
			int count = tag.func_74762_e("count");
			long price = tag.func_74763_f("ryo");
			Category category = Category.decode(tag.func_74779_i("category"));
			WealthTier wealthTier = WealthTier.decode(tag.func_74779_i("tier"));
			int sortOrder = tag.func_74762_e("sort");
			long owned = tag.func_74763_f("owned");
			// Sort order must lie in 0..1,000,000, owned count in 0..one billion, and the price
			// must be above zero.
			if (sortOrder < 0 || sortOrder > 1_000_000 || owned < 0L || owned > MAX_DISPLAY_COUNT || price <= 0L)
				throw new IllegalArgumentException("Invalid Builder Market offer values.");
			// A shulker item needs category SHULKER_BOXES, tier SHULKER_BOX and count 1; any other
			// item needs neither and count 64. Example: minecraft:red_shulker_box in SHULKER_BOXES
			// with tier LUXURY throws on the tier, and minecraft:stone with count 32 throws on the
			// count.
			boolean shulkerItem = isShulkerBox(itemId);
			boolean shulkerCategory = category == Category.SHULKER_BOXES || wealthTier == WealthTier.SHULKER_BOX;
			if (shulkerItem != shulkerCategory || (shulkerCategory && (category != Category.SHULKER_BOXES
							|| wealthTier != WealthTier.SHULKER_BOX || count != 1)) || (!shulkerCategory && count != 64))
				throw new IllegalArgumentException("Invalid Builder Market pack shape.");
			return new OfferView(offerId, itemId, count, price, category, wealthTier, sortOrder, owned,
					tag.func_74767_n("fits"), tag.func_74767_n("affordable"));
		}

		/**
		 * The prefix cut assumes the minecraft namespace that cleanNamespacedId already required;
		 * only the plain box and its sixteen colored variants match.
		 */
		private static boolean isShulkerBox(String itemId) {
			String path = itemId.substring("minecraft:".length());
			switch (path) {
				case "shulker_box":
				case "white_shulker_box":
				case "orange_shulker_box":
				case "magenta_shulker_box":
				case "light_blue_shulker_box":
				case "yellow_shulker_box":
				case "lime_shulker_box":
				case "pink_shulker_box":
				case "gray_shulker_box":
				case "light_gray_shulker_box":
				case "cyan_shulker_box":
				case "purple_shulker_box":
				case "blue_shulker_box":
				case "brown_shulker_box":
				case "green_shulker_box":
				case "red_shulker_box":
				case "black_shulker_box":
					return true;
				default:
					return false;
			}
		}

		public String getOfferId() {
			return offerId;
		}

		public String getItemId() {
			return itemId;
		}

		public int getCount() {
			return count;
		}

		public long getRyoPrice() {
			return ryoPrice;
		}

		/**
		 * Returns the wire id; getCategoryLabel gives the display text and getCategoryType the
		 * enum.
		 */
		public String getCategory() {
			return category.getId();
		}

		public String getCategoryLabel() {
			return category.getLabel();
		}

		public Category getCategoryType() {
			return category;
		}

		public String getTier() {
			return wealthTier.getId();
		}

		public String getTierLabel() {
			return wealthTier.getLabel();
		}

		public WealthTier getWealthTier() {
			return wealthTier;
		}

		public int getSortOrder() {
			return sortOrder;
		}

		public long getOwnedCount() {
			return ownedCount;
		}

		public boolean fits() {
			return fits;
		}

		public boolean isAffordable() {
			return affordable;
		}

		/**
		 * Needs both payload flags true.
		 */
		public boolean canPurchase() {
			return fits && affordable;
		}

		/**
		 * Checks only the tier; decode ties that tier to a shulker item in the SHULKER_BOXES
		 * category.
		 */
		public boolean isShulkerBox() {
			return wealthTier == WealthTier.SHULKER_BOX;
		}
	}

	public static final class ActionResult {
		private final int nonce;
		private final String status;
		private final String message;

		private ActionResult(int nonce, String status, String message) {
			this.nonce = nonce;
			this.status = status;
			this.message = message;
		}

		private static ActionResult decode(CompoundNBT payload) {
			int nonce = payload.func_74762_e("result_nonce");
			String status = lower(payload.func_74779_i("result_status"));
			// The nonce must lie in 1..1,000,000,000, and the status must be success or rejected
			// after lower-casing: "Rejected" passes, "failed" throws.
			if (nonce <= 0 || nonce > 1_000_000_000 || !"success".equals(status) && !"rejected".equals(status))
				throw new IllegalArgumentException("Invalid Builder Market action result.");
			return new ActionResult(nonce, status, cleanText(payload.func_74779_i("result_message"), MAX_TEXT));
		}

		public int getNonce() {
			return nonce;
		}

		/**
		 * Any status but success, which after decode can only be rejected, gives false.
		 */
		public boolean isSuccess() {
			return "success".equals(status);
		}

		public String getMessage() {
			return message;
		}
	}
}
