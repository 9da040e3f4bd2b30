package com.evdario.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

public class WallpaperUtils
{
	public static void applyWallpaper(Activity activity, String pictureUrl)
	{
		// References shorter than 3 characters are ignored.
		if (pictureUrl == null || pictureUrl.length() < 3)
			return;

		try
		{
			String lowerUrl = pictureUrl.toLowerCase();

			// 从网络上读取图像
			if (lowerUrl.startsWith("http://"))
			{
				// The cache path is computed from the same URL and "wallpaper" category that
				// download receives, and it is decoded only after download reports success.
				String filename = StoragePaths.buildCachePath(pictureUrl, "wallpaper");

				Toast.makeText(activity, "正在下载壁纸文件。。。", Toast.LENGTH_SHORT).show();

				if (NetworkUtils.download(pictureUrl, "wallpaper") == true)
				{
					Bitmap wallpaper = BitmapFactory.decodeFile(filename);
					if (wallpaper != null)
					{
						// 设置壁纸
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
						wallpaperManager.setBitmap(wallpaper);

						Toast.makeText(activity, "新壁纸设置成功！", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(activity, "壁纸文件下载失败，请重试。", Toast.LENGTH_SHORT).show();
				}
			}
			// 从ZIP文件中读取出一个图片文件
			else if (lowerUrl.startsWith("zip="))
			{
				String filename = pictureUrl.substring("zip=".length());
				String unitname = StoragePaths.getBookNameOrDefault(AppState.bookId);

				Bitmap wallpaper = ArchiveLoader.loadBitmap(activity, unitname, filename, AppState.bookId);
				if (wallpaper != null)
				{
					// 设置壁纸
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
					wallpaperManager.setBitmap(wallpaper);

					Toast.makeText(activity, "新壁纸设置成功！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(activity, "新壁纸设置失败，请重试。", Toast.LENGTH_SHORT).show();
				}
			}
			else if (lowerUrl.startsWith("wolib="))
			{
				String filename = pictureUrl.substring("wolib=".length());
				String wooUrl = "";

				String[] hosts = AppState.splitParts(NetworkUtils.hostList);
				for (int i = 0; i < hosts.length; ++i)
				{
					if (i == 0)
						wooUrl = "http://" + hosts[i] + "/" + filename;
					else
						wooUrl += ";http://" + hosts[i] + "/" + filename;
				}

				wooUrl = wooUrl.trim();

				if (wooUrl != null)
				{
					filename = StoragePaths.buildCachePath(wooUrl, "wallpaper");

					Toast.makeText(activity, "正在下载壁纸文件。。。", Toast.LENGTH_SHORT).show();

					if (NetworkUtils.download(wooUrl, "wallpaper") == true)
					{
						Bitmap wallpaper = BitmapFactory.decodeFile(filename);
						if (wallpaper != null)
						{
							// 设置壁纸
							WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
							wallpaperManager.setBitmap(wallpaper);

							Toast.makeText(activity, "新壁纸设置成功！", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(activity, "壁纸文件下载失败，请重试。", Toast.LENGTH_SHORT).show();
					}
				}
			}
			// 从本地文件读取
			else
			{
				// Any reference without a known prefix is decoded as a local file path.
				Bitmap wallpaper = BitmapFactory.decodeFile(pictureUrl);
				if (wallpaper != null)
				{
					// 设置壁纸
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
					wallpaperManager.setBitmap(wallpaper);

					Toast.makeText(activity, "新壁纸设置成功！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(activity, "新壁纸设置失败，请重试。", Toast.LENGTH_SHORT).show();
				}
			}

		}
		catch (Exception e)
		{
		}
	}

	public static Bitmap loadPicture(Context context, String pictureUrl)
	{
		Bitmap picture = null;

		// Uses the same dispatch as applyWallpaper, but without toasts and with the "picture"
		// cache category. Every failure path returns null.
		if (pictureUrl == null || pictureUrl.length() < 3)
			return picture;

		try
		{
			String lowerUrl = pictureUrl.toLowerCase();

			// 从网络上读取图像
			if (lowerUrl.startsWith("http://"))
			{
				String filename = StoragePaths.buildCachePath(pictureUrl, "picture");

				if (NetworkUtils.download(pictureUrl, "picture") == true)
					picture = BitmapFactory.decodeFile(filename);
			}
			// 从ZIP文件中读取出一个图片文件
			else if (lowerUrl.startsWith("zip="))
			{
				String filename = pictureUrl.substring("zip=".length());
				String unitname = StoragePaths.getBookNameOrDefault(AppState.bookId);

				picture = ArchiveLoader.loadBitmap(context, unitname, filename, AppState.bookId);
			}
			else if (lowerUrl.startsWith("wolib="))
			{
				String filename = pictureUrl.substring("wolib=".length());
				String wooUrl = "";

				String[] hosts = AppState.splitParts(NetworkUtils.hostList);
				for (int i = 0; i < hosts.length; ++i)
				{
					if (i == 0)
						wooUrl = "http://" + hosts[i] + "/" + filename;
					else
						wooUrl += ";http://" + hosts[i] + "/" + filename;
				}

				wooUrl = wooUrl.trim();

				if (wooUrl != null)
				{
					filename = StoragePaths.buildCachePath(wooUrl, "picture");

					if (NetworkUtils.download(wooUrl, "picture") == true)
						picture = BitmapFactory.decodeFile(filename);
				}
			}
			// 从本地文件读取
			else
			{
				picture = BitmapFactory.decodeFile(pictureUrl);
			}

		}
		catch (Exception e)
		{
		}

		return picture;
	}
}
