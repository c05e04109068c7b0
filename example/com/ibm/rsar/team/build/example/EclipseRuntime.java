package com.ibm.rsar.team.build.example;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The Eclipse runtime that the build engine runs participants in: Equinox, started in-process with
 * the Eclipse bundles of the class path. One per JVM; close it to stop it.
 */
public final class EclipseRuntime implements AutoCloseable {

    /**
     * Used both to find the manifests on the class path and to cut the manifest entry suffix off
     * their jar URLs.
     */
    private static final String MANIFEST = "META-INF/MANIFEST.MF"; //$NON-NLS-1$

    /* the bundle installed from each class-path jar, by the jar's URL */
    private static final Map<String, Bundle> BUNDLES = new ConcurrentHashMap<String, Bundle>();

    /**
     * Classes come from the class path, not from bundle class loaders, so the framework asks this
     * helper (registered in META-INF/services) for the bundle of a class: the one installed from its jar.
     */
    public static class BundleFinder implements FrameworkUtilHelper {
        /**
         * Empty for classes without a code source, such as boot class path classes, and for jars
         * that installed no bundle. The lookup matches only because both keys are URL strings of
         * the same jar.
         */
        public Optional<Bundle> getBundle(Class<?> classFromBundle) {
            CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
            return source == null ? Optional.empty() : Optional.ofNullable(BUNDLES.get(source.getLocation().toString()));
        }
    }

    private final Framework framework;

    private EclipseRuntime(Framework framework) {
        this.framework = framework;
    }

    /**
     * Starts the runtime with its workspace in the given folder.
     */
    public static EclipseRuntime start(File workspace) throws Exception {
        Map<String, String> configuration = new HashMap<String, String>();
        // All packages go to the parent loader first, and with "fwk" that parent is the
        // framework's own loader, so bundles use the class-path classes rather than loading copies
        // of their own.
        configuration.put("org.osgi.framework.bootdelegation", "*"); //$NON-NLS-1$ //$NON-NLS-2$
        configuration.put("osgi.parentClassloader", "fwk"); //$NON-NLS-1$ //$NON-NLS-2$
        configuration.put("osgi.instance.area", workspace.toURI().toString()); //$NON-NLS-1$
        // A fresh configuration area for each start, cleaned on first init, so no bundle state is
        // carried over from an earlier run.
        configuration.put("osgi.configuration.area", Files.createTempDirectory("rsar-configuration").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
        configuration.put("org.osgi.framework.storage.clean", "onFirstInit"); //$NON-NLS-1$ //$NON-NLS-2$
        // Uses the first framework factory found on the class path; with none, next() throws
        // NoSuchElementException.
        EclipseRuntime runtime = new EclipseRuntime(
                ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration));
        try {
            runtime.framework.start();
            BundleContext context = runtime.framework.getBundleContext();
            Enumeration<URL> manifests = EclipseRuntime.class.getClassLoader().getResources(MANIFEST);
            while (manifests.hasMoreElements()) {
                URL manifest = manifests.nextElement();
                String name;
                try (InputStream in = manifest.openStream()) {
                    name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
                }
                String url = manifest.toString();
                // Skips jars without a symbolic name, manifests outside jars, and the framework's
                // own jar, which is already bundle 0. Directives after ';', such as singleton, are
                // cut off before comparing.
                if (name != null && url.startsWith("jar:") //$NON-NLS-1$
                        && !name.split(";")[0].trim().equals(context.getBundle(0).getSymbolicName())) { //$NON-NLS-1$
                    // For example, "jar:file:/lib/a.jar!/META-INF/MANIFEST.MF" gives
                    // "file:/lib/a.jar".
                    String jar = url.substring("jar:".length(), url.length() - ("!/" + MANIFEST).length()); //$NON-NLS-1$ //$NON-NLS-2$
                    // "reference:" installs the jar in place, without copying it into the
                    // configuration area.
                    BUNDLES.put(jar, context.installBundle("reference:" + jar)); //$NON-NLS-1$
                }
            }
            // Null resolves every installed bundle; those that fail stay unresolved and are
            // skipped when starting.
            runtime.framework.adapt(FrameworkWiring.class).resolveBundles(null);
            Set<Bundle> started = new HashSet<Bundle>();
            for (Bundle bundle : context.getBundles()) {
                // The component runtime, and what it is wired to, starts before any other bundle.
                if ("org.apache.felix.scr".equals(bundle.getSymbolicName())) { //$NON-NLS-1$
                    startAfterWires(bundle, started);
                }
            }
            for (Bundle bundle : context.getBundles()) {
                startAfterWires(bundle, started);
            }
        } catch (Exception | Error e) {
            runtime.close();
            throw e;
        }
        return runtime;
    }

    /* starts a resolved bundle after the bundles that it is wired to */
    private static void startAfterWires(Bundle bundle, Set<Bundle> started) throws BundleException {
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        // The bundle is added before recursing, so wire cycles end. Unresolved bundles have no
        // wiring, and fragments cannot be started.
        if (!started.add(bundle) || wiring == null
                || (wiring.getRevision().getTypes() & BundleRevision.TYPE_FRAGMENT) != 0) {
            return;
        }
        // Null takes the wires of every namespace.
        for (BundleWire wire : wiring.getRequiredWires(null)) {
            startAfterWires(wire.getProvider().getBundle(), started);
        }
        bundle.start();
    }

    public void close() throws Exception {
        framework.stop();
        // Waits at most 30 seconds; the outcome is not checked.
        framework.waitForStop(30000);
    }
}
