/*
 * Builds an exam paper screen from the chronicle exam_paper compound in the synced story snapshot,
 * sends the answers to the server as a packet, and polls that same compound for the verdict. The
 * nested watcher runs every client tick and tracks the paper's session to fix a local deadline. It
 * opens the screen when a paper is open with questions, no other screen is up and time remains. A
 * paper the player closed is offered again after ten seconds, or at once when its session or nonce
 * changes.
 */
package net.mcreator.iceeramen.gui.shinobi;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.scroll.exam.ExamPaperScreen;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The written test: {@link ExamPaperScreen} filled from the exam paper in the synced story
 * snapshot. Answers go to the server, and the verdict is read back from the snapshot.
 */
@OnlyIn(Dist.CLIENT)
public class ChronicleWrittenTestScreen extends ExamPaperScreen {
    /**
     * Captured at construction; grading compares against it so that a verdict for a different
     * paper is ignored.
     */
    private final String session;
    /**
     * Read in the same list order as questions(), so index i here matches question i; a question
     * with no h key gets 0.
     */
    private final int[] hints;
    private final String hintLabel;

    ChronicleWrittenTestScreen(Screen previous, CompoundNBT paper, int seconds) {
        super(previous, paper.func_74779_i("label"), paper.func_74779_i("title"),
                instructions(paper), questions(paper), Math.max(1, seconds));
        this.session = paper.func_74779_i("session");
        ListNBT list = paper.func_150295_c("questions", Constants.NBT.TAG_COMPOUND);
        this.hints = new int[list.size()];
        for (int index = 0; index < list.size(); index++) {
            this.hints[index] = list.func_150305_b(index).func_74762_e("h");
        }
        this.hintLabel = paper.func_74779_i("hint_label");
    }

    private static String instructions(CompoundNBT paper) {
        String intro = paper.func_74779_i("intro");
        // An empty or missing intro falls back to the default line.
        return intro.isEmpty() ? "Answer every question before the incense burns down." : intro;
    }

    private static ExamPaperScreen.Question[] questions(CompoundNBT paper) {
        ListNBT list = paper.func_150295_c("questions", Constants.NBT.TAG_COMPOUND);
        ExamPaperScreen.Question[] out = new ExamPaperScreen.Question[list.size()];
        for (int index = 0; index < list.size(); index++) {
            CompoundNBT q = list.func_150305_b(index);
            // Only string entries of o are read; a missing list gives a question with no options.
            ListNBT options = q.func_150295_c("o", Constants.NBT.TAG_STRING);
            String[] shown = new String[options.size()];
            for (int o = 0; o < shown.length; o++) {
                shown[o] = options.func_150307_f(o);
            }
            out[index] = new ExamPaperScreen.Question(q.func_74779_i("p"), shown);
        }
        return out;
    }

    /** The last paper the server built (empty before one is built). */
    static CompoundNBT paper() {
        if (!IceeMenuClientState.hasSnapshot()) {
            return new CompoundNBT();
        }
        // Missing chronicle or exam_paper compounds read as empty, so callers see an empty session
        // and state.
        return IceeMenuClientState.getStory().func_74775_l("chronicle").func_74775_l("exam_paper");
    }

    @Override
    protected void submitAnswers(int[] answers) {
        IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.SubmitChuninWrittenTestC2SPacket(answers));
    }

    /** The server's verdict for this session: 1 pass, -1 fail, 0 not graded yet. */
    @Override
    protected int grade() {
        CompoundNBT paper = paper();
        // A paper from another session, including the empty one before any paper exists, counts as
        // not graded.
        if (!session.equals(paper.func_74779_i("session"))) {
            return 0;
        }
        String state = paper.func_74779_i("state");
        // Any other state, open for example, gives 0.
        return "pass".equals(state) ? 1 : "fail".equals(state) ? -1 : 0;
    }

    @Override
    protected String passLine() {
        String line = paper().func_74779_i("line");
        return line.isEmpty() ? "Passed." : line;
    }

    @Override
    protected String failLine() {
        String line = paper().func_74779_i("line");
        return line.isEmpty() ? "Failed. The proctor will call you back for a retake." : line;
    }

    @Override
    protected int hintFor(int question) {
        // Questions out of range get -1.
        return question >= 0 && question < hints.length ? hints[question] : -1;
    }

    @Override
    protected String hintLabel() {
        return hintLabel;
    }

    /**
     * Opens {@link ChronicleWrittenTestScreen} for every fresh paper, and again
     * {@code REOFFER_MS} after the player closes it while time is left.
     */
    @OnlyIn(Dist.CLIENT)
    @Mod.EventBusSubscriber(Dist.CLIENT)
    public static final class Watcher {
        /**
         * Delay after the player closes the screen before the paper is offered again.
         */
        private static final long REOFFER_MS = 10000L;

        /**
         * Session plus nonce of the last paper opened; a new key opens at once, whatever the
         * delay.
         */
        private static String openedKey = "";
        /**
         * The deadline is set once for each new session from its seconds value, so reopening the
         * screen does not restart the clock.
         */
        private static String paperKey = "";
        private static long paperDeadline;
        private static boolean showing;
        private static long closedAt;

        private Watcher() {
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft mc = Minecraft.func_71410_x();
            if (mc == null || mc.field_71439_g == null || mc.field_71441_e == null) {
                // Leaving the world clears openedKey, so the same paper counts as fresh after
                // rejoining; paperKey and its deadline are kept.
                openedKey = "";
                showing = false;
                return;
            }
            CompoundNBT paper = paper();
            boolean open = "open".equals(paper.func_74779_i("state"))
                    && !paper.func_150295_c("questions", Constants.NBT.TAG_COMPOUND).isEmpty();
            boolean onScreen = mc.field_71462_r instanceof ChronicleWrittenTestScreen;
            // A close is seen on the first tick after the screen goes away, and closedAt starts
            // the re-offer delay.
            if (showing && !onScreen) {
                showing = false;
                closedAt = System.currentTimeMillis();
            }
            if (onScreen) {
                showing = true;
            }
            if (!open) {
                return;
            }
            long now = System.currentTimeMillis();
            if (!paper.func_74779_i("session").equals(paperKey)) {
                paperKey = paper.func_74779_i("session");
                // For example, 90 seconds first seen at 1,000,000 ms gives a deadline of
                // 1,090,000; 0 seconds is raised to 1.
                paperDeadline = now + Math.max(1, paper.func_74762_e("seconds")) * 1000L;
            }
            // Never replaces another open screen; this check also covers the case where our own
            // screen is showing.
            if (onScreen || mc.field_71462_r != null) {
                return;
            }
            // Whole seconds left, rounded up: 2,500 ms left gives 3, so while any time remains the
            // reopened screen gets at least one second.
            int left = (int) Math.ceil((paperDeadline - now) / 1000.0);
            if (left <= 0) {
                return;
            }
            String key = paper.func_74779_i("session") + "#" + paper.func_74762_e("nonce");
            boolean fresh = !key.equals(openedKey);
            // A first sighting or a nonce change opens at once; otherwise ten seconds must pass
            // since the close. showing is set right away so the next close is caught.
            if (fresh || now - closedAt >= REOFFER_MS) {
                openedKey = key;
                showing = true;
                mc.func_147108_a(new ChronicleWrittenTestScreen(null, paper, left));
            }
        }
    }
}
