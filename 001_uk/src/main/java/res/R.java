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

public class R
{
	public static final int		SIZE_TOOLBAR		= 24;
	
	public static final String	CSS_MAIN			= "/res/css/root.css";
	public static final String	CSS_MATERIAL		= "/res/css/material-fx-v0_3.css";
	public static final String	CSS_DEBUG			= "/res/css/debug.css";
	
	public static final StandardIcons	icons;
	public static final SVGPaths		svgPaths;
	
	public static final MainStyle		mainStyle			= new MainStyle();
	
	// The icon font has to be loaded before the icon sets are created.
	static
	{
		Font.loadFont(AwesomeIcons.class.getResource("fonts/fontawesome-webfont.ttf").
			toExternalForm(), 12);
		icons = new StandardIcons();
		svgPaths = new SVGPaths();
	}
	
	public static void start()
	{
		
	}
	
	public static final KeyCombination getShortcutKey(String stringName)
	{
		try
		{
			String s = MagicProperties.getPropertyStr(stringName);
			s = s.replace("control ", "Shortcut+");
			return KeyCombination.valueOf(s);
		}
		catch (Throwable e)
		{
			MLogger.log(R.class).log(Level.SEVERE, "While parsing shortcut " +
				stringName, e);
		}
		return null;
	}
	
	public static final String[]	CSS_URL_NAMES	= new String[]
													{	cssName("root.css"),
														cssName("segmentedbuttons.css")
													};
													
	public static final String[] getDefaultStyleSheets()
	{
		return CSS_URL_NAMES;
	}
	
	public static final String[] getStyleSheets()
	{
		return CSS_URL_NAMES;
	}
	
	/** Resolves name within the projects default resource directory. */
	public static final String name(String name)
	{
		try
		{
			return R.class.getResource(name).toExternalForm();
		}
		catch (NullPointerException e)
		{
			throw new IllegalArgumentException("Unable to find resource " +
				name, e);
		}
	}
	
	/** Prepends a path to name and resolves the resource name. */
	public static final String iconName(String name)
	{
		if (name.startsWith("/res/icons/"))
		{
			return name;
		}
		return name("/res/icons/" + name);
	}
	
	/** Prepends a path to name unless it is absolute and resolves the resource URL. */
	public static final URL iconURL(String name)
	{
		if (name.startsWith("/"))
		{
			return R.class.getResource(name);
		}
		return R.class.getResource("/res/icons/" + name);
	}
	
	public static final String cssName(String name)
	{
		return name("/res/css/" + name);
	}
	
	public static final String RED_FLAG			= "/res/icons/flag-red.png";
	public static final String YELLOW_FLAG		= "/res/icons/flag-yellow.png";
	public static final String GREEN_FLAG		= "/res/icons/flag-green.png";
	
	public static final String LIST_ADD			= "/res/icons/list-add-5.png";
	public static final String LIST_REMOVE		= "/res/icons/list-remove-5.png";
	public static final String LIST_EDIT		= "/res/icons/document-edit.png";
	
	public static final String RED_CROSS_64		= "/res/icons/edit-clear-4.png";
	public static final String RED_CROSS_2_64	= "/res/icons/edit-clear-6.png";
	
	public static Image createTextIcon(String text, int size)
	{
		Text l = new Text(text);
		WritableImage image = new WritableImage(size, size);
		SnapshotParameters p = new SnapshotParameters();
		p.setFill(Color.TRANSPARENT);
		p.setTransform(Transform.scale(size / l.prefWidth(size), size /
			l.prefHeight(size)));
		l.snapshot(p, image);
		return image;
	}
	
	public static Image createAwesomeIcon(char text, int size)
	{
		Text l = new Text(Character.toString(text));
		l.setFont(Font.font("FontAwesome", size));
		WritableImage image = new WritableImage(size, size);
		double scale = Math.min(size / l.prefWidth(size), size /
			l.prefHeight(size));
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
	
}
