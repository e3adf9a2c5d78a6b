/*
 * Supplies Glide's load pipeline for File results. The cache decoder wraps the cached File
 * directly. The source encoder writes the incoming stream to the disk cache, and no encoder is
 * given for the transformed resource. The source decoder always throws, so a File load has to come
 * from the cache path.
 */
package app.fileload;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.NullResourceEncoder;
import com.bumptech.glide.provider.DataLoadProvider;

import java.io.InputStream;

public class FileLoadConfig implements DataLoadProvider {

  private final ResourceDecoder fileLoader;
  private final Encoder encoder;
  /**
   * A single stateless stub, shared by every instance.
   */
  private static final StreamDecoderStub streamDecoder = new StreamDecoderStub();

  public FileLoadConfig()
  {
    fileLoader = new FileLoaderFactory();
    encoder = new StreamEncoder();
  }

  @Override
  public Encoder getSourceEncoder()
  {
    return encoder;
  }

  @Override
  public ResourceEncoder getEncoder()
  {
    // Nothing is written for the final resource, so only the source data reaches the disk cache.
    return NullResourceEncoder.get();
  }

  @Override
  public ResourceDecoder getSourceDecoder()
  {
    return streamDecoder;
  }

  @Override
  public ResourceDecoder getCacheDecoder()
  {
    return fileLoader;
  }


  private static class StreamDecoderStub implements ResourceDecoder {


    @Override
    public Resource decode(Object model, int width, int height)
    {
      // Any model that is not an InputStream fails here with a ClassCastException.
      return decodeStream((InputStream) model, width, height);
    }

    public Resource decodeStream(InputStream source, int width, int height) {
      // Throws Error rather than an Exception, so callers that catch only Exception will not
      // absorb it.
      throw new Error("You cannot decode a File from an InputStream by default, try either #diskCacheStratey(DiskCacheStrategy.SOURCE) to avoid this call or #decoder(ResourceDecoder) to replace this Decoder");
    }

    @Override
    public String getId() {
      return "";
    }

  }

}
