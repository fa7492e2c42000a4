/*
 * Builds a lazily expanded JavaFX tree from a flat list of separator-delimited path strings. The
 * root holds the whole observable list, and each child holds a filtered view that keeps only the
 * paths below its own value. Children are built from the next path segment the first time
 * getChildren is called. A list change rebuilds only items that have already built their children.
 */
package uk.wellarix.mediamagic.fx.data;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import uk.wellarix.mediamagic.core.utils.Strings;

public class PathTreeItem extends TreeItem<String> {
	private final char seperator;
	private boolean invalidated = true;
	private final ObservableList<String> paths;
	
	private PathTreeItem(final char seperator, final String value, ObservableList<String> paths) {
		super(value);
		this.seperator = seperator;
		this.paths = paths.filtered(this::isDecendant);
		setExpanded(true);
		this.paths.addListener((InvalidationListener) o -> invalidate());
	}
	
	public PathTreeItem(final char seperator, ObservableList<String> paths) {
		super();
		this.seperator = seperator;
		this.paths = paths;
		paths.addListener((InvalidationListener) o -> invalidate());
		setExpanded(true);
	}
	
	@Override
	public boolean isLeaf() {
		// Unbuilt items report non-leaf, so the tree can show them without building children, and
		// the null-valued root is never a leaf.
		return getValue() != null && !isInvalid() && getChildren().size() == 0;
	}
	
	public boolean isInvalid() {
		return invalidated;
	}
	
	public void invalidate() {
		// An item that has already been built rebuilds at once, while an unbuilt one stays lazy
		// until getChildren is called.
		if (!invalidated) validate();
	}
	
	public void validate() {
		super.getChildren().setAll(buildChildren());
		System.out.println(toString());
		invalidated = false;
	}

	@Override
	public ObservableList<TreeItem<String>> getChildren() {
		if (isInvalid()) validate();
		return super.getChildren();
	}
	
	@Override
	public String toString() {
		return getValue() + this.paths.toString();
	}

	public boolean isDecendant(String childPath) {
		String parentPath = getValue();
		if (Strings.isEmpty(parentPath)) {
			return Strings.isNotEmpty(childPath);
		}
		else {
			return !parentPath.equals(childPath) && childPath.startsWith(parentPath + this.seperator);
		}
	}
	
	public String getChild(String childPath) {
		String parentPath = getValue();

		if (Strings.isEmpty(parentPath)) {
			parentPath = "";
		}
		
		// The search starts one past the parent's length, so with parent "a" and '/' the path
		// "a/b/c" gives index 3 and the result "a/b".
		int nextToken = childPath.indexOf(this.seperator, parentPath.length() + 1);
		if (nextToken < 0) return childPath;
		else return childPath.substring(0, nextToken);
	}

	protected List<TreeItem<String>> buildChildren() {
		return paths
			.stream()
			.map(this::getChild)
			.distinct()
			.map(s -> new PathTreeItem(this.seperator, s.toString(), paths))
			.collect(Collectors.toList());
	}
}
