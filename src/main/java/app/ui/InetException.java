/*
 * Holds a numeric error code and a message for a failed network request, and turns the code into
 * an error screen. The screen text is looked up by key.
 */
package app.ui;

import javax.microedition.lcdui.Displayable;

public final class InetException extends Exception {

    int errorCode = 0;
    private String message;

    /**
     * e must not be null, because its toString() becomes the message.
     */
    public InetException(int errorCode, Exception e, String url) {
        this(errorCode, e.toString(), url);
    }

    /**
     * Creates a new instance of InetException
     */
    public InetException(int errorCode, String message, String url) {
        this.errorCode = errorCode;
        this.message = message;
        int t = url.indexOf('?');
        if (t > 0) {
            url = url.substring(0, t);
        }
    }

    public final String getErrorMessage() {
        return message;
    }

    public final void setErrorMessage(String m) {
        message = m;
    }

    public final Displayable toErrorScreen(Displayable parent) {

        // The body text is looked up under INET_ERR_ plus the code, so code 404 reads key
        // INET_ERR_404. The message field is not used for the screen.
        LinkScreen error = new LinkScreen(
                LocalizedText.getText("INET_ERR_PRE"),
                LocalizedText.getText("INET_ERR_" + errorCode),
                parent);
        return error;
    }
}
