package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's NbtCompound (intermediary class_2487): values by key. */
public class class_2487 {

	private final Map<String, Object> values = new HashMap<>();

	/** put */
	public void method_10566( final String key, final Object value ) {
		this.values.put( key, value );
	}

	/** get */
	public Object method_10580( final String key ) {
		return this.values.get( key );
	}
}
