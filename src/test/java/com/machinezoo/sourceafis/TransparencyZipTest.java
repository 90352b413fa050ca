/*
 * Logs two groups of byte buffers into a TransparencyZip over an in-memory stream, then reads the
 * archive back with ZipInputStream and checks entry names and contents. Each name is a three-digit
 * counter that keeps running across log calls, followed by the key and suffix. Within one call,
 * .json comes before .dat before any other suffix, whatever the map's insertion order; the
 * skeleton map is filled .png, .dat, .json to prove it.
 */
package com.machinezoo.sourceafis;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import java8.util.function.Supplier;

/** Every logged item goes into the ZIP, numbered across calls, .json before .dat before the rest. */
public class TransparencyZipTest {

    private static Supplier<ByteBuffer> data(byte[] bytes) {
        return () -> ByteBuffer.wrap(bytes);
    }

    @Test
    public void writesLoggedItemsNumberedJsonFirstThenDat() throws Exception {
        byte[] png = "png".getBytes(UTF_8);
        byte[] skeletonDat = "skeleton dat".getBytes(UTF_8);
        byte[] skeletonJson = "{\"ridges\":3}".getBytes(UTF_8);
        // 200 000 bytes from a fixed seed of 7 are large, hard to compress and the same on every
        // run, so a big entry must round-trip intact.
        byte[] minutiaeDat = new byte[200_000];
        new Random(7).nextBytes(minutiaeDat);
        byte[] minutiaeJson = "[]".getBytes(UTF_8);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransparencyZip zip = new TransparencyZip(out);
        Map<String, Supplier<ByteBuffer>> skeleton = new LinkedHashMap<>();
        skeleton.put(".png", data(png));
        skeleton.put(".dat", data(skeletonDat));
        skeleton.put(".json", data(skeletonJson));
        zip.log("skeleton", skeleton);
        Map<String, Supplier<ByteBuffer>> minutiae = new LinkedHashMap<>();
        minutiae.put(".dat", data(minutiaeDat));
        minutiae.put(".json", data(minutiaeJson));
        zip.log("minutiae", minutiae);
        // Reading starts only after close, once everything written has reached out.
        zip.close();

        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // readAllBytes on a ZipInputStream stops at the end of the current entry, so each
                // map value is one entry's content.
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        // The LinkedHashMap keeps archive order, so comparing the key list checks the order of the
        // entries as well as their names.
        assertEquals(Arrays.asList("001-skeleton.json", "002-skeleton.dat", "003-skeleton.png",
                "004-minutiae.json", "005-minutiae.dat"), new ArrayList<>(entries.keySet()));
        assertArrayEquals(skeletonJson, entries.get("001-skeleton.json"));
        assertArrayEquals(skeletonDat, entries.get("002-skeleton.dat"));
        assertArrayEquals(png, entries.get("003-skeleton.png"));
        assertArrayEquals(minutiaeJson, entries.get("004-minutiae.json"));
        assertArrayEquals(minutiaeDat, entries.get("005-minutiae.dat"));
    }
}
