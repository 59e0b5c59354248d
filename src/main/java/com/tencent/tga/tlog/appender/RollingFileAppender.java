package com.tencent.tga.tlog.appender;

import com.tencent.tga.tlog.Level;
import com.tencent.tga.tlog.layout.Layout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends one line per call to a file. When the file passes the maximum size it is rolled: name.1
 * becomes name.2 and so on up to the backup index, the oldest is dropped, and the file becomes
 * name.1.
 */
public class RollingFileAppender implements Appender {

    private final Layout layout;
    private final File file;
    private int maxBackupIndex = 1;
    private long maximumFileSize = 10 * 1024 * 1024;

    /**
     * Creates the file's folder; unless append is set, the file starts empty.
     */
    public RollingFileAppender(Layout layout, String fileName, boolean append) throws IOException {
        this.layout = layout;
        this.file = new File(fileName);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        new FileWriter(file, append).close();
    }

    public void setMaxBackupIndex(int maxBackupIndex) {
        this.maxBackupIndex = maxBackupIndex;
    }

    public void setMaximumFileSize(long maximumFileSize) {
        this.maximumFileSize = maximumFileSize;
    }

    @Override
    public synchronized void append(Level level, String tag, String msg) {
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(layout.format(level, tag, msg));
            writer.write('\n');
        } catch (IOException e) {
            return;
        }
        if (file.length() > maximumFileSize) {
            rollOver();
        }
    }

    private void rollOver() {
        String path = file.getPath();
        new File(path + "." + maxBackupIndex).delete();
        for (int i = maxBackupIndex - 1; i >= 1; i--) {
            new File(path + "." + i).renameTo(new File(path + "." + (i + 1)));
        }
        if (maxBackupIndex > 0) {
            file.renameTo(new File(path + ".1"));
        } else {
            file.delete();
        }
    }
}
