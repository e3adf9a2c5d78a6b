package app.fileload;

import i1.e_2;
import i1.f_2;

import java.io.InputStream;

import k1.k_2;

import o1.o_2;

public class FileLoadConfig implements a2.b_2 {

  private final e_2 fileLoader;
  private final i1.b_2 encoder;
  private static final StreamDecoderStub streamDecoder = new StreamDecoderStub();

  public FileLoadConfig()
  {
    fileLoader = new FileLoaderFactory();
    encoder = new o_2();
  }

  @Override
  public i1.b_2 a()
  {
    return encoder;
  }

  @Override
  public f_2 c()
  {
    return r1.b_2.c();
  }

  @Override
  public e_2 e()
  {
    return streamDecoder;
  }

  @Override
  public e_2 f()
  {
    return fileLoader;
  }


  private static class StreamDecoderStub implements e_2 {


    @Override
    public k_2 a(Object model, int width, int height)
    {
      return decodeStream((InputStream) model, width, height);
    }

    public k_2 decodeStream(InputStream source, int width, int height) {
      throw new Error("You cannot decode a File from an InputStream by default, try either #diskCacheStratey(DiskCacheStrategy.SOURCE) to avoid this call or #decoder(ResourceDecoder) to replace this Decoder");
    }

    @Override
    public String getId() {
      return "";
    }

  }

}
