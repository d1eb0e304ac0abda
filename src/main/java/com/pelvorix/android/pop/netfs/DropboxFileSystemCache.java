/*
 * Keeps file metadata for each account in two maps: one from a host string to a server id, and one
 * from an entry id to an entry whose path identifies it within that account. Callers register a
 * host with addServer, get its id with getServerId, and pass that id with every lookup or change;
 * a result of 0 means no such host or path. Paths are compared after one trailing slash is
 * dropped, by scanning every entry, so each lookup costs the size of the whole cache. instance()
 * keeps one shared cache for the folder last given to setPath, so setPath must come before the
 * first instance() meant to see it.
 */
package com.pelvorix.android.pop.netfs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

/**
 * The memory cache of Dropbox metadata. Accounts are hosts ("name@Dropbox") with ids from 1 up;
 * entries are kept like rows of a table: callers get copies, and stored entries change only
 * through addFile, updateFile, updateFiles and deleteFile. The caller's thread and the upload
 * thread use it at the same time, so every member is synchronized.
 */
public class DropboxFileSystemCache {

    /**
     * One cached file or folder. id is assigned by the cache, parentId is set by updateFiles to
     * the listed folder's id, isDir holds 1 or 0, and mtime is in seconds.
     */
    public static class DropboxFileCacheEntry implements Cloneable {
        public int id;
        public int serverId;
        public int parentId;
        public int isDir;
        public int mtime;
        public long size;
        public int checktime;
        public String path;
        public String hash;

        /**
         * A shallow field copy. Every field is a primitive or an immutable String, so the copy
         * shares nothing through which the stored row could be changed.
         */
        private DropboxFileCacheEntry copy() {
            try {
                return (DropboxFileCacheEntry) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String sPath = null;
    private static DropboxFileSystemCache sInstance = null;

    private final String path;
    private final HashMap<String, Integer> mServers = new HashMap<String, Integer>();
    private final HashMap<Integer, DropboxFileCacheEntry> mEntries = new HashMap<Integer, DropboxFileCacheEntry>();
    /**
     * Both counters start at 1 and only grow, which leaves 0 free to mean "not found" in
     * getServerId and getPathId; an id is never handed out twice.
     */
    private int nextServerId = 1;
    private int nextId = 1;

    private DropboxFileSystemCache(String path) {
        this.path = path;
    }

    /**
     * The folder the cache belongs to; instance() gives a new, empty cache when it changes.
     */
    public static synchronized void setPath(String path) {
        sPath = path;
    }

    public static synchronized DropboxFileSystemCache instance() {
        // A changed path, including a change to or from null, replaces the instance with an empty
        // one. Callers still holding the old instance keep working on its maps.
        if (sInstance == null || !Objects.equals(sPath, sInstance.path)) {
            sInstance = new DropboxFileSystemCache(sPath);
        }
        return sInstance;
    }

    public synchronized void addServer(String host) {
        // Adding a known host again keeps its id and its entries.
        if (!mServers.containsKey(host)) {
            mServers.put(host, nextServerId++);
        }
    }

    public synchronized int getServerId(String host) {
        Integer id = mServers.get(host);
        return id == null ? 0 : id;
    }

    public synchronized void delServer(String host) {
        Integer id = mServers.remove(host);
        if (id != null) {
            // The account's entries are dropped with it, so a later addServer for the same host
            // gets a new id and an empty cache.
            mEntries.values().removeIf(e -> e.serverId == id);
        }
    }

    /**
     * One trailing slash is not part of a path, but for the root "/".
     */
    private static String normalize(String path) {
        // For example, "/a/b/" becomes "/a/b", "/" stays "/", and "/a//" becomes "/a/", since only
        // one slash is removed.
        if (path.endsWith("/") && path.length() > 1) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    private DropboxFileCacheEntry find(int serverId, String path) {
        if (path == null) {
            return null;
        }
        String p = normalize(path);
        for (DropboxFileCacheEntry e : mEntries.values()) {
            // Both sides are normalized, so "/docs" and "/docs/" find the same entry. If there are
            // several matches, the first one in hash-map order wins.
            if (e.serverId == serverId && p.equals(normalize(e.path))) {
                return e;
            }
        }
        return null;
    }

    public synchronized int getPathId(int serverId, String path) {
        DropboxFileCacheEntry e = find(serverId, path);
        return e == null ? 0 : e.id;
    }

    public synchronized DropboxFileCacheEntry getFile(int serverId, int pathId) {
        DropboxFileCacheEntry e = mEntries.get(pathId);
        // An unknown id, or an id that belongs to another account, gives null. A copy is returned,
        // so changing it does not change the stored row.
        return (e == null || e.serverId != serverId) ? null : e.copy();
    }

    public synchronized DropboxFileCacheEntry getFile(int serverId, String path) {
        DropboxFileCacheEntry e = find(serverId, path);
        return e == null ? null : e.copy();
    }

    public synchronized void addFile(DropboxFileCacheEntry entry) {
        // An entry already at the same path is removed, and the new row gets a fresh id, so an id
        // held for the old row no longer resolves.
        DropboxFileCacheEntry old = find(entry.serverId, entry.path);
        if (old != null) {
            mEntries.remove(old.id);
        }
        DropboxFileCacheEntry e = entry.copy();
        e.id = nextId++;
        mEntries.put(e.id, e);
    }

    public synchronized void updateFile(DropboxFileCacheEntry entry) {
        // The row is matched by id, not by path; an unknown id is silently ignored.
        DropboxFileCacheEntry old = mEntries.get(entry.id);
        if (old == null) {
            return;
        }
        String from = normalize(old.path);
        String to = normalize(entry.path);
        // A rename rewrites every descendant of the same account. With from "/a" and to "/b",
        // "/a/x/y" becomes "/b/x/y", while "/ab" is untouched because the prefix includes the
        // slash.
        if (!from.equals(to)) {
            for (DropboxFileCacheEntry e : mEntries.values()) {
                if (e.serverId == old.serverId && e.path.startsWith(from + "/")) {
                    e.path = to + e.path.substring(from.length());
                }
            }
        }
        // The whole stored row, serverId and parentId included, is replaced by a copy of the
        // caller's entry.
        mEntries.put(entry.id, entry.copy());
    }

    /**
     * Merges one listed folder. Each given entry, changed in place, is stamped with serverId and
     * parentId and keeps the id of a cached row at its path or takes a new one. Then every cached
     * child of parentId that the listing lacks is deleted together with its subtree.
     */
    public synchronized void updateFiles(int serverId, int parentId, Map<String, DropboxFileCacheEntry> entries) {
        HashSet<String> listed = new HashSet<String>();
        for (DropboxFileCacheEntry entry : entries.values()) {
            entry.serverId = serverId;
            entry.parentId = parentId;
            DropboxFileCacheEntry old = find(serverId, entry.path);
            entry.id = (old != null) ? old.id : nextId++;
            DropboxFileCacheEntry e = entry.copy();
            mEntries.put(e.id, e);
            listed.add(normalize(e.path));
        }
        // The rows are collected first because deleteFile removes from mEntries, which would break
        // the iteration over it.
        ArrayList<DropboxFileCacheEntry> gone = new ArrayList<DropboxFileCacheEntry>();
        for (DropboxFileCacheEntry e : mEntries.values()) {
            if (e.serverId == serverId && e.parentId == parentId && !listed.contains(normalize(e.path))) {
                gone.add(e);
            }
        }
        for (DropboxFileCacheEntry e : gone) {
            deleteFile(serverId, e.path);
        }
    }

    /**
     * Drops the entry at path and every entry of the account below it.
     */
    public synchronized void deleteFile(int serverId, String path) {
        String p = normalize(path);
        // For the root, every path starts with "/", so deleting "/" drops all of the account's
        // entries. Otherwise "/a" removes "/a" and everything under "/a/", but not "/ab".
        String prefix = p.equals("/") ? "/" : p + "/";
        mEntries.values().removeIf(e -> e.serverId == serverId && (normalize(e.path).equals(p) || e.path.startsWith(prefix)));
    }
}
