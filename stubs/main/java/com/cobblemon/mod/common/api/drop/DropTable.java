package com.cobblemon.mod.common.api.drop;

import java.util.List;

import net.minecraft.class_1937;

/** Stand-in for Cobblemon's DropTable: drops all its items into the world. */
public class DropTable {

	private final List<String> items;

	public DropTable( final String... items ) {
		this.items = List.of( items );
	}

	public void drop( final class_1937 world ) {
		world.drops.addAll( this.items );
	}
}
