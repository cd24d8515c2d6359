/*
 * Checks an update server for newer data files, downloads those this install lacks into the app's
 * files directory, and reports progress as integer codes through mMsgHandler. Run drives the whole
 * flow: it asks the server-list URL for a root URL, reads the binary tag file through ReadTagInfo
 * to learn which files an earlier run finished, fetches the file list, counts what is missing,
 * then downloads each missing file and records it with SaveTagInfo. The counters such as
 * mAllWillDownSize, mDownFileIndex and mDownedSize are public so a message handler can read them
 * between codes. mMsgHandler must be assigned before Run, because the constructor leaves it null
 * and sendMsg uses it.
 */
package www.xdsw.Aoe.update;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Update{
	public Activity 	mContext = null;
	public Handler		mMsgHandler;
	public FileList	mFileList;
	/**
	 * Filled by ReadTagInfo with the records an earlier run marked as finished; Run checks server
	 * records against it to skip finished downloads.
	 */
	public FileList	mSavedFileList = new FileList();
	
	/**
	 * Compared with each server record's version and with the tag file's version, and written as
	 * the first four bytes of the tag file.
	 */
	public int			mAPKVersion	= 2501;
	public int			mAPKLang	= 102;					//语言类型定义
	/**
	 * Run raises this to the highest record version in the server list, or leaves it at
	 * mAPKVersion if none is higher.
	 */
	public int			mCurVersion	= mAPKVersion;
	public int			mQuDaoCode	= 100;									//渠道定义
	
	
	public int			mAllDownedSize;
	public int			mAllWillDownSize;
	public int			mDownFileCount;							//文件列表中的文件数
	public int			mNeedUpdateFileCount;					//需要更新的文件数
	
	public String		mStrRootURL;
	public int			mDownFileIndex;
	public int			mDowningFileSize;
	public int			mDownedSize;
	
	public String		mSavePath;
	
	
	/**
     * 构造函数
     * 
     * @param context Activity 用于取得存储目录
     */
	public Update(Activity context) {
		mContext	= context;
		// The trailing slash lets the helpers below append bare file names directly.
		mSavePath	= mContext.getFilesDir().getAbsolutePath() + "/";
	}

	public String mTagFileName	= "mTag.vs";
	public File   mTagFile 	= null;
	OutputStream mTagOutput	= null;
	
	public static synchronized String getPackageName(Activity context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		} catch (Exception e) {
			return null;
		}
	}

	private static void trustAllHosts() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public boolean		mIsAllUpdate = false;
	public static String	mUpdateListURL = "https://www.updates.example/aoe20/Version/updateSeverList400.php";	//更新服务器列表地址
	public void Run(){

		//获取更新服务器
		HttpDownloader hd = new HttpDownloader();
		hd.mContext = mContext;
		hd.mUpdate = this;
		
		String random	= new SimpleDateFormat("MMddHHmmss").format(new Date());
		Locale ll = mContext.getResources().getConfiguration().locale;
		String userLan	= ll.getLanguage();
		String userCty	= ll.getCountry();
		String androidId= Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null)
		{
			androidId	= "";
		}
		
		// 32 or 64 bit
		String strIs32	= "";
		if (CPUInfo.getArchType() == "32")
		{
			strIs32		= "1";
		}
		else
		{
			strIs32		= "0";

		}
		// 传递包名
		String strBGName = getPackageName(mContext);
		
		int apiLV	=	Build.VERSION.SDK_INT;
		// nLV joins the API level and language code with no separator, so API 30 with language 102
		// is sent as "30102".
		String url = hd.GetUpdateServer(mUpdateListURL + "?nV=" + String.valueOf(mAPKVersion) + "&nLV=" + String.valueOf(apiLV) + String.valueOf(mAPKLang) +  "&nQD=" + String.valueOf(mQuDaoCode) + "&leng=" + userLan + "&cty=" + userCty + "&anid=" + androidId + "&is32=" + strIs32 + "&bgName=" + strBGName + "&rn=" + random);
		if (url == null)
		{
			sendMsg(-2);
			return;
		}
		// In this mode the whole reply becomes the root URL and code -3 is sent, so no file list
		// is fetched and nothing is downloaded.
		if (mIsAllUpdate)
		{
			mStrRootURL = url;
			sendMsg(-3);
			return;
		}
		
		//如果没有新版本
		if( "NoUpdate".equals(url))
		{
			sendMsg(2);
			return;
		}
		// A normal reply has the form "A,B": A becomes the root for every file download and the
		// file list is fetched from A followed directly by B.
		String[] split = url.split(",");
		if( split.length < 2 )
		{
			sendMsg(-2);
			return;
		}
		
		mStrRootURL	= split[0];		
		String strFileListURL = split[0] + split[1];
		
		//读取已有的保存数据
		int tagVersion	= ReadTagInfo();
		
		//判断工作目录下的内容是否正确的,如果不正确删除工作目录下的文件
		if( tagVersion != mAPKVersion )
		{
			// ReadTagInfo returns 0 for a missing, short or unreadable tag file, so a first run or
			// a bad tag wipes the plain files before anything is fetched.
			DeleteAllFiles(mSavePath);
		}
		
		//取得文件列表
		mFileList = new FileList();
		// A failed list download sends -1 and stops before the tag file is touched.
		if (hd.download(strFileListURL) == -1)
		{
			sendMsg(-1);
			return;
		}
		
		//检查那些需要更新
		mDownFileCount		= mFileList.mList.size();
		mAllWillDownSize	= 0;
		
		int curVersion = mAPKVersion;
		for(int f = 0; f < mFileList.mList.size(); ++f)
		{
			FileRecord fileRecord = mFileList.mList.get(f);
			// A file is counted only when it is newer than the installed version and is either
			// absent on disk or absent from the saved records, so a file present but unrecorded is
			// downloaded again.
			if((fileRecord.mVersion > mAPKVersion) && ((isFileExist(fileRecord.mFileName) == false) || (mSavedFileList.Has(fileRecord) == false)))
			{
				++mNeedUpdateFileCount;
				mAllWillDownSize	+= fileRecord.mFileSize;
			}
			
			// With mAPKVersion 2501 and records at 2500, 2503 and 2502, curVersion ends at 2503.
			if( fileRecord.mVersion > curVersion )
			{
				curVersion = fileRecord.mVersion;
			}
		}
		
		mCurVersion = curVersion;
		
		//开始更新
		sendMsg(3);
		
		mAllDownedSize = 0;
		if(mNeedUpdateFileCount > 0)
		{
			//创建或者打开 Tag文件
			try {
				
				mTagFile	 = creatSDFile(mTagFileName);
				// Opening the stream truncates the tag file, so it is rebuilt from scratch: the
				// version first, then one entry per record as the loop reaches it.
				mTagOutput 	= new FileOutputStream(mTagFile);
				
				//更新版本号
				byte[] bv = Int2Byte(mAPKVersion);
				mTagOutput.write(bv,0,4);
				
				// Every record gets a tag entry, including those not newer than the installed
				// version, so an interrupted run leaves entries for exactly the records it got
				// through.
				for(int f = 0; f < mFileList.mList.size(); ++f)
				{
					FileRecord fileRecord = mFileList.mList.get(f);
					mDownFileIndex		= f;
					mDowningFileSize	= fileRecord.mFileSize;
					//如果是服务器上最新的
					if(fileRecord.mVersion> mAPKVersion)
					{
						//如果有文件并且记录了
						if((isFileExist(fileRecord.mFileName) == true) && (mSavedFileList.Has(fileRecord) == true))
						{
							mDownedSize = mDowningFileSize;
							sendMsg(0);
							SaveTagInfo(fileRecord);
						}
						else
						{
							mDownedSize = 0;
							sendMsg(0);
							
							// Each download URL is the root, the record's archive name and the
							// timestamp parameter; a -1 result aborts the run, leaving the tag
							// with only the records already finished.
							int retDown = hd.downFile(mStrRootURL + fileRecord.mZipFileName + "?rn=" + random, "", fileRecord);
							if(retDown == -1)
							{
								sendMsg(-1);
								return;
							}
						}
						
						mDownedSize = mDowningFileSize;
						sendMsg(0);
						SaveTagInfo(fileRecord);
					}
					else
					{
						mDownedSize = mDowningFileSize;
						sendMsg(0);
						SaveTagInfo(fileRecord);
					}
				}
				
				//完成
				sendMsg(2);
				
			} catch (Exception e) {
				sendMsg(-1);
			} finally
			{
				try {
					mTagOutput.close();
				} catch (Exception e2) {}
			}
		
		}
		else if( tagVersion != mAPKVersion )
		{
			
			//创建或者打开 Tag文件
			try {
				// Nothing needs downloading but the tag version is stale, so the tag is rewritten
				// holding only the current version so the next run matches it and keeps the files.
				mTagFile	 = creatSDFile(mTagFileName);
				mTagOutput 	= new FileOutputStream(mTagFile);
				
				//更新版本号
				byte[] bv = Int2Byte(mAPKVersion);
				mTagOutput.write(bv,0,4);
				
			} catch (Exception e) {
				
			} finally
			{
				try {
					mTagOutput.close();
				} catch (Exception e2) {}
			}
			
			//完成
			sendMsg(2);
			
			
		}else
		{
			//完成
			sendMsg(2);
		}
		
	}
	
	
	/**
	 * Reads the tag file: a 4-byte big-endian version, then records of name length, name bytes,
	 * version, size and marker. Returns the version, or 0 if the file is missing, shorter than 4
	 * bytes or fails to open; a truncated trailing record ends the loop without error.
	 */
	public int ReadTagInfo()
	{
		FileInputStream fis = null;
		try {
			File TagFile = new File(mSavePath + mTagFileName);
			if(TagFile.exists() == false)
				return 0;
			
			fis = new FileInputStream(TagFile);
			// available() on a local file stream serves here as the file length that every record
			// field is checked against.
			int filelen = fis.available();
			int read_len	= 0;
			
			byte[] buffer = new byte[100];
			
			//get version
			if (filelen - read_len < 4)
			{
				fis.close();
				return 0;
			}
			
			//得到工作目录对应的版本
			fis.read(buffer,0,4);
			int version = Update.Byte2Int(buffer);
			read_len += 4;
			try
			{
				while(true)
				{
					FileRecord fr = new FileRecord(); 
					
					//得到文件名称长度
					if (filelen - read_len < 4)
						break;
					fis.read(buffer,0,4);
					read_len += 4;
					int filename_size = Update.Byte2Int(buffer);
					if (filelen - read_len < filename_size)
						break;
					//得到文件名称
					byte[] filename = new byte[filename_size];
					fis.read(filename,0,filename_size);
					read_len += filename_size;
					fr.mFileName = new String(filename);
					
					//得到文件版本
					if (filelen - read_len < 4)
						break;
					fis.read(buffer, 0, 4);
					read_len += 4;
					fr.mVersion = Update.Byte2Int(buffer);
					
					//得到文件大小
					if (filelen - read_len < 4)
						break;
					fis.read(buffer, 0, 4);
					read_len += 4;
					fr.mFileSize = Update.Byte2Int(buffer);
					
					//得到标记
					if (filelen - read_len < 4)
						break;
					fis.read(buffer, 0, 4);
					read_len += 4;
					int label = Update.Byte2Int(buffer);
					
					// Only records ending with the marker 123456 that SaveTagInfo writes are
					// treated as finished.
					if(label == 123456)
					{
						mSavedFileList.mList.add(fr);
					}
				}
			}catch (Exception e) {
				
			}
			
			return version;
		} catch (Exception e) {
			return 0;
		}finally
		{
			try {
				fis.close();
			} catch (Exception e2) {}
		}
	}
	
	
	/**
	 * Appends one tag record in the layout ReadTagInfo expects; mTagOutput must already be open.
	 * The flush after each record makes progress survive a crash, and any write error is silently
	 * dropped.
	 */
	public void SaveTagInfo(FileRecord filerecord)
	{
		try {
			
			//把此文件名称的长度写入
			byte[] bf = Int2Byte(filerecord.mFileName.getBytes().length);
			mTagOutput.write(bf,0,4);
			
			//把此文件名称写入
			int filename_size = filerecord.mFileName.getBytes().length;
			byte[] filename = filerecord.mFileName.getBytes();
			mTagOutput.write(filename,0,filename_size);
			
			
			//把此文件的版本写入
			byte[] bv = Int2Byte(filerecord.mVersion);
			mTagOutput.write(bv,0,4);
			
			
			//把此文件的大小写入
			byte[] bs = Int2Byte(filerecord.mFileSize);
			mTagOutput.write(bs,0,4);
			
			
			//把此文件更新入标记写入
			byte[] bl = Int2Byte(123456);
			mTagOutput.write(bl,0,4);
			
			mTagOutput.flush();
			
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * DataOutputStream writes big-endian, so 123456 (0x0001E240) becomes the bytes 00 01 E2 40.
	 */
	public byte[] Int2Byte(int value)
	{
		try {
			ByteArrayOutputStream outs=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(outs);
			dos.writeInt(value);
			return outs.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Reads the first four bytes as a big-endian int; an array shorter than four bytes makes
	 * readInt throw, and 0 is returned.
	 */
	public static int Byte2Int(byte[] array)
	{
		try {
			ByteArrayInputStream ins=new ByteArrayInputStream(array);
			DataInputStream dis=new DataInputStream(ins);
			return dis.readInt();
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Reads two big-endian bytes as a signed short, so 0xFF 0xFE yields -2 after widening to int.
	 */
	public static  int Byte2Short(byte[] array)
	{
		try {
			ByteArrayInputStream ins=new ByteArrayInputStream(array);
			DataInputStream dis=new DataInputStream(ins);
			return dis.readShort();
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * Posts a bare code to the handler's thread; the handler must fetch any details from this
	 * object's public fields.
	 */
	public void sendMsg(int iMsg)
	{
		Message msg = new Message();
		msg.what = iMsg;
		mMsgHandler.sendMessage(msg);
	}
	

	/**
	 * createNewFile leaves an existing file as it is; callers truncate it when they open an output
	 * stream.
	 */
	public File creatSDFile(String fileName) throws IOException {
		File file = new File(mSavePath + fileName);
		file.createNewFile();
		return file;
	}
	
	public File creatSDDir(String dirName) {
		File dir = new File(mSavePath + dirName);
		dir.mkdirs();
		return dir;
	}
	
	public boolean isFileExist(String fileName){
		File file = new File(mSavePath + fileName);
		return file.exists();
	}
	
	/**
	 * Deletes only the plain files directly inside mSavePath, the tag file among them;
	 * subdirectories and their contents stay.
	 */
	private void DeleteAllFiles(String Dir)
	{
		File dir = new File(mSavePath);
		File[] files = dir.listFiles();
		for( int nIndex = 0; nIndex< files.length; ++nIndex )
		{
			
			File file = files[nIndex];
			if( file.isFile() )
			{
				try {
					file.delete();
				} catch (Exception e) {}
				continue;
			}
			String absPath = file.getAbsolutePath();
			if( absPath.contains(".thumnail") )
				continue;
		}	
	}
}
