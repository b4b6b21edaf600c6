/*
 * Runs a timed ten-question test, each question with three options. The deadline is fixed in
 * wall-clock time at construction. The tick handler rebuilds the buttons whenever the displayed
 * second changes, which re-checks whether they may be clicked. Each option click stores its index
 * in answers and rebuilds, so the markers and the Submit state stay current. Submit sends the
 * answers to the server and returns to the previous screen. Drawing and mouse input both go
 * through a fixed 1024x512 design transform.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ChuninWrittenTestScreen extends Screen
{
    private final Screen previous;
    /**
     * -1 means the question is unanswered, and any other value is the chosen option's index. The
     * array's length matches QUESTIONS.
     */
    private final int[] answers = new int[]{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    private final long expiresAtMs;
    private int lastRemainingSeconds = -1;

    public ChuninWrittenTestScreen(Screen previous, int initialSeconds)
    {
        super(new StringTextComponent("Chunin Written Test"));
        this.previous = previous;
        // At least one second is granted, so an initialSeconds of 0 or less still gives a 1 s
        // deadline.
        this.expiresAtMs = System.currentTimeMillis() + Math.max(1, initialSeconds) * 1000L;
    }

    @Override protected void func_231160_c_() { rebuildButtons(); }
    @Override public boolean func_231177_au__() { return false; }

    @Override
    public void func_231023_e_()
    {
        super.func_231023_e_();
        int remaining = remainingSeconds();
        // Rebuilding only on a change of the displayed second avoids recreating the buttons every
        // tick, while still disabling them once time reaches zero.
        if(remaining != lastRemainingSeconds)
        {
            lastRemainingSeconds = remaining;
            rebuildButtons();
        }
    }

    @Override
    public void func_230430_a_(MatrixStack ms, int mouseX, int mouseY, float partialTicks)
    {
        ShinobiFixedGuiTransform transform = fixedTransform();
        // Mouse coordinates are converted into design space before they reach super. This keeps
        // button hover in line with the transformed layout.
        int designMouseX = (int) Math.round(transform.designX(mouseX));
        int designMouseY = (int) Math.round(transform.designY(mouseY));
        this.func_230446_a_(ms);
        this.func_238467_a_(ms, 0, 0, this.field_230708_k_, this.field_230709_l_, 0xD0000000);
        ms.func_227860_a_();
        transform.apply(ms);
        int x = panelX(), y = panelY(), w = panelW(), h = panelH();
        int remaining = remainingSeconds();
        // The accent turns orange once 10 seconds or fewer remain.
        int accent = remaining <= 10 ? 0xFFE86800 : 0xFFE8C100;
        ShinobiUi.drawPanel(ms, x, y, w, h, accent);
        ShinobiUi.drawString(ms, "CHUNIN WRITTEN TEST", x + 18, y + 15, 0xFFE8C100);
        ShinobiUi.drawRightFitted(ms, "Time " + remaining + "s", x + w - 18, y + 15, 100, 0.62F, 0.44F, accent);
        ShinobiUi.drawFittedString(ms, "Answer all ten pressure questions before time runs out.", x + 18, y + 33, w - 36, 0.62F, 0.44F, 0xFF9AA3AA);

        // With a width of 760, colW = (760 - 54) / 2 = 353. The right column starts at x + 36 +
        // 353.
        int colW = (w - 54) / 2;
        int leftX = x + 18, rightX = x + 36 + colW, topY = y + 58;
        for(int index = 0; index < QUESTIONS.length; index++)
        {
            // Questions 0-4 fill the left column and 5-9 the right, with rows 43 units apart. The
            // option buttons sit 16 units below each prompt, because the button rows start at y +
            // 74 and the prompts at y + 58.
            int colX = index < 5 ? leftX : rightX, row = index % 5, rowY = topY + row * 43;
            int color = answers[index] >= 0 ? 0xFF34BA48 : 0xFFF3E2B7;
            ShinobiUi.drawFittedString(ms, (index + 1) + ". " + QUESTIONS[index].prompt, colX, rowY, colW, 0.62F, 0.40F, color);
        }
        super.func_230430_a_(ms, designMouseX, designMouseY, partialTicks);
        ms.func_227865_b_();
    }

    @Override
    public boolean func_231044_a_(double mouseX, double mouseY, int button)
    {
        ShinobiFixedGuiTransform transform = fixedTransform();
        // Clicks are mapped into design space in the same way as rendering, so they hit the
        // buttons where they are drawn.
        return super.func_231044_a_(transform.designX(mouseX), transform.designY(mouseY), button);
    }

    @Override
    public boolean func_231048_c_(double mouseX, double mouseY, int button)
    {
        ShinobiFixedGuiTransform transform = fixedTransform();
        return super.func_231048_c_(transform.designX(mouseX), transform.designY(mouseY), button);
    }

    private void rebuildButtons()
    {
        this.field_230710_m_.clear();
        this.field_230705_e_.clear();
        int x = panelX(), y = panelY(), w = panelW();
        int colW = (w - 54) / 2, leftX = x + 18, rightX = x + 36 + colW, optionGap = 5;
        // Three options share a column. Here (353 - 10) / 3 = 114, and 58 is the floor.
        int optionW = Math.max(58, (colW - optionGap * 2) / 3), topY = y + 74;
        for(int questionIndex = 0; questionIndex < QUESTIONS.length; questionIndex++)
        {
            Question question = QUESTIONS[questionIndex];
            int colX = questionIndex < 5 ? leftX : rightX, row = questionIndex % 5;
            for(int optionIndex = 0; optionIndex < question.options.length; optionIndex++)
            {
                // Effectively final copies let the click handler capture the current question and
                // option.
                int q = questionIndex, o = optionIndex;
                String label = (answers[q] == o ? "[x] " : "[ ] ") + question.options[o];
                ShinobiButton b = new ShinobiButton(colX + optionIndex * (optionW + optionGap), topY + row * 43, optionW, 18,
                        new StringTextComponent(label), btn -> {
                    // Rebuilding moves the [x] marker and re-evaluates whether Submit is enabled.
                    answers[q] = o;
                    rebuildButtons();
                }, answers[q] == o ? 0xFFE8C100 : 0xFF38B6FF);
                // This flag is set from whether time remains and is re-evaluated on every rebuild.
                b.field_230693_o_ = remainingSeconds() > 0;
                this.func_230480_a_(b);
            }
        }
        int buttonY = y + panelH() - 32;
        ShinobiButton close = new ShinobiButton(x + 18, buttonY, 88, 20, new StringTextComponent("Close"), b -> closeToPrevious(), 0xFFE86800);
        this.func_230480_a_(close);
        ShinobiButton submit = new ShinobiButton(x + w - 126, buttonY, 108, 20,
                new StringTextComponent("Submit"), b -> submit(), 0xFF34BA48);
        // Submit needs every question answered and time left.
        submit.field_230693_o_ = allAnswered() && remainingSeconds() > 0;
        this.func_230480_a_(submit);
    }

    private void submit()
    {
        // The conditions are checked again because the button state is only refreshed on rebuilds.
        if(!allAnswered() || remainingSeconds() <= 0)
            return;
        IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.SubmitChuninWrittenTestC2SPacket(answers));
        closeToPrevious();
    }

    private void closeToPrevious()
    {
        if(this.field_230706_i_ != null)
            this.field_230706_i_.func_147108_a(previous);
    }

    private boolean allAnswered()
    {
        for(int answer : answers)
            if(answer < 0)
                return false;
        return true;
    }

    private int remainingSeconds()
    {
        // Rounding up shows 1 while any fraction of a second is left, and negative time becomes 0.
        // Example: 9,001 ms left gives ceil(9.001) = 10.
        return Math.max(0, (int) Math.ceil((expiresAtMs - System.currentTimeMillis()) / 1000.0));
    }

    private int panelW() { return 760; }
    private int panelH() { return 344; }
    /**
     * The panel is centered in the 1024x512 design space: (1024 - 760) / 2 = 132 and (512 - 344) /
     * 2 = 84.
     */
    private int panelX() { return (1024 - panelW()) / 2; }
    private int panelY() { return (512 - panelH()) / 2; }
    private ShinobiFixedGuiTransform fixedTransform() { return ShinobiFixedGuiTransform.of(this.field_230706_i_); }

    private static final class Question
    {
        private final String prompt;
        private final String[] options;
        private Question(String prompt, String[] options) { this.prompt = prompt; this.options = options; }
    }

    /**
     * The array order sets both the on-screen numbering and the answer indices sent on submit.
     * Every entry has three options, which matches the thirds used in the button layout.
     */
    private static final Question[] QUESTIONS = new Question[]{
        new Question("An impossible question appears. The real test is to...",
                new String[]{ "Guess fast", "Gather intel", "Argue" }),
        new Question("If one teammate fails the written exam, the squad...",
                new String[]{ "Continues", "Fails together", "Votes" }),
        new Question("The safest way to handle unknown answers is to...",
                new String[]{ "Cheat openly", "Observe quietly", "Ask loudly" }),
        new Question("In the Forest, the winning priority is...",
                new String[]{ "Fight all", "Survive + proof", "Ignore proof" }),
        new Question("A Heaven Scroll by itself is...",
                new String[]{ "Enough", "Half the pair", "Boss drop" }),
        new Question("Which action fails a stealth exam?",
                new String[]{ "Getting caught", "Reading tells", "Reflections" }),
        new Question("A shinobi should spend chakra...",
                new String[]{ "On cooldown", "With purpose", "Never" }),
        new Question("Fire and Earth combined create...",
                new String[]{ "Lava Release", "Boil Release", "Ice Release" }),
        new Question("When ambushed in the Forest, first...",
                new String[]{ "Tunnel vision", "Regroup", "Drop proof" }),
        new Question("The final question asks if you continue. You should...",
                new String[]{ "Quit", "Continue", "Wait forever" })
    };
}
