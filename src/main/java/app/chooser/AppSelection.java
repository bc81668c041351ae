/*
 * Pairs a name with an action handler; only the handler has a public getter.
 */
package app.chooser;

import actions.ActionHandler;

public class AppSelection {
    public AppSelection(String name, ActionHandler info){
        this.name = name;
        this.info = info;
    }

    String name;

    public ActionHandler getInfo() {
        return info;
    }

    ActionHandler info;
}
