package net.minecraft;

/** Stand-in for Minecraft's RegistryKey (intermediary class_5321): equal when the ids are. */
public record class_5321<T>( String id ) {
}
