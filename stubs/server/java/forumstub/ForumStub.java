// The forum server stand-in (not part of the app): the forum's data kept in memory and every action
// of the forum server contract (/work/shared/NOTES.md), answered with the JSON of the app's *Layout
// classes. ForumStubServer carries the HTTP side.
package forumstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class ForumStub {
    static final int TOPICS_PER_PAGE = 10;
    static final int POSTS_PER_PAGE = 20;
    static final int USERS_PER_PAGE = 20;

    static class User {
        String id, nick_name, email, password, avatar_small = "", avatar_big = "", activate_ind = "Y", lv_title = "",
                line = "", wechat = "", whatsapp = "", created_date;
        Set<String> follows = new HashSet<>();
    }

    static class Post {
        String id, user_id, create_time, modify_time = "", content;
        int floor, modified_count;
        List<String> pics = new ArrayList<>();
    }

    static class Topic {
        String id, title, region;
        long activity;
        int num_read;
        Set<String> likes = new HashSet<>();
        List<Post> posts = new ArrayList<>();
    }

    static class Failure extends Exception {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    final ObjectMapper mapper = new ObjectMapper();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Topic> topics = new LinkedHashMap<>();
    final Map<String, Post> posts = new HashMap<>();
    final Map<String, Topic> topicOfPost = new HashMap<>();
    final List<ObjectNode> banners = new ArrayList<>();
    final List<Map<String, String>> reports = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    long nextId = 1, activity = 1;

    String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Seeds users (with follows), topics with their replies and banner rows from a JSON file. */
    void seed(String seedFile) throws IOException {
        JsonNode root = mapper.readTree(new File(seedFile));
        for (JsonNode u : root.path("users")) {
            User user = new User();
            user.id = u.path("id").asText();
            user.nick_name = u.path("nick_name").asText();
            user.email = u.path("email").asText();
            user.password = u.path("password").asText();
            user.avatar_small = seedImage(u.path("avatar_small").asText());
            user.avatar_big = seedImage(u.path("avatar_big").asText());
            user.lv_title = u.path("lv_title").asText();
            user.created_date = now();
            users.put(user.id, user);
            nextId = Math.max(nextId, Long.parseLong(user.id) + 1);
        }
        for (JsonNode u : root.path("users")) {
            for (JsonNode f : u.path("follows")) {
                users.get(u.path("id").asText()).follows.add(f.asText());
            }
        }
        for (JsonNode t : root.path("topics")) {
            Topic topic = newTopic(t.path("creater_id").asText(), t.path("region").asText(), t.path("title").asText(),
                    t.path("content").asText(), new ArrayList<>());
            for (JsonNode r : t.path("replies")) {
                newPost(topic, r.path("user_id").asText(), r.path("content").asText(), new ArrayList<>());
            }
        }
        for (JsonNode b : root.path("banners")) {
            ObjectNode banner = b.deepCopy();
            banner.put("creater_avatar_small", seedImage(b.path("creater_avatar_small").asText()));
            banners.add(banner);
        }
    }

    /** A seeded picture path gets a small plain image (and its thumbnail) to serve. */
    String seedImage(String path) throws IOException {
        if (!path.isEmpty()) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(path.hashCode() & 0xffffff));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            images.put(path, out.toByteArray());
            images.put(path.replace("thumb_", ""), out.toByteArray());
        }
        return path;
    }

    /** Answers one request; path is LOGIN, USER, TOPIC or UPLOAD. */
    synchronized String handle(String path, String jsonForm, byte[] file, String fileName) {
        ObjectNode reply = mapper.createObjectNode();
        reply.put("status_code", "0");
        reply.put("status_msg", "");
        try {
            JsonNode form;
            try {
                form = mapper.readTree(jsonForm == null ? "" : jsonForm);
            } catch (IOException e) {
                form = null;
            }
            if (form == null || !form.isObject()) {
                throw new Failure("1001", "json_form missing or not JSON");
            }
            String action = form.path("action").asText();
            if (path.equals("LOGIN")) {
                login(action, form, reply);
            } else if (path.equals("USER")) {
                user(action, form, reply);
            } else if (path.equals("TOPIC")) {
                topic(action, form, reply);
            } else if (path.equals("UPLOAD") && action.equals("jskc_upload_post")) {
                upload(form, file, fileName, reply);
            } else {
                throw new Failure("1002", "unknown action " + action);
            }
        } catch (Failure f) {
            reply.removeAll();
            reply.put("status_code", f.code);
            reply.put("status_msg", f.getMessage());
            reply.put("show_status_msg", "Y");
        }
        return reply.toString();
    }

    static String text(JsonNode form, String field) {
        return form.path(field).asText("").trim();
    }

    User auth(JsonNode form) throws Failure {
        User user = users.get(text(form, "user_id"));
        if (user == null || "D".equals(user.activate_ind) || !user.password.equals(form.path("password").asText())) {
            throw new Failure("2001", "user_id or password wrong, please log in again");
        }
        return user;
    }

    User target(JsonNode form) throws Failure {
        User user = users.get(text(form, "target_user_id"));
        if (user == null) {
            throw new Failure("2004", "user not found");
        }
        return user;
    }

    User byEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email) && !"D".equals(user.activate_ind)) {
                return user;
            }
        }
        return null;
    }

    void login(String action, JsonNode form, ObjectNode reply) throws Failure {
        User user;
        if (action.equals("jskc_register")) {
            String nick = text(form, "nick_name"), email = text(form, "email");
            String password = form.path("password").asText(""), confirm = form.path("confirm_password").asText("");
            if (nick.isEmpty() || email.isEmpty() || password.trim().isEmpty()) {
                throw new Failure("3001", "nickname, email and password are required");
            }
            if (!password.equals(confirm)) {
                throw new Failure("3002", "the passwords do not match");
            }
            if (byEmail(email) != null) {
                throw new Failure("3003", "this email is already registered");
            }
            user = new User();
            user.id = "" + nextId++;
            user.nick_name = nick;
            user.email = email;
            user.password = password;
            user.lv_title = "Lv1";
            user.created_date = now();
            users.put(user.id, user);
        } else if (action.equals("jskc_login")) {
            user = byEmail(text(form, "email"));
            if (user == null) {
                throw new Failure("3020", "this email is not registered");
            }
            if (!user.password.equals(form.path("password").asText())) {
                throw new Failure("3021", "wrong password");
            }
        } else if (action.equals("jskc_unregister")) {
            user = auth(form);
            user.activate_ind = "D";
        } else {
            throw new Failure("1002", "unknown action " + action);
        }
        reply.put("user_id", user.id);
        reply.set("user_profile", profile(user, user.id));
    }

    void user(String action, JsonNode form, ObjectNode reply) throws Failure {
        String asker = text(form, "user_id");
        if (action.equals("user_info")) {
            User target = target(form);
            reply.put("user_id", target.id);
            reply.set("user_profile", profile(target, asker));
        } else if (action.equals("add_follow") || action.equals("remove_follow")) {
            User user = auth(form), target = target(form);
            if (user == target) {
                throw new Failure("2005", "you cannot follow yourself");
            }
            if (action.equals("add_follow")) {
                user.follows.add(target.id);
            } else {
                user.follows.remove(target.id);
            }
            reply.put("user_id", target.id);
            reply.set("user_profile", profile(target, asker));
        } else if (action.equals("get_fan") || action.equals("get_follow") || action.equals("find_user")) {
            List<User> list = new ArrayList<>();
            if (action.equals("find_user")) {
                String part = text(form, "nick_name").toLowerCase();
                if (part.isEmpty()) {
                    throw new Failure("2006", "enter part of a nickname");
                }
                for (User user : users.values()) {
                    if (user.nick_name.toLowerCase().contains(part) && !"D".equals(user.activate_ind)) {
                        list.add(user);
                    }
                }
            } else {
                User target = target(form);
                for (User user : users.values()) {
                    if (action.equals("get_fan") ? user.follows.contains(target.id) : target.follows.contains(user.id)) {
                        list.add(user);
                    }
                }
            }
            ArrayNode rows = reply.putArray("user_list");
            for (User user : page(list, form, USERS_PER_PAGE, reply)) {
                rows.add(profile(user, asker));
            }
        } else if (action.startsWith("edit_") || action.equals("jskc_edit_email") || action.equals("jskc_reset_password")) {
            edit(action, form, reply);
        } else {
            throw new Failure("1002", "unknown action " + action);
        }
    }

    void edit(String action, JsonNode form, ObjectNode reply) throws Failure {
        User user;
        if (action.equals("jskc_reset_password")) {
            user = users.get(text(form, "user_id"));
            String password = form.path("password").asText("");
            if (user == null || "D".equals(user.activate_ind)) {
                throw new Failure("2001", "please log in again");
            }
            if (password.trim().isEmpty() || !password.equals(form.path("confirm_password").asText())) {
                throw new Failure("3002", "the passwords do not match");
            }
            user.password = password;
        } else {
            user = auth(form);
            String field = action.equals("jskc_edit_email") ? "email" : action.equals("edit_nickname") ? "nick_name" : action.replace("edit_", "");
            String value = text(form, field);
            if ((field.equals("nick_name") || field.equals("email")) && value.isEmpty()) {
                throw new Failure("3001", field + " is required");
            }
            if (action.equals("edit_nickname")) {
                user.nick_name = value;
            } else if (action.equals("edit_line")) {
                user.line = value;
            } else if (action.equals("edit_wechat")) {
                user.wechat = value;
            } else if (action.equals("edit_whatsapp")) {
                user.whatsapp = value;
            } else if (action.equals("jskc_edit_email")) {
                User other = byEmail(value);
                if (other != null && other != user) {
                    throw new Failure("3003", "this email is already registered");
                }
                user.email = value;
            } else {
                throw new Failure("1002", "unknown action " + action);
            }
        }
        reply.put("user_id", user.id);
        reply.set("user_profile", profile(user, user.id));
    }

    void topic(String action, JsonNode form, ObjectNode reply) throws Failure {
        boolean regionInTitle = "Y".equals(text(form, "add_region_to_title"));
        if (action.equals("topic_list") || action.equals("user_topic_list")) {
            String region = text(form, "region");
            String creator = action.equals("user_topic_list") ? target(form).id : null;
            List<Topic> list = new ArrayList<>();
            for (Topic topic : topics.values()) {
                if (creator == null ? topic.region.equals(region) : topic.posts.get(0).user_id.equals(creator)) {
                    list.add(topic);
                }
            }
            list.sort(Comparator.comparingLong((Topic t) -> t.activity).reversed());
            ArrayNode rows = reply.putArray("topic_list");
            List<Topic> page = page(list, form, TOPICS_PER_PAGE, reply);
            if (creator == null && form.path("pager").asInt(0) <= 0) {
                for (ObjectNode banner : banners) {
                    if (banner.path("region").asText("").isEmpty() || banner.path("region").asText().equals(region)) {
                        rows.add(banner);
                    }
                }
            }
            for (Topic topic : page) {
                rows.add(topicItem(topic, regionInTitle));
            }
            reply.put("region", region);
            User asker = users.get(text(form, "user_id"));
            reply.set("user_profile", asker == null ? null : profile(asker, asker.id));
            return;
        }
        if (action.equals("jskc_topic_report")) {
            if (!posts.containsKey(text(form, "post_id"))) {
                throw new Failure("4004", "post not found");
            }
            if (text(form, "report_content").isEmpty()) {
                throw new Failure("5001", "please write what is wrong");
            }
            Map<String, String> report = new HashMap<>();
            report.put("reporter_id", text(form, "reporter_id"));
            report.put("post_id", text(form, "post_id"));
            report.put("report_content", text(form, "report_content"));
            reports.add(report);
            return;
        }
        if (action.equals("jskc_topic_new")) {
            User user = auth(form);
            if (text(form, "title").isEmpty() || text(form, "content").isEmpty() || text(form, "region").isEmpty()) {
                throw new Failure("5001", "title and content are required");
            }
            reply.put("topic_id", newTopic(user.id, text(form, "region"), text(form, "title"), text(form, "content"),
                    pics(form)).id);
            return;
        }
        if (action.equals("jskc_post_edit")) {
            User user = auth(form);
            Post post = posts.get(text(form, "post_id"));
            if (post == null) {
                throw new Failure("4004", "post not found");
            }
            if (!post.user_id.equals(user.id)) {
                throw new Failure("5003", "only the writer can edit a post");
            }
            if (text(form, "content").isEmpty()) {
                throw new Failure("5001", "content is required");
            }
            Topic topic = topicOfPost.get(post.id);
            if (post.floor == 0 && !text(form, "title").isEmpty()) {
                topic.title = text(form, "title");
            }
            post.content = text(form, "content");
            post.pics = pics(form);
            post.modify_time = now();
            post.modified_count++;
            reply.set("topic_item", topicItem(topic, regionInTitle));
            reply.set("post_item", postItem(topic, post, regionInTitle));
            return;
        }
        Topic topic = topics.get(text(form, "topic_id"));
        if (topic == null) {
            throw new Failure("4004", "topic not found");
        }
        if (action.equals("post_list")) {
            if (text(form, "pager").equals("0") || text(form, "pager").isEmpty()) {
                topic.num_read++;
            }
            List<Post> replies = new ArrayList<>(topic.posts.subList(1, topic.posts.size()));
            if (!"Y".equals(text(form, "ascending"))) {
                replies.sort(Comparator.comparingInt((Post p) -> p.floor).reversed());
            }
            ArrayNode rows = reply.putArray("post_list");
            for (Post post : page(replies, form, POSTS_PER_PAGE, reply)) {
                rows.add(postItem(topic, post, regionInTitle));
            }
            reply.put("pager", "" + Math.max(0, form.path("pager").asInt(0)));
            reply.set("topic", topicItem(topic, regionInTitle));
            reply.set("post_main", postItem(topic, topic.posts.get(0), regionInTitle));
        } else if (action.equals("topic_like")) {
            User user = auth(form);
            if (!topic.likes.add(user.id)) {
                throw new Failure("4002", "you have liked this topic already");
            }
            reply.set("topic_item", topicItem(topic, regionInTitle));
            reply.set("post_item", postItem(topic, topic.posts.get(0), regionInTitle));
        } else if (action.equals("jskc_post_new")) {
            User user = auth(form);
            List<String> pics = pics(form);
            if (text(form, "content").isEmpty() && pics.isEmpty()) {
                throw new Failure("5001", "content is required");
            }
            reply.put("post_id", newPost(topic, user.id, text(form, "content"), pics).id);
        } else {
            throw new Failure("1002", "unknown action " + action);
        }
    }

    void upload(JsonNode form, byte[] file, String fileName, ObjectNode reply) throws Failure {
        User user = auth(form);
        BufferedImage image = null;
        try {
            image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            throw new Failure("6001", "the file part portrait must be an image");
        }
        String type = fileName != null && fileName.toLowerCase().endsWith(".png") ? "png" : "jpg";
        int side = Math.max(image.getWidth(), image.getHeight());
        double scale = Math.min(1.0, 160.0 / side);
        int width = Math.max(1, (int) (image.getWidth() * scale)), height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(thumb, type, out);
        } catch (IOException e) {
            throw new Failure("6002", "the image could not be stored");
        }
        String name = "/upload/" + user.id + "/" + nextId++ + "." + type;
        String thumbName = name.replace("/upload/" + user.id + "/", "/upload/" + user.id + "/thumb_");
        images.put(name, file);
        images.put(thumbName, out.toByteArray());
        reply.put("pic_small", thumbName);
        reply.put("pic_big", name);
    }

    static List<String> pics(JsonNode form) {
        List<String> list = new ArrayList<>();
        for (JsonNode pic : form.path("pic_list")) {
            list.add(pic.asText());
        }
        return list;
    }

    Topic newTopic(String userId, String region, String title, String content, List<String> pics) {
        Topic topic = new Topic();
        topic.id = "" + nextId++;
        topic.region = region;
        topic.title = title;
        topics.put(topic.id, topic);
        newPost(topic, userId, content, pics);
        return topic;
    }

    Post newPost(Topic topic, String userId, String content, List<String> pics) {
        Post post = new Post();
        post.id = "" + nextId++;
        post.user_id = userId;
        post.floor = topic.posts.size();
        post.content = content;
        post.pics = pics;
        post.create_time = now();
        topic.posts.add(post);
        topic.activity = activity++;
        posts.put(post.id, post);
        topicOfPost.put(post.id, topic);
        return post;
    }

    /** Cuts one page out of list by the form's 0-based pager and puts the paging fields in reply. */
    static <T> List<T> page(List<T> list, JsonNode form, int size, ObjectNode reply) {
        int pager = Math.max(0, form.path("pager").asInt(0));
        reply.put("size_per_page", "" + size);
        reply.put("total_page", "" + (list.size() + size - 1) / size);
        return list.subList(Math.min(list.size(), pager * size), Math.min(list.size(), (pager + 1) * size));
    }

    ObjectNode profile(User user, String askerId) {
        int numTopic = 0, numReply = 0, like = 0, numFan = 0;
        for (Topic topic : topics.values()) {
            for (Post post : topic.posts) {
                if (post.user_id.equals(user.id)) {
                    if (post.floor == 0) {
                        numTopic++;
                        like += topic.likes.size();
                    } else {
                        numReply++;
                    }
                }
            }
        }
        for (User other : users.values()) {
            numFan += other.follows.contains(user.id) ? 1 : 0;
        }
        User asker = users.get(askerId);
        ObjectNode node = mapper.createObjectNode();
        node.put("id", user.id);
        node.put("nick_name", user.nick_name);
        node.put("avatar_small", user.avatar_small);
        node.put("avatar_big", user.avatar_big);
        node.put("activate_ind", user.activate_ind);
        node.put("lv_title", user.lv_title);
        node.put("line", user.line);
        node.put("wechat", user.wechat);
        node.put("whatsapp", user.whatsapp);
        node.put("email", user.email);
        node.put("num_topic", "" + numTopic);
        node.put("num_reply", "" + numReply);
        node.put("like", "" + like);
        node.put("created_date", user.created_date);
        node.put("num_follow", "" + user.follows.size());
        node.put("num_fan", "" + numFan);
        node.put("has_followed", asker != null && asker.follows.contains(user.id) ? "Y" : "N");
        return node;
    }

    ObjectNode topicItem(Topic topic, boolean regionInTitle) {
        Post main = topic.posts.get(0), last = topic.posts.get(topic.posts.size() - 1);
        User creator = users.get(main.user_id), replier = users.get(last.user_id);
        ObjectNode node = mapper.createObjectNode();
        node.put("id", topic.id);
        node.put("title", (regionInTitle ? "[" + topic.region + "] " : "") + topic.title);
        node.put("creater_id", creator.id);
        node.put("creater_nickname", creator.nick_name);
        node.put("creater_activate_ind", creator.activate_ind);
        node.put("creater_avatar_small", creator.avatar_small);
        node.put("create_time", main.create_time);
        boolean replied = last != main; // a topic nobody replied to has no replier
        node.put("replier_id", replied ? replier.id : "");
        node.put("replier_nickname", replied ? replier.nick_name : "");
        node.put("replier_activate_ind", replied ? replier.activate_ind : "");
        node.put("replier_avatar_small", replied ? replier.avatar_small : "");
        node.put("reply_time", replied ? last.create_time : "");
        node.put("region", topic.region);
        node.put("num_read", "" + topic.num_read);
        node.put("num_reply", "" + (topic.posts.size() - 1));
        node.put("num_like", "" + topic.likes.size());
        node.put("adv_url", "");
        node.put("is_adv", "N");
        return node;
    }

    ObjectNode postItem(Topic topic, Post post, boolean regionInTitle) {
        User user = users.get(post.user_id);
        ObjectNode node = mapper.createObjectNode();
        node.put("topic_id", topic.id);
        node.put("post_id", post.id);
        node.put("floor", "" + post.floor);
        node.put("user_id", user.id);
        node.put("user_nick_name", user.nick_name);
        node.put("user_lv", "1");
        node.put("user_lv_title", user.lv_title);
        node.put("user_spcial_title", "");
        node.put("create_time", post.create_time);
        node.put("modify_time", post.modify_time);
        node.put("title", post.floor == 0 ? (regionInTitle ? "[" + topic.region + "] " : "") + topic.title : "");
        node.put("content", post.content);
        ArrayNode small = node.putArray("pic_url_small"), big = node.putArray("pic_url_big");
        for (String pic : post.pics) {
            small.add(pic);
            big.add(pic.replace("thumb_", ""));
        }
        node.put("modified_count", "" + post.modified_count);
        node.put("post_status_ind", "Y");
        node.put("adv_url", "");
        node.put("user_like", profile(user, null).path("like").asText());
        node.put("user_avatar_small", user.avatar_small);
        node.put("user_activate_ind", user.activate_ind);
        return node;
    }
}
