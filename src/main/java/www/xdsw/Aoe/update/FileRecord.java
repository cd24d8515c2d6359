/*
 * Describes one file to fetch, with its name, version, size, unpack flag and the name it is
 * downloaded under. A record is built either from explicit values or from one comma-separated line
 * of the file list.
 */
package www.xdsw.Aoe.update;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileRecord {

    public String mFileName;
    public int mFileSize;
    public int mVersion;
    public String mZipFileName;
    public int mNeedUnZip;

    public FileRecord() {
    }

    /**
     * With needUnZip 1 the download name is the file name plus ".z"; any other value uses the file
     * name itself.
     */
    public FileRecord(String name, int version, int fileSize, int needUnZip) {
        mFileName = name;
        if (needUnZip == 1)// 需要解压
        {
            mZipFileName = name + ".z";
        } else {
            mZipFileName = name;
        }

        mVersion = version;
        mFileSize = fileSize;
        mNeedUnZip = needUnZip;
    }

    // name,version,size(,isneedzip)
    public FileRecord(String line) {
        // The current time, formatted as month, day, hour, minute and second, goes into the
        // archive name, so the same entry parsed in a different second gets a different download
        // name.
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
        String time = format.format(new Date());// 当前时间

        String[] attr = line.split(",");
        // A line with fewer than three fields leaves every field at its default (null name,
        // zeros).
        if (attr.length >= 3) {
            mFileName = attr[0];
            mVersion = Integer.parseInt(attr[1]);
            mFileSize = Integer.parseInt(attr[2]);
            if (attr.length > 3) {
                mNeedUnZip = Integer.parseInt(attr[3]);
            } else {
                // A missing fourth field means the file is treated as an archive. For example,
                // "a.txt,3,1024" gives version 3, size 1024, unpack 1.
                mNeedUnZip = 1;
            }

            if (mNeedUnZip == 1) {
                mZipFileName = mFileName + ".z?a=" + time;
            } else {
                mZipFileName = mFileName;
            }

        }
    }
}
