package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Prints a PrintDocumentAdapter (a WebView's) straight into a PDF file, without the system print
 * dialog. It lives in android.print so that it can create the layout and write callbacks.
 */
public class PdfPrint {

    private final PrintAttributes printAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    /**
     * Lays out and writes all pages to directory/fileName, then hands the file's absolute path to
     * callback. The callbacks run on the thread the adapter answers on (the main thread).
     */
    public void print(final PrintDocumentAdapter printAdapter, final File directory, final String fileName, final CallbackPrint callback) {
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final File file = new File(directory, fileName);
                final ParcelFileDescriptor output;
                try {
                    directory.mkdirs();
                    output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (Exception e) {
                    callback.onFailure(e);
                    return;
                }
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        try {
                            output.close();
                            callback.onSuccess(file.getAbsolutePath());
                        } catch (IOException e) {
                            callback.onFailure(e);
                        }
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        closeQuietly(output);
                        callback.onFailure(new IOException(String.valueOf(error)));
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                callback.onFailure(new IOException(String.valueOf(error)));
            }
        }, null);
    }

    private static void closeQuietly(ParcelFileDescriptor output) {
        try {
            output.close();
        } catch (IOException ignored) {
        }
    }

    public interface CallbackPrint {
        void onSuccess(String path) throws IOException;

        void onFailure(Exception e);
    }
}
