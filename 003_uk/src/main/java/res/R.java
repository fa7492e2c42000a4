package res;

import java.net.URL;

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

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * A list of resources used by the code (css and icons).
 */

public class R
{
	private static final 	Logger log = MLogger.log(R.class);

	public final static int SIZE_TOOLBAR = 24;		
	public static final String CSS_MAIN = "/res/css/root.css";
	public static final String CSS_MATERIAL = "/res/css/material-fx-v0_3.css";
	public static final String CSS_DEBUG = "/res/css/debug.css";
	public static final String RED_FLAG = "/res/icons/flag-red.png";
	public static final String YELLOW_FLAG = "/res/icons/flag-yellow.png";
	public static final String GREEN_FLAG = "/res/icons/flag-green.png";
	public static final String LIST_ADD = "/res/icons/list-add-5.png";
	public static final String LIST_REMOVE = "/res/icons/list-remove-5.png";
	public static final String LIST_EDIT = "/res/icons/document-edit.png";
	public static final String RED_CROSS_64 = "/res/icons/edit-clear-4.png";
	public static final String RED_CROSS_2_64 = "/res/icons/edit-clear-6.png";
	public static final StandardIcons icons;
	public static final SVGPaths svgPaths;
	public static final MainStyle mainStyle = new MainStyle();
    public final static String[] CSS_URL_NAMES = 
        {    
		cssName("root.css"),
    	cssName("segmentedbuttons.css"),
    	cssName("sizeandspace.css")
        };
	
	
	static
	{
		Font.loadFont(AwesomeIcons.class.getResource("fonts/fontawesome-webfont.ttf").toExternalForm(), 12);
		
		icons = new StandardIcons();
		svgPaths = new SVGPaths();
	}

	public final static KeyCombination getShortcutKey(String propertyName)
	{
		try
		{
			String s = MagicProperties.getPropertyStr(propertyName);
			s = s.replace("control ", "Shortcut+");
			return KeyCombination.valueOf(s);
		} 
		catch (Throwable e)
		{
			log.error("While parsing shortcut " + propertyName, e);
			return null;
		}
	}
    
    public final static String[] getDefaultStyleSheets()
    {
 	   return CSS_URL_NAMES;
    }
    
    public final static String[] getStyleSheets()
    {
	   
	   return CSS_URL_NAMES;
    }

    public final static String name(String name)
    {
    	try
    	{
    		return R.class.getResource(name).toExternalForm();
    	}
    	catch (NullPointerException e)
    	{
    		throw new IllegalArgumentException("Unable to find resource " + name, e);
    	}
    }
    
    public final static String iconName(String name)
    {
    	if (name.startsWith("/res/icons/"))
    		return name;
    	return name("/res/icons/" +name);
    }

    public final static URL iconURL(String name)
    {
    	if (name.startsWith("/"))
    		return R.class.getResource(name);
    	return R.class.getResource("/res/icons/" +name);
    }    
    
    public final static String cssName(String name)
    {
    	return name("/res/css/" +name);
    }
    
	/**
	 * Renders the text into a square image, stretched to fill it.
	 * @param text the text to render
	 * @param size width and height of the image in pixels
	 * @return the rendered image
	 */
	public static Image createTextIcon(String text, int size)
	{
		Text l = new Text(text);
		final WritableImage image = new WritableImage(size, size);
		SnapshotParameters p = new SnapshotParameters();
		p.setFill(Color.TRANSPARENT);
		p.setTransform(Transform.scale(size/l.prefWidth(size), size/l.prefHeight(size)));
		l.snapshot(p, image);
		return image;		
	}
	
	public static Image createAwesomeIcon(char text, int size)
	{
		Text l = new Text(Character.toString(text));
		l.setFont(Font.font("FontAwesome", size));
		final WritableImage image = new WritableImage(size, size);
		final double scale = Math.min(size/l.prefWidth(size), size/l.prefHeight(size));
		SnapshotParameters p = new SnapshotParameters();
		p.setFill(Color.TRANSPARENT);
		p.setTransform(Transform.scale(scale, scale));
		l.snapshot(p, image);
		return image;			
	}	

	public static Label createAwesomeNode(char icon, int size)
	{
		Label l = new Label();
		l.setText(Character.toString(icon));
		l.setPrefSize(size, size);
		l.setTextOverrun(OverrunStyle.CLIP);
		l.setAlignment(Pos.BASELINE_CENTER);
		l.setFont(Font.font("FontAwesome", size));
		l.getStyleClass().add("icons");
		l.setStyle("-fx-font-size: " + size + "px;");
		return l;
	}
	
	/** Does nothing; calling it forces this class to be loaded and initialised. */
	public static void start() { }
}
