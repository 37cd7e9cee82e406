/*
 * Reads a local read-only SQLite product database for item IDs, customer and business-relation
 * searches and item batch details. It also fetches item photos through the system download
 * manager, moves each finished photo into the image folder and writes a thumbnail. Every query
 * method first calls OpenDB, which fills the shared static connection once the database file
 * exists; until then the queries return empty results. A static receiver finishes each photo
 * download and reads the item id back from the download title. The file helpers join path strings
 * directly, so directory arguments need a trailing separator.
 */
package com.elraria.panhui.pos;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DbHelper {
	/**
	 * Shared by all query methods; it stays null while the database file is absent, so each call
	 * to OpenDB checks again.
	 */
	private static SQLiteDatabase myDB=null;

	public DbHelper() {
	}

	/**
	 * Opens the database at most once; a missing file leaves myDB null rather than creating an
	 * empty database.
	 */
	public static void OpenDB(){
		if(myDB==null){
			String localDbFullname = MainActivity.LOCAL_APP_PATH + "products4pos.sqlite";
	        File f = new File(localDbFullname); 
	        if(f.exists()){
	            myDB = SQLiteDatabase.openDatabase(localDbFullname, null, SQLiteDatabase.OPEN_READONLY);
	        }
		}
	}

	/**
	 * Returns the distinct item IDs that have exactly three characters and then a hyphen, such as
	 * ABC-100. Null IDs are skipped, and an absent database gives an empty set.
	 */
	public static HashSet<String> getItemList(){
		HashSet<String> rItemList = new HashSet<String>();
		OpenDB();
		if(myDB==null)
			return rItemList;
		Cursor c = myDB.rawQuery("select ItemId from sqlitePOS_nj where ItemId like '___-%' group by ItemId", null);
		if (c.moveToFirst()) {
			do {
				String item = c.getString(0);
				if (item!=null)
					rItemList.add(item);
			} while (c.moveToNext());
		}
		c.close();
		return rItemList;
	}

	/**
	 * Null search text becomes empty, so the pattern %% matches every row with a non-null account,
	 * name or phone.
	 */
	public static ArrayList<CustomerObject> getFilteredCustomer(String searchString){
		ArrayList<CustomerObject> rArrayList = new ArrayList<CustomerObject>();
		if(searchString==null){searchString="";}

		// Open database if present
		OpenDB();
		if(myDB==null)
			return rArrayList;

		// The text is bound as a parameter, but any % or _ inside it still acts as a LIKE
		// wildcard. Searching 555 matches a phone such as 201-555-0100 and any name or account
		// containing 555.
		String pattern = "%" + searchString + "%";
		String sql="SELECT AccountNum, Name, Tel, Email, Address FROM SalesCust where AccountNum like ?"
				+" or Name like ? or Tel like ? order by Name asc";
		Cursor c = myDB.rawQuery(sql, new String[]{pattern, pattern, pattern});
		if (c.moveToFirst()) {
			do {
				CustomerObject customer=new CustomerObject();
				customer.custAccount = c.getString(0);
				customer.custName = c.getString(1);
				customer.custPhone = c.getString(2);
				customer.custEmail = c.getString(3);
				customer.custAddress = c.getString(4);
				rArrayList.add(customer);
			} while (c.moveToNext());
		}
		c.close();

		return rArrayList;
	}

	/**
	 * Works like getFilteredCustomer but searches six CRM columns. The same pattern fills all six
	 * placeholders, and the address column is not selected.
	 */
	public static ArrayList<BusRelObject> getFilteredBusRel(String searchString){
		ArrayList<BusRelObject> rArrayList = new ArrayList<BusRelObject>();
		if(searchString==null){searchString="";}

		// Open database if present
		OpenDB();
		if(myDB==null)
			return rArrayList;

		String pattern = "%" + searchString + "%";
		String sql="SELECT BusRelAccount, Name, Namealias, NickName, Phone, CellularPhone FROM CRM where BusRelAccount like ?"
				+" or Name like ? or Phone like ?  or Namealias like ? or NickName like ? or CellularPhone like ? order by Name asc";
		Cursor c = myDB.rawQuery(sql, new String[]{pattern, pattern, pattern, pattern, pattern, pattern});
		if (c.moveToFirst()) {
			do {
				BusRelObject busRel=new BusRelObject();
				busRel.brAccount = c.getString(0);
				busRel.brName = c.getString(1);
				busRel.brNameAlias = c.getString(2);
				busRel.brNickName = c.getString(3);
				busRel.brPhone = c.getString(4);
				busRel.brCellularPhone = c.getString(5);
				rArrayList.add(busRel);
			} while (c.moveToNext());
		}
		c.close();

		return rArrayList;
	}

	/**
	 * A true _DlDbWifi3G allows mobile data as well as Wi-Fi, and roaming is always refused. The
	 * item id becomes the download title, which the receiver reads to find the finished file.
	 */
	public static void downloadItemPhoto(Context _ctx, String _imageUrl, String _itemId, boolean _DlDbWifi3G){
		Uri remoteFileUri = Uri.parse(_imageUrl);
		
		DownloadManager mgr = (DownloadManager) _ctx.getSystemService(Context.DOWNLOAD_SERVICE); 

		// Preparing file name
		File dlName = new File(MainActivity.DOWNLOAD_PATH + _itemId +".jpg");
		// Removes any earlier file at the path the receiver later checks for this item.
		if(dlName.exists()){
			dlName.delete();
		}
		// Starting download
		DownloadManager.Request request = new DownloadManager.Request(remoteFileUri);
		if(_DlDbWifi3G){
			//true = 3G is okay
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		} else {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		}
		request.setAllowedOverRoaming(false)
		.setTitle( _itemId )
		.setDestinationInExternalFilesDir(_ctx, Environment.DIRECTORY_DOWNLOADS, _itemId + ".jpg");
		mgr.enqueue(request);
		
		IntentFilter iFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// The receiver hears every completed download and looks up the finished one by its id; it
		// is registered once, not once per photo.
		try { _ctx.unregisterReceiver(onPhotoDownloaded); } catch (IllegalArgumentException e) { }
		_ctx.registerReceiver(onPhotoDownloaded, iFilter);
	}
	
	/**
	 * Runs for each completed-download broadcast. A missing id extra gives -1, which matches no
	 * row, and a zero-length file is left in place with the item not marked as having a photo. The
	 * move must come before createPhotoThumb, which reads the photo from LOCAL_IMAGE_PATH.
	 */
	static BroadcastReceiver onPhotoDownloaded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			long downloadRefId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			DownloadManager dm = (DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadRefId);
			Cursor c = dm.query(query);
			if (c.moveToFirst()) {
				String itemId = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));

				String downloadedZipPhoto =  MainActivity.DOWNLOAD_PATH + itemId +".jpg";
				File f = new File(downloadedZipPhoto);
				if(f.length()>0){
					moveFile(MainActivity.DOWNLOAD_PATH, itemId + ".jpg", MainActivity.LOCAL_IMAGE_PATH + DownloadHelper.getItemPath(itemId));
					createPhotoThumb(itemId);
					MainActivity.setExistsPhoto.add(itemId);
				}
			}
			c.close();
		}
	};	
	
	/**
	 * Does nothing when a non-empty thumbnail already exists or the full photo is missing, empty
	 * or cannot be decoded. The width is fixed at 142 px and the height uses integer division, so
	 * an 800x600 photo gives a 142x106 thumbnail.
	 */
	public static void createPhotoThumb(String itemId){
		String itemPathName = DownloadHelper.getItemPathName(itemId);
		File destThumbFile = new File(MainActivity.LOCAL_IMAGE_THUMB_PATH + itemPathName);
		if(destThumbFile.length()<=0){
			String itemPhotoPath = MainActivity.LOCAL_IMAGE_PATH + itemPathName;
			File fItem = new File(itemPhotoPath);
			if(fItem.length()>0){
				Bitmap bm = BitmapFactory.decodeFile(itemPhotoPath);
				if(bm!=null){
					// The thumbnail folder is made before the stream opens because
					// FileOutputStream does not create folders.
					File thumbPath = new File(MainActivity.LOCAL_IMAGE_THUMB_PATH + DownloadHelper.getItemPath(itemId));
					if(!thumbPath.exists()){
						thumbPath.mkdirs();
					}
					try {
						FileOutputStream thumbOS = new FileOutputStream(destThumbFile); //your destination
						bm = Bitmap.createScaledBitmap(bm, 142, bm.getHeight() * 142 / bm.getWidth(), false); //scale to 142 px wide, keeping aspect ratio
						bm.compress(Bitmap.CompressFormat.JPEG, 75, thumbOS);           //Compress into jpeg format image from 0% - 100% (quality ration) 100% is highest quality
						thumbOS.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * MISC and Discount, matched ignoring case, skip the database and return one placeholder item
	 * that differs only in the seventh argument, 0 versus 1.
	 */
	public static List<ItemObject> getBatchInfo(String _batchId){
		List<ItemObject> rItems = new ArrayList<ItemObject>();
		
		if(_batchId.equalsIgnoreCase("MISC")){
			rItems.add(new ItemObject(_batchId, "", "", "", "", "", 0, 0, "", ""));
			return rItems;
		} else if(_batchId.equalsIgnoreCase("Discount")){
			rItems.add(new ItemObject(_batchId, "", "", "", "", "", 1, 0, "", ""));
			return rItems;
		} else {
			// Open database if present
			OpenDB();
			if(myDB==null)
				return rItems;

			// Other ids match any BATCHID or ITEMID that ends in the text, so 12 finds A12 and
			// 112, and one call can return several items.
			String pattern = "%" + _batchId;
			String sql="select ITEMID, BATCHID, CPRICE, INFO1, INFO2, INFO3, INFO4, INFO5, Category, Name, FullDescText, CodePrice, INFO7 from sqlitePOS_nj where BATCHID like ?"
					+" or ITEMID like ?";
			Cursor c = myDB.rawQuery(sql, new String[]{pattern, pattern});
			if (c.moveToFirst()) {
				do {
					// Each row becomes an ItemObject built, in order, from BATCHID, ITEMID,
					// CodePrice, INFO1, desc, Category, the constant 1, the parsed price, the name
					// and desc again.
					String desc="";
					// CPRICE is read as text and parsed as a double.
					double px = Double.valueOf(c.getString(2));
					
					String itemName = c.getString(9);
					if(itemName!=null){
						desc+=itemName;
					}
					// Name, then INFO2, INFO3, INFO4 and INFO7, one per line, skipping empty or null
					// ones; trim drops the leading newline when the name is null.
					if(!TextUtils.isEmpty(c.getString(4))){desc += "\n"+c.getString(4);}
					if(!TextUtils.isEmpty(c.getString(5))){desc += "\n"+c.getString(5);}
					if(!TextUtils.isEmpty(c.getString(6))){desc += "\n"+c.getString(6);}
					if(!TextUtils.isEmpty(c.getString(12))){desc += "\n"+c.getString(12);}
					desc = desc.trim();

					// desc is passed twice, in the fifth and last positions; a missing name is passed
					// as "", since the report and the invoice compare read it.
					rItems.add(new ItemObject(c.getString(1), c.getString(0), c.getString(11), c.getString(3), desc, c.getString(8), 1, px, itemName == null ? "" : itemName, desc));
				} while (c.moveToNext());
			}
			c.close();
		}
		return rItems;
	}

	/**
	 * The copy keeps the file name, and the source is deleted only if the copy succeeded, so a
	 * failed copy leaves the original in place.
	 */
	public static void moveFile(String inputPath, String inputFile, String outputPath) {
		copyFile(inputPath, inputFile, outputPath, true);
	}
	/**
	 * Returns true only when every byte is written and both streams are closed; any exception
	 * yields false. Both streams are closed either way.
	 */
	public static boolean streamCopy(InputStream in, OutputStream out){
		boolean rVal = false;
		byte[] buffer = new byte[1024*4]; //4k mem block
		int read;
		try{
			while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
			rVal = true;
		} catch(Exception e){
			
		} finally {
			try { in.close(); } catch (IOException e) { }
			try { out.close(); } catch (IOException e) { }
		}
		return rVal;
	}
	
	/**
	 * If either file cannot be opened, the method returns false and deletes nothing. An existing
	 * destination is overwritten, and the source is removed only after streamCopy reports success.
	 */
	public static boolean file2file(String origFile, String destFile, boolean _deleteAfterCopied){
		boolean rVal = false;
		
		try {
			InputStream in = new FileInputStream(origFile);
			OutputStream out = new FileOutputStream(destFile);
			rVal = streamCopy(in, out);
			if(rVal && _deleteAfterCopied){
				File f = new File(origFile); 
			    f.delete();
			}
		   
		} catch (FileNotFoundException e) {
			
		} catch (Exception e) {
		}
		return rVal;
	}
	
	/**
	 * Creates outputPath and its parents if needed, then copies inputPath+inputFile to
	 * outputPath+inputFile. The parts are joined as plain strings, so /a/ and x.jpg give /a/x.jpg,
	 * but /a and x.jpg would give /ax.jpg.
	 */
	public static boolean copyFile(String inputPath, String inputFile, String outputPath, boolean _deleteAfterCopied) {
		try {
			//create output directory if it doesn't exist
			File dir = new File (outputPath); 
			if (!dir.exists())
			{
				dir.mkdirs();
			}
		} catch (Exception e) {
			return false;
		}
		return file2file((inputPath + inputFile), (outputPath + inputFile), _deleteAfterCopied);
	}
		
	/**
	 * Extracts each entry under _targetPath, which is joined to entry names as a plain string and
	 * so needs a trailing separator. Entries whose resolved path falls outside the target are
	 * skipped. Any IOException stops extraction and returns false, and entries already written
	 * stay on disk.
	 */
	public static boolean unpackZip(String _targetPath, String _zipFullName){
		InputStream is;
		ZipInputStream zis;
		try 
		{
		    String filename;
		    is = new FileInputStream(_zipFullName);
		    zis = new ZipInputStream(new BufferedInputStream(is));          
		    ZipEntry ze;
		    byte[] buffer = new byte[1024];
		    int count;

		    while ((ze = zis.getNextEntry()) != null) 
		    {
		        filename = ze.getName();

		        // Need to create directories if not exists, or
		        // it will generate an Exception...
		        if (!isInsideDir(_targetPath, new File(_targetPath + filename))) {
		            continue;
		        }

		        if (ze.isDirectory()) {
		           File fmd = new File(_targetPath + filename);
		           fmd.mkdirs();
		           continue;
		        }

		        // A file entry may come without its directory entry, so its folders are made here.
		        new File(_targetPath + filename).getParentFile().mkdirs();
		        FileOutputStream fout = new FileOutputStream(_targetPath + filename);

		        while ((count = zis.read(buffer)) != -1) 
		        {
		            fout.write(buffer, 0, count);             
		        }

		        fout.close();               
		        zis.closeEntry();
		    }

		    zis.close();
		}
		catch(IOException e)
		{
		    e.printStackTrace();
		    return false;
		}
		return true;
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first, and an empty
	 * base stands for the working directory. The separator added to the prefix keeps /data/appx
	 * from counting as inside /data/app.
	 */
	private static boolean isInsideDir(String basePath, File target) throws IOException {
		String base = new File(basePath.length() == 0 ? "." : basePath).getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
}
