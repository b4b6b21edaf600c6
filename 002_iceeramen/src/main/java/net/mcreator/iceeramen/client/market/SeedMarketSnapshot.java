/*
 * Turns a server-sent NBT compound into an immutable snapshot of a Seed Market session: session
 * and merchant identity, revision, catalog hash, balance, integration status, offers, and an
 * optional result of the last action. decode checks the header first, then the numeric fields, and
 * runs identifiers and text through the clean helpers. Each check throws IllegalArgumentException
 * rather than repairing input, so one bad field rejects the whole payload. OfferView,
 * CompatibilityStatus and ActionResult each decode their own part, from a list entry or from the
 * same top-level compound. The client state stores the result and echoes its session, revision,
 * catalog hash and merchant entity id in every request it sends.
 */
package net.mcreator.iceeramen.client.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

public final class SeedMarketSnapshot {
  /**
   * The payload's schema value must equal this exactly; any other value fails decode.
   */
  public static final int SCHEMA = 1;
  /**
   * A longer offer list is rejected outright, not truncated.
   */
  public static final int MAX_OFFERS = 96;
  private static final int MAX_COMPATIBILITY_STATUS = 32;
  private static final int MAX_TEXT = 256;
  private static final long MAX_DISPLAY_COUNT = 1_000_000_000L;

  private final UUID sessionId;
  private final UUID merchantId;
  private final int merchantEntityId;
  private final String dimensionId;
  private final long revision;
  private final String catalogHash;
  private final long ryoBalance;
  private final CompatibilityStatus compatibilityStatus;
  private final boolean integrationAvailable;
  private final String integrationMessage;
  private final List<OfferView> offers;
  private final boolean terminal;
  private final String terminalMessage;
  /**
   * Null when the payload has no has_result flag set.
   */
  private final ActionResult actionResult;

  private SeedMarketSnapshot(
      UUID sessionId,
      UUID merchantId,
      int merchantEntityId,
      String dimensionId,
      long revision,
      String catalogHash,
      long ryoBalance,
      CompatibilityStatus compatibilityStatus,
      boolean integrationAvailable,
      String integrationMessage,
      List<OfferView> offers,
      boolean terminal,
      String terminalMessage,
      ActionResult actionResult) {
    this.sessionId = sessionId;
    this.merchantId = merchantId;
    this.merchantEntityId = merchantEntityId;
    this.dimensionId = dimensionId;
    this.revision = revision;
    this.catalogHash = catalogHash;
    this.ryoBalance = ryoBalance;
    this.compatibilityStatus = compatibilityStatus;
    this.integrationAvailable = integrationAvailable;
    this.integrationMessage = integrationMessage;
    // Copied and wrapped so later changes to the caller's list cannot reach the snapshot and
    // getOffers cannot be used to modify it.
    this.offers = Collections.unmodifiableList(new ArrayList<>(offers));
    this.terminal = terminal;
    this.terminalMessage = terminalMessage;
    this.actionResult = actionResult;
  }

  public static SeedMarketSnapshot decode(CompoundNBT payload) {
    // The header is checked before any other field is read: a null payload, a schema other than
    // SCHEMA, or a failed check on session_id or merchant_id all throw.
    if (payload == null
        || payload.func_74762_e("schema") != SCHEMA
        || !payload.func_186855_b("session_id")
        || !payload.func_186855_b("merchant_id")) {
      throw new IllegalArgumentException("Invalid Seed Market snapshot header.");
    }
    UUID sessionId = payload.func_186857_a("session_id");
    UUID merchantId = payload.func_186857_a("merchant_id");
    int merchantEntityId = payload.func_74762_e("merchant_entity_id");
    // The dimension must be a namespace:path id of at most 96 characters, trimmed and lowercased
    // first.
    String dimension = cleanNamespacedId(payload.func_74779_i("dimension"), 96);
    long revision = payload.func_74763_f("revision");
    String catalogHash = cleanHash(payload.func_74779_i("catalog_hash"));
    long ryo = payload.func_74763_f("ryo");
    CompatibilityStatus status =
        CompatibilityStatus.decode(payload.func_74779_i("compatibility_status"));
    boolean available = payload.func_74767_n("integration_available");
    // Negative entity ids, revisions and balances are rejected, as is a status that contradicts
    // the availability flag, such as AVAILABLE sent with the flag false.
    if (merchantEntityId < 0
        || revision < 0
        || ryo < 0
        || !status.acceptsAvailability(available)) {
      throw new IllegalArgumentException("Invalid Seed Market snapshot state.");
    }
    // Type 10 is the NBT compound tag type, which OfferView.decode expects for each entry.
    ListNBT rawOffers = payload.func_150295_c("offers", 10);
    if (rawOffers.size() > MAX_OFFERS) {
      throw new IllegalArgumentException("Seed Market offer list is too large.");
    }
    List<OfferView> offers = new ArrayList<>(rawOffers.size());
    // Offers keep the payload's order, and a single invalid offer aborts the whole decode.
    for (int i = 0; i < rawOffers.size(); i++) offers.add(OfferView.decode(rawOffers.func_150305_b(i)));
    boolean terminal = payload.func_74767_n("terminal");
    String terminalMessage = cleanText(payload.func_74779_i("terminal_message"), MAX_TEXT);
    // Result fields sit flat in the top-level compound under result_ keys and are read only when
    // has_result is set.
    ActionResult actionResult = payload.func_74767_n("has_result")
        ? ActionResult.decode(payload)
        : null;
    return new SeedMarketSnapshot(
        sessionId,
        merchantId,
        merchantEntityId,
        dimension,
        revision,
        catalogHash,
        ryo,
        status,
        available,
        cleanText(payload.func_74779_i("integration_message"), MAX_TEXT),
        offers,
        terminal,
        terminalMessage,
        actionResult);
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

  public CompatibilityStatus getCompatibilityStatus() {
    return compatibilityStatus;
  }

  public boolean isIntegrationAvailable() {
    return integrationAvailable;
  }

  public String getIntegrationMessage() {
    return integrationMessage;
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

  /**
   * The namespace is optional: " Wheat_Seeds " becomes "wheat_seeds" and "minecraft:wheat_seeds"
   * passes, but a second colon, a space or an id over 96 characters throws.
   */
  private static String cleanOfferId(String raw) {
    String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    if (value.isEmpty()
        || value.length() > 96
        || !value.matches("[a-z0-9_.-]+(?::[a-z0-9_./-]+)?")) {
      throw new IllegalArgumentException("Invalid Seed Market offer id.");
    }
    return value;
  }

  /**
   * Unlike offer ids, the colon is required, so "wheat" alone is rejected, and callers pass their
   * own length limit, 96 for dimensions and 128 for items.
   */
  private static String cleanNamespacedId(String raw, int maxLength) {
    String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    if (value.isEmpty()
        || value.length() > maxLength
        || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("Invalid namespaced identifier.");
    }
    return value;
  }

  /**
   * Categories allow only letters, digits, underscores and hyphens, 1 to 32 characters, so dots
   * and colons fail.
   */
  private static String cleanCategory(String raw) {
    String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    if (value.isEmpty() || value.length() > 32 || !value.matches("[a-z0-9_-]+")) {
      throw new IllegalArgumentException("Invalid Seed Market category.");
    }
    return value;
  }

  /**
   * Exactly 64 hex digits; uppercase input passes because it is lowercased first, while null or
   * blank fails the length test.
   */
  private static String cleanHash(String raw) {
    String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    if (value.length() != 64 || !value.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("Invalid Seed Market catalog hash.");
    }
    return value;
  }

  /**
   * Free text is only trimmed and capped in length, with its characters unrestricted; null becomes
   * an empty string.
   */
  private static String cleanText(String raw, int maxLength) {
    String value = raw == null ? "" : raw.trim();
    if (value.length() > maxLength) {
      throw new IllegalArgumentException("Seed Market text is too long.");
    }
    return value;
  }

  /**
   * Each constant carries the lowercase name used in the payload, and decode matches on that name
   * rather than on the constant name.
   */
  public enum CompatibilityStatus {
    MOD_NOT_LOADED("mod_not_loaded"),
    WAITING_FOR_TAGS("waiting_for_tags"),
    NO_REGISTERED_SEEDS("no_registered_seeds"),
    MISSING_REGISTRY_ITEMS("missing_registry_items"),
    SEED_TAG_INCOMPLETE("seed_tag_incomplete"),
    CATALOG_INVALID("catalog_invalid"),
    AVAILABLE("available");

    private final String wireName;

    CompatibilityStatus(String wireName) {
      this.wireName = wireName;
    }

    public String getWireName() {
      return wireName;
    }

    private static CompatibilityStatus decode(String raw) {
      String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
      // The format check runs before the lookup, so a value with digits or hyphens throws the
      // invalid-status error instead of the unknown-status one.
      if (value.isEmpty() || value.length() > MAX_COMPATIBILITY_STATUS || !value.matches("[a-z_]+")) {
        throw new IllegalArgumentException("Invalid Seed Market compatibility status.");
      }
      for (CompatibilityStatus candidate : values()) {
        if (candidate.wireName.equals(value)) return candidate;
      }
      throw new IllegalArgumentException("Unknown Seed Market compatibility status.");
    }

    /**
     * AVAILABLE requires the flag true; MOD_NOT_LOADED, WAITING_FOR_TAGS and NO_REGISTERED_SEEDS
     * require it false; the remaining three statuses accept either value.
     */
    private boolean acceptsAvailability(boolean available) {
      switch (this) {
        case AVAILABLE:
          return available;
        case MOD_NOT_LOADED:
        case WAITING_FOR_TAGS:
        case NO_REGISTERED_SEEDS:
          return !available;
        default:
          return true;
      }
    }
  }

  /**
   * One purchasable entry of the snapshot, with counts, price and the server's fit and
   * affordability flags for this client.
   */
  public static final class OfferView {
    private final String offerId;
    private final String itemId;
    private final int count;
    private final long ryoPrice;
    private final String category;
    private final int sortOrder;
    private final long ownedCount;
    private final boolean fits;
    private final boolean affordable;

    private OfferView(
        String offerId,
        String itemId,
        int count,
        long ryoPrice,
        String category,
        int sortOrder,
        long ownedCount,
        boolean fits,
        boolean affordable) {
      this.offerId = offerId;
      this.itemId = itemId;
      this.count = count;
      this.ryoPrice = ryoPrice;
      this.category = category;
      this.sortOrder = sortOrder;
      this.ownedCount = ownedCount;
      this.fits = fits;
      this.affordable = affordable;
    }

    private static OfferView decode(CompoundNBT tag) {
      String id = cleanOfferId(tag.func_74779_i("id"));
      String item = cleanNamespacedId(tag.func_74779_i("item"), 128);
      int count = tag.func_74762_e("count");
      long price = tag.func_74763_f("ryo");
      int sort = tag.func_74762_e("sort");
      long ownedCount = tag.func_74763_f("owned");
      // count must lie in 1 to 1,000,000, price must be at least 1 and owned in 0 to
      // MAX_DISPLAY_COUNT, while sort is unchecked and may be any int, including negative.
      if (count <= 0 || count > 1_000_000 || price <= 0 || ownedCount < 0
          || ownedCount > MAX_DISPLAY_COUNT) {
        throw new IllegalArgumentException("Invalid Seed Market offer values.");
      }
      return new OfferView(
          id,
          item,
          count,
          price,
          cleanCategory(tag.func_74779_i("category")),
          sort,
          ownedCount,
          tag.func_74767_n("fits"),
          tag.func_74767_n("affordable"));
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

    public String getCategory() {
      return category;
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
     * Both flags are used as sent by the server; nothing here recomputes them from the balance or
     * the price.
     */
    public boolean canPurchase() {
      return fits && affordable;
    }
  }

  /**
   * Outcome of the request whose nonce it carries, which SeedMarketClientState.accept matches
   * against its pending request.
   */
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
      String status = payload.func_74779_i("result_status").trim().toLowerCase(Locale.ROOT);
      // The nonce must be positive and the status, once trimmed and lowercased, exactly success or
      // rejected, so "SUCCESS" is accepted and any other value throws.
      if (nonce <= 0 || (!"success".equals(status) && !"rejected".equals(status))) {
        throw new IllegalArgumentException("Invalid Seed Market action result.");
      }
      return new ActionResult(
          nonce, status, cleanText(payload.func_74779_i("result_message"), MAX_TEXT));
    }

    public int getNonce() {
      return nonce;
    }

    /**
     * The status is stored already normalized, so an exact comparison is enough here.
     */
    public boolean isSuccess() {
      return "success".equals(status);
    }

    public String getMessage() {
      return message;
    }
  }
}
