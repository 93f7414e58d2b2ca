package com.tencent.wecomic.module.core;

/**
 * Registers the app's modules at start-up; a module wires its part of the app when registered.
 */
public final class ModuleRegistry {

    public interface Module {
        void onRegister();
    }

    private ModuleRegistry() {
    }

    /**
     * onRegister runs at once on the calling thread; nothing is kept, so registering a module
     * twice runs it twice.
     */
    public static void register(Module module) {
        module.onRegister();
    }
}
