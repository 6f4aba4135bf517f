/*
 * Event-style XML parser. parse decodes the bytes to text and passes each character to feed, a
 * state machine that reports elements to an ActionHandler. buf holds the characters of the current
 * token and state says what kind of token it is. tagStack holds the names of open elements, so
 * each end tag can be checked and the close of a top-level element detected. An opening tag is not
 * reported when its '>' is read: tagName and attributes wait until the body shows a child tag or
 * the end tag. Only then is handleElement called with them, followed by "/name" when the element
 * closes.
 */
package app.ui;

import java.util.Hashtable;
import java.util.Stack;

public final class XmlParser {

    /**
     * States of feed. The states before TAG_NAME is first reached cover the prolog, where
     * declarations, comments and DOCTYPE are skipped.
     */
    private final static int START = 0;
    private final static int PROLOG_TAG = 1;
    private final static int DOCTYPE = 2;
    private final static int DOCTYPE_SUBSET = 3;
    private final static int PROLOG_COMMENT = 4;
    private final static int PROCESSING_INSTRUCTION = 5;
    private final static int TAG_BODY = 6;
    private final static int BODY_TAG = 7;
    private final static int COMMENT_BODY = 8;
    private final static int CDATA = 9;
    private final static int LEAF_END_TAG = 10;
    private final static int BETWEEN_TAGS = 11;
    private final static int TAG_OR_COMMENT = 12;
    private final static int COMMENT = 13;
    private final static int ENDTAG = 14;
    private final static int TAG_NAME = 15;
    private final static int START_TAG = 16;
    private final static int ATTRNAME = 17;
    private final static int PRE_VALUE_WAIT = 18;
    private final static int VALWAIT = 19;
    private final static int VALUE = 20;
    private final static int NOT_STARTED = 21;
    private final static int AFTER_END = 22;
    byte[] header = new byte[3];
    int count = 0;
    private String text;
    private ActionHandler handler;
    /**
     * Characters of the token being read. Each state decides when to clear it, and some keep the
     * previous token's text until a delimiter arrives.
     */
    private StringBuffer buf;
    /**
     * One of the constants above. It starts as NOT_STARTED and never returns to it.
     */
    private int state;
    /**
     * Name of the element whose handleElement call is still pending. Together with attributes it
     * is cleared once that call is made.
     */
    private String tagName;
    private Hashtable attributes;
    private String attrName;
    private String bodyText = null;
    /**
     * Names of open elements, innermost on top. It is created on the first feed call, so it is
     * null before then.
     */
    private Stack tagStack;
    private int recordDepth;
    private StringBuffer rawCopy = null;

    public XmlParser(ActionHandler handler) {
        this.handler = handler;
        state = NOT_STARTED;
        count = 0;
        buf = new StringBuffer();
    }

    public final void parse(byte[] data) {
        try {
            // The bytes are decoded as UTF-8 first, falling back to Latin-1 if that throws, so
            // that the declaration can be searched as text.
            this.text = Codec.decodeUtf8(data);
        } catch (Exception ex) {
            this.text = Codec.toLatin1String(data);
        }
        int xmlInfoStart = text.indexOf("<?");
        // With no "?>" this is 1, so the test below passes only when "<?" sits at index 0. In that
        // case declaration is just "<" and holds no encoding.
        int xmlInfoEnd = text.indexOf("?>") + 2;
        if (xmlInfoStart > -1 && xmlInfoEnd > xmlInfoStart) {
            String declaration = text.substring(xmlInfoStart, xmlInfoEnd);
            String encoding = null;
            int encStart = -1;
            // Only an encoding value inside double quotes is read.
            if ((encStart = declaration.indexOf("encoding")) > 0) {
                int openQuote = declaration.indexOf("\"", encStart);
                int closeQuote = declaration.indexOf("\"", openQuote + 1);
                if (openQuote > -1 && closeQuote > openQuote) {
                    encoding = declaration.substring(openQuote + 1, closeQuote);
                }
            }
            if (encoding != null) {
                try {
                    // If the named charset is not supported, new String throws and the text
                    // decoded above is kept.
                    this.text = new String(data, encoding);
                } catch (Exception ex) {
                }
            }
        }
        // Every character goes through feed, including those of the declaration, which the prolog
        // states skip.
        for (int i = 0; i < text.length(); ++i) {
            feed(text.charAt(i));
        }
    }

    /**
     * Processes one character. The first call after construction starts a document: the handler
     * is told so and a new tag stack is created. Malformed input throws
     * IllegalArgumentException.
     */
    public final void feed(char c) {
        if (state == NOT_STARTED) {
            state = START;
            // startDocument is sent only here. A parser therefore reports one start however much
            // input it is fed.
            handler.startDocument();
            tagStack = new Stack();
        }

        // The character is appended before the switch, so each state sees it as the last char of
        // buf. States that keep a token strip it again with length() - 1.
        buf.append(c);
        if (rawCopy != null) {
            rawCopy.append(c);
        }

        // With fewer than 5 free slots, the buffer is copied into one whose capacity is its length
        // plus 2048, so it grows in large steps.
        if (buf.capacity() - buf.length() < 5) {
            StringBuffer temp = new StringBuffer(buf.length() + 2048);
            temp.append(buf.toString());
            buf = temp;
        }
        if (rawCopy != null && rawCopy.capacity() - rawCopy.length() < 5) {
            StringBuffer temp = new StringBuffer(rawCopy.length() + 2048);
            temp.append(rawCopy.toString());
            rawCopy = temp;
        }

        switch (state) {
            case START:
                // Whitespace before and between prolog items is trimmed, so buf stays empty until
                // a '<' arrives. Any other character, for example a leading "a", throws.
                trimBuffer(buf);
                if (equalsBuffer(buf, "<")) {
                    state = PROLOG_TAG;
                } else if (buf.length() == 0) {
                    /* should be empty */
                } else {
                    throw new IllegalArgumentException(
                            "Expected < at beginning of XML Stream found " + buf);
                }
                break;

            // Each prefix is tested at exactly the length where it is complete. A letter right after '<' begins the root
            // element. More than 10 chars with no match is rejected.
            case PROLOG_TAG:
                trimBuffer(buf);
                if (equalsBuffer(buf, "<?")) {
                    state = PROCESSING_INSTRUCTION;
                } else if (equalsBuffer(buf, "<!--")) {
                    state = PROLOG_COMMENT;
                } else if (equalsBuffer(buf, "<!DOCTYPE")) {
                    state = DOCTYPE;
                } else if (buf.length() == 2 && Character.toLowerCase(c) != Character.toUpperCase(c)) {
                    // A character counts as a letter when its lower and upper case differ, so a
                    // digit or '_' after '<' does not start a name. Because of the trim above, "<
                    // a" is read like "<a".
                    state = TAG_NAME;
                } else if (buf.length() > 10) {
                    throw new IllegalArgumentException(
                            "Found " + buf
                            + " instead of tag at beginning of XML Stream");
                }
                break;
            case PROCESSING_INSTRUCTION:
                // Processing instructions in the prolog, the XML declaration among them, are
                // skipped whole up to "?>".
                if (endsWith(buf, "?>")) {
                    state = START;
                    buf.setLength(0);
                }
                break;
            case PROLOG_COMMENT:
                if (endsWith(buf, "-->")) {
                    state = START;
                    buf.setLength(0);
                }
                break;
            // A '[' moves to the internal subset, which is skipped up to ']'. DOCTYPE then resumes
            // until '>', so a '>' inside the subset does not end it.
            case DOCTYPE:
                if (endsWith(buf, ">")) {
                    state = START;
                    buf.setLength(0);
                } else if (endsWith(buf, "[")) {
                    // buf is cleared so that endsWith checks only the subset text.
                    state = DOCTYPE_SUBSET;
                    buf.setLength(0);
                }
                break;
            case DOCTYPE_SUBSET:
                if (endsWith(buf, "]")) {
                    state = DOCTYPE;
                    buf.setLength(0);
                }
                break;
            case TAG_NAME:
                // An element with no attributes, such as "<br/>", is reported at once with an
                // empty table and is never pushed. Its name is buf without '<' and "/>".
                if (endsWith(buf, "/>")) {
                    tagName = substring(buf, 1, buf.length() - 2);
                    attributes = new Hashtable();
                    handler.handleElement(tagName, attributes);
                    tagName = null;
                    attributes = null;

                    // An empty stack after an element ends means the top-level element is
                    // complete, and endDocument() is called for that.
                    if (tagStack.size() == 0) {
                        handler.endDocument();
                    }

                    state = BETWEEN_TAGS;
                    buf.setLength(0);
                } else if (c == '>') {
                    // For "<item>" buf is "<item>", so chars 1 to length-1 give "item". Its
                    // handleElement call waits until the body shows a child or the end tag.
                    tagName = substring(buf, 1, buf.length() - 1);
                    attributes = new Hashtable();
                    // The opening tag is only pushed here. Its handleElement is sent later, from
                    // BODY_TAG or LEAF_END_TAG.
                    tagStack.push(tagName);
                    state = TAG_BODY;
                    buf.setLength(0);
                    bodyText = "";
                } else if (c <= ' ') {
                    // Whitespace ends the name: for "<a " the name is "a", and any attributes are
                    // read in START_TAG.
                    tagName = substring(buf, 1, buf.length() - 1);
                    attributes = new Hashtable();
                    state = START_TAG;
                }
                break;

            case START_TAG:
                if (endsWith(buf, "/>")) {
                    handler.handleElement(tagName, attributes);
                    tagName = null;
                    attributes = null;
                    if (tagStack.size() == 0) {
                        handler.endDocument();
                    }
                    state = BETWEEN_TAGS;
                    buf.setLength(0);
                } else if (c == '>') {
                    tagStack.push(tagName);
                    state = TAG_BODY;
                    buf.setLength(0);
                    bodyText = "";
                } else if (Character.toLowerCase(c) != Character.toUpperCase(c)) {
                    // A letter starts an attribute name, so buf is restarted with only that
                    // letter.
                    buf.setLength(0);
                    buf.append(c);
                    state = ATTRNAME;
                } else if (c <= ' ') { /* we burn this char */ }


                break;
            case ATTRNAME:
                if (c == '=') {
                    // buf holds the name plus '=', so dropping the last char gives the name: "id="
                    // gives "id".
                    attrName = substring(buf, 0, buf.length() - 1);
                    state = VALWAIT;
                    buf.setLength(0);
                } else if (c <= ' ') {
                    // Whitespace before '=' is allowed. PRE_VALUE_WAIT then accepts only more
                    // whitespace or '='.
                    attrName = substring(buf, 0, buf.length() - 1);
                    state = PRE_VALUE_WAIT;
                }
                break;


            case PRE_VALUE_WAIT:
                if (c == '=') {
                    state = VALWAIT;
                    buf.setLength(0);
                } else if (c <= ' ') { /* burn it */ } else {
                    throw new IllegalArgumentException(
                            "Awaiting '=' in " + tagName + " " + attrName);
                }
                break;
            case VALWAIT:
                // Only a value in double quotes is accepted. A single quote or a bare value
                // throws.
                if (c == '"') {
                    state = VALUE;
                    buf.setLength(0);
                } else if (c <= ' ') { /* burn it */ } else {
                    throw new IllegalArgumentException(
                            "Awaiting '\"' in " + tagName + " " + attrName);
                }
                break;
            case VALUE:
                if (c == '"') {
                    // The value is unescaped before it is stored, so title="a&amp;b" stores a&b. A
                    // repeated attribute name replaces the earlier value.
                    attributes.put(attrName, unescape(substring(buf, 0, buf.length() - 1)));
                    attrName = null;
                    buf.setLength(0);
                    state = START_TAG;
                }
                break;
            case BETWEEN_TAGS:
                trimBuffer(buf);
                if (equalsBuffer(buf, "<")) {
                    state = TAG_OR_COMMENT;
                } else if (buf.length() == 0) {
                    /* should be empty */
                } else {
                    // BETWEEN_TAGS is also reached after a child element closes, so text there
                    // throws. In "<p><b/>x</p>", the "x" fails here.
                    throw new IllegalArgumentException("Expected beginning of tag found " + buf);
                }
                break;


            case TAG_OR_COMMENT:
                // This state is also reached after a child closes, so a "</" here closes the
                // parent through ENDTAG.
                trimBuffer(buf);
                if (equalsBuffer(buf, "<!--")) {
                    state = COMMENT;
                } else if (equalsBuffer(buf, "</")) {
                    state = ENDTAG;
                } else if (buf.length() == 2 && Character.toLowerCase(c) != Character.toUpperCase(c)) {
                    // A letter starts a sibling or a further child, or a new top-level element
                    // once the stack is empty.
                    state = TAG_NAME;
                } else if (buf.length() > 4) {
                    // Anything other than "<!--", "</" or '<' plus a letter fails once five chars
                    // are read. For example, "<![CD" ends a "<![CDATA[" placed between elements.
                    throw new IllegalArgumentException("Found " + buf + " instead of tag");
                }
                break;

            case COMMENT:
                if (endsWith(buf, "-->")) {
                    state = BETWEEN_TAGS;
                    buf.setLength(0);
                }
                break;
            case ENDTAG:
                if (c == '>') {
                    // buf is "</name>", possibly with spaces, so chars 2 to length-1, trimmed,
                    // give the name.
                    String tag = substring(buf, 2, buf.length() - 1);
                    tag = tag.trim();
                    // If every element is already closed, peek on the empty stack throws
                    // EmptyStackException instead of reaching this check.
                    if (!tag.equals(tagStack.peek())) {
                        throw new IllegalArgumentException("End tag " + tag + " != expected tag " + tagStack.peek());
                    }

                    if (rawCopy != null && recordDepth == tagStack.size()) {
                        rawCopy.setLength(rawCopy.length() - buf.length());
                        rawCopy.toString();
                        rawCopy = null;
                    }

                    tagStack.pop();
                    // The element's own handleElement was sent when its first child began, so only
                    // the "/tag" event is left to send.
                    handler.handleElement("/" + tag, null);

                    // endDocument is sent each time the stack empties, so a second top-level
                    // element leads to a second endDocument.
                    if (tagStack.size() == 0) {
                        handler.endDocument();
                    }
                    state = BETWEEN_TAGS;
                    buf.setLength(0);
                }
                break;

            case TAG_BODY:
                if (c == '<') {
                    // The text up to '<' is unescaped and added to bodyText. buf then restarts
                    // with '<' so BODY_TAG can match the tag that follows.
                    bodyText += unescape(substring(buf, 0, buf.length() - 1));
                    buf.setLength(0);
                    buf.append(c);
                    state = BODY_TAG;
                } else if (rawCopy != null) {
                    buf.setLength(0);
                }
                break;
            case BODY_TAG:
                // As in the prolog, each prefix matches only at its full length, which picks a
                // comment, an end tag, CDATA or a child element.
                if (equalsBuffer(buf, "<!--")) {
                    state = COMMENT_BODY;
                } else if (equalsBuffer(buf, "</")) {
                    state = LEAF_END_TAG;
                } else if (equalsBuffer(buf, "<![CDATA[")) {
                    // buf is cleared so that only the CDATA content builds up.
                    buf.setLength(0);
                    state = CDATA;
                } else if (buf.length() == 2 && Character.toLowerCase(c) != Character.toUpperCase(c)) {
                    // A child is starting, so the pending parent is reported now, before the
                    // child's name is read. "<a><b>" gives handleElement("a", ...) as soon as "<b"
                    // is seen.
                    bodyText = null;
                    handler.handleElement(tagName, attributes);
                    tagName = null;
                    attributes = null;
                    state = TAG_NAME;
                } else if (buf.length() > 10) {
                    throw new IllegalArgumentException(
                            "Found " + buf + " instead of tag or entity in body of " + tagName);
                }
                break;
            case LEAF_END_TAG:
                if (c == '>') {
                    // Reached only for an element with no child elements, whose body held just
                    // text, comments or CDATA.
                    String tag = substring(buf, 2, buf.length() - 1);
                    tag = tag.trim();
                    if (!tag.equals(tagStack.peek())) {
                        throw new IllegalArgumentException("End tag " + tag + " != expected tag " + tagStack.peek());
                    }
                    tagStack.pop();
                    // The pending start event is sent just before the end event. "<a>hi</a>" gives
                    // handleElement("a", attrs), then handleElement("/a", null).
                    handler.handleElement(tagName, attributes);
                    tagName = null;
                    attributes = null;
                    bodyText = null;
                    handler.handleElement("/" + tag, null);
                    if (tagStack.size() == 0) {
                        handler.endDocument();
                    }
                    state = BETWEEN_TAGS;
                    buf.setLength(0);
                }
                break;

            case COMMENT_BODY:
                if (endsWith(buf, "-->")) {
                    // A comment inside a body is skipped, and text gathering resumes in TAG_BODY.
                    state = TAG_BODY;
                    buf.setLength(0);
                }
                break;
            case CDATA:
                if (endsWith(buf, "]]>")) {
                    // CDATA content is added without unescaping, and its closing "]]>" is cut off.
                    bodyText += substring(buf, 0, buf.length() - 3);
                    state = TAG_BODY;
                    buf.setLength(0);
                }
                break;
            case AFTER_END:
                trimBuffer(buf);
                if (buf.length() != 0) {
                    throw new IllegalArgumentException("Found " + buf + " after XML ends");
                }
                break;
        }
    }

    /**
     * Decodes the five predefined entities and decimal &#N; references. &#8211; is matched before
     * the general numeric case, so it becomes an ASCII hyphen. A lone '&', or a "&#" with no ';'
     * after it, is copied as is. A reference that does not parse as decimal, such as &#x41;, is
     * dropped up to its ';'. Empty input gives an empty string.
     */
    public static String unescape(String orig) {
        int p = 0;
        StringBuffer out = new StringBuffer();
        do {
            // Everything up to the next '&', or to the end if there is none, is copied unchanged.
            int t = orig.indexOf('&', p);
            if (t < 0) {
                t = orig.length();
            }
            out.append(orig.substring(p, t));
            p = t;
            if (orig.startsWith("&amp;", p)) {
                out.append('&');
                p += 5;
            } else if (orig.startsWith("&lt;", p)) {
                out.append('<');
                p += 4;
            } else if (orig.startsWith("&gt;", p)) {
                out.append('>');
                p += 4;
            } else if (orig.startsWith("&apos;", p)) {
                out.append("'");
                p += 6;
            } else if (orig.startsWith("&quot;", p)) {
                out.append("\"");
                p += 6;
            } else if (orig.startsWith("&#8211;", p)) {
                out.append("-");
                p += 7;
            } else if (orig.startsWith("&#", p) && orig.indexOf(';', p) >= 0) {
                // The first ';' at or after p is used even if it lies far ahead. "&#12 x;" tries
                // to parse "12 x", fails, and drops all of it.
                t = orig.indexOf(';', p);
                int n = 0;
                int k = -1;
                try {
                    k = Integer.parseInt(orig.substring(p + 2, t));
                } catch (Exception ex) {
                    k = -1;
                }
                if (k != -1) {
                    // The cast keeps only the low 16 bits, so &#65601; yields char 65.
                    out.append((char) k);
                }

                p = t + 1;
            } else if (orig.startsWith("&", p)) {
                out.append("&");
                p++;
            }
        } while (p < orig.length());
        return out.toString();
    }

    /**
     * Compares from the last char backwards. A key longer than buf never matches.
     */
    private static boolean endsWith(StringBuffer buf, String key) {
        int kl = key.length();
        int sl = buf.length();
        if (kl > sl) {
            return false;
        }
        for (int i = 0; i < kl; ++i) {
            if (key.charAt(kl - i - 1) != buf.charAt(sl - i - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when buf equals key exactly. Callers test each token at its full length.
     */
    private static boolean equalsBuffer(StringBuffer buf, String key) {
        int kl = key.length();
        if (kl != buf.length()) {
            return false;
        }
        for (int i = 0; i < kl; ++i) {
            if (key.charAt(i) != buf.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes chars at or below ' ', which covers spaces and control chars, from both ends in
     * place. An all-blank buffer becomes empty.
     */
    private static void trimBuffer(StringBuffer buf) {
        for (;;) {
            int l = buf.length();
            if (l == 0) {
                break;
            }
            if (buf.charAt(0) <= ' ') {
                buf.deleteCharAt(0);
            } else {
                break;
            }
        }
        for (;;) {
            int l = buf.length();
            if (l == 0) {
                break;
            }
            if (buf.charAt(l - 1) <= ' ') {
                buf.deleteCharAt(l - 1);
            } else {
                break;
            }
        }
    }

    /**
     * Copies chars s (inclusive) to e (exclusive). e must not be less than s, or the array size is
     * negative and the call throws.
     */
    private static String substring(StringBuffer buf, int s, int e) {
        char[] c = new char[e - s];
        buf.getChars(s, e, c, 0);
        return new String(c);
    }
}
