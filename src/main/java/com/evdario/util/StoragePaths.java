/*
 * Resolves where the app keeps its files and builds most storage paths from one root held in
 * AppConfig.rootPath. chooseRootDir picks that root: it prefers a "/storage.example/" folder in
 * the external directory, falls back to the data directory or the package's databases directory,
 * and records the other candidate in the shared legacyRoot field. The directory getters append
 * fixed subfolders to rootPath and create them, while the name builders derive file names from
 * ids, file types and hashed names. Lookups such as findCachedFile and findOrFetchFile try the
 * plain name, then a hashed name, then a move from legacyRoot, and findOrFetchFile finally
 * downloads. chooseRootDir or initRootPath must run before any getter, because the getters read
 * rootPath directly.
 */
package com.evdario.util;

import android.content.Context;

import com.evdario.bean.U5;
import com.evdario.bean.V1;
import com.evdario.io.FileOps;
import com.evdario.io.StorageInfo;
import com.evdario.courses.AppConfig;
import com.evdario.courses.BookApi;

import java.io.File;

import me.misavex.library.newconceptuu.Cover;

/**
 * Path resolution and writable storage directory selection.
 * Manages where app data is stored on external storage and the fallback
 * location that older files are moved from.
 */
public class StoragePaths {


    /**
     * Second candidate root that older files can be moved from; null means no move is attempted.
     * resolveStorageRoot and chooseRootDir write it, and chooseRootDir may swap it with the chosen
     * root. migrateLegacyFile and restoreLegacyFile read it.
     */
    private static String legacyRoot = null;

    /**
     * Stores chooseRootDir's result in AppConfig.rootPath. Any exception is swallowed, which
     * leaves rootPath as it was.
     */
    public static void initRootPath(){

        try {

            String path = chooseRootDir();
            AppConfig.rootPath = path;

        }catch(Exception ext){}

    }

    /**
     * Returns the external directory when StorageInfo reports one, otherwise the data directory.
     * The result is null if both are null or if getExternalDir throws before any assignment.
     */
    public static String resolveStorageRoot() {
        String root = null;
        try{

            root = StorageInfo.getExternalDir();

            // Only legacyRoot, not the returned root, records the fallback
            // root, and it is set only when an external directory exists.
            if(root == null){
                root = StorageInfo.getDataDir();
                StoragePaths.legacyRoot = null;
            }else {
                StoragePaths.legacyRoot = StorageInfo.getDataDir() + "/storage.example/";
            }

        }catch(Exception ext){}

        return root;

    }

    /**
     * Picks the root, stores it in AppConfig.rootPath and returns it. If an exception ends either
     * inner block, the path reached so far is returned without writing rootPath here; initRootPath
     * still stores it.
     */
    public static String chooseRootDir(){

        String path = "";

        try{

            path = resolveStorageRoot();

            if(path == null){
                // Cover's package name yields /data/data/<package>/databases/. getDatabaseDir and
                // getTypeDir use this same directory when rootPath lacks the "/storage.example/"
                // suffix.
                path = "/data/data/"+Cover.class.getPackage().getName()+"/databases/";
                StoragePaths.legacyRoot = null;
            }else{
                path = path + "/storage.example/";
                boolean storeCache = false;

                try{

                    File file = null;

                    // If ensureDir reports failure, file stays null and storeCache stays false, so
                    // the folder in the data directory is used and nothing is migrated.
                    if(StringUtils.ensureDir(path)) file = new File(path);
                    if(file != null && file.exists()) storeCache = true;

                    if(!storeCache){
                        StoragePaths.legacyRoot = null;
                        path =  StorageInfo.getDataDir()+"/storage.example/";
                    }

                }catch(Exception ext){
                    return path;
                }

                try{

                    // legacyRoot is non-null here only with a usable external folder, and it then
                    // names the matching folder in the data directory.
                    if(StoragePaths.legacyRoot != null){

                        long datePath = StorageInfo.getModifiedTime(StoragePaths.legacyRoot);
                        long dateData = StorageInfo.getModifiedTime(path);

                        // The gap must exceed 1000 in getModifiedTime's units. For example, legacy
                        // 5000 against external 3000 swaps the roots, while 3500 against 3000
                        // keeps the external folder.
                        if((datePath-dateData) > 1000){
                            // use the more recently modified location; the other one becomes the fallback
                            String dataPath = path;
                            path = StoragePaths.legacyRoot;
                            StoragePaths.legacyRoot = dataPath;
                        }

                    }

                }catch(Exception ext){
                    return path;
                }

            }

            // Written here as well as in initRootPath, so callers that use chooseRootDir directly
            // also set the shared root.
            AppConfig.rootPath = path;

        }catch(Exception ext){}

        return path;

    }

    /**
     * Moves the file for newPath over from the legacyRoot tree and returns true only when a copy
     * succeeded. It requires legacyRoot to be set and newPath to lie under AppConfig.rootPath. If
     * the legacy file is missing, it tries the hashed-name form in the same legacy folder. An
     * existing destination is kept unless the source is newer, in which case it is first renamed
     * to newPath plus ".old". Any exception gives false.
     */
    protected static boolean migrateLegacyFile(String newPath){

        boolean moveFile = false;

        if(StoragePaths.legacyRoot != null){

            if(newPath.startsWith(AppConfig.rootPath)){

                try{

                    // For example, with rootPath /ext/storage.example/ and legacyRoot
                    // /data/storage.example/, the path /ext/storage.example/data/u7.woo maps to
                    // /data/storage.example/data/u7.woo.
                    String fileName = StringUtils.replace(newPath,AppConfig.rootPath,StoragePaths.legacyRoot);

                    boolean copyFile = false;
                    File srcFile = null;
                    File dstFile = null;
                    String hashedPath = null;
                    String baseName = null;

                    dstFile = new File(newPath);
                    // copyFile starts true only when nothing exists at newPath yet; otherwise a
                    // copy happens only if the source is newer.
                    if( !dstFile.exists() ) copyFile = true;

                    srcFile = new File(fileName);
                    if( srcFile.exists() ){
                        // 发现新版本目录下有该文件
                        if( copyFile==false && srcFile.lastModified()>dstFile.lastModified() ){
                            // The older destination survives as a .old sibling instead of being
                            // overwritten by the copy.
                            dstFile.renameTo(new File(newPath+".old"));
                            copyFile=true;
                        }
                        if(copyFile==true){
                            moveFile = FileOps.copyFile(srcFile, new File(newPath) );
                            // The source is deleted only after a successful copy, which makes this
                            // a move. A failed copy leaves both files in place.
                            if(moveFile==true) srcFile.delete();
                        }
                    }
                    else { // 没有发现新版本目录下没有该文件
                        // The extension is taken from the last dot and lowercased, and only the
                        // base name is hashed. So .../U7.WOO is looked for as
                        // .../hashName(hashPrefix+"U7") followed by .woo. A name without a dot
                        // throws here, which ends the method with false.
                        hashedPath = fileName.substring(fileName.lastIndexOf(".")).toLowerCase();
                        baseName = fileName.substring(fileName.lastIndexOf("/")+1,fileName.lastIndexOf("."));
                        hashedPath = fileName.substring(0,fileName.lastIndexOf("/")+1) +
                                StringUtils.hashName(StringUtils.hashPrefix+baseName)+hashedPath;

                        srcFile = new File(hashedPath);
                        if( srcFile.exists() ){
                            // 发现旧版的文件名
                            dstFile = new File(newPath);
                            if( copyFile==false && srcFile.lastModified()>dstFile.lastModified() ){                             
                                dstFile.renameTo(new File(newPath+".old"));                                
                                copyFile=true;
                            }
                            if(copyFile==true){
                                moveFile = FileOps.copyFile( srcFile, new File(newPath) );
                                if(moveFile==true) srcFile.delete();
                            }
                        }


                    }

                }catch(Exception ext){};
            }

        }

        return moveFile;

    }

    /**
     * Moves a file the same way as migrateLegacyFile but without the hashed-name fallback. It
     * returns false as soon as the legacy file is missing. Otherwise it copies the file when
     * newPath is absent or older, first renaming an older newPath to .old, and deletes the source
     * after a successful copy.
     */
    protected static boolean restoreLegacyFile(String newPath){

        boolean moveFile = false;

        if( StoragePaths.legacyRoot!= null){

            if(newPath.startsWith(AppConfig.rootPath)){

                try{

                    String fileName = StringUtils.replace(newPath,AppConfig.rootPath,StoragePaths.legacyRoot);

                    boolean copyFile = false;
                    File srcFile = null;
                    File dstFile = null;

                    dstFile = new File(newPath);
                    if( !dstFile.exists() ) copyFile = true;

                    srcFile = new File(fileName);
                    if(srcFile.exists() == false) return false;

                    if( copyFile==false && srcFile.lastModified()>dstFile.lastModified()){
                        dstFile.renameTo(new File(newPath+".old"));
                        copyFile= true;
                    }

                    if(copyFile){
                        moveFile = FileOps.copyFile(srcFile, new File(newPath));
                        if(moveFile)srcFile.delete();
                    }

                }catch(Exception ext){};

            }

        }

        return moveFile;

    }

    /**
     * Looks for the hashed-name form of targetPath in the same folder and renames it to
     * targetPath, returning renameTo's result. It returns false when the hashed file is missing or
     * the name has no dot. Unlike the legacy helpers, it stays inside the current root and copies
     * nothing.
     */
    private static boolean renameHashedFile(String targetPath) {

        try {

            String hashedPath = null;
            String baseName = null;
            hashedPath = targetPath.substring(targetPath.lastIndexOf(".")).toLowerCase();
            baseName = targetPath.substring(targetPath.lastIndexOf("/") + 1, targetPath.lastIndexOf("."));
            hashedPath = targetPath.substring(0, targetPath.lastIndexOf("/") + 1) +
                    StringUtils.hashName(StringUtils.hashPrefix + baseName) + hashedPath;
            File oldFile = new File(hashedPath);

            if(oldFile.exists()){
                if(oldFile.renameTo(new File(targetPath)))return true;
                return false;
            }else return false;

        }catch(Exception ext){};

        return false;

    }

    public static String getDatabaseDir(){

        String type = "";

        // A rootPath ending in "/storage.example/" marks the external layout. Any other root uses
        // the package's databases directory. rootPath must be set, through chooseRootDir or
        // initRootPath, before any of the directory getters run.
        if(AppConfig.rootPath.endsWith("/storage.example/")){
            // For example, rootPath /ext/storage.example/ gives /ext/storage.example/data/.
            type = AppConfig.rootPath + "data/";
        }else{
            type = "/data/data/"
                    + Cover.class.getPackage().getName()
                    + "/databases/";
        }

        // The directory is created on every call, and the path is returned whatever ensureDir
        // reports.
        StringUtils.ensureDir(type);

        return type;

    }
    /**
     * Maps a file type to its directory. Types 0, 1, 2, 4 and 5 share the database directory.
     * Every other type goes to a folder named by bookId, under rootPath in the external layout or
     * under the package directory otherwise. For example, bookId 12 with type 3 gives
     * <rootPath>12/, and with type 1 gives <rootPath>data/.
     */
    public static String getTypeDir(long bookId, int typeId) {

        String newDir = "";

        if(AppConfig.rootPath.endsWith("/storage.example/")){
            if(typeId == 0 || typeId == 1 || typeId == 2 || typeId == 4 || typeId == 5 ) newDir = AppConfig.rootPath + "data/";
            else if(typeId == 3) newDir = AppConfig.rootPath + bookId + "/";
            else newDir = AppConfig.rootPath + bookId + "/";
        }else{
            if(typeId == 0 || typeId == 1 || typeId == 2 || typeId == 4 || typeId == 5 ){
                newDir = "/data/data/"+Cover.class.getPackage().getName()+"/databases/" ;
            }else if(typeId == 3){
                newDir = "/data/data/"+Cover.class.getPackage().getName()+"/"+bookId+"/" ;
            }else{
                newDir = "/data/data/"+Cover.class.getPackage().getName()+"/"+bookId+"/" ;
            }
        }

        StringUtils.ensureDir(newDir);

        return newDir;

    }
    /**
     * Appends subDir and a slash to rootPath and creates the folder. String concatenation turns a
     * null subDir into a folder named "null".
     */
    public static String getSubDir(String subDir){

        String newDir = AppConfig.rootPath + subDir + "/";

        StringUtils.ensureDir(newDir);

        return newDir;

    }

    /**
     * A book id counts as available when findCachedFile finds or recovers its type-1 file for unit
     * 0, which is the name getBookFileName builds. Ids below 1 are never available. The lookup can
     * rename or migrate files as a side effect.
     */
    public static boolean isBookAvailable(long bookId){

        boolean fileExists = false;

        try{
            if(bookId<1)return false;

            String fileName = findCachedFile(bookId,0,1);
            if(fileName == null)return false;

            return true;
		}
		catch(Exception ext){}

        // Reached only after a caught exception, so the result is false.
        return fileExists;

    }
    /**
     * Built from the id alone, so 42 gives u42.jet. getBookJetName, by contrast, may use a stored
     * file name.
     */
    public static String getJetFileName(long  bookId){

        if(bookId<1)return null;

        return getUnitName(bookId)+ ".jet";

    }
    /**
     * Joins the database directory with getBookFileName. Returns null for ids below 1 or on an
     * exception. Calling it creates the database directory through getDatabaseDir.
     */
    public static String getBookDbPath(long bookId){

        String dbPath = null;

        try{

            if (bookId < 1) return null;

            dbPath = getDatabaseDir()
                    + getBookFileName(bookId);

        }catch(Exception ext){}

        return dbPath;

    }

    /**
     * Finds bookId through WordRepository and adds the result to BookDataStore when the store
     * lacks it. It then makes sure the database file exists, downloading it from the .jet name
     * when absent. Returns true once prepareDbFile yields a path.
     */
    public static boolean ensureBookSaved(long bookId) {

		try
		{
            if (bookId < 1) return false;

            U5 book = WordRepository.findById(bookId);

            if(book == null ) return false;

            // Saving comes first because getBookFileName goes through getBookNameOrDefault, which
            // reads this stored record to choose the file's base name.
            if(com.evdario.util.BookDataStore.getBookById(com.evdario.util.StringUtils.appContext,bookId) == null){
                com.evdario.util.BookDataStore.saveBook(com.evdario.util.StringUtils.appContext, book);
            }

            String jetFile = getJetFileName(bookId);
            String filePath = prepareDbFile(com.evdario.util.StringUtils.appContext,bookId,jetFile);

            if(filePath == null) return false;


			return true;
		}catch(Exception ext){}

        return false;

	}
    /**
     * Downloads the file named by getBookFileName into the database directory only when it is
     * missing, passing jetFile in the position where findOrFetchFile passes fileLocation. Returns
     * dbDir plus fileName, or null if an exception occurs before that assignment.
     */
    private static String prepareDbFile(Context context, long bookId, String jetFile) {

        String dbDir = getDatabaseDir();
        String targetPath = null;

		try{

            StringUtils.ensureDir(dbDir);
            String fileName = getBookFileName(bookId);

            File downloadFile = new File(dbDir+fileName);
            if(downloadFile.exists() == false){
                FileOps.downloadFile(context,dbDir,fileName,jetFile);
            }
            targetPath = dbDir + fileName;

		}catch(Exception ext){}

        return targetPath;

	}
    /**
     * Returns a local path for fileName in the database directory. It tries, in order, the plain
     * file, the hashed-name file (renamed to the plain name when possible), a move from the legacy
     * root, and finally a download from fileLocation if FileOps.hasStoragePermission allows. It
     * returns null when permission is refused or the download throws. The first three steps never
     * download anything.
     */
    public static String findOrFetchFile(final Context context, final String fileLocation, final String fileName, final boolean autoRemove) {

        String targetPath = null;

        String dbDir = getDatabaseDir();
        String hashedName = null;
        int dotIndex = -1;
        File downloadFile;

        try {

            StringUtils.ensureDir(dbDir);

            downloadFile = new File(dbDir+fileName);

            if(downloadFile.exists()){
                targetPath = dbDir + fileName;
                // Files found or fetched here are marked for deletion when the VM exits, when
                // autoRemove or deleteFilesOnExit is set.
                if (autoRemove || com.evdario.util.StringUtils.deleteFilesOnExit){
                    downloadFile.deleteOnExit();
                }
                return targetPath;
            }

            // The hash covers the name without its extension, and the lowercased extension is
            // appended. For example, Lesson.DB becomes hashName(hashPrefix+"Lesson") followed by
            // .db, while a name without a dot is hashed whole.
            dotIndex = fileName.toLowerCase().lastIndexOf(".");
            if(dotIndex > -1){
                hashedName = StringUtils.hashName(StringUtils.hashPrefix+fileName.substring(0,dotIndex))+fileName.substring(dotIndex).toLowerCase();
            }else{
                hashedName = StringUtils.hashName(StringUtils.hashPrefix+fileName);
            }

            File hashedFile = new File(dbDir+hashedName);
            if(hashedFile.exists()){
                // When the rename fails, the hashed file is used where it is, so the returned name
                // can differ from fileName.
                if(hashedFile.renameTo(downloadFile) == false){
                    targetPath = dbDir + hashedName;
                    if(autoRemove || com.evdario.util.StringUtils.deleteFilesOnExit){
                        hashedFile.deleteOnExit();
                    }
                }else{
                    targetPath = dbDir + fileName;
                    if(autoRemove || com.evdario.util.StringUtils.deleteFilesOnExit){
                        downloadFile.deleteOnExit();
                    }
                }
            }else{
                targetPath = null;
            }

            // Legacy migration is tried only when neither local form was found.
            if(targetPath == null && migrateLegacyFile(dbDir+fileName)){
                targetPath = dbDir + fileName;
                if(autoRemove || com.evdario.util.StringUtils.deleteFilesOnExit){
                    downloadFile.deleteOnExit();
                }
            }

            if(targetPath != null) return targetPath;

            boolean permit = FileOps.hasStoragePermission(context,fileLocation);
            if(permit == false) return null;

        }catch(Exception ext){
            // An exception during lookup returns whatever was found so far, possibly null, and
            // skips the download.
            return targetPath;
        }

        try {

            // When downloadFile returns normally, the plain path is returned.
            FileOps.downloadFile(context,dbDir,fileName, fileLocation);

            if(autoRemove || com.evdario.util.StringUtils.deleteFilesOnExit){
                downloadFile.deleteOnExit();
            }

            return dbDir + fileName;

        }catch(Exception ext){}

        return null;

    }
    /**
     * Names a cache file by hashing the whole fileLocation, not just its last segment, and keeping
     * its lowercased extension, inside getSubDir(subDir). Returns null for a null location, for a
     * location without a dot, or on any exception.
     */
    public static String  buildCachePath(String fileLocation, String subDir)
    {
        if (fileLocation == null) return null;

        try{

            String extName = fileLocation.trim().substring(fileLocation.lastIndexOf(".")).toLowerCase();
            String hashedName = StringUtils.hashName(fileLocation );

            String storePath = StoragePaths.getSubDir(subDir) + hashedName + extName;

            return storePath;

        }catch(Exception ext){}

        return null;

    }

    /**
     * Builds a spec for file type 1, unit 0, so buildFileName returns the stored or default base
     * name plus .woo. The id is narrowed to int for the spec.
     */
    public static String getBookFileName(long bookId)
    {
        V1 fs = new V1();
        fs.setBookId((int)bookId);
        fs.setUnitId(0);
        fs.setFileType(1);
        fs.setName("");
        return StoragePaths.buildFileName(fs);
    }
    /**
     * Same as getBookFileName, but with the unit and type chosen by the caller; the name stays
     * empty.
     */
    public static String getUnitFileName(long bookId, long unitId, int fileType)
    {
        V1 fs = new V1();
        fs.setBookId((int)bookId);
        fs.setUnitId((int)unitId);
        fs.setFileType(fileType);
        fs.setName("");
        return StoragePaths.buildFileName(fs);
    }
    /**
     * Builds a file name from the spec's type. Types 0, 1 and 2 append .woo to
     * getBookNameOrDefault's name. Types 3, 4 and 5 use fixed patterns: book 7, unit 2, type 3
     * gives u7.2.3.mp3, and book 7, type 4 gives t7.4.zip. Type 6 takes the last segment of the
     * name. Any exception returns the name built so far, which starts as the base name.
     */
    public static String buildFileName(V1 fs){

        String downloadPath = StoragePaths.getBookNameOrDefault(fs.getBookId());

        try{

            if(fs.getFileType() == 0 || fs.getFileType() == 2){
                downloadPath += ".woo";
            }else if(fs.getFileType() == 3){
                downloadPath = "u" + fs.getBookId() + "."+fs.getUnitId()+"."+fs.getFileType()+".mp3";
            }else if(fs.getFileType() == 4){
                downloadPath = "t" + fs.getBookId() + "."+fs.getFileType()+".zip";
            }else if(fs.getFileType() == 5){
                downloadPath = "w" + fs.getBookId() + "."+fs.getFileType()+".woo";
            }else if(fs.getFileType() == 1){
                downloadPath += ".woo";
            }else if(fs.getFileType() == 6){

                String extName = "";

                int dotIndex = fs.getName().lastIndexOf(".");
                if(dotIndex > -1)
                    extName = fs.getName().substring(dotIndex).toLowerCase();

                int queryIdx = extName.indexOf("?");
                if(queryIdx > -1){
                    extName =  extName.substring(0,queryIdx);
                }

                // For example, dir/Clip.MP3?v=2 gives Clip.mp3. Without a slash, the raw name is
                // used as it stands, with its case and any query string.
                int slashIdx = fs.getName().lastIndexOf("/");
                if(slashIdx > -1){
                    extName = fs.getName().substring(slashIdx+1,dotIndex)+extName;
                }else{
                    extName = fs.getName();
                }

                downloadPath = extName;

            }else{
                String extName = null;
                // Types 7 and above keep the base name and append the name's extension. For
                // example, song.OGG?id=3 appends .ogg. A name without a dot throws, leaving just
                // the base name.
                extName = fs.getName().substring(fs.getName().lastIndexOf(".")).toLowerCase();
                int queryIdx = extName.indexOf("?");
                if(queryIdx > -1)
                    extName =  extName.substring(0,queryIdx);
                downloadPath += extName;
            }

        }catch(Exception ext){}

        return downloadPath;

    }
    /**
     * False for a null or empty path, for a missing file, or when the check throws.
     */
    public static boolean fileExists(String cachePath) {

        boolean fileExists = true;

        try{
            if(cachePath == null) return false;
            if(cachePath.length() <1)return false;
            File attachFile = new File(cachePath);
            if(attachFile.exists()==false) return false;
		}
		catch(Exception ext){
			return false;
		}

        return fileExists;

    }
    /**
     * Resolves the file for a book, unit and type inside getTypeDir's directory. If the file is
     * missing, it first renames the hashed-name copy in the same folder, then tries a move from
     * the legacy root. Returns null when all of these fail or anything throws. getTypeDir runs
     * outside the try, so this call also creates the directory.
     */
    public static String findCachedFile(long bookId, long unitId, int fileType) {

        String unitFileName = null;
        String targetPath = null;

        String dbDir = StoragePaths.getTypeDir(bookId, fileType);

		try{

            unitFileName = StoragePaths.getUnitFileName(bookId, unitId, fileType);
            targetPath = dbDir + unitFileName;

            File targetFile = new File(targetPath);

            if(!targetFile.exists() ){
                if(!StoragePaths.renameHashedFile(targetPath)){
                    if(!StoragePaths.migrateLegacyFile(targetPath))
                        targetPath = null;
                }
            }

		}catch(Exception ext){
            targetPath = null;
        }

        return targetPath;

	}
    /**
     * For example, 42 gives u42. This is the default base name wherever no stored record supplies
     * one.
     */
    public static String getUnitName(long bookId)
    {
        return  "u" + bookId;
    }
    /**
     * Returns "" for null input. When getBookType is exactly 100 it returns getFileName; for every
     * other value it returns "u" plus getId.
     */
    public static String getBookName(U5 book) {

        String bookName = "";

        if(book == null) return bookName;
        if(book.getBookType() == 0) bookName = getUnitName(book.getId());
        else if(book.getBookType() < 100) bookName = getUnitName(book.getId());
        else if(book.getBookType() == 100) bookName = book.getFileName();
        else bookName = getUnitName(book.getId());

        return bookName;

    }
    /**
     * Looks the id up in BookDataStore, using getBookName on a hit and the u-prefixed id
     * otherwise. If the lookup throws, the result is null, and buildFileName then yields names
     * such as null.woo.
     */
    public static String getBookNameOrDefault(long bookId) {

        String bookName = null;

        try{

            U5 storedBook = com.evdario.util.BookDataStore.getBookById(com.evdario.util.StringUtils.appContext,bookId);
            if(storedBook == null)
                bookName = getUnitName(bookId);
            else
                bookName = getBookName(storedBook);

		}catch(Exception ext){}

		return bookName;

	}
    /**
     * Base name from getBookName plus .jet; null input gives just ".jet".
     */
    public static String getBookJetName(U5 book) {

        String name = StoragePaths.getBookName(book);

        return name + ".jet";

    }
    /**
     * Base name from getBookName plus .woo; null input gives just ".woo".
     */
    public static String getBookWooName(U5 book) {

        String name = StoragePaths.getBookName(book);

        return name + ".woo";

    }
    /**
     * Maps the TYPE_BOOK value that BookApi extracts from id. Values 1 and 2, and any unlisted
     * value, give 0. Values 3 to 6 give 1, and 7 and 8 give 4.
     */
    public static int getBookTypeCode(int id)
    {
        int type = com.evdario.courses.BookApi.extractTypeValue(id, "TYPE_BOOK");
        if(type == 1 || type == 2)
            return 0;
        if(type == 3)
            return 1;
        if(type == 4 || type == 5 || type == 6)
            return 1;
        if(type == 7 || type == 8)
            return 4;
        else
            return 0;
    }

    //update下载文件
    public static String getUpdateDir(){

        // Like the other fixed subfolders, this path is rebuilt from rootPath and created on every
        // call, so it follows any change to the root.
        String newDir = AppConfig.rootPath + "update/";

        StringUtils.ensureDir(newDir);

        return newDir;

    }

    //cache下载的任意内容
    public static String getCacheDir(){

        String newDir = AppConfig.rootPath + "cache/";

        StringUtils.ensureDir(newDir);

        return newDir;

    }
    /**
     * Passes the cache folder itself to FileOps.deleteRecursively, whereas clearTempDir uses
     * clearDirectory. getCacheDir recreates the folder the next time it is called.
     */
    public static boolean clearCacheDir(){

        boolean cleared = false;

        String cache = StoragePaths.getCacheDir();

        try{
            File cacheDir = new File(cache);
            cleared = FileOps.deleteRecursively(cacheDir);
        }catch(Exception ex){};

        return cleared;

    }
    /**
     * fileName is relative to the cache folder. A missing file is left alone, and errors are
     * ignored.
     */
    public static void deleteCacheFile(String fileName) {

        try{

            String cache = StoragePaths.getCacheDir();
            File newFile = new File(cache +fileName);
            if(newFile.exists()){
                newFile.delete();
            }

        }catch(Exception ex){};

    }

    //temp下载的模块，解压缩的临时文件
    public static String getTempDir(){

        String newDir = AppConfig.rootPath + "temp/";

        StringUtils.ensureDir(newDir);

        return newDir;

    }
    /**
     * Returns FileOps.clearDirectory's result, or false if it throws.
     */
    public static boolean clearTempDir(){

        boolean cleared = false;

        String temp = StoragePaths.getTempDir();

        try{
            File cacheDir = new File(temp);
            cleared = FileOps.clearDirectory(cacheDir);
        }catch(Exception ex){};

        return cleared;

    }

    /*
     * Words
     */
    /**
     * 取得发音文件夹路径
     */
    public static String getWordsDir(){

        String newDir = AppConfig.rootPath + "words/";

        StringUtils.ensureDir(newDir);

        return newDir;

    }

    /**
     * 获取单词
     *
     * @param word 单词
     *
     * @return 过滤之后的单词，成功；否则为NULL
     */
    public static String toWordKey(String word){

        // For example, "Don't Stop" becomes don_t_stop, and "wait..." becomes wait_. A null word
        // makes trim throw, so the result is null.
        String wordKey = null;

        try{

            wordKey = word.trim().toLowerCase();
            wordKey = com.evdario.util.StringUtils.replace(wordKey," ","_");
            wordKey = com.evdario.util.StringUtils.replace(wordKey,"...","_");
            wordKey = com.evdario.util.StringUtils.replace(wordKey,"'","_");

        }catch(Exception ext){
            return null;
        }

        return wordKey;

    }

    /**
     * Same normalization as toWordKey with _index appended, so "Hello" with index 2 gives hello_2.
     */
    public static String buildWordKey(String word,int index){

        String wordKey = null;

        try{

            wordKey = word.trim().toLowerCase();
            wordKey = com.evdario.util.StringUtils.replace(wordKey," ","_");
            wordKey = com.evdario.util.StringUtils.replace(wordKey,"...","_");
            wordKey = com.evdario.util.StringUtils.replace(wordKey,"'","_");
            wordKey = wordKey +"_"+index;

        }catch(Exception ext){
            return null;
        }

        return wordKey;

    }

    /**
     * Returns a path relative to the words folder, with the key's first two characters as the
     * subfolder. For example, "apple" with index 1 gives ap/apple_1.mp3, and "a" gives a/a_1.mp3.
     * A null word ends in null because toWordKey returns null and length() then throws.
     */
    public static String getWordMp3Path(String word, int index){

        String path = null;
        String key = "";
        String t = "";

		try{

            key = toWordKey(word);

            if(key.length() > 2)
                t = key.substring(0, 2);
            else
                t = key;

            path = t  + "/" + key + "_" + index + ".mp3";

        }catch(Exception ext){}

        return path;

    }

    /**
     * 获取单词发音MP3的文件路径
     *
     * @param word 单词
     *
     * @return MP3文件路径，并确保其所在目录存在
     */
    public static String ensureWordMp3Path(String word){

        // Unlike getWordAudioPath, this name has no index: "apple" gives <words>/ap/apple.mp3, and
        // the subfolder is created first.
        String mp3Path = null;
        String key = null, t = null, dir = null;

        try{

            key = toWordKey(word);

            if(key.length() > 2)
                t = key.substring(0, 2);
            else
                t = key;

            dir = StoragePaths.getWordsDir() + t;
            StringUtils.ensureDir(dir);

            mp3Path = dir + "/" + key + ".mp3";

		}catch(Exception ext){}

        return mp3Path;

    }

    /**
     * 获取单词内容文件的相对路径
     *
     * @param word 单词
     */
    public static String getWordFilePath(String word){

        // For example, "Hello" gives he/hello.word, relative to the words folder in the same way
        // as getWordMp3Path.
        String wordPath = null;
        String key = "";
        String t = "";

		try{

            key = toWordKey(word);

            if(key.length() > 2)
                t = key.substring(0, 2);
            else
                t = key;

            wordPath = t + "/" + key + ".word";

		}catch(Exception ext){}

        return wordPath;

    }


    //===========================================================================

    /**
     * Audio file path for the given pronunciation index of a word; creates its directory.
     */
    public static String getWordAudioPath(String word,int index){

        // Same layout as getWordMp3Path but absolute: "apple" with index 1 gives
        // <words>/ap/apple_1.mp3.
        String audioPath = null;

		try{

            String wordKey = toWordKey(word);
            String t = "", dir = "";

            if(wordKey.length() > 2)
                t = wordKey.substring(0, 2);
            else
                t = wordKey;

            dir = StoragePaths.getWordsDir() + t;
            StringUtils.ensureDir(dir);

            audioPath = dir + "/" + buildWordKey(word,index) + ".mp3";

		}catch(Exception ext){}

        return audioPath;

    }

    /**
     * Checks the unindexed mp3 path and, if it is missing, tries restoreLegacyFile, which can move
     * the file over from legacyRoot. Either way, the call creates the word's subfolder through
     * ensureWordMp3Path.
     */
    public static boolean hasWordAudio(String word){

        try{

            String audioPath = StoragePaths.ensureWordMp3Path(word);

            if(fileExists(audioPath) == true)
                return true;
            else if(restoreLegacyFile(audioPath))
                return true;
            else
                return false;

        }catch(Exception ext){}

        return false;

    }

    /**
     * Same present-or-restore check for the indexed path; the call also creates the subfolder.
     */
    public static boolean hasWordAudioByIndex(String word,int index){

        try{

            String audioPath = StoragePaths.getWordAudioPath(word,index);

            if(fileExists(audioPath) == true)
                return true;
            else if(restoreLegacyFile(audioPath))
                return true;
            else
                return false;

        }catch(Exception ext){}

        return false;

    }


//======================下载的口语对话音频文件===================================
    /*
	 * oral
	 */

    public static String getOralDir(){

        String newDir = AppConfig.rootPath + "oral/";

        StringUtils.ensureDir(newDir);

        return newDir;

    }

    /**
     * Hashes the name, appending zipId first when the name starts with zip= in any letter case, so
     * one such name gets a separate file for each zipId. The lowercased extension is kept. For
     * example, zip=talk.mp3 with zipId 5 hashes "zip=talk.mp35" and adds .mp3. A name without a
     * dot gives null.
     */
    public static String getOralFilePath(String fileName, long zipId) {

        String newName = null;

		try{

			if(fileName == null) return newName;

            String lowerName = fileName.toLowerCase();
            String extName = fileName.trim().substring(fileName.lastIndexOf(".")).toLowerCase();
            String hashedName = StringUtils.hashName(lowerName.startsWith("zip=")?fileName+zipId:fileName);

            newName = StoragePaths.getOralDir() + hashedName + extName;

		}
		catch(Exception ext){}

        return newName;

    }

    /**
     * Same present-or-restore check as hasWordAudio, applied to getOralFilePath's result.
     */
    public static boolean hasOralFile(String fileName, long zipId) {

        String oralPath = null;

		try{

			if(fileName == null) return false;

            oralPath = StoragePaths.getOralFilePath(fileName,zipId);
            if(oralPath == null) return false;

            if(fileExists(oralPath) == true)
                return true;
            else if(restoreLegacyFile(oralPath))
                return true;
            else
                return false;

		}catch(Exception ext){}

        return false;

    }

	/*
	 * record
	 */

    public static String getRecordDir(){

        String newDir = AppConfig.rootPath + "record/";

        StringUtils.ensureDir(newDir);

        return newDir;

    }
    /**
     * One fixed file name, so each temporary recording reuses and overwrites the same path.
     */
    public static String getRecordTempPath()
    {
        return getRecordDir() + "record_tmp.3gp";
    }
    public static void deleteRecordTemp()
    {
        try{
            File file = new File(getRecordTempPath());
            if( file.exists()==true )
                file.delete();
        }catch(Exception ex){}
    }

    /**
     * Appends .jet to getBookNameOrDefault's name for every bookTypeCode value.
     */
    public static String getJetPath(long bookId, int bookTypeCode)
    {
        String path = StoragePaths.getBookNameOrDefault(bookId);
        try{
            if(bookTypeCode == 0 || bookTypeCode == 2){
                path += ".jet";
            }else if(bookTypeCode == 1){
                path += ".jet";
            }else{
                path += ".jet";
            }
        }catch(Exception ext){};
        return path;
    }

    /**
     * Joins getTypeDir and buildFileName for the spec and deletes any file already at that path,
     * so callers start with no file there. Returns null only for a null spec.
     */
    public static String prepareFilePath(V1 filespec){
        String filePath;

        if(filespec == null) return null;

        String fileName = buildFileName(filespec);
        String typeDir = getTypeDir(filespec.getBookId(),filespec.getFileType());

        try {
            StringUtils.ensureDir(typeDir);
            File downloadFile = new File(typeDir+fileName);
            if(downloadFile.exists()){
                downloadFile.delete();
            }
        }catch(Exception ext){}

        filePath = typeDir+fileName;
        return filePath;

    }
    /**
     * Strips the last ".tmp" and everything after it, so x.mp3.tmp is renamed to x.mp3. A path
     * without .tmp makes substring throw, and nothing is renamed.
     */
    public static void restoreTmpFileOrFail(String tmpPath) {

        try{

            File tmpFile = new File(tmpPath);

            String downloadPath = tmpPath.substring(0,tmpPath.lastIndexOf(".tmp"));

            if(tmpFile.exists()){
                tmpFile.renameTo(new File(downloadPath));
            }

		}catch(Exception ext){}

	}


    // ======================课程数据目录==============================

    public static String getBookDirById(long bookId) {

        // Folder under rootPath named by the stored getDirName when that is non-empty, and by the
        // id otherwise, for example <rootPath>12/. It is created on every call. Negative ids
        // return null, while 0 is accepted.
        String bookPath = null;

		try{

            if(bookId < 0) return bookPath;

            U5 book = com.evdario.util.BookDataStore.getBookById(com.evdario.util.StringUtils.appContext,bookId);
            if(book != null){

                bookPath = AppConfig.rootPath + (book.getDirName().length()>0?book.getDirName():"" + bookId) + "/" ;

             }else{
                bookPath = AppConfig.rootPath + bookId + "/";
            }

            StringUtils.ensureDir(bookPath);

		}catch(Exception ext){}

        return bookPath ;

	}

    /**
     * Voice file path of a unit inside the book's directory.
     *
     * @param bookId
     * @param unitId
     *
     * @return file path, or null
     */
    public static String getBookFilePath(long bookId,long unitId) {

        // Joins getBookDirById with the type-3 unit name, so book 12, unit 4 gives <book
        // folder>u12.4.3.mp3.
        String bookPath = null;

		try{

            if(bookId < 0) return null;

            if(unitId < 0) return null;

            bookPath = StoragePaths.getBookDirById(bookId) + StoragePaths.getUnitFileName(bookId, unitId, 3);

            return bookPath;

		}catch(Exception ext){}

        return null;

	}



    /**
     * Finds the audio file of a unit, looking in the old directory layout,
     * the book's directory and finally the typed download directory.
     *
     * @param bookId
     * @param unitId
     * @param fileType
     * @param unitIndex
     *
     * @return file path
     */
    public static String getUnitAudioPath(long bookId,long unitId,int fileType, int unitIndex){

        // A negative unitIndex skips the per-index names and goes straight to findCachedFile. For
        // a stored record, the order is: u<index>.mp3 in the /library.example directory, then
        // u<index>.mp3 in the book folder, then the u<book>.<unit>.<type>.mp3 name there, each
        // also tried through migrateLegacyFile. A miss falls through to findCachedFile.
        String filePathName = null;
		File oldFile = null;

        if( unitIndex < 0 )
            return StoragePaths.findCachedFile(bookId, unitId, fileType);

        U5 book = com.evdario.util.BookDataStore.getBookById(com.evdario.util.StringUtils.appContext,bookId);
        if(book != null){

            if(book.getDirName().length() > 0){

                // For example, rootPath /ext/storage.example/ with getDirName lesson gives
                // /ext/library.example/lesson; that directory is searched only if it already
                // exists.
                String newName = StringUtils.replace(AppConfig.rootPath,"/storage.example","/library.example")+book.getDirName();
                oldFile = new File(newName);
                if(oldFile.exists()){
                    newName = newName + "/"+ "u" + unitIndex + ".mp3";
                    if((new File(newName)).exists()){
                        filePathName = newName;
                        return filePathName;
                    }
                }
            }

            filePathName = AppConfig.rootPath + (book.getDirName().length()>0?book.getDirName():"" + bookId)  ;
            oldFile = new File(filePathName);
            // A newly created folder gets only the u<index>.mp3 migration attempt. The longer file
            // name is tried only when the folder already existed.
            if(oldFile.exists()==false) {

                oldFile.mkdirs();

                filePathName = filePathName + "/"+ "u" + unitIndex + ".mp3";

                if(migrateLegacyFile(filePathName)){
                    oldFile = new File(filePathName);
                    if(oldFile.exists()){
                        return filePathName;
                    }
                }

            }else{
                filePathName = filePathName + "/"+ "u" + unitIndex + ".mp3";
                oldFile = new File(filePathName);
                if(oldFile.exists()==true || migrateLegacyFile(filePathName)){
                    oldFile = new File(filePathName);
                    if(oldFile.exists()){
                        return filePathName;
                    }
                }

                // Replaces the file part with the type-3 style pattern using fileType as passed,
                // so book 12, unit 4, type 3 gives u12.4.3.mp3 in the same folder.
                filePathName = filePathName.substring(0,filePathName.lastIndexOf("/")+1) + "u" + bookId + "." + unitId + "." + fileType + ".mp3";
                oldFile = new File(filePathName);
                if(oldFile.exists()==true || migrateLegacyFile(filePathName)){
                    oldFile = new File(filePathName);
                    if(oldFile.exists()){
                        return filePathName;
                    }
                }

            }

        }

        filePathName = StoragePaths.findCachedFile(bookId, unitId, fileType);
        return filePathName;

    }


    /**
     * Temporary audio file path for a part of a unit.
     *
     * @param bookId
     * @param unitId
     * @param partId
     *
     * @return file path
     */
    public static String getTempAudioPath(long bookId,long unitId,long partId) {

        // For example, book 12, unit 4, part 1 gives <book folder>t12_4_1.mp3. A negative book or
        // part id gives null, while unitId is used as given.
        String tempPath = null;

		try{

            if(bookId < 0) return null;

            if(partId < 0) return null;

            tempPath = StoragePaths.getBookDirById(bookId) + "t" + bookId + "_" + unitId + "_" + partId + ".mp3";

		}catch(Exception ext){}

        return tempPath;

	}


}
