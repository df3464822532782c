package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.drop.DropTable;

/** Stand-in for Cobblemon's FormData: only its drops. */
public class FormData {

	private final DropTable drops;

	public FormData( final DropTable drops ) {
		this.drops = drops;
	}

	public DropTable getDrops() {
		return this.drops;
	}
}
