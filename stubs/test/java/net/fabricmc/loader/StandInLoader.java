package net.fabricmc.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * Stand-in for Fabric Loader, a host program: a java agent that reads every fabric.mod.json on the class path,
 * boots the real Mixin with the mixins configs that they name, and transforms the game's and mods' classes as
 * they load. It is also the Mixin service and global property service that Mixin finds in META-INF/services.
 */
public final class StandInLoader extends MixinServiceAbstract
	implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService, ClassFileTransformer {

	private static final String[] UNTRANSFORMED = { "net/fabricmc/loader/", "org/spongepowered/", "org/objectweb/", "com/google/", "org/junit/" };
	private static final Map<IPropertyKey, Object> PROPERTIES = new ConcurrentHashMap<>();
	private static IConsumer<MixinEnvironment.Phase> phases;
	private static IMixinTransformer transformer;

	public static void premain( final String arguments, final Instrumentation instrumentation ) throws IOException {
		MixinBootstrap.init();
		final Enumeration<URL> mods = ClassLoader.getSystemResources( "fabric.mod.json" );
		while ( mods.hasMoreElements() ) {
			try ( Reader reader = new InputStreamReader( mods.nextElement().openStream(), StandardCharsets.UTF_8 ) ) {
				final JsonElement configs = new JsonParser().parse( reader ).getAsJsonObject().get( "mixins" );
				// Only string entries are read here; Fabric Loader also accepts an object that
				// names a config and its environment, and getAsString throws on such an entry.
				for ( final JsonElement config : configs == null ? List.<JsonElement>of() : configs.getAsJsonArray() ) {
					Mixins.addConfiguration( config.getAsString() );
				}
			}
		}
		phases.accept( MixinEnvironment.Phase.INIT );
		phases.accept( MixinEnvironment.Phase.DEFAULT );
		final StandInLoader service = (StandInLoader) MixinService.getService();
		transformer = service.getInternal( IMixinTransformerFactory.class ).createTransformer();
		instrumentation.addTransformer( service );
	}

	@Override
	public byte[] transform( final ClassLoader loader, final String className, final Class<?> redefined, final ProtectionDomain domain, final byte[] bytes ) {
		if ( loader == null || className == null || Arrays.stream( UNTRANSFORMED ).anyMatch( className::startsWith ) ) {
			return null;
		}
		try {
			final String name = className.replace( '/', '.' );
			return transformer.transformClassBytes( name, name, bytes );
		} catch ( final Throwable error ) {
			// The JVM would swallow it and load the class untransformed: crash as the game does at load.
			error.printStackTrace();
			Runtime.getRuntime().halt( 1 );
			return null;
		}
	}

	@Override
	public void wire( final MixinEnvironment.Phase phase, final IConsumer<MixinEnvironment.Phase> phaseConsumer ) {
		super.wire( phase, phaseConsumer );
		phases = phaseConsumer;
	}

	@Override
	public String getName() {
		return "StandInLoader";
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public IClassProvider getClassProvider() {
		return this;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	@Override
	public IClassTracker getClassTracker() {
		return null;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return new ContainerHandleVirtual( this.getName() );
	}

	@Override
	public InputStream getResourceAsStream( final String name ) {
		return ClassLoader.getSystemResourceAsStream( name );
	}

	@Override
	public URL[] getClassPath() {
		return new URL[0];
	}

	@Override
	public Class<?> findClass( final String name ) throws ClassNotFoundException {
		return this.findClass( name, true );
	}

	@Override
	public Class<?> findClass( final String name, final boolean initialize ) throws ClassNotFoundException {
		return Class.forName( name, initialize, ClassLoader.getSystemClassLoader() );
	}

	@Override
	public Class<?> findAgentClass( final String name, final boolean initialize ) throws ClassNotFoundException {
		return this.findClass( name, initialize );
	}

	@Override
	public ClassNode getClassNode( final String name ) throws ClassNotFoundException, IOException {
		return this.getClassNode( name, true, 0 );
	}

	@Override
	public ClassNode getClassNode( final String name, final boolean runTransformers ) throws ClassNotFoundException, IOException {
		return this.getClassNode( name, runTransformers, 0 );
	}

	@Override
	public ClassNode getClassNode( final String name, final boolean runTransformers, final int readerFlags ) throws ClassNotFoundException, IOException {
		try ( InputStream bytes = this.getResourceAsStream( name.replace( '.', '/' ) + ".class" ) ) {
			if ( bytes == null ) {
				throw new ClassNotFoundException( name );
			}
			final ClassNode node = new ClassNode();
			new ClassReader( bytes ).accept( node, readerFlags );
			return node;
		}
	}

	@Override
	public IPropertyKey resolveKey( final String name ) {
		return new Key( name );
	}

	@Override
	@SuppressWarnings( "unchecked" )
	public <T> T getProperty( final IPropertyKey key ) {
		return (T) PROPERTIES.get( key );
	}

	@Override
	public void setProperty( final IPropertyKey key, final Object value ) {
		PROPERTIES.put( key, value );
	}

	@Override
	@SuppressWarnings( "unchecked" )
	public <T> T getProperty( final IPropertyKey key, final T defaultValue ) {
		return (T) PROPERTIES.getOrDefault( key, defaultValue );
	}

	@Override
	public String getPropertyString( final IPropertyKey key, final String defaultValue ) {
		final Object value = PROPERTIES.get( key );
		return value == null ? defaultValue : value.toString();
	}

	private record Key( String name ) implements IPropertyKey {
	}
}
