package com.tencent.wecomic.testing;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's DexClassLoader (part of the host, not of the app). Robolectric runs the app on a JVM,
 * which defines classes from class files, not from dex: here a DexClassLoader loads the classes of
 * its path (a jar of class files, see prepare.sh), taking them from that file first, as ART takes
 * them from the dex file. A null parent (the boot class loader, which holds the framework on a
 * device) stands for Robolectric's loader of the framework.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowDexClassLoader {

    private URLClassLoader classes;

    @Implementation
    protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
            ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter, boolean isTrusted)
            throws MalformedURLException {
        // A dexPath may list several files separated by the path separator; each becomes one URL.
        String[] paths = dexPath.split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = new File(paths[i]).toURI().toURL();
        }
        // With no parent given, classes the files lack come from the loader that holds the
        // framework classes here.
        classes = new URLClassLoader(urls, parent != null ? parent : BaseDexClassLoader.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Child-first: a class already defined is returned, then the files are searched,
                // and only then the parent. This runs under the per-name lock, so a class is never
                // defined twice.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) {
                        return c;
                    }
                    try {
                        return findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Lookups go through the child-first loadClass, so a class is taken from the files before
        // the parent.
        return classes.loadClass(name);
    }
}
