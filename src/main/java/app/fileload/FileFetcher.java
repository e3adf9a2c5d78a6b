package app.fileload;

import java.io.File;

public class FileFetcher extends r1.c_2 {

  public FileFetcher(File file) {
    super(file);
  }

}
