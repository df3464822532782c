package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.UUID;

/** Stand-in for Cobblemon's Pokemon. */
public class Pokemon {

	private final UUID uuid;
	private final FormData form;
	private PokemonEntity entity;

	public Pokemon( final UUID uuid, final FormData form ) {
		this.uuid = uuid;
		this.form = form;
	}

	public UUID getUuid() {
		return this.uuid;
	}

	/** Stand-in Pokémon never battle, so none faints. */
	public boolean isFainted() {
		// Always false here; in Cobblemon, a Pokémon is fainted when its current health is zero or
		// less.
		return false;
	}

	public PokemonEntity getEntity() {
		return this.entity;
	}

	public void setEntity( final PokemonEntity entity ) {
		this.entity = entity;
	}

	public FormData getForm() {
		return this.form;
	}
}
