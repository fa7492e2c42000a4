package uk.wellarix.mediamagic.fx.control;

import java.util.Collection;

import uk.wellarix.mediamagic.fx.data.TableKey;

/**
 * Elements that implement table key selection
 */
public interface TableKeySelectable {
    /**
     * The single selected key; getSelectedKeys covers multiple selection.
     */
    TableKey getSelectedKey();
    Collection<TableKey> getSelectedKeys();
}
