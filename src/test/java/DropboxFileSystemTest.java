/*
 * Runs DropboxFileSystem end to end against a DropboxStandIn HTTP server that serves a temporary
 * folder, with the server's address published in the dropbox.standin system property. The server
 * and its folder last for the whole class. Each test gets a new DropboxFileSystem, fresh config
 * and private folders, and a new sign-in through DropboxExample.signIn, so tokens from several
 * accounts build up on the server. Tests seed the served folder directly with put and then check
 * what the file system reports, including which answers come from DropboxFileSystemCache rather
 * than from the server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dropbox.client2.DropboxAPI;
import com.pelvorix.android.pop.netfs.DropboxFileSystem;
import com.pelvorix.android.pop.netfs.DropboxFileSystemCache;
import com.pelvorix.android.pop.netfs.NetFileInfo;
import com.pelvorix.android.pop.netfs.NetFsException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives DropboxFileSystem as the app does, against the stand-in serving a temporary folder.
 * Each test signs in anew and works in its own folders of the account.
 */
public class DropboxFileSystemTest {

    /**
     * The quota in bytes that get_space_usage reports; getLeftSpaceSize must return it minus the
     * bytes of every file in the served folder.
     */
    private static final long QUOTA = 1000000;

    /**
     * One served folder for the whole class, so files put by earlier tests remain; each test works
     * under its own top-level folder to keep them apart.
     */
    @ClassRule
    public static TemporaryFolder box = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static HttpServer server;
    private DropboxFileSystem fs;
    private File privateDir;
    private String user;

    @BeforeClass
    public static void startStandIn() throws IOException {
        server = DropboxStandIn.start(0, box.getRoot(), "Alice", QUOTA);
        // Port 0 lets the server pick a free port, and that port is published before any test
        // builds a DropboxFileSystem.
        System.setProperty("dropbox.standin", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    @Before
    public void signIn() throws IOException {
        fs = new DropboxFileSystem();
        privateDir = tmp.newFolder();
        // The first folder is the config dir; privateDir is kept because config() reads the token
        // file Dropbox_2.cfg from it.
        fs.setConfigDir(tmp.newFolder().getPath(), privateDir.getPath());
        user = DropboxExample.signIn(fs);
        assertNotNull(user);
    }

    /**
     * Writes straight into the served folder, bypassing DropboxFileSystem, to create server-side
     * state that the cache has not seen.
     */
    private static File put(String path, String content) throws IOException {
        File f = new File(box.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String config() throws IOException {
        return new String(Files.readAllBytes(new File(privateDir, "Dropbox_2.cfg").toPath()), StandardCharsets.UTF_8);
    }

    private void write(String path, String content) throws IOException {
        // close() must be called: it waits for the upload and throws IOException when the server
        // refused it.
        OutputStream out = fs.getFileOutputStream(user, null, path, 0);
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    @Test
    public void signInNamesTheAccountAndSavesItsToken() throws IOException {
        // The name must be the server's display name followed by one to three digits, with an
        // optional hyphen before them. The config must hold a line of the form name#####token#####
        // ended by CRLF, and (?s) lets .* cross lines.
        assertTrue(user, user.matches("Alice-?\\d{1,3}"));
        assertTrue(config(), config().matches("(?s).*(^|\n)" + user + "#####[^#\r\n]+#####\r\n.*"));
    }

    @Test
    public void delServerForgetsOneAccountAndKeepsTheOther() throws Exception {
        // Signing in again repeats until it gives a second, different name, so deleting one
        // account can be shown to leave the other.
        String other = DropboxExample.signIn(fs);
        while (other.equals(user)) {
            other = DropboxExample.signIn(fs);
        }
        fs.addServer(user, null);
        DropboxFileSystemCache cache = DropboxFileSystemCache.instance();
        // addServer registers the account in the shared cache under user + "@Dropbox", which is
        // the host getServerId looks up.
        int serverId = cache.getServerId(user + "@Dropbox");
        assertNotEquals(0, serverId);
        assertNotNull(fs.listFiles(user, null, "/", false, null, null));
        assertNotNull(cache.getFile(serverId, "/"));

        fs.delServer(user, null);
        assertFalse(config(), config().contains(user + "#####"));
        assertTrue(config(), config().contains(other + "#####"));
        assertEquals(0, cache.getServerId(user + "@Dropbox"));
        // The old server id no longer finds the root entry, since forgetting the account also
        // drops its cached entries.
        assertNull(cache.getFile(serverId, "/"));
        assertNotNull(fs.listFiles(other, null, "/", false, null, null));
        // Once its token is forgotten, the account is refused with NETFS_ERROR_AUTH_FAILED instead
        // of listing or returning null.
        try {
            fs.listFiles(user, null, "/", false, null, null);
            fail("a forgotten account still lists");
        } catch (NetFsException e) {
            assertEquals(NetFsException.ERROR_CODE.NETFS_ERROR_AUTH_FAILED, e.getErrorCode());
        }
    }

    @Test
    public void aTokenTheServerDoesNotKnowFailsTheListing() throws IOException {
        // Replaces the saved token with one the server never issued. Clearing the static
        // mMapAccessToken, which all instances share, removes tokens kept in memory from earlier
        // sign-ins.
        Files.write(new File(privateDir, "Dropbox_2.cfg").toPath(), "Bob#####unknown#####\r\n".getBytes(StandardCharsets.UTF_8));
        DropboxFileSystem.mMapAccessToken.clear();
        NetFsException e = assertThrows(NetFsException.class, () -> fs.listFiles("Bob", null, "/", false, null, null));
        assertEquals(NetFsException.ERROR_CODE.NETFS_ERROR_AUTH_FAILED, e.getErrorCode());
    }

    @Test
    public void listFilesReturnsEveryPageOfAFolder() throws Exception {
        // With PAGE at 3 this makes 7 files plus a subfolder, 8 entries, which the server returns
        // in pages of 3, 3 and 2, so both continue calls must be followed.
        int count = DropboxStandIn.PAGE * 2 + 1;
        for (int i = 0; i < count; i++) {
            // File i holds i bytes, so f3.txt has size 3.
            put("list/f" + i + ".txt", "x".repeat(i));
        }
        new File(box.getRoot(), "list/sub").mkdir();
        Map<String, NetFileInfo> files = fs.listFiles(user, null, "/list", false, null, null);
        assertEquals(count + 1, files.size());
        assertEquals(3, files.get("/list/f3.txt").size);
        assertEquals("f3.txt", files.get("/list/f3.txt").name);
        assertTrue(files.get("/list/sub").isDirectory);
        assertTrue(fs.listFiles(user, null, "/", false, null, null).get("/list").isDirectory);

        assertNull(fs.listFiles(user, null, "/missing", false, null, null));
    }

    @Test
    public void lookUpsAnswerFromTheServerThenFromTheCache() throws Exception {
        File f = put("look/a.txt", "abcd");
        new File(box.getRoot(), "look/dir").mkdir();
        NetFileInfo info = fs.getFileInfo(user, null, "/look/a.txt");
        assertEquals(4, info.size);
        assertFalse(info.isDirectory);
        // Times are kept in whole seconds, so the local time is cut to the second: 1234567 ms is
        // expected as 1234000.
        assertEquals(f.lastModified() / 1000 * 1000, info.lastModifiedTime);
        assertTrue(fs.isDir(user, null, "/look/dir"));
        assertFalse(fs.exists(user, null, "/look/none"));
        assertNull(fs.getFileInfo(user, null, "/look/none"));
        // A missing file gives length -1 rather than an exception.
        assertEquals(-1, fs.getFileLength(user, null, "/look/none"));

        // These listings cache the root entry itself and then /look's children, so the lookups
        // below can be answered without the server.
        fs.listFiles(user, null, "/", false, null, null);
        assertTrue(fs.getFileInfo(user, null, "/").isDirectory);
        fs.listFiles(user, null, "/look", false, null, null);
        // The server now holds 21 bytes and no dir, yet the cached answers stay as listed until a
        // lookup passes true to ask for an update.
        put("look/a.txt", "changed on the server");
        new File(box.getRoot(), "look/dir").delete();
        assertTrue(fs.exists(user, null, "/look/dir"));
        assertTrue(fs.isDir(user, null, "/look/dir"));
        assertFalse(fs.isDir(user, null, "/look/a.txt"));
        assertEquals(4, fs.getFileLength(user, null, "/look/a.txt"));
        assertEquals(4, fs.getFileInfo(user, null, "/look/a.txt").size);
        assertEquals(21, fs.getFileInfo(user, null, "/look/a.txt", true).size);
    }

    @Test
    public void mkDirsMakesFoldersAndRefusesAnExistingOne() {
        assertTrue(fs.mkDirs(user, null, "/made/deep"));
        assertTrue(new File(box.getRoot(), "made/deep").isDirectory());
        assertTrue(fs.isDir(user, null, "/made/deep"));
        // Creating an existing folder again is refused, since the server answers
        // path/conflict/folder.
        assertFalse(fs.createFile(user, null, "/made/deep", true));
    }

    @Test
    public void createFileWritesOneSpace() throws IOException {
        assertTrue(fs.createFile(user, null, "/created.txt", false));
        // Read straight from the served folder, not through fs.
        assertEquals(" ", read(new java.io.FileInputStream(new File(box.getRoot(), "created.txt"))));
    }

    @Test
    public void writtenBytesReadBackWithTheirLength() throws Exception {
        write("/rw/hello.txt", "hello");
        assertEquals(5, fs.getFileLength(user, null, "/rw/hello.txt"));
        assertEquals("hello", read(fs.getFileInputStream(user, null, "/rw/hello.txt")));
        // A missing file gives a null stream rather than an exception.
        assertNull(fs.getFileInputStream(user, null, "/rw/none.txt"));
    }

    @Test
    public void aRefusedUploadFailsCloseAndCreateFile() throws Exception {
        put("refused.txt", "kept");
        // The upload conflicts with the existing file; the failure appears at close(), and the old
        // content is still there afterwards.
        assertThrows(IOException.class, () -> write("/refused.txt", "new"));
        assertFalse(fs.createFile(user, null, "/refused.txt", false));
        assertEquals("kept", read(fs.getFileInputStream(user, null, "/refused.txt")));
    }

    @Test
    public void deleteFileRemovesAFolderWithItsChildren() throws Exception {
        put("del/inner/a.txt", "a");
        // Listing first puts the folder and a.txt in the cache, so the checks below prove that
        // deleteFile clears the cached child too.
        fs.listFiles(user, null, "/del/inner", false, null, null);
        assertTrue(fs.deleteFile(user, null, "/del/inner"));
        assertFalse(new File(box.getRoot(), "del/inner").exists());
        assertFalse(fs.exists(user, null, "/del/inner/a.txt"));
        assertFalse(fs.exists(user, null, "/del/inner"));
        // Deleting a path that is already gone fails.
        assertFalse(fs.deleteFile(user, null, "/del/inner"));
    }

    @Test
    public void renameAndMoveRepointTheCachedEntry() throws Exception {
        put("mv/a.txt", "abc");
        new File(box.getRoot(), "mv/to").mkdir();
        // The listing caches a.txt, so the lookups after the rename check that the cached row was
        // repointed rather than left at the old path.
        fs.listFiles(user, null, "/mv", false, null, null);
        assertTrue(fs.renameFile(user, null, "/mv/a.txt", "/mv/b.txt"));
        assertFalse(fs.exists(user, null, "/mv/a.txt"));
        assertNull(fs.getFileInfo(user, null, "/mv/a.txt"));
        assertEquals(3, fs.getFileInfo(user, null, "/mv/b.txt").size);

        assertTrue(fs.moveFile(user, null, "/mv/b.txt", "/mv/to/b.txt"));
        assertFalse(fs.exists(user, null, "/mv/b.txt"));
        assertEquals("abc", read(fs.getFileInputStream(user, null, "/mv/to/b.txt")));
        // The second move goes into a folder the cache has never listed.
        new File(box.getRoot(), "mv/far").mkdir();
        assertTrue(fs.moveFile(user, null, "/mv/to/b.txt", "/mv/far/b.txt"));
        assertFalse(fs.exists(user, null, "/mv/to/b.txt"));
        assertFalse(fs.moveFile(user, null, "/mv/none.txt", "/mv/c.txt"));
    }

    @Test
    public void copyFileReplacesAnExistingDestination() throws Exception {
        put("cp/src.txt", "source");
        put("cp/dest.txt", "old destination");
        // The server answers a copy onto an existing path with to/conflict, so success here means
        // the file system clears the destination itself.
        assertTrue(fs.copyFile(user, null, "/cp/src.txt", "/cp/dest.txt"));
        assertEquals("source", read(fs.getFileInputStream(user, null, "/cp/dest.txt")));
        assertEquals("source", read(fs.getFileInputStream(user, null, "/cp/src.txt")));
        assertFalse(fs.copyFile(user, null, "/cp/none.txt", "/cp/other.txt"));
    }

    @Test
    public void leftSpaceIsTheQuotaLessTheFiles() throws Exception {
        put("space/a.bin", "x".repeat(1000));
        long used;
        // Sums every regular file the served folder holds, because files left by other tests count
        // against the quota too.
        try (Stream<Path> s = Files.walk(box.getRoot().toPath())) {
            used = s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
        assertEquals(QUOTA - used, fs.getLeftSpaceSize(user, null, "/"));
    }

    @Test
    public void sharingTwiceGivesTheSameLink() throws Exception {
        put("share/a.txt", "a");
        String url = fs.createShare(user, null, "/share/a.txt", null);
        assertNotNull(url);
        // The second call meets shared_link_already_exists on the server, yet it must come back
        // with the same URL.
        assertEquals(url, fs.createShare(user, null, "/share/a.txt", null));
        // A missing path gives null rather than throwing.
        assertNull(fs.createShare(user, null, "/share/none.txt", null));
    }

    @Test
    public void convertToCacheEntryReadsAV1Entry() {
        DropboxAPI.Entry v1 = new DropboxAPI.Entry();
        v1.modified = "Sat, 21 Aug 2010 22:31:20 +0000";
        v1.bytes = 77;
        // A v1 entry's empty path names the root and must be read as "/".
        v1.path = "";
        v1.isDir = true;
        v1.hash = "h";
        DropboxFileSystemCache.DropboxFileCacheEntry entry = DropboxFileSystem.convertToCacheEntry(v1);
        // The RFC 1123 modified string becomes whole seconds since the epoch, and isDir true
        // becomes 1.
        assertEquals(1282429880, entry.mtime);
        assertEquals(77, entry.size);
        assertEquals("/", entry.path);
        assertEquals(1, entry.isDir);
        assertEquals("h", entry.hash);
    }
}
