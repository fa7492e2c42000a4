/*
 * Registers plugin modules by short name, resolved against class name patterns, and checks the
 * errors that registration returns, one per name that fails, in the order of the names. It then
 * looks up plugins by host and interface, looks up extension points, and checks module names.
 * Finally a second registration for the same host and interface makes the single-plugin lookup
 * fail.
 */
package uk.wellarix.mediamagic.common.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.common.plugin.SamplePluginModule.Counter;
import uk.wellarix.mediamagic.common.plugin.SamplePluginModule.Greeting;
import uk.wellarix.mediamagic.common.plugin.SamplePluginModule.Hello;
import uk.wellarix.mediamagic.common.plugin.SamplePluginModule.Screen;

class PluginRegistryTest {

    @Test
    void registerModulesAndFetchPlugins() {
        // The "$*" pattern matches classes nested in SamplePluginModule, such as Broken, and the
        // "*PluginModule" pattern matches top-level classes, such as SamplePluginModule for
        // "Sample".
        List<String> prefixes = List.of("uk.wellarix.mediamagic.common.plugin.SamplePluginModule$*",
                "uk.wellarix.mediamagic.common.plugin.*PluginModule");
        List<Exception> errors = PluginRegistry.registerPlugins(prefixes, List.of("Sample", "Broken", "SampleMissing", "Hello"));

        // The counter is static, so this expects initialise to have run exactly once in this JVM.
        assertEquals(1, SamplePluginModule.initialised);
        assertEquals(3, errors.size());
        // Broken's initialise throws IllegalStateException, but the registry reports it as an
        // InstantiationException whose message names the module.
        assertEquals(InstantiationException.class, errors.get(0).getClass());
        assertTrue(errors.get(0).getMessage().contains("Broken"));
        // a missing class and a class that is no module (Hello) are both "not found"
        assertEquals(ClassNotFoundException.class, errors.get(1).getClass());
        assertEquals(ClassNotFoundException.class, errors.get(2).getClass());
        assertTrue(errors.get(2).getMessage().startsWith("Hello"));

        assertEquals("Hello Ann", PluginRegistry.getPlugin(Screen.class, Greeting.class).greet("Ann"));
        // Greeting is registered only for Screen, so asking under String finds nothing.
        assertTrue(PluginRegistry.getExtentionPoints(String.class, Greeting.class).isEmpty());
        assertTrue(PluginRegistry.isPluginAvailable(Screen.class, Greeting.class));
        // One was registered without a host, so it shows up as an extension point.
        List<Counter> counters = PluginRegistry.getExtentionPoints(Counter.class);
        assertEquals(1, counters.size());
        assertEquals(1, counters.get(0).count());

        assertTrue(PluginRegistry.isModuleRegistered("Sample"));
        // A qualified name whose segment matches a registered module, here "Sample", counts as
        // registered; "Other" does not.
        assertTrue(PluginRegistry.isModuleRegistered("uk.wellarix.mediamagic.automagic.Sample.Module"));
        assertFalse(PluginRegistry.isModuleRegistered("uk.wellarix.mediamagic.automagic.Other.Module"));

        PluginRegistry.put(Screen.class, Hello.class);
        // Registering Hello again adds a second entry, giving two Greeting plugins for Screen, so
        // getPlugin, which expects one, throws.
        assertEquals(2, PluginRegistry.getPlugins(Screen.class, Greeting.class).size());
        assertThrows(IllegalStateException.class, () -> PluginRegistry.getPlugin(Screen.class, Greeting.class));
    }
}
