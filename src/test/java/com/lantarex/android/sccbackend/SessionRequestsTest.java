/*
 * Sends file and system-information requests from the appliance to a connected session and checks
 * the text answers. The cases are a directory listing, file contents, error codes, system-info
 * sections, an installed app's startup flag and an unknown action. answer() sends one command and
 * polls for the reply line. One test instead builds an ActionListing directly to check how table
 * rows of the wrong length are encoded.
 */
package com.lantarex.android.sccbackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;

import com.lantarex.android.StandIn;
import com.lantarex.android.sccbackend.actions.ActionListing;
import com.lantarex.android.util.StringCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The representative's file and system-info requests, from the stand-in server to a connected session. */
@RunWith(RobolectricTestRunner.class)
public class SessionRequestsTest {
    private RemoteSession session;

    @Before
    public void connect() throws Exception {
        session = StandIn.connect(StandIn.application(), StandIn.KEY);
    }

    @After
    public void close() {
        session.close();
    }

    /**
     * Sends the command, then polls in 10 ms slices for up to 5 s until a line containing the
     * given text appears.
     */
    private static String answer(String command, String text) throws Exception {
        StandIn.appliance().command(command);
        final String[] line = new String[1];
        StandIn.idleUntil(() -> (line[0] = StandIn.appliance().await(text, 10)) != null, 5000);
        return line[0];
    }

    @Test
    public void folderListsItsEntriesAndFileReadsBackExactly() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs");
        // Creates docs/sub and docs/a.txt, the latter holding the 5 bytes of "hello".
        new File(dir, "sub").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "a.txt"));
        out.write("hello".getBytes("UTF-8"));
        out.close();
        String listing = answer("ls " + dir, "answers thinFileGetDir");
        // Entries are on lines indented two spaces: a.txt as -rw- with size 5, and sub as drw-
        // with any size. The listing is used as the failure message.
        assertTrue(listing, listing.matches("(?s).*\n  -rw- 5 [^\n]* a\\.txt.*") && listing.matches("(?s).*\n  drw- \\d+ [^\n]* sub.*"));
        String file = answer("get " + dir + "/a.txt", "answers thinFileGetFile");
        // The file's bytes come back quoted after the colon.
        assertTrue(file, file.endsWith(": 'hello'"));
    }

    @Test
    public void missingPathAnswersItsErrorCode() throws Exception {
        String line = answer("get " + RuntimeEnvironment.getApplication().getFilesDir() + "/missing", "answers thinFileGetFile");
        // A path that does not exist is answered with EIO.
        assertTrue(line, line.endsWith(": EIO"));
    }

    @Test
    public void systemInfoListingDecodesIntoSections() throws Exception {
        // Four sections are expected, each by number and name.
        String listing = answer("sysinfo 1", "answers thinSysInfoGetListing");
        assertTrue(listing, listing.contains("section 1;Overview;") && listing.contains("section 2;Applications;")
                && listing.contains("section 3;csi_system_snapshot;") && listing.contains("section 4;csi_system_snapshot_full;"));
        // "sysdata 1.1" is answered with EINVAL, and a listing requested afterwards still works.
        assertTrue(answer("sysdata 1.1", "answers thinSysInfoGetData").endsWith(": EINVAL"));
        assertTrue(answer("sysinfo 1", "answers thinSysInfoGetListing").contains("section 1;Overview;"));
    }

    @Test
    public void appRequestingTheBootPermissionRunsAtStartup() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.boot";
        app.requestedPermissions = new String[] {Manifest.permission.RECEIVE_BOOT_COMPLETED};
        // Installs a package that asks for RECEIVE_BOOT_COMPLETED. The listing request runs ahead
        // of the data request that names a section from it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        answer("sysinfo 1", "answers thinSysInfoGetListing");
        String data = answer("sysdata Applications.Installed Applications", "answers thinSysInfoGetData");
        // In the app's row, column 4, "Run at Startup", must read Yes.
        assertTrue(data, data.matches("(?s).*\n  4;Run at Startup;!; = [^\n]*Yes;.*"));
    }

    @Test
    public void tableRowsShorterOrLongerThanItsHeadersKeepTheirCellsInPlace() {
        ActionListing listing = new ActionListing();
        ActionListing.Section section = new ActionListing.Section(1, "S");
        // The headers are A and B; the first row has only a1, and the second has a2, b2 and c2.
        section.addActions(ActionListing.Action.createTable(1, "T", new ActionListing.Table(new String[] {"A", "B"}, null,
                Arrays.asList(Arrays.<Object>asList("a1"), Arrays.<Object>asList("a2", "b2", "c2")))));
        listing.addSections(section);
        // Column B, keyed "2;B;", must decode to an empty cell for the short row and b2 for the
        // long one.
        assertEquals(StringCodec.encodeList(Arrays.asList("", "b2")), StringCodec.decode(listing.getData("S.T")).get("2;B;"));
    }

    @Test
    public void unknownActionAnswersItsMessage() throws Exception {
        String line = answer("sysaction reboot com.example", "answers thinSysInfoPerformAction");
        // An action the session does not know is answered with a quoted message rather than an
        // error code.
        assertTrue(line, line.endsWith(": 'Unknown action.'"));
    }
}
