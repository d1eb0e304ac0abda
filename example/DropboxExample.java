/*
 * Example: does a caller's part. Signs in through getOAuthLoginUrl and getUserLoginName, taking
 * the code from the redirect to http://localhost, then lists one folder.
 *
 * java -Ddropbox.standin=http://127.0.0.1:8080 DropboxExample configDir privateDir [folder]
 */
import com.pelvorix.android.pop.netfs.DropboxFileSystem;
import com.pelvorix.android.pop.netfs.NetFileInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class DropboxExample {

    /** Signs fs in as the user who approves at once; returns the account name, or null. */
    static String signIn(DropboxFileSystem fs) throws IOException {
        // Opening the login URL with redirects turned off stops at the server's 302, so the
        // Location header carries the authorization code without any browser; getHeaderField is
        // what sends the request.
        HttpURLConnection approve = (HttpURLConnection) new URL(fs.getOAuthLoginUrl()).openConnection();
        approve.setInstanceFollowRedirects(false);
        String redirect = approve.getHeaderField("Location");
        approve.disconnect();
        // Only a redirect back to the local callback is accepted. An error page has no Location,
        // and a redirect elsewhere is not followed, so in both cases signIn returns null.
        if (redirect == null || !redirect.startsWith("http://localhost")) {
            return null;
        }
        // The code is one of the &-separated query pairs even when redirect_uri brought a query of
        // its own. It is URL-decoded before getUserLoginName exchanges it for the account name.
        for (String param : new URL(redirect).getQuery().split("&")) {
            if (param.startsWith("code=")) {
                return fs.getUserLoginName(URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        DropboxFileSystem fs = new DropboxFileSystem();
        fs.setConfigDir(args[0], args[1]);
        String user = signIn(fs);
        System.out.println("Signed in as " + user);
        // A null user from a failed sign-in is passed on as it is. listFiles returns null for a
        // folder that does not exist, and the next check reports that.
        Map<String, NetFileInfo> files = fs.listFiles(user, null, args.length > 2 ? args[2] : "/", false, null, null);
        if (files == null) {
            System.out.println("No such folder");
            return;
        }
        for (NetFileInfo info : files.values()) {
            System.out.println(info.path + "\t" + info.size + "\t" + (info.isDirectory ? "folder" : "file"));
        }
    }
}
