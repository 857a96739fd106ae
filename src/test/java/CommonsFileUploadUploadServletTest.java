/*
 * Starts an embedded Jetty server on a free localhost port with the webapp under src/main/webapp,
 * posts hand-built multipart bodies to /commonfileupload, and checks both the reply text and the
 * files written to the web app's temp directory. The server and temp directory are static state
 * set once before all tests, so files from earlier tests stay in that directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts src/main/webapp, as its web.xml joins it, and posts to the upload servlet.
 */
public class CommonsFileUploadUploadServletTest {

  private static final String BOUNDARY = "xyzzy";

  private static Server server;

  private static File tempDirectory;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the OS pick a free port; post reads the real port back from the first connector.
    server = new Server(new InetSocketAddress("localhost", 0));
    WebAppContext context = new WebAppContext("src/main/webapp", "/");
    server.setHandler(context);
    server.start();
    // Read after start so it names the directory the running context uses; read and the file
    // checks resolve names against it.
    tempDirectory = context.getTempDirectory();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /**
   * Each part opens with its delimiter and ends with CRLF, so parts can be joined directly; upload
   * appends the closing delimiter.
   */
  private static String part(String fileName, String content) {
    return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
        + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n";
  }

  private static String post(String contentType, String body) throws Exception {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    URL url = new URL("http://localhost:" + port + "/commonfileupload");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", contentType);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.getBytes("UTF-8"));
    }
    try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
      // The \A delimiter matches only at the start of input, so next returns the whole reply body
      // as one token.
      return in.useDelimiter("\\A").next();
    }
  }

  private static String upload(String... parts) throws Exception {
    return post("multipart/form-data; boundary=" + BOUNDARY, String.join("", parts) + "--" + BOUNDARY + "--\r\n");
  }

  private static String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(tempDirectory, name).toPath()), "UTF-8");
  }

  @Test
  public void savesEachFileUnderItsBaseName() throws Exception {
    // The second name carries a Windows path, so expecting two.txt checks that only the base name
    // is kept.
    String answer = upload(part("one.txt", "first"), part("C:\\Users\\me\\two.txt", "second"));
    assertTrue(answer, answer.startsWith("2 items uploaded."));
    assertEquals("first", read("one.txt"));
    assertEquals("second", read("two.txt"));
  }

  @Test
  public void savesUnderAGeneratedNameWhenTheNameIsTaken() throws Exception {
    upload(part("taken.csv", "old"));
    upload(part("taken.csv", "new"));
    assertEquals("old", read("taken.csv"));
    // A second upload under a taken name should yield exactly one generated file with the
    // fileupload prefix and .csv suffix.
    String[] generated = tempDirectory.list((dir, name) -> name.startsWith("fileupload") && name.endsWith(".csv"));
    assertEquals(1, generated.length);
    assertEquals("new", read(generated[0]));
  }

  @Test
  public void savesNothingForAnEmptyFileName() throws Exception {
    int before = tempDirectory.list().length;
    // The reply still counts the empty-named part as an item even though no file is written.
    assertTrue(upload(part("", "")).startsWith("1 items uploaded."));
    assertEquals(before, tempDirectory.list().length);
  }

  @Test
  public void savesNothingFromARequestOverTheSizeLimit() throws Exception {
    // The content alone is DEFAULT_SIZE_MAX NUL characters, one byte each in UTF-8, so with the
    // part headers the body exceeds the limit.
    String content = new String(new char[(int) CommonsFileUploadUploadServlet.DEFAULT_SIZE_MAX]);
    assertTrue(upload(part("big.txt", content)).startsWith("0 items uploaded."));
    assertFalse(new File(tempDirectory, "big.txt").exists());
  }

  @Test
  public void answersZeroForARequestThatIsNotMultipart() throws Exception {
    // getInputStream would throw on an error status, so this also checks that a non-multipart post
    // gets a normal reply.
    assertTrue(post("text/plain", "hello").startsWith("0 items uploaded."));
  }
}
