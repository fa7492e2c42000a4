/*
 * Contract for entries in the tree-list view, plus a comparator that orders entries by path and
 * then by name.
 */
package uk.wellarix.mediamagic.fx.plugins;

import java.util.Comparator;

import javafx.scene.Node;

public interface TreeListItem {
	public String getName();

	public Node createGraphic();

	public String getDescription();
	public String getLongDescription();

	public String getPath();

	public boolean isEnabled();

	public boolean isVisible();

	public static class ReportComparator implements Comparator<TreeListItem> {

		@Override
		public int compare(TreeListItem o1, TreeListItem o2) {
			// Equal paths fall back to comparing names; a null path or name throws.
			int comp = o1.getPath().compareTo(o2.getPath());
			return comp == 0 ? o1.getName().compareTo(o2.getName()) : comp;
		}

	}

}
