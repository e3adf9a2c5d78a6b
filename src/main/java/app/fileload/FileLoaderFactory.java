/*
 * Turns a File model into a FileFetcher that holds the same file. It ignores width and height and
 * does no I/O.
 */
package app.fileload;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

public class FileLoaderFactory implements ResourceDecoder {

  @Override
  public Resource decode(Object model, int width, int height)
  {
    // Any model that is not a File fails here with a ClassCastException.
    return loadFile((File) model, width, height);
  }

  public Resource loadFile(File file, int width, int height)
  {
    return new FileFetcher(file);
  }

  @Override
  public String getId()
  {
    return "";
  }
}
