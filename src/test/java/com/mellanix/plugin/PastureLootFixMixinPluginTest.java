/*
 * Calls the config plugin's postApply directly on ASM trees read from the compiled classes, with
 * PastureLoot's handler copied into the pasture class by hand. Each refusal case changes one thing
 * in a freshly merged tree and compares the exception message. The last test passes another
 * mixin's name and checks that the handler is left as it was.
 */
package com.mellanix.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

class PastureLootFixMixinPluginTest {

	private static final String PASTURE = "com/cobblemon/mod/common/block/entity/PokemonPastureBlockEntity";
	private static final String REFUSAL = "Cobblemon Pasture Loot Fix cannot safely patch PastureLoot 1.0.5: ";

	private static ClassNode read( final String name ) throws IOException {
		final ClassNode node = new ClassNode();
		// Reads the raw class file as a resource, so no agent transformation or Mixin processing
		// applies to the tree.
		new ClassReader( ClassLoader.getSystemResourceAsStream( name + ".class" ) ).accept( node, 0 );
		return node;
	}

	/** The pasture class as Mixin leaves it once PastureLoot's handler is merged in; its last method is the handler. */
	private static ClassNode merged() throws IOException {
		final ClassNode pasture = read( PASTURE );
		// Appends only the pastureLoot$ methods, so the handler ends up last in the list, where
		// drop looks for it.
		read( "com/pastureloot/mixin/PastureLootMixin" ).methods.stream().filter( method -> method.name.startsWith( "pastureLoot$" ) ).forEach( pasture.methods::add );
		return pasture;
	}

	private static MethodNode drop( final ClassNode pasture ) {
		return pasture.methods.get( pasture.methods.size() - 1 );
	}

	private static String refusal( final ClassNode pasture, final String mixin ) {
		// The mixin info argument is null here; the message of the expected IllegalStateException
		// is returned for comparison.
		return assertThrows( IllegalStateException.class, () -> new PastureLootFixMixinPlugin().postApply( PASTURE, pasture, mixin, null ) ).getMessage();
	}

	@Test
	void refusesAnUnsafePatch() throws IOException {
		final String marker = "com.mellanix.mixin.PokemonPastureBlockEntityMarkerMixin";
		final ClassNode otherClass = merged();
		otherClass.name = "com/example/Other";
		assertEquals( "Cobblemon Pasture Loot Fix received an unexpected target class: com/example/Other", refusal( otherClass, marker ) );

		// The unmerged pasture class has no handler to find.
		assertEquals( REFUSAL + "the PastureLoot drop method was not found after its mixin was applied", refusal( read( PASTURE ), marker ) );

		final ClassNode twoMethods = merged();
		final MethodNode copy = new MethodNode( Opcodes.ASM9, drop( twoMethods ).access, "copy", drop( twoMethods ).desc, null, null );
		// Replays the handler's instructions into a second method with the same access and
		// descriptor.
		drop( twoMethods ).accept( copy );
		twoMethods.methods.add( copy );
		assertEquals( REFUSAL + "more than one PastureLoot method matched the required bytecode signature", refusal( twoMethods, marker ) );

		final ClassNode twoCalls = merged();
		drop( twoCalls ).instructions.add( new MethodInsnNode( Opcodes.INVOKEVIRTUAL, PASTURE + "$Tethering", "getPokemon", "()Lcom/cobblemon/mod/common/pokemon/Pokemon;" ) );
		assertEquals( REFUSAL + "more than one Tethering.getPokemon call matched inside the PastureLoot method", refusal( twoCalls, marker ) );

		final ClassNode notStatic = merged();
		// Only the static flag is cleared; the descriptor string stays the same, yet the refusal
		// names the descriptor.
		drop( notStatic ).access &= ~Opcodes.ACC_STATIC;
		assertEquals( REFUSAL + "PastureLoot method has an unexpected descriptor: " + drop( notStatic ).desc, refusal( notStatic, marker ) );
	}

	@Test
	void leavesTheClassToOtherMixinsUntouched() throws IOException {
		final ClassNode pasture = merged();
		final int size = drop( pasture ).instructions.size();
		// With another mixin's name the plugin must leave the tree alone, so the handler's
		// instruction count stays the same.
		new PastureLootFixMixinPlugin().postApply( PASTURE, pasture, "com.pastureloot.mixin.PastureLootMixin", null );
		assertEquals( size, drop( pasture ).instructions.size() );
	}
}
