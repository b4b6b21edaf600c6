/*
 * Registers the operator-only /loreexam command with start, end, status and cancel. start and end
 * load the overworld's LoreChuninExamSavedData, snapshot it, change it, and then call persist;
 * when persist reports failure they restore the snapshot through rollback, so a failed save leaves
 * the exam as it was. Only after an end has been saved are answer sheets invalidated and the
 * hosted event launched. cancel acts on LoreChuninEventService and does not touch the saved exam
 * record. Each handler returns 1 on success and 0 on refusal or failure.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.context.CommandContext;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamSavedData;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamService;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Operator controls for the lore Chunin exam event. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LoreChuninExamCommand {
	private LoreChuninExamCommand() {
	}

	/** Register the {@code /loreexam} command. */
	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		// The requires predicate gates the whole tree. start, end and status also repeat the
		// level-2 check inside their bodies; cancel does not.
		event.getDispatcher()
				.register(Commands.func_197057_a("loreexam").requires(source -> source.func_197034_c(2))
						.then(Commands.func_197057_a("start").executes(LoreChuninExamCommand::start))
						.then(Commands.func_197057_a("end").executes(LoreChuninExamCommand::end))
						.then(Commands.func_197057_a("status").executes(LoreChuninExamCommand::status))
						.then(Commands.func_197057_a("cancel").executes(LoreChuninExamCommand::cancel)));
	}

	private static int start(CommandContext<CommandSource> context) {
		CommandSource source = context.getSource();
		if (!source.func_197034_c(2))
			return denied(source);
		LoreChuninExamSavedData data = LoreChuninExamSavedData.get(overworld(source));
		// The guards run in a fixed order: a running hosted event first, then an active exam, then
		// a missing Exam Key. The first one that matches ends the command with 0.
		if (LoreChuninEventService.hasActiveEvent(source.func_197028_i())) {
			source.func_197021_a(new StringTextComponent(
					"The previous hosted Chunin event is still running. Finish or cancel it first."));
			return 0;
		}
		if (data.activeExam() != null) {
			source.func_197021_a(new StringTextComponent(
					"A lore Chunin exam is already active: " + data.activeExam().getId()));
			return 0;
		}
		if (data.latestKey() == null) {
			source.func_197021_a(new StringTextComponent(
					"No complete Exam Key has been saved. Configure one before starting."));
			return 0;
		}
		// The snapshot is taken before startExam so that rollback can undo the new record if it
		// cannot be saved.
		CompoundNBT checkpoint = data.snapshot();
		LoreChuninExamSavedData.ExamRecord exam = data.startExam(operatorId(source), source.func_197037_c(),
				System.currentTimeMillis());
		// The exam counts as started only once persist returns true.
		boolean durable = LoreChuninExamService.persist(source.func_197028_i(), data);
		if (!durable) {
			// rollback reports whether the restore succeeded; if not, the error message gains an
			// extra sentence.
			boolean restored = LoreChuninExamService.rollback(source.func_197028_i(), data, checkpoint);
			source.func_197021_a(new StringTextComponent("The lore Chunin exam could not be saved and was not started."
					+ (restored ? "" : " The server could not verify the rollback.")));
			return 0;
		}
		source.func_197030_a(new StringTextComponent(
				"Started lore Chunin exam " + exam.getId() + " using Exam Key " + exam.getKeyConfigurationId() + "."),
				true);
		return 1;
	}

	private static int end(CommandContext<CommandSource> context) {
		CommandSource source = context.getSource();
		if (!source.func_197034_c(2))
			return denied(source);
		LoreChuninExamSavedData data = LoreChuninExamSavedData.get(overworld(source));
		// The snapshot comes before both endActiveExam and requestAutomation, so one rollback
		// undoes both.
		CompoundNBT checkpoint = data.snapshot();
		LoreChuninExamSavedData.ExamRecord completed = data.endActiveExam(operatorId(source), source.func_197037_c(),
				System.currentTimeMillis());
		// A null result means no exam was active and nothing changed, so nothing is persisted.
		if (completed == null) {
			source.func_197021_a(new StringTextComponent("No lore Chunin exam is currently active."));
			return 0;
		}
		// The automation request is saved in the same persist as the end itself.
		data.requestAutomation(completed.getId());
		boolean durable = LoreChuninExamService.persist(source.func_197028_i(), data);
		if (!durable) {
			boolean restored = LoreChuninExamService.rollback(source.func_197028_i(), data, checkpoint);
			source.func_197021_a(new StringTextComponent(
					"The lore Chunin exam could not be durably ended; it remains active."
							+ (restored ? "" : " The server could not verify the rollback.")));
			return 0;
		}
		// These side effects run only after a successful save, so a failed save keeps the exam
		// active and launches nothing.
		LoreChuninExamService.invalidateAnswerSheets();
		LoreChuninEventService.launch(source.func_197028_i(), completed);
		source.func_197030_a(new StringTextComponent("Ended lore Chunin exam " + completed.getId() + ": "
				+ completed.getSubmissionCount() + " submission(s), " + completed.getPassingSubmissions().size()
				+ " passer(s)."), true);
		return 1;
	}

	private static int status(CommandContext<CommandSource> context) {
		CommandSource source = context.getSource();
		if (!source.func_197034_c(2))
			return denied(source);
		LoreChuninExamSavedData data = LoreChuninExamSavedData.get(overworld(source));
		LoreChuninExamSavedData.ExamRecord active = data.activeExam();
		// With no active exam, status reports the completed-exam count and the hosted event status
		// instead. Both branches return 1.
		if (active == null) {
			source.func_197030_a(new StringTextComponent("No lore Chunin exam is active. Completed exams: "
					+ data.completedExamsNewestFirst().size() + ". "
					+ LoreChuninEventService.status(source.func_197028_i())), false);
			return 1;
		}
		source.func_197030_a(new StringTextComponent("Active lore Chunin exam " + active.getId() + " has "
				+ active.getSubmissionCount() + " submission(s)."), false);
		return 1;
	}

	private static int cancel(CommandContext<CommandSource> context) {
		CommandSource source = context.getSource();
		// cancel returns 1 only when the event service reports that something was cancelled.
		boolean cancelled = LoreChuninEventService.cancel(source.func_197028_i());
		source.func_197030_a(new StringTextComponent(cancelled
				? "Cancelled the hosted Chunin stages and queued safe player returns."
				: "No hosted Chunin stages are running."), true);
		return cancelled ? 1 : 0;
	}

	private static int denied(CommandSource source) {
		source.func_197021_a(new StringTextComponent("Only server operators may manage lore Chunin exams."));
		return 0;
	}

	private static ServerWorld overworld(CommandSource source) {
		ServerWorld world = source.func_197028_i().func_71218_a(World.field_234918_g_);
		// A missing overworld raises an exception out of the command instead of returning 0.
		if (world == null)
			throw new IllegalStateException("Lore Chunin exam commands require the overworld.");
		return world;
	}

	/**
	 * A player executor is identified by its own UUID. Any other source gets a version-3
	 * name-based UUID derived from "iceeramen:loreexam:" plus the source name, so the same source
	 * name always maps to the same id.
	 */
	private static UUID operatorId(CommandSource source) {
		Entity entity = source.func_197022_f();
		if (entity instanceof ServerPlayerEntity)
			return entity.func_110124_au();
		return UUID.nameUUIDFromBytes(("iceeramen:loreexam:" + source.func_197037_c()).getBytes(StandardCharsets.UTF_8));
	}
}
