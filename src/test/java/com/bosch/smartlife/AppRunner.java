package com.bosch.smartlife;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;

import standin.StandInServer;

/**
 * Runs the tests and the start under Robolectric: starts the stand-ins once per JVM, points the app's
 * settings at them, and keeps them out of Robolectric's sandboxes so that every test talks to the same ones.
 */
public class AppRunner extends RobolectricTestRunner {
    /**
     * This is a static field so that every test class run by this runner shares one server.
     */
    public static final StandInServer server;

    static {
        try {
            // It starts once, in class initialisation. A failure to start fails every test that
            // uses this runner.
            server = StandInServer.start();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("smartlife.router", server.url());
        System.setProperty("smartlife.gateway", server.url().replace("http:", "ws:"));
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The standin package and this class stay on the outer class loader. Without that, each
        // sandbox would get its own copy with its own static server.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin").doNotAcquireClass(AppRunner.class.getName()).build();
    }
}
