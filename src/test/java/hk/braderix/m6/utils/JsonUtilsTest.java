/*
 * Checks the shared mapper from JsonUtils: reading ignores unknown fields, nested ones included,
 * and writing a request form leaves out every null field.
 */
package hk.braderix.m6.utils;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import hk.braderix.m6.json.forum.req.UserReqForm;
import hk.braderix.m6.json.forum.resp.User_LoginLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class JsonUtilsTest {

    private final ObjectMapper mapper = JsonUtils.getMapper();

    @Test
    public void replyWithUnknownFieldsIsRead() throws Exception {
        User_LoginLayout layout = mapper.readValue("{\"status_code\":\"3021\",\"new_field\":1,"
                + "\"user_profile\":{\"nick_name\":\"amy\",\"gold\":[1]}}", User_LoginLayout.class);
        assertEquals("3021", layout.status_code);
        assertEquals("amy", layout.user_profile.nick_name);
    }

    @Test
    public void formIsWrittenWithoutNullFields() throws Exception {
        UserReqForm form = new UserReqForm();
        form.action = "jskc_login";
        form.email = "a@b.c";
        // Reading the written JSON back into a Map lists exactly the keys that were written, so
        // only the two fields set above may appear.
        Map<?, ?> written = mapper.readValue(mapper.writeValueAsString(form), Map.class);
        assertEquals(new HashSet<>(Arrays.asList("email", "action")), written.keySet());
    }
}
