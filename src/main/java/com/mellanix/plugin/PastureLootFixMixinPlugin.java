/*
 * Patches the PastureLoot drop method of the pasture block entity at load time, so that it takes
 * its Pokemon from FixHooks.RESOLVER instead of straight from the tethering. postApply acts only
 * for the marker mixin and checks the target class. It then finds exactly one method holding all
 * five signature calls, exactly one Tethering.getPokemon call inside it, and a fitting descriptor.
 * Only after that does it splice in RESOLVER.apply(tethering, local 0) with a cast back to
 * Pokemon. Any mismatch throws IllegalStateException before an instruction is changed.
 */
package com.mellanix.plugin;

import com.mellanix.hook.FixHooks;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Verifies that the PastureLoot 1.0.5 drop method is present, then replaces its {@code Tethering.getPokemon} call
 * with a call to the {@link FixHooks} resolver.
 */
public final class PastureLootFixMixinPlugin implements IMixinConfigPlugin {

	/**
	 * Internal names use slashes to match ASM owners, while MARKER_MIXIN is dotted because
	 * mixinClassName is compared with it.
	 */
	private static final String TARGET_CLASS = "com/cobblemon/mod/common/block/entity/PokemonPastureBlockEntity";
	private static final String MARKER_MIXIN = "com.mellanix.mixin.PokemonPastureBlockEntityMarkerMixin";
	private static final String TETHERING = "com/cobblemon/mod/common/block/entity/PokemonPastureBlockEntity$Tethering";
	private static final String POKEMON = "com/cobblemon/mod/common/pokemon/Pokemon";
	private static final String FORM_DATA = "com/cobblemon/mod/common/pokemon/FormData";
	private static final String FIX_HOOKS = Type.getInternalName( FixHooks.class );
	private static final String RESOLVER_FIELD_NAME = "RESOLVER";
	private static final String RESOLVER_FIELD_DESCRIPTOR = Type.getDescriptor( BiFunction.class );
	private static final String BIFUNCTION = Type.getInternalName( BiFunction.class );
	/**
	 * The erased descriptor of BiFunction.apply, with two Objects in and one Object out.
	 */
	private static final String BIFUNCTION_APPLY_DESCRIPTOR =
		"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	@Override
	public void onLoad( final String mixinPackage ) {
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin( final String targetClassName, final String mixinClassName ) {
		return true;
	}

	@Override
	public void acceptTargets( final Set<String> myTargets, final Set<String> otherTargets ) {
	}

	@Override
	public List<String> getMixins() {
		// Null adds no mixins beyond those listed in the configuration.
		return null;
	}

	@Override
	public void preApply( final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo ) {
	}

	@Override
	public void postApply( final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo ) {
		// postApply runs after each applied mixin, and every mixin other than the marker is left
		// untouched.
		if ( !MARKER_MIXIN.equals( mixinClassName ) ) {
			return;
		}

		if ( !TARGET_CLASS.equals( targetClass.name ) ) {
			throw new IllegalStateException( "Cobblemon Pasture Loot Fix received an unexpected target class: " + targetClass.name );
		}

		final MethodNode targetMethod = findPastureLootMethod( targetClass );
		final MethodInsnNode getPokemonCall = findSingleGetPokemonCall( targetMethod );
		final Type[] argumentTypes = Type.getArgumentTypes( targetMethod.desc );
		// Local 0 is passed as the world, and it is the first parameter only in a static method. A
		// descriptor such as (I)V or an instance method is therefore rejected, because local 0
		// would not hold an object argument.
		if ( ( targetMethod.access & Opcodes.ACC_STATIC ) == 0 || argumentTypes.length < 1 || argumentTypes[0].getSort() != Type.OBJECT ) {
			throw incompatible( "PastureLoot method has an unexpected descriptor: " + targetMethod.desc );
		}

		final int worldLocal = 0;
		// The stack before the original call is [.., tethering]. GETSTATIC makes it [..,
		// tethering, resolver], SWAP makes it [.., resolver, tethering], and ALOAD 0 makes it [..,
		// resolver, tethering, world], which is what INVOKEINTERFACE apply consumes.
		final InsnList resolverAndArguments = new InsnList();
		resolverAndArguments.add( new FieldInsnNode( Opcodes.GETSTATIC, FIX_HOOKS, RESOLVER_FIELD_NAME, RESOLVER_FIELD_DESCRIPTOR ) );
		resolverAndArguments.add( new InsnNode( Opcodes.SWAP ) );
		resolverAndArguments.add( new VarInsnNode( Opcodes.ALOAD, worldLocal ) );
		targetMethod.instructions.insertBefore( getPokemonCall, resolverAndArguments );

		final MethodInsnNode applyCall = new MethodInsnNode(
			Opcodes.INVOKEINTERFACE,
			BIFUNCTION,
			"apply",
			BIFUNCTION_APPLY_DESCRIPTOR,
			true
		);
		// set puts the interface call where the original invokevirtual stood, and the CHECKCAST
		// after it restores the Pokemon type that the following code expects.
		targetMethod.instructions.set( getPokemonCall, applyCall );
		targetMethod.instructions.insert( applyCall, new TypeInsnNode( Opcodes.CHECKCAST, POKEMON ) );
		// The peak grows by two, because the original call needed only the tethering while the new
		// one holds resolver, tethering and world.
		targetMethod.maxStack += 2;
	}

	private static MethodNode findPastureLootMethod( final ClassNode targetClass ) {
		MethodNode match = null;
		for ( final MethodNode method : targetClass.methods ) {
			if ( !matchesPastureLootDropMethod( method ) ) {
				continue;
			}

			// A second matching method would make the target ambiguous, so loading aborts instead
			// of picking one.
			if ( match != null ) {
				throw incompatible( "more than one PastureLoot method matched the required bytecode signature" );
			}
			match = method;
		}

		if ( match == null ) {
			throw incompatible( "the PastureLoot drop method was not found after its mixin was applied" );
		}
		return match;
	}

	private static boolean matchesPastureLootDropMethod( final MethodNode method ) {
		// The method is recognised by five calls appearing anywhere in its body, in any order,
		// rather than by its name.
		return containsInvoke( method, Opcodes.INVOKESTATIC, "java/lang/Math", "random", "()D" ) &&
			containsInvoke( method, Opcodes.INVOKEVIRTUAL, TETHERING, "getPokemon", "()Lcom/cobblemon/mod/common/pokemon/Pokemon;" ) &&
			containsInvoke( method, Opcodes.INVOKEVIRTUAL, POKEMON, "isFainted", "()Z" ) &&
			containsInvoke( method, Opcodes.INVOKEVIRTUAL, POKEMON, "getEntity", "()Lcom/cobblemon/mod/common/entity/pokemon/PokemonEntity;" ) &&
			containsInvoke( method, Opcodes.INVOKEVIRTUAL, FORM_DATA, "getDrops", "()Lcom/cobblemon/mod/common/api/drop/DropTable;" );
	}

	private static MethodInsnNode findSingleGetPokemonCall( final MethodNode method ) {
		MethodInsnNode match = null;
		for ( final AbstractInsnNode instruction : method.instructions ) {
			if ( !( instruction instanceof final MethodInsnNode invocation ) ) {
				continue;
			}
			if ( invocation.getOpcode() != Opcodes.INVOKEVIRTUAL ||
				!TETHERING.equals( invocation.owner ) ||
				!"getPokemon".equals( invocation.name ) ||
				!"()Lcom/cobblemon/mod/common/pokemon/Pokemon;".equals( invocation.desc ) ) {
				continue;
			}

			// A second getPokemon call would leave it unclear which one to replace, so exactly one
			// is required.
			if ( match != null ) {
				throw incompatible( "more than one Tethering.getPokemon call matched inside the PastureLoot method" );
			}
			match = invocation;
		}

		if ( match == null ) {
			throw incompatible( "the Tethering.getPokemon call was not found inside the PastureLoot method" );
		}
		return match;
	}

	private static boolean containsInvoke(
		final MethodNode method,
		final int opcode,
		final String owner,
		final String name,
		final String descriptor
	) {
		// Linear scan that returns on the first instruction matching opcode, owner, name and
		// descriptor exactly.
		for ( final AbstractInsnNode instruction : method.instructions ) {
			if ( instruction instanceof final MethodInsnNode invocation &&
				invocation.getOpcode() == opcode &&
				owner.equals( invocation.owner ) &&
				name.equals( invocation.name ) &&
				descriptor.equals( invocation.desc ) ) {
				return true;
			}
		}
		return false;
	}

	private static IllegalStateException incompatible( final String detail ) {
		// Only builds the exception, and the callers throw it.
		return new IllegalStateException( "Cobblemon Pasture Loot Fix cannot safely patch PastureLoot 1.0.5: " + detail );
	}
}
