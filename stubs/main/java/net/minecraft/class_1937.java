package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's World (intermediary class_1937): keeps the items dropped into it. */
public class class_1937 {

	/**
	 * Not in Minecraft's World.
	 */
	public final List<String> drops = new ArrayList<>();

	private final class_5321<class_1937> dimension;

	public class_1937( final class_5321<class_1937> dimension ) {
		this.dimension = dimension;
	}

	/** getRegistryKey */
	public class_5321<class_1937> method_27983() {
		return this.dimension;
	}
}
