package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2487;

/** Stand-in for Cobblemon's PokemonEntity: the live entity of a Pokémon, tethered to a pasture or not. */
public class PokemonEntity extends class_1297 {

	private final Pokemon pokemon;
	private PokemonPastureBlockEntity.Tethering tethering;

	public PokemonEntity( final class_1937 world, final Pokemon pokemon ) {
		super( world );
		this.pokemon = pokemon;
		pokemon.setEntity( this );
	}

	public Pokemon getPokemon() {
		return this.pokemon;
	}

	public PokemonPastureBlockEntity.Tethering getTethering() {
		return this.tethering;
	}

	public void setTethering( final PokemonPastureBlockEntity.Tethering tethering ) {
		this.tethering = tethering;
	}

	/** readNbt: takes the tethering that the NBT holds */
	@Override
	public void method_5651( final class_2487 nbt ) {
		// Reads only the tethering; Cobblemon's also reads the saved Pokémon.
		this.tethering = (PokemonPastureBlockEntity.Tethering) nbt.method_10580( "Tethering" );
	}

	@Override
	public void method_5650( final class_5529 reason ) {
		super.method_5650( reason );
	}
}
