/*
 * Client-side roll screen that takes one scroll's roll from the hold-to-roll press to the revealed
 * cards. A press sends a per-board roll packet, or for durable boards a review request confirmed
 * through the treasury's open intent. The server's answer arrives through acceptBatch or
 * acceptDurable, which rebuild the shared tags list and call start, and later through acceptClaim.
 * Every frame, renderCanvas first ticks watchServer, advance and retryClaims, then draws the stage
 * and the panel chosen by phase. Opening a tag sends its claim once, with timed resends. Durable
 * batches are acknowledged at most once per session through a static set, and leave routes back to
 * the caller.
 */
package net.mcreator.iceeramen.gui.scroll.roll;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollStrip;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollText.Face;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubRouter;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.gui.scroll.hub.TreasuryActions;
import net.mcreator.iceeramen.systems.economy.EnhancedEconomyCatalog;
import net.mcreator.iceeramen.systems.economy.VirtualAssetKey;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.RinneganPathProgression;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.progression.StorySealService;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * The one shared roll screen. Every scroll ({@link RollBoard}) rolls here.
 *
 * <ul>
 *   <li>STAGE (left) - the reaction strip for a single roll, or the cast for a
 *       batch (clan boards show the live roll call there).</li>
 *   <li>SINGLE - one name card with its rarity chip, verdict and odds.</li>
 *   <li>SPREAD - a batch becomes a grid of tags that open by tier; high tiers
 *       arrive sealed and are broken one by one. Tap an open tag to replay its
 *       reveal.</li>
 *   <li>GUIDE - the rates, credits and the hold-to-roll.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class RollScreen extends ScrollScreen {

    // ---- Canvas (landscape at the 900x540 grid) --------------------------

    private static final int X = 40;
    /**
     * Together with X, the canvas spans 40 to 920 across and 26 to 514 down; renderCanvas draws a
     * shadow offset by 3 and then the scroll body at these bounds.
     */
    private static final int Y = 26;
    private static final int W = 880;
    private static final int H = 488;
    /**
     * Multiplies the board's frame size in stage(), so a frame 200 wide is drawn 400 wide before
     * it is centred in the stage box.
     */
    private static final int SCALE = 2;

    /** The reaction stage (left). */
    private static final int STAGE_X = 60;
    /**
     * stage() centres the scaled strip in this box, e.g. a strip 400 wide starts at x = 60 + (460
     * - 400) / 2 = 90.
     */
    private static final int STAGE_Y = 104;
    private static final int STAGE_W = 460;
    private static final int STAGE_H = 380;
    /** The guide / reveal panel (right). */
    private static final int PANEL_X = 540;
    /**
     * The panel ends at x 900; waiting() centres its text at 540 + 180 = 720.
     */
    private static final int PANEL_W = 360;

    /**
     * Handed to ScrollWidgets.holdButton with the current charge each idle frame; the roll fires
     * on the frame the returned charge reaches 1.
     */
    private static final long CHARGE_MS = 1400L;
    private static final long DRAIN_MS = 500L;
    /**
     * watchServer drops a roll back to IDLE when it has stayed in SENT longer than this.
     */
    private static final long SENT_TIMEOUT_MS = 20_000L;

    /**
     * A returnProduct equal to this makes leave() reopen the hub on its missions section rather
     * than a store page.
     */
    public static final String STORY_RETURN = "story";

    /**
     * Not final: acceptBatch, acceptDurable and the clan reroll/enhanced switch in guide() all
     * replace it.
     */
    private RollBoard board;
    /**
     * Null, or a tutorial session, makes leave() close the screen outright.
     */
    private final String returnProduct;

    /**
     * IDLE and SENT draw the guide; SINGLE and MULTI draw the reveal panels.
     */
    private enum Phase { IDLE, SENT, SINGLE, MULTI }

    /** Tag-stage sub-phases for batch rolls. */
    private enum Stage { CAST, SPREAD, SEALS, TALLY }

    /**
     * DOWN is face down, TELL flashes its tier before opening, OPEN is revealed with its claim
     * sent, and HELD is sealed until broken.
     */
    enum TagState { DOWN, TELL, OPEN, HELD }

    /** One card of a roll. */
    static final class Tag {
        /**
         * The server's card index in a batch, used in claim packets and matched by acceptClaim;
         * for durable reveals it is the list position.
         */
        int index;
        String id = "";
        String strip = "";
        String name = "";
        String branch = "";
        /**
         * Tier names feed RollBoard.rank, rarityColor and tell(), so an unset tier is treated as
         * Common.
         */
        String tier = "Common";
        /**
         * Null until a reveal fills it from the board or the result's icon path.
         */
        String icon;
        /** A Rinnegan path result. */
        boolean path;
        /** Arrives sealed (HELD) in a batch. */
        boolean held;
        TagState st = TagState.DOWN;
        /**
         * Set on the first open() or when the card arrives already delivered; allClaimed only
         * checks this flag, not the server's answer.
         */
        boolean claimSent;
        /** Claim bookkeeping (retries). */
        long claimAt;
        /**
         * Counts claim sends; retryClaims stops resending once this reaches CLAIM_TRIES.
         */
        int claimTries;
        /** Resolved outcome, from the server. */
        boolean resolved;
        /**
         * Set from the server by acceptClaim, or locally for durable cards; NEW stamps and counts
         * require resolved as well.
         */
        boolean isNew;
        String effect = "";
        String milestone = "";
        String mark = "";
        /** The durable card's asset key. */
        String assetKey = "";
        /** Trade fee of an implant; 0 when there is none. */
        long fee;
    }

    // ---- Session state ----------------------------------------------------

    private Phase phase = Phase.IDLE;
    /**
     * At least 1; again() clamps it to the credits left.
     */
    private int count = 1;
    /**
     * Charge from 0 to 1; it drives the idle glow, the charge frame and the shake while IDLE, and
     * reads as full while SENT.
     */
    private float charge;
    /**
     * SINGLE measures its reaction timeline from here, and watchServer measures the SENT timeout
     * from here.
     */
    private long phaseAt;
    /** Durable boards: true between the press and the server's open intent. */
    private boolean awaitingIntent;
    /** The intent this screen acted on, so a stale one cannot fire twice. */
    private String handledIntent = "";
    /**
     * Empty means no live batch, so isBatch rejects every id and retryClaims and finishBatch do
     * nothing.
     */
    private String batchId = "";
    /** The reveal's type string. */
    private String revealType = "";
    /**
     * Read from the batch reveal; it disables ROLL AGAIN and makes leave() close the screen.
     */
    private boolean tutorial;
    private final List<Tag> tags = new ArrayList<>();

    /**
     * The batch sub-phase moves CAST, SPREAD, then SEALS or TALLY; stageAt marks when the current
     * one began.
     */
    private Stage stage = Stage.CAST;
    private long stageAt;
    /**
     * Index of the next tag SPREAD will turn; nextAt is the earliest time for that step.
     */
    private int cursor;
    private long nextAt;
    /**
     * Index of the tag whose seal is breaking or replaying, or -1; spotAt can lie in the future to
     * give a pause before a chained seal.
     */
    private int spot = -1;
    private long spotAt;
    /**
     * spotChain moves on to the next seal when this one ends; spotReplay marks a replay that must
     * not claim; spotFlipped records that the 70% claim point has passed.
     */
    private boolean spotChain;
    private boolean spotReplay;
    private boolean spotFlipped;
    /**
     * The open tag whose details the TALLY summary shows, or -1; it gets a dark outer frame in the
     * grid.
     */
    private int selected = -1;
    private boolean sortByTier;
    /**
     * Per-instance guard so finishBatch sends its acknowledgement once for the current batch.
     */
    private boolean acknowledged;

    /**
     * An unanswered claim is resent every 1.5 s, up to 4 sends in all counting the first.
     */
    private static final long CLAIM_RETRY_MS = 1500L;
    private static final int CLAIM_TRIES = 4;

    /** Opens the story-seal board for an arc. */
    public static void openStorySeal(String arc, int count, String returnProduct) {
        // The arc is kept on RollBoard, where roll() reads it for the story seal packet; a null
        // arc becomes the empty string.
        RollBoard.sealArc = arc == null ? "" : arc;
        Minecraft.func_71410_x().func_147108_a(
                new RollScreen(RollBoard.STORY_SEAL, count, returnProduct));
    }

    public RollScreen(RollBoard board, int count, String returnProduct) {
        // The screen title is fixed to the first board, even though the board can change later.
        super(new StringTextComponent(board.title));
        this.board = board;
        // A count below 1 is raised to 1, and phaseAt starts at construction time.
        this.count = Math.max(1, count);
        this.returnProduct = returnProduct;
        this.phaseAt = System.currentTimeMillis();
    }

    /**
     * Reads the static set, so the answer covers every RollScreen opened in this session.
     */
    public static boolean acknowledged(String batchId) {
        return ACKNOWLEDGED.contains(batchId);
    }

    /** Acknowledges a durable reveal once. */
    public static void acknowledgeBatch(String batchId) {
        // Set.add returns false for a repeat, so only the first call for a non-empty id sends
        // acknowledge_reveal; this does not set any instance's acknowledged flag.
        if (batchId != null && !batchId.isEmpty() && ACKNOWLEDGED.add(batchId)) {
            CompoundNBT p = new CompoundNBT();
            p.func_74778_a("batch_id", batchId);
            TreasuryActions.bossDrop("acknowledge_reveal", p);
        }
    }

    public RollBoard board() {
        return board;
    }

    /** The screen never closes on Escape; back goes through {@link #onBack}. */
    @Override
    public boolean func_231177_au__() {
        return false;
    }

    /**
     * An empty batchId never matches, not even an empty id.
     */
    public boolean isBatch(String id) {
        return !batchId.isEmpty() && batchId.equals(id);
    }

    /** True while a roll is waiting on the server or being revealed. */
    public boolean busy() {
        // SINGLE and MULTI count as busy until again() returns to IDLE, even after all tags are
        // open.
        return phase != Phase.IDLE;
    }

    /**
     * Feed a server batch result in as the live session, unless it is the batch
     * already shown.
     */
    public void acceptBatch(CompoundNBT reveal) {
        // The reveal type picks the board; an unknown type or the batch already on screen is
        // ignored, so a repeated delivery does not restart the reveal.
        RollBoard b = RollBoard.forRevealType(reveal.func_74779_i("type"));
        if (b == null || isBatch(reveal.func_74779_i("id"))) {
            return;
        }
        // A batch for another scroll switches this screen to that scroll's board.
        board = b;
        // The story seal's arc rides the reveal.
        if (b == RollBoard.STORY_SEAL) {
            RollBoard.sealArc = reveal.func_74779_i("arc");
        }
        batchId = reveal.func_74779_i("id");
        revealType = reveal.func_74779_i("type");
        tutorial = reveal.func_74767_n("tutorial");
        tags.clear();
        // Each result is read as a compound; swords_drawn below is read as a list of strings.
        ListNBT results = reveal.func_150295_c("results", 10);
        // Swords drawn before: a sword not seen yet arrives HELD.
        ListNBT drawn = IceeMenuClientState.getDna().func_150295_c("swords_drawn", 8);
        Set<String> seenSword = new HashSet<>();
        for (int i = 0; i < drawn.size(); i++) {
            seenSword.add(drawn.func_150307_f(i));
        }
        for (int i = 0; i < results.size(); i++) {
            CompoundNBT r = results.func_150305_b(i);
            Tag t = new Tag();
            t.index = r.func_74762_e("index");
            t.id = r.func_74779_i("result_id");
            t.strip = b.stripFor(t.id);
            t.path = RollBoard.isPath(t.id);
            t.tier = RollBoard.tierName(r.func_74779_i("rarity"));
            if (b.clanBoard()) {
                // An empty clan_display falls back to the plain display name.
                t.name = r.func_74779_i("clan_display").isEmpty() ? r.func_74779_i("display") : r.func_74779_i("clan_display");
                String br = r.func_74779_i("branch_display");
                // A branch named the same as its clan is blanked so the card does not read "Name -
                // Name".
                t.branch = br.equals(t.name) ? "" : br;
                // The branch icon wins over the clan icon when there is one.
                String icon = r.func_74779_i("branch_icon").isEmpty() ? r.func_74779_i("icon") : r.func_74779_i("branch_icon");
                t.icon = RollBoard.mod(icon);
            } else {
                t.name = r.func_74779_i("display");
                // These four boards take the icon from the board by result id; the others use the
                // result's own icon path.
                t.icon = (b == RollBoard.SWORD || b == RollBoard.OUTFIT
                        || b == RollBoard.HALLOWEEN_WEAPON || b == RollBoard.STORY_SEAL)
                        ? b.iconFor(t.id) : RollBoard.mod(r.func_74779_i("icon"));
                // A story seal names its piece under the card.
                if (b == RollBoard.STORY_SEAL) {
                    t.branch = StorySealService.pieceName(r.func_74779_i("piece"));
                }
            }
            if (b == RollBoard.SWORD) {
                // Set.add is true only the first time, so a sword never drawn is sealed and
                // repeats open normally; two copies of a new sword in one batch seal only the
                // first.
                t.held = seenSword.add(t.id);
            } else {
                // On other boards, Rinnegan paths and tiers of rank 5 or above arrive sealed.
                t.held = t.path || RollBoard.rank(t.tier) >= 5;
            }
            // A card already claimed server-side starts OPEN, resolved and with its claim marked
            // sent, so SPREAD skips it and no claim is sent.
            if (r.func_74767_n("claimed")) {
                // Already claimed server-side: shown open, never claimed again.
                t.st = TagState.OPEN;
                t.claimSent = true;
                t.resolved = true;
                t.held = false;
            }
            tags.add(t);
        }
        // start() picks SINGLE for one card and MULTI otherwise; with no results it takes the
        // MULTI branch with an empty grid.
        start();
    }

    /**
     * Load a durable pull's reveal, unless it is already shown or acknowledged.
     * Its cards are already delivered, so none of them needs a claim.
     */
    public void acceptDurable(CompoundNBT reveal) {
        // Durable reveals use batch_id and reveal_type keys, and are also dropped when already
        // acknowledged this session, so a delivered pull is not shown twice.
        RollBoard b = RollBoard.forRevealType(reveal.func_74779_i("reveal_type"));
        if (b == null
                || isBatch(reveal.func_74779_i("batch_id"))
                || ACKNOWLEDGED.contains(reveal.func_74779_i("batch_id"))) {
            return;
        }
        board = b;
        batchId = reveal.func_74779_i("batch_id");
        revealType = reveal.func_74779_i("reveal_type");
        // The reveal ends the press's wait for an open intent, and a new batch needs its own
        // acknowledgement.
        awaitingIntent = false;
        acknowledged = false;
        tags.clear();
        ListNBT cards = reveal.func_150295_c("cards", 10);
        for (int i = 0; i < cards.size(); i++) {
            CompoundNBT c = cards.func_150305_b(i);
            Tag t = new Tag();
            // Cards take their list position as index, since no claim is ever sent for them.
            t.index = i;
            t.assetKey = c.func_74779_i("asset_key");
            t.name = c.func_74779_i("display");
            t.tier = RollBoard.tierName(c.func_74779_i("rarity"));
            t.icon = RollBoard.mod(c.func_74779_i("icon"));
            // A key that fails to parse throws, and the card then counts as new with an empty id.
            try {
                VirtualAssetKey key = VirtualAssetKey.parse(t.assetKey);
                t.id = key.getResultId();
                if (key.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT) {
                    // Implants carry a trade fee from the catalog and a branch name, are new only
                    // when the player lacks that clan or branch, and are renamed "<clan> Clan
                    // Implant".
                    t.fee = EnhancedEconomyCatalog.getTradeFee(key);
                    t.branch = branchName(key.getResultId(), key.getBranchId());
                    t.isNew = !alreadyCarries(key.getResultId(), key.getBranchId());
                    t.name = RollBoard.displayClan(key.getResultId()) + " Clan Implant";
                } else if (key.getKind()
                        == VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK) {
                    // A branch on a contract key marks a duplicate.
                    t.isNew = !key.hasBranch();
                } else {
                    t.isNew = true;
                }
            } catch (RuntimeException ignored) {
                t.isNew = true;
            }
            t.strip = b.stripFor(t.id);
            t.path = RollBoard.isPath(t.id);
            t.held = t.path || RollBoard.rank(t.tier) >= 5;
            // Marking every card resolved and claimed keeps open() from sending claims and lets
            // allClaimed hold from the start.
            t.resolved = true;
            t.claimSent = true;
            // An implant the player already carries can be kept or traded.
            t.effect = t.isNew ? ""
                    : (b == RollBoard.CLAN_ENHANCED
                            ? "OWNED \u00b7 KEEP OR TRADE" : b.dupText);
            tags.add(t);
        }
        start();
    }

    /** The branch's name, only when it differs from the clan's own name. */
    private static String branchName(String clanId, String branchId) {
        // No branch id gives the empty string at once.
        if (branchId == null || branchId.isEmpty()) {
            return "";
        }
        // Scans the clan definitions for the matching clan and returns its branch's display name
        // only when it differs from the clan's; no match, or a matching name, gives "".
        for (ShinobiRollService.ClanDefinition c : ShinobiRollService.getClanDefinitions(true)) {
            ShinobiRollService.ClanBranchDefinition b = c.getId().equals(clanId)
                    ? c.getBranch(branchId) : null;
            if (b != null && !b.getDisplayName().equals(c.getDisplayName())) {
                return b.getDisplayName();
            }
        }
        return "";
    }

    /** Whether the player already owns the clan and branch an implant grants.
     *  Hyuga, Tsuchigumo and the wood branch always count as new. */
    private static boolean alreadyCarries(String clanId, String branchId) {
        // These two clans return false before any lookup, so their implants always show as new.
        if ("hyuga".equals(clanId) || "tsuchigumo".equals(clanId)) {
            return false;
        }
        // Only the clan with the given id is checked; if none matches, the implant counts as new.
        for (ShinobiRollService.ClanDefinition c : ShinobiRollService.getClanDefinitions(true)) {
            if (!c.getId().equals(clanId)) {
                continue;
            }
            // An empty branch id means the clan's first branch; an unknown branch id leaves b
            // null.
            ShinobiRollService.ClanBranchDefinition b = branchId == null || branchId.isEmpty()
                    ? c.getBranches().get(0) : c.getBranch(branchId);
            if (b == null) {
                // With no branch to check, owning the clan unlock alone decides.
                return RollBoard.owned(c.getUnlockId());
            }
            // The wood branch always counts as new.
            if ("wood".equals(b.getId())) {
                return false;
            }
            // Otherwise the player carries it only when both the clan and the branch unlock are
            // owned.
            return RollBoard.owned(c.getUnlockId()) && RollBoard.owned(b.getUnlockId());
        }
        return false;
    }

    public void acceptClaim(CompoundNBT r) {
        // Answers for another batch are ignored.
        if (!isBatch(r.func_74779_i("batch_id"))) {
            return;
        }
        for (Tag t : tags) {
            // Every tag with the answered index is updated, not only the first, and empty fields
            // overwrite earlier values.
            if (t.index == r.func_74762_e("index")) {
                t.resolved = true;
                t.isNew = r.func_74767_n("new");
                t.effect = r.func_74779_i("effect");
                t.milestone = r.func_74779_i("milestone");
                t.mark = r.func_74779_i("mark");
            }
        }
    }

    // ---- Flow --------------------------------------------------------------

    private void start() {
        // Resets the per-reveal view: full charge, no selection, no spot, roll order.
        long now = System.currentTimeMillis();
        this.charge = 1f;
        this.selected = -1;
        this.spot = -1;
        this.sortByTier = false;
        if (tags.size() == 1) {
            phase = Phase.SINGLE;
            phaseAt = now;
            Tag t = tags.get(0);
            // Clearing held keeps a high tier in a single roll from waiting for a seal break.
            t.held = false; // a single roll never waits behind a seal
            if (t.st == TagState.OPEN) {
                // Already claimed: start past the reaction.
                phaseAt = now - stripMs(t) - 400L;
            }
        } else {
            // A batch always begins with the cast; cursor starts at the first tag.
            phase = Phase.MULTI;
            phaseAt = now;
            stage = Stage.CAST;
            stageAt = now;
            cursor = 0;
        }
    }

    private long stripMs(Tag t) {
        // Reaction strips play at 14 frames per second, so 28 frames last 28 * 1000 / 14 = 2000
        // ms.
        return board.reactFrames(t.strip) * 1000L / 14L;
    }

    private long castMs() {
        // The cast lasts its frames at 14 fps, or 700 ms when the board has no cast art.
        return board.castFrames > 0 ? board.castFrames * 1000L / 14L : 700L;
    }

    /** Open (claim) a tag - one claim per tag, retried on silence. */
    private void open(Tag t) {
        // The state is set to OPEN on every call, but the claim only on the first, so reopening or
        // revealing all is harmless to the server.
        t.st = TagState.OPEN;
        if (!t.claimSent) {
            t.claimSent = true;
            sendClaim(t);
        }
    }

    private void retryClaims(long now) {
        // No batch or a durable board means nothing to retry.
        if (batchId.isEmpty() || board.durable) {
            return;
        }
        for (Tag t : tags) {
            // Resends only claims already sent once but still unanswered, while fewer than 4 sends
            // have gone out and 1.5 s have passed since the last: sends at t, about t+1.5 s, t+3 s
            // and t+4.5 s, then it gives up.
            if (t.claimSent && !t.resolved && t.claimTries > 0 && t.claimTries < CLAIM_TRIES
                    && now - t.claimAt >= CLAIM_RETRY_MS) {
                sendClaim(t);
            }
        }
    }

    private void sendClaim(Tag t) {
        // The time and count are updated before the switch, so even boards with no claim packet
        // use up their tries.
        t.claimAt = System.currentTimeMillis();
        t.claimTries++;
        // Each board claims through its own packet.
        switch (board) {
            case CLAN:
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.ClaimClanBatchCardC2SPacket(batchId, t.index));
                break;
            case SAGE:
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.ClaimSageModeBatchCardC2SPacket(batchId, t.index));
                break;
            case SWORD:
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.ClaimSwordBatchCardC2SPacket(batchId, t.index));
                break;
            case OUTFIT:
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.ClaimOutfitBatchCardC2SPacket(batchId, t.index));
                break;
            case HALLOWEEN_WEAPON:
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.ClaimHalloweenWeaponBatchCardC2SPacket(batchId, t.index));
                break;
            case STORY_SEAL:
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.ClaimStorySealCardC2SPacket(batchId, t.index));
                break;
            default:
                break;
        }
    }

    /** Per-tier tell timing: {warnMs, revealGapMs}. Common opens without
     *  warning; higher tiers stall on the card before they show. */
    private static long[] tell(String tier) {
        // Returns {warnMs, revealGapMs}. Any tier other than the three named, higher ones
        // included, opens at once with a 120 ms gap.
        switch (tier) {
            case "Uncommon":
                return new long[]{160, 150};
            case "Rare":
                return new long[]{440, 170};
            case "Epic":
                return new long[]{640, 190};
            default:
                return new long[]{0, 120};
        }
    }

    /**
     * Counts sealed tags; SEALS and the button labels read it.
     */
    private int held() {
        int n = 0;
        for (Tag t : tags) {
            n += t.st == TagState.HELD ? 1 : 0;
        }
        return n;
    }

    /**
     * Counts revealed tags for the OPEN n/m progress text.
     */
    private int opened() {
        int n = 0;
        for (Tag t : tags) {
            n += t.st == TagState.OPEN ? 1 : 0;
        }
        return n;
    }

    /**
     * The first sealed tag in list order, or -1; seals are always broken from the front when
     * chained.
     */
    private int nextHeld() {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).st == TagState.HELD) {
                return i;
            }
        }
        return -1;
    }

    // ---- Tick (state machine) ----------------------------------------------

    private void advance(long now) {
        // A single roll claims its tag once 70% of the strip has played, e.g. at 1400 ms of a 2000
        // ms strip.
        if (phase == Phase.SINGLE) {
            Tag t = tags.get(0);
            if (t.st != TagState.OPEN && now - phaseAt >= stripMs(t) * 7 / 10) {
                open(t);
            }
            return;
        }
        // IDLE and SENT have no timeline to advance.
        if (phase != Phase.MULTI) {
            return;
        }
        // While a spot plays, the grid does not advance; a break claims at 70% unless it is a
        // replay.
        if (spot >= 0) {
            Tag t = tags.get(spot);
            long ms = stripMs(t);
            if (!spotReplay && !spotFlipped && now - spotAt >= ms * 7 / 10) {
                spotFlipped = true;
                open(t); // the reveal has shown, claim it now
            }
            // A break ends 600 ms after its strip and a replay 700 ms after; a future spotAt makes
            // the difference negative, so the chained pause holds here.
            if (now - spotAt >= (spotReplay ? ms + 700 : ms + 600)) {
                endSpot(now);
            }
            return;
        }
        // The cast holds 420 ms past its length, then the first spread step comes 60 ms later.
        if (stage == Stage.CAST && now - stageAt >= castMs() + 420) {
            stage = Stage.SPREAD;
            stageAt = now;
            nextAt = now + 60;
        }
        if (stage == Stage.SPREAD && now >= nextAt) {
            // Tags already open, from the server or an earlier reveal, are skipped without a
            // delay.
            while (cursor < tags.size() && tags.get(cursor).st == TagState.OPEN) {
                cursor++;
            }
            if (cursor >= tags.size()) {
                // Once every tag has been passed, remaining seals send the batch to SEALS,
                // otherwise to TALLY.
                stage = held() > 0 ? Stage.SEALS : Stage.TALLY;
                return;
            }
            Tag t = tags.get(cursor);
            // A sealed tag turns HELD and the spread pauses 300 ms before the next.
            if (t.st == TagState.DOWN && t.held) {
                t.st = TagState.HELD; // a seal stands in the way
                cursor++;
                nextAt = now + 300;
            } else if (t.st == TagState.DOWN) {
                // A tier with a warning first shows TELL and stays at the cursor; e.g. Rare tells
                // for 440 ms, opens on the next step, and the one after waits 170 ms.
                long[] tf = tell(t.tier);
                if (tf[0] > 0) {
                    t.st = TagState.TELL;
                    nextAt = now + tf[0];
                } else {
                    // A tier without a warning opens now and moves on after its gap.
                    open(t);
                    cursor++;
                    nextAt = now + tf[1];
                }
            } else if (t.st == TagState.TELL) {
                open(t);
                cursor++;
                nextAt = now + tell(t.tier)[1];
            } else {
                cursor++;
            }
        }
    }

    private void breakSeal(int i, boolean chain) {
        // A second break is refused while one is playing.
        if (spot >= 0) {
            return;
        }
        spot = i;
        spotAt = System.currentTimeMillis();
        spotChain = chain;
        spotReplay = false;
        spotFlipped = false;
        selected = -1;
    }

    /**
     * Replaying is refused while a spot plays; the replay selects the tag and marks it flipped so
     * no claim is sent.
     */
    private void replay(int i) {
        if (spot >= 0) {
            return;
        }
        spot = i;
        spotAt = System.currentTimeMillis();
        spotChain = false;
        spotReplay = true;
        spotFlipped = true;
        selected = i;
    }

    /**
     * Opening here covers breaks that ended before the 70% claim point was seen.
     */
    private void endSpot(long now) {
        if (!spotReplay) {
            open(tags.get(spot));
        }
        // Replays never chain, and a break ends by choosing SEALS or TALLY from the seals left.
        boolean chain = spotChain && !spotReplay;
        spot = -1;
        int next = nextHeld();
        stage = next >= 0 ? Stage.SEALS : Stage.TALLY;
        if (chain && next >= 0) {
            breakSeal(next, true);
            // The next seal in a chain starts 350 ms in the future; advance waits out the negative
            // time.
            spotAt = now + 350; // a beat before the next seal breaks
        }
    }

    /**
     * Ends any spot and opens every tag, DOWN and HELD alike, claiming each unsent one, then goes
     * straight to TALLY.
     */
    private void revealAll() {
        spot = -1;
        for (Tag t : tags) {
            open(t);
        }
        stage = Stage.TALLY;
    }

    /**
     * Skip handles three cases: the single reveal, the cast, and a playing spot; at any other
     * point it does nothing.
     */
    private void skip() {
        long now = System.currentTimeMillis();
        if (phase == Phase.SINGLE) {
            Tag t = tags.get(0);
            open(t);
            // Back-dates the single timeline past the strip plus 400 ms; Math.min keeps it if it
            // is already further along.
            phaseAt = Math.min(phaseAt, now - stripMs(t) - 400);
            return;
        }
        if (stage == Stage.CAST) {
            stage = Stage.SPREAD;
            stageAt = now;
            // Ends the cast at once and lets the spread start on this frame.
            nextAt = now;
            return;
        }
        if (spot >= 0) {
            // Moves spotAt past the end, so advance claims a break and calls endSpot in the same
            // call; a chained break then starts the next seal after its pause.
            spotAt = now - stripMs(tags.get(spot)) - 700;
            advance(now);
        }
    }

    /**
     * True for an empty list; ROLL AGAIN, DONE and IMPLANT NOW wait on it.
     */
    private boolean allClaimed() {
        for (Tag t : tags) {
            if (!t.claimSent) {
                return false;
            }
        }
        return true;
    }

    /**
     * Enters SENT and sends the board's roll packet with the chosen count; start() leaves SENT
     * when the reveal arrives.
     */
    private void roll() {
        int n = count;
        phase = Phase.SENT;
        phaseAt = System.currentTimeMillis();
        switch (board) {
            case CLAN:
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.RollClanC2SPacket(n));
                break;
            case SAGE:
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.RollSageModeC2SPacket(n));
                break;
            case SWORD:
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.RollLegendaryWeaponC2SPacket(n));
                break;
            case OUTFIT:
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.RollOutfitBatchC2SPacket(n));
                break;
            case HALLOWEEN_WEAPON:
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.RollHalloweenWeaponBatchC2SPacket(n));
                break;
            case STORY_SEAL:
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new IceeMenuNetwork.RollStorySealC2SPacket(RollBoard.sealArc, n));
                break;
            default: {
                // Durable pull: the press asks the server to open a review; the
                // open is confirmed in watchServer once its intent arrives.
                CompoundNBT p = new CompoundNBT();
                // The review request names the board's credit key and count, and watchServer later
                // confirms the matching open intent.
                p.func_74778_a("asset_key", board.creditKey());
                p.func_74768_a("count", n);
                TreasuryActions.bossDrop("review_open", p);
                awaitingIntent = true;
                break;
            }
        }
    }

    /**
     * Confirms a new open intent for this board's product, once per intent,
     * and gives the roll up after a timeout.
     */
    private void watchServer(long now) {
        // Only SENT is watched; once a reveal has started another phase, no timeout applies.
        if (phase != Phase.SENT) {
            return;
        }
        if (awaitingIntent) {
            CompoundNBT intent = TreasuryActions.bossDrops().func_74775_l("open_intent");
            String id = intent.func_74779_i("intent_id");
            // The intent must be active, carry a non-empty id not handled before, and name this
            // board's credit key; the id is remembered so the same intent cannot be confirmed
            // twice.
            if (intent.func_74767_n("active") && !id.isEmpty()
                    && !id.equals(handledIntent)
                    && board.creditKey().equals(intent.func_74779_i("product_id"))) {
                handledIntent = id;
                awaitingIntent = false;
                TreasuryActions.bossDropId("confirm_open", "intent_id", id);
            }
        }
        // The timeout counts from the press whether or not an intent arrived, and resets the
        // charge so the player must hold again.
        if (now - phaseAt > SENT_TIMEOUT_MS) {
            phase = Phase.IDLE;
            charge = 0f;
            awaitingIntent = false;
            toast(ScrollIcons.set("act_lock"), "The roll did not start. The reason is in chat.");
        }
    }

    private void again() {
        // Acknowledges a durable batch before clearing it, since batchId is emptied below.
        finishBatch(false); // rolling again acknowledges this batch
        phase = Phase.IDLE;
        charge = 0f;
        tags.clear();
        batchId = "";
        // Clamps the count between 1 and the credits left: count 10 with 3 credits becomes 3, and
        // 0 credits gives 1.
        count = Math.max(1, Math.min(count, Math.max(1, board.credits())));
    }

    /** Durable batches already acknowledged this session. */
    static final Set<String> ACKNOWLEDGED = new HashSet<>();

    /** Acknowledges a durable batch once, then leaves if asked. */
    private void finishBatch(boolean leave) {
        // Only durable boards with a live batch acknowledge, once per instance, and the id joins
        // the static set before the request goes out.
        if (board.durable && !batchId.isEmpty() && !acknowledged) {
            acknowledged = true;
            ACKNOWLEDGED.add(batchId);
            CompoundNBT p = new CompoundNBT();
            p.func_74778_a("batch_id", batchId);
            TreasuryActions.bossDrop("acknowledge_reveal", p);
        }
        if (leave) {
            leave();
        }
    }

    private void leave() {
        Minecraft mc = Minecraft.func_71410_x();
        // A tutorial or a missing return product closes the screen by setting no screen.
        if (tutorial || returnProduct == null) {
            mc.func_147108_a(null);
        } else if (STORY_RETURN.equals(returnProduct)) {
            mc.func_147108_a(new ScrollHubScreen(HubSection.MISSIONS, STORY_RETURN).instant());
        } else if (!HubRouter.openStoreReturn(mc, returnProduct)) {
            mc.func_147108_a(HubRouter.vault());
        }
    }

    /** Applies the implant now; the batch is acknowledged first. */
    private void implant(Tag t) {
        // Acknowledging first keeps the reveal from reappearing, then apply_asset names the card's
        // key and the screen leaves.
        finishBatch(false);
        TreasuryActions.bossDropId("apply_asset", "asset_key", t.assetKey);
        leave();
    }

    @Override
    protected void onBack() {
        // Back does nothing while waiting on the server.
        if (phase == Phase.SENT) {
            return; // waiting on the server
        }
        // With unclaimed tags, back reveals instead of leaving: a single roll skips to its result
        // and a batch reveals all; only a later back leaves.
        if ((phase == Phase.MULTI || phase == Phase.SINGLE) && !allClaimed()) {
            if (phase == Phase.SINGLE) {
                skip(); // a tap opens the one tag
            } else {
                revealAll();
            }
            return;
        }
        // Idle screens and fully claimed reveals acknowledge any durable batch and then leave.
        finishBatch(true);
    }

    // ---- Render ------------------------------------------------------------

    @Override
    protected void renderCanvas(ScrollUi ui) {
        MatrixStack ms = ui.ms;
        long now = System.currentTimeMillis();
        // The state machine ticks before drawing, so this frame's drawing reflects claims and
        // stage changes made now.
        watchServer(now);
        advance(now);
        retryClaims(now);

        // Scroll body and header.
        ScrollKit.roller(ms, 30, 14, 900);
        ScrollKit.roller(ms, 30, 510, 900);
        ScrollDraw.fill(ms, X + 3, Y + 3, W, H, 0x40281408);
        ScrollKit.scrollBody(ms, X, Y, W, H);
        // The enhanced clan board uses gold for the label, its stage glow and its buttons.
        boolean gold = board == RollBoard.CLAN_ENHANCED;
        ScrollText.drawCentered(ms, Face.LABEL,
                ScrollText.fit(Face.LABEL, board.labelText(), 800), 480, 42,
                gold ? 0xFF9C7420 : 0xFFA82E24);
        ScrollText.drawCentered(ms, Face.TITLE, board.title, 480, 55, 0xFF2A2118);
        ScrollText.drawCentered(ms, Face.BODY,
                ScrollText.fit(Face.BODY, board.intro, 800), 480, 82, 0xFF4A3B2A);

        stage(ui, now);

        // ---- The panel -----------------------------------------------
        switch (phase) {
            case SINGLE:
                // The result panel waits 350 ms past the strip; until then the panel says the seal
                // is answering.
                if (now - phaseAt >= stripMs(tags.get(0)) + 350) {
                    single(ui, now);
                } else {
                    waiting(ui, "THE SEAL ANSWERS...");
                }
                break;
            case MULTI:
                spread(ui, now);
                break;
            // IDLE and SENT both show the guide, where SENT shows a full, inert hold button.
            default:
                guide(ui, now);
                break;
        }
    }

    private void waiting(ScrollUi ui, String text) {
        ScrollText.drawCentered(ui.ms, Face.LABEL, text, PANEL_X + PANEL_W / 2, 294, 0xFF6E5B42);
    }

    // ---- The stage -------------------------------------------------------

    private void stage(ScrollUi ui, long now) {
        MatrixStack ms = ui.ms;
        // The strip is drawn at board size times SCALE and centred in the stage box; cx and cy are
        // its centre.
        int sw = board.frameW * SCALE;
        int sh = board.frameH * SCALE;
        int sx = STAGE_X + (STAGE_W - sw) / 2;
        int sy = STAGE_Y + (STAGE_H - sh) / 2;
        int cx = sx + sw / 2;
        int cy = sy + sh / 2;
        boolean gold = board == RollBoard.CLAN_ENHANCED;
        int glow = gold ? 0xE8B83A : 0x60AAFA;
        float glowA = 0f;

        // The tag whose reaction plays: the single roll, or the seal being
        // broken or replayed.
        Tag shown = null;
        // playMs stays -1 when no reaction plays, i.e. idle, waiting or a batch with no spot.
        long playMs = -1;
        if (phase == Phase.SINGLE) {
            shown = tags.get(0);
            playMs = now - phaseAt;
        } else if (phase == Phase.MULTI && spot >= 0) {
            shown = tags.get(spot);
            playMs = Math.max(0, now - spotAt);
        }

        // After 70% of the strip the glow takes the result's rarity colour at 0.33 strength, or a
        // shimmering Unique colour at 0.55.
        if (shown != null && playMs >= stripMs(shown) * 7 / 10) {
            boolean unique = "Unique".equals(shown.tier);
            glow = (unique ? ScrollPalette.uniqueShimmer(now) : RollBoard.rarityColor(shown.tier)) & 0xFFFFFF;
            glowA = unique ? 0.55f : 0.33f;
        } else if (phase == Phase.IDLE || phase == Phase.SENT) {
            // While idle the glow grows with the charge up to 0.4, and while waiting it sits at
            // 0.5.
            glowA = phase == Phase.SENT ? 0.5f : charge * 0.4f;
        } else if (phase == Phase.MULTI) {
            glow = gold ? 0xE8B83A : 0xA82E24;
            glowA = 0.12f;
        }
        // Three discs of radius 195, 150 and 105, largest first; alpha is glowA * 110 / (i + 1),
        // e.g. at 0.5 that is 13, 18 and 27.
        for (int i = 3; i >= 1; i--) {
            ScrollDraw.disc(ms, cx, cy, 60 + i * 45, ((int) (glowA * 110 / (i + 1)) << 24) | glow);
        }

        // The reaction strip. Charging shakes harder as the charge fills.
        int shake = 0;
        if (phase == Phase.IDLE || phase == Phase.SENT) {
            float c = phase == Phase.SENT ? 1f : charge;
            // The shake level follows the charge: above 0.05 is 1, above 0.5 is 2, above 0.85 is
            // 3.
            int lvl = c > 0.85f ? 3 : c > 0.50f ? 2 : c > 0.05f ? 1 : 0;
            boolean holding = phase == Phase.SENT || ui.held("roll.hold") || ui.keyHeld(GLFW.GLFW_KEY_SPACE);
            if (lvl > 0 && holding) {
                // Only a held press or SENT shakes: the offset flips sign every 80 ms, or every 50
                // ms at level 3, and moves by the level in pixels.
                shake = (now / (lvl == 3 ? 50 : 80) % 2 == 0 ? 1 : -1) * lvl;
            }
            // The charge frame is round(c * (frames - 1)), e.g. 12 frames at charge 0.5 gives
            // frame 6.
            int f = Math.round(c * (board.chargeFrames - 1));
            ScrollStrip.draw(ms, board.strip("charge"), sx + shake, sy, sw, sh,
                    f, board.frameW, board.frameH, board.chargeFrames);

            // With base Rinnegan, the rollable paths orbit the idle stage.
            if (board.clanBoard() && RollBoard.hasBaseRinnegan() && phase == Phase.IDLE) {
                pathRing(ms, ui, cx, cy, now);
            }
        } else if (shown != null) {
            int frames = board.reactFrames(shown.strip);
            // The reaction frame advances at 14 fps and holds on the last frame.
            int f = (int) Math.min(frames - 1, playMs * 14L / 1000);
            ResourceLocation react = board.strip(shown.strip);
            if (react != null) {
                ScrollStrip.draw(ms, react, sx, sy, sw, sh, f, board.frameW, board.frameH, frames);
            } else {
                // No reaction art: the last charge frame, then the result icon.
                ScrollStrip.draw(ms, board.strip("charge"), sx, sy, sw, sh,
                        board.chargeFrames - 1, board.frameW, board.frameH, board.chargeFrames);
                // Without reaction art, non-clan boards show the result icon on a rarity disc from
                // the 70% point.
                if (!board.clanBoard() && playMs >= stripMs(shown) * 7 / 10) {
                    int is = 96;
                    ScrollDraw.disc(ms, cx, cy, is / 2 + 10,
                            ScrollPalette.withAlpha(RollBoard.rarityColor(shown.tier), 96));
                    ScrollIcons.draw(ms, ui.canvas, shown.icon, cx - is / 2, cy - is / 2, is);
                }
            }
            // A white flash for the first 300 ms.
            if (playMs < 300) {
                ScrollDraw.disc(ms, cx, cy, sw / 2,
                        ((int) (0xF0 * (1f - playMs / 300f)) << 24) | 0xFFFFF8);
            }
            // Clan boards show the result's icon once the strip has played.
            if (board.clanBoard() && playMs >= stripMs(shown)) {
                int es = gold ? 34 : 52;
                if (gold) {
                    ScrollDraw.disc(ms, cx, sy + 140, es / 2 + 3, 0xFFFCF8EE);
                }
                ScrollIcons.draw(ms, ui.canvas, shown.icon, cx - es / 2, sy + 140 - es / 2, es);
            }
        } else if (phase == Phase.MULTI) {
            // Cast art plays at 14 fps during the cast, then holds its last frame through the rest
            // of the batch.
            if (stage == Stage.CAST && board.castFrames > 0) {
                int f = (int) Math.min(board.castFrames - 1, (now - stageAt) * 14L / 1000);
                ScrollStrip.draw(ms, new ResourceLocation(board.sheet("cast")), sx, sy, sw, sh,
                        f, board.frameW, board.frameH, board.castFrames);
            } else if (board.castFrames > 0) {
                ScrollStrip.draw(ms, new ResourceLocation(board.sheet("cast")), sx, sy, sw, sh,
                        board.castFrames - 1, board.frameW, board.frameH, board.castFrames);
            } else {
                // No cast art: the full charge shakes during the cast, then frame 0.
                int f = stage == Stage.CAST ? board.chargeFrames - 1 : 0;
                // Without cast art, the full charge frame shakes by 2 px every 60 ms during the
                // cast.
                int sk = stage == Stage.CAST ? (now / 60 % 2 == 0 ? 2 : -2) : 0;
                ScrollStrip.draw(ms, board.strip("charge"), sx + sk, sy, sw, sh,
                        f, board.frameW, board.frameH, board.chargeFrames);
            }
            // Clan boards show the live roll call once the cast is over.
            if (board.clanBoard() && stage != Stage.CAST) {
                tally(ms, ui, cx, sy + 140);
            }
        }

        // Skip is offered before a single result appears, and in a batch during the cast or while
        // a seal breaks or replays.
        boolean canSkip = (phase == Phase.SINGLE && now - phaseAt < stripMs(tags.get(0)) + 350)
                || (phase == Phase.MULTI && (stage == Stage.CAST || spot >= 0));
        if (canSkip && ScrollWidgets.button(ui, "roll.skip",
                460, 460, 60, 22, ScrollWidgets.QUIET, "SKIP", 0)) {
            skip();
        }
    }

    /** The rollable Rinnegan paths, orbiting the stage. */
    private void pathRing(MatrixStack ms, ScrollUi ui, int cx, int cy, long now) {
        List<RinneganPathProgression.PathDefinition> paths = RinneganPathProgression.getRollablePaths();
        // One full turn every 9 s, turning against the positive angle; the first path starts at
        // the top, and the others are evenly spaced on a 55 px radius.
        double spin = (now % 9000) / 9000.0 * Math.PI * 2;
        for (int i = 0; i < paths.size(); i++) {
            double a = -spin + i * Math.PI * 2 / Math.max(1, paths.size()) - Math.PI / 2;
            int px = cx + (int) (Math.cos(a) * 55), py = cy + (int) (Math.sin(a) * 55);
            ScrollDraw.disc(ms, px, py, 12, 0xFFEDE6F6);
            ScrollDraw.ring(ms, px, py, 12, 2, 0xFF4A2E7A);
            ScrollIcons.draw(ms, ui.canvas,
                    RollBoard.mod(paths.get(i).getIconTexturePath()), px - 9, py - 9, 18);
        }
    }

    // ---- The live tally ---------------------------------------------------

    /** The clan roll call: each clan of the ring lights up once opened, with its
     *  count and a NEW chip; opened paths gather in the centre. */
    private void tally(MatrixStack ms, ScrollUi ui, int cx, int cy) {
        // Only open tags count; LinkedHashMap keeps the order ids first opened in, and NEW needs a
        // resolved, new card.
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, Boolean> fresh = new LinkedHashMap<>();
        Map<String, String> tierOf = new LinkedHashMap<>();
        for (Tag t : tags) {
            if (t.st == TagState.OPEN) {
                counts.merge(t.id, 1, Integer::sum);
                tierOf.put(t.id, t.tier);
                if (t.resolved && t.isNew) {
                    fresh.put(t.id, true);
                }
            }
        }
        boolean gold = board == RollBoard.CLAN_ENHANCED;
        for (int k = 0; k < RollBoard.RING.length; k++) {
            String id = RollBoard.RING[k];
            // The k-th ring clan sits at k times 30 degrees round from the top on a 104 px radius,
            // since screen y grows downward.
            double a = -Math.PI / 2 + k * Math.PI / 6;
            int x = cx + (int) Math.round(104 * Math.cos(a));
            int y = cy + (int) Math.round(104 * Math.sin(a));
            int n = counts.getOrDefault(id, 0);
            if (n == 0) {
                ScrollDraw.disc(ms, x, y, 19, gold ? 0x991A1014 : 0x733A2E22);
            } else {
                String tier = tierOf.get(id);
                ScrollDraw.ring(ms, x, y, 21, 2, RollBoard.rarityBright(tier));
                ScrollDraw.ring(ms, x, y, 23, 1, RollBoard.rarityColor(tier));
                String pip = "x" + n;
                int pw = ScrollText.width(Face.BODY, pip) + 6;
                // The count pip sits 27 px further out along the clan's angle and the NEW chip 28
                // px inward.
                int px = x + (int) (27 * Math.cos(a)) - pw / 2;
                int py = y + (int) (27 * Math.sin(a)) - 6;
                ScrollDraw.fill(ms, px, py, pw, 12, 0xFF2A2118);
                ScrollDraw.frame(ms, px, py, pw, 12, 1, RollBoard.rarityColor(tier));
                ScrollText.draw(ms, Face.BODY, pip, px + 3, py + 3, 0xFFFBF3E4);
                if (fresh.containsKey(id)) {
                    int nx = x - (int) (28 * Math.cos(a)) - 12;
                    int ny = y - (int) (28 * Math.sin(a)) - 5;
                    ScrollKit.chip(ms, nx, ny, "NEW", 0xFFA82E24);
                }
            }
        }
        // Opened paths are not on the ring; they gather at the centre, where one path sits exactly
        // on it and several spread on a 20 px circle.
        List<String> pathIds = new ArrayList<>();
        for (String id : counts.keySet()) {
            if (RollBoard.isPath(id)) {
                pathIds.add(id);
            }
        }
        for (int j = 0; j < pathIds.size(); j++) {
            double a = -Math.PI / 2 + j * Math.PI * 2 / Math.max(1, pathIds.size());
            int r = pathIds.size() > 1 ? 20 : 0;
            int x = cx + (int) (r * Math.cos(a));
            int y = cy + (int) (r * Math.sin(a));
            ScrollDraw.disc(ms, x, y, 13, 0xFFEDE6F6);
            ScrollDraw.ring(ms, x, y, 14, 2, 0xFFA890D8);
            ScrollIcons.draw(ms, ui.canvas, board.iconFor(pathIds.get(j)), x - 10, y - 10, 20);
            String pip = "x" + counts.get(pathIds.get(j));
            ScrollText.draw(ms, Face.BODY, pip, x + 8, y + 8, 0xFF4A2E7A);
        }
    }

    // ---- The guide ----------------------------------------------------------

    private void guide(ScrollUi ui, long now) {
        MatrixStack ms = ui.ms;
        int x = PANEL_X, w = PANEL_W, y = STAGE_Y - 4;
        // Clan boards only: the reroll / enhanced switch.
        if (board.clanBoard() && phase == Phase.IDLE) {
            int bw = (w - 6) / 2;
            if (ScrollWidgets.button(ui, "roll.table.normal",
                    x, y, bw, 20, board == RollBoard.CLAN ? ScrollWidgets.SEAL : ScrollWidgets.QUIET,
                    "CLAN REROLL", 8)) {
                board = RollBoard.CLAN;
                count = 1;
            }
            if (ScrollWidgets.button(ui, "roll.table.enhanced",
                    x + bw + 6, y, bw, 20,
                    board == RollBoard.CLAN_ENHANCED ? ScrollWidgets.GOLD_BTN : ScrollWidgets.QUIET,
                    "ENHANCED \u00b7 IMPLANTS", 8)) {
                board = RollBoard.CLAN_ENHANCED;
                count = 1;
            }
            y += 26;
        }

        // Rates.
        ScrollText.draw(ms, Face.LABEL, board.guideTitle, x, y, 0xFF2A2118);
        // The sword board appends the first sword definition's chance as a per-sword rate.
        String note = board == RollBoard.SWORD
                ? board.guideNote + " \u00b7 "
                        + pct(ShinobiRollService.getSwordDefinitions().get(0).getChancePercent()) + " EACH"
                : board.guideNote;
        ScrollText.drawRight(ms, Face.BODY, note, x + w, y + 2, 0xFF6E5B42);
        ScrollDraw.hline(ms, x, y + 13, w, ScrollPalette.PAPER_LINE);
        y += 18;

        List<RollBoard.Row> rows = board.rows();
        // Rate rows are fitted above y 394 so the credits block below stays clear.
        int listBottom = 394;
        if (board.tierGuide()) {
            // Tier rates first, then the names that can come from each tier.
            // Proportional tier bar.
            Map<String, Double> tiers = board.tierTotals(rows);
            int bx = x;
            double total = 0.0;
            for (double v : tiers.values()) {
                total += v;
            }
            List<String> order = new ArrayList<>(tiers.keySet());
            Collections.reverse(order);
            for (String t : order) {
                // Each segment is at least 2 px and cut to the width left, e.g. a 25% tier on 360
                // px gets 90 px; the 1e-9 floor avoids dividing by zero.
                int seg = (int) Math.max(2, Math.round(w * tiers.get(t) / Math.max(1e-9, total)));
                seg = Math.min(seg, x + w - bx);
                ScrollDraw.fill(ms, bx, y, seg, 8, RollBoard.rarityColor(t));
                bx += seg;
            }
            ScrollDraw.frame(ms, x, y, w, 8, 1, 0xFF3A2E22);
            y += 14;

            // Rows are up to 30 px, shared out over the space left by the tier count.
            int rh = Math.min(30, (listBottom - y) / Math.max(1, tiers.size()));
            for (Map.Entry<String, Double> e : tiers.entrySet()) {
                String t = e.getKey();
                // Every row reserves a LEGENDARY-wide chip so the icons line up whatever the
                // tier's name.
                int cw = ScrollKit.chipWidth("LEGENDARY");
                ScrollKit.chip(ms, x, y + (rh - 12) / 2, t.toUpperCase(Locale.ROOT), RollBoard.rarityColor(t));
                int ix = x + cw + 8;
                int n = 0;
                for (RollBoard.Row r : rows) {
                    n += t.equals(r.tier) ? 1 : 0;
                }
                // Tiers with more than six names use 16 px icons; icons that would pass 64 px
                // short of the right edge are left out, which keeps the percentage clear.
                int is = n > 6 ? 16 : 20;
                for (RollBoard.Row r : rows) {
                    if (!t.equals(r.tier) || ix + is > x + w - 64) {
                        continue;
                    }
                    boolean hov = ui.region("roll.icon." + r.id, ix, y + (rh - is) / 2, is, is);
                    ScrollIcons.draw(ms, ui.canvas, r.icon, ix, y + (rh - is) / 2, is);
                    if (r.owned) {
                        ScrollDraw.frame(ms, ix - 1, y + (rh - is) / 2 - 1, is + 2, is + 2, 1, 0xFF3E7B4A);
                    }
                    if (hov) {
                        // Story seal tooltips show the piece count line; owned names add "Drawn
                        // before." on outfit and Halloween boards and "Already yours." elsewhere.
                        ui.tooltip(r.name, board == RollBoard.STORY_SEAL
                                ? t + "\n" + r.sub.toLowerCase(Locale.ROOT).replace("pieces", "pieces received")
                                : t + (r.owned ? (board == RollBoard.OUTFIT || board == RollBoard.HALLOWEEN_WEAPON
                                        ? "\nDrawn before." : "\nAlready yours.") : ""), r.icon);
                    }
                    ix += is + 3;
                }
                ScrollText.drawRight(ms, Face.LABEL, pct(e.getValue()), x + w, y + (rh - 10) / 2, 0xFF2A2118);
                ScrollKit.dashedRule(ms, x, y + rh - 1, w);
                y += rh;
            }
            if (board.clanBoard() && RollBoard.hasBaseRinnegan()) {
                ScrollText.drawFit(ms, Face.BODY,
                        "BASE RINNEGAN \u00b7 THE SIX PATHS JOIN THE MYTHIC TIER", x, y + 4, w, 0xFF4A2E7A);
            }
        } else {
            // Flat boards list one row per name, up to 32 px high, with the icon at most 24 px.
            int rh = Math.min(32, (listBottom - y) / Math.max(1, rows.size()));
            for (RollBoard.Row r : rows) {
                int is = Math.min(24, rh - 6);
                ScrollIcons.draw(ms, ui.canvas, r.icon, x + 2, y + (rh - is) / 2, is);
                ScrollText.drawFit(ms, Face.LABEL, r.name, x + is + 10, y + (r.sub.isEmpty() ? (rh - 10) / 2 : 3),
                        w - is - 150, 0xFF2A2118);
                if (!r.sub.isEmpty()) {
                    ScrollText.drawFit(ms, Face.BODY, r.sub, x + is + 10, y + rh - 11, w - is - 150,
                            r.owned ? 0xFF3E7B4A : 0xFF6E5B42);
                }
                String chip = r.tier.toUpperCase(Locale.ROOT);
                ScrollKit.chip(ms, x + w - 60 - ScrollKit.chipWidth(chip), y + (rh - 12) / 2, chip,
                        RollBoard.rarityColor(r.tier));
                ScrollText.drawRight(ms, Face.LABEL, pct(r.pct), x + w, y + (rh - 10) / 2, 0xFF2A2118);
                ScrollKit.dashedRule(ms, x, y + rh - 1, w);
                y += rh;
            }
        }

        // Credits, the count picker and the hold-to-roll.
        int have = board.credits();
        int cy = 402;
        int cx = x;
        // One button per count, 38 px apart; clicking sets the count even when the flags argument
        // is given 2.
        for (int n : RollBoard.COUNTS) {
            boolean on = count == n;
            if (ScrollWidgets.button(ui, "roll.count." + n, cx, cy, 34, 22,
                    on ? new ScrollWidgets.Style(0xFF4A3B2A, 0xFF2A2118, 0xFF16110C, 0xFF0E0A06, 0xFFFBF3E4)
                            : ScrollWidgets.QUIET,
                    "x" + n, (phase == Phase.IDLE && have >= n ? 0 : 2) | (on ? 1 : 0))) {
                count = n;
            }
            cx += 38;
        }
        ScrollIcons.draw(ms, ui.canvas, board.creditIcon(), x + w - 20, cy + 1, 20);
        ScrollText.drawRight(ms, Face.LABEL, have + " " + board.creditName(), x + w - 24, cy + 6, 0xFF2A2118);

        boolean holding = ui.held("roll.hold") || ui.keyHeld(GLFW.GLFW_KEY_SPACE);
        // The meter text prefers the waiting state, then a lack of credits, then the hold state,
        // then the prompt with the count.
        String meter = phase == Phase.SENT ? "THE SEAL STIRS..."
                : have < count ? "NOT ENOUGH CREDITS"
                : charge > 0 ? (holding ? "KEEP HOLDING" : "THE ENERGY DRAINS") : "HOLD TO ROLL x" + count;
        ScrollText.draw(ms, Face.LABEL, meter, x, cy + 30,
                have < count ? 0xFF7A1C16 : 0xFF234C84);
        float shownCharge = phase == Phase.SENT ? 1f : charge;
        ScrollText.drawRight(ms, Face.LABEL, Math.round(shownCharge * 100) + "%", x + w, cy + 30, 0xFF234C84);
        ScrollKit.bar(ms, x, cy + 44, w, 8, shownCharge, board == RollBoard.CLAN_ENHANCED ? 0xFFD4A83A : 0xFF3A6CAE, 0);
        // A roll needs IDLE and enough credits for the count; roll() runs on the frame the charge
        // returns full.
        boolean can = phase == Phase.IDLE && have >= count;
        ScrollWidgets.Style style = board == RollBoard.CLAN_ENHANCED ? ScrollWidgets.GOLD_BTN : ScrollWidgets.SEAL;
        if (phase == Phase.IDLE) {
            charge = ScrollWidgets.holdButton(ui, "roll.hold", x, cy + 58, w, 28, style,
                    have < count ? "NO CREDITS LEFT"
                            : board.hold,
                    can, charge, CHARGE_MS, DRAIN_MS, frameMs);
            if (can && charge >= 1f) {
                roll();
            }
        } else {
            // Away from IDLE the button is redrawn full and inactive, and its return value is
            // unused.
            ScrollWidgets.holdButton(ui, "roll.hold", x, cy + 58, w, 28, style,
                    "THE SEAL STIRS...", false, 1f, CHARGE_MS, DRAIN_MS, 0L);
        }
        ScrollText.drawFit(ms, Face.BODY, board.hint, x, cy + 92, w, 0xFF6E5B42);
    }

    /**
     * Values of 0.1 or more get two decimals and smaller ones three, e.g. 12.5 gives "12.50%" and
     * 0.05 gives "0.050%".
     */
    private static String pct(double p) {
        return p >= 1.0 ? String.format(Locale.ROOT, "%.2f%%", p)
                : String.format(Locale.ROOT, p < 0.1 ? "%.3f%%" : "%.2f%%", p);
    }

    // ---- Single roll ----------------------------------------------------------

    private void single(ScrollUi ui, long now) {
        MatrixStack ms = ui.ms;
        Tag t = tags.get(0);
        int x = PANEL_X, w = PANEL_W, cx = x + w / 2, y = 114;
        int col = RollBoard.rarityColor(t.tier);

        // Rarity rays.
        for (int a = 0; a < 360; a += 30) {
            double r = Math.toRadians(a + (now / 40 % 30));
            ScrollDraw.line(ms, cx + (int) (Math.cos(r) * 30), y + 50 + (int) (Math.sin(r) * 30),
                    cx + (int) (Math.cos(r) * 62), y + 50 + (int) (Math.sin(r) * 62), 3, 0, ScrollPalette.withAlpha(col, 112));
        }
        if (board == RollBoard.CLAN_ENHANCED) {
            ScrollDraw.disc(ms, cx, y + 50, 38, 0xFFFCF8EE);
            ScrollDraw.ring(ms, cx, y + 50, 38, 2, 0xFFD4A83A);
        }
        ScrollIcons.draw(ms, ui.canvas, t.icon, cx - 32, y + 18, 64);

        // Tier, name (with the branch), verdict.
        String rar = t.tier.toUpperCase(Locale.ROOT);
        ScrollKit.chip(ms, cx - ScrollKit.chipWidth(rar) / 2, y + 112, rar, col);
        String name = t.branch.isEmpty() ? t.name : t.name + " - " + t.branch;
        // The name uses the title face when it fits the panel, else the label face fitted to
        // width, which moves the verdict up by 10.
        Face face = ScrollText.width(Face.TITLE, name) <= w ? Face.TITLE : Face.LABEL;
        ScrollText.drawCentered(ms, face, ScrollText.fit(face, name, w), cx, y + 132, 0xFF2A2118);
        int ly = y + (face == Face.TITLE ? 160 : 150);
        // A path hit reads as the Rinnegan's moment, not as a duplicate.
        boolean dup = t.resolved && !t.isNew;
        // Paths get their own line; otherwise a duplicate uses the board's dupLine when it has
        // one, and {name} becomes the name with its branch.
        String line = t.path
                ? "Your Rinnegan awakens the " + t.name + "."
                : (dup && board.dupLine != null ? board.dupLine : board.line).replace("{name}", name);
        for (String l : ScrollText.wrap(Face.BODY, line, w - 20)) {
            ScrollText.drawCentered(ms, Face.BODY, l, cx, ly, 0xFF4A3B2A);
            ly += 10;
        }
        // Status order: sealing until resolved, enhanced keep-or-trade or ready, then any mark, a
        // path, the duplicate effect or text, and finally the board's new text.
        String status = !t.resolved
                ? "SEALING..."
                : board == RollBoard.CLAN_ENHANCED
                        ? (dup ? "ALREADY YOURS \u00b7 KEEP OR TRADE" : "IMPLANT READY")
                        : !t.mark.isEmpty() ? t.mark
                                : t.path ? "PATH AWAKENED"
                                : dup ? (t.effect.isEmpty() ? board.dupText : t.effect) : board.newText;
        ScrollKit.chip(ms, cx - ScrollKit.chipWidth(status) / 2, ly + 4, status,
                dup ? 0xFF8A7A64 : 0xFF3E7B4A);
        ly += 22;
        // A milestone takes the extra line; otherwise a new card's effect is shown there.
        if (!t.milestone.isEmpty()) {
            ScrollText.drawCentered(ms, Face.BODY, ScrollText.fit(Face.BODY, "+ " + t.milestone, w),
                    cx, ly, 0xFF3E7B4A);
            ly += 12;
        } else if (!t.effect.isEmpty() && !dup) {
            ScrollText.drawCentered(ms, Face.BODY, t.effect, cx, ly, 0xFF3E7B4A);
            ly += 12;
        }
        // Odds line: the trade fee when there is one, else the tier chance on
        // tier-guide boards or the name's own chance on flat boards.
        String fee;
        // The odds line shows the trade fee when there is one, the tier's total chance on tier
        // boards, or the name's own chance, 0 when it has no row.
        if (t.fee > 0) {
            fee = rar + " \u00b7 TRADE FEE " + String.format(Locale.ROOT, "%,d", t.fee) + " RYO";
        } else if (board.tierGuide()) {
            fee = rar + " \u00b7 "
                    + pct(board.tierTotals(board.rows()).getOrDefault(t.tier, 0.0)) + " TIER CHANCE";
        } else {
            double p = 0;
            for (RollBoard.Row r : board.rows()) {
                if (r.id.equals(t.id)) {
                    p = r.pct;
                }
            }
            fee = rar + " \u00b7 " + pct(p) + " CHANCE";
        }
        ScrollText.drawCentered(ms, Face.LABEL, fee, cx, ly + 2, 0xFF6E5B42);
        if (board == RollBoard.CLAN_ENHANCED) {
            ScrollText.drawCentered(ms, Face.BODY,
                    "Implants wait in your Boss Vault. Implant it now, or keep it to trade.",
                    cx, ly + 18, 0xFF4A3B2A);
        }

        // Actions.
        int by = 454;
        int bw = (w - 8) / 2;
        int have = board.credits();
        boolean claimed = allClaimed();
        // ROLL AGAIN waits for the claim, credits and a non-tutorial session; the credits in the
        // label are read fresh each frame.
        if (ScrollWidgets.button(ui, "roll.again",
                x, by, bw, 28, ScrollWidgets.QUIET,
                "ROLL AGAIN \u00b7 " + have + " LEFT",
                (!claimed || have <= 0 || tutorial ? 2 : 0) | 8)) {
            again();
        }
        // Only a new enhanced implant with a real asset key offers IMPLANT NOW, enabled once
        // claimed.
        if (board == RollBoard.CLAN_ENHANCED && t.isNew && !t.assetKey.isEmpty()
                && ScrollWidgets.button(ui, "roll.implant",
                x + bw + 8, by - 34, bw, 28, ScrollWidgets.GOLD_BTN, "IMPLANT NOW", claimed ? 0 : 2)) {
            implant(t);
        }
        // Durable boards head to the vault; both labels acknowledge and leave through finishBatch.
        String done = board.durable ? "TO THE VAULT" : "DONE";
        if (ScrollWidgets.button(ui, "roll.done",
                x + bw + 8, by, bw, 28, board == RollBoard.CLAN_ENHANCED ? ScrollWidgets.GOLD_BTN : ScrollWidgets.SEAL, done,
                claimed ? 0 : 2)) {
            finishBatch(true);
        }
    }

    // ---- Batch spread -------------------------------------------------------------

    private String tagTitle() {
        // Each board names its tags; CLAN and any board not listed read BLOOD TAGS.
        switch (board) {
            case SAGE:
                return "LEAF TAGS";
            case SWORD:
                return "MIST TAGS";
            case OUTFIT:
                return "LANTERN TAGS";
            case HALLOWEEN_WEAPON:
                return "COFFIN TAGS";
            case STORY_SEAL:
                return "SEAL TAGS";
            case CLAN_ENHANCED:
                return "IMPLANT TAGS";
            case SUMMON:
                return "CONTRACT TAGS";
            default:
                return "BLOOD TAGS";
        }
    }

    private void spread(ScrollUi ui, long now) {
        MatrixStack ms = ui.ms;
        int x = PANEL_X, w = PANEL_W, y = STAGE_Y - 4;
        int n = tags.size();

        ScrollText.draw(ms, Face.LABEL, tagTitle() + " \u00b7 x" + n, x, y + 4, 0xFF2A2118);
        // The header shows open progress during the spread, the seal count in SEALS, and in TALLY
        // becomes a button that toggles the sort.
        String prog = stage == Stage.TALLY ? (sortByTier ? "SORT \u00b7 TIER" : "SORT \u00b7 ROLLED")
                : stage == Stage.SEALS ? held() + " SEALED" : ("OPEN " + opened() + "/" + n);
        int pw = ScrollText.width(Face.BODY, prog) + 12;
        if (stage == Stage.TALLY) {
            if (ScrollWidgets.button(ui, "roll.sort", x + w - pw, y, pw, 18,
                    ScrollWidgets.QUIET, prog, 8)) {
                sortByTier = !sortByTier;
            }
        } else {
            ScrollText.drawRight(ms, Face.BODY, prog, x + w, y + 5, 0xFF6E5B42);
        }
        ScrollDraw.hline(ms, x, y + 21, w, ScrollPalette.PAPER_LINE);

        // The tag grid: five per row, centred in a fixed band.
        int gy = y + 28;
        int gh = 240;
        // Five tags per row: rows = ceil(n / 5), tw = (360 - 24) / 5 = 67, and th fits the 240 px
        // band, e.g. 10 tags give (240 - 6) / 2 = 117 and 5 tags 150.
        int rows = (n + 4) / 5;
        int tw = (w - 24) / 5;
        int th = Math.min(150, (gh - (rows - 1) * 6) / rows);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        // Sorting applies only in TALLY: highest rank first, then roll order, so equal tiers keep
        // their places.
        if (sortByTier && stage == Stage.TALLY) {
            order.sort((a, b) -> {
                int d = RollBoard.rank(tags.get(b).tier) - RollBoard.rank(tags.get(a).tier);
                return d != 0 ? d : a - b;
            });
        }
        // The grid is centred vertically in the band; 10 tags fill it exactly (2 * 117 + 6 = 240).
        int top = gy + (gh - (rows * th + (rows - 1) * 6)) / 2;
        for (int k = 0; k < n; k++) {
            int i = order.get(k);
            // Grid positions follow the display order k, while i still points at the tag, so
            // clicks and selection stay tied to the tag itself.
            int tx = x + k % 5 * (tw + 6);
            int ty = top + k / 5 * (th + 6);
            tag(ui, i, tx, ty, tw, th, now);
        }

        // Tier distribution bar and the summary lines.
        int by = gy + gh + 6;
        tierBar(ms, x, by, w);
        int ly = by + 26;
        List<String> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // Summary lines depend on the stage and selection; only the first three are drawn.
        if (stage == Stage.CAST || stage == Stage.SPREAD) {
            for (String l : ScrollText.wrap(Face.BODY, board.tagHint, w)) {
                lines.add(l);
                colors.add(0xFF4A3B2A);
            }
        } else if (stage == Stage.SEALS) {
            int h = held();
            lines.add(spot >= 0 ? "The seal breaks..."
                    : h + (h == 1 ? " seal still burns." : " seals still burn.")
                            + " Break them one by one, or reveal them all.");
            colors.add(0xFF4A3B2A);
        } else if (selected >= 0) {
            Tag t = tags.get(selected);
            String what = !t.resolved ? "SEALING"
                    : t.isNew ? (board == RollBoard.CLAN_ENHANCED ? "NEW IMPLANT"
                            : (t.effect.isEmpty() ? "NEW" : "NEW \u00b7 " + t.effect))
                            : (t.effect.isEmpty() ? board.dupText : t.effect);
            lines.add((t.branch.isEmpty() ? t.name : t.name + " - " + t.branch) + " \u00b7 "
                    + t.tier.toUpperCase(Locale.ROOT) + " \u00b7 " + what
                    + (t.fee > 0 ? " \u00b7 TRADE FEE "
                            + String.format(Locale.ROOT, "%,d", t.fee) + " RYO" : ""));
            colors.add(0xFF2A2118);
            lines.add("RINNEGAN".equals(t.mark)
                    ? "Rinnegan awakened. The six Paths join your next rolls."
                    : (!t.milestone.isEmpty() ? t.milestone : "Tap it again to go back to the tally."));
            colors.add(t.milestone.isEmpty() ? 0xFF4A3B2A : 0xFF3E7B4A);
        } else {
            // The final tally lists milestones; with none, it shows new against repeat counts with
            // a board-specific word for repeats.
            int fresh = 0;
            for (Tag t : tags) {
                if (!t.milestone.isEmpty()) {
                    lines.add("+ " + t.milestone);
                    colors.add(0xFF3E7B4A);
                }
                fresh += (t.resolved && t.isNew) ? 1 : 0;
            }
            if (lines.isEmpty()) {
                String rest = board == RollBoard.SWORD || board == RollBoard.OUTFIT
                        || board == RollBoard.HALLOWEEN_WEAPON || board == RollBoard.STORY_SEAL
                        ? " more copies"
                        : (board == RollBoard.CLAN ? " re-granted" : " already yours");
                lines.add(board == RollBoard.CLAN_ENHANCED
                        ? n + " implants sealed in your Boss Vault \u00b7 " + fresh
                                + " new to your blood. Tap a tag to replay its seal."
                        : fresh + " new \u00b7 " + (n - fresh) + rest
                                + ". Tap a tag to replay its seal.");
                colors.add(0xFF4A3B2A);
            }
        }
        for (int i = 0; i < lines.size() && i < 3; i++) {
            ScrollText.drawFit(ms, Face.BODY, lines.get(i), x, ly + i * 11, w, colors.get(i));
        }

        // Action buttons.
        int bty = 454;
        int bw = (w - 8) / 2;
        int have = board.credits();
        // TALLY offers ROLL AGAIN and DONE, both disabled while a replay plays; earlier stages
        // offer REVEAL ALL and the seal breaker.
        if (stage == Stage.TALLY) {
            if (ScrollWidgets.button(ui, "roll.again",
                    x, bty, bw, 28, ScrollWidgets.QUIET,
                    "ROLL AGAIN \u00b7 " + have + " LEFT",
                    (have <= 0 || spot >= 0 || tutorial ? 2 : 0) | 8)) {
                again();
            }
            String done = board.durable ? "TO THE VAULT" : "DONE";
            if (ScrollWidgets.button(ui, "roll.done",
                    x + bw + 8, bty, bw, 28, board == RollBoard.CLAN_ENHANCED ? ScrollWidgets.GOLD_BTN : ScrollWidgets.SEAL, done,
                    spot >= 0 ? 2 : 0)) {
                finishBatch(true);
            }
        } else {
            if (ScrollWidgets.button(ui, "roll.revealall",
                    x, bty, bw, 28, ScrollWidgets.QUIET, "REVEAL ALL", 0)) {
                revealAll();
            }
            String right = stage == Stage.SEALS
                    ? (spot >= 0 ? "THE SEAL BREAKS" : "BREAK THE SEALS \u00b7 " + held())
                    : "OPENING " + opened() + "/" + n;
            // The break button works only in SEALS with no spot playing, and chains from the first
            // sealed tag.
            boolean active = stage == Stage.SEALS && spot < 0;
            if (ScrollWidgets.button(ui, "roll.break",
                    x + bw + 8, bty, bw, 28, ScrollWidgets.SEAL, right, active ? 0 : 2)) {
                int next = nextHeld();
                if (next >= 0) {
                    breakSeal(next, true);
                }
            }
        }
    }

    private void tierBar(MatrixStack ms, int x, int y, int w) {
        Map<String, Integer> segs = new LinkedHashMap<>();
        int sealed = 0;
        // Tier keys go in from the end of TIERS backward, and the insertion order fixes the bar's
        // left-to-right order.
        for (int i = RollBoard.TIERS.length - 1; i >= 0; i--) {
            segs.put(RollBoard.TIERS[i], 0);
        }
        int news = 0;
        int copies = 0;
        for (Tag t : tags) {
            if (t.st != TagState.OPEN) {
                sealed++;
                continue;
            }
            // The sword board splits open tags into new and copies instead of tiers; an open but
            // unanswered sword counts as new.
            if (board == RollBoard.SWORD) {
                if (t.resolved && !t.isNew) {
                    copies++;
                } else {
                    news++;
                }
            } else {
                segs.merge(t.tier, 1, Integer::sum);
            }
        }
        List<Object[]> parts = new ArrayList<>();
        if (board == RollBoard.SWORD) {
            if (news > 0) {
                parts.add(new Object[]{"NEW", 0xFF3E7B4A, news});
            }
            if (copies > 0) {
                parts.add(new Object[]{copies > 1 ? "COPIES" : "COPY", 0xFF8A7A64, copies});
            }
        } else {
            for (Map.Entry<String, Integer> e : segs.entrySet()) {
                if (e.getValue() > 0) {
                    parts.add(new Object[]{e.getKey().toUpperCase(Locale.ROOT), RollBoard.rarityColor(e.getKey()), e.getValue()});
                }
            }
        }
        if (sealed > 0) {
            // Tags not yet open form a last "?" segment; colour 0 marks it for the hatched look
            // below.
            parts.add(new Object[]{"?", 0, sealed});
        }
        int n = Math.max(1, tags.size());
        int bx = x;
        for (int i = 0; i < parts.size(); i++) {
            Object[] p = parts.get(i);
            int cnt = (int) p[2];
            // Segments get w * cnt / n - 2 px, at least 22, and the last fills the rest; e.g. 3 of
            // 10 on 360 px is 106 px.
            int seg = i == parts.size() - 1 ? x + w - bx : Math.max(22, w * cnt / n - 2);
            int color = (int) p[1];
            if (color == 0) {
                ScrollDraw.fill(ms, bx, y, seg, 18, 0xFFC4B494);
                for (int s = 0; s < seg; s += 6) {
                    ScrollDraw.vline(ms, bx + s, y, 18, 0xFFB0A07E);
                }
                ScrollDraw.dashedFrame(ms, bx, y, seg, 18, 3, 0xFF6E5B42);
            } else {
                ScrollDraw.fill(ms, bx, y, seg, 18, color);
                ScrollDraw.frame(ms, bx, y, seg, 18, 2, 0xFF2A2118);
            }
            String li = cnt + " " + p[0];
            // The count with its word shows when it fits with 8 px to spare, otherwise the count
            // alone.
            String label = ScrollText.width(Face.BODY, li) + 8 <= seg ? li : String.valueOf(cnt);
            ScrollText.drawCentered(ms, Face.BODY, label, bx + seg / 2, y + 6,
                    color == 0 ? 0xFF4A3B2A : ScrollPalette.textOn(color));
            bx += seg + 2;
        }
    }

    /** A story seal's subtitle: the piece, marked COPY for a duplicate, with a
     *  shorter name when it does not fit. */
    private static String sealSub(Tag t, int max) {
        // Only a resolved duplicate is marked COPY; if that overflows, Headgear shortens to Hat.
        if (t.resolved && !t.isNew) {
            String full = t.branch + " \u00b7 COPY";
            if (ScrollText.width(Face.BODY, full) <= max) {
                return full;
            }
            return ("Headgear".equals(t.branch) ? "Hat" : t.branch) + " \u00b7 COPY";
        }
        return t.branch;
    }

    private void tag(ScrollUi ui, int i, int x, int y, int w, int h, long now) {
        MatrixStack ms = ui.ms;
        Tag t = tags.get(i);
        int col = RollBoard.rarityColor(t.tier);
        int bright = RollBoard.rarityBright(t.tier);
        ui.region("roll.tag." + i, x, y, w, h);
        // Tags 100 px or taller wrap the name and show a subtitle and a thicker tier strip.
        boolean big = h >= 100;

        if (t.st == TagState.OPEN) {
            ScrollDraw.fill(ms, x, y, w, h, ScrollTheme.paperTone(board.tagFront | 0xFF000000));
            ScrollDraw.frame(ms, x, y, w, h, 2, col);
            ScrollDraw.fill(ms, x + 2, y + 2, w - 4, big ? 5 : 3, col);
            if (selected == i) {
                ScrollDraw.frame(ms, x - 3, y - 3, w + 6, h + 6, 2, 0xFF2A2118);
            }
            // Icon size goes 48 at 140 px or more, 40 for big tags, else up to 28 and never beyond
            // the height less 22.
            int is = h >= 140 ? 48 : big ? 40 : Math.min(28, h - 22);
            int iy = y + Math.max(6, (h - is - (big ? 34 : 12)) / 2);
            if (board == RollBoard.CLAN_ENHANCED) {
                ScrollDraw.disc(ms, x + w / 2, iy + is / 2, is / 2 + 2, 0xFFFCF8EE);
                ScrollDraw.ring(ms, x + w / 2, iy + is / 2, is / 2 + 2, 1, 0xFFD4A83A);
            }
            ScrollIcons.draw(ms, ui.canvas, t.icon, x + (w - is) / 2, iy, is);
            // Names wrap onto at most two lines; extra lines join into the second, which fitQuiet
            // then trims to width.
            List<String> nameLines = new ArrayList<>(big
                    ? ScrollText.wrap(Face.BODY, t.name, w - 4)
                    : Collections.singletonList(t.name));
            if (nameLines.isEmpty()) {
                nameLines.add(t.name);
            }
            if (nameLines.size() > 2) {
                nameLines.set(1, String.join(" ", nameLines.subList(1, nameLines.size())));
                nameLines = nameLines.subList(0, 2);
            }
            for (int li = 0; li < nameLines.size(); li++) {
                ScrollText.drawCentered(ms, Face.BODY,
                        ScrollText.fitQuiet(Face.BODY, nameLines.get(li), w - 4), x + w / 2,
                        iy + is + 3 + li * 10, board.tagName);
            }
            if (big) {
                // Story seals show their piece; others show the branch, or shorten ANOTHER COPY to
                // COPY and ALREADY... to OWNED, else the effect.
                String sub = board == RollBoard.STORY_SEAL ? sealSub(t, w - 4)
                        : !t.branch.isEmpty() ? t.branch
                        : "ANOTHER COPY".equals(t.effect) ? "COPY"
                                : t.effect.startsWith("ALREADY") ? "OWNED" : t.effect;
                if (!sub.isEmpty()) {
                    ScrollText.drawCentered(ms, Face.BODY,
                            ScrollText.fitQuiet(Face.BODY, sub, w - 4), x + w / 2,
                            iy + is + 14 + (nameLines.size() - 1) * 10,
                            board == RollBoard.CLAN_ENHANCED ? 0xFFE8B83A : 0xFF6E5B42);
                }
            }
            // A mark outranks NEW, which needs a resolved, new card; RINNEGAN chips are violet and
            // other marks green.
            String stamp = !t.mark.isEmpty() ? t.mark
                    : (t.resolved && t.isNew ? "NEW" : "");
            if (!stamp.isEmpty()) {
                int sw = ScrollKit.chipWidth(stamp);
                ScrollKit.chip(ms, x + w - sw + 3, y - 5, stamp,
                        "RINNEGAN".equals(t.mark) ? 0xFF4A2E7A
                                : !t.mark.isEmpty() ? 0xFF3E7B4A : 0xFFA82E24);
            }
            // Open tags respond only in TALLY: tapping the selected tag deselects it, any other
            // tap replays that tag's reveal.
            if (stage == Stage.TALLY && ui.clicked("roll.tag." + i)) {
                if (selected == i && spot < 0) {
                    selected = -1;
                } else {
                    replay(i);
                }
            }
        } else if (t.st == TagState.HELD) {
            // A sealed tag: its stock shows the kind of seal, pulsing, and it
            // trembles briefly every 1.8 seconds.
            boolean pulse = now / 250 % 2 == 0;
            int tremble = now % 1800 > 1400 ? (now / 60 % 2 == 0 ? 1 : -1) : 0;
            int bx = x + tremble;
            if (t.path) {
                // Path seal: pale stock with violet rings.
                ScrollDraw.fill(ms, bx, y, w, h, 0xFFD2C4EC);
                for (int r = 4; r < Math.max(w, h); r += 8) {
                    ScrollDraw.ring(ms, bx + w / 2, y + h / 2, r, 2, 0xFF4A2E7A);
                }
                ScrollDraw.frame(ms, bx - 2, y - 2, w + 4, h + 4, 2,
                        pulse ? 0xFFD2C4EC : 0xFFA890D8);
                ScrollDraw.frame(ms, bx, y, w, h, 2, 0xFF2A1A4A);
            } else if ("Unique".equals(t.tier)) {
                // Unique seal: dark stock with a shimmering core and rule.
                int shimmer = ScrollPalette.uniqueShimmer(now);
                ScrollDraw.fill(ms, bx, y, w, h, 0xFF100604);
                ScrollDraw.disc(ms, bx + w / 2, y + h * 42 / 100, Math.min(w, h) * 46 / 100, 0xFF3A0E04);
                ScrollDraw.disc(ms, bx + w / 2, y + h * 42 / 100, Math.min(w, h) * 28 / 100, 0xFF7A2208);
                ScrollDraw.disc(ms, bx + w / 2, y + h * 42 / 100, Math.min(w, h) * 12 / 100,
                        ScrollPalette.withAlpha(shimmer, 192));
                ScrollDraw.frame(ms, bx - 4, y - 4, w + 8, h + 8, 1, ScrollPalette.withAlpha(shimmer, pulse ? 192 : 96));
                ScrollDraw.frame(ms, bx - 2, y - 2, w + 4, h + 4, 2, shimmer);
                ScrollDraw.frame(ms, bx, y, w, h, 2, 0xFFFFF1C2);
            } else if ("Mythic".equals(t.tier)) {
                // Mythic seal: dark stock with a magenta core.
                ScrollDraw.fill(ms, bx, y, w, h, 0xFF120A10);
                ScrollDraw.disc(ms, bx + w / 2, y + h * 42 / 100, Math.min(w, h) * 44 / 100, 0xFF2A0A1E);
                ScrollDraw.disc(ms, bx + w / 2, y + h * 42 / 100, Math.min(w, h) * 20 / 100, 0xFF5A0E36);
                ScrollDraw.frame(ms, bx - 2, y - 2, w + 4, h + 4, 2, pulse ? 0xFFFFB4F4 : 0xFFD63CBE);
                ScrollDraw.frame(ms, bx, y, w, h, 2, 0xFFFF65E8);
            } else {
                ScrollDraw.fill(ms, bx, y, w, h, 0xFFE8B83A);
                ScrollDraw.fill(ms, bx, y, w, 4, 0xFFFFE9A0);
                ScrollDraw.fill(ms, bx, y + h - 6, w, 6, 0xFF9A6A08);
                ScrollDraw.frame(ms, bx - 2, y - 2, w + 4, h + 4, 2, pulse ? 0xFFFFD84A : 0xFFF28A2A);
                ScrollDraw.frame(ms, bx, y, w, h, 2, 0xFF5A3A04);
            }
            int gw = Math.min(24, w - 8);
            int gh = gw * 3 / 2;
            ScrollDraw.imageTinted(ms, new ResourceLocation(board.glyphTexture()),
                    bx + (w - gw) / 2, y + (h - gh) / 2, gw, gh,
                    0f, 0f, 24, 36, 24, 36,
                    t.path ? 0xFFFFFFFF : "Unique".equals(t.tier) ? ScrollPalette.uniqueShimmer(now + 400) : "Mythic".equals(t.tier) ? 0xFFFFF6FA : 0xFFFFF4C2);
            // In SEALS every seal but the breaking one shows BREAK; a tap breaks just that seal
            // with no chain.
            if (stage == Stage.SEALS && spot != i) {
                ScrollKit.chip(ms, bx + (w - ScrollKit.chipWidth("BREAK")) / 2,
                        y + h - 16, "BREAK", 0xFF2A2118);
            }
            if (stage == Stage.SEALS && spot < 0 && ui.clicked("roll.tag." + i)) {
                breakSeal(i, false);
            }
        } else {
            // Face down, or telling its tier before it opens.
            boolean tell = t.st == TagState.TELL;
            int rank = RollBoard.rank(t.tier);
            int sx = 0;
            // Telling tags of rank 3 or more shake, by 2 px from rank 4.
            if (tell && rank >= 3) {
                sx = (now / 60 % 2 == 0 ? 1 : -1) * (rank >= 4 ? 2 : 1);
            }
            int drop = 0;
            if (stage == Stage.CAST) {
                // During the cast each tag appears 750 ms plus 30 ms per index after the cast
                // starts and slides down 28 px over 300 ms; e.g. index 4 appears at 870 ms and is
                // 14 px high 150 ms later.
                long d = now - stageAt - 750 - i * 30L;
                if (d < 0) {
                    return; // not dropped yet
                }
                drop = d < 300 ? (int) (-28 * (1f - d / 300f)) : 0;
            }
            int bx = x + sx;
            int by = y + drop;
            // Board-themed back; a telling tag shows its tier's colour.
            ScrollDraw.fill(ms, bx, by, w, h, board.tagBack | 0xFF000000);
            ScrollDraw.frame(ms, bx, by, w, h, 2, board.tagBorder);
            ScrollDraw.frame(ms, bx + 3, by + 3, w - 6, h - 6, 2, tell ? col : board.tagFrame);
            if (tell) {
                ScrollDraw.frame(ms, bx - 2, by - 2, w + 4, h + 4, 2, bright);
            }
            int gw = Math.min(24, w - 10);
            int gh = Math.min(gw * 3 / 2, h - 10);
            ScrollDraw.imageTinted(ms, new ResourceLocation(board.glyphTexture()),
                    bx + (w - gw) / 2, by + (h - gh) / 2, gw, gh, 0f, 0f, 24, 36, 24, 36,
                    tell ? bright : board.tagGlyph);
        }
    }
}
