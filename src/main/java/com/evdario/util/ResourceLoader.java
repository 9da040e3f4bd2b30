package com.evdario.util;

import android.content.Context;

import com.evdario.bean.WordCard;

import java.io.File;

public class ResourceLoader {
	/* ResourceLoader: Handles loading resources (audio) */
	
	public static String loadResource(Context ctx, String word, String urlSpec, long bookId) {
		String result;

		if ((word == null) || (word.length() < 1)) {
			return "ERRO_PARAM";
		}

		try {
			// This is the target path that a download or extraction fills, so a successful fetch
			// returns it.
			result = StoragePaths.ensureWordMp3Path(word);
			if (StoragePaths.hasWordAudio(word)) {
				return result;
			}
			if (urlSpec == null) {
				return "ERRO_PARAM";
			}
			String lower = urlSpec.toLowerCase();

			if (lower.startsWith("http://")) {
				
				if (NetworkUtils.isNetworkAvailable(ctx)) {
					if (!NetworkUtils.downloadWordAudio(word, urlSpec)) {
						return "ERRO_FILE_NONE";
					}
				} else {
					return "ERRO_NETWORK";
				}
				
			} else if (lower.startsWith("zip=")) {
				
				String zipEntry = urlSpec.substring("zip=".length());
				// The archive entry is extracted straight to the cached word path; a null File
				// means extraction failed.
				File unzipped = ArchiveLoader.loadFile(ctx, StoragePaths.getBookNameOrDefault(bookId), zipEntry, result, bookId);
				if (unzipped == null) {
					return "ERRO_EXCEPTION";
				}
				
			} else if (lower.startsWith("wolib=")) {
				
				if (!NetworkUtils.isNetworkAvailable(ctx)) {
					return "ERRO_NETWORK";
				}
				String relPath = urlSpec.substring("wolib=".length());
    	    	String[] hosts = AppState.splitParts(NetworkUtils.hostList);
    	    	String uris = "";
    	    	for(int i=0;i<hosts.length;i++) {
    	    		String host = hosts[i];
    	    		if (i == 0) {
    	    			uris = "http://" + host + (relPath.startsWith("/")? relPath : "/" + relPath);
    	    		} else {
    	    			// Hosts are joined with ';' here (Mp3Downloader uses spaces), and the list
    	    			// goes to resolveUrl.
    	    			uris = uris + ";" + "http://" + host + (relPath.startsWith("/")? relPath : "/" + relPath);
    	    		}
    	    	}
				uris = uris.trim();
				String resolved = NetworkUtils.resolveUrl(uris);
				if (resolved != null) {
					if (!NetworkUtils.downloadWordAudio(word, resolved)) {
						return "ERRO_FILE_NONE";
					}
				} else {
					return "ERRO_EXCEPTION";
				}
				
			} else {
				// Unknown prefixes are returned as the path itself.
				result = urlSpec;
			}
		} catch (Exception e) {
			result = "ERRO_EXCEPTION";
		}
		return result;
	}

	public static String loadResourceFromBean(Context ctx, String word, WordCard card, long bookId) {
		String result;

		if ((word == null) || (word.length() < 1) || (card == null)) {
			return "ERRO_PARAM";
		}

		try {
			result = StoragePaths.getWordAudioPath(word, card.getId());
			if (StoragePaths.hasWordAudioByIndex(word, card.getId())) {
				return result;
			}
			String url = card.getUrl();
			// A card without a URL throws here and is reported as ERRO_EXCEPTION.
			String lower = url.toLowerCase();

			if (lower.startsWith("http://")) {
				
				if (NetworkUtils.isNetworkAvailable(ctx)) {
					if (NetworkUtils.saveWordFile(word, card.getId(), url)) {
						url = result;
					} else {
						url = "ERRO_FILE_NONE";
					}
				} else {
					url = "ERRO_NETWORK";
				}
				
			} else if (lower.startsWith("zip=")) {
				
				String zipEntry = url.substring("zip=".length());
				File unzipped = ArchiveLoader.loadFile(ctx, StoragePaths.getBookNameOrDefault(bookId), zipEntry, result, bookId);
				if (unzipped != null) {
					url = result;
				} else {
					url = "ERRO_EXCEPTION";
				}
				
			} else if (lower.startsWith("wolib=")) {
				
				if (!NetworkUtils.isNetworkAvailable(ctx)) {
					url = "ERRO_NETWORK";
				} else {
					String relPath = url.substring("wolib=".length());
    		    	String[] hosts = AppState.splitParts(NetworkUtils.hostList);
    		    	String uris = "";
    		    	for(int i=0;i<hosts.length;i++) {
    		    		String host = hosts[i];
    		    		if (i == 0) {
    		    			uris = "http://" + host + (relPath.startsWith("/")? relPath : "/" + relPath);
    		    		} else {
    		    			uris = uris + ";" + "http://" + host + (relPath.startsWith("/")? relPath : "/" + relPath);
    		    		}
    		    	}
					uris = uris.trim();
					// A null result from resolveUrl becomes ERRO_EXCEPTION below.
					url = NetworkUtils.resolveUrl(uris);
					if (url != null) {
						if (NetworkUtils.saveWordFile(word, card.getId(), url)) {
							url = result;
						} else {
							url = "ERRO_FILE_NONE";
						}
					} else {
						url = "ERRO_EXCEPTION";
					}
				}
				
			}
			// Only a successful backup download replaces the marker; otherwise the first error is
			// returned.
			if (url.startsWith("ERRO_")) { // 失败时为单词发音重试第二条url
				String url2 = NetworkUtils.fetchBackupUrl(ctx, word, card.getId());
				if (url2 != null) {
					if (NetworkUtils.saveWordFile(word, card.getId(), url2)) {
						url = result;
					}
				}
			}
			// Holds the per-card path on success, an ERRO_ marker on failure, or the unchanged
			// spec for other prefixes.
			result = url;
		} catch (Exception e) {
			result = "ERRO_EXCEPTION";
		}
		return result;
	}
}
