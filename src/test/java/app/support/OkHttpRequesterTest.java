/*
 * Exercises OkHttpRequester against a local ForumStubServer. Before each test a server starts on a
 * free port, its host goes into the "forum" preferences under server_host, and ServerConfig reads
 * it back. The tests then post JSON forms or multipart uploads and parse the replies with Jackson.
 * Failed calls (an unknown path, a refused port, a cancelled call) come back as an empty string
 * and do not throw. Uploaded images are fetched back with a client from createClient.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import forumstub.ForumStubServer;
import hk.braderix.m6.json.forum.resp.BaseLayout;
import hk.braderix.m6.json.forum.resp.Upload_UploadLayout;
import hk.braderix.m6.json.forum.resp.User_LoginLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OkHttpRequesterTest {
    /**
     * Unknown fields are ignored, so a reply that carries more than the layout class declares
     * still parses.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final OkHttpRequester requester = new OkHttpRequester();
    private String host;

    @Before
    public void startServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick any free port; the port it returns is the one stored below.
        int port = ForumStubServer.start(0, null);
        context.getSharedPreferences("forum", Context.MODE_PRIVATE).edit().putString("server_host", "localhost:" + port).commit();
        // The host is taken from ServerConfig, not built here, so every URL uses the same form
        // getHost gives, such as "localhost:54321".
        host = ServerConfig.getHost(context);
    }

    /**
     * Pairs alternate keys and values, so form("action", "topic_list") gives
     * {"action":"topic_list"}; an odd count throws ArrayIndexOutOfBoundsException at pairs[i + 1].
     */
    private String form(String... pairs) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return mapper.writeValueAsString(form);
    }

    private User_LoginLayout register(String email) throws Exception {
        // Both password fields hold "pw1", which the later login and upload send again.
        String reply = requester.postForm("http://" + host + "/hkm6/forum/LOGIN", "zh-TW", form("action", "jskc_register",
                "nick_name", "Kim", "email", email, "password", "pw1", "confirm_password", "pw1"));
        return mapper.readValue(reply, User_LoginLayout.class);
    }

    @Test
    public void postFormLogsInARegisteredUser() throws Exception {
        String userId = register("kim@example.com").user_id;
        String reply = requester.postForm("http://" + host + "/hkm6/forum/LOGIN", "zh-TW",
                form("action", "jskc_login", "email", "kim@example.com", "password", "pw1"));
        User_LoginLayout login = mapper.readValue(reply, User_LoginLayout.class);
        assertEquals("0", login.status_code);
        assertEquals(userId, login.user_id);
        assertEquals("Kim", login.user_profile.nick_name);
    }

    @Test
    public void postFormWithAnEmptyJsonFormGetsAnError() throws Exception {
        // An empty body is not a JSON form, yet the server still answers with a layout that has a
        // non-zero status and a message.
        BaseLayout reply = mapper.readValue(requester.postForm("http://" + host + "/hkm6/forum/TOPIC", "zh-TW", ""), BaseLayout.class);
        assertNotEquals("0", reply.status_code);
        assertFalse(reply.status_msg.isEmpty());
    }

    @Test
    public void aRefusedCallAnswersEmpty() throws Exception {
        // A path the server doesn't serve gives "", just as a refused connection does below.
        assertEquals("", requester.postForm("http://" + host + "/hkm6/forum/NONE", "zh-TW", form("action", "topic_list")));
        int closedPort;
        // Opening and closing a ServerSocket finds a port that has no listener right afterwards,
        // so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("", requester.postForm("http://localhost:" + closedPort + "/hkm6/forum/TOPIC", "zh-TW", form("action", "topic_list")));
    }

    @Test
    public void postMultipartUploadsAnImageThatIsServedBack() throws Exception {
        User_LoginLayout user = register("pic@example.com");
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        String reply = requester.postMultipart("http://" + host + "/hkm6/forum_multipart/UPLOAD", "zh-TW",
                form("action", "jskc_upload_post", "user_id", user.user_id, "password", "pw1"), file);
        Upload_UploadLayout upload = mapper.readValue(reply, Upload_UploadLayout.class);
        assertEquals("0", upload.status_code);
        assertTrue(upload.pic_small.contains("thumb_"));
        // The big picture's path is the thumbnail's path with "thumb_" taken out.
        assertEquals(upload.pic_small.replaceAll("thumb_", ""), upload.pic_big);
        // The full image is served back byte for byte as uploaded.
        assertArrayEquals(Files.readAllBytes(file.toPath()), get(upload.pic_big));
        assertEquals(160, ImageIO.read(new ByteArrayInputStream(get(upload.pic_small))).getWidth());
    }

    private byte[] get(String path) throws Exception {
        // body().bytes() reads the whole reply into memory.
        return OkHttpRequester.createClient().newCall(new Request.Builder().url("http://" + host + path).build()).execute().body().bytes();
    }

    @Test
    public void cancelEndsACallInFlight() throws Exception {
        // This socket accepts a connection but never answers, so the call waits until it is
        // cancelled or times out.
        try (ServerSocket silent = new ServerSocket(0)) {
            String[] result = {null};
            // postForm blocks until it has a reply or fails, so it runs on its own thread while
            // this thread cancels it.
            Thread call = new Thread(() -> result[0] = requester.postForm("http://localhost:" + silent.getLocalPort() + "/hkm6/forum/TOPIC", "zh-TW", "{}"));
            call.start();
            // accept returns once the call has connected, and the 200 ms sleep gives it time to
            // send, so cancel() lands on a call that is waiting for a reply.
            try (Socket accepted = silent.accept()) {
                Thread.sleep(200);
                requester.cancel();
                // The read timeout is 5 s: only the cancel ends the call sooner.
                call.join(3000);
            }
            assertFalse(call.isAlive());
            // A cancelled call answers "" like the other failures.
            assertEquals("", result[0]);
        }
    }

    @Test
    public void postFormOverHttps() throws Exception {
        register("tls@example.com");
        // The same host and port are used with https, and a login made over it still returns
        // status "0".
        String reply = requester.postForm("https://" + host + "/hkm6/forum/LOGIN", "zh-TW",
                form("action", "jskc_login", "email", "tls@example.com", "password", "pw1"));
        assertEquals("0", mapper.readValue(reply, User_LoginLayout.class).status_code);
    }
}
