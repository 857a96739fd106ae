import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Uses Apache Commons FileUpload to process a multipart HTTP upload request.
 *
 * <br/><br/>Iterates over the items received in the request and saves the uploaded
 * files to the servlet container's temporary directory.
 */
public class CommonsFileUploadUploadServlet
    extends HttpServlet {

  public static final String DEFAULT_FILENAME_PREFIX = "fileupload";

  public static final String DEFAULT_FILENAME_SUFFIX = "tmp";

  /**
   * 10 * 1024 * 1024 = 10485760 bytes for the whole request.
   */
  public static final long DEFAULT_SIZE_MAX = 10 * 1024 * 1024;

  @SuppressWarnings("unchecked")
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    System.out.println("Class of Request - " + request.getClass().getName());
    System.out.println("getParameter blah:" + request.getParameter("blah"));
    // Create a factory for disk-based file items
    DiskFileItemFactory factory = new DiskFileItemFactory();

    // Configure a repository (to ensure a secure temp location is used)
    File tempDirectory = (File) request.getServletContext().getAttribute("javax.servlet.context.tempdir");
    factory.setRepository(tempDirectory);

    // Create a new file upload handler
    ServletFileUpload upload = new ServletFileUpload(factory);

    // Set overall request size constraint
    upload.setSizeMax(DEFAULT_SIZE_MAX);

    // Parse the request
    List<FileItem> items = new ArrayList<FileItem>();
    try {
      items = upload.parseRequest(request);

      for (FileItem item : items) {
        System.out.println("item is " + item);
        if (!item.isFormField()) {
          String fileName = item.getName();
          // A file field submitted with no file chosen has an empty name and is skipped.
          if (fileName != null && !"".equals(fileName)) {
            // Dumb down the file name from any directory path
            File output = createTempFileForUpload(tempDirectory, fileName);
            item.write(output);
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      // An empty list means parsing itself failed, for example a body over the size limit. That
      // error is only printed, and the page still reports 0 items.
      if (!items.isEmpty()) {
        // Parsed, but a file could not be written: report the failure, not an upload
        throw new ServletException(e);
      }
    }

    response.setContentType("text/html");
    // The count includes form fields and file items skipped for an empty name, not just the files
    // written.
    response.getWriter().println(items.size() + " items uploaded.");
    response.getWriter().println("<a href='commonfileupload.jsp'>Back to upload (Common FileUpload)</a>");
  }

  private File createTempFileForUpload(File tempDirectory, String fileName)
      throws IOException {
    String nameOnly = fileName;
    // Strip everything up to the last path separator of either kind
    int idx = Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\"));
    // idx is -1 when there is no separator. "C:\docs\a.txt" becomes "a.txt".
    if (idx >= 0) {
      nameOnly = fileName.substring(idx + 1);
    }
    // Try to create file with same file name as upload file in the temp directory;
    // fall back to a generated name if it already exists.
    File uploadFile = new File(tempDirectory + File.separator + nameOnly);
    if (uploadFile.exists()) {
      String suffix = DEFAULT_FILENAME_SUFFIX;
      int dotIndex = nameOnly.lastIndexOf('.');
      if (dotIndex != -1) {
        suffix = nameOnly.substring(dotIndex);
      }

      // The generated name keeps the upload's extension with its dot, so "a.pdf" gives names like
      // "fileupload123.pdf". Without a dot the suffix is "tmp" with no dot, giving
      // "fileupload123tmp".
      uploadFile = File.createTempFile(DEFAULT_FILENAME_PREFIX, suffix, tempDirectory);
    }
    return uploadFile;
  }
}
