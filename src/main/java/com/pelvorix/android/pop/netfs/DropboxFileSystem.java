/*
 * Implements a network file system on the Dropbox v2 API, where each account is a user name mapped
 * to an OAuth access token. getOAuthLoginUrl starts the login. getUserLoginName, on the same
 * instance, trades the returned code for a token, names the account and saves the token map to a
 * file under the private path given to setConfigDir. Each file operation gets a per-user client
 * from getDropboxClient, calls Dropbox, then mirrors the result in DropboxFileSystemCache under
 * the server id for "user@Dropbox". The token and client maps are static and shared by all
 * instances; writes go through a pipe into a background upload thread.
 */
package com.pelvorix.android.pop.netfs;

import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxSessionStore;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderContinueErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsError;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;
import com.dropbox.core.v2.sharing.ListSharedLinksResult;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceUsage;
import com.pelvorix.android.pop.netfs.utils.FastPipedInputStream;
import com.pelvorix.android.pop.netfs.utils.UploadOutputStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Password arguments throughout are never used to authenticate: every client comes from the stored
 * token for the user name, so an account must pass through the OAuth flow before any file call
 * succeeds.
 */
public class DropboxFileSystem implements INetFileSystem {
    
	public static final String TAG = DropboxFileSystem.class.getSimpleName();

    /**
     * Token file under privateStorePath; saveTokens writes one account per line as user,
     * separator, token and a trailing separator.
     */
    private static final String CONFIG_FILE						= "Dropbox_2.cfg";
    /**
     * loadTokens splits each line on this value and keeps only lines that give exactly two parts;
     * the trailing separator written by saveTokens still gives two, because String.split drops
     * trailing empty strings. A user name or token containing it would give more parts, and that
     * line would be skipped on load.
     */
    private static final String CONFIG_SPLIT					= "#####";

    /**
     * Used both in the authorize request and in finishFromCode; the two values must match for the
     * code exchange to succeed.
     */
    private static final String CALLBACK_URL = "http://localhost";
    
    /**
     * Paired with the secret below in DbxAppInfo when getOAuthLoginUrl builds the web auth flow.
     */
    public static final String ES_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String ES_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    
    /**
     * Both loadTokens and saveTokens build the token file path from this, so setConfigDir must run
     * before either.
     */
    private String privateStorePath = null;    
    
    /**
     * Loaded lazily from the token file when empty. loadTokens replaces the reference, so
     * synchronizing on this field locks whichever map object is current at that moment.
     */
    public static HashMap<String,String> mMapAccessToken = new HashMap<String,String>();
    /**
     * Holds one client per user name. getDropboxClient fills it, and delServer and
     * getUserLoginName drop entries so the next call rebuilds the client from the current token.
     */
    public static HashMap<String,DbxClientV2> mMapClient = new HashMap<String,DbxClientV2>();
    
    /**
     * Set by getOAuthLoginUrl and read by getUserLoginName, so both login steps must run on the
     * same instance, in that order.
     */
    private DbxWebAuth mDbxWebAuth;
    
    private String lastErrorString = null;    
    /**
     * Drops one trailing slash except on the root: "/a/b/" becomes "/a/b", while "/" stays "/".
     */
    private String removeLastChar(String path) {
        if (path.endsWith("/") && !path.equals("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * The first path is handed to the shared cache; the second is the directory holding the token
     * file.
     */
    public void setConfigDir(String path, String privatePath) {
        privateStorePath = privatePath;
        DropboxFileSystemCache.setPath(path);
    }

    /**
     * Only registers the "user@Dropbox" host in the cache; it makes no network call and always
     * returns true.
     */
    public boolean addServer(String user, String passwd) {
    	DropboxFileSystemCache.instance().addServer(user + "@" + "Dropbox");
    	return true;
    }

    public void delServer(String user, String passwd) {
    	// Loads stored tokens first when the map is empty, so the removal and the save below work
    	// on the persisted set rather than writing out an empty map.
    	if (mMapAccessToken.size() == 0) {
    		loadTokens();
    	}
    	
    	synchronized (mMapAccessToken) {
    		mMapAccessToken.remove(user);
    	}
        
    	DropboxFileSystemCache.instance().delServer(user + "@" + "Dropbox");
        // Drops the cached client so a stale one cannot be reused after the token is gone.
        mMapClient.remove(user);
        //save mMapAccessToken
        saveTokens();
    }

    /**
     * Cache server ids are keyed by "user@Dropbox". A lookup result of 0 is treated as unknown, so
     * the host is registered and looked up again.
     */
    private int getServerId(String user) {
    	String hostname = user + "@" + "Dropbox";
        int serverid = DropboxFileSystemCache.instance().getServerId(hostname);
    	if (serverid == 0) {
    		DropboxFileSystemCache.instance().addServer(hostname);
        	serverid = DropboxFileSystemCache.instance().getServerId(hostname);	
    	}
        
        return serverid;
    }

    /**
     * Returns null when the server id is still 0; otherwise resolves the path id and asks the
     * cache for that entry.
     */
    private DropboxFileSystemCache.DropboxFileCacheEntry getCacheEntry(String user, String path) {
        int serverid = getServerId(user);
        if (serverid == 0) {
            return null;
        }
        int pathid = DropboxFileSystemCache.instance().getPathId(serverid, path);
        return DropboxFileSystemCache.instance().getFile(serverid, pathid);
    }

    /**
     * Convert a cache entry to file info
     * 
     * @param entry
     *            cache entry
     * @return file info, or null if entry is null
     */
    public NetFileInfo convertToFileInfo(DropboxFileSystemCache.DropboxFileCacheEntry entry) {
        if (entry == null) {
            return null;
        }

        NetFileInfo info = new NetFileInfo();
        info.path = entry.path;
        info.name = getPathName(entry.path);
        info.lastModifiedTime = entry.mtime;
        // Cache entries hold seconds; this turns them into milliseconds, so a stored 1500000000
        // becomes 1500000000000.
        info.lastModifiedTime *= 1000;
        info.readable = true;
        info.writable = true;
        // The root has a null name from getPathName, so it never counts as hidden.
        info.hidden = (info.name != null) && info.name.startsWith(".");
        info.isDirectory = entry.isDir == 1 ? true : false;
        info.size = entry.size;
        info.folder_type = 0;

        return info;
    }

    /**
     * Converts a v1 API entry. A missing modified string gives -1 milliseconds, and the integer
     * division by 1000 turns that into an mtime of 0.
     */
    public static DropboxFileSystemCache.DropboxFileCacheEntry convertToCacheEntry(DropboxAPI.Entry obj) {
    	DropboxFileSystemCache.DropboxFileCacheEntry entry =  new DropboxFileSystemCache.DropboxFileCacheEntry();
    	entry.hash = obj.hash;
    	entry.isDir = obj.isDir ? 1 : 0;
    	entry.mtime = (int) ((obj.modified != null ? getModifiedTime(obj.modified).getTime() : -1) / 1000); 
    	entry.path = obj.path;
    	entry.size = obj.bytes;
    	
    	// An empty or missing path from the server is normalised to the root.
    	if (entry.path == null || entry.path.length() == 0) {
    		entry.path = "/";
    	}
    	return entry;
    }
    
    /**
     * Expects folder or file metadata only; listFilesInternal removes deleted entries before
     * calling this. The Dropbox id goes into the hash field, and folders get size -1.
     */
    public static DropboxFileSystemCache.DropboxFileCacheEntry convertToCacheEntry(Metadata obj) {
    	DropboxFileSystemCache.DropboxFileCacheEntry entry =  new DropboxFileSystemCache.DropboxFileCacheEntry();
    	entry.hash = (obj instanceof FolderMetadata) ? ((FolderMetadata)obj).getId() : ((FileMetadata)obj).getId();
    	entry.isDir = (obj instanceof FolderMetadata) ? 1 : 0;
    	// Folders have no server time, so -1 / 1000 gives 0 under long division; files get
    	// server-modified seconds.
    	entry.mtime = (int) (((obj instanceof FolderMetadata) ? -1 : ((FileMetadata)obj).getServerModified().getTime()) / 1000); 
    	entry.path = obj.getPathDisplay();
    	entry.size = (obj instanceof FolderMetadata) ? -1 : ((FileMetadata)obj).getSize();
    	
    	if (entry.path == null || entry.path.length() == 0) {
    		entry.path = "/";
    	}
    	return entry;
    }
    
    /**
     * Keeps the trailing slash on the parent: "/a/b" and "/a/b/" both give "/a/", and "/a" gives
     * "/". The root, and any path with no slash, gives null.
     */
    private String getParentPath(String path) {
        String parentPath = null;
        
        if (!path.equals("/")) {
	        if (path.endsWith("/")) {
	        	path = path.substring(0, path.length() - 1);
	        }
            int idx = path.lastIndexOf('/');
	        if (idx >= 0) {
	        	parentPath = path.substring(0, idx+1);
	        }
        }
        
        return parentPath;
    }

    /**
     * Returns the last segment: "/a/b/" gives "b". The root, and any path with no slash, gives
     * null.
     */
    private String getPathName(String path) {
        String fileName = null;
    	
        if (!path.equals("/")) {
        	String s1 = removeLastChar(path);
	        int idx = s1.lastIndexOf('/');
	        if (idx >= 0) {
	        	fileName = s1.substring(idx + 1);
	        }
        }
        
        return fileName;
    }
    
    private HashMap<String, DropboxFileSystemCache.DropboxFileCacheEntry> listFilesInternal(String username, String passwd, String path) throws NetFsException {
    	return listFilesInternal(username, passwd, path, null);
    }
    
    /**
     * Fetches the full server listing for path, makes sure the directory itself is cached,
     * replaces its cached children, and returns the children keyed by display path. Returns null
     * on listing or metadata errors. Throws an auth failure when no client exists or the token is
     * rejected.
     */
    private HashMap<String, DropboxFileSystemCache.DropboxFileCacheEntry> listFilesInternal(String username, String passwd, String path, String inputHash) throws NetFsException {
    	int serverid = getServerId(username);
    	DropboxFileSystemCache.DropboxFileCacheEntry dirCacheEntry = getCacheEntry(username, path);
    	//convert list into map, so deleted entries can be removed incrementally
    	TreeMap<String, Metadata> children = new TreeMap<String, Metadata>();
    	
    	DbxClientV2 tClient = getDropboxClient(username, passwd);
    	// A null client means no stored token for this user name.
    	if (tClient == null) {
    		throw new NetFsException("Access token error", NetFsException.ERROR_CODE.NETFS_ERROR_AUTH_FAILED);
    	}
        ListFolderResult result;    	
    	try {
    		try {    			
    			//root folder is empty string, not "/"
				result = tClient.files().listFolder((path.equals("/")) ?  "" : path);
			} catch (ListFolderErrorException e) {
				e.printStackTrace();
				return null;
			}    		
	        // Follows the cursor page by page until the server reports no more entries.
	        while (true) {
	            for (Metadata md : result.getEntries()) {
	            	if (md instanceof DeletedMetadata) {
						children.remove(md.getPathLower());
					} else {
						children.put(md.getPathLower(), md);
					}
	            }

	            if (!result.getHasMore()) {
	                break;
	            }    			
	    		try {
					result = tClient.files().listFolderContinue(result.getCursor());
				} catch (ListFolderContinueErrorException e) {
					e.printStackTrace();
					return null;
				}	    					
	        }
        } catch (InvalidAccessTokenException ex) {
            ex.printStackTrace();
            throw new NetFsException("Access token error", NetFsException.ERROR_CODE.NETFS_ERROR_AUTH_FAILED);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    	
        // The directory is not cached yet. The root gets a synthetic entry with parent id 0; any
        // other path is fetched from the server so it can be added before its children are stored.
        if (dirCacheEntry == null) {
        		DropboxFileSystemCache.DropboxFileCacheEntry cache_entry;
        		if ("/".equals(path) || "".equals(path)) {		
        			cache_entry = new DropboxFileSystemCache.DropboxFileCacheEntry();
        			cache_entry.isDir = 1;
        			cache_entry.checktime = (int) (new Date().getTime() / 1000);
        			cache_entry.serverId = serverid;
        			cache_entry.path = "/";
        			cache_entry.parentId = 0;		
        		} else {
        			Metadata tDirMetadata;
					try {
						tDirMetadata = tClient.files().getMetadata(path);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}	
        			cache_entry = convertToCacheEntry(tDirMetadata);
        			cache_entry.checktime = (int) (new Date().getTime() / 1000);
        			cache_entry.serverId = serverid;
        			// Overrides the server display path with the caller's path, so the getFile
        			// lookup just below finds the entry under the same key.
        			cache_entry.path = path;
        			cache_entry.parentId = DropboxFileSystemCache.instance().getPathId(serverid, getParentPath(path));        			
        		}
            DropboxFileSystemCache.instance().addFile(cache_entry);
            dirCacheEntry = DropboxFileSystemCache.instance().getFile(serverid, path);
        }

        // Keyed by each entry's display path, in server case, not by the lower-case keys used in
        // children.
        HashMap<String, DropboxFileSystemCache.DropboxFileCacheEntry> new_entries;
        new_entries = new HashMap<String, DropboxFileSystemCache.DropboxFileCacheEntry>();
        Iterator<Metadata> tIter = children.values().iterator();        
        while (tIter.hasNext()) {
            Metadata tMetadata = tIter.next();
            if (tMetadata != null) {
            	DropboxFileSystemCache.DropboxFileCacheEntry cache_e = convertToCacheEntry(tMetadata);
                new_entries.put(cache_e.path, cache_e);	 
            }
        }
        
        // The children replace the cached ones only when the directory entry resolved; the list is
        // returned either way.
        if (dirCacheEntry != null) {
            DropboxFileSystemCache.instance().updateFiles(serverid, dirCacheEntry.id, new_entries);
        }
        
        return new_entries;
    }
    
    public Map<String, NetFileInfo> listFiles(String username, String passwd, String path, boolean refresh,
            INetRefreshCallback refreshCallback, HashMap<String, Object> options) throws NetFsException {
    	return listFiles(username, passwd, path, refresh,
    			refreshCallback, options, null);
    }
    
    /**
     * Loads stored tokens if none are in memory, then always lists from the server through
     * listFilesInternal and converts each entry to NetFileInfo. Returns null for a null path or a
     * failed listing.
     */
    public Map<String, NetFileInfo> listFiles(String username, String passwd, String path, boolean refresh,
            INetRefreshCallback refreshCallback, HashMap<String, Object> options, String inputHash) throws NetFsException {
        HashMap<String, NetFileInfo> listFiles = null;
        if (mMapAccessToken.size() == 0) {
        	loadTokens();
        }
        
        if (path != null) {
        	Map<String, DropboxFileSystemCache.DropboxFileCacheEntry> new_entries = listFilesInternal(username, passwd, path);
            
            if (new_entries != null) {
                listFiles = new HashMap<String, NetFileInfo>();
                Iterator<String> itor = new_entries.keySet().iterator();
                while (itor.hasNext()) {
                    String key = itor.next();                    
                    DropboxFileSystemCache.DropboxFileCacheEntry entry = new_entries.get(key);
                    NetFileInfo info = convertToFileInfo(entry);
                    
                    if (info != null) {
                        listFiles.put(key, info);
                    }
                }
            }
        }
        
        return listFiles;
    }

    public int register(String username, String passwd, Object[] other_args) throws NetFsException {
        return 100;
    }
    
    public String getLastErrorString(String path) {
    	return lastErrorString;
    }

    public InputStream getThumbnail(String username, String passwd, String path) throws NetFsException {
    	// TODO: 支持缩略图显示
        return null;
    }
    
    public void setPrivateContent(String username, String passwd, Object content) {
    	
    }    
    
    
    /**
     * Builds a DbxWebAuth from the app key and secret and requests an authorize URL that redirects
     * to localhost. The anonymous DbxSessionStore keeps the state value in a field and prints each
     * access. Returns null if anything throws, and keeps mDbxWebAuth for the code exchange.
     */
    public String getOAuthLoginUrl() {
    	String authUrl = null;
    	try {
            DbxAppInfo tDbxAppInfo = new DbxAppInfo(ES_APP_KEY, ES_APP_SECRET);
            DbxRequestConfig requestConfig = new DbxRequestConfig("es-authorize");
            mDbxWebAuth = new DbxWebAuth(requestConfig, tDbxAppInfo);

            DbxWebAuth.Request webAuthRequest = DbxWebAuth.newRequestBuilder()
                .withRedirectUri(CALLBACK_URL, new DbxSessionStore() {
                    private String token;

                    public void set(String value) {
                        token = value;
                        System.out.println("DbxSessionStore: set, " + value);
                    }

                    public String get() {
                        System.out.println("DbxSessionStore: get, " + token);
                        return token;
                    }

                    public void clear() {
                        token = null;
                        System.out.println("DbxSessionStore: clear, " + token);
                    }
                }).build();
            authUrl = mDbxWebAuth.authorize(webAuthRequest);	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return authUrl;
    }
    
    /**
     * Trades the authorization code for an access token, then names the account by its display
     * name plus a random suffix. Stores the token under that name, saves the token file, and
     * returns the name. Returns null when no auth flow was started, the code is null, or any step
     * throws.
     */
    public String getUserLoginName(String requestToken) {
    	String tUserName = null;
    	if (mDbxWebAuth != null && requestToken != null) {
	        try {
	            DbxAuthFinish authFinish = mDbxWebAuth.finishFromCode(requestToken, CALLBACK_URL);
	            System.out.println("Authorization complete.");
	            System.out.println("- User ID: " + authFinish.getUserId());
	
		        String tAccessToken = authFinish.getAccessToken();
		        DbxRequestConfig requestConfig = new DbxRequestConfig("es-authorize");            
                DbxClientV2 tDbxClient = new DbxClientV2(requestConfig, tAccessToken);
		
		        FullAccount dbxAccountInfo = tDbxClient.users().getCurrentAccount();
		        System.out.println(dbxAccountInfo.toStringMultiline());
		        System.out.println(dbxAccountInfo.getName().toStringMultiline());
		        tUserName = dbxAccountInfo.getName().getDisplayName();
		        Random random = new Random();
		        // nextInt() % 1000 lies in -999..999, so a display name "Ann" can become "Ann417"
		        // or "Ann-42"; an empty name falls back to "Dropbox".
		        int suffix = random.nextInt() % 1000;
		        if (tUserName == null || tUserName.length() == 0) {
		        	tUserName = "Dropbox";
		        }	        
		        tUserName = tUserName + suffix;
		        
		        // Loads persisted tokens under the lock before adding, so the save that follows
		        // keeps earlier accounts.
		        synchronized (mMapAccessToken) {
		        	if (mMapAccessToken.size() == 0) {
		        		loadTokens();
		        	}        		
		            mMapAccessToken.put(tUserName, tAccessToken);	
		        }
		        
		        saveTokens();
		        // Removes any client cached under this name so the next call builds one from the
		        // new token.
		        mMapClient.remove(tUserName);
	        } catch (Exception ex) {
	            System.err.println("Error in getUserLoginName(): " + ex.getMessage());
	            tUserName = null;
	        }	
    	}
    	
        return tUserName;        
    }
	
    public boolean getRegisterPrepareInfo(Object[] retValues) {
        return false;
    }
    
    /**
     * A missing file gives an empty map. For duplicate user lines, the last one wins because of
     * HashMap.put. On any exception the current map is kept and false is returned.
     */
    private boolean loadTokens() {
        boolean success = true;
        
    	HashMap<String,String> tokens = new HashMap<String,String>();
    	ArrayList<String> users = new ArrayList<String>();
    	
    	try {
    		File cfg = new File(privateStorePath + "/" + CONFIG_FILE);            

            if (cfg.exists()) {
	            FileInputStream fstream = new FileInputStream(cfg);
	            DataInputStream in = new DataInputStream(fstream);
	            BufferedReader br = new BufferedReader(new InputStreamReader(in));
	            String strLine;
	            while ((strLine = br.readLine()) != null) {
	            	String[] parts = strLine.split(CONFIG_SPLIT);
	            	if (parts.length == 2) {
	            		users.add(parts[0]);
	            		tokens.put(parts[0],parts[1]);
	            	}
	            }
	            in.close();
            }

            synchronized (mMapAccessToken) {
            	// Swaps the map reference, so later synchronized blocks lock the new object, not
            	// the old one.
            	mMapAccessToken = tokens;
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		success = false;
    	}
    	
        return success;
    }
    
    /**
     * Deletes the token file, then writes every map entry back in the line format read by
     * loadTokens. Returns false if writing throws.
     */
    private boolean saveTokens() {
    	synchronized (mMapAccessToken) {
	        File cfg = new File(privateStorePath + "/" + CONFIG_FILE);
	        cfg.delete();
	
	        try {
	            FileWriter fstream = new FileWriter(cfg);
	            BufferedWriter out = new BufferedWriter(fstream);
	
	            for (Map.Entry<String,String> entry : mMapAccessToken.entrySet()) {
	                String user = entry.getKey();
	                String token = entry.getValue();
	                String output = user + CONFIG_SPLIT + token + CONFIG_SPLIT + "\r\n";
	                out.write(output);
	            }
	
	            out.flush();
	            out.close();
	        } catch (Exception e) {
	            return false;
	        }    		
    	}


        return true;
    }
    
    /**
     * The password is ignored. A cached client is returned as is; otherwise one is built from the
     * stored token. When no token exists, null is cached too, and later calls keep returning null
     * until delServer or getUserLoginName removes that entry.
     */
    private DbxClientV2 getDropboxClient(String user, String pass) {
		DbxClientV2 api = mMapClient.get(user);

		if (api == null) {
			String tAccessToken = mMapAccessToken.get(user);
			if (tAccessToken != null && tAccessToken.length() > 0) {
		        DbxRequestConfig requestConfig = new DbxRequestConfig("es-authorize");
 	            api = new DbxClientV2(requestConfig, tAccessToken);
			}
			synchronized (mMapClient) {
				mMapClient.put(user, api);	
			}
		}
		
		return api;
    }
    
    /**
     * Parses v1 dates such as "Sat, 21 Aug 2010 22:31:20 +0000"; Locale.US keeps English day and
     * month names parseable on any device locale.
     */
    private final static DateFormat dateFormat =
        new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);  
    /**
     * Returns null when the string does not match the format.
     */
    private static Date getModifiedTime(String s)  {
        Date date = null;  
        try  
        {  
            date = dateFormat.parse(s);  
        }  
        catch (ParseException e1)  
        {  
            e1.printStackTrace();  
        }
		return date;
    }
    
	/**
	 * Directories are created on the server, then added to the cache with the current time. Files
	 * are created by uploading a single space through the normal piped upload. Returns false when
	 * there is no client or creation fails.
	 */
	public boolean createFile(String user, String pass, String path,
			boolean isDirectory) {
		boolean success = false;
        DbxClientV2 client = getDropboxClient(user, pass);
		if (client == null) {
			return false;
		}
        Metadata tCurMetadata = null;
		if (isDirectory) {
			try {
				tCurMetadata = client.files().createFolder(path);
			} catch (CreateFolderErrorException e) {
				e.printStackTrace();
			} catch (DbxException e) {					
				e.printStackTrace();
			}			

			if (tCurMetadata == null) {
				return false;
			}		
	        // update cache entry
			DropboxFileSystemCache.DropboxFileCacheEntry cache = new DropboxFileSystemCache.DropboxFileCacheEntry();
	        cache.serverId = getServerId(user);
	        cache.parentId = DropboxFileSystemCache.instance().getPathId(cache.serverId, getParentPath(path));
	        cache.path = path;
	        cache.isDir = isDirectory ? 1 : 0;
	        cache.mtime = (int) (System.currentTimeMillis() / 1000);
	        DropboxFileSystemCache.instance().addFile(cache);
	        success = true;
		} else {
			OutputStream out = null;
			try {
		        //create the file with a single space as content
				out = getFileOutputStream(user, pass, path, 0);
				out.write(' ');
       		} catch (Exception e) {
				return false;
			} finally {
				if (out != null) {
					success = false;
					try {
						out.close();
					} catch (Exception e) {
						return success;
					}
				}				
			}	
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Returns null when there is no client or the lookup throws. A DeletedMetadata result also
	 * removes the path from the cache and gives null.
	 */
	private Metadata getMetadata(String user, String pass, String path) {
		DbxClientV2 client = getDropboxClient(user, pass);
		if (client == null) {
			return null;
		}
		Metadata metadata = null;
		try {
			metadata = client.files().getMetadata(path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
		if ((metadata != null) && (metadata instanceof DeletedMetadata)) {			
	        int serverid = getServerId(user);
	        DropboxFileSystemCache.instance().deleteFile(serverid, path);		
			metadata = null;
		}
		return metadata;
	}
	
	public boolean exists(String username, String passwd, String path) {
		 return exists(username, passwd, path, false);
	}
	
	/**
	 * The root is always reported as existing. A cache hit counts as existing without a server
	 * call; otherwise the server lookup decides.
	 */
	public boolean exists(String username, String passwd, String path, boolean updateCache) {
		boolean success = true;
		// the root always exists
		if (!path.equals("/")) {
			//check cache, success if cache hit
			DropboxFileSystemCache.DropboxFileCacheEntry cache = getCacheEntry(username, path);
			if (cache == null) { 
				Metadata tMetadata;
				try {
					tMetadata = getMetadata(username, passwd, path);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}				
				if ((tMetadata == null) || (tMetadata instanceof DeletedMetadata)) {
					if ((tMetadata != null) && (tMetadata instanceof DeletedMetadata)) {
				        int serverid = getServerId(path);
				        DropboxFileSystemCache.instance().deleteFile(serverid, path);
					}
					success = false;
				} 					
			}			
		}
		return success;
	}
	
	/**
	 * The cache entry is removed only after the server delete succeeds; on failure the cache is
	 * left untouched.
	 */
	public boolean deleteFile(String user, String pass, String path) {
		boolean success = false;
        DbxClientV2 client = getDropboxClient(user, pass);
        if (client == null) {
        	return false;
        }
		try {
			client.files().delete(path);
		} catch (Exception e) {
			e.printStackTrace();
			return success;
		}
        //update cache: delete item
        int serverid = getServerId(user);
        DropboxFileSystemCache.instance().deleteFile(serverid, path);			
        success = true;
		return success;
	}
	
	public boolean renameFile(String user, String pass, String src, String dest) {
		return moveFile(user, pass, src, dest);
	}
	
	/**
	 * An existing destination is deleted first, so the copy goes to a free path.
	 */
	public boolean copyFile(String user, String pass, String src, String dest) {
		boolean success = false;
        DbxClientV2 client = getDropboxClient(user, pass);
        if (client == null) {
        	return false;
        }
        
		try {
			if (exists(user, pass, dest)) {
				deleteFile(user, pass, dest);
			}
			client.files().copy(src, dest);
		} catch (Exception e) {
			e.printStackTrace();
			return success;
		}
		
		int serverId = getServerId(user);
		// The cached source entry is relabelled with the destination path and parent and added, so
		// the copy shows without relisting. With no cached source, the cache is left unchanged.
		DropboxFileSystemCache.DropboxFileCacheEntry srcEntry = DropboxFileSystemCache.instance().getFile(serverId,src);
	    if (srcEntry != null) {
	    	srcEntry.parentId = DropboxFileSystemCache.instance().getPathId(serverId, getParentPath(dest));
	    	srcEntry.path = dest;
    		DropboxFileSystemCache.instance().addFile(srcEntry);	    	
	    } 

		success = true;
	
		return success;
	}
	
	/**
	 * On a failed server move, the cache is left untouched and false is returned.
	 */
	public boolean moveFile(String user, String pass, String src, String dest) {
		boolean success = false;
        DbxClientV2 client = getDropboxClient(user, pass);
        if (client == null) {
        	return false;
        }
        
		try {
			client.files().move(src, dest);
		} catch (Exception e) {
			e.printStackTrace();
			return success;
		}
				
	    DropboxFileSystemCache cache = DropboxFileSystemCache.instance();
		int serverId = getServerId(user);
	    DropboxFileSystemCache.DropboxFileCacheEntry srcEntry = cache.getFile(serverId,src);
	    // A parent id of 0 means the destination's parent is not cached.
	    int destParentPathId = cache.getPathId(serverId, getParentPath(dest));
	    // The server move already succeeded, so the result is true either way. The cache entry is
	    // re-pointed only when both the source entry and the destination parent are known, and
	    // dropped otherwise.
	    if ((srcEntry != null) && (destParentPathId != 0)) {
	    	srcEntry.parentId = destParentPathId;
	    	srcEntry.path = dest;
	    	cache.updateFile(srcEntry);
	    	success = true;
	    } else {
	    	cache.deleteFile(serverId, src);
	    	success = true;
	    }
		
		return success;
	}
	
	public NetFileInfo getFileInfo(String usr, String pass, String path) {
		return getFileInfo(usr, pass, path, false);
	}

	/**
	 * Answers from the cache unless the entry is missing or updateCache is set; then it reads
	 * server metadata. Returns null when the server has no such path.
	 */
	public NetFileInfo getFileInfo(String usr, String pass, String path, boolean updateCache) {
		NetFileInfo info = null;
		DropboxFileSystemCache.DropboxFileCacheEntry cacheEntry = getCacheEntry(usr, path);
		if ((cacheEntry == null) || updateCache) {
			Metadata file = getMetadata(usr, pass, path);
			if (file == null) {
				return null;
			}
			DropboxFileSystemCache.DropboxFileCacheEntry cache = convertToCacheEntry(file);
			// On refresh, the cached ids are copied over so the entry keeps its place in the
			// cached tree.
			if (cacheEntry != null) {
				//preserve id, parentId tree node point
				cache.serverId = cacheEntry.serverId;
				cache.parentId = cacheEntry.parentId;
				cache.id = cacheEntry.id;
				DropboxFileSystemCache.instance().updateFile(cache);
			} else {				
				cache.serverId = getServerId(usr);
				cache.parentId = DropboxFileSystemCache.instance().getPathId(cache.serverId, getParentPath(path));
				DropboxFileSystemCache.instance().addFile(cache);     
			}
			cacheEntry = cache;
		}
		info = convertToFileInfo(cacheEntry);
		
		return info;
	}

	/**
	 * Checks the cache first, then the server. Folders report -1, either through the cached size
	 * set by convertToCacheEntry or because server folder metadata is not FileMetadata.
	 */
	public long getFileLength(String user, String pass, String path) {
		long length = -1;
		//ask cache, then server
		DropboxFileSystemCache.DropboxFileCacheEntry cache = getCacheEntry(user, path);
		if (cache != null) {
			length = cache.size;
		} else {
			Metadata file = getMetadata(user, pass, path);
			if ((file != null) && (file instanceof FileMetadata)) {
				length = ((FileMetadata)file).getSize();
			}
		}
		
		return length;
	}
	
	public InputStream getFileInputStream(String user, String pass, String path) throws DropboxException {
		return getFileInputStream(user, pass, path, 0);
	}

	/**
	 * Loads stored tokens if none are in memory, then returns the download stream from the start
	 * of the file. Returns null when there is no client or the request throws.
	 */
	public InputStream getFileInputStream(String user, String pass, String path, long offset) {
		InputStream stream = null;
		if (mMapAccessToken.size() == 0) {
			loadTokens();
		}
		
		try {
	        DbxClientV2 client = getDropboxClient(user, pass);
	        if (client != null) {
	        	DbxDownloader<FileMetadata> tDownloader = client.files().download(path);
	        	stream = tDownloader.getInputStream();	    
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return stream;
	}
	
	/**
	 * Runs on the upload thread. uploadAndFinish reads the pipe to the end, and the outcome is
	 * reported to the writer's stream through setResult. On success the cache entry for the path
	 * is replaced; on failure the pipe's reading end is closed.
	 */
	private boolean dropboxUploadFile(
			DbxClientV2 client,
			final String path, 
			final InputStream in,
			Long length,
			UploadOutputStream out,
			int serverid)
			 {
		boolean success = true;
		FileMetadata response;
		// Upload the file
		try {
			response = client.files().upload(path).uploadAndFinish(in);
			out.setResult(true);
			DropboxFileSystemCache.DropboxFileCacheEntry cache = new DropboxFileSystemCache.DropboxFileCacheEntry();
			cache.serverId = serverid;
		    try {
			cache.parentId = DropboxFileSystemCache.instance().getPathId(cache.serverId, getParentPath(path));
			cache.path = path;
			cache.size = response.getSize();
			cache.mtime = (int) (System.currentTimeMillis() / 1000);
			//update memory cache
			DropboxFileSystemCache.instance().deleteFile(serverid, path);
			DropboxFileSystemCache.instance().addFile(cache);
		    } catch(Exception e) {
		    	success = true;
		    }		    
		} catch (Exception e) {
			e.printStackTrace();
			out.setResult(false);
			success = false;
			try {
				in.close();
			} catch (Exception e1) {
				
			}
		}

		return success;
	}

	public OutputStream getFileOutputStream(String user, String pass, String path, long lastmodified) {
		return getFileOutputStream(user, pass, path, lastmodified, false);
	}

	/**
	 * Returns a stream the caller writes into. The data flows through a pipe into
	 * dropboxUploadFile on a new thread, so the upload overlaps the writes. Returns null when
	 * there is no client or the pipe cannot be connected.
	 */
	public OutputStream getFileOutputStream(String user, String pass, String path, final long length, boolean updateCache) {
        DbxClientV2 client = getDropboxClient(user, pass);
		if (client == null) {
			return null;
		}
	        final int serverid = getServerId(user);
			final UploadOutputStream out = new UploadOutputStream();
			final FastPipedInputStream in = new FastPipedInputStream();
			try {
				in.connect(out);
			} catch (IOException e) {
				Log.e(TAG,"Can't create pipe stream");
				return null;
			}
			getParentPath(path);
			getPathName(path);
			
			// upload runs in the background, fed by the pipe
			Thread uploadThread = new Thread() {
				public void run() {
					dropboxUploadFile(client, path, in, length, out, serverid);
				}
			};
			out.setTask(uploadThread, in);
			uploadThread.start();
			return out;
	}
	
	
	public boolean mkDirs(String user, String pass, String path) {
		return createFile(user, pass, path, true);
	}
	
	/**
	 * Uses the cached flag when present. Otherwise it asks the server: a missing path or file
	 * metadata gives false, and folder metadata gives true.
	 */
	public boolean isDir(String user, String pass, String path) {
		boolean success = true;
		
		DropboxFileSystemCache.DropboxFileCacheEntry cache = getCacheEntry(user, path);
		if (cache != null) {
			if (cache.isDir != 1) {
				success = false;
			}
		} else {
			Metadata entry = getMetadata(user, pass, path);
			if ((entry == null) || (entry instanceof FileMetadata)) {
				success = false;
			}		
		}

		return success;
	}
	
	public boolean registerAccount(String user, String pass, String firstname,
			String lastname) {
		return false;
	}

	/**
	 * Returns allocated minus used bytes for an individual allocation; for example, 2147483648
	 * allocated and 1073741824 used gives 1073741824. Returns 0 with no client and -1 on any
	 * error, including a non-individual allocation, whose getter throws.
	 */
	public long getLeftSpaceSize(String user, String pass, String path) {
		try {
	        DbxClientV2 client = getDropboxClient(user, pass);
	        if (client == null) {
	        	return 0;
	        }

			SpaceUsage spaceUsage = client.users().getSpaceUsage();
			if (spaceUsage != null) {		
		        return spaceUsage.getAllocation().getIndividualValue().getAllocated() - spaceUsage.getUsed();		
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return -1;
	}

	public boolean isPagingSupported() {
		return false;
	}
	
	/**
	 * Creates a shared link for path and returns its URL. Returns null when there is no client or
	 * creation fails for any reason other than an existing link.
	 */
	public String createShare(String user, String passwd, String path, HashMap<String, Object> options) throws NetFsException {
		String url = null;
        DbxClientV2 client = null;
		try {
			client = getDropboxClient(user, passwd);
	        if (client != null) {
	        	SharedLinkMetadata result = client.sharing().createSharedLinkWithSettings(path);
	        	url = result.getUrl();
	        }
		} catch (CreateSharedLinkWithSettingsErrorException e) {
			e.printStackTrace();
			//if already shared, get back existing links
			if (e.errorValue == CreateSharedLinkWithSettingsError.SHARED_LINK_ALREADY_EXISTS) {	
				ListSharedLinksResult tResults;
				try {
					tResults = client.sharing().listSharedLinksBuilder().withPath(path).withDirectOnly(true).start();
		            for (Iterator<SharedLinkMetadata> iterator = tResults.getLinks().iterator(); iterator.hasNext();) {	
		        	    SharedLinkMetadata metadata = iterator.next();
		        	    url = metadata.getUrl();
		                break;
		            }
				} catch (DbxException e1) {
					e1.printStackTrace();
				}			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return url;
	}
	
	/**
	 * Makes no server call and always reports success.
	 */
	public boolean removeShare(String user, String passwd, String path, HashMap<String, Object> options) throws NetFsException {
		return true;
	}
	
}
