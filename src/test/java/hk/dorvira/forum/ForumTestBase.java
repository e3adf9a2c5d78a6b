/*
 * Starts ForumStubServer on a port chosen per test, points the app's stored server_host at it, and
 * after each test checks that no form reached the stub without TLS. Subclasses then drive
 * activities under Robolectric. They switch hosts with serverDown, serverUp or useServer, and seed
 * the signed-in state and block lists through DBStoreUtils. They poll with waitFor and shows until
 * background replies reach the screen. The host is a single key in the "forum" SharedPreferences,
 * so each redirect rewrites that key and lasts until the next rewrite.
 */
package hk.dorvira.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.support.OkHttpRequester;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import forumstub.ForumStubServer;
import hk.braderix.m6.bean.BlockTopic;
import hk.braderix.m6.bean.BlockUser;
import hk.braderix.m6.json.forum.MyUserProfileItem;
import hk.braderix.m6.json.forum.resp.UserProfileItem;
import hk.braderix.m6.utils.DBStoreUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared set-up of the screen tests: the forum stand-in, seeded from stubs/server/seed.json, on a free
 * port of 127.0.0.1; the app's server_host setting pointed at it; and waiting for replies as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    /** The storage permissions PermissionHelper.hasStoragePermission checks on this SDK. */
    protected static final String[] STORAGE = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO};

    protected Context context;
    /**
     * The port ForumStubServer.start returned; serverUp and request rely on it after the host
     * setting has been pointed elsewhere.
     */
    protected int port;

    @Before
    public void startForumStandIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick a free port, so the real number is only known from the
        // return value.
        port = ForumStubServer.start(0, "stubs/server/seed.json");
        // Aims the app at this test's stub before any activity is built, since a fresh port is
        // chosen each run.
        serverUp();
        // plainForms is static, so clearing it here keeps forms from an earlier test from failing
        // this one's @After check.
        ForumStubServer.plainForms.clear();
    }

    /** The app's forms carry ids, tokens and passwords, so every one goes over TLS. */
    @After
    public void noFormWentInPlainText() {
        // Comparing against an empty list rather than asserting isEmpty makes a failure print
        // every form that arrived without TLS.
        assertEquals(Collections.emptyList(), ForumStubServer.plainForms);
    }

    /** Points the app's server_host setting at host. */
    protected void useHost(String host) {
        // commit() returns only after the write, so the new host is stored before the test's next
        // step builds a request.
        context.getSharedPreferences("forum", Context.MODE_PRIVATE).edit().putString("server_host", host).commit();
    }

    /** Points the app at an HTTPS server on 127.0.0.1 with the stand-in's key, for replies the stand-in never gives. */
    protected HttpsServer useServer(HttpHandler handler) throws Exception {
        // A backlog of 0 takes the system default; port 0 again lets the system choose, which is
        // why the port is read back below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Reusing the stub's TLS context means this server presents the same key the app already
        // meets on the stub.
        server.setHttpsConfigurator(new HttpsConfigurator(ForumStubServer.tlsContext()));
        server.createContext("/", handler);
        server.start();
        // The caller owns the returned server and must stop it; the host stays aimed here until
        // serverUp or another useHost.
        useHost("localhost:" + server.getAddress().getPort());
        return server;
    }

    /** Points the app at a port where nothing listens, so requests fail. */
    protected void serverDown() {
        useHost("localhost:1");
    }

    protected void serverUp() {
        useHost("localhost:" + port);
    }

    /** Posts a json_form to the stand-in's /hkm6/forum/PATH through the app's OkHttpRequester; returns the reply text. */
    protected String request(String path, String jsonForm) {
        // The URL is built from port, not from server_host, so this reaches the stub even while
        // the app is aimed at another host.
        return new OkHttpRequester().postForm("https://localhost:" + port + "/hkm6/forum/" + path, "zh-TW", jsonForm);
    }

    /** Runs the layout's refresh listener, as the end of a pull does (that view animation does not run under Robolectric). */
    protected static void pull(SwipeRefreshLayout layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /** Stores a seeded user (1 Ada / ada-pass, 2 Ben / ben-pass) as signed in, as LoginActivity does after a "0" reply. */
    protected void signIn(String id, String nickName, String password) {
        // Only id, nick_name and password are filled; every other profile field keeps its default
        // from the constructors.
        MyUserProfileItem me = new MyUserProfileItem();
        me.userProfileItem = new UserProfileItem();
        me.userProfileItem.id = id;
        me.userProfileItem.nick_name = nickName;
        me.password = password;
        DBStoreUtils.INSTANCE.saveMyUserProfile(context, me);
        // Saved after the profile so isLoggedIn never reports true while no profile is stored.
        DBStoreUtils.INSTANCE.saveLoginSuccess(context);
    }

    /** Stores a blocked topic, as the post menu's block item does. */
    protected void blockTopic(String id) {
        BlockTopic topic = new BlockTopic();
        topic.id = id;
        DBStoreUtils.INSTANCE.addBlockTopic(context, topic);
    }

    /** Stores a blocked user, as the post menu's block item does. */
    protected void blockUser(String id) {
        BlockUser user = new BlockUser();
        user.id = id;
        DBStoreUtils.INSTANCE.addBlockUser(context, user);
    }

    /** Runs the main looper and lets background requests finish until done holds (10 s at most). */
    protected void waitFor(BooleanSupplier done) {
        // Wall-clock deadline; with 20 ms sleeps the loop checks done a few hundred times at most.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs reply callbacks posted from background threads, so done sees their
            // effect on the same pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling; only the deadline ends the loop
                // without success.
                Thread.currentThread().interrupt();
            }
        }
        // Reached only when the deadline passes with done still false.
        fail("timed out waiting");
    }

    /** True when a shown TextView of the activity (a snackbar's too) or of the latest dialog holds the text. */
    protected boolean shows(Activity activity, String text) {
        // Only the most recent dialog is searched; an older one still showing is not.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return holds(activity.getWindow().getDecorView(), text)
                || (dialog != null && dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text));
    }

    private static boolean holds(View view, String text) {
        // contains matches a substring, and isShown needs the view and all its ancestors visible,
        // so hidden text never counts.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // Depth-first walk that returns at the first matching TextView.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (holds(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
