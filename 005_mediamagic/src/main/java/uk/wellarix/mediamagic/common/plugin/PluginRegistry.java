/*
 * Keeps one process-wide plugin registry that is filled by loading named modules. registerPlugins
 * resolves each name to an AbstractPluginSet subclass by filling the patterns from
 * getModulePrefixes. It merges that set's getPlugins() into the static PluginRelation, calls
 * initialise, records the requested names for isModuleRegistered and compacts storage. The lookup
 * methods read that shared relation afterwards, keyed either by a context class or by
 * ExtensionPoint.class for plugins tied to no context.
 */
package uk.wellarix.mediamagic.common.plugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Module Registry
 * 
 */
public class PluginRegistry {

	private static final Logger log = MLogger.log(PluginRegistry.class);

	private static PluginRelation modules = new PluginRelation();

	/**
	 * Empty until registerPlugins or registeredModules runs, so isModuleRegistered answers false
	 * before then.
	 */
	private static List<String> registeredModules = Collections.emptyList();

	/**
	 * compact the plugin registry to save memory
	 */
	public static final void compact() {
		modules.compact();
	}

	/**
	 * Each pattern's '*' is replaced by a module name, and list order decides which candidate
	 * findFirstClass takes.
	 */
	public static List<String> getModulePrefixes() {
		List<String> packagePrefixes = Arrays.asList(
				new String[] {
						"uk.wellarix.mediamagic.automagic.fx.*.Module",
						"uk.wellarix.mediamagic.automagic.*.fx.Module",
						"uk.wellarix.mediamagic.automagic.*.Module",

						"uk.wellarix.mediamagic.automagic.Fx*",
						"uk.wellarix.mediamagic.automagic.fx.modules.Fx*", "uk.wellarix.mediamagic.automagic.fx.modules.*",

						"uk.wellarix.mediamagic.automagic.*" });
		return packagePrefixes;
	}

	/**
	 * Errors for one module are collected, not thrown, so later modules still load. Plugins are
	 * merged before initialise runs, so a module whose initialise throws keeps its plugins
	 * registered. The registered-name list becomes every requested name, whatever the outcome.
	 */
	public static List<Exception> registerPlugins(List<String> prefixes, List<String> moduleNames) {
		List<Exception> errors = new ArrayList<>();
		for (String modName : moduleNames) {

			try {
				AbstractPluginSet mod = getModule(prefixes, modName);
				addAll(mod.getPlugins());
				mod.initialise();
				log.info("Activated Module {}", mod);
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				log.error("While initialising {}", modName, e);
				errors.add(new ClassNotFoundException(modName + " was not found", e));
			} catch (Exception e) {
				log.error("While initialising {}", modName, e);
				errors.add(new InstantiationException("Module " + modName + " was not initialised properly"));
			}

		}
		registeredModules(moduleNames.stream().toArray(String[]::new));
		compact();
		return errors;
	}

	public static AbstractPluginSet getModule(List<String> packagePrefixes, String mod) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// For module foo, the pattern uk.wellarix.mediamagic.automagic.*.Module becomes
		// uk.wellarix.mediamagic.automagic.foo.Module.
		String[] names = packagePrefixes.stream().map(s -> s.replace("*", mod)).toArray(String[]::new);
		Class<? extends AbstractPluginSet> cls = findFirstClass(names);

		return ReflectUtils.newInstance(cls);
	}

	@SuppressWarnings("unchecked")
	public static <T extends AbstractPluginSet> Class<T> findFirstClass(String... names) throws ClassNotFoundException {
		for (String name : names) {
			try {
				Class<?> cls = Class.forName(name);
				// A class that loads but does not extend AbstractPluginSet is skipped, and the
				// next name is tried.
				if (!AbstractPluginSet.class.isAssignableFrom(cls)) {
					log.info("Unvalid Class for module {}", name);
					continue;
				}
				log.info("Found class {}", name);
				return (Class<T>) cls;
			} catch (ClassNotFoundException e) {
				// try the next candidate name
			}
		}

		// Reached only when no name loads as an AbstractPluginSet; the message lists every
		// candidate.
		throw new ClassNotFoundException(Arrays.toString(names));
	}

	public static void registeredModules(String... modules) {
		registeredModules = Arrays.asList(modules);
	}

	public static boolean isModuleRegistered(String module) {
		// A full module class name matches when the part before .Module ends with a registered
		// name, e.g. uk.wellarix.mediamagic.automagic.foo.Module trims to one ending in foo.
		if (Strings.endsWith(module, ".Module")) {
			String name = Strings.removeTrailing(module, ".Module");
			return registeredModules.stream().anyMatch(m -> name.endsWith(m));
		}
		return registeredModules.contains(module);
	}

	/**
	 * A class named Module is checked by its full name; otherwise a leading Fx is dropped, so
	 * FxFoo is checked as Foo.
	 */
	public static boolean isModuleRegistered(Class<?> module) {
		String name = module.getSimpleName();
		if ("Module".equals(name))
			return isModuleRegistered(module.getName());
		if (name.startsWith("Fx"))
			name = name.substring(2);
		return isModuleRegistered(name);
	}

	/**
	 * Add all present modules to the current set
	 * 
	 * @param r
	 */
	public static void addAll(PluginRelation r) {
		modules.addAll(r);
	}

	public static <T, E extends ExtensionPoint> void put(Class<T> clazz, Class<? extends Plugin<T>> action) {
		modules.put(clazz, action);
	}

	public static <C, E extends ExtensionPoint> boolean isPluginAvailable(Class<? extends C> clazz, Class<E> ep) {
		return modules.contains(clazz, ep);
	}

	public static <E extends ExtensionPoint> boolean isPluginAvailable(Class<E> ep) {
		// Points put without a context class are stored under the ExtensionPoint.class key.
		return modules.contains(ExtensionPoint.class, ep);
	}

	public static <C, E extends Plugin<C>> List<E> getPlugins(Class<C> clazz, Class<E> ep) {
		return getExtentionPoints(clazz, ep);
	}

	/**
	 * Gives null for no match and throws IllegalStateException for two or more.
	 */
	public static <C, E extends Plugin<C>> E getPlugin(Class<C> clazz, Class<E> ep) {
		List<E> m = getExtentionPoints(clazz, ep);
		if (m.size() == 1)
			return m.get(0);
		if (m.size() == 0)
			return null;
		throw new IllegalStateException("Multiple plugins found when it should be a singleton.");
	}

	public static <E extends ExtensionPoint> List<E> getExtentionPoints(Class<?> clazz, Class<E> ep) {
		return modules.getAll(clazz, ep);
	}

	public static <C, E extends ExtensionPoint> List<E> getExtentionPoints(Class<E> ep) {
		return modules.getAll(ExtensionPoint.class, ep);
	}

	/**
	 * Return the menu path as a string
	 * 
	 * @param s
	 * @return
	 */
	public static String getMenuGroup(String s) {
		// For Tools->(Edit, Copy, Paste) the pieces are Tools and (Edit, Copy, Paste); the second
		// matches SUB_MENU_SYNTAX and is cut to its first name, giving Tools->Edit->. Each piece,
		// the last included, gets a trailing ->, and pieces that do not match stay unchanged.
		String[] menus = s.split("->");
		StringBuffer result = new StringBuffer();
		for (String menu : menus) {
			String menuName = menu.replaceFirst(ExtensionPoint.Menu.SUB_MENU_SYNTAX, "$1");
			result.append(menuName).append("->");
		}
		return result.toString();
	}

	public static void dump() {
		modules.dump();
	}
}
