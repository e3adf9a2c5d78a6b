/*
 * Checks two file decoders. The cache decoder from FileLoadConfig hands back the very File it was
 * given. FileStreamLoader opens the file as a stream and passes that stream to the decoder it
 * wraps.
 */
package app.fileload;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileLoadConfigTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void decodesFileAndStreamsIt() throws Exception {
        File file = folder.newFile("a.txt");
        // The file gets a known first byte, 'a', so the stream decoder below has a value to check.
        try (FileWriter writer = new FileWriter(file)) { writer.write("abc"); }
        assertEquals(file, new FileLoadConfig().getCacheDecoder().decode(file, 0, 0).get());

        Resource streamed = new FileStreamLoader(new ResourceDecoder() {
            @Override public Resource decode(Object source, int width, int height) throws IOException {
                // Only the first byte is read, so for "abc" the resource holds the int 97 ('a').
                return new SimpleResource<>(((InputStream) source).read());
            }
            @Override public String getId() { return ""; }
        }).decode(file, 0, 0);
        // The cast makes the expected value an int, so it boxes to an Integer like the result of
        // read().
        assertEquals((int) 'a', streamed.get());
    }
}
