// Stand-in for the app backend's records of the user's speakers (/speaker/func/*, /speaker/status/feed*): the Tmall
// alarms, memos and meetings (reached through the user's Taobao session), each speaker's dialogue feed, and the voice
// messages between phone and speaker, whose audio is served back at their url. The speaker makes these records: a run
// or a test adds them as the speaker would, with addAlarm, addNote, addMeeting, addFeed and addMessage.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Records extends Backend {
    /** A Tmall memo of kind Alarm, Note or Meeting; times "yyyy-MM-dd HH:mm:ss". */
    public static class Memo {
        public long memoId;
        public String topic, expectedRemindTime, repeat;
        transient long owner;
        transient String kind;
    }

    /** A line of a speaker's feed: type 1, 3, 9, 11 content (and pic), 2 query only, others query and reply. */
    public static class Feed {
        public String id, content, pic, query, reply, queryTime;
        public int type;
        transient String uuid;
    }

    /** A voice message: source "app" is from the phone, "speaker" from the speaker. */
    public static class Message {
        public long id;
        public String url, source, gmtCreate;
        public volatile boolean read;
        transient long owner;
    }

    private final List<Memo> memos = new ArrayList<>();
    private final List<Feed> feeds = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    private long lastId, lastTime;

    Records(StandInServer server) {
        super(server, "/speaker/func/listAlarm", "/speaker/func/deleteAlarm", "/speaker/func/listNote", "/speaker/func/deleteNote",
                "/speaker/func/listMeeting", "/speaker/func/deleteMeeting", "/speaker/status/feedlist", "/speaker/status/feedDelete",
                "/speaker/func/sendAudioMessage", "/speaker/func/listMessage", "/speaker/func/setMessageRead");
    }

    public Memo addAlarm(Speaker s, String time, String repeat) {
        return memo(s, "Alarm", null, time, repeat);
    }

    public Memo addNote(Speaker s, String topic, String time) {
        return memo(s, "Note", topic, time, null);
    }

    public Memo addMeeting(Speaker s, String topic, String time) {
        return memo(s, "Meeting", topic, time, null);
    }

    public synchronized Feed addFeed(Speaker s, int type, String query, String reply, String content, String pic) {
        Feed f = new Feed();
        f.id = Long.toString(++lastId);
        f.uuid = s.uuid;
        f.type = type;
        f.query = query;
        f.reply = reply;
        f.content = content;
        f.pic = pic;
        f.queryTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        feeds.add(f);
        return f;
    }

    /** A voice message that the speaker records for its owner. */
    public synchronized Message addMessage(Speaker s, byte[] audio) {
        String name = "s" + s.uuid + "-" + (lastId + 1) + ".mp3";
        server.pics.put(name, audio);
        return message(s.ownerId, "speaker", name);
    }

    private synchronized Memo memo(Speaker s, String kind, String topic, String time, String repeat) {
        Memo m = new Memo();
        m.memoId = ++lastId;
        m.owner = s.ownerId;
        m.kind = kind;
        m.topic = topic;
        m.expectedRemindTime = time;
        m.repeat = repeat;
        memos.add(m);
        return m;
    }

    private Message message(long owner, String source, String file) {
        Message m = new Message();
        m.id = ++lastId;
        m.owner = owner;
        m.source = source;
        m.url = server.url() + "/standin/pic/" + file;
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis()); // strictly later, so that beforeTime pages
        m.gmtCreate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(lastTime));
        messages.add(m);
        return m;
    }

    @Override
    protected synchronized JsonElement answer(String path, long user, JsonObject req, HttpExchange ex, byte[] body) throws StandInServer.Fail {
        String api = path.substring(path.lastIndexOf('/') + 1), kind = api.replaceFirst("^(list|delete)", "");
        JsonArray out = new JsonArray();
        switch (api) {
        case "listAlarm":
        case "listNote":
        case "listMeeting":
            tmall(user);
            for (Memo m : memos) {
                if (m.owner == user && m.kind.equals(kind)) {
                    out.add(StandInServer.GSON.toJsonTree(m));
                }
            }
            return out;
        case "deleteAlarm":
        case "deleteNote":
        case "deleteMeeting":
            tmall(user);
            long id = req.get("memoId").getAsLong();
            found(memos.removeIf(m -> m.owner == user && m.kind.equals(kind) && m.memoId == id));
            return null;
        case "feedlist":
            String uuid = req.get("hwUuid").getAsString();
            found(server.speakers.byUuid(uuid) != null && server.speakers.byUuid(uuid).ownerId == user);
            long last = req.has("lastKey") ? req.get("lastKey").getAsLong() : Long.MAX_VALUE;
            for (int i = feeds.size() - 1; i >= 0 && out.size() < req.get("count").getAsInt(); i--) {
                if (feeds.get(i).uuid.equals(uuid) && Long.parseLong(feeds.get(i).id) < last) {
                    out.add(StandInServer.GSON.toJsonTree(feeds.get(i)));
                }
            }
            return out;
        case "feedDelete":
            String sentence = req.get("sentenceId").getAsString();
            found(feeds.removeIf(f -> f.id.equals(sentence) && server.speakers.byUuid(f.uuid).ownerId == user));
            return null;
        case "sendAudioMessage":
            message(user, "app", server.account.savePic("m" + user, ex.getRequestHeaders(), body));
            return null;
        case "listMessage":
            String before = req.has("beforeTime") && !req.get("beforeTime").getAsString().isEmpty() ? req.get("beforeTime").getAsString() : "~";
            for (int i = messages.size() - 1; i >= 0 && out.size() < req.get("limit").getAsInt(); i--) {
                if (messages.get(i).owner == user && messages.get(i).gmtCreate.compareTo(before) < 0) {
                    out.add(StandInServer.GSON.toJsonTree(messages.get(i)));
                }
            }
            return out;
        default: // setMessageRead
            for (Message m : messages) {
                if (m.owner == user && m.id == req.get("messageId").getAsLong()) {
                    m.read = true;
                    return null;
                }
            }
            throw new StandInServer.Fail(3004, "记录不存在", "no such record");
        }
    }

    /** The Tmall records are reached with the user's Taobao session, which the backend keeps. */
    private void tmall(long user) throws StandInServer.Fail {
        if (server.taobao.sessionKey(user) == null) {
            throw new StandInServer.Fail(4001, "未绑定淘宝账号", "no Taobao session");
        }
    }

    private static void found(boolean found) throws StandInServer.Fail {
        if (!found) {
            throw new StandInServer.Fail(3004, "记录不存在", "no such record");
        }
    }
}
