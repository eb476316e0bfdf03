package com.telvator.lifeline;

import org.junit.runners.model.InitializationError;
import org.objectweb.asm.tree.MethodNode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.MutableClass;
import org.robolectric.util.inject.Injector;

/**
 * Robolectric, with the apps' own packages instrumented (robolectric.properties) so that their
 * System.currentTimeMillis() follows the host's clock. Instrumenting moves each method body into
 * a private copy; the copy here drops the annotations the public method keeps, since Otto refuses
 * a private method that carries @Subscribe.
 */
public class AppTestRunner extends RobolectricTestRunner {

    /** One for all test classes, so that they share one sandbox, as the apps share one process. */
    private static final Injector INJECTOR = defaultInjector().bind(ClassInstrumentor.class, new ClassInstrumentor() {
        @Override
        protected void instrumentNormalMethod(MutableClass mutableClass, MethodNode method) {
            super.instrumentNormalMethod(mutableClass, method);
            method.visibleAnnotations = null;
        }
    }).build();

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass, INJECTOR);
    }
}
