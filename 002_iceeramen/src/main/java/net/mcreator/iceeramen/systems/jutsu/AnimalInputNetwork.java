/*
 * Receives mounted-ride input that clients send to the server and applies it to whichever summoned
 * mount the sending player is on. A packet carries the target entity id, a per-rider sequence
 * number, a six-bit flag set and four bounded floats. The constructor rejects out-of-range values,
 * so decode fails on malformed data too. On the server thread, handle picks one accept method by
 * the mount's type. Each accept method first lets acceptDismount consume a dismount request, then
 * checks id, ownership and sequence before writing the filtered input into the mount's fields.
 * Sequences must grow strictly, so replayed or reordered packets are ignored.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastCompanionEntity;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public final class AnimalInputNetwork extends IceeramenModElements.ModElement {
	/**
	 * Flag bit that requests a dismount; every accept method checks it through acceptDismount
	 * before any movement input.
	 */
	public static final int DISMOUNT = 16;
	/**
	 * Flag bit read only by the wood golem path, as its sprint input. Together with bits 1, 2, 4,
	 * 8 and DISMOUNT it fills the six bits the 0..63 flags check allows.
	 */
	public static final int WOOD_GOLEM_SPRINT = 32;

	public AnimalInputNetwork(IceeramenModElements elements) {
		super(elements, 10029);
		// Registered under message index 169 for client-to-server only; encode and decode must
		// keep the same field order.
		elements.addNetworkMessage(169, Input.class, Input::encode, Input::decode, Input::handle, NetworkDirection.PLAY_TO_SERVER);
	}

	@Override
	public void initElements() {
		// Client input registration is named by a class-name string and run through
		// ClientOnlyExecutor, so this element holds no direct reference to that class.
		ClientOnlyExecutor.run("net.mcreator.iceeramen.client.input.AnimalMountInput", "register");
	}

	public static final class Input {
		final int entity;
		final int sequence;
		final int flags;
		final float forward;
		final float strafe;
		final float yaw;
		final float pitch;

		public Input(int entity, int sequence, int flags, float forward, float strafe, float yaw, float pitch) {
			// Bounds are: entity and sequence non-negative, flags within six bits, forward and
			// strafe in -1..1, yaw within ±360 and pitch within ±90, all finite. Because decode
			// builds messages through this constructor, a NaN or out-of-range float from the wire
			// throws here instead of reaching a mount.
			if (entity < 0 || sequence < 0 || flags < 0 || flags > 63 || !Float.isFinite(forward) || Math.abs(forward) > 1.0F || !Float.isFinite(strafe) || Math.abs(strafe) > 1.0F
					|| !Float.isFinite(yaw) || Math.abs(yaw) > 360.0F || !Float.isFinite(pitch) || Math.abs(pitch) > 90.0F)
				throw new IllegalArgumentException("Invalid Animal Path mounted input");
			this.entity = entity;
			this.sequence = sequence;
			this.flags = flags;
			this.forward = forward;
			this.strafe = strafe;
			this.yaw = yaw;
			this.pitch = pitch;
		}

		public static void encode(Input message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Animal mount input");
			buffer.func_150787_b(message.entity);
			buffer.func_150787_b(message.sequence);
			// Flags go out as one byte and are read back with readUnsignedByte; the 0..63 check
			// keeps them within that byte.
			buffer.writeByte(message.flags);
			buffer.writeFloat(message.forward);
			buffer.writeFloat(message.strafe);
			buffer.writeFloat(message.yaw);
			buffer.writeFloat(message.pitch);
		}

		public static Input decode(PacketBuffer buffer) {
			Input message = new Input(buffer.func_150792_a(), buffer.func_150792_a(), buffer.readUnsignedByte(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
					buffer.readFloat());
			// Any bytes left after the seven fields make decoding fail, so the encoded layout must
			// match exactly.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Animal mount input");
			return message;
		}

		public static void handle(Input message, Supplier<NetworkEvent.Context> context) {
			NetworkEvent.Context ctx = context.get();
			// Mount state is changed only inside the queued work, and the sender and the mount it
			// rides are read when that work runs, not when the packet arrives.
			ctx.enqueueWork(() -> {
				ServerPlayerEntity player = ctx.getSender();
				// Input from a player that LoreChuninEventService.canAct refuses is dropped
				// entirely, dismount requests included.
				if (player != null && !LoreChuninEventService.canAct(player))
					return;
				// Mount types are tested in this order and the first match wins; input from a
				// player riding none of them is ignored. The tailed beast handles dismount here
				// and passes any other input to TailedBeastMountSystem.
				if (player != null && player.func_184187_bx() instanceof TailedBeastCompanionEntity) {
					TailedBeastCompanionEntity beast = (TailedBeastCompanionEntity) player.func_184187_bx();
					if (!acceptDismount(player, beast, message))
						TailedBeastMountSystem.acceptInput(player, beast, message);
				} else if (player != null && player.func_184187_bx() instanceof WoodGolemEntity)
					acceptWoodGolem(player, (WoodGolemEntity) player.func_184187_bx(), message);
				else if (player != null && player.func_184187_bx() instanceof DragonSageEntity)
					acceptDragon(player, (DragonSageEntity) player.func_184187_bx(), message);
				else if (player != null && player.func_184187_bx() instanceof ExplosionC2DragonEntity)
					acceptExplosionC2(player, (ExplosionC2DragonEntity) player.func_184187_bx(), message);
				else if (player != null && player.func_184187_bx() instanceof MandaEntity)
					acceptManda(player, (MandaEntity) player.func_184187_bx(), message);
				else if (player != null && player.func_184187_bx() instanceof GamabuntaEntity)
					acceptGamabunta(player, (GamabuntaEntity) player.func_184187_bx(), message);
				else if (player != null && player.func_184187_bx() instanceof GamakichiEntity)
					acceptGamakichi(player, (GamakichiEntity) player.func_184187_bx(), message);
				else if (player != null && player.func_184187_bx() instanceof AnimalSummonEntity)
					acceptAnimal(player, (AnimalSummonEntity) player.func_184187_bx(), message);
			});
			// The packet is marked handled at once, before the queued work has run.
			ctx.setPacketHandled(true);
		}

		static void acceptAnimal(ServerPlayerEntity player, AnimalSummonEntity animal, Input message) {
			if (acceptDismount(player, animal, message))
				return;
			// Input is rejected unless the packet names this animal, the sender owns it, it is
			// mounted and neither dying nor materializing, the sequence is newer, no input was
			// taken this tick, and the player is still eligible for the kind. Example: after
			// sequence 41, a packet with 41 or 40 is dropped and 42 is taken.
			if (animal.func_145782_y() != message.entity || animal.ownerId() != player.func_145782_y() || !animal.mounted() || animal.dying() || animal.materializing() || message.sequence <= animal.inputSequence
					|| animal.inputTick == player.field_70170_p.func_82737_E() || !AnimalPathSummons.eligible(player, animal.kind()))
				return;
			// Sequence and tick are recorded before filtering, so a packet that
			// MountedSummonControl changes still uses up its sequence number.
			animal.inputSequence = message.sequence;
			animal.inputTick = player.field_70170_p.func_82737_E();
			message = MountedSummonControl.filter(animal, message);
			animal.forwardInput = message.forward;
			animal.strafeInput = message.strafe;
			animal.aimYaw = message.yaw;
			animal.aimPitch = message.pitch;
			// Bits 1, 2, 4 and 8 map to left, right, jump and toggle; the DISMOUNT and sprint bits
			// are not read here.
			animal.left = (message.flags & 1) != 0;
			animal.right = (message.flags & 2) != 0;
			animal.jump = (message.flags & 4) != 0;
			animal.toggle = (message.flags & 8) != 0;
		}

		static void acceptWoodGolem(ServerPlayerEntity player, WoodGolemEntity golem, Input message) {
			if (acceptDismount(player, golem, message))
				return;
			// There is no same-tick check here, unlike the animal path, so several packets in one
			// tick each overwrite the golem's input; only the sequence has to rise.
			if (golem.func_145782_y() != message.entity || !golem.ownerRiding(player) || !WoodGolemSummons.eligible(player) || message.sequence <= golem.inputSequence)
				return;
			golem.syncRiderControls();
			golem.inputSequence = message.sequence;
			golem.inputTick = player.field_70170_p.func_82737_E();
			message = MountedSummonControl.filter(golem, message);
			golem.forwardInput = message.forward;
			golem.strafeInput = message.strafe;
			golem.aimYaw = message.yaw;
			golem.sprintInput = (message.flags & WOOD_GOLEM_SPRINT) != 0;
			boolean ready = WoodGolemSummons.wrapReady(player);
			// The cooldown message appears only when controls.accept reports that a press was
			// taken while the wrap is not ready.
			if (golem.controls.accept((message.flags & 1) != 0, (message.flags & 2) != 0, golem.wrapping(), ready) && !ready)
				WoodGolemSummons.showWrapCooldown(player);
		}

		static void acceptDragon(ServerPlayerEntity player, DragonSageEntity dragon, Input message) {
			if (acceptDismount(player, dragon, message))
				return;
			if (dragon.func_145782_y() != message.entity || !dragon.ownerRiding(player) || !DragonSageSummons.eligible(player) || message.sequence <= dragon.inputSequence)
				return;
			dragon.inputSequence = message.sequence;
			dragon.inputTick = player.field_70170_p.func_82737_E();
			message = MountedSummonControl.filter(dragon, message);
			dragon.forwardInput = message.forward;
			dragon.strafeInput = message.strafe;
			dragon.aimYaw = message.yaw;
			dragon.aimPitch = message.pitch;
			boolean ready = DragonSageSummons.planetReady(player);
			// Bit 8 is passed as a third button. The readiness given to controls combines the
			// planet cooldown with whether the current action allows moving, but the cooldown
			// message depends on the cooldown alone.
			if (dragon.controls.accept((message.flags & 1) != 0, (message.flags & 2) != 0, (message.flags & 8) != 0, DragonSageRules.mobile(dragon.action()) && ready) && !ready)
				DragonSageSummons.showPlanetCooldown(player);
		}

		static void acceptExplosionC2(ServerPlayerEntity player, ExplosionC2DragonEntity dragon, Input message) {
			if (acceptDismount(player, dragon, message))
				return;
			if (dragon.func_145782_y() != message.entity || !dragon.ownerRiding(player) || message.sequence <= dragon.inputSequence)
				return;
			long tick = player.field_70170_p.func_82737_E();
			// True when an earlier packet was already accepted in this same world tick, not only
			// for a repeat of the same packet.
			boolean samePacket = dragon.inputTick == tick;
			dragon.inputSequence = message.sequence;
			dragon.inputTick = tick;
			message = MountedSummonControl.filter(dragon, message);
			dragon.forwardInput = message.forward;
			dragon.strafeInput = message.strafe;
			dragon.aimYaw = message.yaw;
			dragon.aimPitch = message.pitch;
			// Button bits from several packets within the same tick are merged.
			int sampled = message.flags & 7;
			// Example: bit 1 in the first packet and bit 2 in the second packet of one tick give
			// buttons 3; the first packet of the next tick replaces them.
			dragon.buttons = samePacket ? dragon.buttons | sampled : sampled;
		}

		static void acceptGamakichi(ServerPlayerEntity player, GamakichiEntity toad, Input message) {
			if (acceptDismount(player, toad, message))
				return;
			// Gamakichi accepts one packet per world tick; later packets in the same tick are
			// dropped without using up their sequence.
			if (toad.func_145782_y() != message.entity || !toad.ownerRiding(player) || !GamakichiSummons.eligible(player) || message.sequence <= toad.inputSequence
					|| toad.inputTick == player.field_70170_p.func_82737_E())
				return;
			toad.inputSequence = message.sequence;
			toad.inputTick = player.field_70170_p.func_82737_E();
			message = MountedSummonControl.filter(toad, message);
			toad.forwardInput = message.forward;
			toad.strafeInput = message.strafe;
			toad.aimYaw = message.yaw;
			// attackHeld reflects bit 1 of the latest accepted packet only.
			toad.attackHeld = (message.flags & 1) != 0;
			// Holding attack while hopping queues the attack.
			if (toad.attackHeld && "hop".equals(toad.action()))
				toad.queuedAttack = true;
		}

		static void acceptGamabunta(ServerPlayerEntity player, GamabuntaEntity boss, Input message) {
			if (acceptDismount(player, boss, message))
				return;
			if (boss.func_145782_y() != message.entity || !boss.ownerRiding(player) || !GamabuntaSummons.eligible(player) || message.sequence <= boss.inputSequence
					|| boss.inputTick == player.field_70170_p.func_82737_E())
				return;
			boss.inputSequence = message.sequence;
			boss.inputTick = player.field_70170_p.func_82737_E();
			message = MountedSummonControl.filter(boss, message);
			boss.forwardInput = message.forward;
			boss.strafeInput = message.strafe;
			boss.aimYaw = message.yaw;

			// Gamabunta's controls take bits 1 and 2 together with the current action; bits 4 and
			// 8 are not read.
			boss.controls.accept((message.flags & 1) != 0, (message.flags & 2) != 0, boss.action());
		}

		static void acceptManda(ServerPlayerEntity player, MandaEntity manda, Input message) {
			if (acceptDismount(player, manda, message))
				return;
			if (manda.func_145782_y() != message.entity || !manda.ownerRiding(player) || !MandaSummons.eligible(player) || message.sequence <= manda.inputSequence)
				return;
			manda.syncRiderControls();
			manda.inputSequence = message.sequence;
			manda.inputTick = player.field_70170_p.func_82737_E();
			message = MountedSummonControl.filter(manda, message);
			manda.forwardInput = message.forward;
			manda.strafeInput = message.strafe;
			manda.aimYaw = message.yaw;
			manda.aimPitch = message.pitch;
			boolean ready = MandaSummons.wrapReady(player);
			// The remaining wrap time in ticks is rounded up to whole seconds. With 21 ticks left,
			// (21 + 19) / 20 gives 2; with 20 ticks left it gives 1.
			if (manda.controls.accept((message.flags & 1) != 0, (message.flags & 2) != 0, manda.wrapping(), ready) && !ready)
				player.func_146105_b(new TranslationTextComponent("message.iceeramen.manda.wrap_cooldown",
						(MandaSummons.wrapUntil(player) - MandaSummons.clock(player) + 19L) / 20L), true);
		}

		/**
		 * Returns false only when the DISMOUNT bit is absent or the mount is of an unlisted type,
		 * so the caller goes on to movement input. Otherwise it returns true, whether or not the
		 * player actually dismounted.
		 */
		static boolean acceptDismount(ServerPlayerEntity player, Entity mount, Input message) {
			if ((message.flags & DISMOUNT) == 0)
				return false;
			// A mismatched dismount is still consumed so it never falls through to movement input.
			if (player == null || player.func_184187_bx() != mount || mount.func_145782_y() != message.entity || !mount.func_184188_bt().contains(player))
				return true;
			// Each branch requires the owner's UUID and a newer sequence. It records the sequence,
			// so the movement path rejects that number too, and it zeroes the mount's inputs
			// before the player is detached.
			if (mount instanceof WoodGolemEntity) {
				WoodGolemEntity golem = (WoodGolemEntity) mount;
				if (!player.func_110124_au().equals(golem.getOwnerUUID()) || message.sequence <= golem.inputSequence)
					return true;
				golem.inputSequence = message.sequence;
				golem.controls.reset();
				golem.strafeInput = golem.forwardInput = 0;
				golem.sprintInput = false;
			} else if (mount instanceof DragonSageEntity) {
				DragonSageEntity dragon = (DragonSageEntity) mount;
				if (!player.func_110124_au().equals(dragon.getOwnerUUID()) || message.sequence <= dragon.inputSequence)
					return true;
				dragon.inputSequence = message.sequence;
				dragon.controls.reset();
				dragon.strafeInput = dragon.forwardInput = 0;
			} else if (mount instanceof ExplosionC2DragonEntity) {
				ExplosionC2DragonEntity dragon = (ExplosionC2DragonEntity) mount;
				if (!player.func_110124_au().equals(dragon.getOwnerUUID()) || message.sequence <= dragon.inputSequence)
					return true;
				dragon.inputSequence = message.sequence;
				dragon.buttons = 0;
				dragon.strafeInput = dragon.forwardInput = 0;
			} else if (mount instanceof MandaEntity) {
				MandaEntity manda = (MandaEntity) mount;
				if (!player.func_110124_au().equals(manda.getOwnerUUID()) || message.sequence <= manda.inputSequence)
					return true;
				manda.inputSequence = message.sequence;
				manda.controls.reset();
				manda.strafeInput = manda.forwardInput = 0;
			} else if (mount instanceof GamabuntaEntity) {
				GamabuntaEntity boss = (GamabuntaEntity) mount;
				if (!player.func_110124_au().equals(boss.getOwnerUUID()) || message.sequence <= boss.inputSequence)
					return true;
				boss.inputSequence = message.sequence;
				boss.controls.reset();
				boss.strafeInput = boss.forwardInput = 0;
			} else if (mount instanceof GamakichiEntity) {
				GamakichiEntity toad = (GamakichiEntity) mount;
				if (!player.func_110124_au().equals(toad.getOwnerUUID()) || message.sequence <= toad.inputSequence)
					return true;
				toad.inputSequence = message.sequence;
				toad.queuedAttack = toad.attackHeld = false;
				toad.strafeInput = toad.forwardInput = 0;
			} else if (mount instanceof TailedBeastCompanionEntity) {
				TailedBeastCompanionEntity beast = (TailedBeastCompanionEntity) mount;
				if (!player.func_110124_au().equals(beast.ownerUuid()) || message.sequence <= beast.inputSequence)
					return true;
				beast.inputSequence = message.sequence;
				beast.resetRiderInput();
			} else if (mount instanceof AnimalSummonEntity) {
				AnimalSummonEntity animal = (AnimalSummonEntity) mount;
				if (!player.func_110124_au().equals(animal.ownerUuid()) || message.sequence <= animal.inputSequence)
					return true;
				animal.inputSequence = message.sequence;
				animal.strafeInput = animal.forwardInput = 0;
				animal.toggle = animal.jump = animal.right = animal.left = false;
			} else
				return false;
			// Reached only after a branch has cleared the mount's input, so the mount holds no
			// button or movement input once the rider leaves.
			player.func_184210_p();
			return true;
		}
	}
}
