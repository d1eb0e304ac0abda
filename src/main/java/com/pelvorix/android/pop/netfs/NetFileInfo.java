/*
 * A plain record filled in by the file system: path is the full path, name is its last part, and
 * size is in bytes.
 */
package com.pelvorix.android.pop.netfs;

/**
 * One file or folder of a network file system, as the file manager shows it.
 */
public class NetFileInfo {
    public String path;
    public String name;
    /** milliseconds */
    public long lastModifiedTime;
    public boolean readable;
    public boolean writable;
    public boolean hidden;
    public boolean isDirectory;
    public long size;
    public int folder_type;
}
