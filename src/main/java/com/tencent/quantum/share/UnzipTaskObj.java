/*
 * Holds a snapshot of an unzip task: its status, byte count, archive path and output folder. The
 * constructor stores zipFile as zipPath and destFilder as outputDir.
 */
package com.tencent.quantum.share;

// 解压任务的状态：事件类型、进度、zip路径和输出目录
public class UnzipTaskObj {
    public UnzipTaskObj(String EventType, long progress, String zipFile, String destFilder){
        this.EventType = EventType;
        this.progress = progress;
        this.zipPath = zipFile;
        this.outputDir = destFilder;
    }

    //UnzipTaskObj的数据成员
    String EventType;
    long progress;
    String zipPath;
    String outputDir;
}
