/*
 * A plugin module that PluginRegistryTest finds through its class name patterns. Its relation maps
 * the host type Screen to the Greeting plugin Hello and adds One as an extension point with no
 * host; initialise counts its own calls. The nested Broken module returns an empty relation and
 * fails in initialise.
 */
package uk.wellarix.mediamagic.common.plugin;

/** A module found by PluginRegistryTest through the registry's class name patterns. */
public class SamplePluginModule extends AbstractPluginSet {

    /**
     * Package-private and static so the test can read how many times initialise ran.
     */
    static int initialised;

    public static class Screen {
    }

    public interface Greeting extends Plugin<Screen> {
        String greet(String name);
    }

    public interface Counter extends ExtensionPoint {
        int count();
    }

    public static class Hello implements Greeting {
        @Override
        public String greet(String name) {
            return "Hello " + name;
        }
    }

    public static class One implements Counter {
        @Override
        public int count() {
            return 1;
        }
    }

    /**
     * Found by the pattern for nested classes; its failing initialise is what the test expects to
     * be reported as an error.
     */
    public static class Broken extends AbstractPluginSet {
        @Override
        public PluginRelation getPlugins() {
            return new PluginRelation();
        }

        @Override
        public void initialise() throws Exception {
            throw new IllegalStateException("broken module");
        }
    }

    @Override
    public PluginRelation getPlugins() {
        PluginRelation plugins = new PluginRelation();
        plugins.put(Screen.class, Hello.class);
        plugins.put(One.class);
        return plugins;
    }

    @Override
    public void initialise() {
        initialised++;
    }
}
