package standin.host;

import android.print.PrintAttributes;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the host WebView's print output (ShadowPrintingWebView): lays a page's HTML out
 * as plain PDF pages through PDFBox, with no CSS. The text comes in document order, one block
 * element a paragraph, wrapped to the page width in a TrueType font that covers Cyrillic
 * (setting standin.pdf.font, default DejaVu Sans from Debian's fonts-dejavu-core). Each img is
 * drawn where it stands, after the text before it, at its width/height attributes (CSS px)
 * scaled to fit: data: URIs in base64 and http(s) links (e.g. the backend stand-in's
 * /pipelines/<id>). An image that cannot be read is left out, as a browser shows it broken.
 */
final class PagePdfWriter {

    static final String FONT = System.getProperty("standin.pdf.font", "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    private static final float MARGIN = 36;
    private static final float FONT_SIZE = 10;
    private static final float LEADING = 13;
    private static final float POINTS_PER_PX = 0.75f;

    private final PDDocument document;
    private final PDType0Font font;
    private final PDRectangle size;
    private final StringBuilder pending = new StringBuilder();
    private final Map<Integer, Boolean> glyphs = new HashMap<>();
    private PDPageContentStream out;
    private float y;

    private PagePdfWriter(PDDocument document, PrintAttributes.MediaSize mediaSize) throws IOException {
        this.document = document;
        this.font = PDType0Font.load(document, new File(FONT));
        this.size = new PDRectangle(mediaSize.getWidthMils() * 72 / 1000f, mediaSize.getHeightMils() * 72 / 1000f);
    }

    static byte[] write(String html, PrintAttributes.MediaSize mediaSize) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PagePdfWriter writer = new PagePdfWriter(document, mediaSize);
            writer.newPage();
            writer.walk(Jsoup.parse(html).body());
            writer.flush();
            writer.out.close();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            document.save(bytes);
            return bytes.toByteArray();
        }
    }

    private void walk(Node node) throws IOException {
        if (node instanceof TextNode) {
            pending.append(((TextNode) node).text());
            return;
        }
        if (!(node instanceof Element)) {
            return;
        }
        Element element = (Element) node;
        if (element.normalName().equals("img")) {
            flush();
            image(element);
            return;
        }
        // Lists lose their markers here: an li is only a block, so its text prints with no bullet
        // or number, where a browser draws one before each item.
        boolean block = element.isBlock() || element.normalName().equals("br");
        if (block) {
            flush();
        }
        for (Node child : element.childNodes()) {
            walk(child);
        }
        if (block) {
            flush();
        }
    }

    /** Writes the pending text as one paragraph, wrapped at word boundaries. */
    private void flush() throws IOException {
        // Every run of whitespace becomes one space, even inside pre, where a browser keeps the
        // line breaks and spaces as written.
        String text = printable(pending.toString().replaceAll("\\s+", " ").trim());
        pending.setLength(0);
        if (text.isEmpty()) {
            return;
        }
        float width = size.getWidth() - 2 * MARGIN;
        String line = "";
        for (String word : text.split(" ")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.getStringWidth(longer) / 1000 * FONT_SIZE > width) {
                showLine(line);
                line = word;
            } else {
                line = longer;
            }
        }
        showLine(line);
    }

    private void showLine(String line) throws IOException {
        if (y - LEADING < MARGIN) {
            newPage();
        }
        out.beginText();
        out.setFont(font, FONT_SIZE);
        out.newLineAtOffset(MARGIN, y - FONT_SIZE);
        out.showText(line);
        out.endText();
        y -= LEADING;
    }

    private void image(Element img) throws IOException {
        String src = img.attr("src").trim();
        PDImageXObject image;
        try {
            byte[] bytes;
            if (src.startsWith("data:") && src.contains(";base64,")) {
                bytes = Base64.getMimeDecoder().decode(src.substring(src.indexOf(',') + 1));
            } else if (src.startsWith("http://") || src.startsWith("https://")) {
                URLConnection connection = new URL(src).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getInputStream()) {
                    bytes = in.readAllBytes();
                }
            } else {
                // A relative, file: or other src is dropped here, where a browser would resolve a
                // relative src against the page's base URL and load it.
                return;
            }
            image = PDImageXObject.createFromByteArray(document, bytes, src.startsWith("data:") ? null : src);
        } catch (IOException | IllegalArgumentException e) {
            return;
        }
        float w = px(img.attr("width"), image.getWidth()) * POINTS_PER_PX;
        float h = px(img.attr("height"), image.getHeight()) * POINTS_PER_PX;
        float scale = Math.min(1, Math.min((size.getWidth() - 2 * MARGIN) / w, (size.getHeight() - 2 * MARGIN) / h));
        w *= scale;
        h *= scale;
        if (y - h < MARGIN) {
            newPage();
        }
        out.drawImage(image, MARGIN, y - h, w, h);
        y -= h;
    }

    private void newPage() throws IOException {
        if (out != null) {
            out.close();
        }
        PDPage page = new PDPage(size);
        document.addPage(page);
        out = new PDPageContentStream(document, page);
        y = size.getHeight() - MARGIN;
    }

    /** Characters the font has no glyph for print as '?'. */
    private String printable(String text) {
        StringBuilder b = new StringBuilder();
        text.codePoints().forEach(c -> b.appendCodePoint(glyphs.computeIfAbsent(c, this::hasGlyph) ? c : '?'));
        return b.toString();
    }

    private boolean hasGlyph(int codePoint) {
        try {
            font.encode(new String(Character.toChars(codePoint)));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private static float px(String value, int natural) {
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return natural;
        }
    }
}
