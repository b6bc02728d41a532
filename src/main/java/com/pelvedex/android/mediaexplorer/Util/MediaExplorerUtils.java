/*
 * Static helpers for a media app: MediaStore playlist edits, ORDER BY strings for audio, video and
 * image queries, theme-dependent drawables and colors picked from the integer stored as a string
 * under key_preference_coloration, bitmap decoding, file copy, rename and delete with
 * media-scanner follow-up, dialogs, toasts and device checks. copyFile ends in renameFile, which
 * starts a MediaScanClient for both the new and the old path. fetchContentType passes its result
 * through the static contentType field. registerMediaButtonReceiver fills audioManager and
 * mediaButtonReceiver, which unregisterMediaButtonReceiver then reuses, through methods the static
 * initializer looked up by reflection.
 */
package com.pelvedex.android.mediaexplorer.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvedex.android.mediaexplorer.AlbumTabView;
import com.pelvedex.android.mediaexplorer.AudioTabView;
import com.pelvedex.android.mediaexplorer.MediaExplorerSetting;
import com.pelvedex.android.mediaexplorer.MediaQueryHelper;
import com.pelvedex.android.mediaexplorer.MediaTabActivity;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.TabHeaderView;
import com.pelvedex.android.mediaexplorer.TabViewProvider;
import com.pelvedex.android.mediaexplorer.VideoTabView;
import com.pelvedex.android.mediaexplorer.adapter.AdapterOptions;
import com.pelvedex.android.mediaexplorer.adapter.AudioAdapterOptions;
import com.pelvedex.android.mediaexplorer.adapter.ImageAdapterOptions;
import com.pelvedex.android.mediaexplorer.adapter.VideoAdapterOptions;
import com.pelvedex.android.mediaexplorer.mediaplayer.AudioPlayReceiver;
import com.smrtbeat.SmartBeat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MediaExplorerUtils {
    private static final String LTAG = "MediaExplorerUtils";

    /**
     * Base URI for album artwork; loadAlbumArt appends the numeric album id to it with
     * ContentUris.withAppendedId.
     */
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * Shared result slot for fetchContentType: the worker thread writes it, and the caller reads
     * it after join; getContentType exposes it to that thread's checks.
     */
    private static String contentType = null;
    /**
     * Filled by initAudioManager on each registerMediaButtonReceiver call;
     * unregisterMediaButtonReceiver invokes on whatever instance was stored last, so registration
     * has to happen first.
     */
    private static AudioManager audioManager;
    /**
     * Component for AudioPlayReceiver in this app's package, built together with audioManager and
     * passed to both reflected calls.
     */
    private static ComponentName mediaButtonReceiver;
    /**
     * Reflected AudioManager methods taking a ComponentName; they stay null when the lookup fails,
     * and both register and unregister then return without doing anything.
     */
    private static Method registerReceiverMethod;
    private static Method unregisterReceiverMethod;

    static {
        // The MimeTypeMap singleton and this Options instance are created and dropped; nothing in
        // the class keeps a reference to them.
        MimeTypeMap.getSingleton();
        new BitmapFactory.Options();
        // MediaButton受信登録用のメソッドをリフレクションで取得する
        initMediaButtonReceiver();
    }

    /**
     * デバイスの向きを取得する。
     *
     * @param mContext
     */
    public static int getOrientationIndex(Context mContext) {
        // Maps the configuration orientation to 0 (landscape), 1 (portrait), 2 (square) or 3
        // (undefined or anything else); the themed methods here compare only against 1, so every
        // non-portrait value selects the _yoko drawable.
        int orientationIndex = 0;
        switch (mContext.getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
            orientationIndex = 0;
            break;
        case Configuration.ORIENTATION_PORTRAIT:
            orientationIndex = 1;
            break;
        case Configuration.ORIENTATION_SQUARE:
            orientationIndex = 2;
            break;
        case Configuration.ORIENTATION_UNDEFINED:
        default:
            orientationIndex = 3;
            break;
        }

        return orientationIndex;
    }

    /**
     * プレイリストを削除する。
     *
     * @param mContext
     * @param id
     * @return
     */
    public static int deletePlaylist(Context mContext, int id) {
        // Deletes the playlist row whose _ID matches and returns the number of rows removed, 0
        // when no playlist has that id.
        return mContext.getContentResolver().delete(Playlists.EXTERNAL_CONTENT_URI, Playlists._ID + "=?",
                new String[] { String.valueOf(id) });
    }

    /**
     * プレイリストの名前を変更する。
     *
     * @param mContext
     * @param name
     * @param id
     * @return
     */
    public static int renamePlaylist(Context mContext, String name, int id) {
        // Only the NAME column is written; the return value is the count of rows updated, 0 when
        // the id does not exist.
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues value = new ContentValues(1);
        value.put(Playlists.NAME, name);
        return resolver.update(Playlists.EXTERNAL_CONTENT_URI, value, Playlists._ID + "=?",
                new String[] { String.valueOf(id) });
    }

    /**
     * 指定されたIDに該当するリソースをエンコードして、ビットマップを取得する。
     *
     * @param res
     * @param id
     * @return
     */
    public static Bitmap decodeBitmapResource(Resources res, int id) {
        // Returns null both when decoding fails and when an OutOfMemoryError is caught, so callers
        // must handle a null bitmap.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(res, id);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * アートワークを取得する。
     *
     * @param mContext
     * @param albumId
     * @param width
     * @param height
     * @return
     */
    public static BitmapDrawable loadAlbumArt(Context mContext, String albumId, int width, int height) {
        // Two-pass decode: a bounds-only pass reads the image size, then a sampled pass decodes.
        // albumId must parse as a long, otherwise NumberFormatException leaves the method. A width
        // of -1 skips down-sampling.
        Bitmap bitmap = null;
        // アルバムを解析 ID.
        final long lAlbumId = Long.parseLong(albumId);
        final Uri uri = ContentUris.withAppendedId(albumArtUri, lAlbumId);
        if (uri != null) {
            ParcelFileDescriptor fd = null;
            try {
                fd = mContext.getContentResolver().openFileDescriptor(uri, "r");
                if (fd != null) {
                    final Options opt = new Options();
                    // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving the
                    // memory of the decoded artwork.
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    opt.inDither = false;
                    opt.inSampleSize = 1;
                    // イメージサイズを取得する.
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opt);
                    if (width != -1) {
                        int newWidth = opt.outWidth;
                        int newHeight = opt.outHeight;
                        // Halves both sides while both still exceed the target. Example: 1000x800
                        // with target 300x300 goes to 500x400 (sample 2), then 250x200 (sample 4)
                        // and stops, because the loop ends as soon as either side falls to the
                        // target or below.
                        while (newWidth > width && newHeight > height) {
                            opt.inSampleSize = opt.inSampleSize << 1;
                            newWidth = newWidth >> 1;
                            newHeight = newHeight >> 1;
                        }
                        opt.outWidth = newWidth;
                        opt.outHeight = newHeight;
                    }
                    // イメージをデコードする.
                    opt.inJustDecodeBounds = false;
                    // Reads the same descriptor a second time; the first pass only gathered sizes.
                    bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opt);
                }
            } catch (FileNotFoundException e) {
                Logger.warn(LTAG, "File Not Found!");
            } catch (OutOfMemoryError e) {
                Logger.error(LTAG, "Out Of Memory!");
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e) {
                        Logger.error(LTAG, e.getMessage());
                    }
                }
            }

        }

        // A BitmapDrawable is returned even when decoding failed, so the result is never null but
        // may wrap a null bitmap.
        return new BitmapDrawable(mContext.getResources(), bitmap);
    }

    /**
     * 現在設定されている色で背景を取得する。
     *
     * @return
     */
    public static Drawable getBackgroundDrawable(Context mContext, Resources res) {
        // Returns null for a null context or resources. Colorations 0, 1 and 5 pick a themed
        // background in a portrait or _yoko variant; 2, 3, 4 and unlisted values keep
        // bg_shape_music.
        if (mContext == null || res == null) {
            return null;
        }

        String cstr = PreferenceManager.getDefaultSharedPreferences(mContext).getString("key_preference_coloration",
                "0");
        // Integer.valueOf throws NumberFormatException if the stored preference is not a number;
        // the same parse appears in each themed helper below.
        int coloration = Integer.valueOf(cstr);

        int resId = R.drawable.bg_shape_music;
        switch (coloration) {
        case 0:
            resId = (getOrientationIndex(mContext) == 1 ? R.drawable.musicplayer_back
                    : R.drawable.musicplayer_back_yoko);
            break;
        case 1:
            resId = (getOrientationIndex(mContext) == 1 ? R.drawable.black_musicplayer_back
                    : R.drawable.black_musicplayer_back_yoko);
            break;
        case 2:
        case 3:
        case 4:
            break;
        case 5:
            resId = (getOrientationIndex(mContext) == 1 ? R.drawable.pastel_musicplayer_back
                    : R.drawable.pastel_musicplayer_back_yoko);
            break;

        }

        return res.getDrawable(resId);
    }

    /**
     * Package-private accessor used inside the fetchContentType worker to test the value just
     * written.
     */
    static String getContentType() {
        return contentType;
    }

    /**
     * 設定されているソートタイプを取得する。
     *
     * @param sortId
     * @param sortKind
     * @return
     */
    public static String getSortOrder(int sortId, int sortKind) {
        // Builds an ORDER BY clause from a sort menu item id and a sort kind; kinds 0, 3, 4 and 5
        // select title, artist, album and playlist columns. Example: menu_item_sort_name_down with
        // kind 3 gives ARTIST_KEY + " desc". Unhandled kinds yield null.
        String order = null;
        if (sortId == R.id.menu_item_sort_name_up) {
            switch (sortKind) {
            case 0:
                order = MediaStore.Audio.Media.TITLE_KEY + " asc";
                break;
            case 3:
                order = MediaStore.Audio.Artists.ARTIST_KEY + " asc";
                break;
            case 4:
                order = MediaStore.Audio.Albums.ALBUM_KEY + " asc";
                break;
            case 5:
                order = MediaStore.Audio.Playlists.NAME + " asc";
                break;
            }
        } else if (sortId == R.id.menu_item_sort_name_down) {
            switch (sortKind) {
            case 0:
                order = MediaStore.Audio.Media.TITLE_KEY + " desc";
                break;
            case 3:
                order = MediaStore.Audio.Artists.ARTIST_KEY + " desc";
                break;
            case 4:
                order = MediaStore.Audio.Albums.ALBUM_KEY + " desc";
                break;
            case 5:
                order = MediaStore.Audio.Playlists.NAME + " desc";
                break;
            }
        } else if (sortId == R.id.menu_item_sort_date_up) {
            // Date sorting has no case for kind 3, so artist lists get null here; albums sort by
            // FIRST_YEAR instead of a date column.
            switch (sortKind) {
            case 0:
                order = MediaStore.Audio.Media.DATE_ADDED + " asc";
                break;
            case 5:
                order = MediaStore.Audio.Playlists.DATE_ADDED + " asc";
                break;
            case 4:
                order = MediaStore.Audio.Albums.FIRST_YEAR + " asc";
                break;
            }

        } else if (sortId == R.id.menu_item_sort_date_down) {
            switch (sortKind) {
            case 0:
                order = MediaStore.Audio.Media.DATE_ADDED + " desc";
                break;
            case 4:
                order = MediaStore.Audio.Albums.FIRST_YEAR + " desc";
                break;
            case 5:
                order = MediaStore.Audio.Playlists.DATE_ADDED + " desc";
                break;
            }

        } else if (sortId == R.id.menu_item_sort_size_up) {
            // Size sorting ignores sortKind and always uses MediaColumns.SIZE.
            order = MediaStore.MediaColumns.SIZE + " asc";
        } else if (sortId == R.id.menu_item_sort_size_down) {
            order = MediaStore.MediaColumns.SIZE + " desc";
        } else {
            // Any sortId not listed above falls back to ascending name order for kinds 0, 3, 4 and
            // 5.
            switch (sortKind) {
            case 0:
                order = MediaStore.Audio.Media.TITLE_KEY + " asc";
                break;
            case 3:
                order = MediaStore.Audio.Artists.ARTIST_KEY + " asc";
                break;
            case 4:
                order = MediaStore.Audio.Albums.ALBUM_KEY + " asc";
                break;
            case 5:
                order = MediaStore.Audio.Playlists.NAME + " asc";
                break;
            }
        }

        return order;
    }

    /**
     * ビデオのソートタイプを取得する。
     *
     * @param sortId
     * @param sortKind
     * @param isRecent
     * @return
     */
    public static String getVideoSortOrder(int sortId, int sortKind, boolean isRecent) {
        // Kind 12 outside the recent view sorts name sorts by BUCKET_DISPLAY_NAME, otherwise by
        // TITLE. Date and size sorts ignore both flags. Unlike getSortOrder, an unknown sortId
        // returns null rather than a default.
        String order = null;
        if (sortId == R.id.menu_item_sort_name_up) {
            if (sortKind == 12 && !isRecent) {
                order = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " asc";
            } else {
                order = MediaStore.Video.VideoColumns.TITLE + " asc";
            }

        } else if (sortId == R.id.menu_item_sort_name_down) {
            if (sortKind == 12 && !isRecent) {
                order = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " desc";
            } else {
                order = MediaStore.Video.VideoColumns.TITLE + " desc";
            }

        } else if (sortId == R.id.menu_item_sort_date_up) {
            order = MediaStore.Video.VideoColumns.DATE_TAKEN + " asc";
        } else if (sortId == R.id.menu_item_sort_date_down) {
            order = MediaStore.Video.VideoColumns.DATE_TAKEN + " desc";
        } else if (sortId == R.id.menu_item_sort_size_up) {
            order = MediaStore.Video.VideoColumns.SIZE + " asc";
        } else if (sortId == R.id.menu_item_sort_size_down) {
            order = MediaStore.Video.VideoColumns.SIZE + " desc";
        }
        return order;
    }

    /**
     * 書式化された時間表記を取得する。
     * <p>
     * hh:mm:ss
     *
     * @param duration
     * @return
     */
    public static String formatDuration(long duration) {
        // The cast binds to duration before the division, so millisecond values beyond int range
        // wrap before being turned into seconds. Example: 3725000 ms gives 3725 s, then 1 h, 2
        // min, 5 s, formatted as "01:02:05".
        int d = (int) duration / 1000;
        int hour = d / 3600;
        int minute = (d % 3600) / 60;
        int second = d % 60;

        // %02d is a minimum width, so 100 hours prints as "100:00:00" rather than wrapping.
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * 親ディレクトリを取得する。
     * <p>
     * 親ディレクトリが取れなかった場合、引数で渡されたパスがそのままかえる。
     *
     * @param path
     * @return
     */
    public static String getParentDirectory(ContentResolver resolver, String path) {
        if (!TextUtils.isEmpty(path)) {
            if (path.startsWith("content://media/external/")) {
                Cursor cursor = resolver.query(Uri.parse(path), new String[] { MediaStore.MediaColumns.DATA }, null,
                        null, null);
                // When the query finds no row, path stays the URI string and the cut at the last
                // '/' applies to that string.
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    cursor.close();
                }
            }
            int index = path.lastIndexOf("/");
            if (index > -1) {
                path = path.substring(0, index);
                return path;
            }
        }

        return path;
    }

    /**
     * コンテンツのタイプを取得する。
     *
     * @param url
     * @return
     */
    public static synchronized String fetchContentType(final URL url) {
        // Clears the shared field, runs the network work on a separate thread and joins it, so the
        // caller still blocks until the lookup ends; synchronized stops two calls from sharing the
        // field at the same time.
        contentType = null;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    URLConnection urlConnection = url.openConnection();
                    // Only the connect timeout is set (30000 ms); reading the header or stream has
                    // no timeout here.
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setAllowUserInteraction(false);
                    contentType = urlConnection.getContentType();

                    // Fallback chain: the server's Content-Type header, then a guess from the URL
                    // text, then a guess from the first bytes of the stream; each step runs only
                    // if the previous result is not audio or video.
                    if (!isAudioOrVideoType(getContentType())) {
                        contentType = URLConnection.guessContentTypeFromName(url.toString());
                        if (!isAudioOrVideoType(getContentType())) {
                            is = urlConnection.getInputStream();
                            if (is != null) {
                                contentType = URLConnection.guessContentTypeFromStream(is);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Joining right after start makes the call synchronous; if the wait is interrupted, the
        // value current at that moment is returned.
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Logger.exception(LTAG, "", e);
        }
        // The result goes through the shared static contentType field; calls are synchronized, so
        // each sees only its own value. An IOException leaves the value found before it, or null.
        return contentType;
    }

    /**
     * SmartBeatの一時停止通知を送信する。
     *
     * @param activity
     */
    public static void notifyPause(Activity activity) {
        // The crash-reporting pause notice is sent only on Gingerbread or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            SmartBeat.notifyOnPause(activity);
        }
    }

    /**
     * プレイリストをクリアする。
     * <p>
     * オーディオのトラック情報は削除されない。
     *
     * @param context
     * @param playlistId
     */
    public static void clearPlaylist(Context context, long playlistId) {
        // Passing a null list makes removeTracksFromPlaylist filter on the playlist id alone, so
        // every member row of this playlist is deleted and a toast reports the count.
        removeTracksFromPlaylist(context, null, playlistId, true);
    }

    /**
     * プレイリストをクリアする。
     * <p>
     * オーディオのトラック情報は削除されない。
     *
     * @param context
     * @param playlistId
     */
    public static void clearPlaylist(Context context, long playlistId, boolean notify) {
        // Same as above, with notify deciding whether the removal toast is shown.
        removeTracksFromPlaylist(context, null, playlistId, notify);
    }

    /**
     * プレイリストサブメニューを作成する。
     *
     * @param context
     * @param menu
     */
    public static void populatePlaylistMenu(Context context, SubMenu menu) {
        // Rebuilds the menu: item id 2 labelled "New" first, then one item with id 3 per playlist
        // with a non-empty name, ordered by NAME, each carrying an Intent whose "playlist" extra
        // holds the playlist _ID. A null resolver leaves the menu untouched.
        String[] cols = new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            System.out.println("resolver = null");
        } else {
            String whereclause = MediaStore.Audio.Playlists.NAME + " != ''";
            Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cols, whereclause, null,
                    MediaStore.Audio.Playlists.NAME);
            menu.clear();
            menu.add(1, 2, 0, "New");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Intent intent = new Intent();
                    intent.putExtra("playlist", cursor.getInt(0));
                    menu.add(1, 3, 0, cursor.getString(1)).setIntent(intent);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * ヘッダースタイルを適用させる。
     *
     * @param context
     * @param rootView
     * @param layoutResId
     * @param textViewResId
     */
    public static void applyHeaderStyle(Context context, View rootView, int layoutResId, int textViewResId) {
        // Throws IllegalStateException for a null context or root view and for a missing layout or
        // title view. Coloration 1 and 5 change the title background, 5 also makes the root white;
        // all others keep list_titleback on black. Title text is white in every case.
        if (context == null || rootView == null) {
            throw new IllegalStateException();
        }

        View layout = rootView.findViewById(layoutResId);
        if (layout == null) {
            throw new IllegalStateException();
        }
        TextView titleText = layout.findViewById(textViewResId);
        if (titleText == null) {
            throw new IllegalStateException();
        }

        String cstr = PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_coloration",
                "0");
        int coloration = Integer.valueOf(cstr);

        int resId = R.drawable.list_titleback;
        int bgColor = Color.BLACK;
        switch (coloration) {
        case 0:
            break;
        case 1:
            resId = R.drawable.black_list_titleback;
            break;
        case 2:
        case 3:
        case 4:
            break;
        case 5:
            resId = R.drawable.pastel_list_titleback;
            bgColor = Color.WHITE;
            break;
        }

        rootView.setBackgroundColor(bgColor);
        layout.setBackgroundResource(resId);
        titleText.setTextColor(Color.WHITE);
    }

    /**
     * アプリ内のリストアダプタースタイルを適用させる。
     *
     * @param context
     * @param rootView
     * @param listView
     */
    public static void applyListStyle(Context context, View rootView, ListView listView) {
        // Returns silently on null arguments and reads the preference through the application
        // context.
        if (context == null || rootView == null || listView == null) {
            return;
        }

        Context mContext = context.getApplicationContext();

        String cstr = PreferenceManager.getDefaultSharedPreferences(mContext).getString("key_preference_coloration",
                "0");
        int coloration = Integer.valueOf(cstr);

        ColorDrawable colorDrawable = null;
        Resources res = mContext.getResources();
        switch (coloration) {
        // Colorations 0, 1 and 5 set an orientation-specific background and a one-pixel colored
        // divider after the switch.
        case 0:
            rootView.setBackgroundResource(getOrientationIndex(mContext) == 1 ? R.drawable.list_back
                    : R.drawable.list_back_yoko);
            colorDrawable = new ColorDrawable(Color.parseColor("#0069BF"));
            break;
        case 1:
            rootView.setBackgroundResource(getOrientationIndex(mContext) == 1 ? R.drawable.black_list_back
                    : R.drawable.black_list_back_yoko);
            colorDrawable = new ColorDrawable(Color.parseColor("#4e4e4e"));
            break;
        case 2:
        case 3:
        case 4:
        // 2, 3, 4 and unlisted values use a flat background and the platform divider, then return
        // early, so the divider height below is not applied to them.
        default:
            rootView.setBackgroundColor(Color.parseColor("#46B7DD"));
            Drawable drawable = res.getDrawable(android.R.drawable.divider_horizontal_textfield);
            listView.setDivider(drawable);
            return;
        case 5:
            rootView.setBackgroundResource(getOrientationIndex(mContext) == 1 ? R.drawable.pastel_list_back
                    : R.drawable.pastel_list_back_yoko);
            colorDrawable = new ColorDrawable(Color.parseColor("#bbbdc2"));
            break;
        }

        listView.setDivider(colorDrawable);
        listView.setDividerHeight(1);
    }

    /**
     * アプリ内のグリッドアダプタースタイルを適用させる。
     *
     * @param context
     * @param gridView
     */
    public static void applyGridSelector(Context context, GridView gridView) {
        // Throws IllegalStateException on null arguments; only 1 and 5 change the selector, every
        // other value uses bg_thumbnail_selector.
        if (context == null || gridView == null) {
            throw new IllegalStateException();
        }

        String cstr = PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_coloration",
                "0");
        int coloration = Integer.valueOf(cstr);

        int drawableRes = 0;

        switch (coloration) {
        case 0:
        case 2:
        case 3:
        case 4:
        default:
            drawableRes = R.drawable.bg_thumbnail_selector;
            break;
        case 5:
            drawableRes = R.drawable.pastel_bg_thumbnail_selector;
            break;
        case 1:
            drawableRes = R.drawable.black_bg_thumbnail_selector;
            break;
        }

        gridView.setSelector(drawableRes);
    }

    /**
     * フォルダのサムネイルを設定する。
     *
     * @param mContext
     * @param mView
     */
    public static void setFolderThumbnail(Context mContext, ImageView mView) {
        // Throws IllegalStateException on null arguments; clears any background drawable before
        // setting the themed folder image, and unlisted coloration values keep
        // list_thumbnailicon_forder.
        if (mContext == null || mView == null) {
            throw new IllegalStateException();
        }
        String cstr = PreferenceManager.getDefaultSharedPreferences(mContext).getString("key_preference_coloration",
                "0");
        int coloration = Integer.valueOf(cstr);

        int drawableRes = R.drawable.list_thumbnailicon_forder;

        switch (coloration) {
        case 0:
            drawableRes = R.drawable.list_thumbnailicon_forder;
            break;
        case 1:
            drawableRes = R.drawable.black_list_thumbnailicon_forder;
            break;
        case 2:
        case 3:
        case 4:
            drawableRes = R.drawable.list_thumbnailicon_forder;
            break;
        case 5:
            drawableRes = R.drawable.pastel_list_thumbnailicon_forder;
            break;
        }
        mView.setBackgroundDrawable(null);
        mView.setImageResource(drawableRes);

    }

    /**
     * アプリ内で使用するテキストスタイルを適用する。
     *
     * @param context
     * @param mText
     * @param state
     */
    public static void applyTextStyle(Context context, TextView mText, int state) {
        // state 0 and 1 choose the color; any other state changes nothing. Under colorations 1 and
        // 5, state 1 sets only the color and leaves whatever shadow the view had, while state 0
        // removes the shadow with radius 0.
        if (context == null || mText == null)
            return;
        String cstr = PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_coloration",
                "0");
        int coloration = Integer.valueOf(cstr);

        switch (coloration) {
        case 0:
        case 2:
        case 3:
        case 4:
        // Unlisted coloration values fall into this default group together with 0, 2, 3 and 4.
        default:
            switch (state) {
            case 0:
                mText.setTextColor(Color.parseColor("#FFFFFF"));
                mText.setShadowLayer(2, 0, 0, Color.BLACK); // 半径・座標・色を指定
                break;
            case 1:
                mText.setTextColor(Color.parseColor("#33a3ff"));
                mText.setShadowLayer(2, 0, 0, Color.BLACK); // 半径・座標・色を指定
                break;
            }
            break;
        case 5:
            switch (state) {
            case 0:
                mText.setTextColor(Color.parseColor("#7b84a5"));
                mText.setShadowLayer(0, 0, 0, 0); // 半径・座標・色を指定
                break;
            case 1:
                mText.setTextColor(Color.parseColor("#acb9ca"));
                break;
            }
            break;
        case 1:
            switch (state) {
            case 0:
                mText.setTextColor(Color.parseColor("#FFFFFF"));
                mText.setShadowLayer(0, 0, 0, 0); // 半径・座標・色を指定
                break;
            case 1:
                mText.setTextColor(Color.parseColor("#B23636"));
                break;
            }
            break;
        }
    }

    /**
     * 削除確認ダイアログを表示する。
     *
     * @param context
     * @param name 削除するファイルの名前
     * @param listener OKボタンを押下した時のイベントリスナー
     */
    public static void showDeleteConfirmDialog(Context context, String name, OnClickListener listener) {
        // The file name is substituted into delete_confirm_message_format; this variant's cancel
        // button does nothing beyond closing the dialog.
        String message = context.getString(R.string.delete_confirm_message_format, name);
        showConfirmDialog(context, context.getString(R.string.delete_confirm_title), message, listener);
    }

    /**
     * 削除確認ダイアログを表示する。
     *
     * @param context
     * @param name 削除するファイルの名前
     * @param listener OKボタンを押下した時のイベントリスナー
     * @param nglistener CANCELボタンを押下した時のイベントリスナー
     */
    public static void showDeleteConfirmDialog(Context context, String name, OnClickListener listener,
            OnClickListener nglistener) {
        // Same dialog, with nglistener receiving the cancel click.
        String message = context.getString(R.string.delete_confirm_message_format, name);
        showConfirmDialog(context, context.getString(R.string.delete_confirm_title), message, listener, nglistener);
    }

    /**
     * タイトルとメッセージを指定して確認ダイアログを表示する。
     *
     * @param context
     * @param title
     * @param message
     * @param listener OKボタン押下のイベントリスナー
     */
    public static void showConfirmDialog(Context context, String title, String message, OnClickListener listener) {
        // The negative button gets an empty handler, so cancel only dismisses; the positive button
        // calls listener.
        new AlertDialog.Builder(context, R.style.DialogStyle).setMessage(message).setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(context.getString(android.R.string.ok), listener)
                .setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {}
                }).show();
    }

    /**
     * タイトルとメッセージを指定して確認ダイアログを表示する。
     *
     * @param context
     * @param title
     * @param message
     * @param listener OKボタン押下のイベントリスナー
     * @param nglistener CANCELボタン押下のイベントリスナー
     */
    public static void showConfirmDialog(Context context, String title, String message, OnClickListener listener,
            OnClickListener nglistener) {
        new AlertDialog.Builder(context, R.style.DialogStyle).setMessage(message).setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(context.getString(android.R.string.ok), listener)
                .setNegativeButton(context.getString(android.R.string.cancel), nglistener).show();
    }

    /**
     * プレイリストに追加する。
     *
     * @param context
     * @param list
     * @param playlistId
     */
    public static void addTracksToPlaylist(Context context, int[] list, long playlistId) {
        // Builds the members URI of the given playlist on the "external" volume and adds the
        // tracks with the notification toast enabled.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        addTracksToPlaylist(context, list, uri);
    }

    /**
     *
     * プレイリストに追加する。
     *
     * @param context
     * @param list
     * @param playlistId
     * @param showNotify
     */
    public static void addTracksToPlaylist(Context context, int[] list, long playlistId, boolean showNotify) {
        // As above, with showNotify controlling the toasts.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        addTracksToPlaylist(context, list, uri, showNotify);
    }

    /**
     * プレイリストに追加する。
     *
     * @param context
     * @param list
     * @param uri
     */
    public static void addTracksToPlaylist(Context context, int[] list, Uri uri) {
        // Defaults showNotify to true.
        addTracksToPlaylist(context, list, uri, true);
    }

    /**
     * プレイリストに追加する。
     *
     * @param context
     * @param list
     * @param uri
     * @param showNotify
     */
    public static void addTracksToPlaylist(Context context, int[] list, Uri uri, boolean showNotify) {
        // Skips tracks already in the playlist and appends the rest with PLAY_ORDER = existing
        // count + index in list. Example: a playlist of 3 rows containing audio 7, list {5, 7, 9}:
        // base 3, inPlaylist {0, 1, 0}, rows (3, 5) and (5, 9) inserted, toast reports 2.
        int notifyKind = R.plurals.addtrackstoplaylist;
        // In inPlaylist, 1 marks a track already in the playlist and 0 marks one to insert.
        final int trackCount = list != null ? list.length : 0;
        final int[] inPlaylist = new int[trackCount];
        ContentValues[] val = new ContentValues[trackCount];
        ContentResolver resolver = context.getContentResolver();
        if (list != null) {
            int base;
            int numinserted = 0;
            // On Q and later all member audio ids are read once and each requested id is compared
            // against every row; older versions run count(*) queries instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Cursor cur = resolver.query(uri, new String[] { Playlists.Members.AUDIO_ID }, null, null, null);
                // A null cursor ends the call with no insert and no toast.
                if (cur == null) {
                    return;
                }
                base = cur.getCount();
                // The ContentValues filled in this loop are rebuilt later from inPlaylist, so only
                // the duplicate flags and numinserted matter here.
                if (cur.getCount() > 0) {
                    for (int i = 0; i < trackCount; i++) {
                        val[i] = new ContentValues();
                        val[i].put(Playlists.Members.PLAY_ORDER, base + i);
                        val[i].put(Playlists.Members.AUDIO_ID, list[i]);

                        boolean alreadyInPlaylist = false;
                        cur.moveToFirst();
                        do {
                            int plist_audio_id = cur.getInt(0);
                            if (plist_audio_id == list[i]) {
                                alreadyInPlaylist = true;
                            }
                        } while (cur.moveToNext());
                        // Repeated ids inside list are checked only against existing rows, so each
                        // copy of a repeated id counts as new.
                        if (alreadyInPlaylist) {
                            inPlaylist[i] = 1;
                        } else {
                            inPlaylist[i] = 0;
                            numinserted++;
                        }
                    }
                } else {
                    // An empty playlist makes every requested track new.
                    for (int i = 0; i < trackCount; i++) {
                        inPlaylist[i] = 0;
                        numinserted++;
                    }
                }
                cur.close();
            } else {
                String[] p = new String[] { "count(*)" };
                Cursor cur = resolver.query(uri, p, null, null, null);
                cur.moveToFirst();
                // base is the member count returned by count(*) and sets the first PLAY_ORDER
                // value.
                base = cur.getInt(0);
                cur.close();
                for (int i = 0; i < trackCount; i++) {
                    val[i] = new ContentValues();
                    val[i].put(Playlists.Members.PLAY_ORDER, base + i);
                    val[i].put(Playlists.Members.AUDIO_ID, list[i]);
                    String selectWhere = "audio._id" + "=?";
                    // Counts member rows whose audio._id equals this track; the result is read as
                    // a number, not an id.
                    Cursor playlistcur = resolver.query(uri, p, selectWhere, new String[] { "" + list[i] }, null);
                    if (playlistcur != null) {
                        if (playlistcur.getCount() > 0) {
                            playlistcur.moveToFirst();
                            int id = playlistcur.getInt(0);
                            // A count of 0 means the track is not in the playlist yet. A null
                            // cursor or a cursor with no rows leaves inPlaylist[i] at 0 without counting
                            // it, so that track is neither inserted nor reported.
                            if (id == 0) {
                                inPlaylist[i] = 0;
                                numinserted++;
                            } else {
                                inPlaylist[i] = 1;
                            }
                        }
                        playlistcur.close();
                    }
                }
            }
            // Rebuilds val with only the new tracks; PLAY_ORDER keeps the track's index in list,
            // so skipped duplicates leave gaps in the order values.
            if (numinserted != 0) {
                int numadd = 0;
                val = new ContentValues[numinserted];
                for (int i = 0; i < trackCount; i++) {
                    if (inPlaylist[i] == 0) {
                        val[numadd] = new ContentValues();
                        val[numadd].put(Playlists.Members.PLAY_ORDER, base + i);
                        val[numadd].put(Playlists.Members.AUDIO_ID, list[i]);
                        numadd++;
                    }
                }
            } else {
                val = new ContentValues[trackCount];
            }
            if (numinserted != 0) {
                // bulkInsert returns the rows actually inserted, and that count picks the plural
                // form and fills the message.
                int insertedCount = resolver.bulkInsert(uri, val);
                if (showNotify) {
                    showToast(context,
                            context.getResources().getQuantityString(notifyKind, insertedCount, insertedCount));
                }
            } else {
                if (showNotify) {
                    // Every requested track was already present (or unchecked), so nothing is
                    // inserted and playlist_new_error is shown.
                    showLongToast(context, R.string.playlist_new_error);
                }
            }
        } else {
            if (showNotify) {
                // A null list inserts nothing and only shows playlist_error when notifying.
                showLongToast(context, R.string.playlist_error);
            }
        }
    }

    /**
     * カーソルを閉じる。
     *
     * @param cursor
     */
    public static void closeCursor(Cursor cursor) {
        if (null != cursor) {
            cursor.close();
        }
    }

    /**
     * ビットマップオブジェクトを開放する。
     *
     * @param bitmap
     */
    public static void recycleBitmap(Bitmap bitmap) {
        // Null is ignored and any RuntimeException from recycle is swallowed.
        try {
            if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (RuntimeException e) {}
    }

    /**
     * 指定サイズ以下になるまでサンプルサイズを倍にする。
     *
     * @param options
     * @param minSideLength
     */
    public static void computeSampleSize(Options options, int minSideLength) {
        // Expects outWidth/outHeight from a bounds decode and inSampleSize of at least 1, since
        // doubling 0 stays 0. Example: 1600x1200, minimum 300: halves to 800x600 (sample 2),
        // 400x300 (sample 4), 200x150 and stops; the decode then yields 400x300 while the out
        // fields hold half of that.
        options.outWidth = options.outWidth >> 1;
        options.outHeight = options.outHeight >> 1;
        if (options.outWidth > minSideLength || options.outHeight > minSideLength) {
            options.inSampleSize = options.inSampleSize << 1;
            computeSampleSize(options, minSideLength);
        }
    }

    /**
     * ファイルデスクリプタを閉じる。
     *
     * @param mParcelFileDescriptor
     */
    public static void closeDescriptor(ParcelFileDescriptor mParcelFileDescriptor) {
        // Null is ignored; an IOException on close is printed and not rethrown.
        if (mParcelFileDescriptor == null) {
            return;
        }

        try {
            mParcelFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * PowerManager.WakeLockを解放する。
     *
     * @param wakeLock
     */
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        // Releases only a held lock, since WakeLock.release on a lock that is not held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * パスから存在するファイルを取得する。
     *
     * @param path
     * @return
     */
    public static File getExistingFile(Context context, String path) {
        // Returns the File only if it exists; a SecurityException is logged and gives null. A null
        // path throws NullPointerException from the File constructor, which is not caught.
        try {
            File file = new File(path);
            if (file.exists()) {
                return file;
            }
        } catch (SecurityException e) {
            Logger.exception(LTAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * ストリームを閉じる。
     *
     * @param c
     */
    public static void closeQuietly(Closeable c) {
        // Swallows every Throwable from close, Errors included.
        if (c == null) {
            return;
        }

        try {
            c.close();
        } catch (Throwable e) {}
    }

    /**
     * ディレクトリを作成する。
     *
     * @param mContext
     * @param path
     * @return
     */
    public static boolean createDirectory(Context mContext, String path) {
        // Shows a toast only on failure: explorer_createdir_empty for an empty path,
        // explorer_createdir_exists when the path is already there, explorer_createdir_createerror
        // otherwise. An existing directory therefore returns false.
        File dir;
        boolean result = false;
        int message = R.string.explorer_createdir_createerror;

        if (TextUtils.isEmpty(path)) {
            message = R.string.explorer_createdir_empty;
        } else {
            try {
                dir = new File(path);
                if (!dir.exists()) {
                    // mkdirs also creates missing parents; its boolean is the method result.
                    result = dir.mkdirs();
                } else {
                    message = R.string.explorer_createdir_exists;
                }
            } catch (SecurityException e) {
                Logger.exception(LTAG, e.getMessage(), e);
            } catch (NullPointerException e) {
                // do nothing
            }
        }

        if (!result) {
            showLongToast(mContext, message);
        }

        return result;
    }

    /**
     * ファイルをコピーする。
     *
     * @param path
     * @param newPath
     * @return
     */
    public static boolean copyFile(Context mContext, String path, String newPath) {
        // Copies into a temp file beside the target, then replaces the target through renameFile,
        // which also starts media scans and shows its own toast on failure. A SecurityException
        // while copying deletes the temp file; an IOException is logged by the outer catch; both
        // return false.
        try {
            boolean result = true;
            File newf = new File(newPath);
            String prefix = "___";
            String suffix = ".tmp";
            // The temp file is created in the target's parent directory; a target path with no
            // parent makes createTempFile use the default temp directory.
            File tFile = File.createTempFile(prefix, suffix, newf.getParentFile());
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new BufferedInputStream(new FileInputStream(new File(path)));
                os = new BufferedOutputStream(new FileOutputStream(tFile));
                byte[] buf = new byte[1024];
                int len;
                // Streams in 1024-byte chunks until read returns -1.
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                // Flushes the buffered output before the streams are closed in the finally block.
                os.flush();
            } catch (SecurityException e) {
                result = false;
                Logger.exception(LTAG, e.getMessage(), e);
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }

            if (result) {
                // The old target is deleted first because renameFile refuses to overwrite an
                // existing file and would report explorer_rename_exsits.
                if (newf.exists()) newf.delete();
                return renameFile(mContext, tFile.getAbsolutePath(), newf.getAbsolutePath());
            }
            // Removes the partial temp file after a failed copy.
            tFile.delete();
            return false;
        } catch (SecurityException e) {
            Logger.exception(LTAG, e.getMessage(), e);
        } catch (IOException e) {
            Logger.exception(LTAG, e.getMessage(), e);
        }

        return false;
    }

    /**
     * メディアファイルを削除する。
     *
     * @param path
     * @param _id
     * @param mContext
     * @return
     */
    public static boolean deleteMediaFile(String path, int _id, Context mContext) {
        // Fails with explorer_delete_error when isExternalStorageReady is false, which includes
        // failing its write probe. The media row is removed when the file was deleted here or was
        // already missing, but the result is true only when this call deleted the file; an already
        // missing file gives false and the error toast.
        boolean result = false;
        if (!isExternalStorageReady()) {
            showShortToast(mContext, R.string.explorer_delete_error);
            return result;
        }
        // ファイルを削除し、メディアDBからも該当レコードを削除する。
        Uri uri = MediaQueryHelper.getInstance().getContentUri(_id);
        File file = new File(path);

        try {
            boolean deleted = false;
            if (file.exists()) {
                deleted = file.delete();
            }
            if (deleted || !file.exists()) {
                mContext.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                // notifyChange lets observers of this URI reload after the row is gone.
                mContext.getContentResolver().notifyChange(uri, null);
            }
            result = deleted;
        } catch (Exception e) {
            Logger.exceptionMessage(LTAG, e.getMessage());
        }
        if (result) {
            showShortToast(mContext, R.string.explorer_delete_success);
        } else {
            showShortToast(mContext, R.string.explorer_delete_error);
        }
        return result;
    }

    // すでに削除されているときもある
    public static boolean isMediaAvailable(String filePath, Context mContext) {
        boolean empty;
        try {
            empty = TextUtils.isEmpty(filePath);
        } catch (SecurityException e) {
            Logger.exception(LTAG, e.getMessage(), e);
            showShortToast(mContext, R.string.email_permission_audio_error);
            return false;
        }
        if (empty) {
            return false;
        }

        if (filePath.startsWith("file://")) {
            File file = new File(filePath.substring("file://".length()));
            if (file.isFile() && file.exists()) {
                return true;
            }
        }

        // content://の場合はクエリで存在を確認する。
        if (filePath.startsWith("content://")) {
            try {
                Cursor cursor = mContext.getContentResolver().query(Uri.parse(filePath), null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                // A SecurityException during the query counts as unavailable.
                return false;
            }
        }

        return false;
    }

    /**
     * ByteArrayがシフトジス符号化されているかチェックする。
     *
     * @param data
     * @return
     */
    private static boolean isValidShiftJis(byte[] data) {
        // Accepts bytes below 0x80 singly; any other byte must start a two-byte pair whose first
        // byte is in 0x81–0x9F or 0xE0–0xEF and whose second is in 0x40–0xFC but not 0x7F. A lead
        // byte at the end of the array fails. Example: {0x41, 0x82, 0xA0} passes; a lone 0xA0
        // fails.
        int index = 0;
        int size = data.length;

        while (index < size) {
            int b1 = data[index++] & 0xFF;

            if (b1 < 0x80) {
                continue;
            }

            if (index >= size) {
                return false;
            }

            int b2 = data[index++] & 0xFF;

            if ((0x81 > b1 || 0x9F < b1) && (0xE0 > b1 || 0xEF < b1)) {
                return false;
            }

            if (0x40 > b2 || 0xFC < b2 || 0x7F == b2) {
                return false;
            }
        }

        return true;
    }

    /**
     * 保存されているアプリのバージョンを取得する。
     *
     * @param context
     * @return
     */
    private static int getSavedVersion(Context context) {
        // Returns 0 when nothing has been saved, so on first run a positive version code always
        // differs in checkAndSaveVersion.
        return MediaExplorerSetting.getPrefInt(context, "key_app_current_version", 0);
    }

    /**
     * 入力された数値からpixelを算出して返す。
     *
     * @param context
     * @param input
     * @return
     */
    public static int spToPixels(Context context, int input) {
        // Multiplies by scaledDensity and rounds half up. Example: 3 at 1.5 gives 4.5, rounded to
        // 5; 15 at 1.75 gives 26.25, rounded to 26.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mng = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mng.getDefaultDisplay().getMetrics(metrics);

        float value = input * metrics.scaledDensity;

        // Building the BigDecimal from String.valueOf uses the float's shortest decimal form, so
        // 4.5 rounds up as written.
        BigDecimal bd = new BigDecimal(String.valueOf(value));
        BigDecimal round = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

        return round.intValue();
    }

    /**
     * プレイリストを取得、又は作成する。
     *
     * @param context
     * @param name(nullも可能)
     * @return
     */
    public static Uri getOrCreatePlaylist(Context context, String name) {
        // A blank or whitespace-only name shows input_null and returns null; a null name skips
        // that check.
        if (name != null && name.trim().length() == 0) {
            showLongToast(context, R.string.input_null);
            return null;
        }

        Uri uri = null;
        ContentResolver resolver = context.getContentResolver();
        Uri base = Playlists.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] { Playlists._ID };
        String select = Playlists.NAME + "=?";
        Cursor cursor = resolver.query(base, projection, select, new String[] { name }, null);

        if (cursor != null) {
            // A row is inserted only when no playlist has this name; an existing name leaves uri
            // null, so the method shows playlistname_error and returns null rather than the
            // existing playlist.
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues(1);
                values.put(Playlists.NAME, name);
                // DATE_ADDED is stored as System.currentTimeMillis().
                values.put(Playlists.DATE_ADDED, System.currentTimeMillis());
                uri = resolver.insert(base, values);
            }
            cursor.close();
        }

        if (uri == null) {
            showLongToast(context, R.string.playlistname_error);
        }

        return uri;
    }

    /**
     * Kind 13 sorts name sorts by BUCKET_DISPLAY_NAME, other kinds by TITLE; date sorting uses
     * DATE_TAKEN, and an unknown sortId returns null.
     */
    public static String getImageSortOrder(int sortId, int sortKind) {
        String order = null;
        if (sortId == R.id.menu_item_sort_name_up) {
            if (sortKind == 13) {
                order = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " asc";
            } else {
                order = MediaStore.Images.ImageColumns.TITLE + " asc";
            }
        } else if (sortId == R.id.menu_item_sort_name_down) {
            if (sortKind == 13) {
                order = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " desc";
            } else {
                order = MediaStore.Images.ImageColumns.TITLE + " desc";
            }
        } else if (sortId == R.id.menu_item_sort_date_up) {
            order = MediaStore.Images.ImageColumns.DATE_TAKEN + " asc";
        } else if (sortId == R.id.menu_item_sort_date_down) {
            order = MediaStore.Images.ImageColumns.DATE_TAKEN + " desc";
        } else if (sortId == R.id.menu_item_sort_size_up) {
            order = MediaStore.Images.ImageColumns.SIZE + " asc";
        } else if (sortId == R.id.menu_item_sort_size_down) {
            order = MediaStore.Images.ImageColumns.SIZE + " desc";
        }
        return order;
    }

    /**
     * 日付をyyyy/MM/dd形式の文字列に変換する。
     */
    public static String formatDate(long mili) {
        // 日付型を生成する
        Timestamp date = new Timestamp(mili);

        // 日付型のformat形式を指定し、文字列として出力する
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        // Formats with a new SimpleDateFormat in the default time zone and locale, so nothing is
        // shared between threads. Example: 0 ms gives "1970/01/01" when the zone is UTC.
        return dateFormat.format(date);
    }

    // ドット位置を検索して、拡張子を抜き出す
    public static String getFileExtension(String path) {
        // Returns the text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and no dot
        // gives null. A null path throws NullPointerException.
        int dot = path.lastIndexOf(".");
        if (dot < 0) {
            return null;
        }
        String extension = path.substring(dot + 1);
        return extension;
    }

    /**
     * Byte列をShiftJis符号化する。
     *
     * @param bytes
     * @return
     */
    public static String decodeShiftJis(byte[] bytes) {
        // First pass repacks the bytes, then the result is decoded as SJIS if it passes
        // isValidShiftJis; otherwise the original bytes are decoded with the platform default
        // charset. A null array returns "".
        if (bytes == null) {
            return "";
        }

        int src = 0;
        int dst = 0;
        int size = bytes.length;
        byte[] encoded = new byte[size];
        while (src < size) {
            // The byte widens to a signed int, so a high-bit byte is negative; the mask test below
            // still works because only the low bits are examined.
            int b1 = bytes[src++];
            // A zero byte ends the input; everything after it is dropped.
            if (b1 == 0) {
                break;
            }
            if ((b1 & 0x80) == 0) {
                encoded[dst++] = (byte) b1;
                continue;
            }
            if (src >= size) {
                // A high-bit byte with no following byte is dropped.
                break;
            }
            int b2 = bytes[src++];
            // Combines the low 6 bits of the second byte with the low 2 bits of the first shifted
            // into the top. Example: 0xC3 0xA9 gives (0xA9 & 0x3F) | (0x03 << 6) = 0x29 | 0xC0 =
            // 0xE9.
            b2 = (b2 & 0x3F) | ((b1 & 0x03) << 6);
            encoded[dst++] = (byte) (b2 & 0xFF);
        }

        // Trims the work buffer to the dst bytes actually written.
        byte[] encodedArray = new byte[dst];
        System.arraycopy(encoded, 0, encodedArray, 0, dst);

        try {
            if (isValidShiftJis(encodedArray)) {
                return new String(encodedArray, "SJIS");
            } else {
                return new String(bytes);
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * SmartBeatの再開通知を送信する。
     *
     * @param activity
     */
    public static void notifyResume(Activity activity) {
        // The crash-reporting resume notice is sent only on Gingerbread or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            SmartBeat.notifyOnResume(activity);
        }
    }

    /**
     * フォルダのリストアイコンを設定する。
     *
     * @param context
     * @param mView
     */
    public static void setFolderListIcon(Context context, ImageView mView) {
        // Throws IllegalStateException on null arguments; clears the background and sets the icon
        // chosen by getFolderListIconRes.
        if (context == null || mView == null) {
            throw new IllegalStateException();
        }
        int drawableRes = getFolderListIconRes(context);
        mView.setBackgroundDrawable(null);
        mView.setImageResource(drawableRes);
    }

    /**
     * ペースト完了ダイアログを表示する。
     *
     * @param context
     * @param name ペースト先のファイル名
     * @param listener OKボタンを押下した時のイベントリスナー
     */
    public static void showPasteConfirmDialog(Context context, String name, OnClickListener listener) {
        // The name is substituted with String.format into paste_confirm_message_format; cancel
        // does nothing beyond closing the dialog.
        String message = String.format(context.getString(R.string.paste_confirm_message_format), name);
        showConfirmDialog(context, context.getString(R.string.paste_confirm_title), message, listener);
    }

    /**
     * プレイリストから削除する。
     *
     * @param context
     * @param list
     * @param playlistId
     */
    public static void removeTracksFromPlaylist(Context context, int[] list, long playlistId) {
        // Defaults showNotify to true.
        removeTracksFromPlaylist(context, list, playlistId, true);
    }

    /**
     * プレイリストから削除する。
     *
     * @param context
     * @param list
     * @param playlistId
     * @param showNotify
     */
    public static void removeTracksFromPlaylist(Context context, int[] list, long playlistId, boolean showNotify) {
        // Deletes the member rows for the given audio ids from one playlist. A null list leaves
        // only the playlist id filter, clearing the playlist. With a list, the filter is rewritten
        // to target member _ID values found by a query.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        ContentResolver resolver = context.getContentResolver();
        StringBuffer whereclause = new StringBuffer();
        if (list != null) {
            whereclause.append(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            whereclause.append(" IN ");
            whereclause.append("(");
            // Ids are written as quoted values, e.g. {5, 9} with playlist 12 gives "audio_id IN
            // ('5','9') AND playlist_id='12'".
            String[] l = new String[list.length];
            String sep = "";
            for (int i = 0; i < list.length; i++) {
                whereclause.append(sep);
                whereclause.append("'");
                l[i] = String.valueOf(list[i]);
                whereclause.append(l[i]);
                whereclause.append("'");
                sep = ",";
            }
            whereclause.append(") ");
            whereclause.append("AND ");
        }

        whereclause.append(Playlists.Members.PLAYLIST_ID).append("='").append(playlistId).append("'");
        if (list != null) {
            // On Q and later the filter is rebuilt from scratch: every member row whose audio id
            // is in the list is targeted by its member _ID. If nothing matches, the IN list stays
            // empty and nothing is deleted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                whereclause = new StringBuffer();

                Cursor cur = resolver.query(uri, new String[] { Playlists.Members._ID, Playlists.Members.AUDIO_ID },
                        null, null, null);
                if (cur == null) {
                    return;
                }

                whereclause.append(Playlists.Members._ID).append(" IN ").append("(");
                String sep = "";
                while (cur.moveToNext()) {
                    // Every member row whose audio id is in the list is selected, so repeated
                    // occurrences of a track are all removed. Example: list {5, 9}, members _ID 1
                    // (audio 5), 2 (audio 7), 3 (audio 9) give "_id IN ('1','3') AND playlist_id =
                    // '12'".
                    long audioId = cur.getLong(cur.getColumnIndex(Playlists.Members.AUDIO_ID));
                    for (int track : list) {
                        if (audioId == track) {
                            int id = cur.getInt(cur.getColumnIndex(Playlists.Members._ID));
                            whereclause.append(sep).append("'").append(id).append("'");
                            sep = ",";
                            break;
                        }
                    }
                }
                whereclause.append(")");
                whereclause.append(" AND ");
                whereclause.append(Playlists.Members.PLAYLIST_ID).append(" = ").append("'").append(playlistId)
                        .append("'");

                cur.close();

            } else {
                // Pre-Q, the first filter finds the matching member rows, and their _ID values
                // become the final filter.
                Cursor cur = resolver.query(uri, new String[] { Playlists.Members._ID, Playlists.Members.AUDIO_ID },
                        whereclause.toString(), null, null);

                whereclause = new StringBuffer();
                if (cur != null) {
                    int lastId = 0;
                    whereclause.append(Playlists.Members._ID);
                    whereclause.append(" IN ");
                    whereclause.append("(");
                    String sep = "";
                    // With no matching rows the IN list stays empty and nothing is deleted.
                    while (cur.moveToNext()) {
                        int audioId = cur.getInt(cur.getColumnIndex(Playlists.Members.AUDIO_ID));
                        // A row is skipped when its audio id equals the previous row's, so of
                        // consecutive rows for one track only the first is removed; lastId starts
                        // at 0, so audio id 0 is never selected.
                        if (lastId != audioId) {
                            lastId = audioId;
                            int id = cur.getInt(cur.getColumnIndex(Playlists.Members._ID));
                            whereclause.append(sep).append("'").append(id).append("'");
                            sep = ",";
                        }
                    }

                    cur.close();
                    whereclause.append(") ");
                    whereclause.append("AND ");
                    whereclause.append(Playlists.Members.PLAYLIST_ID).append("='").append(playlistId).append("'");
                }
            }
        }

        // The deleted row count is formatted into playlist_menu_delete_audio for the toast.
        int numremoved = resolver.delete(uri, whereclause.toString(), null);
        if (showNotify) {
            Toast.makeText(context, context.getResources().getString(R.string.playlist_menu_delete_audio, numremoved),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 例外を無視してカーソルを閉じる。
     *
     * @param cursor
     */
    public static void closeCursorQuietly(Cursor cursor) {
        // Null is ignored and any Throwable from close is swallowed.
        if (cursor == null) {
            return;
        }

        try {
            cursor.close();
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * ストレージが利用可能かどうかチェックする。
     *
     * @return
     */
    private static boolean isStorageWritable() {
        // Uses the first listed subdirectory of external storage that is readable and writable, or
        // the nswPlayer folder created on demand; listFiles returns entries in no guaranteed
        // order. Writability is proven by creating and deleting a .probe file, and true is
        // returned only if both succeed.
        String path = Environment.getExternalStorageDirectory().toString();
        File file = new File(path);
        File[] files = file.listFiles();
        String canPath = null;
        // listFiles returns null when the directory cannot be listed; then no subfolder is probed.
        for (File child : files != null ? files : new File[0]) {
            child = new File(path + "/" + child.getName());
            if (child.isDirectory() && child.canRead() && child.canWrite()) {
                canPath = child.getAbsolutePath();
                break;
            }
        }

        if (canPath == null) {
            canPath = Environment.getExternalStorageDirectory().toString() + "/nswPlayer";
        }
        file = new File(canPath);
        try {
            if (!file.isDirectory() && !file.mkdirs()) {
                // ディレクトリが作成できない場合
                return false;
            }

            File probe = new File(canPath, ".probe");
            // A leftover .probe is removed first so that createNewFile can report a fresh
            // creation.
            if (probe.exists()) {
                probe.delete();
            }

            if (probe.createNewFile()) {
                return probe.delete();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // 書き込み不可の場合
            e.printStackTrace();
        }

        return false;
    }

    /**
     * ファイルのリネームを行う。
     *
     * @param context
     * @param path
     * @param name
     * @return
     */
    public static boolean renameFile(Context context, String path, String name) {
        // name is the full destination path, not just a file name. Fails with
        // explorer_rename_empty for an empty name and explorer_rename_exsits when the destination
        // exists; other failures show explorer_rename_error.
        boolean ret = false;
        int message = R.string.explorer_rename_error;
        if (TextUtils.isEmpty(name)) {
            message = R.string.explorer_rename_empty;
        } else {
            try {
                File oldFile = new File(path);
                File newFile = new File(name);
                if (newFile.exists()) {
                    message = R.string.explorer_rename_exsits;
                } else {
                    ret = oldFile.renameTo(newFile);

                    if (ret) {
                        // On success both paths are scanned: the new path so the media store picks
                        // it up, the old one so MediaScanClient can drop its stale record.
                        new MediaScanClient(context, newFile);
                        new MediaScanClient(context, oldFile);
                    }
                }
            } catch (SecurityException e) {
                Logger.exception(LTAG, e.getMessage(), e);
            }
        }

        if (!ret) {
            showLongToast(context, message);
        }

        return ret;
    }

    /**
     * Connects to the media scanner on construction, scans the one file once connected, and on
     * completion deletes the returned media record if the file no longer exists. It then
     * disconnects and clears context, also when that deletion throws, before rethrowing.
     */
    public static class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mediaScanner;
        private File file;
        private Context context;

        public MediaScanClient(Context context, File file) {
            this.context = context;
            this.file = file;
            mediaScanner = new MediaScannerConnection(context, this);
            mediaScanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file extension.
            mediaScanner.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            if (uri != null) {
                try {
                    Logger.debug(LTAG, new StringBuffer("Delete Path=").append(path).append("  Uri=")
                            .append(uri.toString()).toString());
                    File file = getExistingFile(context, path);
                    if (file == null) {
                        // Only a record whose file is gone is deleted, such as the old path after
                        // a rename.
                        context.getContentResolver().delete(uri, null, null);
                    }
                } catch (Throwable e) {
                    mediaScanner.disconnect();
                    context = null;
                    throw e;
                }
            }

            mediaScanner.disconnect();
            context = null;
        }
    }

    /**
     * SDKのバージョンを取得する。
     *
     * @return
     */
    public static int getSdkVersion() {
        // Parses the Build.VERSION.SDK string; if it is not a number, 3 is returned.
        int version = 3;
        try {
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            // 現状は何もしなくてよい
        }
        return version;
    }

    /**
     * フォルダのリストアイコンを取得する。
     *
     * @return フォルダのリストアイコンのID
     */
    public static int getFolderListIconRes(Context context) {
        // Picks the themed folder list icon; 2, 3, 4 and unlisted values keep
        // list_listicon_folder.
        String cstr = PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_coloration",
                "0");
        int coloration = Integer.valueOf(cstr);

        int drawableRes = R.drawable.list_listicon_folder;

        switch (coloration) {
        case 0:
            drawableRes = R.drawable.list_listicon_folder;
            break;
        case 1:
            drawableRes = R.drawable.black_list_listicon_folder;
            break;
        case 2:
        case 3:
        case 4:
            drawableRes = R.drawable.list_listicon_folder;
            break;
        case 5:
            drawableRes = R.drawable.pastel_list_listicon_folder;
            break;
        }

        return drawableRes;
    }

    /**
     * MediaTabActivityのリストアダプタ作成する。
     *
     * @param context
     * @param adapterType
     * @return
     */
    public static TabViewProvider createListAdapter(Context context, int adapterType) {
        // The context's class must be exactly MediaTabActivity, so a subclass also throws
        // IllegalStateException. Type 0 builds AudioTabView, 2 VideoTabView, 8 AlbumTabView, and 1
        // or any other value TabHeaderView, each given the parsed coloration.
        if (context == null || context.getClass() != MediaTabActivity.class) {
            throw new IllegalStateException();
        }
        String cstr = PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_coloration",
                "0");
        int coloration = Integer.valueOf(cstr);

        TabViewProvider tabView = null;

        switch (adapterType) {
        case 0:
            tabView = new AudioTabView(context, coloration);
            break;
        case 1:
            tabView = new TabHeaderView(context, coloration);
            break;
        case 2:
            tabView = new VideoTabView(context, coloration);
            break;
        case 8:
            tabView = new AlbumTabView(context, coloration);
            break;
        default:
            tabView = new TabHeaderView(context, coloration);
            break;
        }
        return tabView;
    }

    /**
     * 種類ごとに対応したAdapterOptionクラスの作成
     *
     * @param typeString
     * @return AdapterOptionsのインスタンス
     */
    public static AdapterOptions createAdapterForType(Context context, String typeString) {
        // "audio" gets AudioAdapterOptions sized with 150 sp converted by spToPixels; "video" and
        // "image" get their options classes; any other string, or null, returns null.
        AdapterOptions options = null;

        if ("audio".equals(typeString)) {
            options = new AudioAdapterOptions(context, spToPixels(context, 150));
        } else if ("video".equals(typeString)) {
            options = new VideoAdapterOptions(context);
        } else if ("image".equals(typeString)) {
            options = new ImageAdapterOptions(context);
        }

        return options;
    }

    /**
     * フルスクリーン表示にする。
     *
     * @param activity
     */
    public static void setFullscreen(Activity activity) {
        // requestWindowFeature must run before the activity sets its content view, so this has to
        // be called early in onCreate.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);// タイトルバーを隠す
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// ステータスバー削除
    }

    /**
     * プレイリストアイコンを設定する。
     *
     * @param context
     * @param mView
     */
    public static void setPlaylistIcon(Context context, ImageView mView) {
        // Throws IllegalStateException on null arguments; 1 and 5 pick themed playlist icons,
        // every other value keeps list_listicon_playlist.
        if (context == null || mView == null) {
            throw new IllegalStateException();
        }

        String cstr = PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_coloration",
                "0");
        int coloration = Integer.valueOf(cstr);

        int drawableRes = R.drawable.list_listicon_playlist;
        switch (coloration) {
        case 0:
        case 2:
        case 3:
        case 4:
            drawableRes = R.drawable.list_listicon_playlist;
            break;
        case 1:
            drawableRes = R.drawable.black_list_listicon_playlist;
            break;
        case 5:
            drawableRes = R.drawable.pastel_list_listicon_playlist;
            break;
        }
        mView.setBackgroundDrawable(null);
        mView.setImageResource(drawableRes);
    }

    /**
     * エラーダイアログを表示する。
     *
     * @param context
     * @param title ダイアログのタイトル
     * @param message
     */
    public static void showErrorDialog(Context context, String title, String message) {
        // A null listener on the OK button means a tap only dismisses the dialog.
        new AlertDialog.Builder(context, R.style.DialogStyle).setMessage(message).setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(context.getString(android.R.string.ok), null).show();
    }

    /**
     * 指定されたContentTypeがサポートされているかどうか
     *
     * @param contentTypeText
     * @return 可:true / 不可:false
     */
    public static boolean isAudioOrVideoType(String contentTypeText) {
        // Case-sensitive prefix check: "audio/mpeg" and "video/mp4" pass, "Audio/mpeg" fails, and
        // null or empty input returns false.
        if (contentTypeText == null || contentTypeText.length() == 0) {
            return false;
        }
        return contentTypeText.startsWith("audio") || contentTypeText.startsWith("video");
    }

    /**
     * ピクチャアイコンを取得する。
     *
     * @param context
     * @return ピクチャアイコンのID
     */
    public static int getPictureThumbnailRes(Context context) {
        // Throws IllegalStateException for a null context; 1 and 5 pick themed icons, all other
        // values keep list_thumbnailicon_picture.
        if (context == null) {
            throw new IllegalStateException();
        }
        String cstr = PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_coloration",
                "0");
        int coloration = Integer.valueOf(cstr);

        int drawableRes = R.drawable.list_thumbnailicon_picture;

        switch (coloration) {
        case 0:
            drawableRes = R.drawable.list_thumbnailicon_picture;
            break;
        case 1:
            drawableRes = R.drawable.black_list_thumbnailicon_picture;
            break;
        case 2:
        case 3:
        case 4:
            drawableRes = R.drawable.list_thumbnailicon_picture;
            break;
        case 5:
            drawableRes = R.drawable.pastel_list_thumbnailicon_picture;
            break;
        }

        return drawableRes;
    }

    /**
     * 単位をDPからPXに変換する。
     *
     * @param context
     * @param dp
     * @return
     */
    public static int dpToPixels(Context context, int dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mng = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mng.getDefaultDisplay().getMetrics(metrics);
        // Truncates instead of rounding, unlike spToPixels: 3 dp at density 1.5 gives 4.5, cast to
        // 4.
        return (int) (dp * metrics.density);
    }

    /**
     * 入力された文字列を正規化して返す。
     *
     * @param text
     * @return
     */
    public static String normalizeEncoding(String text) {
        String result = "";
        if (!TextUtils.isEmpty(text)) {
            // getBytes uses the platform default charset, and decodeShiftJis repacks those bytes;
            // null or empty input returns "".
            byte[] b = text.getBytes();
            result = decodeShiftJis(b);
        }

        return result;
    }

    /**
     * froyo or above
     *
     * @return
     */
    public static boolean isFroyoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * サムネイルがない場合のアイコンを取得する。
     *
     * @param context
     * @return サムネイルがない場合のアイコンのID
     */
    public static int getNoImageThumbnailRes(Context context) {
        // Throws IllegalStateException for a null context; 1 and 5 pick themed icons, all other
        // values keep list_thumbnailicon_noimage.
        if (context == null) {
            throw new IllegalStateException();
        }
        String cstr = PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_coloration",
                "0");
        int coloration = Integer.valueOf(cstr);

        int drawableRes = R.drawable.list_thumbnailicon_noimage;

        switch (coloration) {
        case 0:
            drawableRes = R.drawable.list_thumbnailicon_noimage;
            break;
        case 1:
            drawableRes = R.drawable.black_list_thumbnailicon_noimage;
            break;
        case 2:
        case 3:
        case 4:
            drawableRes = R.drawable.list_thumbnailicon_noimage;
            break;
        case 5:
            drawableRes = R.drawable.pastel_list_thumbnailicon_noimage;
            break;
        }

        return drawableRes;
    }

    /**
     * アプリのバージョンを保存する。
     *
     * @param context
     * @param code
     */
    private static void saveVersion(Context context, int code) {
        // Stored under the same key that getSavedVersion reads.
        MediaExplorerSetting.putPrefInt(context, "key_app_current_version", code);
    }

    /**
     * Toastを表示する。
     *
     * @param context
     * @param message
     */
    public static void showToast(Context context, String message) {
        // Shows the given text for Toast.LENGTH_SHORT.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Gingerbread or later
     *
     * @return
     */
    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * 動画アイコンを取得する。
     *
     * @param context
     * @return 動画アイコンのID
     */
    public static int getMovieThumbnailRes(Context context) {
        // Throws IllegalStateException for a null context; 1 and 5 pick themed icons, all other
        // values keep list_thumbnailicon_movie.
        if (context == null) {
            throw new IllegalStateException();
        }
        String cstr = PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_coloration",
                "0");
        int coloration = Integer.valueOf(cstr);

        int drawableRes = R.drawable.list_thumbnailicon_movie;

        switch (coloration) {
        case 0:
            drawableRes = R.drawable.list_thumbnailicon_movie;
            break;
        case 1:
            drawableRes = R.drawable.black_list_thumbnailicon_movie;
            break;
        case 2:
        case 3:
        case 4:
            drawableRes = R.drawable.list_thumbnailicon_movie;
            break;
        case 5:
            drawableRes = R.drawable.pastel_list_thumbnailicon_movie;
            break;
        }

        return drawableRes;
    }

    /**
     * 長い期間のToastを表示する。
     *
     * @param context
     * @param id
     */
    public static void showLongToast(Context context, int id) {
        // Takes a string resource id, not text, and shows it for Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(context, id, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Honeycomb or later.
     *
     * @return
     */
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * HONEYCOMB_MR1以降かどうかを判定する。
     *
     * @return
     */
    public static boolean isHoneycombMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * アプリのバージョンコードを取得する。
     *
     * @param context
     * @return
     */
    public static int getAppVersionCode(Context context) {
        // Returns 0 if the package lookup throws NameNotFoundException.
        PackageManager packageManager = context.getPackageManager();
        int version = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 短い期間のToastを表示する。
     *
     * @param context
     * @param id
     */
    public static void showShortToast(Context context, int id) {
        // Takes a string resource id and shows it for Toast.LENGTH_SHORT.
        Toast toast = Toast.makeText(context, id, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * アプリのバージョン名を取得する。
     *
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        // Returns "" if the package lookup throws NameNotFoundException.
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * MediaButton受信登録・解除用のメソッドを取得する。
     */
    private static void initMediaButtonReceiver() {
        // Each lookup runs only while its field is null, so repeat calls do nothing once both are
        // found. If the first getMethod throws, the second is never attempted and both stay null.
        try {
            if (registerReceiverMethod == null) {
                Class<?>[] paramTypes = new Class[] { ComponentName.class };
                registerReceiverMethod = AudioManager.class.getMethod("registerMediaButtonEventReceiver", paramTypes);
            }

            if (unregisterReceiverMethod == null) {
                Class<?>[] paramTypes = new Class[] { ComponentName.class };
                unregisterReceiverMethod = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver",
                        paramTypes);
            }
        } catch (NoSuchMethodException nsme) {
            // Method doesn't exist, all is ok, that means current api does not
            // have special button receiver methods
        }
    }

    /**
     * AudioManagerを初期化する。
     *
     * @param context
     */
    private static void initAudioManager(Context context) {
        // Overwrites both static fields on every call; the receiver component points at
        // AudioPlayReceiver in this app's package.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(context.getPackageName(), AudioPlayReceiver.class.getName());
    }

    /**
     * 機種依存の動作が存在するかどうかをチェックする。
     *
     * @return
     */
    private static boolean isSpecialDevice() {
        // Compares Build.MODEL with one model string, ignoring case; isJapanCarrier treats a match
        // like a ready SIM.
        boolean isSpecial = Build.MODEL.equalsIgnoreCase("ISW12HT");
        return isSpecial;
    }

    /**
     * 外部ストレージが利用可能な状態か判定します。
     *
     * @return 利用可能であればtrue
     */
    public static boolean isExternalStorageReady() {
        // Only a mounted state goes on to the write probe in isStorageWritable; read-only and
        // every other state return false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return isStorageWritable();
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            return false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
            return false;
        }
    }

    /**
     * 日本のキャリアかどうかを判定する。
     *
     * @return
     */
    public static boolean isJapanCarrier(Context context) {
        // All three must hold: a ready SIM or the isSpecialDevice match, a network country ISO of
        // "jp", and a default locale equal to Locale.JAPAN, so a locale of language "ja" with no
        // country fails.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm.getSimState() == TelephonyManager.SIM_STATE_READY || isSpecialDevice())
                && "jp".equals(tm.getNetworkCountryIso())
                && Locale.JAPAN.equals(Locale.getDefault());
    }

    /**
     * MediaControllerを解除する。
     */
    public static void unregisterMediaButtonReceiver() {
        // Returns when the method was not found; otherwise invokes on the audioManager stored by
        // the last registerMediaButtonReceiver call. A failure inside the invoked method is
        // unwrapped and rethrown as its RuntimeException or Error, or wrapped in a
        // RuntimeException.
        try {
            if (unregisterReceiverMethod == null) {
                return;
            }
            unregisterReceiverMethod.invoke(audioManager, mediaButtonReceiver);
        } catch (InvocationTargetException ite) {
            // this can't happen, but just in case
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            System.err.println("unexpected " + ie);
        }
    }

    /**
     * アプリバージョンをチェックする。
     *
     * @param context
     */
    public static boolean checkAndSaveVersion(Context context) {
        // Returns true and saves the current code when it differs from the stored one, which
        // includes first run since the stored default is 0. Example: stored 0, current 12 saves 12
        // and returns true; the next call returns false.
        int currentCode = getAppVersionCode(context);
        int savedCode = getSavedVersion(context);
        if (currentCode != savedCode) {
            saveVersion(context, currentCode);
            return true;
        }

        return false;
    }

    /**
     * MediaControllerを有効にする。
     *
     * @param context
     */
    public static void registerMediaButtonReceiver(Context context) {
        // Returns when the method was not found; otherwise refreshes audioManager and the receiver
        // component, then registers. Exceptions from the invoked method are unwrapped the same way
        // as in unregisterMediaButtonReceiver.
        try {
            if (registerReceiverMethod == null) {
                return;
            }
            initAudioManager(context);
            registerReceiverMethod.invoke(audioManager, mediaButtonReceiver);
        } catch (InvocationTargetException ite) {
            // this can't happen, but just in case
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            Logger.error(LTAG, "unexpected " + ie);
        }
    }

    /**
     * デフォルトカラーリングかどうかをチェックする。
     *
     * @param context
     * @return カラーリングが0,1,5の場合true
     */
    public static boolean isDefaultColoration(Context context) {
        // Colorations 0, 1 and 5 return true; 2, 3, 4 and any unlisted value return false.
        String cstr = PreferenceManager.getDefaultSharedPreferences(context).getString("key_preference_coloration",
                "0");
        int coloration = Integer.valueOf(cstr);

        boolean isDefault = false;
        switch (coloration) {
        case 0:
        case 1:
            isDefault = true;
            break;
        case 2:
        case 3:
        case 4:
            isDefault = false;
            break;
        case 5:
            isDefault = true;
            break;
        }

        return isDefault;
    }

    /**
     * アプリケーション情報ダイアログを表示する。
     *
     * @param context
     */
    public static void showAppInfoDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The info layout is inflated without a parent, and its info_ver text shows the version
        // name formatted into office_ver.
        View infoView = inflater.inflate(R.layout.layout_info, null);
        TextView verText = infoView.findViewById(R.id.info_ver);
        String ver = MediaExplorerUtils.getAppVersionName(context);
        verText.setText(String.format(context.getResources().getString(R.string.office_ver), ver));
        // The dialog has no buttons; it is closed by the usual back or outside-touch dismissal.
        new AlertDialog.Builder(context, R.style.DialogStyle).setIcon(R.drawable.appicon)
                .setTitle(context.getString(R.string.app_name_detail)).setView(infoView).show();
    }
}
