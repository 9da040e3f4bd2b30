/*
 * Static helpers that open compressed on-device databases and read or write records: book
 * catalogs, cards, sections, exercises, test papers, questions, dictionary words and saved word
 * cards. Book queries find the file path through BookDataStore.getPreference, using the names
 * StoragePaths derives from a book. Word lookups use the path stored under AppConfig.wordDbKey,
 * and card records use getDbPath. Each access runs the same sequence: create a Storage, open it
 * with a 524288 argument, wrap it in a Database, begin a transaction, select, commit or roll back,
 * then commit and close the storage. Results pass between calls through static state:
 * loadListItems fills AppState.chapters, which loadCardFields reads at AppState.pageIndex, and two
 * methods replace StringUtils.sectionStartTimes.
 */
package com.evdario.util;

import android.content.Context;

import com.evdario.codec.TextDecoder;
import com.evdario.courses.AppConfig;
import com.evdario.courses.BookApi;
import com.evdario.bean.Bookmark;
import com.evdario.bean.ExamQuestion;
import com.evdario.bean.CatalogItem;
import com.evdario.bean.Question;
import com.evdario.bean.Section;
import com.evdario.bean.Exercise;
import com.evdario.bean.U5;
import com.evdario.bean.U7;
import com.evdario.bean.Word;
import com.evdario.bean.WordCard;
import com.evdario.woo.CompressedFile;
import com.evdario.woo.Database;
import com.evdario.woo.KeyValue;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordRepository {
	
    /**
     * Builds one U5 per string in the fixed array, in array order, by passing each string to
     * BookApi.parseBookInfo. The returned array always has the array's length, and each slot holds
     * whatever parseBookInfo returned. The list is rebuilt on every call, so findById and joinIds
     * each parse it again.
     */
    protected static U5[] getAll(){
	    String[] wooUrls = new String[] { "", "",
    			"", "",
    			"", "",
    			"", "",
    			""
	    };
	    U5[] wooList = new U5[wooUrls.length];
	    for(int i= 0 ; i<wooList.length ; i++){
    		wooList[i] = BookApi.parseBookInfo(wooUrls[i]);
    	}
        return wooList;
    }
    
	/**
	 * Scans a freshly built getAll array and returns a clone of the first entry whose getId equals
	 * id. Null means no match. Any exception during the scan, such as a null entry or a failing
	 * clone, is caught and also yields null, so callers cannot tell a failure from a missing id.
	 */
	public static U5 findById(long id) {
		try {
			U5 wooList[] = getAll();
			if (wooList != null) {
				for (int i = 0; i < wooList.length; i++) {
					if (id == wooList[i].getId()) return (U5) wooList[i]
							.clone();
				}
			}
		} catch (Exception e) {
		}
		return null;
		
	}
    
	/**
	 * Folds each entry's id, turned into a string, into one value through AppState.appendToList,
	 * in getAll order, starting from an empty result. The separator and format are whatever
	 * appendToList produces. An exception partway through returns the ids collected up to that
	 * point.
	 */
	public static String joinIds(){
		String result = "";
		try {
			U5 wooList[] = getAll();
			if (wooList != null) {
				for (int i = 0; i < wooList.length; i++) {
					result = AppState.appendToList("" + wooList[i].getId(), result);
				}
			}
		} catch (Exception e) {
		}
		return result;
	}
	
    /**
     * Calls StringUtils.ensureDir before building the path, so the words directory exists when
     * resetDatabase, getIdByKey, addRecord or loadRecords open the returned file. The file name is
     * appended to the directory string directly, with nothing inserted between them.
     */
    public static String getDbPath() {
		String root = StoragePaths.getWordsDir();
		StringUtils.ensureDir(root);
		String result = root + AppConfig.wordDbFileName;
    	
		return result;
	}
	
    //获取词库中的条目
	public static ArrayList<CatalogItem> loadEntries(Context context, U5 woo) {
		// Returns null when no path resolves or opening fails, and an empty list when no row has
		// an id above zero. If the query loop fails, the transaction is rolled back, but the list
		// built so far is still returned because it was assigned before the loop.
		ArrayList<CatalogItem> result = null;
        try {
            Storage storage = null;
            // The path is looked up under the jet and woo names that StoragePaths derives from the
            // book. The third argument is true only when the book's getU7 returns 100. A null path
            // skips all database work.
            String path = BookDataStore.getPreference(context, StoragePaths
                    .getBookJetName(woo), StoragePaths.getBookWooName(woo), (woo
                    .getU7() == 100));
                if(path!=null){
                storage = StorageFactory.getInstance().createStorage();
                }
                if(path != null){
            storage.open(new CompressedFile(path), 524288L);
            Database db = new Database(storage, true);
            db.beginTransaction();
            try {
            	result = new ArrayList<CatalogItem>();
            		// Only rows with id above zero are read, ordered by u4. That order becomes the
            		// list order, and loadListItems uses the same query so the two lists line up.
            		Iterator<?> it = db.select(CatalogItem.class, "id>0 order by u4");
            		while (it.hasNext()) {
            			CatalogItem item = (CatalogItem) it.next();
            			
            			String tmp;

                        // u3 is null-guarded and trimmed. Only non-blank text goes through
                        // TextDecoder.decode, so blank values become an empty string without being
                        // decoded.
                        tmp = StringUtils.defaultString(item.getU3(), "");
                        tmp = tmp.trim();
                        
                        if ("".equals(tmp)){
                        	tmp = "";
                        }
                        else
                        	tmp = TextDecoder.decode(tmp);
                        
                        // The decoded text goes onto a clone, so the object returned by the
                        // iterator keeps the value as stored.
                        CatalogItem copy = (CatalogItem) item.clone();
                        copy.setU3(tmp);
                        result.add(copy);
            		}
            	db.commitTransaction();
            } catch (Exception e) {
                db.rollbackTransaction();
            }
            // Storage commit and close run after the transaction whether it committed or rolled
            // back. Failures in either are ignored.
            try{
            storage.commit();
            storage.close();
            }
            catch(Exception e1){}
	} 
        }catch (Exception e) {}
        
		return result;
	}
	
	//取得词典条目列表
	public static List loadListItems(Context context, long wooId){
		// Returns one map per catalog row, with display text under "text" and a marker under
		// "icon". As a side effect it replaces AppState.chapters with decoded clones of the same
		// rows in the same order. loadCardFields indexes that list with AppState.pageIndex, so
		// this method must run first for the current book. Null is returned when the path is
		// missing or opening fails.
		List result = null;
        try {
        	U5 woo = BookDataStore.getBookById(context, wooId);
        	
            Storage storage = null;
            String path = BookDataStore.getPreference(context, StoragePaths
                    .getBookJetName(woo), StoragePaths.getBookWooName(woo), (woo
                    .getU7() == 100));
                if(path!=null){
                storage = StorageFactory.getInstance().createStorage();
                }
                if(path != null){
            storage.open(new CompressedFile(path), 524288L);
            Database db = new Database(storage, true);
            result = new ArrayList();
            db.beginTransaction();
            try {
            		CatalogItem item = null;
            		// AppState.chapters is replaced before the loop starts. If the loop fails, it
            		// keeps only the rows read so far, and the returned list matches it in length.
            		AppState.chapters = new ArrayList<CatalogItem>();
            		String tmp;
            		int n = 0;
            		Iterator<?> it = db.select(CatalogItem.class, "id>0 order by u4");
            		while (it.hasNext()) {
            			item = (CatalogItem) it.next();
            			
            			HashMap<String,String> row = new HashMap<String,String>();
            			
                        tmp = StringUtils.defaultString(item.getU3(), "");
                        tmp = tmp.trim();
                        
                        if ("".equals(tmp)){
                        	tmp = "";
                        }
                        else
                        	tmp = TextDecoder.decode(tmp);
                        
                        CatalogItem copy = (CatalogItem) item.clone();
                        copy.setU3(tmp);
                        AppState.chapters.add(copy);
                        
                        // The visible text is u1 when it is non-empty and otherwise u2. A null u1
                        // throws here, which ends the loop and triggers the rollback.
                        if(item.getU1().length()>0)  tmp = item.getU1();
                        else tmp = item.getU2();
                        
                        row.put("text", tmp);
                        
                        // The row whose zero-based index equals the absolute value of pageIndex is
                        // marked "=>"; every other row shows its one-based number. Example: with
                        // pageIndex 2 or -2, the rows read "1.", "2.", "=>", "4.".
                        if (n == Math.abs(AppState.pageIndex))
                            row.put("icon", "=>");
                        else
                            row.put("icon", (n + 1) + ".");
                        result.add(row);
                        
                        n++;
            		}
            	db.commitTransaction();
            } catch (Exception e) {
                db.rollbackTransaction();
            }
            try{
            storage.commit();
            storage.close();
            }
            catch(Exception e1){}
	} 
        }catch (Exception e) {}
		return result;
	}
	
	/**
     * 取得Card的两个面
     * @param context
     * @return
     */
    public static String[] loadCardFields(Context context){
        // Returns an empty array when no path resolves and null on failure or when no Question row
        // matches. Otherwise it returns four strings: the chapter's two texts and the two decoded
        // question sides. It relies on AppState.chapters having been filled by loadListItems for
        // the same book as AppState.bookId.
        String[] fields = null;
        try {
        	U5 woo = BookDataStore.getBookById(context, AppState.bookId);
            
            Storage storage = null;
            Question question = null;
            String path = BookDataStore.getPreference(context, StoragePaths
                    .getBookJetName(woo), StoragePaths.getBookWooName(woo), (woo
                    .getU7() == 100));
            if(path!=null){
            storage = StorageFactory.getInstance().createStorage();
            }
            else{
            	fields = new String[0];
            }
		    if(path != null){
			    storage.open(new CompressedFile(path), 524288L);
            Database db = new Database(storage, true);
            db.beginTransaction();
            try {
            	String jm = null;
            	// For books whose getU7 is 100, two KeyValue lookups feed a key.
            	// BookApi.resolveKey turns the first value (or null when the row is absent) and
            	// the book id into a seed. BookApi.combineKey then merges the seed, the book id
            	// and the second value into jm. Any failure in this block leaves jm as it was and
            	// the card is still built.
            	if(woo.getU7() == 100){
            		try {
            			Iterator<?> keyIt = db.select(KeyValue.class, "key='" + StringUtils.replace("", "'", "''") + "'", false);
            			String seed = BookApi.resolveKey((keyIt != null && keyIt.hasNext())
            					? ((KeyValue) keyIt.next()).getValue() : null, AppState.bookId);
            			Iterator<?> valueIt = db.select(KeyValue.class, "key='" + StringUtils.replace("", "'", "''") + "'", false);
            			if (valueIt != null && valueIt.hasNext()) {
            				jm = ((KeyValue) valueIt.next()).getValue();
            			} else {
            				jm = null;
            			}
            			jm = BookApi.combineKey(seed, AppState.bookId, jm);
            		} catch (Exception e1) {}
            	}
            	
            	// The question id is the id of the chapter at the absolute value of pageIndex. An
            	// index outside AppState.chapters throws, rolls back and leaves the result null.
            	long requestId = AppState.chapters.get(Math.abs(AppState.pageIndex)).getId();
            	Iterator<?> it = db.select(Question.class, "id=" + requestId);
            	// A new array is built for each matching row, so if several questions share the
            	// id, the last one wins.
            	while (it.hasNext()) {
            		question = (Question) it.next();
            		
        			// Slots 0 and 1 hold the chapter's trimmed u1 and u2. Slots 2 and 3 hold the
        			// question's decoded u1 and u2, each followed by the raw u3 or u4.
        			fields = new String[4];
        			fields[0] = AppState.chapters.get(Math.abs(AppState.pageIndex)).getU1().trim();
        			fields[1] = AppState.chapters.get(Math.abs(AppState.pageIndex)).getU2().trim();
        			
        			// Books with getU7 equal to 100 decode with the derived jm. Other books decode
        			// through StringUtils.decodeForBook, which is given the book id and the
        			// question id.
        			if(woo.getU7() == 100){
        				fields[2] = StringUtils.decodeWithKey(jm, question.getU1()) + question.getU3();
                		fields[3] = StringUtils.decodeWithKey(jm, question.getU2()) + question.getU4();
            		}else{
                		
        				fields[2] = StringUtils.decodeForBook(AppState.bookId, requestId, question.getU1()) + question.getU3();
                		fields[3] = StringUtils.decodeForBook(AppState.bookId, requestId, question.getU2()) + question.getU4();
                		
            		}
        			
        			
        			// When the first title and first body are both blank, the second side moves
        			// into the first and the second is cleared, so the front is never empty while
        			// the back has content. Example: {"", "B", " ", "Back"} becomes {"B", "",
        			// "Back", ""}.
        			if(fields[0].trim().length()==0 && fields[2].trim().length()==0){
        				fields[0] = fields[1];
        				fields[1] = "";
        				fields[2] = fields[3];
        				fields[3] = "";
        			}
        			
            	}
            	db.commitTransaction();
            } catch (Exception e) {
                db.rollbackTransaction();
            }
            try{
            storage.commit();
            storage.close();
            }
            catch(Exception e1){}
	} 
        }catch (Exception e) {}
		return fields;
    }
    
    /**
     * 读取指定表中的一条记录
     * @param context Context
     * @param wooId Long 词库ID
     * @param key String 健值
     * @return String 记录值
     */
    public static String loadValue(Context context, long wooId, String key){
        // Returns the value of the first KeyValue row whose key equals key. Null is returned when
        // no row matches, no path resolves, or anything fails. Single quotes in the key are
        // doubled so the key stays inside the quoted literal; for example, O'Neil is sent as
        // O''Neil.
        String value = null;
        try {
        	U5 woo = BookDataStore.getBookById(context, wooId);
            Storage storage = null;
            String path = BookDataStore.getPreference(context, StoragePaths
                    .getBookJetName(woo), StoragePaths.getBookWooName(woo), (woo
                    .getU7() == 100));
            if(path!=null){
            storage = StorageFactory.getInstance().createStorage();
            }
            if(path != null){
            storage.open(new CompressedFile(path), 524288L);
            Database db = new Database(storage, true);
            db.beginTransaction();
            try {
            	Iterator<?> it = db.select(KeyValue.class, "key='" + StringUtils.replace(key, "'", "''")+"'", false);
            	if (it != null && it.hasNext()) {
            		KeyValue item = (KeyValue) it.next();
            		value = item.getValue();
            	}
            	db.commitTransaction();
            } catch (Exception e) {
                db.rollbackTransaction();
            }
            try{
            storage.commit();
            storage.close();
            }
            catch(Exception e1){}
	} 
        }catch (Exception e) {}
		return value;
    }
	
	
    /*
     * 根据关键字搜索单词
     * 
     * */
    public static String searchHtml(Context context, String key){
        // Builds an HTML fragment with one table per matching Word for the search page. A null or
        // empty key returns an empty string at once, without opening the database. Any failure is
        // caught and returns the HTML gathered so far.
        if(key == null || key.length()<1){
        	return "";
        }
        String result = "";
        try{
            Storage storage = null;
    		    		storage = StorageFactory.getInstance().createStorage();
            					String path = BookDataStore.getPreference(context, AppConfig.wordDbKey, AppConfig.wordDbDefault);
            					if(path != null){
    									storage.open(new CompressedFile(path), 524288L);
            					Database db = new Database(storage, true);
            					db.beginTransaction();
        	try {
        		// The first pass adds words whose id matches the key itself, with no wildcard
        		// appended, so exact hits always come first in the fragment.
        		Iterator it = db.select(Word.class, "id like '"+StringUtils.replace(key, "'", "''") +"'");
        		while (it.hasNext()) {
        			Word item = (Word) it.next();
        			
        			// Each entry shows the id in bold, then a cell starting with "[" followed by
        			// the decoded u1 and the decoded u2 with newlines removed and single quotes
        			// written as &apos;. Four icons call jstool functions with the id, whose
        			// single quotes are also written as &apos; so they cannot end the attribute.
        			result = result + "<table width=100% border=0 cellspacing=0 cellpadding=0>" +
        					"<tr>" +
        					"<td width=75% valign=top>" +
        						"<table width=100% border=0 cellspacing=0 cellpadding=0>" +
        							"<tr>" +
        								"<td><b>"+item.getId()+"</b></td>" +
        								"<td align=right>["+TextDecoder.decode(item.getU1())+""+StringUtils.replace(StringUtils.replace(TextDecoder.decode(item.getU2()), "\n", ""), "'", "&apos;")+"</td>" +
        							"</tr>" +
        						"</table>" +
        					"</td>" +
        					"<td align=right valign=top>" +
        						"<table width=100% border=0>" +
              	            		"<tr>" +
              	            			"<td><img src='image/oral.png' onclick='javascript:jstool.pracWordOral(\""+ StringUtils.replace(item.getId(), "'", "&apos;") +"\");return false;'></td>" +
	                    				"<td><img src='image/prac.png' onclick='javascript:jstool.pracWord(\""+ StringUtils.replace(item.getId(), "'", "&apos;") +"\");return false;'></td>" +
                    				"</tr>" +
                    				"<tr>" +
              	            			"<td><img src='image/card.png' onclick='javascript:jstool.showCard(\""+ StringUtils.replace(item.getId(), "'", "&apos;") +"\");return false;'></td>" +
	                    				" <td><img src='image/add.png' onclick='javascript:jstool.addWord(\""+ StringUtils.replace(item.getId(), "'", "&apos;") +"\");return false;'></td>" +
                    				"</tr>" +
			                    "</table>" +
        					"</td>"+
        					"</tr>" +
        						"<tr><td colspan=2><hr width=100% style=\"height:2px;border:none;border-top:2px solid #808080;\" /></td></tr>"+
        					"</table>";
        		}
			
        		// Keys longer than two characters also list every id that starts with the key.
        		// Shorter keys list only ids that start with the key followed by a space, so "go"
        		// adds "go on" but not "good". This keeps short prefixes from matching huge
        		// numbers of words.
        		if(key.length()>2){
        			Iterator<?> it2 = db.select(Word.class, "id like '"+StringUtils.replace(key, "'", "''")+"%'");
        			while (it2.hasNext()) {
            			Word item = (Word) it2.next();
            			
            			// Skips null rows and any id equal to the key, ignoring case and
            			// surrounding spaces, because the exact pass already listed it.
            			if(item == null || item.getId()==null || item.getId().toLowerCase().trim().equals(key.toLowerCase().trim()) ) continue;
            			
            			result = result + "<table width=100% border=0 cellspacing=0 cellpadding=0>" +
            					"<tr>" +
            					"<td width=75% valign=top>" +
            						"<table width=100% border=0 cellspacing=0 cellpadding=0>" +
            							"<tr>" +
            								"<td><b>"+item.getId()+"</b></td>" +
            								"<td align=right>["+TextDecoder.decode(item.getU1())+""+StringUtils.replace(StringUtils.replace(TextDecoder.decode(item.getU2()), "\n", ""), "'", "&apos;")+"</td>" +
            							"</tr>" +
            						"</table>" +
            					"</td>" +
            					"<td align=right valign=top>" +
            						"<table width=100% border=0>" +
                  	            		"<tr>" +
                  	            			"<td><img src='image/oral.png' onclick='javascript:jstool.pracWordOral(\""+ StringUtils.replace(item.getId(), "'", "&apos;") +"\");return false;'></td>" +
    	                    				"<td><img src='image/prac.png' onclick='javascript:jstool.pracWord(\""+ StringUtils.replace(item.getId(), "'", "&apos;") +"\");return false;'></td>" +
                        				"</tr>" +
                        				"<tr>" +
                  	            			"<td><img src='image/card.png' onclick='javascript:jstool.showCard(\""+ StringUtils.replace(item.getId(), "'", "&apos;") +"\");return false;'></td>" +
    	                    				"<td><img src='image/add.png' onclick='javascript:jstool.addWord(\""+ StringUtils.replace(item.getId(), "'", "&apos;") +"\");return false;'></td>" +
                        				"</tr>" +
    			                    "</table>" +
            					"</td>"+
            					"</tr>" +
            						"<tr><td colspan=2><hr width=100% style=\"height:2px;border:none;border-top:2px solid #808080;\" /></td></tr>"+
            					"</table>";
            		}
        		}
        		else{
        			// The space before % limits short keys to multi-word entries that begin with
        			// the key as a whole word.
        			Iterator<?> it2 = db.select(Word.class, "id like '"+StringUtils.replace(key, "'", "''")+" %'");
        			while (it2.hasNext()) {
            			Word item = (Word) it2.next();
            			if(item == null || item.getId()==null || item.getId().toLowerCase().trim().equals(key.toLowerCase().trim()) ) continue;
            			
            			result = result + "<table width=100% border=0 cellspacing=0 cellpadding=0>" +
            					"<tr>" +
            					"<td width=75% valign=top>" +
            						"<table width=100% border=0 cellspacing=0 cellpadding=0>" +
            							"<tr>" +
            								"<td><b>"+item.getId()+"</b></td>" +
            								"<td align=right>["+TextDecoder.decode(item.getU1())+""+StringUtils.replace(StringUtils.replace(TextDecoder.decode(item.getU2()), "\n", ""), "'", "&apos;")+"</td>" +
            							"</tr>" +
            						"</table>" +
            					"</td>" +
            					"<td align=right valign=top>" +
            						"<table width=100% border=0>" +
                  	            		"<tr>" +
                  	            			"<td><img src='image/oral.png' onclick='javascript:jstool.pracWordOral(\""+ StringUtils.replace(item.getId(), "'", "&apos;") +"\");return false;'></td>" +
    	                    				"<td><img src='image/prac.png' onclick='javascript:jstool.pracWord(\""+ StringUtils.replace(item.getId(), "'", "&apos;") +"\");return false;'></td>" +
                        				"</tr>" +
                        				"<tr>" +
                  	            			"<td><img src='image/card.png' onclick='javascript:jstool.showCard(\""+ StringUtils.replace(item.getId(), "'", "&apos;") +"\");return false;'></td>" +
    	                    				"<td><img src='image/add.png' onclick='javascript:jstool.addWord(\""+ StringUtils.replace(item.getId(), "'", "&apos;") +"\");return false;'></td>" +
                        				"</tr>" +
    			                    "</table>" +
            					"</td>"+
            					"</tr>" +
            						"<tr><td colspan=2><hr width=100% style=\"height:2px;border:none;border-top:2px solid #808080;\" /></td></tr>"+
            					"</table>";
            		}
        		}
        		 
            	db.commitTransaction();
            } catch (Exception e) {
                db.rollbackTransaction();
            }
            try{
            storage.commit();
            storage.close();
            }
            catch(Exception e1){}
            					}
            
        }catch (Exception e) {

        }
            
        // When nothing matched, the search is retried with the last character dropped while the
        // key has four or more characters. Example: "xyzw" with no hits retries as "xyz", which
        // returns an empty string if it also finds nothing. Each retry reopens the database.
        if(!result.equals("")){
        	return result;
        }
        else{
        	//无结果时去掉最后一个字符再查
        	if(key.length()<4){
        		return "";
        	}
        	else
        		return searchHtml(context,key.substring(0,key.length()-1));
        }
    }
    
    /**
     * 
     * @param context Context
     * @param itemId Word标号
     * @return Word
     */
    public static Word getWord(Context context, int itemId){
		// Returns a clone of the Word selected with the plain number as the condition, with u1 and
		// u2 decoded. Null is returned when no path resolves, no row comes back, or anything
		// fails. The row from the iterator is not modified.
		Word item = null;
		try{
        	Storage storage = null;
                    		storage = StorageFactory.getInstance().createStorage();
                    				String path = BookDataStore.getPreference(context, AppConfig.wordDbKey, AppConfig.wordDbDefault);
                    				if(path == null) return null;
        								storage.open(new CompressedFile(path), 524288L);
                    			Database db = new Database(storage, true);
                    			db.beginTransaction();
            	try {
            		Iterator it = db.select(Word.class, ""+itemId, false);
            		if (it != null && it.hasNext()) {
            			Word found = (Word) it.next();
                    item = (Word) found.clone();
                    item.setU1(TextDecoder.decode(item.getU1()));
                    item.setU2(TextDecoder.decode(item.getU2()));
        			}
                	db.commitTransaction();
                    
                } catch (Exception e) {
                    db.rollbackTransaction();
                }
                try{
                storage.commit();
                storage.close();
                }
                catch(Exception e1){}
		} catch(Exception e) {}
		return item;
	}
    
    public static Word getWordByKey(Context context, String key){
			// Works like getWord but matches the id against key using LIKE, with single quotes
			// doubled. Only the first row returned is used. A null key throws inside the outer try
			// and yields null.
			Word item = null;
			try{
	        	Storage storage = null;
	                    		storage = StorageFactory.getInstance().createStorage();
	                    				String path = BookDataStore.getPreference(context, AppConfig.wordDbKey, AppConfig.wordDbDefault);
	                    				if(path == null) return null;
	        								storage.open(new CompressedFile(path), 524288L);
	                    			Database db = new Database(storage, true);
	                    			db.beginTransaction();
	            	try {
	            		Iterator it = db.select(Word.class, "id like '"+StringUtils.replace(key, "'", "''") +"'" , false);
	            		if (it != null && it.hasNext()) {
	            			Word found = (Word) it.next();
	                    item = (Word) found.clone();
	                    item.setU1(TextDecoder.decode(item.getU1()));
	                    item.setU2(TextDecoder.decode(item.getU2()));
	        			}
	                	db.commitTransaction();
	                    
	                } catch (Exception e) {
	                    db.rollbackTransaction();
	                }
	                try{
	                storage.commit();
	                storage.close();
	                }
	                catch(Exception e1){}
			} catch(Exception e) {}
			return item;
		}
    
    /**
     * Returns one page of decoded Word clones ordered by u9, or null when no path resolves or
     * opening fails. The page number is clamped into range, but the page count comes from a fixed
     * total of 10014 rather than from the database.
     */
    public static ArrayList<Word> loadWordPage(Context context, int pageId, int pageSize, int totalCount){
        ArrayList<Word> result = null;
        
        //分页所用的总条数
        int total = 10014;
        int pages;

        int page = pageId;
        int size = pageSize;
        
        // The page count is the ceiling of total divided by size. Example: size 20 gives 500 full
        // pages plus 14 rows, so 501 pages, and page is clamped to 1..501. A size of zero throws
        // ArithmeticException out of the method, because no try covers this line.
        if(total%size>0) pages = total/size+1;
        else pages = total/size;

        if(page<1) page=1;
        if(page>pages) page = pages;

         if(pages>=1){
            Storage storage = null;
        	int n = 0;
        try{
                storage = StorageFactory.getInstance().createStorage();
                			String path = BookDataStore.getPreference(context, AppConfig.wordDbKey, AppConfig.wordDbDefault);
                			// An unresolved path returns null, which is still the initial value of
                			// result here.
                			if(path == null) return result;
            				storage.open(new CompressedFile(path), 524288L);
                		Database db = new Database(storage, true);
                	db.beginTransaction();
        	try {
        		// The starting offset leads the condition string. Example: page 3 with size 20
        		// sends "40 order by u9".
        		Iterator it = db.select(Word.class, ""+(page-1)*size+" order by u9", false);
        		if (it != null) {
        			result = new ArrayList<Word>();
        			 while (it.hasNext()) {
        				 // Stops once pageSize words are collected, even if the iterator has more.
        				 // Each word is cloned before decoding so the stored row is left
        				 // unchanged.
        				 if(n>=pageSize) break;
        				 
        				 Word item = (Word) it.next();
        				 
        				 item = (Word) item.clone();
        				 
       	                 item.setU1(TextDecoder.decode(item.getU1()));
    	                 item.setU2(TextDecoder.decode(item.getU2()));
        				 
        				 result.add(item);
       	                 n = n + 1;
                    }
        		}
                db.commitTransaction();
            } catch (Exception e) {
                db.rollbackTransaction();
            }
            try{
                storage.commit();
                storage.close();
                }
                catch(Exception e1){}
		} catch(Exception e) {}
        }
        return result;
    }
    
    //生词插入
    protected static boolean saveWordRecord(Context context, String value){
            // Looks up the Word whose id equals value and decodes its u1 and u2. It then saves a
            // U7 through BookDataStore.saveWord, swapping the fields: U7's u1 gets the word's u2
            // and U7's u2 gets the word's u1. With no path or no matching row, the U7 is saved
            // with empty strings. True is returned only when every step, including the storage
            // commit and close, completes without an exception.
            boolean result = false;
            String w1 = "";
            String w2 = "";
			try{
	        	Storage storage = StorageFactory.getInstance().createStorage();
	        	String path = BookDataStore.getPreference(context, AppConfig.wordDbKey, AppConfig.wordDbDefault);
		        if(path != null){
		        storage.open(new CompressedFile(path), 524288L);
	            Database db = new Database(storage, true);
	            db.beginTransaction();
	                    		try {
	                    			Word item = null;
	                    			Iterator it = db.select(Word.class, "id='"+StringUtils.replace(value, "'", "''") + "'");
	                    			if (it.hasNext()) {
	                        			item = (Word) it.next();
	                        			
	                        			w1 = TextDecoder.decode(item.getU1());
	                        			w2 = TextDecoder.decode(item.getU2());
	                    			}
	                            	db.commitTransaction();
	                    		} catch (Exception e) {
	                                db.rollbackTransaction();
	                            }
	                            storage.commit();
	                            storage.close();
		        }
				U7 word = new U7();
				word.setId(value);
				word.setU1(w2);
				word.setU2(w1);

                BookDataStore.saveWord(context, word);
                result = true;
			} catch(Exception e) {}
			return result;
	}

    /**
     * Applies the same swap as saveWordRecord to a Word the caller already holds, so no database
     * read is needed. Returns false if saveWord throws or item is null.
     */
    protected static boolean saveWord(Context context, Word item){
            boolean result = false;
			try{
				
				U7 word = new U7();
				word.setId(item.getId());
				word.setU1(item.getU2());
				word.setU2(item.getU1());
				
                BookDataStore.saveWord(context, word);
                result = true;
			} catch(Exception e) {}
			return result;
	}
	
	//获取所有词库分类
    public static List loadSections(Context context, long wooId) {
        // Builds one row per Section with "lindex", "title" (decoded u3) and "info" (u2), ordered
        // by u1. It also replaces StringUtils.sectionStartTimes with the u1 values. The book file
        // comes from AppState.bookId, while the query uses the wooId argument. This method has no
        // outer catch, so failures before the transaction, including in storage.open, reach the
        // caller.
        List result = null;
        ArrayList<Long> startTimes = null;
        
        U5 woo = BookDataStore.getBookById(context, AppState.bookId);
        
        Storage storage = null;
        String path = BookDataStore.getPreference(context, StoragePaths
                .getBookJetName(woo), StoragePaths.getBookWooName(woo), (woo
                .getU7() == 100));
        if(path != null){
        	storage = StorageFactory.getInstance().createStorage();
                                    			if(path != null){
                                            			storage.open(new CompressedFile(path), 524288L);
                                        				Database db = new Database(storage, true);
                                        				result = new ArrayList();
                                        				startTimes = new ArrayList<Long>();
                
                db.beginTransaction();
                		try {
                			Iterator it = db.select(Section.class, ""+wooId+" order by u1");

                            // w counts the rows and gives the one-based labels. Example: the third
                            // section gets "3.".
                            int w = 0;

                			 while (it.hasNext()) {
                                 Section section = (Section) it.next();

                                 w = w + 1;
                                 Map row = new HashMap();
                                 row.put("lindex", w+".");
                                 row.put("title",
                                         TextDecoder.decode(section.getU3()));
                                 row.put("info", section.getU2());
                                 
                                 result.add(row);
                                 startTimes.add(Long.valueOf(section.getU1()));
                             }
                    	db.commitTransaction();
                            // sectionStartTimes is replaced only after a successful commit. A
                            // failure mid-loop keeps the previous array even though the returned
                            // list holds partial rows. The new array's length w always equals
                            // startTimes.size().
                            StringUtils.sectionStartTimes = new long[w];
                            for (int q = 0; q < startTimes.size(); q++) {
                                StringUtils.sectionStartTimes[q] = startTimes.get(q);
                            }
                    } catch (Exception e) {
                        db.rollbackTransaction();
                    }
                    storage.commit();
                    storage.close();
                    	} 
                                    		}
        return result;
    }
    
    //解析分析JSON数据串 解析为Sections 词典单元
    public static List loadFromJson(Context context, JSONObject json) {
        // Turns the JSON "woos" array into section rows with one-based labels. sectionStartTimes
        // is replaced with an array of that length up front and filled with each element's "from",
        // which optLong gives as 0 when absent. A null json returns null. A missing "woos" key
        // returns an empty list and leaves sectionStartTimes unchanged. A failure mid-array keeps
        // the rows so far and leaves the remaining start times at 0.
        List result = null;
        if (json != null) {
            ArrayList<Long> startTimes = new ArrayList<Long>();
            result = new ArrayList();
            try {
                int w = 0;

                JSONArray woos = json.getJSONArray("woos");

                StringUtils.sectionStartTimes = new long[woos.length()];

                for (int i = 0; i < woos.length(); i++) {
                    JSONObject item = (JSONObject) woos.opt(i);
                    Map row = new HashMap();
                    row.put("lindex", (i + 1) + ".");
                    row.put("title", item.optString(""));
                    row.put("info", item.optString(""));
                    
                    
                    
                    StringUtils.sectionStartTimes[w] = item.optLong("from");
                    startTimes.add(Long.valueOf(StringUtils.sectionStartTimes[w]));
                    result.add(row);
                    w = w + 1;
                }

            } catch (Exception e) {
            }
        }
        return result;
	}
	
	
	/**
	 * Summarizes element index of "woos": copies its "from" and adds the next element's "from", or
	 * -1 when index is the last element. Example: with three elements, index 0 gets element 1's
	 * "from" and index 2 gets -1. A null json, or an index outside the array, returns an empty
	 * object.
	 */
	public static JSONObject buildItemJson(Context context, JSONObject json,
            int index) {
JSONObject result = new JSONObject();
try {
    if (json != null) {
        JSONArray woos = json.getJSONArray("woos");
        JSONObject item = (JSONObject) woos.opt(index);

        result.put("", item.optString(""));
        result.put("", item.optString(""));

        result.put("from", item.optLong("from"));

        if (index + 1 >= woos.length())
            result.put("", -1);
        else {
            JSONObject last = (JSONObject) woos.opt(index + 1);
            result.put("", last.optLong("from"));
        }
    }
} catch (Exception e) {
}

return result;
}
	
	/**
	 * Returns every Exercise that the select returns for the sectionId condition, in the order it
	 * returns them. Null is returned when no path resolves. There is no outer catch, so failures
	 * outside the transaction, such as a null book or a failed open, reach the caller. A failure
	 * mid-iteration still returns the exercises read so far.
	 */
	public static List<Exercise> loadExamples(Context context, long wooId,
            long sectionId) {
        List<Exercise> result = null;

        U5 woo = BookDataStore.getBookById(context, wooId);
        
        Storage storage = null;
        String path = BookDataStore.getPreference(context, 
                StoragePaths.getBookJetName(woo), 
                StoragePaths.getBookWooName(woo), 
                (woo.getU7() == 100));
        if(path != null){
        storage = StorageFactory.getInstance().createStorage();
                            			if(path != null){
                                		storage.open(new CompressedFile(path), 524288L);
                            			Database db = new Database(storage, true);
                            			result = new ArrayList<Exercise>();
                            
                            db.beginTransaction();
	            		try {
	            			Iterator<?> it = db.select(Exercise.class, ""+sectionId, false);
	            			
	            			 while (it.hasNext()) {
	                             result.add((Exercise)(it.next()));
	                         }
	                    	db.commitTransaction();
	                    } catch (Exception e) {
	                        db.rollbackTransaction();
	                    }
	                    storage.commit();
	                    storage.close();
            		} 
                            		}
        return result;
    }
    
    /**
     * 取得指定章节的所有试卷
     * @param context Context
     * @param wooId Long
     * @return ArrayList<Bookmark>
     */
    public static ArrayList<Bookmark> loadTestPapers(Context context,
            long wooId, long chapterId) {
        // Returns the Bookmark rows for chapterId ordered by u2 and then u6. Null is returned when
        // no path resolves, the iterator is null, or a failure happens before the list is created.
        // A failure mid-iteration keeps the rows already added.
        ArrayList<Bookmark> result = null;
        try {
            U5 woo = BookDataStore.getBookById(context, wooId);

            Storage storage = null;
            String path = BookDataStore.getPreference(context,
                    StoragePaths.getBookJetName(woo),
                    StoragePaths.getBookWooName(woo), (woo.getU7() == 100));
            if (path != null) {
                storage = StorageFactory.getInstance().createStorage();
                if (path != null) {
                    storage.open(new CompressedFile(path),
                            524288L);
                    Database db = new Database(storage, true);
                    db.beginTransaction();
                    try {
                        Iterator it = db.select(Bookmark.class, ""+chapterId + " order by u2, u6",false);

                        if(it != null){
                            result = new ArrayList<Bookmark>();
                            while (it.hasNext()) {
                                result.add((Bookmark) it.next());
                            }
                        }
                        db.commitTransaction();
                    } catch (Exception e) {
                        db.rollbackTransaction();
                    }
                    storage.commit();
                    storage.close();
                }
            }
        } catch (Exception e) {
        }

        return result;
    }
	
    /**
     * Returns the ExamQuestion rows for sectionId ordered by u2 and then u10. Null is returned
     * when the path is missing, the select gives no iterator, or the lookup fails early. A failure
     * during iteration rolls back but keeps the rows already collected.
     */
    public static ArrayList<ExamQuestion> loadQuestions(Context context, long wooId, long sectionId){
    	ArrayList<ExamQuestion> result = null;
        try {
            U5 woo = BookDataStore.getBookById(context, wooId);
            
            Storage storage = null;
            String path = BookDataStore.getPreference(context, 
                    StoragePaths.getBookJetName(woo), 
                    StoragePaths.getBookWooName(woo), 
                    (woo.getU7() == 100));
            if(path != null){
                storage = StorageFactory.getInstance().createStorage();
                if(path != null){
                	storage.open(new CompressedFile(path), 524288L);
            Database db = new Database(storage, true);
            db.beginTransaction();
	        	try {
                	Iterator it = db.select(ExamQuestion.class,
                			""+sectionId + " order by u2, u10"
                            ,false);

                    if(it != null){
                        result = new ArrayList<ExamQuestion>();
                        while (it.hasNext()) {
                            result.add((ExamQuestion) it.next());
                        }
                    }
                    db.commitTransaction();
                }catch (Exception e){
                    db.rollbackTransaction();
                }
	            storage.commit();
	            storage.close();
	        }
    	} 
        }catch (Exception e) {}
    	return result;
    }
   
    
    /**
     * 检查数据库文件，无法打开时删除该文件
     */
    public static void resetDatabase(){
        // Probes the card database by opening it directly by name, not through CompressedFile, and
        // running a WordCard query whose result is ignored. If creating, opening, committing or
        // closing the storage throws, the file is deleted so it can be rebuilt. A failure inside
        // the query is only rolled back and does not delete the file.
        String dbFilename = getDbPath();
        try {
            Storage storage = StorageFactory.getInstance().createStorage();
            storage.open(dbFilename, 524288L);
            Database db = new Database(storage, true);
            db.beginTransaction();
            try {
                
                
                Iterator it = db.select(WordCard.class,""+"id=0 order by id, u1",false);
                if(it.hasNext()){
                }
                
                db.commitTransaction();
            } catch (Exception e) {
                db.rollbackTransaction();
            }
            
            storage.commit();
            storage.close();
        } catch (Exception e) {
            try{
                File file = new File(dbFilename);
                if(file.exists()){
                    file.delete();
                }
            }catch(Exception e1){}
        }
    }
    
    
    
    /**
     * Looks up the KeyValue whose key is StoragePaths.toWordKey(key), the mapping addRecord
     * writes. Returns -1 when no row is found or anything fails. When a row is found, its value is
     * parsed with AppState.parseLongOr, which falls back to 0.
     */
    public static long getIdByKey(String key){
    	KeyValue item = null;
		try {
	        Storage storage = StorageFactory.getInstance().createStorage();
		    storage.open(getDbPath(), 524288L);
		    Database db = new Database(storage, true);
		    db.beginTransaction();
		    try {
		        Iterator<?> it = db.select(KeyValue.class,"key='" + StoragePaths.toWordKey(key)+"'", true);
		        if (it != null && it.hasNext()) {
		            item = (KeyValue) it.next();
		        }
		        db.commitTransaction();
		    }catch (Exception e) {
		        db.rollbackTransaction();
		    }
		    storage.commit();
		    storage.close();
		}catch (Exception e) {}
		return (item == null)?-1L:AppState.parseLongOr(item.getValue(), 0L);
    }
   
    /**
     * Adds the WordCard and, only when its u1 is 0, a KeyValue that maps toWordKey(u2) to the
     * card's id. Both adds sit in one transaction, so a failure on either rolls back the
     * transaction that contains them. All failures are silent; callers get no result.
     */
    public static void addRecord(WordCard record){
		try {
			Storage storage = StorageFactory.getInstance().createStorage();
			storage.open(getDbPath(), 524288L);
			Database db = new Database(storage,true);
			db.beginTransaction();
			try {
				db.addRecord(record);
				if(record.getU1()==0){
					KeyValue kvItem = new KeyValue();
					kvItem.setKey(StoragePaths.toWordKey(record.getU2()));
					kvItem.setValue(""+record.getId());
					db.addRecord(kvItem);
				}
				db.commitTransaction();
			}
			catch(Exception e)
			{
				db.rollbackTransaction();
			}
			
			storage.commit();
			storage.close();
		}catch(Exception e) {
		}
	}
  
    /**
     * Returns the WordCard rows for wooId ordered by id and then u1. The result is never null: it
     * is empty when opening fails and partial when iteration fails midway.
     */
    public static ArrayList<WordCard> loadRecords(long wooId){
    	Iterator<?> it;
    	ArrayList<WordCard> result = new ArrayList<WordCard>();

        try {
                Storage storage = StorageFactory.getInstance().createStorage();
                storage.open(getDbPath(), 524288L);
                Database db = new Database(storage,true);
                db.beginTransaction();
                try{
                	it = db.select(WordCard.class,
                			"" + wooId + " order by id, u1",
                            false);

                    while (it.hasNext()) {
                        result.add((WordCard) it.next());
                    }
                	
                    db.commitTransaction();
                }catch(Exception e){
                    db.rollbackTransaction();
                }
                storage.commit();
                storage.close();
        	
        }catch(Exception e) {}
		return result;
	}

}
