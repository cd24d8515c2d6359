/*
 * Talks to update servers over HttpURLConnection and stores what it reads in the shared Update
 * object. One call reads a server list and picks a server at random, also setting mIsAllUpdate.
 * Another appends parsed file records to mUpdate.mFileList. A third streams a single file into
 * FileUtils, which writes it to storage. Failures are printed and reported as null or -1 rather
 * than thrown.
 */
package www.xdsw.Aoe.update;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
 * 下载器主要类
 */
public class HttpDownloader {
    public Activity mContext;
    public Update mUpdate;

    /**
     * 获取更新服务器：首行为 "isApk" 表示整包更新，其余各行为服务器地址，随机选取一个
     *
     * @param urlStr
     */
    public String GetUpdateServer(String urlStr) {
        BufferedReader buffer = null;
        String ans = null;
        ArrayList<String> list = new ArrayList<String>();
        try {
            URL url = new URL(urlStr);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            buffer = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String line = null;
            boolean isApk = false;
            int lineCount = 0;
            // Empty lines are skipped and do not count toward lineCount.
            while ((line = buffer.readLine()) != null) {
                if (line.length() > 0) {
                    // The first non-empty line is always taken as the flag and never added as a
                    // server, even when it is not "isApk".
                    if (lineCount == 0) {
                        isApk = line.equals("isApk");
                    } else
                        list.add(line);
                    lineCount++;
                }
            }
            // Set only if the whole response was read; an exception earlier leaves the previous
            // value.
            mUpdate.mIsAllUpdate = isApk;
            int count = list.size();
            // With three servers and a random draw of 1234, the index is 1234 % 3 = 1, the second
            // server.
            if (count > 0)
                ans = list
                        .get(new Random().nextInt(2000) % count);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                buffer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Null when the server list was empty or the request failed.
        return ans;
    }

    /**
     * 获取更新列表文件列表
     *
     * @param urlStr
     * @return -1下载失败 0成功
     */
    public int download(String urlStr) {
        BufferedReader buffer = null;
        int ans = -1;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            buffer = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String line = null;
            while ((line = buffer.readLine()) != null) {
                if (line.length() > 0) {
                    // Records are appended without clearing the list. If a line fails to parse,
                    // the records added before it stay and -1 is returned.
                    mUpdate.mFileList.mList.add(new FileRecord(line));
                }
            }
            // Zero is returned only after the whole response was read.
            ans = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                buffer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return ans;
    }

    /**
     * 下载文件
     *
     * @param urlStr
     * @param savePath
     * @param file
     * @return -1下载失败 0成功
     */
    public int downFile(String urlStr, String savePath, FileRecord file) {
        InputStream input = null;
        int ans = -1;
        try {
            // A new helper is made for each file, but it shares this downloader's Activity and
            // Update, so progress counts land on the same Update.
            FileUtils fileUtils = new FileUtils();
            fileUtils.mContext = mContext;
            fileUtils.mUpdate = mUpdate;

            input = getInputStreamFromUrl(urlStr);
            File resultFile = fileUtils.write2SDFromInput(savePath, file, input);
            // write2SDFromInput returns null on any failure, which leaves the result at -1.
            if (resultFile != null)
                ans = 0;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return ans;
    }

    /*
     * 根据URL取得InputStream
     */
    public InputStream getInputStreamFromUrl(String urlStr)
            throws MalformedURLException, IOException {
        URL url = new URL(urlStr);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        // Only the stream is returned; closing it is left to the caller, and downFile does so in
        // its finally block.
        return urlConn.getInputStream();
    }

}
