/*
 * Stands in for the backend's file server: the files the app downloads at
 * http://service.example/files/<name> (the loading image, avatars, menu icons and the other URLs
 * the seed names). A file present in stubs/server/files is served as it is; a .png name that is
 * not there is answered with a plain one-colour PNG placeholder (the colour taken from the name,
 * so placeholders can be told apart), written byte by byte here.
 */
package com.ralsarex.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StaticFiles {
	public static final String PREFIX = "/files/";

	/** The bytes of the file at the path (which starts with PREFIX), or null when there is none. */
	public static byte[] read(File filesDir, String path) throws IOException {
		String name = path.substring(PREFIX.length());
		File file = new File(filesDir, name).getCanonicalFile();
		if (file.getPath().startsWith(filesDir.getCanonicalPath() + File.separator) && file.isFile()) {
			return Files.readAllBytes(file.toPath());
		}
		if (name.endsWith(".png") && !name.contains("/")) {
			boolean loading = name.startsWith("loading");
			return placeholderPng(loading ? 180 : 64, loading ? 320 : 64, name.hashCode() & 0xffffff);
		}
		return null;
	}

	public static String contentType(String path) {
		if (path.endsWith(".png")) {
			return "image/png";
		}
		if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (path.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		if (path.endsWith(".html")) {
			return "text/html; charset=utf-8";
		}
		return "application/octet-stream";
	}

	/** A width x height PNG (8-bit RGB) filled with one colour 0xRRGGBB. */
	static byte[] placeholderPng(int width, int height, int rgb) throws IOException {
		byte[] raw = new byte[height * (1 + width * 3)];
		for (int y = 0, i = 0; y < height; y++) {
			raw[i++] = 0; // filter: none
			for (int x = 0; x < width; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(ihdr);
		h.writeInt(width);
		h.writeInt(height);
		h.writeByte(8); // bit depth
		h.writeByte(2); // colour type: RGB
		h.writeByte(0); // compression
		h.writeByte(0); // filter
		h.writeByte(0); // interlace
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		out.flush();
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
