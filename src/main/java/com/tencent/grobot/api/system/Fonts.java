/*
 * Keeps a process-wide list of extra fonts and records each font's name and file path in the
 * "settings_grobot" SharedPreferences so the list can be rebuilt. findAndDownloadFont downloads a
 * font to a .temp file named by the MD5 of its URL. onDownloadFontResponse then renames that file
 * on success, and saveFontInfo records it. LoadExtraFonts reads the records back and adds every
 * font whose file exists to the list; addLocalFonts adds a given font directly.
 */
package com.tencent.grobot.api.system;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.grobot.api.common.ApiLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 字体管理。
 */
public class Fonts {

    private final static String TAG = "Fonts";
    private static final String SUFFIX_TEMP = ".temp";

    private Fonts() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    /**
     * Entries are only appended within this class, so loading the same fonts twice lists them
     * twice.
     */
    private static final ArrayList<FontInfo> loadedFonts = new ArrayList<>();

    public static class FontInfo {
        public String name;
        public String path;
        public int typeface;

        public FontInfo(String name, String path, int typeface) {
            this.name = name;
            this.path = path;
            this.typeface = typeface;
        }
    }

    /**
     * 加载已保存的额外字体
     *
     * @param context Android 上下文（Context）
     */
    public static void LoadExtraFonts(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings_grobot", Activity.MODE_PRIVATE);
        Set<String> fontNames = settings.getStringSet("grobot_extra_fonts", new HashSet<>());
        for (String fontName : fontNames) {
            String fontPath = settings.getString("grobot_extra_font_" + fontName, "");
            if (TextUtils.isEmpty(fontPath)) {
                continue;
            }
            String path = Files.getInnerFilesDir("grobot" + File.separator + "font");
            // A stored path is either absolute, as addLocalFonts may save it, or the bare MD5 file
            // name a download saves, resolved against the grobot/font folder.
            File file = new File(fontPath).isAbsolute() ? new File(fontPath) : new File(path, fontPath);
            if (file.exists() && file.isFile()) {
                loadedFonts.add(new FontInfo(fontName, file.getAbsolutePath(), 0));
            }
        }
    }

    /**
     * 添加本地字体文件路径
     *
     * @param context Android 上下文（Context）
     * @param info 字体信息
     */
    public static void addLocalFonts(Context context, FontInfo info) {

        //保存字体的名称、路径信息
        saveFontInfo(context, info);

        loadedFonts.add(info);
    }

    /**
     * 字体是否存在，如果否立即下载
     *
     * @param context Android 上下文（Context）
     * @param fontName 字体名称
     * @param fontUrl 字体下载连接
     * @return true：已经下载了
     */
    public static boolean findAndDownloadFont(Context context, final String fontName, final String fontUrl) {

        if (TextUtils.isEmpty(fontName) || TextUtils.isEmpty(fontUrl)) {
            return false;
        }

        // A true answer from HTTPS.has ends the call with false before any preference or file is
        // touched.
        if(HTTPS.has(fontUrl)){
            return false;
        }

        SharedPreferences settings = context.getSharedPreferences("settings_grobot", Activity.MODE_PRIVATE);
        String fontPath = settings.getString("grobot_extra_font_" + fontName, "");

        String path = Files.getInnerFilesDir("grobot" + File.separator + "font");

        //已保存的字体文件是否存在
        if (!TextUtils.isEmpty(fontPath)) {
            File file = new File(fontPath).isAbsolute() ? new File(fontPath) : new File(path, fontPath);
            if (file.exists() && file.isFile()) {
                return true;
            }
        }

        //文件名为字体Url的MD5
        String urlMd5 = Encrypt.md5(fontUrl);
        File file = new File(path, urlMd5);
        File temp = new File(path, urlMd5 + SUFFIX_TEMP);

        // 检查是否已存在该文件
        if (file.exists()) {
            // A file left by an earlier download counts as found. Its path is not the temp path,
            // so the handler renames nothing, and the record is written here instead. A directory
            // with that name is removed so a download can later be renamed into place.
            if (file.isFile()) {
                // 文件已存在，视为有效
                onDownloadFontResponse(fontName, fontUrl, 0, file.getAbsolutePath());
                saveFontInfo(context, new FontInfo(fontName, urlMd5, 0));
                return true;
            } else {
                Files.deleteRecursive(file);
            }
        }
        // 删除临时文件，包括文件或目录；
        if (temp.exists()) {
            // A leftover temp file or directory is removed so the new download starts fresh.
            Files.deleteRecursive(temp);
        }

        // 先下载到临时文件
        HTTPS.download(fontUrl, temp.getAbsolutePath(), new HTTPS.BaseListener() {
            @Override
            public void onHttpResponse(int code, String raw) {
                onDownloadFontResponse(fontName, fontUrl, code, raw);
            }
        });
        // False means the font is not ready yet. It becomes usable only after the callback renames
        // the temp file, and it joins getLoadedFonts only on a later LoadExtraFonts.
        return false;
    }


    /**
     * 获取下载并导入的字体列表
     */
    public static ArrayList<FontInfo> getLoadedFonts() {
        return loadedFonts;
    }

    /**
     * 下载后重命名
     */
    private static void onDownloadFontResponse(String fontName,String fontUrl,int code, String savePath){
        ApiLog.d(TAG, "donwload finish, code=" + code);

        if (code == 0) {
            Context context = AppContexts.host();
            if (context == null) {
                // Only a successful code needs the Context, and without one this throws instead of
                // dropping the record.
                throw new IllegalStateException("context is null.");
            }
            String dir = Files.getInnerFilesDir("grobot" + File.separator + "font");

            String fileName = Encrypt.md5(fontUrl);

            File file = new File(dir, fileName);
            File temp = new File(dir, fileName + SUFFIX_TEMP);

            // 去除结尾的 .temp
            if (temp.getAbsolutePath().equals(savePath)) {
                // doRename
                if (temp.renameTo(file)) {

                    //保存本次下载字体的名称、路径信息
                    FontInfo info = new FontInfo(fontName,fileName,0);
                    // The record holds only the MD5 file name, so readers resolve it against the
                    // font folder.
                    saveFontInfo(context, info);
                }
            }

        }
    }

    /**
     * 保存字体名称、路径信息
     */
    private static void saveFontInfo(Context context, FontInfo info){

        SharedPreferences settings = context.getSharedPreferences("settings_grobot", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("grobot_extra_font_" + info.name, info.path);

        //名称放入队列
        Set<String> nameSet = settings.getStringSet("grobot_extra_fonts", new HashSet<>());
        // The set from getStringSet must not be modified, so a copy takes the new name. Re-adding
        // an existing name leaves the set unchanged, while its path entry is overwritten.
        Set<String> nameSetCopy = new HashSet<>(nameSet);
        nameSetCopy.add(info.name);
        editor.putStringSet("grobot_extra_fonts", nameSetCopy);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }
}
