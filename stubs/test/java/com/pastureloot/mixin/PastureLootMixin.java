package com.pastureloot.mixin;

import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stand-in for PastureLoot 1.0.5: on each pasture tick, drops the loot of each tethered Pokémon it accepts. */
@Mixin( PokemonPastureBlockEntity.class )
public abstract class PastureLootMixin {

	/** A roll below 1 always passes, so a run drops deterministically. */
	private static final double DROP_CHANCE = 1.0;

	@Inject( method = "tick", at = @At( "HEAD" ) )
	private static void pastureLoot$drop( final class_1937 world, final PokemonPastureBlockEntity pasture, final CallbackInfo callbackInfo ) {
		for ( final PokemonPastureBlockEntity.Tethering tethering : pasture.getTetheredPokemon() ) {
			final Pokemon pokemon = tethering.getPokemon();
			if ( Math.random() < DROP_CHANCE && !pokemon.isFainted() && pokemon.getEntity() != null ) {
				pokemon.getForm().getDrops().drop( world );
			}
		}
	}
}
