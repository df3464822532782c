/*
 * Ticks a pasture once and checks whose drop table each tethered Pokémon's loot came from: a drop
 * ending in "(live entity)" came from the spawned entity, and one ending in "(stored copy)" came
 * from the Pokémon that the tethering stores. Tests build entities with Main.spawn and
 * Main.tether, then either compare the drops in tethering order or ask PastureEntityRegistry what
 * a tethering id resolves to.
 */
package com.mellanix.hook;

import static net.minecraft.server.Main.nbt;
import static net.minecraft.server.Main.spawn;
import static net.minecraft.server.Main.tether;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mellanix.registry.PastureEntityRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

/** Runs under the stand-in loader: PastureLoot's tick handler as this mod patched it at load. */
class FixHooksTest {

	/**
	 * JUnit makes a new instance for each test by default, so every test starts with an empty
	 * world, drop list and pasture.
	 */
	private final class_3218 world = new class_3218( new class_5321<>( "minecraft:overworld" ) );
	private final PokemonPastureBlockEntity pasture = new PokemonPastureBlockEntity();

	private List<String> tick() {
		PokemonPastureBlockEntity.tick( this.world, this.pasture );
		return this.world.drops;
	}

	@Test
	void patchedDropMethodRollsFromTheLiveEntityUnderTheTetheringsEntityId() {
		final PokemonEntity eevee = spawn( this.world, "Eevee" );
		eevee.setTethering( tether( this.pasture, eevee, "Eevee", false ) );
		// The tethering names the live entity's id, so the expected drop is the live entity's, not
		// the stored copy's.
		assertEquals( List.of( "Eevee (live entity)" ), this.tick() );
	}

	@Test
	void dropsFromTheRegisteredEntityElseFromTheTetheringsPokemon() {
		final PokemonEntity pikachu = spawn( this.world, "Pikachu" );
		// Reloaded: the tethering's entity id belongs to an entity that was never spawned, so the
		// live Pikachu can be reached only through the tethering it read from NBT.
		pikachu.method_5651( nbt( tether( this.pasture, pikachu, "Pikachu", true ) ) );
		final PokemonEntity mew = spawn( this.world, "Mew" );
		mew.setTethering( tether( this.pasture, mew, "Mew", false ) );
		// Removal takes Mew out of the world's entity map, so its loot is expected to fall back to
		// the stored Pokémon.
		mew.method_5650( class_1297.class_5529.field_26999 );
		assertEquals( List.of( "Pikachu (live entity)", "Mew (stored copy)" ), this.tick() );
	}

	@Test
	void invalidEntitiesAreNotUsedAndRegisteredOnesAreDropped() {
		final PokemonEntity otherTethering = spawn( this.world, "A" );
		tether( this.pasture, otherTethering, "A", false );
		// A holds a tethering with a fresh random id, not the one that the pasture stores.
		otherTethering.setTethering( new PokemonPastureBlockEntity.Tethering( Main.PASTURE_POS, UUID.randomUUID(), otherTethering.method_5628(), otherTethering.getPokemon() ) );

		final PokemonPastureBlockEntity.Tethering otherPokemon = tether( this.pasture, spawn( this.world, "B" ), "B", true );
		// The pasture's tethering for B is handed to an entity of another Pokémon.
		spawn( this.world, "Impostor" ).setTethering( otherPokemon );

		final PokemonEntity otherPasture = spawn( this.world, "C" );
		final PokemonPastureBlockEntity.Tethering moved = tether( this.pasture, otherPasture, "C", false );
		// The tethering id and Pokémon are the same, but the pasture position differs from
		// PASTURE_POS.
		otherPasture.setTethering( new PokemonPastureBlockEntity.Tethering( new class_2338( 9, 64, 9 ), moved.getTetheringId(), otherPasture.method_5628(), moved.getPokemon() ) );

		assertEquals( List.of( "A (stored copy)", "B (stored copy)", "C (stored copy)" ), this.tick() );
		// After the tick, the entries whose entities failed these checks resolve to nothing.
		assertNull( PastureEntityRegistry.resolve( this.world, otherPokemon.getTetheringId() ) );
		assertNull( PastureEntityRegistry.resolve( this.world, moved.getTetheringId() ) );
	}

	@Test
	void entityMixinKeepsTheRegistryInStep() {
		final PokemonEntity first = spawn( this.world, "A" );
		final PokemonEntity second = spawn( this.world, "A" );
		final PokemonPastureBlockEntity.Tethering tethering = tether( this.pasture, first, "A", true );
		final UUID id = tethering.getTetheringId();

		first.setTethering( tethering );
		assertSame( first, PastureEntityRegistry.resolve( this.world, id ) );
		second.setTethering( tethering );
		assertSame( second, PastureEntityRegistry.resolve( this.world, id ) );
		// Clearing the second entity's tethering empties the entry, even though the first entity
		// still holds that tethering.
		second.setTethering( null );
		assertNull( PastureEntityRegistry.resolve( this.world, id ) );
		first.method_5651( nbt( tethering ) );
		assertSame( first, PastureEntityRegistry.resolve( this.world, id ) );
		first.method_5650( class_1297.class_5529.field_26999 );
		assertNull( PastureEntityRegistry.resolve( this.world, id ) );
	}
}
