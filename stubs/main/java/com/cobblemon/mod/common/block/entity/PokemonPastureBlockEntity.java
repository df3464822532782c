package com.cobblemon.mod.common.block.entity;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;

/** Stand-in for Cobblemon's pasture block entity: the Pokémon tethered to it, and its tick. */
public class PokemonPastureBlockEntity {

	private final List<Tethering> tetheredPokemon = new ArrayList<>();

	public List<Tethering> getTetheredPokemon() {
		return this.tetheredPokemon;
	}

	/** The pasture's tick; mods inject their work here. */
	public static void tick( final class_1937 world, final PokemonPastureBlockEntity pasture ) {
	}

	/** One Pokémon tethered to a pasture, as the pasture stores it. */
	public static class Tethering {

		private final class_2338 pasturePos;
		private final UUID tetheringId;
		private final int entityId;
		private final Pokemon pokemon;

		public Tethering( final class_2338 pasturePos, final UUID tetheringId, final int entityId, final Pokemon pokemon ) {
			this.pasturePos = pasturePos;
			this.tetheringId = tetheringId;
			this.entityId = entityId;
			this.pokemon = pokemon;
		}

		public class_2338 getPasturePos() {
			return this.pasturePos;
		}

		public UUID getTetheringId() {
			return this.tetheringId;
		}

		public UUID getPokemonId() {
			return this.pokemon.getUuid();
		}

		public int getEntityId() {
			return this.entityId;
		}

		/** The Pokémon that the tethering stores, which need not be the live entity's object. */
		public Pokemon getPokemon() {
			return this.pokemon;
		}
	}
}
