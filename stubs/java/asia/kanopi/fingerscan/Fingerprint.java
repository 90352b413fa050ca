package asia.kanopi.fingerscan;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the kanopi fingerscan reader library. A scan runs on its own thread like the
 * reader does, reports its progress through the update handler and ends on the print handler
 * with status 0 and "img" (the encoded bytes of the image that -Dstandin.finger.image names,
 * default stubs/data/fingerprint.png), or -1 and "errorMessage" when there is no image.
 */
public class Fingerprint {
    private static final long STEP_MS = 100;

    private Handler updateHandler;
    private Thread scanThread;

    public Fingerprint() {
    }

    public synchronized void scan(Context context, final Handler printHandler, final Handler updateHandler) {
        turnOffReader();
        this.updateHandler = updateHandler;
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(updateHandler, 1, null, null);     // setting up reader
                    Thread.sleep(STEP_MS);
                    send(updateHandler, 5, null, null);     // reader on
                    send(updateHandler, 2, null, null);     // place the finger
                    Thread.sleep(STEP_MS);
                    byte[] img;
                    try {
                        img = Files.readAllBytes(Paths.get(
                                System.getProperty("standin.finger.image", "stubs/data/fingerprint.png")));
                    } catch (IOException e) {
                        send(updateHandler, -1, null, "No fingerprint read: " + e.getMessage());
                        send(printHandler, -1, null, "No fingerprint read: " + e.getMessage());
                        return;
                    }
                    send(updateHandler, 3, null, null);     // finger read
                    send(updateHandler, 6, null, null);     // scan finished
                    Thread.sleep(STEP_MS);
                    send(updateHandler, 4, null, null);     // sending the print
                    send(updateHandler, 0, null, null);
                    send(printHandler, 0, img, null);
                } catch (InterruptedException e) {
                    // turned off mid-scan
                }
            }
        }, "fingerscan");
        scanThread.start();
    }

    public synchronized void turnOffReader() {
        if (scanThread == null) {
            return;
        }
        scanThread.interrupt();
        scanThread = null;
        send(updateHandler, 7, null, null);                 // reader off
    }

    private static void send(Handler handler, int status, byte[] img, String errorMessage) {
        Bundle data = new Bundle();
        data.putInt("status", status);
        if (img != null) {
            data.putByteArray("img", img);
        }
        if (errorMessage != null) {
            data.putString("errorMessage", errorMessage);
        }
        Message message = handler.obtainMessage();
        message.setData(data);
        handler.sendMessage(message);
    }
}
