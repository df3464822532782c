package com.mellanix.mixin;

import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * A deliberately empty marker target. The plugin's {@code postApply} step for this mixin verifies the PastureLoot
 * bytecode and injects the runtime resolver.
 */
@Mixin( PokemonPastureBlockEntity.class )
public abstract class PokemonPastureBlockEntityMarkerMixin {
}
