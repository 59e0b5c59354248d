/*
 * Fixed int identifiers named for messages about asset downloads and their failures, loading retry
 * or exit, and an unsupported OS.
 */
package com.alletia.flutter.im;

public final class StringRes {
    public static final int download_failed = 0x7f100077;
    public static final int download_storage_err = 0x7f100078;
    public static final int downloading_assets = 0x7f100079;
    public static final int loading_retry = 0x7f10008b;
    public static final int loading_exit = 0x7f10008a;
    public static final int not_support_cur_sys_os = 0x7f1000c8;
}
