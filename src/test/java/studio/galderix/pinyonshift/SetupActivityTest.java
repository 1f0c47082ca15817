/*
 * Drives both import routes in the launcher's Game files menu. One is a folder picked through the
 * document-tree picker, served here by FolderProvider; the other is the Wi-Fi copy page served by
 * SetupActivity's local HTTP server. Each route gets files that fail verification. The test then
 * checks the refusal text, that a refused folder import keeps the earlier ISO choice, and that the
 * game stays not ready with its incomplete-import marker. The Wi-Fi server must also stop once the
 * activity is destroyed.
 */
package studio.galderix.pinyonshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static studio.galderix.pinyonshift.Ui.*;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Taps a Game files entry in the launcher and returns the intent it starts. */
    private Intent fromLauncher(String entry) {
        // Goes through the launcher's menu as a user would, so the intent extras the launcher sets
        // are checked too.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        tap(launcher, "Game files");
        tap(launcher, entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("setup", false));
        return intent;
    }

    /** Picks a folder holding these files and returns the refusal that the import ends with. */
    private String importFolder(Intent intent, Map<String, byte[]> files) throws Exception {
        // Each call uses a fresh folder, named with nanoTime, so files from one import cannot
        // carry into the next.
        FolderProvider.root = new File(context.getCacheDir(), "picked" + System.nanoTime());
        install(new File(FolderProvider.root, "game"), files);
        // Keeps the current dialog, so the wait below ends only when the import shows a new alert,
        // not an earlier one.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        Intent pick = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Answers the picker with a tree URI for the folder "game" under the test.folder
        // authority, as the system picker would.
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.folder", "game")));
        until(() -> alert() != before);
        return message();
    }

    @Test
    public void chosenFolderIsCheckedFileByFileAndARefusedImportKeepsItsMarker() throws Exception {
        // Registers FolderProvider under the authority that importFolder's tree URI names.
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.folder";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        // An earlier ISO choice, which the refused folder import must leave in place.
        context.getSharedPreferences("mobile", 0).edit().putString("iso_uri", "content://disc/old.iso").commit();
        Intent intent = fromLauncher("Choose extracted game folder");
        assertTrue(intent.getBooleanExtra("choose_folder", false));

        Map<String, byte[]> files = game(context);
        // Under a mixed-case name the file is still matched as default.xex and checked, so the
        // refusal is about its contents rather than a missing file.
        files.put("Default.XEX", files.remove("default.xex"));
        assertEquals("Unsupported or damaged default.xex. Use the files of the supported base-game disc.", importFolder(intent, files));
        assertEquals("content://disc/old.iso", context.getSharedPreferences("mobile", 0).getString("iso_uri", null));

        files.remove("Default.XEX");
        assertEquals("Missing default.xex in this folder.", importFolder(intent, files));
        // With default.xex gone, the import stops at a missing file and the game stays not ready;
        // verify then points back to Game files because the import marker remains.
        assertFalse(GameFiles.ready(context));
        try { GameFiles.verify(context); fail(); } catch (IOException refused) {
            assertEquals("Game import is incomplete. Resume it in Game files.", refused.getMessage());
        }
    }

    /**
     * A plain HttpURLConnection client. For status 400 and above the body is in the error stream,
     * so that stream is read instead. Returns the code and body joined by a space.
     */
    private static String http(int port, String method, String path, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) { connection.setDoOutput(true); connection.getOutputStream().write(body); }
        int code = connection.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream()) { input.transferTo(bytes); }
        return code + " " + bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void wifiCopyServesThePageAndRefusesWrongOrMissingFiles() throws Exception {
        Intent intent = fromLauncher("Copy from PC over Wi-Fi");
        assertFalse(intent.hasExtra("choose_folder"));
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class, intent).setup();
        // The status names the port with or without a network address, once the server is up.
        TextView status = (TextView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Matches a port after a colon (address:port) or after the word "port", since the status
        // shows either form.
        Matcher matcher = Pattern.compile("(?::| port )(\\d+)").matcher("");
        // The server starts in the background, so the test polls the status text until a port
        // appears.
        until(() -> matcher.reset(status.getText()).find());
        int port = Integer.parseInt(matcher.group(1));

        String page = http(port, "GET", "/", null);
        assertTrue(page.startsWith("200 ") && page.contains("webkitdirectory") && page.contains("gamedb.slt"));
        // Ten bytes fail on size, and the upper-case path is still reported as default.xex.
        assertEquals("400 Wrong size of default.xex. Use the files of the supported base-game disc.",
                http(port, "POST", "/upload?path=DEFAULT.XEX", new byte[10]));
        // The slash is percent-encoded in the query. Here the size passes, but the contents do
        // not, which gives the damaged message.
        assertEquals("400 Unsupported or damaged media/gamemodes.zip. Use the files of the supported base-game disc.",
                http(port, "POST", "/upload?path=media%2Fgamemodes.zip", new byte[2048]));
        // Finishing with no valid default.xex uploaded reports it as missing and leaves the
        // .copy-incomplete marker in the game folder.
        assertEquals("400 Missing default.xex in this folder.", http(port, "POST", "/done", new byte[0]));
        assertFalse(GameFiles.ready(context));
        assertTrue(new File(base(context), "game/.copy-incomplete").exists());

        controller.pause().stop().destroy();
        // Gives the server a moment to close after destroy before the test checks that it no
        // longer answers.
        Thread.sleep(100);
        try { http(port, "GET", "/", null); fail(); } catch (IOException stopped) { /* the server stopped with the screen */ }
    }
}
