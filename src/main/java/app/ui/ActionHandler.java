package app.ui;

import java.util.Hashtable;

/**
 * Callbacks through which XmlParser reports a document: its start, each element with its attribute
 * table ("/" and the name, with no table, when it ends), and the end of the top-level element.
 */
public interface ActionHandler {

    void startDocument();

    boolean handleElement(String tag, Hashtable attributes);

    void endDocument();
}
