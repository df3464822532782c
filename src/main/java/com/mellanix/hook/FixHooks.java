/*
 * Resolves which Pokemon a pasture tethering stands for, preferring a live PokemonEntity that
 * still matches the tethering over the Pokemon stored in it. apply hands both arguments to
 * Resolver.resolve. Resolver.resolve first tries the entity that method_8469 returns for the
 * tethering's entity id when the world is a class_3218, then the entity PastureEntityRegistry
 * holds for the tethering id, and otherwise returns tethering.getPokemon(). RESOLVER is the
 * instance that the patched bytecode reads and calls through BiFunction.apply.
 */
package com.mellanix.hook;

import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mellanix.registry.PastureEntityRegistry;

import java.util.Objects;
import java.util.function.BiFunction;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_3218;

public final class FixHooks implements BiFunction<Object, Object, Object> {

	public static final BiFunction<Object, Object, Object> RESOLVER = new FixHooks();

	private FixHooks() {
	}

	@Override
	public Object apply( final Object tethering, final Object world ) {
		return Resolver.resolve( tethering, world );
	}

	private static final class Resolver {

		private static Object resolve( final Object tetheringValue, final Object worldValue ) {
			// A wrong argument type fails the cast and a null fails requireNonNull, so bad input
			// throws here instead of reaching the fallback.
			final PokemonPastureBlockEntity.Tethering tethering = Objects.requireNonNull( (PokemonPastureBlockEntity.Tethering) tetheringValue, "tethering" );
			final class_1937 world = Objects.requireNonNull( (class_1937) worldValue, "world" );

			if ( world instanceof class_3218 serverWorld ) {
				final class_1297 indexedEntity = serverWorld.method_8469( tethering.getEntityId() );
				if ( indexedEntity instanceof final PokemonEntity pokemonEntity && isValid( pokemonEntity, tethering, world ) ) {
					return pokemonEntity.getPokemon();
				}
			}

			final PokemonEntity registeredEntity = PastureEntityRegistry.resolve( world, tethering.getTetheringId() );
			if ( registeredEntity != null ) {
				if ( isValid( registeredEntity, tethering, world ) ) {
					return registeredEntity.getPokemon();
				}
				// The registered entity failed validation, so its entry is invalidated before the
				// tethering's own Pokemon is returned.
				PastureEntityRegistry.invalidate( world, tethering.getTetheringId(), registeredEntity );
			}

			return tethering.getPokemon();
		}

		private static boolean isValid(
			final PokemonEntity entity,
			final PokemonPastureBlockEntity.Tethering requestedTethering,
			final class_1937 expectedWorld
		) {
			// The world check compares by reference, so an equal but different world instance is
			// rejected.
			if ( entity.method_31481() || entity.method_37908() != expectedWorld ) {
				return false;
			}

			final PokemonPastureBlockEntity.Tethering entityTethering = entity.getTethering();
			if ( entityTethering == null ) {
				return false;
			}

			// The tethering id, the Pokemon UUID against the requested Pokemon id, and the pasture
			// position must all match, and Objects.equals counts two nulls as equal.
			return Objects.equals( entityTethering.getTetheringId(), requestedTethering.getTetheringId() ) &&
				Objects.equals( entity.getPokemon().getUuid(), requestedTethering.getPokemonId() ) &&
				Objects.equals( entityTethering.getPasturePos(), requestedTethering.getPasturePos() );
		}
	}
}
