/*
 * Changes how the server handles movement for players riding summoned entities or being
 * teleported. Vehicle-move packets from a player on any of the listed summon mounts are ignored.
 * Around each server teleport of the player, the position is sampled before and after. If the
 * player actually moved, PainTechnique is told the owner teleported, unless Naraka Path is
 * positioning that player.
 */
package net.mcreator.iceeramen.mixin;

import java.util.Set;

import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.mcreator.iceeramen.systems.jutsu.DragonSageEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonEntity;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaEntity;
import net.mcreator.iceeramen.systems.jutsu.GamakichiEntity;
import net.mcreator.iceeramen.systems.jutsu.MandaEntity;
import net.mcreator.iceeramen.systems.jutsu.NarakaPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.PainTechnique;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.network.play.client.CMoveVehiclePacket;
import net.minecraft.network.play.server.SPlayerPositionLookPacket;
import net.minecraft.util.math.vector.Vector3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayNetHandler.class)
public abstract class ServerPlayNetHandlerAnimalTeleportMixin {
	@Shadow public ServerPlayerEntity field_147369_b;
	/**
	 * Position captured at the head of setPlayerLocation and cleared at its tail. Null means no
	 * comparison is made.
	 */
	@Unique private Vector3d iceeramen$painBeforeTeleport;

	@Inject(method = "processVehicleMove", at = @At("HEAD"), cancellable = true)
	private void iceeramen$serverOwnedMount(CMoveVehiclePacket packet, CallbackInfo ci) {
		// Cancels the whole packet, so the client's reported vehicle position is never applied
		// while riding one of these seven entity types.
		if (this.field_147369_b.func_184187_bx() instanceof AnimalSummonEntity
				|| this.field_147369_b.func_184187_bx() instanceof GamakichiEntity
				|| this.field_147369_b.func_184187_bx() instanceof WoodGolemEntity
				|| this.field_147369_b.func_184187_bx() instanceof GamabuntaEntity
				|| this.field_147369_b.func_184187_bx() instanceof MandaEntity
				|| this.field_147369_b.func_184187_bx() instanceof DragonSageEntity
				|| this.field_147369_b.func_184187_bx() instanceof ExplosionC2DragonEntity)
			ci.cancel();
	}

	@Inject(method = "setPlayerLocation(DDDFFLjava/util/Set;)V", at = @At("HEAD"))
	private void iceeramen$painBeforeTeleport(double x, double y, double z, float yaw, float pitch,
			Set<SPlayerPositionLookPacket.Flags> relative, CallbackInfo ci) {
		// Teleports made while Naraka Path is positioning this player never reach PainTechnique.
		if (NarakaPathJutsu.isPositioningOccupant(this.field_147369_b)) {
			this.iceeramen$painBeforeTeleport = null;
		} else {
			this.iceeramen$painBeforeTeleport = this.field_147369_b.func_213303_ch();
		}
	}

	@Inject(method = "setPlayerLocation(DDDFFLjava/util/Set;)V", at = @At("TAIL"))
	private void iceeramen$painTeleported(double x, double y, double z, float yaw, float pitch,
			Set<SPlayerPositionLookPacket.Flags> relative, CallbackInfo ci) {
		// The squared distance must exceed 1e-8, meaning a move of more than 0.0001 blocks. A
		// teleport to the same spot is not reported.
		if (this.iceeramen$painBeforeTeleport != null
				&& this.iceeramen$painBeforeTeleport.func_72436_e(this.field_147369_b.func_213303_ch()) > 1.0e-8)
			PainTechnique.ownerTeleported(this.field_147369_b);
		// Cleared every time so a later teleport never compares against a stale position.
		this.iceeramen$painBeforeTeleport = null;
	}
}
