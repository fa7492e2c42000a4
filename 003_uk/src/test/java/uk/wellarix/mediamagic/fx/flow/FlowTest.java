/*
 * Checks the flow and dependency-injection layer: a Flow swaps @Bean views inside a root pane in
 * response to commands, and bean factories build, cache and inject objects. Contexts form a
 * hierarchy, where a FlowContext created over an ApplicationContext shares its parent's beans.
 * newInstance fills @AutoInject fields and setters and then runs @PostConstruct. Unresolvable
 * beans give null from getBean but throw from the factory and injection calls.
 */
package uk.wellarix.mediamagic.fx.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.fx.concurrent.MExecutor;

class FlowTest {

    @Bean
    public static class ListScreen extends Label {
        public ListScreen() {
            super("list");
        }
    }

    @Bean
    public static class EditScreen extends Label {
        public EditScreen() {
            super("edit");
        }
    }

    /**
     * The zone text records which factory method produced the instance.
     */
    public static class Clock {
        final String zone;

        Clock(String zone) {
            this.zone = zone;
        }
    }

    public static class Missing {
    }

    public static class Config {
        @Bean
        public static Clock clock() {
            return new Clock("UTC");
        }

        /**
         * The context is passed in as the MagicDIBase parameter, so this bean reports "local" when
         * a context is supplied.
         */
        @Bean("local")
        public static Clock local(MagicDIBase di) {
            return new Clock(di == null ? "none" : "local");
        }
    }

    public static class Report {
        @AutoInject
        public Clock clock;
        ApplicationContext context;
        String state = "new";

        @AutoInject
        public void setContext(ApplicationContext context) {
            this.context = context;
        }

        /**
         * Runs only after injection, so the clock field is already filled when it is read.
         */
        @PostConstruct
        void ready() {
            state = "ready:" + clock.zone;
        }
    }

    @Test
    void flowShowsViewsAndRunsCommands() throws Exception {
        List<String> log = new ArrayList<>();
        // Filled inside the command handler so the objects it received can be checked after the FX
        // call returns.
        Object[] seen = new Object[3];
        Pane root = FxToolkit.call(() -> {
            Stage stage = new Stage();
            Pane pane = Flow.createRootPane();
            stage.setScene(new Scene(pane, 300, 200));
            stage.show();
            ApplicationContext app = new ApplicationContext();
            Flow flow = new Flow(new FlowContext(app));
            // The global flow maps "hello" to a handler, "edit" to a view and "back" to the
            // history step; end finishes the definition.
            flow.global()
                    .put("hello", (source, f, c) -> {
                        log.add(c.getAction() + ":" + ((Label) source).getText());
                        seen[0] = c.getExecutor();
                        seen[1] = app.getBean(MExecutor.class);
                        seen[2] = c.getFlowContext();
                    })
                    .viewAction("edit", EditScreen.class)
                    .back()
                    .end();
            // start sets the first view but shows it only when executeStartAction runs.
            flow.start(ListScreen.class, pane);
            flow.executeStartAction();
            log.add(shown(pane));
            flow.executeCommand("hello");
            flow.executeCommand("edit");
            // After moving to the edit view a back step exists; after going back the history is
            // empty again.
            log.add(shown(pane) + ":" + flow.isBackAvailable());
            flow.executeCommand("back");
            log.add(shown(pane) + ":" + flow.isBackAvailable());
            stage.close();
            assertSame(flow.getRootContext(), seen[2]);
            return pane;
        });
        assertEquals(List.of("list", "hello:list", "edit:true", "list:false"), log);
        assertNotNull(seen[0]);
        // The executor handed to a command is the same MExecutor bean the application context
        // holds.
        assertSame(seen[1], seen[0]);
        // Views are shown by switching visibility within a single child of the root pane rather
        // than by adding one child per view.
        assertEquals(1, root.getChildren().size());
    }

    @Test
    void beansComeFromStaticMethodsAndAreInjected() throws Exception {
        ApplicationContext app = new ApplicationContext(new StaticMethodBeanFactory(Config.class));
        Clock clock = app.getBean(Clock.class);
        assertEquals("UTC", clock.zone);
        assertEquals("local", app.getBean(Clock.class, "local").zone, "a named bean is found by its name");
        // A second unnamed request returns the cached instance.
        assertSame(clock, app.getBean(Clock.class));
        // A fresh context is asked for the named bean first, so the following unnamed request
        // cannot be answered from that cached name.
        ApplicationContext namedFirst = new ApplicationContext(new StaticMethodBeanFactory(Config.class));
        assertEquals("local", namedFirst.getBean(Clock.class, "local").zone);
        assertEquals("UTC", namedFirst.getBean(Clock.class).zone, "a named bean does not answer an unnamed request");
        assertThrows(IllegalArgumentException.class, () -> namedFirst.getBean(String.class, "local"),
                "a cached name answers only its own type");

        FlowContext child = new FlowContext(app);
        // A child context answers with the parent's cached instance.
        assertSame(clock, child.getBean(Clock.class), "children share the parent's beans");
        // Field and setter injection both happen, the setter receiving the parent application
        // context, and @PostConstruct then sees the injected clock.
        Report r = child.newInstance(Report.class);
        assertSame(clock, r.clock);
        assertSame(app, r.context);
        assertEquals("ready:UTC", r.state);

        // getBean returns null for a type no factory can make, while the direct factory and
        // creation calls below throw BeanNotFoundException.
        assertNull(app.getBean(Missing.class));
        MagicDIBase di = new MagicDIBase(new StaticMethodBeanFactory(Config.class));
        assertThrows(BeanNotFoundException.class,
                () -> new StaticMethodBeanFactory(Config.class).newInstance("", Missing.class, di));
        assertThrows(BeanNotFoundException.class, () -> di.createNewInstance(Missing.class, "", di));
        // An @AutoInject field that cannot be filled makes injection throw InstantiationError.
        assertThrows(InstantiationError.class, () -> di.autoInjectBean(new Object() {
            @AutoInject
            public Missing missing;
        }));
    }

    @Test
    void aFailedInjectionReachesTheCaller() {
        ApplicationContext app = new ApplicationContext(new StaticMethodBeanFactory(Config.class));
        assertThrows(InstantiationError.class, () -> app.newInstance(new Object() {
            @AutoInject
            public Missing missing;
        }));
    }

    static class Beans extends MagicDIBase {
        Beans() {
            super(new AnnotationBeanFactory());
        }

        @Bean
        public Clock clock(MagicDIBase di) {
            return new Clock(di == this ? "root" : "other");
        }

        @Bean("name")
        public String name() {
            return "x";
        }
    }

    @Test
    void annotationFactoryUsesTheRootContextsBeanMethods() throws Exception {
        assertEquals("root", new Beans().getBean("", Clock.class).zone);
        // The bean named "name" is a String, so asking for it as a Clock throws.
        assertThrows(IllegalArgumentException.class, () -> new Beans().getBean("name", Clock.class));
        // ListScreen is a Label, so it is built inside FxToolkit.call.
        assertNotNull(FxToolkit.call(() -> new Beans().getBean("", ListScreen.class)), "the @Bean class fallback is reached");
    }

    /**
     * Each view is wrapped in a BorderPane whose centre is the Label, and the single visible child
     * gives the shown view's text.
     */
    private static String shown(Pane root) {
        for (Node n : root.getChildren()) {
            if (n.isVisible()) {
                return ((Label) ((BorderPane) n).getCenter()).getText();
            }
        }
        return null;
    }
}
