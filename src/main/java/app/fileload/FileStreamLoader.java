package app.fileload;

import i1.e_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import k1.k_2;

/**
 * Adapts an {@link e_2} that handles streams to one that handles
 * {@link File}s by opening and closing {@link InputStream}s around the call.
 */
public class FileStreamLoader implements e_2 {
  private e_2 loader;
  private final FileStreamOpener opener;
  private static final FileStreamOpener defaultOpener = new FileStreamOpener();

  public FileStreamLoader(e_2 loader) {
    this(loader, defaultOpener);
  }

  @Override
  public k_2 a(Object model, int width, int height) throws IOException
  {
    return loadFile((File)model, width, height);
  }

  public k_2 loadFile(final File file, int width, int height) throws IOException {
    InputStream stream = null;

    try {
      stream = opener.openStream(file);
      return loader.a(stream, width, height);
    } finally {
      if (stream != null) {
        try {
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

  FileStreamLoader(e_2 loader, FileStreamOpener opener) {
    this.loader = loader;
    this.opener = opener;
  }

  static class FileStreamOpener {
    public InputStream openStream(File file) throws FileNotFoundException {
      return new FileInputStream(file);
    }
  }

}
