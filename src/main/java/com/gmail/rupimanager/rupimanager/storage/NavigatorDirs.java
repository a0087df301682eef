/*
 * Locates a navigator's data directory on device storage and builds paths inside it, along with
 * the app's own export, icon and import folders. findMainDir and findRootDir both rely on a
 * recursive depth-first search, findNavigatorDir, which returns the first directory that
 * prepareNavigatorDir accepts because it has a Maps subfolder. Accepting a directory also creates
 * the rupi subfolders in it, so a search can write to storage. The get...Dir(String) helpers only
 * compose paths from a base directory and create nothing. The export, icon and import getters each
 * try three locations in turn and fall back to "/" when none works.
 */
package com.gmail.rupimanager.rupimanager.storage;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class NavigatorDirs {
	// Searches the subdirectories of root (up to depth levels below) for a navigator directory
	private static File findNavigatorDir(File root, int depth)
	{
		try
		{
			String[] dirs = root.list();
			if(dirs!=null)
			{
				for (String dir : dirs)
				{
					// The child path is built from root's absolute path plus the listed name.
					File d = new File(root.getAbsolutePath()+"/"+dir);
					if(d.isDirectory())
					{
						Logger.debug(d.getAbsolutePath());
						// A directory is tested before any descent into it. A matching directory's
						// own subfolders are therefore never searched, and the first match in list
						// order wins.
						if(prepareNavigatorDir(d))
						{
							Logger.info("Checking success : "+d.getAbsolutePath());
							return d;
						}
						else
						{
							Logger.info("Checking failed : "+d.getAbsolutePath());
							// Worked case: with depth 2, root's children are checked. Recursion
							// with 1 checks the grandchildren, and recursion with 0 checks the
							// great-grandchildren and then stops. Three levels below root are
							// examined.
							if(depth>0)
							{
								File d2=findNavigatorDir(d, depth-1);
								if(d2!=null)
								{
									return d2;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			// An exception ends the scan of the remaining entries at this level only. A recursive
			// call catches its own exceptions and returns null, so the parent goes on with its
			// siblings.
			Logger.error(e);
		}
		// Null is returned when root cannot be listed (list() gives null for a non-directory or an
		// unreadable path) or when nothing matched.
		return null;
	}
	/**
	 * Locations are tried in order, stopping at the first hit: primary external storage, then each
	 * path from FileUtil.getStoragePaths, then /mnt, then /storage. If all fail, null is returned
	 * after an error is logged.
	 */
	public static File findMainDir() 
	{
		File rc=null;
		try
		{
			File dirBase=Environment.getExternalStorageDirectory();
			Logger.info("dirBase = "+dirBase);
			if(rc==null)
			{
				Logger.info("Scanning dir (getExternalStorageDirectory) = "+dirBase.getAbsolutePath());
				rc=findNavigatorDir(dirBase, 2);
				Logger.info("dirSygic = "+rc);
			}
			if(rc==null)
			{
				// Every path is logged first, so the full list appears in the log even when
				// scanning stops early.
				String[] storagePaths=FileUtil.getStoragePaths();
				int number=0;
				for(String d : storagePaths)
				{
					Logger.info("pathBase ("+number+") = "+d);
					number++;
				}
				number=0;
				for(String d : storagePaths)
				{
					File pathBase=new File(d);
					Logger.info("Scanning = "+pathBase.getAbsolutePath());
					rc=findNavigatorDir(pathBase, 2);
					Logger.info("Result = "+rc);
					if(rc!=null)
					{
						break;
					}
					{
						// If the storage path itself has no match, two app-specific folders under
						// Android/data are searched one level deeper (depth 3).
						File dataDir=new File(pathBase, "Android/data/com.sygic.aura");
						Logger.info("Scanning = "+dataDir.getAbsolutePath());
						rc=findNavigatorDir(dataDir, 3);
						Logger.info("Result = "+rc);
						if(rc!=null)
						{
							break;
						}
					}
					{
						File dataDir=new File(pathBase, "Android/data/com.sygic.truck");
						Logger.info("Scanning = "+dataDir.getAbsolutePath());
						rc=findNavigatorDir(dataDir, 3);
						Logger.info("Result = "+rc);
						if(rc!=null)
						{
							break;
						}
					}
					// Only the first six storage paths are scanned
					number++;
					if(number==6)
					{
						break;
					}
				}
			}
			if(rc==null)
			{
				File pathBase=new File("/mnt/");
				Logger.info("Scanning /mnt = "+pathBase.getAbsolutePath());
				rc=findNavigatorDir(pathBase, 2);
				Logger.info("Scanned /mnt = "+rc);
			}
			if(rc==null)
			{
				File pathBase=new File("/storage/");
				Logger.info("Scanning /storage = "+pathBase.getAbsolutePath());
				rc=findNavigatorDir(pathBase, 2);
				Logger.info("Scanned /storage= "+rc);
			}
		}
		catch (Exception e) 
		{
			Logger.error(e);
		}
		if(rc==null)
		{
			Logger.error("Can't find navigator main directory");
		}
		return rc;
	}
	/**
	 * The scan starts at the filesystem root with depth 3, so directories up to four levels below
	 * / are checked. It does not use any location that findMainDir tries.
	 */
	public static File findRootDir() 
	{
		File rc=null;
		try
		{
			File pathBase=new File("/");
			Logger.info("Scanning / = "+pathBase.getAbsolutePath());
			rc=findNavigatorDir(pathBase, 3);
			Logger.info("Scanned / = "+rc);
		}
		catch (Exception e) 
		{
			Logger.error(e);
		}
		if(rc==null)
		{
			Logger.error("Can't find navigator main directory");
		}
		return rc;
	}

	// A directory containing "Maps" is a navigator directory; its rupi subdirectories are created
	public static boolean prepareNavigatorDir(File f)
	{
		boolean rc=false;
		try
		{
			Logger.debug("Checking dir "+f.getAbsolutePath());
			{
				File d=new File(f, "/Maps");
				if(d.exists())
				{
					{
						d=new File(f, "/Maps/import");
						FileUtil.ensureDir(d);
					}
					{
						d=new File(f, "/Res/icons/rupi");
						FileUtil.ensureDir(d);
					}
					{
						d=new File(f, "/Maps/rupi");
						FileUtil.ensureDir(d);
					}
					rc=true;
				}
			}
		}
		catch (Exception e) 
		{
			Logger.error(e);
		}
		return rc;
	}

	/**
	 * These builders take a base path such as one returned by findMainDir or findRootDir. Res/db
	 * is not among the folders prepareNavigatorDir creates, so the directory from getDbDir, and
	 * the items file inside it, may not exist.
	 */
	public static File getMapsImportDir(String navigatorBaseDir) 
	{
		return new File(navigatorBaseDir+"/Maps/import");
	}
	public static File getDbDir(String navigatorBaseDir) 
	{
		return new File(navigatorBaseDir+"/Res/db");
	}
	public static File getMapsDir(String navigatorBaseDir) 
	{
		return new File(navigatorBaseDir+"/Maps/rupi");
	}
	public static File getRupiIconsDir(String navigatorBaseDir) 
	{
		return new File(navigatorBaseDir+"/Res/icons/rupi");
	}
	public static File getResIconsDir(String navigatorBaseDir) 
	{
		return new File(navigatorBaseDir+"/Res/icons");
	}

	public static File getItemsFile(String navigatorBaseDir) 
	{
		return new File(getDbDir(navigatorBaseDir),"items.dat");
	}
	public static boolean isReadableDir(
			File dirBase) 
	{
		return dirBase.exists() && dirBase.canRead();
	}
	public static boolean isReadable(File dirBase) 
	{
		return dirBase.exists() && dirBase.canRead();
	}
	/**
	 * Writability is delegated to FileUtil.isWritable rather than File.canWrite.
	 */
	public static boolean isWritableDir(
			File dirBase) 
	{
		return dirBase.exists() && FileUtil.isWritable(dirBase);
	}


	/**
	 * Candidates are tried in order: RupiManager/Export under external storage, the same under the
	 * public Downloads folder, the bare external storage root, and finally "/". Each of the first
	 * two is created with mkdirs and accepted only if it then exists and is writable.
	 */
	@SuppressLint("InlinedApi")
	public static String getExportDir() 
	{
		try
		{
			File dirBase=new File(Environment.getExternalStorageDirectory(),"/RupiManager/Export");
			dirBase.mkdirs();
			if(dirBase.exists() && dirBase.canWrite())
			{
				return dirBase.getAbsolutePath();
			}
		}
		catch (Exception e) 
		{
			Logger.error(e);
		}
		Logger.error("cannot create or use getExternalStorageDirectory()/Rupimanager/Export");
		// getExternalStoragePublicDirectory exists only from API level 8, so this step is skipped
		// on older versions.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
		{
			try
			{
				File dirBase=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"/RupiManager/Export");
				dirBase.mkdirs();
				if(dirBase.exists() && dirBase.canWrite())
				{
					return dirBase.getAbsolutePath();
				}
			}
			catch (Exception e) 
			{
				Logger.error(e);
			}
			Logger.error("cannot create or use getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)/Rupimanager/Export");
		}
		try
		{
			// The storage root itself is only checked, never created.
			File dirBase=Environment.getExternalStorageDirectory();
			if(dirBase.exists() && dirBase.canWrite())
			{
				return dirBase.getAbsolutePath();
			}
		}
		catch (Exception e) 
		{
			Logger.error(e);
		}
		Logger.error("cannot use getExternalStorageDirectory()");
		Logger.error("returning root directory !");
		return "/";
	}
	/**
	 * Uses the same fallback order as getExportDir, with RupiManager/Icons as the subfolder.
	 */
	@SuppressLint("InlinedApi")
	public static String getIconsDir() 
	{
		try
		{
			File dirBase=new File(Environment.getExternalStorageDirectory(),"/RupiManager/Icons");
			dirBase.mkdirs();
			if(dirBase.exists() && dirBase.canWrite())
			{
				return dirBase.getAbsolutePath();
			}
		}
		catch (Exception e) 
		{
			Logger.error(e);
		}
		Logger.error("cannot create or use getExternalStorageDirectory()/Rupimanager/Icons");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
		{
			try
			{
				File dirBase=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"/RupiManager/Icons");
				dirBase.mkdirs();
				if(dirBase.exists() && dirBase.canWrite())
				{
					return dirBase.getAbsolutePath();
				}
			}
			catch (Exception e) 
			{
				Logger.error(e);
			}
			Logger.error("cannot create or use getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)/Rupimanager/Icons");
		}
		try
		{
			File dirBase=Environment.getExternalStorageDirectory();
			if(dirBase.exists() && dirBase.canWrite())
			{
				return dirBase.getAbsolutePath();
			}
		}
		catch (Exception e) 
		{
			Logger.error(e);
		}
		Logger.error("cannot use getExternalStorageDirectory()");
		Logger.error("returning root directory !");
		return "/";
	}
	/**
	 * Uses the same fallback order, with RupiManager/Import as the subfolder. Here every candidate
	 * is accepted when it is readable rather than writable.
	 */
	@SuppressLint("InlinedApi")
	public static String getImportDir() 
	{
		try
		{
			File dirBase=new File(Environment.getExternalStorageDirectory(),"/RupiManager/Import");
			Logger.verbose("getExternalStorageDirectory()="+dirBase);
			dirBase.mkdirs();
			if(dirBase.exists() && dirBase.canRead())
			{
				return dirBase.getAbsolutePath();
			}
		}
		catch (Exception e) 
		{
			Logger.error(e);
		}
		Logger.error("cannot create or use getExternalStorageDirectory()/Rupimanager/Import");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
		{
			try
			{
				File dirBase=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"/RupiManager/Import");
				dirBase.mkdirs();
				if(dirBase.exists() && dirBase.canRead())
				{
					return dirBase.getAbsolutePath();
				}
			}
			catch (Exception e) 
			{
				Logger.error(e);
			}
			Logger.error("cannot create or use getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)/Rupimanager/Import");
		}
		try
		{
			File dirBase=Environment.getExternalStorageDirectory();
			if(dirBase.exists() && dirBase.canRead())
			{
				return dirBase.getAbsolutePath();
			}
		}
		catch (Exception e) 
		{
			Logger.error(e);
		}
		Logger.error("cannot use getExternalStorageDirectory()");
		Logger.error("returning root directory !");
		return "/";
	}
}
