/*
 * Streams one downloaded file into a path under mUpdate.mSavePath, reporting progress through the
 * shared Update object as bytes arrive. It then unpacks archive records and saves the record's
 * version through Update. mUpdate must be set before use, because both the path check and the
 * writing depend on it.
 */
package www.xdsw.Aoe.update;

import android.app.Activity;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作工具类
 * 
 */
public class FileUtils {
	public Update mUpdate;
	public Activity mContext;

	/**
	 * 将一个InputStream流中的数据写入到SD卡中
	 */
	public File write2SDFromInput(String path, FileRecord r, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			// Both names are checked because bytes are written under the download name and then
			// unpacked to the file name.
			if (!isInsideSaveDir(path + r.mFileName)
					|| !isInsideSaveDir(path + r.mZipFileName))
				throw new IOException("Invalid file name: " + r.mFileName);
			if (path.length() > 0)
				mUpdate.creatSDDir(path);

			file = mUpdate.creatSDFile(path + r.mZipFileName);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[4 * 1024];
			// mDownedSize counts bytes of this file only and is reset here, while mAllDownedSize
			// keeps growing across every file downloaded through the same Update.
			mUpdate.mDownedSize = 0;
			int temp;
			while ((temp = input.read(buffer)) != -1) {
				if (temp > 0) {
					output.write(buffer, 0, temp);
					mUpdate.mDownedSize += temp;
					mUpdate.mAllDownedSize += temp;
					mUpdate.sendMsg(1);// 更新进度信息
				}
				SystemClock.sleep(4);
			}
			output.flush();
			if (r.mNeedUnZip == 1)// 需要解压
			{
				Zip.upZipFileEx(file, mUpdate.mSavePath + path
						+ r.mFileName);
				mUpdate.SaveTagInfo(r);
				if (mUpdate.isFileExist(r.mFileName))
					mUpdate.SaveTagInfo(r);// 保存文件最新版本信息
				else {
					Zip.upZipFileEx(file, mUpdate.mSavePath + path
							+ r.mFileName);
				}
			} else
				mUpdate.SaveTagInfo(r);// 直接更新文件的版本信息

			// Only archives are removed after unpacking, so for them the returned File points to a
			// deleted archive; for plain files it is the saved file.
			if (r.mNeedUnZip == 1) {
				file.delete();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A null return is how downFile detects failure, including a rejected name.
			file = null;
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * Both paths are resolved to canonical form, then the target's parents are walked upward. It
	 * returns true only if the base appears among them, so the target must lie strictly below the
	 * save directory. With base /sd/g, the name "../x" resolves to /sd/x, whose parents /sd and /
	 * never match, so the result is false.
	 */
	private boolean isInsideSaveDir(String name) throws IOException {
		File base = new File(mUpdate.mSavePath).getCanonicalFile();
		File target = new File(mUpdate.mSavePath + name).getCanonicalFile();
		for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base))
				return true;
		}
		return false;
	}

}
