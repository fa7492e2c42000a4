/*
 * Builds flexmark parsers, HTML renderers and an HTML-to-Markdown converter, and pulls a link
 * target out of text. parser and htmlRender both take the default options, which are the
 * CommonMark ones; Markdown and GitHub profiles sit beside them. toHtml and fromHtml build their
 * flexmark objects once and return functions that reuse them for every string.
 */
package uk.wellarix.mediamagic.common.util;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html2md.converter.FlexmarkHtmlConverter;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.parser.ParserEmulationProfile;
import com.vladsch.flexmark.util.ast.IParse;
import com.vladsch.flexmark.util.ast.IRender;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.data.MutableDataHolder;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;

public class Markdown {

    private final static Logger log = MLogger.log(Markdown.class);

    static DataHolder commonMarkOptions() {
        // An empty option set, so flexmark's CommonMark defaults apply.
        return new MutableDataSet();
    }

    static DataHolder markdownOptions() {
        final MutableDataHolder options = new MutableDataSet();
        // Copies the option values of the MARKDOWN emulation profile into the set.
        options.setFrom(ParserEmulationProfile.MARKDOWN);
        return options;
    }

    static DataHolder gitHubOptions() {
        final MutableDataHolder options = new MutableDataSet();
        options.setFrom(ParserEmulationProfile.GITHUB);
        return options;
    }

    static DataHolder defaultOptions() {
        return commonMarkOptions();
    }

    public static IParse parser() {
        return Parser.builder(defaultOptions()).build();
    }

    public static IRender htmlRender() {
        return HtmlRenderer.builder(defaultOptions()).build();
    }

    public static UnaryOperator<String> fromHtml() {
        // Built once and shared by every call of the returned function.
        final FlexmarkHtmlConverter renderer = FlexmarkHtmlConverter.builder().build();

        return s -> {
            return renderer.convert(s);
        };
    }

    public static UnaryOperator<String> toHtml() {
        final IParse parser = parser();
        final IRender renderer = htmlRender();

        return s -> {
            // Null renders as an empty string; other input is parsed and rendered with the same
            // default options.
            if (s == null) return "";
            return renderer.render(parser.parse(s));
        };
    }

    /**
     * Accepts the whole text wrapped in angle brackets, or the first [label](target) anywhere in
     * it, and only the target becomes a URL. An unparseable target is logged and gives empty, as
     * does text in neither form.
     */
    public static Optional<URL> getURL(final String text) {
        if (Strings.isBlank(text)) return Optional.empty();
        try {
            if (text.startsWith("<") && text.endsWith(">")) return Optional
                    .of(new URI(text.substring(1, text.length() - 1)).toURL());
            final String[] m = Regexp.match("\\[.*?\\]\\((.*?)\\)", text);
            if (m != null) return Optional.of(new URI(m[1]).toURL());
        } catch (MalformedURLException | URISyntaxException e) {
            log.error("While parsing url {}", text, e);
        }
        return Optional.empty();
    }

    /**
     * Prints the Markdown converted from a sample HTML fragment.
     */
    public static void main(final String[] args) {
        System.out.println(fromHtml().apply("\"<html><div style=\"text-align: justify;\"><br>"
                + "Genuine cotton twill, protect from spills, splashes, and dust. Strong hardwearing cotton "
                + "resists wear from tools, stepladders, and feet. Reversible, machine washable.</div></html>\n"));

    }
}
