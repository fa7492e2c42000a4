/*
 * Runs JavaFX test code on the FX application thread. Static methods put Runnables on a bounded
 * queue, and a background thread started in start takes them one at a time and passes each to
 * Platform.runLater, so they run in queue order. init can connect to a local database and set up
 * users from the launch arguments before the small primary window opens. The build methods place a
 * node, controller, FXML file, report or menu result in a new Stage, and hiding that Stage stops
 * the thread pool and exits the process. The static context carries the stage, the application and
 * a stub ApplicationService for the code under test.
 */
package uk.wellarix.mediamagic.fx.test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;

import res.R;

import uk.wellarix.mediamagic.awt.ExceptionDialog;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.user.User;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.common.concurrent.ThreadPool;
import uk.wellarix.mediamagic.common.crypto.CryptoUtil;
import uk.wellarix.mediamagic.common.crypto.LicenseQuery;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.ApplicationService;
import uk.wellarix.mediamagic.fx.FXUtils;
import uk.wellarix.mediamagic.fx.FxMainMenuPlugin;
import uk.wellarix.mediamagic.fx.MFXMLLoader;
import uk.wellarix.mediamagic.fx.concurrent.MExecutor;
import uk.wellarix.mediamagic.fx.controller.ControllerBase;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.fx.flow.FXMLController;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.FlowContext;
import uk.wellarix.mediamagic.fx.flow.ViewContext;
import uk.wellarix.mediamagic.fx.flow.ViewContextBase;
import uk.wellarix.mediamagic.fx.flow.actions.CommandProvider;
import uk.wellarix.mediamagic.fx.flow.actions.FlowAction;
import uk.wellarix.mediamagic.fx.plugins.ReportPlugin;
import uk.wellarix.mediamagic.fx.user.UserManagerFx;
import uk.wellarix.mediamagic.common.pdfprint.PdfGenerator;
import uk.wellarix.mediamagic.common.plugin.AbstractPluginSet;
import uk.wellarix.mediamagic.common.plugin.PluginRegistry;
import uk.wellarix.mediamagic.sql.MagicConnectionPool;
import uk.wellarix.mediamagic.sql.MagicProperties;
import uk.wellarix.mediamagic.sql.SQLUtils;

/**
 * A testing framework for running fx commands in the application thread
 *
 *
 */
public class FxFrameWork extends Application {
  private static final Logger log = MLogger.log(FxFrameWork.class);
  public static Stage primaryStage;
  /**
   * Created when the class loads and placed in the centre of the primary scene; flows, view
   * contexts and reports render into it.
   */
  public static Pane mainPane = Flow.createRootPane();
  /**
   * Holds at most 100 tasks: add throws IllegalStateException when it is full, and nothing is
   * taken off until start has launched the drain thread.
   */
  public static BlockingQueue<Runnable> run = new ArrayBlockingQueue<Runnable>(100);
  /**
   * Shared registry that start fills with the Stage, the Application and an ApplicationService;
   * startNoFrame also registers an ApplicationService here.
   */
  public static ApplicationContext context = new ApplicationContext();

  static {
    MLogger.setLevel(Level.FINEST);
  }

  @Override
  public void init() {
    try {
      LicenseQuery.setUID(CryptoUtil.getAllUIDS()[0]); // Gets first
      // One raw argument is a database name on the default port, two are a name and a port; any
      // other count skips database setup.
      List<String> args = getParameters().getRaw();
      if (args.size() == 1) {
        startNoFrame(args.get(0));
      }
      if (args.size() == 2) {
        startNoFrame(args.get(0), Integer.parseInt(args.get(1)));
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
    } catch (DataSetException e) {
      e.printStackTrace();
    }
  }

  public static MExecutor getExecutor() {
    return context.getBean(MExecutor.class);
  }

  @Override
  public void start(Stage stage) throws Exception {
    // Uncaught exceptions on any thread are printed rather than ending the test run silently.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      e.printStackTrace();
    });
    primaryStage = stage;

    // Registered before the drain thread starts, so every queued task can look these up.
    context.register(Stage.class, primaryStage);
    context.register(Application.class, this);
    context.register(ApplicationService.class, new TestApplicationService());

    Label fLabel = new Label("FRAMEWORK");
    fLabel.setStyle("-fx-font-size: 50px");
    // BorderPane(center, top, right, bottom, left): mainPane in the centre, the label on top, a
    // text field at the bottom.
    Scene scene = new Scene(new BorderPane(mainPane, fLabel,
            null, new TextField(), null));
    // Closing the primary window ends the whole process through shutdown.
    stage.setOnHidden(new EventHandler<WindowEvent>() {

      @Override
      public void handle(WindowEvent event) {
        FxFrameWork.shutdown();
      }
    });

    stage.setScene(scene);
    stage.setWidth(400);
    stage.setHeight(100);
    stage.getScene().getStylesheets().addAll(R.getStyleSheets());
    stage.show();
    // Drain loop: poll waits up to five minutes and the loop simply polls again after a timeout;
    // an interrupt ends the loop, after which queued tasks are no longer run.
    new Thread() {
      @Override
      public void run() {
        try {
          while (true) {
            Runnable r = run.poll(5, TimeUnit.MINUTES);
            // poll returns null when it times out
            if (r != null) {
              Platform.runLater(r);
            }
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * Only the exception's toString reaches stderr, with no stack trace, and the task does not
   * rethrow.
   */
  public static void call(Callable<Void> call) {
    run(() -> {
      try {
        call.call();
      } catch (Exception e) {
        System.err.print(e.toString());
      }
    });
  }

  /**
   * Runs on the caller's thread. Each distinct non-null name is loaded as a class, and only
   * AbstractPluginSet subclasses are created and have their plugins added to the registry. A
   * failure is logged and shown in a dialog, and the loop goes on with the next name.
   */
  public static void loadModules(String... modules) {
    modules = MArrays.toSet(modules);

    for (String mod : modules) {
      if (mod != null) {
        try {
          // For example, "Foo" resolves to uk.wellarix.mediamagic.automagic.Foo.
          Class<?> cls = Class.forName("uk.wellarix.mediamagic.automagic." + mod);
          if (AbstractPluginSet.class.isAssignableFrom(cls)) {
            AbstractPluginSet p = (AbstractPluginSet) cls.newInstance();
            PluginRegistry.addAll(p.getPlugins());
            log.info("Activated Module {0}", mod);
          } else {
            log.info("Unvalid Class for module {0}", mod);
          }
        } catch (ClassNotFoundException e) {
          log.error("", e);
          ExceptionDialog.show(null, e);
        } catch (InstantiationException e) {
          log.error("", e);
          ExceptionDialog.show(null, e);
        } catch (IllegalAccessException e) {
          log.error("", e);
          ExceptionDialog.show(null, e);
        }
      }
    }
    // Runs once, after every module has been handled.
    PluginRegistry.compact();
  }

  /**
   * Stops the thread pool before exit, and is the handler for hiding every window this class
   * opens.
   */
  public static void shutdown() {
    ThreadPool.shutdown();
    System.exit(0);
  }

  /**
   * Starts with no frame
   *
   * @throws DataSetException
   * @param database
   */
  public static void startNoFrame(String database) throws DataSetException {
    // The order matters. The pool starts, then the local connection pool opens. Properties are
    // loaded before the default user is read from local.default_user, which is empty if unset. The
    // user list is queried before the user manager is initialised. An SQLException becomes a
    // DataSetException.
    try {
      ThreadPool.startup();
      MagicConnectionPool.initialiseDefault("FxFrameWork", "127.0.0.1", database, "magic", "PASSWORD", false);
      MagicProperties.load();
      String user = MagicProperties.getProperty("local.default_user", "");
      User defaultUser = UserManagerFx.getUserByUsername(user);
      String[] users = SQLUtils.getList(new String[0],
              "SELECT username FROM users WHERE grade < 100000 ORDER BY GRADE");
      UserManagerFx.get().init(defaultUser, users);
      context.register(ApplicationService.class, new TestApplicationService());
    } catch (SQLException e) {
      throw new DataSetException(e);
    }
  }

  public static void startNoFrame(String database, int port) throws DataSetException {
    // Same steps as the one-argument version, but the connection uses the given port.
    try {
      ThreadPool.startup();
      MagicConnectionPool.initialiseDefault("FxFrameWork", "127.0.0.1", database, "magic",
              "PASSWORD", port, false);
      MagicProperties.load();
      String user = MagicProperties.getProperty("local.default_user", "");
      User defaultUser = UserManagerFx.getUserByUsername(user);
      String[] users = SQLUtils.getList(new String[0],
              "SELECT username FROM users WHERE grade < 100000 ORDER BY GRADE");
      UserManagerFx.get().init(defaultUser, users);
      context.register(ApplicationService.class, new TestApplicationService());
    } catch (SQLException e) {
      throw new DataSetException(e);
    }
  }

  public static void buildFXML(URL fxml, Object controller) {
    // Loading happens on the FX thread; build(Parent) then queues a further task, so the window
    // appears on a later drain.
    run.add(new Runnable() {

      @Override
      public void run() {
        Parent p = MFXMLLoader.loadFX(fxml, controller);
        build(p);
      }
    });
  }

  public static void buildFXML(Object controller) {
    // Checked on the caller's thread, so a missing annotation or resource throws
    // IllegalArgumentException at once. The path is resolved relative to the controller's class.
    FXMLController resourceAnnotaion = controller.getClass().
            getAnnotation(FXMLController.class);
    if (resourceAnnotaion == null) {
      throw new IllegalArgumentException("Missing FXMLController annotation");
    }
    URL fxml = controller.getClass().getResource(resourceAnnotaion.value());
    if (fxml == null) {
      throw new IllegalArgumentException("FXML resource " + resourceAnnotaion.value()
              + " does not exist");
    }
    run.add(new Runnable() {

      @Override
      public void run() {
        Parent p = MFXMLLoader.loadFX(fxml, controller);
        build(p);
      }
    });
  }

  public static void buildFXML(Supplier<Object> closure) {
    // The supplier runs on the FX thread, and the controller it returns is then validated and
    // queued again by buildFXML.
    run(() -> {
      Object controller = closure.get();
      buildFXML(controller);
    });
  }

  /**
   * Creates a test flow that runs the given action
   *
   * @param action
   */
  public static void run(FlowAction<Object> action) {
    // Uses a fresh ApplicationContext, not the shared static one.
    run(action, new FlowContext(new ApplicationContext()));
  }

  public static void run(Runnable runnable) {
    run.add(runnable);
  }

  public static void run(Consumer<Node> runnable) {
    // The root is the BorderPane built in start, so this is valid only after start has set
    // primaryStage.
    run.add(() -> {
      runnable.accept(primaryStage.getScene().getRoot());
    });
  }

  public static void run(FlowAction<Object> action,
          FlowContext context) {
    // The parameter context hides the static field. The action is registered as the global command
    // "TEST", the flow is started into mainPane with an AnchorPane per view, and the start action
    // runs before TEST is executed.
    run.add(new Runnable() {

      @Override
      public void run() {
        Flow flow = new Flow(context);
        flow.global().put("TEST", action).end();
        flow.start(Object.class, mainPane, c -> new AnchorPane());
        flow.executeStartAction();
        flow.executeCommand("TEST");
      }
    });
  }

  public static void build(Node n) {
    // Anchoring all four sides at 0 makes the node fill the AnchorPane, which then goes through
    // build(Parent).
    FXUtils.setAnchorAll(n, 0.0);
    build(new AnchorPane(n));
  }

  public static void runWithContext(Consumer<ApplicationContext> closure) {
    run(() -> {
      closure.accept(context);
    });
  }

  public static void runWithViewContext(Consumer<ViewContext> closure) {
    run(() -> {
      ViewContext c = new ViewContext(context, "MAIN");
      closure.accept(c);
    });
  }

  public static void runWithViewContextBase(Consumer<ViewContextBase> closure) {
    run(() -> {
      // Built on mainPane and the shared context, unlike runWithViewContext, which builds a
      // ViewContext named MAIN.
      ViewContextBase c = ViewContext.of(mainPane, context);
      closure.accept(c);
    });
  }

  public static void build(ReportPlugin report) {
    runWithContext(c -> {
      // Runs on the FX thread. When the future completes, its node is shown through build(Node) on
      // MExecutor.UI. If the future fails, thenAcceptAsync skips the build step.
      CompletableFuture<Node> node = report.runReport(context, mainPane);
      node.thenAcceptAsync(FxFrameWork::build, MExecutor.UI);
    });
  }

  public static void build(Parent n) {
    run.add(new Runnable() {

      @Override
      public void run() {
        BorderPane box = new BorderPane(n);
        // A parent that also provides commands gets their toolbar above it.
        if (n instanceof CommandProvider) {
          box.setTop(((CommandProvider) n).getCommands().asToolBar());
        }
        box.setMaxHeight(Double.MAX_VALUE);
        box.setMaxWidth(Double.MAX_VALUE);
        Stage child = new Stage();
        child.setScene(new Scene(box));
        child.setOnHidden(new EventHandler<WindowEvent>() {

          @Override
          public void handle(WindowEvent event) {
            FxFrameWork.shutdown();
          }
        });
        // The owner has to be set before show; this child window is then owned by the primary
        // window.
        child.initOwner(primaryStage);
        child.setWidth(2000);
        child.getScene().getStylesheets().addAll(R.getStyleSheets());
        child.getScene().getRoot().setStyle("-fx-font-size: 24px");
        child.show();
        System.out.println("********* SHOWING ********************* ");
      }
    });

  }

  /**
   * Show a controller
   *
   * @param c
   */
  public static void build(ControllerBase c) {
    run.add(new Runnable() {

      @Override
      public void run() {
        // VBox with 5px spacing; the toolbar, if any, comes first and the view fills the remaining
        // height.
        VBox box = new VBox(5);
        box.setFillWidth(true);
        if (c instanceof CommandProvider) {
          box.getChildren().add(((CommandProvider) c).getCommands().asToolBar());
        }
        // ALWAYS lets the view take every spare pixel of height when the window is resized.
        VBox.setVgrow(c.getView(), Priority.ALWAYS);

        box.getChildren().add(c.getView());
        Stage child = new Stage();
        child.setScene(new Scene(box));
        child.setOnHidden(new EventHandler<WindowEvent>() {

          @Override
          public void handle(WindowEvent event) {
            FxFrameWork.shutdown();
          }
        });
        child.initOwner(primaryStage);
        child.getScene().getStylesheets().addAll(R.getStyleSheets());
        child.getScene().getRoot().setStyle("-fx-font-size: 24px");
        child.show();
        System.out.println("********* SHOWING ********************* ");
      }
    });
  }

  public static void build(Supplier<Parent> s) {
    // The supplier runs on the FX thread. Unlike the other build methods, this stage has no owner
    // and no font-size override.
    run.add(new Runnable() {

      @Override
      public void run() {
        Stage child = new Stage();
        child.setScene(new Scene(s.get()));
        child.setOnHidden(new EventHandler<WindowEvent>() {

          @Override
          public void handle(WindowEvent event) {
            FxFrameWork.shutdown();
          }
        });
        child.getScene().getStylesheets().addAll(R.getStyleSheets());
        child.show();
      }
    });
  }

  public static void build(FxMainMenuPlugin menu) {
    run.add(new Runnable() {

      @Override
      public void run() {
        // The plugin calls this callback for each node it wants shown and gets back a Runnable
        // that closes that window; a null node gets a no-op.
        menu.handle(context, primaryStage.getScene().getRoot(), child -> {
          if (child == null) {
            return () -> {
            };
          }
          Stage stage = new Stage();
          stage.setScene(new Scene(new StackPane(child)));
          stage.setOnHidden(new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent event) {
              FxFrameWork.shutdown();
            }
          });
          // The child is already inside the new scene through the StackPane, so this styles that
          // scene.
          child.getScene().getStylesheets().addAll(R.getStyleSheets());
          stage.show();
          return () -> stage.close();
        });

      }
    });
  }

  public static void printLater(PdfGenerator p, String fileName) {
    // Queued so that PDF generation runs on the FX thread.
    run(() -> {
      print(p, fileName);
    });
  }

  public static void print(PdfGenerator p, String fileName) {
    // Runs on the caller's thread, and any failure is printed rather than thrown.
    try {
      File file = new File(fileName);
      try (FileOutputStream out = new FileOutputStream(file)) {
        p.generatePDF(out);
        out.flush();
        out.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void run(URL fxml, Object controller) {
    // Same behaviour as buildFXML(URL, Object).
    run.add(new Runnable() {

      @Override
      public void run() {
        Parent p = MFXMLLoader.loadFX(fxml, controller);
        build(p);
      }
    });
  }

  /**
   * Test stub: addNewNode shows the node through build(Node) and returns a Runnable that exits the
   * JVM; realiseFlow and setMessage do nothing.
   */
  static class TestApplicationService implements ApplicationService {

    @Override
    public Runnable addNewNode(Node n) {
      build(n);
      return () -> System.exit(0);
    }

    @Override
    public String getServerAddress() {
      return "127.0.0.1";
    }

    @Override
    public boolean isDebug() {
      return true;
    }

    @Override
    public void realiseFlow(String title,
            BiFunction<ApplicationContext, Pane, Flow> flowSupplier) {
    }

    @Override
    public void setMessage(String message) {
    }
  }
}
