/*
 * Extracts a zip archive into a destination folder on whatever thread runs it, while other threads
 * poll its state. run delegates to unZipForThread, which streams each entry to disk and adds every
 * chunk's byte count to a running total. It also moves the status from empty through Processing to
 * Success or Fail. Each value has its own lock, so the getters can be called while extraction
 * runs.
 */
package com.tencent.quantum.share;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//Runnable接口的子类，功能是将传入的zip文件解压到传入的文件夹路径中
public class UnzipRunable implements Runnable {
    private final String TAG = "UnzipRunable";

    private static final String STATUS_Success = "Success";
    private static final String STATUS_Fail = "Fail";
    private static final String STATUS_Processing = "Processing";

    /**
     * Separate locks mean reading the status never waits on a progress update, and vice versa.
     */
    private final Object porgressLock = new Object();
    private final Object eventTypeLock = new Object();

    /**
     * Total uncompressed bytes written across all entries; it is never reset, so running the same
     * instance again keeps adding to the old total.
     */
    private long progress = 0;
    /**
     * Stays empty until the first chunk is written, so an archive holding only directories, or no
     * entries, goes straight from empty to Success.
     */
    private String EventType = "";

    public final String zipFile;
    public final String destFilder;
    public UnzipRunable(final String zipFile, final String destFilder){
        this.zipFile = zipFile;
        this.destFilder = destFilder;
    }

    public String getEventType() {
        synchronized (eventTypeLock){
            return this.EventType;
        }
    }

    public long getProgress() {
        synchronized (porgressLock){
            return this.progress;
        }
    }

    /**
     * The cast converts add to long before the addition, so any fraction is dropped.
     */
    public void plusProgress(float add) {
        synchronized (porgressLock){
            this.progress += (long) add;
        }
    }

    @Override
    public void run(){
        Log.d(TAG, "运行于线程：" + Thread.currentThread().getName());

        // The result is only logged here; other threads learn the outcome through getEventType.
        if(unZipForThread(zipFile, destFilder)){
            Log.d(TAG, "运行成功");
        }else{
            Log.d(TAG, "运行失败");
        }
    }

    public void setEventType(String s) {
        synchronized (eventTypeLock){
            this.EventType = s;
        }
    }

    public boolean unZipForThread(String zipFilePath, String destDirPath) {
        try {
            /* 如果解压目标文件夹不存在，创建该文件夹 */
            File file = new File(destDirPath);
            if(!file.exists()){
                file.mkdirs();
                Log.d(TAG, "File Dir Not exists, Make it!");
            }
            // 目标文件夹的规范路径，用于拦截写到目标文件夹之外的条目
            String destCanonicalPath = file.getCanonicalPath();
            // The trailing separator makes the prefix check exact: with destination /data/out, an
            // entry resolving to /data/outside/x would otherwise pass, while ../x resolving to
            // /data/x fails either way.
            if (!destCanonicalPath.endsWith(File.separator)) {
                destCanonicalPath += File.separator;
            }
            FileInputStream fileInputStream = new FileInputStream(zipFilePath);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            try {
            ZipEntry zipEntry = null;
            byte[] buffer = new byte[1024 * 8];
            int count = 0;
            Log.d(TAG, "Begin Unzip...");

            /* 读取整个zip文件中的每一个ZipEntry，创建好流和文件。然后将读出来的字节数组写入到文件中。 */
            while((zipEntry = zipInputStream.getNextEntry()) != null)
            {
                String strEntryName = zipEntry.getName();
                File ft = new File(destDirPath, strEntryName);
                // 跳过路径落在目标文件夹之外的条目
                if (!ft.getCanonicalPath().startsWith(destCanonicalPath)) {
                    continue;
                }

                // An entry can name a file whose folder has no entry of its own or comes later, so
                // parents are created on demand.
                File parentFile = ft.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs();
                }
                // 如果是目录，直接创建该目录
                if(zipEntry.isDirectory()){
                    Log.d(TAG, "Find Zip Dirs, make for dest");
                    ft.mkdirs();
                }
                else {
                    FileOutputStream fileOutputStream = null;
                    fileOutputStream = new FileOutputStream(ft);
                    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                    try {
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop copies exactly one file.
                    while((count = zipInputStream.read(buffer)) != -1){
                        bos.write(buffer, 0, count);
                        this.plusProgress(count);
                        this.setEventType(STATUS_Processing);
                    }
                    } finally {
                        bos.close();
                    }
                    zipInputStream.closeEntry();
                }
            }
            } finally {
                zipInputStream.close();
            }
            // Reached only after every entry has been handled and the stream has been closed.
            this.setEventType(STATUS_Success);
            Log.d(TAG, "Unzip Success");
            return true;

        } catch (IOException e) {
            Log.d(TAG, "UnZip Failed");
            this.setEventType(STATUS_Fail);
            e.printStackTrace();
            return false;
        }
    }
}
