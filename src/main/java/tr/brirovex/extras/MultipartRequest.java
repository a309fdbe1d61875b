/*
 * addString and addFile only queue parts; nothing touches the network until execute. execute opens
 * one POST and writes every string part and then every file part, each opened by the boundary
 * line, and ends with the closing boundary. The reply is read whole as UTF-8 only on HTTP 200;
 * other codes and any exception give the text fail. The lists are never cleared, so a second
 * execute sends the same parts again.
 */
package tr.brirovex.extras;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects string fields and files and sends them as one multipart/form-data POST.
 */
public class MultipartRequest {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    /**
     * Each entry is {name, value}, and parts are sent in the order they were added.
     */
    private final List<String[]> strings = new ArrayList<String[]>();
    /**
     * Each entry is {part name, file path on the device, file name sent}.
     */
    private final List<String[]> files = new ArrayList<String[]>();

    /** The context is not needed to send; the constructor takes it as its callers pass it. */
    public MultipartRequest(Context context) {
    }

    public void addString(String name, String value) {
        strings.add(new String[]{name, value});
    }

    /** Adds the file at filePath as the part called name, sent under the file name fileName. */
    public void addFile(String name, String filePath, String fileName) {
        files.add(new String[]{name, filePath, fileName});
    }

    /** Posts the parts to url and answers the response body, or "fail" on any error. */
    public String execute(String url) {
        // Built from the current time in milliseconds, so separate requests get different
        // boundaries.
        String boundary = "*****" + System.currentTimeMillis() + "*****";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Getting the output stream connects and sends the request headers, so every
            // setRequestProperty has to come before it.
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            for (String[] part : strings) {
                // Each part is two hyphens and the boundary, CRLF, its headers, a blank line and
                // then the content.
                out.writeBytes(TWO_HYPHENS + boundary + LINE_END);
                out.writeBytes("Content-Disposition: form-data; name=\"" + part[0] + "\"" + LINE_END);
                out.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                // Sent as UTF-8 bytes because writeBytes keeps only the low byte of each char,
                // which would break non-ASCII text.
                out.write(part[1].getBytes("UTF-8"));
                out.writeBytes(LINE_END);
            }
            for (String[] part : files) {
                // Guessed from the sent file name's extension, so photo.jpg gives image/jpeg;
                // names it cannot place fall back to application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(part[2]);
                out.writeBytes(TWO_HYPHENS + boundary + LINE_END);
                out.writeBytes("Content-Disposition: form-data; name=\"" + part[0] + "\"; filename=\"");
                out.write(part[2].getBytes("UTF-8"));
                out.writeBytes("\"" + LINE_END);
                out.writeBytes("Content-Type: " + (type != null ? type : "application/octet-stream") + LINE_END + LINE_END);
                // A missing or unreadable file throws here, which ends the whole request as fail.
                FileInputStream fileInput = new FileInputStream(part[1]);
                copy(fileInput, out);
                fileInput.close();
                out.writeBytes(LINE_END);
            }
            // The closing boundary carries two trailing hyphens, which mark the end of the body.
            out.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
            out.flush();
            out.close();

            // This call is where the code waits for the server's reply after the body is sent.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "fail";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream input = connection.getInputStream();
            copy(input, body);
            input.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "fail";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies in 8 KB chunks until read gives -1 at end of stream; both streams stay open for the
     * caller to close.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }
}
