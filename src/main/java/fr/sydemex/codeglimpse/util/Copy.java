package fr.sydemex.codeglimpse.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Copy {

	public static void copyFolder(File src, File dest) throws IOException {

		// A non-directory src is copied as a file. Directories are walked recursively.
		if (src.isDirectory()) {

			// if directory not exists, create it
			if (!dest.exists()) {
				// mkdir creates one level only, so dest's parent must already exist.
				dest.mkdir();

			}

			// list all the directory contents
			String files[] = src.list();

			for (int i = 0; i < files.length; i++) {
				// construct the src and dest file structure, skipping the
				// destination itself to avoid problems if
				// destination is a subfolder of the source folder
				File srcFile = new File(src, files[i]);
				if (!srcFile.getAbsoluteFile().equals(dest.getAbsoluteFile())) {
					File destFile = new File(dest, files[i]);
					// recursive copy
					copyFolder(srcFile, destFile);
				}
			}

		} else {
			// if file, then copy it
			// Use bytes stream to support all file types
			if (dest.isDirectory()) {
				// A file copied onto an existing directory lands inside it under its own name.
				copyFile(src, new File(dest, src.getName()));
			} else {
				copyFile(src, dest);
			}
		}
	}

	public static void copyFile(File source, File dest) throws IOException {

		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(dest);

		// Copies 1 KB at a time. An existing dest file is overwritten.
		byte[] buffer = new byte[1024];

		int length;
		BufferedInputStream input = new BufferedInputStream(in);
		// copy the file content in bytes
		while ((length = input.read(buffer)) > 0) {

			out.write(buffer, 0, length);

		}

		in.close();
		out.close();
	}

}
