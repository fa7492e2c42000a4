package res;

import java.net.URL;
import java.util.logging.Level;

import javafx.geometry.Pos;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCombination;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Transform;

import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.sql.MagicProperties;

public class R {

    public final static int SIZE_TOOLBAR = 24;
	

    /**
     * This is a static class initialiser
     */
    static {
    	Font.loadFont(AwesomeIcons.class.getResource("fonts/fontawesome-webfont.ttf").toExternalForm(), 12D);
    }
    

    // Resource names
    public final static String CSS_MAIN = "/res/css/root.css";
    public final static String CSS_DEBUG = "/res/css/debug.css";
    public final static String RED_FLAG = "/res/icons/flag-red.png";
    public final static String YELLOW_FLAG = "/res/icons/flag-yellow.png";
    public final static String GREEN_FLAG = "/res/icons/flag-green.png";

    public final static String LIST_ADD = "/res/icons/list-add-5.png";
    public final static String LIST_REMOVE = "/res/icons/list-remove-5.png";
    public final static String LIST_EDIT = "/res/icons/document-edit.png";
    public final static String RED_CROSS_64 = "/res/icons/edit-clear-4.png";
    public final static String RED_CROSS_2_64 = "/res/icons/edit-clear-6.png";

    
    public final static StandardIcons icons = new StandardIcons();
    public final static SVGPaths svgPaths = new SVGPaths();
    
	public static final String[] CSS_URL_NAMES = new String[] {
			cssName("root.css")
			,cssName("segmentedbuttons.css")
	};

    public final static MainStyle mainStyle = new MainStyle();
    
	
    public final static KeyCombination getShortcutKey(String propertyName) {
    	try {
    		String s = MagicProperties.getPropertyStr(propertyName);
    		s = s.replace("control ", "Shortcut+");
    		return KeyCombination.valueOf(s);
    	} catch(Throwable e) {
    		MLogger.log(R.class).log(Level.SEVERE, "While parsing shortcut "+propertyName, e);
    		return null;
    	}
    }

	public static final String[] getDefaultStyleSheets() {
    	return CSS_URL_NAMES;
    }
    
    public static final String[] getStyleSheets() {
    	return CSS_URL_NAMES;
    }
    
	public static final String name(String name) {
		try {
			return R.class.getResource(name).toExternalForm();
		} catch(NullPointerException e) {
			throw new IllegalArgumentException("Unable to find resource "+name, e);
		}
	}

	public static final String iconName(String name) {
		if (name.startsWith("/res/icons/")) return name;
		return name("/res/icons/" + name);
	}

	public static final URL iconURL(String name) {
		if (name.startsWith("/")) return R.class.getResource(name);
		return R.class.getResource("/res/icons/" + name);
	}
	
	public static final String cssName(String name) {
		return name("/res/css/" + name);
	}
	
	

	/**
	 * This is just to ensure the class is loaded during initialisation
	 */
	public static void start() {
		
	}
	
	public static Image createTextIcon(final String text, final int size) {
		Text t = new Text(text);
        WritableImage img = new WritableImage(size, size);
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.TRANSPARENT);

        // resize text to expected size
        sp.setTransform(Transform.scale(size / t.prefWidth(size), size / t.prefHeight(size)));

        // create a snapshot with the parameters
        t.snapshot(sp, img);
        return img;
	}
	

    public static Image createAwesomeIcon(final char text, final int size) {
        Text icon = new Text(Character.toString(text));
        icon.setFont(Font.font("FontAwesome", size));
        WritableImage img = new WritableImage(size, size);
        double scale = Math.min(size / icon.prefWidth(size), size / icon.prefHeight(size));
        // scale to fit
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.TRANSPARENT);
        sp.setTransform(Transform.scale(scale, scale));
        icon.snapshot(sp, img);
        return img;
    }
	
    public static Label createAwesomeNode(final char icon, final int size) {
        Label b = new Label();
        b.setText(Character.toString(icon));
        b.setPrefSize(size, size);
        b.setTextOverrun(OverrunStyle.CLIP);
        b.setAlignment(Pos.BASELINE_CENTER);
        b.setFont(Font.font("FontAwesome", size));
        b.getStyleClass().add("icons");
        b.setStyle("-fx-font-size: " + size + "px;");
        return b;
    }
	
}
