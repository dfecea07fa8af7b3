// Stands in for the mod loader's Mixin service: NeoForge's loader boots Mixin and defines the game's and the mods'
// classes through its transformer. Here the real Mixin runtime runs with this service, bootstrap and property map
// (named in META-INF/services), and start() answers the class loader that plays the loader's part.
package dev.branovan.everywhere.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.*;

public final class MixinHost {
  private static volatile IMixinTransformer transformer;
  private static volatile Loader loader;

  /** Boots Mixin on the client side with the given configs (class path resource names, e.g.
   *  "plasmo_everywhere.mixins.json") and answers a loader that defines each class found in this class's own
   *  class folder (target/classes) itself, run through Mixin: net.minecraft.client.Minecraft from there comes out
   *  with its @Inject applied. Every other class (JDK, libraries, Mixin, this host) comes from the parent.
   *  The loader also becomes this thread's context class loader, as under the mod loader. */
  public static ClassLoader start(String... mixinConfigs) {
    MixinBootstrap.init();
    for (String config : mixinConfigs) Mixins.addConfiguration(config);
    MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
    loader = new Loader();
    try {
      Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
      gotoPhase.setAccessible(true);
      gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
      gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
    } catch (ReflectiveOperationException e) { throw new IllegalStateException("Mixin phase change failed", e); }
    if (transformer == null) throw new IllegalStateException("Mixin offered no transformer");
    Thread.currentThread().setContextClassLoader(loader);
    return loader;
  }

  /** Child-first for the classes of the folder that holds MixinHost, except MixinHost and its nested classes. */
  static final class Loader extends ClassLoader {
    static { registerAsParallelCapable(); }
    private final ProtectionDomain domain = MixinHost.class.getProtectionDomain();
    private final Path root;

    Loader() {
      super(MixinHost.class.getClassLoader());
      try { root = Path.of(domain.getCodeSource().getLocation().toURI()); }
      catch (URISyntaxException e) { throw new IllegalStateException(e); }
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      Path file = root.resolve(name.replace('.', '/') + ".class");
      if (name.startsWith(MixinHost.class.getName()) || !Files.isRegularFile(file)) return super.loadClass(name, resolve);
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        if (c == null) {
          byte[] bytes;
          try { bytes = transformer.transformClassBytes(name, name, Files.readAllBytes(file)); }
          catch (IOException e) { throw new ClassNotFoundException(name, e); }
          c = defineClass(name, bytes, 0, bytes.length, domain);
        }
        if (resolve) resolveClass(c);
        return c;
      }
    }
  }

  public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    @Override public String getName() { return "MixinHost"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return MixinHost.class.getClassLoader().getResourceAsStream(name); }
    @Override protected ILogger createLogger(String name) { return new Log(name); }

    @Override public void offer(IMixinInternal internal) {
      if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
      super.offer(internal);
    }

    @SuppressWarnings("deprecation") @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
      return Class.forName(name, initialize, loader != null ? loader : MixinHost.class.getClassLoader());
    }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
      return Class.forName(name, initialize, MixinHost.class.getClassLoader());
    }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
      return getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES);
    }
    /** The class as it is on the class path ("a.b.C" or "a/b/C"), untransformed: Mixin reads targets and mixins so. */
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
      try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
        if (in == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(in).accept(node, readerFlags);
        return node;
      }
    }
  }

  public static final class Bootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "MixinHost"; }
    @Override public String getServiceClassName() { return Service.class.getName(); }
    @Override public void bootstrap() {}
  }

  public static final class Properties implements IGlobalPropertyService {
    record Key(String name) implements IPropertyKey {}
    private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();
    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
    @Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
    @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T fallback) { return (T) values.getOrDefault(key, fallback); }
    @Override public String getPropertyString(IPropertyKey key, String fallback) { Object v = values.get(key); return v == null ? fallback : v.toString(); }
  }

  /** Mixin's log lines through slf4j (Mixin's own default logs nothing); FATAL goes out as ERROR. */
  static final class Log extends LoggerAdapterAbstract {
    private final org.slf4j.Logger log;
    Log(String name) { super(name); log = LoggerFactory.getLogger(name); }
    private org.slf4j.event.Level at(Level level) { return org.slf4j.event.Level.valueOf(level == Level.FATAL ? "ERROR" : level.name()); }
    @Override public String getType() { return "slf4j"; }
    @Override public void catching(Level level, Throwable t) { log(level, "Catching", t); }
    @Override public void log(Level level, String message, Object... params) { log.atLevel(at(level)).log(message, params); }
    @Override public void log(Level level, String message, Throwable t) { log.atLevel(at(level)).setCause(t).log(message); }
    @Override public <T extends Throwable> T throwing(T t) { log(Level.DEBUG, "Throwing", t); return t; }
  }
}
