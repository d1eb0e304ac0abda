/*
 * Declares what the file manager needs from a network storage service: account setup and sign-in,
 * listings and lookups, reading and writing through streams, file changes, space and sharing.
 * Every file operation names the account by user and passwd first, so one instance can serve
 * several accounts, and setConfigDir is called before the rest. Only listFiles, register,
 * getThumbnail, createShare and removeShare declare NetFsException. getFileInputStream declares
 * the Dropbox SDK's DropboxException, and the other methods can report failure only through their
 * results.
 */
package com.pelvorix.android.pop.netfs;

import com.dropbox.client2.exception.DropboxException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A network file system as the file manager calls it. Each account is named by user (and
 * passwd where the service has one).
 */
public interface INetFileSystem {

    /**
     * path holds configuration; privatePath is the folder where the Dropbox implementation keeps
     * its Dropbox_2.cfg token file, which the tests read back.
     */
    void setConfigDir(String path, String privatePath);

    boolean addServer(String user, String passwd);

    void delServer(String user, String passwd);

    /**
     * Callers in this code pass refresh false and null for refreshCallback and options; a folder
     * that does not exist gives null, and a rejected account throws NETFS_ERROR_AUTH_FAILED.
     */
    Map<String, NetFileInfo> listFiles(String username, String passwd, String path, boolean refresh,
            INetRefreshCallback refreshCallback, HashMap<String, Object> options) throws NetFsException;

    Map<String, NetFileInfo> listFiles(String username, String passwd, String path, boolean refresh,
            INetRefreshCallback refreshCallback, HashMap<String, Object> options, String inputHash) throws NetFsException;

    int register(String username, String passwd, Object[] other_args) throws NetFsException;

    String getLastErrorString(String path);

    InputStream getThumbnail(String username, String passwd, String path) throws NetFsException;

    void setPrivateContent(String username, String passwd, Object content);

    /**
     * Used as a pair with getUserLoginName: the caller opens this URL, takes the code from the
     * redirect, and passes it to getUserLoginName. That call signs the account in and returns the
     * user name that later calls take.
     */
    String getOAuthLoginUrl();

    String getUserLoginName(String requestToken);

    boolean getRegisterPrepareInfo(Object[] retValues);

    boolean createFile(String user, String pass, String path, boolean isDirectory);

    boolean exists(String username, String passwd, String path);

    /**
     * The updateCache overloads let a caller ask for an answer from the service instead of cached
     * metadata; the tests show the plain forms answering from the cache after a listing.
     */
    boolean exists(String username, String passwd, String path, boolean updateCache);

    boolean deleteFile(String user, String pass, String path);

    boolean renameFile(String user, String pass, String src, String dest);

    boolean copyFile(String user, String pass, String src, String dest);

    boolean moveFile(String user, String pass, String src, String dest);

    NetFileInfo getFileInfo(String usr, String pass, String path);

    NetFileInfo getFileInfo(String usr, String pass, String path, boolean updateCache);

    long getFileLength(String user, String pass, String path);

    InputStream getFileInputStream(String user, String pass, String path) throws DropboxException;

    InputStream getFileInputStream(String user, String pass, String path, long offset);

    /**
     * The returned stream completes the upload only on close, which is also where a refused upload
     * is reported.
     */
    OutputStream getFileOutputStream(String user, String pass, String path, long lastmodified);

    OutputStream getFileOutputStream(String user, String pass, String path, final long length, boolean updateCache);

    boolean mkDirs(String user, String pass, String path);

    boolean isDir(String user, String pass, String path);

    boolean registerAccount(String user, String pass, String firstname, String lastname);

    long getLeftSpaceSize(String user, String pass, String path);

    boolean isPagingSupported();

    String createShare(String user, String passwd, String path, HashMap<String, Object> options) throws NetFsException;

    boolean removeShare(String user, String passwd, String path, HashMap<String, Object> options) throws NetFsException;
}
