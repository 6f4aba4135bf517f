package app.ui;

import java.util.Hashtable;

/**
 * Callbacks a screen implements to rebuild its commands and answer named actions with a parameter
 * table.
 */
public interface ActionHandler {

    void rebuildCommands();

    boolean handleRequest(String action, Hashtable params);

    void isPortrait();
}
