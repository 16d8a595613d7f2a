package org.fenberex.dialmyapp.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with Kotlin's packages loaded inside the sandbox: the app's Kotlin helper lives in
 * a kotlin.* package and takes Android types, which must be the sandbox's own.
 */
public class AppTestRunner extends RobolectricTestRunner
{
    public AppTestRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        builder.packagesToNotAcquire.remove("kotlin.");
        // Sandboxes are cached by a key that leaves packagesToNotAcquire out: this entry (no such
        // class exists) keeps this configuration's sandbox apart from the default one.
        builder.doNotAcquireClass(AppTestRunner.class.getName() + "$KotlinInSandbox");
        return builder.build();
    }
}
