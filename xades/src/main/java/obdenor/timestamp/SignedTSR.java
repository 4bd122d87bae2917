package obdenor.timestamp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds the native signTSR entry point and cannot be instantiated.
 */
public class SignedTSR
{
    static {
        // This runs once, when the class loads. Any failure is swallowed, so a missing library
        // only shows up as UnsatisfiedLinkError once signTSR is called.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
					System.load(decompress("Signer.class"));
                } catch (Exception ex) {
                }
                return null;
            } });
    }

    private SignedTSR() { }

    /**
     * Copies the first zip entry of resource res, found relative to HttpTimestamper, to a temp
     * file and returns its canonical path. An empty zip returns null.
     */
    private static String decompress(String res) throws Exception {
        InputStream in = HttpTimestamper.class.getResourceAsStream(res);
        if (in != null) {
          try {
              ZipInputStream zipStream = new ZipInputStream(in);
              ZipEntry zipEntry;
              String resourcePath = null;
              if ((zipEntry=zipStream.getNextEntry()) != null) {
                  // sprawdzamy czy tylko plik
                  if ( zipEntry.isDirectory() )
                      throw new Exception("Błędna struktura " +res);
                  else {
                      // tylko plik tymczasowy
                      byte[] buff = new byte[1024];
                      // The file is created in the default temp directory with the ".tmp" suffix
                      // and is not deleted here.
                      File outFile = File.createTempFile("tmp", null);
                      FileOutputStream outputStream = new FileOutputStream(outFile);
                      int len;
                      while ( (len=zipStream.read(buff)) != -1 ) {
                          outputStream.write(buff, 0 , len);
                      }
                      resourcePath = outFile.getCanonicalPath();
                      // closing streams
                      outputStream.close();
                      zipStream.closeEntry();
                  }
              }
              // closing streams
              zipStream.close();
              in.close();
              return resourcePath;
          }
          catch (Exception e) {
              throw new Exception("Błąd przy ładowaniu zasobów", e);
          }
        }
        else
            throw new Exception("Błąd dostępu do " +res);
    }
    
    /**
     * Resolved from the library loaded above and callable only within this package.
     */
    static native byte[] signTSR( byte[] request, String signerParam )
    throws Exception;
}
