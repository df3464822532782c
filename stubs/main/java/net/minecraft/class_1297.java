package net.minecraft;

/** Stand-in for Minecraft's Entity (intermediary class_1297): a host program, not rebuilt. */
public class class_1297 {

	private static int lastId;

	private final int id = ++lastId;
	private final class_1937 world;
	private boolean removed;

	public class_1297( final class_1937 world ) {
		this.world = world;
	}

	/** getId */
	public int method_5628() {
		return this.id;
	}

	/** getWorld */
	public class_1937 method_37908() {
		return this.world;
	}

	/** isRemoved */
	public boolean method_31481() {
		return this.removed;
	}

	/** readNbt */
	public void method_5651( final class_2487 nbt ) {
	}

	/** remove: marks the entity removed and takes it out of its world */
	public void method_5650( final class_5529 reason ) {
		this.removed = true;
		if ( this.world instanceof final class_3218 serverWorld ) {
			serverWorld.removeEntity( this );
		}
	}

	/** RemovalReason */
	public enum class_5529 {
		/** DISCARDED */
		field_26999
	}
}
