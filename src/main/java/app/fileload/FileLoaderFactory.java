package app.fileload;

import i1.e_2;

import java.io.File;

import k1.k_2;

public class FileLoaderFactory implements e_2 {

  @Override
  public k_2 a(Object model, int width, int height)
  {
    return loadFile((File) model, width, height);
  }

  public k_2 loadFile(File file, int width, int height)
  {
    return new FileFetcher(file);
  }

  @Override
  public String getId()
  {
    return "";
  }
}
