package net.minecraft.server;

import com.cobblemon.mod.common.api.drop.DropTable;
import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_5321;

/** The start: the game's part, run under the stand-in loader. A pasture ticks once; each drop names its Pokémon. */
public final class Main {

	public static final class_2338 PASTURE_POS = new class_2338( 0, 64, 0 );

	/**
	 * Unlike Minecraft's server main, which parses its options and runs the server, this builds
	 * one world by hand, ticks one pasture once and ignores its arguments.
	 */
	public static void main( final String[] arguments ) {
		final class_3218 world = new class_3218( new class_5321<>( "minecraft:overworld" ) );
		final PokemonPastureBlockEntity pasture = new PokemonPastureBlockEntity();

		final PokemonEntity eevee = spawn( world, "Eevee" );
		eevee.setTethering( tether( pasture, eevee, "Eevee", false ) );

		final PokemonEntity pikachu = spawn( world, "Pikachu" );
		pikachu.method_5651( nbt( tether( pasture, pikachu, "Pikachu", true ) ) );

		final PokemonEntity mew = spawn( world, "Mew" );
		mew.setTethering( tether( pasture, mew, "Mew", false ) );
		mew.method_5650( class_1297.class_5529.field_26999 );

		PokemonPastureBlockEntity.tick( world, pasture );
		System.out.println( "Eevee is live under its id, Pikachu read from NBT under a new id, Mew removed." );
		world.drops.forEach( drop -> System.out.println( "pasture drop rolled from: " + drop ) );
	}

	/** NBT as a pastured Pokémon entity saves it: its tethering. */
	public static class_2487 nbt( final PokemonPastureBlockEntity.Tethering tethering ) {
		final class_2487 nbt = new class_2487();
		nbt.method_10566( "Tethering", tethering );
		return nbt;
	}

	public static PokemonEntity spawn( final class_3218 world, final String name ) {
		final PokemonEntity entity = new PokemonEntity( world, new Pokemon( UUID.randomUUID(), new FormData( new DropTable( name + " (live entity)" ) ) ) );
		world.method_8649( entity );
		return entity;
	}

	/** Tethers the Pokémon as the pasture stores it: another object, whose old entity a reloaded tethering names. */
	public static PokemonPastureBlockEntity.Tethering tether( final PokemonPastureBlockEntity pasture, final PokemonEntity live, final String name, final boolean reloaded ) {
		final Pokemon stored = new Pokemon( live.getPokemon().getUuid(), new FormData( new DropTable( name + " (stored copy)" ) ) );
		final PokemonEntity old = new PokemonEntity( live.method_37908(), stored );
		final PokemonPastureBlockEntity.Tethering tethering = new PokemonPastureBlockEntity.Tethering(
			PASTURE_POS, UUID.randomUUID(), ( reloaded ? old : live ).method_5628(), stored );
		pasture.getTetheredPokemon().add( tethering );
		return tethering;
	}
}
