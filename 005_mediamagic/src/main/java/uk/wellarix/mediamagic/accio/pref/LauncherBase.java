package uk.wellarix.mediamagic.accio.pref;

import java.util.UUID;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Base of the launch profiles: a persistent UUID and a name.
 */
public abstract class LauncherBase implements Configuration {

    /**
     * Every new instance gets its own random UUID, so two profiles of the same type and name still
     * differ.
     */
    private String uuid = UUID.randomUUID().toString();

    private final SimpleStringProperty name = new SimpleStringProperty();

    @Override
    public String getUUID() {
        return uuid;
    }

    public final StringProperty nameProperty() {
        return name;
    }

    @Override
    public final String getName() {
        return nameProperty().get();
    }

    public final void setName(final String name) {
        nameProperty().set(name);
    }

    /**
     * Sets the default values of a new profile: its name is the launcher type's name.
     */
    public void setToDefault() {
        // Without a LauncherName annotation the simple class name is used, e.g. a class Foo gets
        // the name "Foo".
        LauncherName launcherName = getClass().getAnnotation(LauncherName.class);
        setName(launcherName == null ? getClass().getSimpleName() : launcherName.value());
    }

    /**
     * There is nothing to release by default; subclasses override this.
     */
    @Override
    public void clean() {
    }
}
