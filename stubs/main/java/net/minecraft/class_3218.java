package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's ServerWorld (intermediary class_3218): holds its entities by id. */
public class class_3218 extends class_1937 {

	private final Map<Integer, class_1297> entities = new HashMap<>();

	public class_3218( final class_5321<class_1937> dimension ) {
		super( dimension );
	}

	/** spawnEntity */
	public boolean method_8649( final class_1297 entity ) {
		this.entities.put( entity.method_5628(), entity );
		// Always true here; Minecraft returns false when an entity with the same UUID is already
		// present.
		return true;
	}

	/** getEntityById */
	public class_1297 method_8469( final int id ) {
		return this.entities.get( id );
	}

	void removeEntity( final class_1297 entity ) {
		this.entities.remove( entity.method_5628(), entity );
	}
}
