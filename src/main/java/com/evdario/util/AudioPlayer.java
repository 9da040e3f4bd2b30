/*
 * Process-wide audio playback built on one MediaPlayer held by an eagerly created singleton. A
 * playlist and a current index drive playNext, which the completion listener also calls, so
 * playback advances when more than one item is listed or a single item repeats. playResource,
 * playIfAvailable and playInActivity resolve a source in a fixed order: a cached local file, an
 * http download, a zip= entry extracted through ArchiveLoader, a wolib= path probed on each host
 * in NetworkUtils.hostList, or any other string used as is. The first two start playback through
 * setSingleSource and playNext, while playInActivity only prepares and hands the range to the
 * activity. Most methods swallow exceptions, so a failure shows as silence or a false return.
 */
package com.evdario.util;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;

import com.evdario.view.ChapterTwo;
import com.evdario.view.Spinner;
import com.evdario.view.Weber;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AudioPlayer {

	/**
	 * Built when the class loads, so the constructor and its listener setup run exactly once.
	 */
	private final static AudioPlayer instance = new AudioPlayer();
	/**
	 * Read by the completion listener and by playNext when the index runs past the last item.
	 */
	private boolean repeat = false;
	/**
	 * -1 means nothing has played yet, so the first playNext moves to item 0.
	 */
	private int index = -1;
	
	private MediaPlayer player;
	/**
	 * After setPlaylist with mode 0 this is the caller's own list, so setSingleSource clears that
	 * list in place.
	 */
	private List<String> playlist;
	
	private AudioPlayer() {
		playlist = new ArrayList<String>();
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				// One item without repeat plays once and stops. One item with repeat restarts. A
				// longer list always calls playNext, which stops at the end unless repeat is set.
				if ((playlist.size() == 1 && repeat)
						|| playlist.size() > 1) {
					playNext();
				}
			}
		});
	}
	
	public static AudioPlayer getInstance() {
		return instance;
	}
	
	/**
	 * 判断当前是否正在播放中
	 * @return true正在播放中
	 */
	public boolean isPlaying() {
		return player.isPlaying();
	}
	
	/**
	 * 设置是否重复播放
	 * @param toggle 重复播放标记
	 */
	public void setRepeat(boolean toggle) {
		this.repeat = toggle;
	}
	
	/**
	 * 设置单一播放项目
	 * @param item 播放地址
	 */
	public void setSingleSource(String item) {
		// Clears repeat, so a single source plays once. playNext still lands on index 0 because a
		// one-item list always resets it to 0.
		this.repeat = false;
		this.index = 0;
		playlist.clear();
		playlist.add(item);
	}
	
	/**
	 * 播放下一条
	 */
	public void playNext() {
		try {
			// Example with 3 items: index 2 becomes 3, which is past the end, so it wraps to 0
			// with repeat or returns without playing. Without repeat the index keeps growing on
			// later calls, which keep returning. An empty list throws on get, and that is
			// swallowed.
			index++;
			if (playlist.size() == 1) {
				index = 0;
			} else if (index > playlist.size() - 1) {
				if (repeat) {
					index = 0;
				} else {
					return;
				}
			}
			String filePath = playlist.get(index);
			playUrl(filePath);
		} catch (Exception ignored) {}
	}
	
	/**
	 * 播放指定地址资源
	 * @param url 指定的文件地址或网络地址
	 */
	private void playUrl(String url) {
		try {
			// MediaPlayer accepts setDataSource only after reset returns it to Idle. prepare is
			// synchronous, so loading, including network sources, blocks the calling thread.
			// Looping stays off so the completion listener alone handles repeats.
			player.reset();
			player.setDataSource(url);
			player.setLooping(false);
			player.prepare();
			player.start();
		} catch (Exception ignored) {}
	}
	
	/**
	 * 恢复到某个位置开始播放
	 * @param position 播放位置
	 */
	public void resumeAt(int position) {
		try {
			// Starting and pausing first puts the player in the Paused state, and then playback
			// resumes from position in milliseconds.
			player.start();
			player.pause();
			player.seekTo(position);
			player.start();
		} catch (Exception ignored) {}
	}
	
	/**
	 * 设置播放前预处理地址
	 * @param url 播放地址
	 */
	public void prepareSource(String url) {
		// Same as playUrl but leaves the player prepared and not started. index is not touched.
		try {
			player.reset();
			player.setDataSource(url);
			player.setLooping(false);
			player.prepare();
		} catch (Exception ignored) {}
	}
	
	/**
	 * 获取总时长
	 * @return 毫秒数
	 */
	public int getDuration() {
		return player.getDuration();
	}
	
	/**
	 * 获取当前播放位置
	 * @return 毫秒
	 */
	public int getPosition() {
		return player.getCurrentPosition();
	}
	
	/**
	 * 跳转到特定位置
	 * @param value 指定位置
	 */
	public void seekTo(int value) {
		player.seekTo(value);
	}
	
	/**
	 * 恢复播放
	 */
	public void resume() {
		player.start();
	}
	
	/**
	 * 重置播放器
	 */
	public void reset() {
		// Returns the player to Idle and the index to -1, keeping the playlist. A new source must
		// be set before playback can resume.
		index = -1;
		player.reset();
	}

	/**
	 * 停止播放
	 */
	public void stop() {
		// A stopped MediaPlayer must be prepared again, through prepareSource or playNext, before
		// resume can work.
		if (player.isPlaying()) {
			player.stop();
		}
	}
	
	/**
	 * 暂停播放
	 */
	public void pause(){
		if (player.isPlaying()) {
			player.pause();
		}
	}
	
	/**
	 * 释放对象
	 */
	public void release() {
		try {
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
				// The native player is freed. player is left null and never recreated, so later
				// calls other than release throw NullPointerException.
				player.release();
				player = null;
			}
		} catch (Exception ignored) {}
	}
	
	/**
	 * 从指定的资源中播放音频
	 * @param context 上下文环境
	 * @param id 资源ID
	 * @param source 资源来源
	 * @return true播放成功
	 */
	public static boolean playResource(Context context, String id, String source) {
		boolean flag = false;
		
		// A null id returns false before the player is touched.
		if (id == null) {
			return false;
		}
		
		try {
			// 首先停止之前的播放
			if (getInstance().isPlaying()) {
				getInstance().reset();
			}
			
			// Computed before the cache check because every download and extract branch writes to
			// this path and then plays it.
			String tmpFile = StoragePaths.ensureWordMp3Path(id);
			// 如果磁盘上有缓存
			if (StoragePaths.hasWordAudio(id)) {
				getInstance().setSingleSource(tmpFile);
				getInstance().playNext();
				return true;
			}
			
			// 如果当前指定的数据源为空
			if (source == null) {
				return false;
			}
			
			if (source.toLowerCase().startsWith("http://")) {
				if (NetworkUtils.downloadWordAudio(id, source)) {
					getInstance().setSingleSource(tmpFile);
					getInstance().playNext();
					flag = true;
				}
			} else if (source.toLowerCase().startsWith("zip=")) {
				// "zip=audio/w1.mp3" reads entry "audio/w1.mp3" from the current book
				// (AppState.bookId) and writes it to tmpFile.
				String name = source.substring("zip=".length());
				File file = ArchiveLoader.loadFile(context,
						StoragePaths.getBookNameOrDefault(AppState
								.bookId), name, tmpFile, AppState.bookId);
				if (file != null) {
					getInstance().setSingleSource(tmpFile);
					getInstance().playNext();
					flag = true;
				}
			} else if (source.toLowerCase().startsWith("wolib=")) {
				source = source.substring("wolib=".length());
				String[] addrs = AppState.splitParts(NetworkUtils.hostList);
				String candidates = "";
				for (int i = 0; i < addrs.length; i++) {
					if (i == 0)
						candidates = "http://" + addrs[i] + "/" + source;
					else
						candidates += " http://" + addrs[i] + "/" + source;
				}
				source = pickRandomUrl(candidates.trim());
				if (source != null
						&& NetworkUtils.downloadWordAudio(id, source)) {
					getInstance().setSingleSource(tmpFile);
					getInstance().playNext();
					flag = true;
				}
			} else {
				// true here only means playback was requested, since playNext swallows its own
				// errors.
				getInstance().setSingleSource(source);
				getInstance().playNext();
				flag = true;
			}
		} catch (Exception ignored) {}
		return flag;
	}
	
	/**
	 * 播放指定来源的音频，必要时先下载
	 * @param context 上下文环境
	 * @param url 音频来源
	 * @param bookId 书本ID
	 */
	public void playIfAvailable(Context context, String url, long bookId) {
		try {
			// 首先停止之前的播放
			if (getInstance().isPlaying()) {
				getInstance().reset();
			}
			
			// Same flow as playResource, keyed by url and bookId and using the oral-file cache.
			// The cache check runs before the null check, so StoragePaths also sees a null url.
			String tmpFile = StoragePaths.getOralFilePath(url, bookId);
			// 如果磁盘上有缓存
			if (StoragePaths.hasOralFile(url, bookId)) {
				getInstance().setSingleSource(tmpFile);
				getInstance().playNext();
				return;
			}
			
			// 如果当前指定的数据源为空
			if (url == null) {
				return;
			}
			
			if (url.toLowerCase().startsWith("http://")) {
				if (NetworkUtils.downloadOralFile(url, bookId)) {
					getInstance().setSingleSource(tmpFile);
					getInstance().playNext();
				}
			} else if (url.toLowerCase().startsWith("zip=")) {
				String name = url.substring("zip=".length());
				if (ArchiveLoader.loadFile(context,
						StoragePaths.getBookNameOrDefault(bookId), name, tmpFile, bookId) != null) {
					getInstance().setSingleSource(tmpFile);
					getInstance().playNext();
				}
			} else if (url.toLowerCase().startsWith("wolib=")) {
				url = url.substring("wolib=".length());
				String[] addrs = AppState.splitParts(NetworkUtils.hostList);
				String candidates = "";
				for (int i = 0; i < addrs.length; i++) {
					if (i == 0)
						candidates = "http://" + addrs[i] + "/" + url;
					else
						candidates += " http://" + addrs[i] + "/" + url;
				}
				url = pickRandomUrl(candidates.trim());
				if (url != null
						&& NetworkUtils.downloadFile(url, tmpFile)) {
					getInstance().setSingleSource(tmpFile);
					getInstance().playNext();
				}
			} else {
				getInstance().setSingleSource(url);
				getInstance().playNext();
			}
		} catch (Exception ignored) {}
	}
	
	/**
	 * 在指定的Activity中播放音频
	 * @param activity 指定的Activity
	 * @param url 音频来源
	 * @param from 播放从哪里开始
	 * @param to 播放到哪里结束
	 * @param bookId 书本ID
	 */
	public void playInActivity(Activity activity, String url,
			int from, int to, long bookId) {
		try {
			// 首先停止之前的播放
			if (getInstance().isPlaying()) {
				getInstance().reset();
			}
			
			// Uses the same source order as playIfAvailable, but each branch ends in prepareSource
			// and passes from and to unchanged to the activity.
			String tmpFile = StoragePaths.getOralFilePath(url, bookId);
			// 如果磁盘上有缓存
			if (StoragePaths.hasOralFile(url, bookId)) {
				// Only prepares. Starting is left to Weber, ChapterTwo or Spinner, matched by exact class,
				// so other activities get a prepared player that is never started here.
				getInstance().prepareSource(tmpFile);
				if (activity.getClass().equals(Weber.class)) {
					((Weber) activity).setPlayRange(from, to);
				} else if (activity.getClass().equals(ChapterTwo.class)) {
					((ChapterTwo) activity).startRangePlay(from, to);
				} else if (activity.getClass().equals(Spinner.class)) {
					((Spinner) activity).setPlayRange(from, to);
				}
				return;
			}
			
			// 如果当前指定的数据源为空
			if (url == null) {
				return;
			}
			
			if (url.toLowerCase().startsWith("http://")) {
				// If a download or extraction fails, nothing is prepared and the activity is not
				// called.
				if (NetworkUtils.downloadOralFile(url, bookId)) {
					getInstance().prepareSource(tmpFile);
					if (activity.getClass().equals(Weber.class)) {
						((Weber) activity).setPlayRange(from, to);
					} else if (activity.getClass().equals(ChapterTwo.class)) {
						((ChapterTwo) activity).startRangePlay(from, to);
					} else if (activity.getClass().equals(Spinner.class)) {
						((Spinner) activity).setPlayRange(from, to);
					}
				}
			} else if (url.toLowerCase().startsWith("zip=")) {
				String name = url.substring("zip=".length());
				if (ArchiveLoader.loadFile(activity,
						StoragePaths.getBookNameOrDefault(bookId), name, tmpFile, bookId) != null) {
					getInstance().prepareSource(tmpFile);
					if (activity.getClass().equals(Weber.class)) {
						((Weber) activity).setPlayRange(from, to);
					} else if (activity.getClass().equals(ChapterTwo.class)) {
						((ChapterTwo) activity).startRangePlay(from, to);
					} else if (activity.getClass().equals(Spinner.class)) {
						((Spinner) activity).setPlayRange(from, to);
					}
				}
			} else if (url.toLowerCase().startsWith("wolib=")) {
				url = url.substring("wolib=".length());
				String[] addrs = AppState.splitParts(NetworkUtils.hostList);
				String candidates = "";
				for (int i = 0; i < addrs.length; i++) {
					if (i == 0)
						candidates = "http://" + addrs[i] + "/" + url;
					else
						candidates += " http://" + addrs[i] + "/" + url;
				}
				url = pickRandomUrl(candidates.trim());
				if (url != null
						&& NetworkUtils.downloadFile(url, tmpFile)) {
					getInstance().prepareSource(tmpFile);
					if (activity.getClass().equals(Weber.class)) {
						((Weber) activity).setPlayRange(from, to);
					} else if (activity.getClass().equals(ChapterTwo.class)) {
						((ChapterTwo) activity).startRangePlay(from, to);
					} else if (activity.getClass().equals(Spinner.class)) {
						((Spinner) activity).setPlayRange(from, to);
					}
				}
			} else {
				// Network URLs are prepared synchronously here as well, on the calling thread.
				getInstance().prepareSource(url);
				if (activity.getClass().equals(Weber.class)) {
					((Weber) activity).setPlayRange(from, to);
				} else if (activity.getClass().equals(ChapterTwo.class)) {
					((ChapterTwo) activity).startRangePlay(from, to);
				} else if (activity.getClass().equals(Spinner.class)) {
					((Spinner) activity).setPlayRange(from, to);
				}
			}
		} catch (Exception ignored) {}
	}
	
	/**
	 * 设定播放列表
	 * @param urls 地址列表
	 * @param mode 播放模式 0:顺序 1:倒序 2:随机
	 */
	public void setPlaylist(List<String> urls, int mode) {
		// A null or empty list leaves the current playlist and index as they were.
		if (urls == null || urls.size() < 1) {
			return;
		}
		// index is not reset, so the next playNext continues from the old position in the new
		// list. Call reset first to start at item 0.
		playlist = null;
		if (mode == 0) {
			playlist = urls;
		} else if (mode == 1) {
			// ["a","b","c"] becomes ["c","b","a"].
			List<String> reversed = new ArrayList<String>();
			for (int i = 0; i < urls.size(); i++) {
				reversed.add(urls.get(urls.size() - i - 1));
			}
			playlist = reversed;
		} else {
			// Any other mode shuffles by removing items from a copy of urls, so the caller's
			// list stays whole.
			urls = new ArrayList<String>(urls);
			List<String> shuffled = new ArrayList<String>();
			// Each pass moves one uniformly chosen remaining item to shuffled, and the last item
			// is appended after the loop. Every order is equally likely.
			while (urls.size() > 1) {
				int i1 = (int) (Math.random() * urls.size());
				shuffled.add(urls.get(i1));
				urls.remove(i1);
			}
			shuffled.add(urls.get(0));
			playlist = shuffled;
		}
	}
	
	/**
	 * 从地址列表中随机选择一个可用的地址
	 * @param urls 地址列表
	 * @return 可用的地址
	 */
	protected static String pickRandomUrl(String urls) {
		// Null or empty input gives "", not null.
		if (urls == null || urls.length() < 1) {
			return "";
		}
		String item = null;
		try {
			// 如果没有 UMU 获取字段
			try {
				// A string that neither ends in .mp3 nor starts with http is parsed as JSON and
				// replaced by its UMU field. If parsing fails, the string is left unchanged.
				if (!urls.toLowerCase().endsWith(".mp3") && !urls.toLowerCase().startsWith("http") && urls.length() > 0) {
					JSONObject json = new JSONObject(urls);
					urls = json.getString("UMU");
				}
			} catch (Exception ignored) {}

			// 如果解析结果为空
			if ("".equals(urls)) {
				return null;
			}
			
			String[] sources = urls.split(" ");
			// Scanning starts at a random index and wraps around. With 3 addresses and base 2 the
			// order is 2, 0, 1, and the first address NetworkUtils.urlExists accepts is returned.
			int base = (int)(Math.random() * sources.length);
			String result = null;
			
			int max = base;
			// 首先是从随机地址到结尾开始找
			for (int i = base; i < sources.length; i++) {
				item = sources[i].trim();
				if (NetworkUtils.urlExists(item)) {
					return item;
				}
			}
			
			// 如果未找到，再从首部到随机开始处找
			if (result == null) {
				base = 0;
				for (int i = base; i < max; i++) {
					item = sources[i].trim();
					if (NetworkUtils.urlExists(item)) {
						return item;
					}
				}
			}
			// result is never assigned, so reaching this line means no address answered and null
			// is returned.
			return result;
		} catch (Exception e) {
			// 检测出错时返回正在检测的地址
			return item;
		}
	}
}
