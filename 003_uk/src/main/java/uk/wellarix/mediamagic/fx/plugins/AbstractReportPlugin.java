/*
 * Base for report plugins that hold a fixed menu path, name and category type. Both enablement and
 * visibility ask UserManager whether the current user belongs to a group list. Subclasses can
 * override those lists, and both default to REPORTS and REPORTS_MENU. createGraphic picks an icon
 * glyph from the type.
 */
package uk.wellarix.mediamagic.fx.plugins;

import javafx.scene.Node;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.accio.AwesomeIcon;
import uk.wellarix.mediamagic.user.UserManager;

public abstract class AbstractReportPlugin implements ReportPlugin {

	private final String path;

	private final String name;

	private final Type type;

	public AbstractReportPlugin(String path, String name) {
		this(path, name, Type.Other);
	}

	/**
	 * An empty path or name is rejected with the given message. type is not checked, and a null
	 * type makes createGraphic's switch throw NullPointerException.
	 */
	public AbstractReportPlugin(String path, String name, Type type) {
		Strings.requrireNonEmpty(path, "Path cannot be empty");
		Strings.requrireNonEmpty(name, "Name cannot be empty");
		this.path = path;
		this.name = name;
		this.type = type;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public boolean isEnabled() {
		return UserManager.isGroupMember(getExecuteGroups());
	}

	@Override
	public Node createGraphic() {
		// Each listed type gets its own glyph at size 2. Other falls to the default glyph.
		switch (getType()) {
		case Accountant:
			return new AwesomeIcon('\uf084', 2);
		case Accounts:
			return new AwesomeIcon('\uf02d', 2);
		case Stock:
			return new AwesomeIcon('\uf1b3', 2);
		case Sales:
			return new AwesomeIcon('\uf07a', 2);
		case Chart:
			return new AwesomeIcon('\uf080', 2);
		default:
			return new AwesomeIcon('\uf00b', 2);
		}
	}

	@Override
	public boolean isVisible() {
		return UserManager.isGroupMember(getVisibleGroups());
	}

	/**
	 * Overridable. By default the same groups may both see and run the report.
	 */
	protected String[] getExecuteGroups() {
		return new String[] { "REPORTS", "REPORTS_MENU" };
	}

	protected String[] getVisibleGroups() {
		return new String[] { "REPORTS", "REPORTS_MENU" };
	}

}
