/*
 * Builds icon nodes from FontAwesome glyphs for the rest of the UI. Every method creates a new
 * AwesomeIcon node on each call. Because a JavaFX node can have only one parent, callers need a
 * fresh node for each place an icon appears. R holds the shared instance as R.icons.
 */
package res;

import javafx.scene.Node;

import uk.wellarix.mediamagic.accio.AwesomeIcon;

public final class StandardIcons
{
	public final static double DEFAULT_SIZE=16;
	
	public static enum IconSize { Small, Normal, Medium, Large, XLarge };
	
	/**
	 * The constructor is package-private, so instances are created within res, as R's static
	 * initialiser does.
	 */
	StandardIcons()
	{
		
	}
	              
	/**
	 * This and edit() pass a character code directly instead of an AwesomeIcons constant.
	 */
	public Node newIcon() { return new AwesomeIcon('\uF196'); }
	public Node edit() { return new AwesomeIcon('\uF14B'); }
	public Node save() { return new AwesomeIcon(AwesomeIcons.save); }
	public Node refresh() { return new AwesomeIcon(AwesomeIcons.refresh); }
	/**
	 * Combines two glyphs into one node through createStackedNode.
	 */
	public Node deleteAlt() { return AwesomeIcon.createStackedNode(1, AwesomeIcons.ban_circle, AwesomeIcons.trash); }
	public Node delete() { return new AwesomeIcon(AwesomeIcons.trash); }
	public Node copy() { return new AwesomeIcon(AwesomeIcons.copy); }
	public Node email() { return new AwesomeIcon(AwesomeIcons.envelope_alt); }
	public Node back() { return new AwesomeIcon(AwesomeIcons.chevron_left); }
	public Node menu() { return new AwesomeIcon(AwesomeIcons.reorder); }	
	public Node print() { return new AwesomeIcon(AwesomeIcons.print); }
	public Node search() { return new AwesomeIcon(AwesomeIcons.search); }
	
	public Node warning()
	{
		return new AwesomeIcon(AwesomeIcons.warning_sign);
	}

	public Node error()
	{
		return new AwesomeIcon(AwesomeIcons.exclamation_sign);
	}

	public Node info()
	{
		return new AwesomeIcon(AwesomeIcons.info_sign);
	}

	public Node question()
	{
		return new AwesomeIcon(AwesomeIcons.question_sign);
	}
	
	public Node warningLarge()
	{
		// Uses the same glyph as warning() but passes the extra argument 3 to AwesomeIcon.
		return new AwesomeIcon(AwesomeIcons.warning_sign, 3);
	}
}
