/*
 * Checks rules of the client library: basket responses with errors are rejected with a readable
 * message, a valid response tolerates odd values, the download history survives restarts up to a
 * fixed size, and an unreadable local status file is deleted and reported. Before each test,
 * user.home points to a fresh temporary folder, where the tests expect the history and status
 * files, so the tests do not share stored state.
 */
package com.sap.fcms.dlclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BasketRulesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File home;

  @Before
  public void setUpHome() throws Exception {
    home = tmp.newFolder("home");
    // Set before each test so every history and status file created afterwards lands in the
    // temporary folder.
    System.setProperty("user.home", home.getPath());
  }

  private static BasketItems parse(String sHost, String sBody) throws Exception {
    return new BasketItems(new ByteArrayInputStream(sBody.getBytes(StandardCharsets.UTF_8)), sHost, null, new Tracer());
  }

  /** Whether this process still holds the file open (Linux). */
  private static boolean isOpen(File oFile) throws Exception {
    // Each entry of /proc/self/fd is a link to a file this process has open; a descriptor closed
    // between listing and reading throws and is skipped.
    for (File oDescriptor : new File("/proc/self/fd").listFiles())
      try {
        if (Files.readSymbolicLink(oDescriptor.toPath()).equals(oFile.toPath().toAbsolutePath()))
          return true;
      } catch (IOException ex) {
        // closed meanwhile
      }
    return false;
  }

  private static String parseError(String sHost, String sBody) {
    // Fails the test unless parsing throws ResponseParseException, and returns its message for the
    // contains checks.
    return assertThrows(ResponseParseException.class, () -> parse(sHost, sBody)).getMessage();
  }

  @Test
  public void basketContentWithErrorsIsRejected() throws Exception {
    String sLines = "https://service.portal.invalid";
    assertTrue(parseError(sLines, "DOCKEY=K1\nno equals sign").contains("Invalid line"));
    assertTrue(parseError(sLines, "TEXT=orphan\nDOCKEY=K1").contains("without Info Object specification"));
    assertTrue(parseError(sLines, "DOCKEY=K1\nBASKETSTATUS=four").contains("NumberFormatException"));
    assertTrue(parseError(sLines, "ERRORCODE=NOT_AUTHORIZED\nERRORINFO=denied").contains("[NOT_AUTHORIZED] denied"));
    assertTrue(parseError("https://portal.invalid",
        "{\"d\":{\"results\":[{\"Name\":\"ERRORCODE\",\"Value\":\"INTERNAL_ERROR\"},{\"Name\":\"ERRORINFO\",\"Value\":\"down\"}]}}")
        .contains("[INTERNAL_ERROR] down"));

    // USERNAME2 supplies the full name, the lower-case key still reads as the help page, SIZE=many
    // is accepted as unknown, and TEXT keeps everything after the first equals sign.
    BasketItems oItems = parse(sLines, "USERNAME2=Lovelace\nhelppage=/help.htm\nDOCKEY=K1\nSIZE=many\nTEXT=a=b");
    assertEquals("Lovelace", oItems.getFullName());
    assertEquals("keys are read in any case", "/help.htm", oItems.getHelpPage());
    BasketItem oItem = (BasketItem) oItems.get("K1");
    assertEquals("an unreadable size is unknown", "unknown size.", oItem.getSizeText());
    assertEquals("a=b", oItem.getText());
  }

  @Test
  public void historyIsKeptAcrossRestartsUpToItsLimit() throws Exception {
    BasketItem oItem = new BasketItem("K0");
    oItem.setText("patch");
    oItem.setDocType("SAR");
    oItem.setReportedVersion(7);
    new DownloadHistory().addHistoryEntry(oItem);

    Vector<DownloadHistoryEntry> oHistory = new DownloadHistory().getHistory();
    assertFalse("the history file is closed after reading", isOpen(new File(home, "dlclient.history")));
    assertEquals(1, oHistory.size());
    assertEquals("K0", oHistory.get(0).getKey());
    assertEquals("patch", oHistory.get(0).getText());
    assertEquals(7, oHistory.get(0).getVersion());
    assertNotNull(oHistory.get(0).getDate());

    DownloadHistory oFull = new DownloadHistory();
    // One earlier entry plus 250 new ones make 251, one above the 250 kept, so only the oldest,
    // K0, is dropped and K1 comes first.
    for (int i = 1; i <= 250; i++)
      oFull.addHistoryEntry(new BasketItem("K" + i));
    oHistory = new DownloadHistory().getHistory();
    assertEquals(250, oHistory.size());
    assertEquals("the oldest entry is dropped", "K1", oHistory.get(0).getKey());
    assertEquals("K250", oHistory.lastElement().getKey());
  }

  @Test
  public void unreadableLocalStateIsDeletedAndReported() throws Exception {
    File oState = new File(home, LocalStatusItems.STORE_FILE_NAME);
    Files.write(oState.toPath(), "not a status file".getBytes(StandardCharsets.UTF_8));
    // The unreadable file must raise BasketContentStoreException and be removed, as the next
    // assertion checks.
    assertThrows(BasketContentStoreException.class, () -> new LocalStatusItems(new Tracer()).readLocalStatusInfo());
    assertFalse(oState.exists());
  }
}
