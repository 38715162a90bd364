/*
 * Part of the store stand-in (see README): turns one wallpaper folder of stubs/store into the
 * bytes of a wallpaper package, in the format that OSLWEngine.unpackLWP reads: a 4-byte
 * big-endian count N, N filler bytes, then a zip of the folder's files. meta.properties and
 * preview.png describe the wallpaper to the store and are not packed.
 */
package store;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LwpPacker {
	/** The engine decodes the first 512 bytes one at a time: a package is kept longer than that. */
	private static final int MIN_SIZE = 600;

	public static byte[] pack(File folder) throws IOException {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			File[] files = folder.listFiles();
			Arrays.sort(files);
			for (File f : files) {
				if (!f.isFile() || f.getName().equals("meta.properties") || f.getName().equals("preview.png"))
					continue;
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		int filler = Math.max(1, MIN_SIZE - 4 - zipped.size());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(filler);
		data.write(new byte[filler]);
		zipped.writeTo(data);
		data.flush();
		return out.toByteArray();
	}
}
