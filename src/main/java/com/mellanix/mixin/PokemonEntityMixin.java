/*
 * Gives each PokemonEntity a slot for its PastureEntityRegistry.EntityReference and keeps
 * PastureEntityRegistry in step with the entity's tethering. The registry is reconciled after
 * setTethering returns and again after method_5651 returns. The entity is unregistered at the
 * start of method_5650, before that method's own body runs. The two accessors implement
 * PastureEntityRegistryHolder over the slot.
 */
package com.mellanix.mixin;

import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mellanix.registry.PastureEntityRegistry;
import com.mellanix.registry.PastureEntityRegistryHolder;

import net.minecraft.class_1297;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin( PokemonEntity.class )
public abstract class PokemonEntityMixin implements PastureEntityRegistryHolder {

	@Unique
	private PastureEntityRegistry.EntityReference mellaNix$registeredReference;

	@Override
	public PastureEntityRegistry.EntityReference mellaNix$getRegisteredReference() {
		return this.mellaNix$registeredReference;
	}

	@Override
	public void mellaNix$setRegisteredReference( final PastureEntityRegistry.EntityReference reference ) {
		this.mellaNix$registeredReference = reference;
	}

	@Inject( method = "setTethering(Lcom/cobblemon/mod/common/block/entity/PokemonPastureBlockEntity$Tethering;)V", at = @At( "RETURN" ) )
	private void mellaNix$reconcileSetTethering( final PokemonPastureBlockEntity.Tethering tethering, final CallbackInfo callbackInfo ) {
		// The double cast is needed because the compiler does not see the mixin class as a
		// PokemonEntity subtype, while at runtime this is the target entity.
		PastureEntityRegistry.reconcile( (PokemonEntity) (Object) this, tethering );
	}

	@Inject( method = "method_5651(Lnet/minecraft/class_2487;)V", at = @At( "RETURN" ) )
	private void mellaNix$reconcileLoadedTethering( final class_2487 nbt, final CallbackInfo callbackInfo ) {
		final PokemonEntity entity = (PokemonEntity) (Object) this;
		// The tethering is read from the entity after loading has finished, not from the NBT
		// argument.
		PastureEntityRegistry.reconcile( entity, entity.getTethering() );
	}

	@Inject( method = "method_5650", at = @At( "HEAD" ) )
	private void mellaNix$unregisterRemovedEntity( final class_1297.class_5529 reason, final CallbackInfo callbackInfo ) {
		PastureEntityRegistry.unregister( (PokemonEntity) (Object) this );
	}
}
