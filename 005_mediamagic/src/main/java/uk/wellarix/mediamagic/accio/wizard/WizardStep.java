/*
 * Base for wizard pages: each page must supply a title and content, and may override the enter and
 * leave hooks, the continue check (default true) and the list of draft contributions (default
 * empty).
 */
package uk.wellarix.mediamagic.accio.wizard;

import java.util.List;

import javafx.scene.Node;

import uk.wellarix.mediamagic.accio.pref.Configuration;

public abstract class WizardStep {

    public abstract String getTitle();

    public abstract Node getContent();

    public void onEnter() {
    }

    public void onLeave() {
    }

    public boolean canContinue() {
        return true;
    }

    public List<Configuration> getDraftContributions() {
        return List.of();
    }

}
