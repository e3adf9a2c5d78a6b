/*
 * Wraps a File as a Glide resource, so a decoder can hand the file back without reading it.
 */
package app.fileload;

import java.io.File;

public class FileFetcher extends com.bumptech.glide.load.resource.file.FileResource {

  public FileFetcher(File file) {
    super(file);
  }

}
