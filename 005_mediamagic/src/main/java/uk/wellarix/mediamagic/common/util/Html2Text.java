package uk.wellarix.mediamagic.common.util;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Extracts the plain text of an HTML document; line breaks and the ends of blocks become new lines.
 */
public class Html2Text extends HTMLEditorKit.ParserCallback {

    private StringBuilder text = new StringBuilder();

    public void parse(Reader in) throws IOException {
        // A fresh builder per call lets one instance parse several documents without mixing their
        // text.
        text = new StringBuilder();
        // TRUE makes the parser ignore charset meta tags instead of stopping on them.
        new ParserDelegator().parse(in, this, Boolean.TRUE);
    }

    @Override
    public void handleText(char[] data, int pos) {
        // Text runs are joined with no separator; only BR and the ends of blocks add new lines.
        text.append(data);
    }

    @Override
    public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
        if (t == HTML.Tag.BR) {
            text.append('\n');
        }
    }

    @Override
    public void handleEndTag(HTML.Tag t, int pos) {
        // End tags that break the flow, such as P or DIV, end a line.
        if (t.breaksFlow()) {
            text.append('\n');
        }
    }

    /**
     * The text, without the blank lines that the document's outer tags leave at its start and end.
     */
    public String getText() {
        return text.toString().trim();
    }
}
