package com.machinezoo.sourceafis;

import com.machinezoo.noexception.Exceptions;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import java8.util.Comparators;
import java8.util.function.Supplier;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * A {@link FingerprintTransparency} instance that writes every logged item into a ZIP archive.
 * Each item becomes a numbered entry; per item, {@code .json} entries come first, then {@code .dat}, then the rest.
 */
class TransparencyZip extends FingerprintTransparency {
	/**
	 * Counts entries across every call to log, so numbers never restart and entry names stay
	 * unique and in logging order.
	 */
	private final ZipOutputStream zip;
	private int offset;
	TransparencyZip(OutputStream stream) {
		zip = new ZipOutputStream(stream);
	}
	@Override protected void log(String name, Map<String, Supplier<ByteBuffer>> entries) {
		Exceptions.sneak().run(() -> {
			// Orders keys so an item's ".json" entry is written first, ".dat" second, and any
			// other key after them.
			for (String key : StreamSupport.stream(entries.keySet()).sorted(Comparators.comparing(entry -> {
				if (entry.equals(".json"))
					return 1;
				else if (entry.equals(".dat"))
					return 2;
				else
					return 3;
			})).collect(Collectors.toList())) {
				++offset;
				// Names the entry with a three-digit counter, item name and key. For example, the
				// 7th entry for "skeleton" with ".json" becomes "007-skeleton.json". From 1000 on
				// the number has four digits.
				zip.putNextEntry(new ZipEntry(String.format("%03d", offset) + "-" + name + key));
				ByteBuffer data = entries.get(key).get();
				WritableByteChannel channel = Channels.newChannel(zip);
				// A single channel write may not drain the buffer, so this loops until no bytes
				// remain.
				while (data.hasRemaining())
					channel.write(data);
				zip.closeEntry();
			}
		});
	}
	@Override public void close() {
		// Closing writes the ZIP central directory. Without it the archive is incomplete.
		Exceptions.sneak().run(zip::close);
	}
}
