/*
 * Holds the list of file records parsed for an update and checks whether a given name and version
 * pair is already listed.
 */
package www.xdsw.Aoe.update;

import java.util.ArrayList;

/**
 * 下载文件清单
 */
public class FileList {
	public ArrayList<FileRecord> mList=null;

	public FileList()
	{
		mList=new ArrayList<FileRecord>();
	}
	/**
	 * Matches on file name and version only, so records that differ just in size or unpack flag
	 * count as present.
	 */
	boolean Has(FileRecord o)
	{
		for(int i=0;i<mList.size();i++)
		{
			FileRecord r=mList.get(i);
			if(r.mFileName.equals(o.mFileName)&&r.mVersion==o.mVersion)
				return true;
		}
		return false;
	}

}
