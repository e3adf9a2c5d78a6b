/*
 * Opens the file through a replaceable opener and passes the stream to the wrapped decoder. A
 * finally block closes the stream whether decoding returns or throws. The public constructor
 * shares one static default opener. The package-private constructor lets callers in the package
 * supply their own.
 */
package app.fileload;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adapts an {@link ResourceDecoder} that handles streams to one that handles
 * {@link File}s by opening and closing {@link InputStream}s around the call.
 */
public class FileStreamLoader implements ResourceDecoder {
  private ResourceDecoder loader;
  private final FileStreamOpener opener;
  private static final FileStreamOpener defaultOpener = new FileStreamOpener();

  public FileStreamLoader(ResourceDecoder loader) {
    this(loader, defaultOpener);
  }

  @Override
  public Resource decode(Object model, int width, int height) throws IOException
  {
    return loadFile((File)model, width, height);
  }

  public Resource loadFile(final File file, int width, int height) throws IOException {
    InputStream stream = null;

    try {
      // If opening fails, stream stays null, so the finally block closes nothing and the
      // FileNotFoundException propagates.
      stream = opener.openStream(file);
      // The stream is closed as soon as this returns, so the returned resource must not read from
      // it later.
      return loader.decode(stream, width, height);
    } finally {
      if (stream != null) {
        try {
          // A failure to close is swallowed, so it cannot replace the decoder's result or its
          // exception.
          stream.close();
        } catch (IOException e) {
          // ignored
        }
      }
    }
  }

  @Override
  public String getId() {
    return "";
  }

  /**
   * Both fields are set only here, so the opener and the loader stay fixed for the object's
   * lifetime.
   */
  FileStreamLoader(ResourceDecoder loader, FileStreamOpener opener) {
    this.loader = loader;
    this.opener = opener;
  }

  static class FileStreamOpener {
    public InputStream openStream(File file) throws FileNotFoundException {
      return new FileInputStream(file);
    }
  }

}
