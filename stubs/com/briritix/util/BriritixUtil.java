// Stand-in for the maker's library, written from this project's calls. Hands on to the JDK
// (java.nio.file, java.util.zip).
package com.briritix.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BriritixUtil {

	public static boolean checkEqualsWhenNull(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean hasNonWhiteSpaceContents(String s) {
		return s != null && !s.isBlank();
	}

	public static void writeToFile(String path, byte[] data) throws IOException {
		Files.write(Paths.get(path), data);
	}

	/** Copies src to dest, keeping src. Without overwrite an existing dest is an error. */
	public static void copyFile(String src, String dest, boolean overwrite) throws IOException {
		if (overwrite) {
			Files.copy(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.copy(Paths.get(src), Paths.get(dest));
		}
	}

	public static byte[] readFileAsBytes(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	/** One entry per file, named after the file. */
	public static void createZipFile(List<File> files, String zipPath) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(zipPath)))) {
			for (File file : files) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	/** base.ext, or baseN.ext with the smallest N >= 1 that names no existing file. */
	public static String generateUniqueFileName(String base, String ext) {
		String suffix = ext == null ? "" : "." + ext;
		String name = base + suffix;
		for (int n = 1; new File(name).exists(); n++) {
			name = base + n + suffix;
		}
		return name;
	}

	/** The file name without its folder and its last extension. */
	public static String getFilename(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
