// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileBody implements ContentBody {
    private final File mFile;

    public FileBody(File file) {
        mFile = file;
    }

    public String getFilename() {
        return mFile.getName();
    }

    public String getMimeType() {
        return "application/octet-stream";
    }

    public void writeTo(OutputStream out) throws IOException {
        InputStream in = new FileInputStream(mFile);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
    }
}
