/*
 * Test runner that widens the set of classes Robolectric's sandbox loads. createClassLoaderConfig
 * copies each private setting of the default configuration into a new one by reflection, and
 * overrides shouldAcquire. As a result, javax.microedition and javax.wireless classes come from
 * the sandbox along with the Android classes they use.
 */
package com.game.pay;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads javax.* classes in its sandbox, but the J2ME runtime stand-in (stubs/) is
 * javax.microedition and is built on the sandbox's Android classes, so this runner has the sandbox
 * load javax.microedition and javax.wireless too.
 */
public class GameRunner extends RobolectricTestRunner {
	public GameRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration c = super.createClassLoaderConfig(method);
		// The constructor takes every setting, so each one is read back by its field name from the
		// default configuration.
		return new InstrumentationConfiguration(get(c, "classNameTranslations"), get(c, "interceptedMethods"),
				get(c, "instrumentedPackages"), get(c, "instrumentedClasses"), get(c, "classesToNotAcquire"),
				get(c, "packagesToNotAcquire"), get(c, "classesToNotInstrument"), get(c, "packagesToNotInstrument"),
				get(c, "classesToNotInstrumentRegex")) {
			@Override
			public boolean shouldAcquire(String name) {
				// Names under the two prefixes are always acquired; all other names follow the
				// default rule.
				return name.startsWith("javax.microedition.") || name.startsWith("javax.wireless.") || super.shouldAcquire(name);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(InstrumentationConfiguration c, String name) {
		try {
			// If a field name differs from the one in Robolectric's class, the lookup fails and
			// the runner stops with an IllegalStateException.
			Field f = InstrumentationConfiguration.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(c);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
