package standin.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Base64;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stands in for the host's WebView rendering and printing (the Chromium engine behind
 * android.webkit.WebView), which Robolectric does not have: its own shadow only records what is
 * loaded, never finishes loading and has no print adapter.
 * This shadow keeps that recording (super) and makes each load finish: the WebViewClient's
 * onPageStarted/onPageFinished are posted to the main looper (Robolectric's successful page load).
 * createPrintDocumentAdapter(String) returns an adapter that writes the loaded page as a PDF
 * (PagePdfWriter: its text and images, through PDFBox) to the descriptor it is given.
 * Listed in src/test/resources/robolectric.properties (shadows=).
 */
@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView {

    private String pageHtml;
    private String pageUrl;

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        pageHtml = data;
        pageUrl = null;
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        pageHtml = "base64".equals(encoding) ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : data;
        pageUrl = null;
        performSuccessfulPageLoadClientCallbacks();
        super.loadData(data, mimeType, encoding);
    }

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        pageHtml = null;
        pageUrl = url;
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(final String documentName) {
        return new PrintDocumentAdapter() {
            private PrintAttributes attributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                attributes = newAttributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try {
                    byte[] pdf = PagePdfWriter.write(page(), attributes.getMediaSize());
                    // The descriptor stays open: it belongs to the caller.
                    new FileOutputStream(destination.getFileDescriptor()).write(pdf);
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                }
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        };
    }

    private String page() throws IOException {
        if (pageHtml != null || pageUrl == null) {
            return pageHtml == null ? "" : pageHtml;
        }
        try (InputStream in = new URL(pageUrl).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
