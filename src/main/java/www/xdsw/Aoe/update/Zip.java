/*
 * Copies the first entry of a zip archive to a file path through a 4 KB buffer, closing output,
 * entry stream and archive in nested finally blocks even when copying fails.
 */
package www.xdsw.Aoe.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压下载的 .z 文件：zip 包中只有一个文件
 */
public class Zip {

	/**
	 * 把 zipFile 中的文件解压到 filePath，包损坏时抛出异常
	 */
	public static void upZipFileEx(File zipFile, String filePath) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			// Only the first entry is read; an archive with no entries makes nextElement throw
			// NoSuchElementException.
			InputStream input = zip.getInputStream(entries.nextElement());
			OutputStream output = new FileOutputStream(filePath);
			try {
				byte buffer[] = new byte[4 * 1024];
				int temp;
				while ((temp = input.read(buffer)) != -1) {
					output.write(buffer, 0, temp);
				}
			} finally {
				output.close();
				input.close();
			}
		} finally {
			zip.close();
		}
	}
}
