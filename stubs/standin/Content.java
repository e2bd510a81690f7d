// Stand-in for the app backend's content services: the skill and music catalogues of stubs/standin/catalogue.json
// (skills: [name, category, sample, description, provider], ids from 1; music: [name, singer, album], ids from 1001)
// served in pages with search on the name, playing a song on the simulated speaker and reporting it, and each
// user's favourites.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Content extends Backend {
    private final List<JsonObject> skills = new ArrayList<>();
    private final Map<String, JsonObject> songs = new LinkedHashMap<>();
    private final Map<Long, List<JsonObject>> likes = new HashMap<>();

    Content(StandInServer server) throws IOException {
        super(server, "/speaker/skill/getSkillList", "/speaker/skill/getSkillDetailByKey", "/speaker/skill/getSkillDetail",
                "/speaker/func/music/list", "/speaker/func/music/playById", "/speaker/status/getDeviceStatus",
                "/speaker/func/likeAdd", "/speaker/func/likeDelete", "/speaker/func/likeList");
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/standin/catalogue.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("skills")) {
            JsonArray row = e.getAsJsonArray();
            JsonObject skill = new JsonObject();
            skill.addProperty("skillId", skills.size() + 1);
            skill.add("name", row.get(0));
            skill.add("category", row.get(1));
            skill.addProperty("samples", "{\"new\":[[" + row.get(2) + "]]}");
            skill.add("longDesc", row.get(3));
            skill.addProperty("serviceProviders", "[@" + ("{\"service_provider\":[{\"name\":" + row.get(4) + "}]}").replace("\"", "\\\"") + "]");
            skills.add(skill);
        }
        for (JsonElement e : data.getAsJsonArray("music")) {
            JsonArray row = e.getAsJsonArray();
            JsonObject song = new JsonObject();
            String id = String.valueOf(1001 + songs.size());
            song.addProperty("id", id);
            song.addProperty("xiami_ids", id);
            song.addProperty("source_flag", "xiami");
            song.add("music_name", row.get(0));
            song.add("singer_array", row.get(1));
            song.add("album_info_array", row.get(2));
            songs.put(id, song);
        }
    }

    @Override
    protected synchronized JsonElement answer(String path, long user, JsonObject req, HttpExchange ex, byte[] body) throws StandInServer.Fail {
        String api = path.substring(path.lastIndexOf('/') + 1), key = text(req, "keyword") + text(req, "name");
        List<JsonObject> mine = likes.computeIfAbsent(user, u -> new ArrayList<>());
        switch (api) {
            case "getSkillList":
            case "getSkillDetailByKey":
                return page(skills, req, "name", key);
            case "getSkillDetail":
                int id = req.get("skillId").getAsInt();
                if (id < 1 || id > skills.size()) {
                    throw new StandInServer.Fail(404, "技能不存在", "no skill " + id);
                }
                return skills.get(id - 1);
            case "list":
                return page(new ArrayList<>(songs.values()), req, "music_name", key);
            case "playById":
                JsonObject song = songs.get(text(req, "contentId"));
                if (song == null) {
                    throw new StandInServer.Fail(404, "歌曲不存在", "no song " + text(req, "contentId"));
                }
                speaker(req).play(song.get("id").getAsString(), song.get("music_name").getAsString(), song.get("album_info_array").getAsString());
                return null;
            case "getDeviceStatus":
                Speaker s = speaker(req);
                JsonObject status = new JsonObject();
                synchronized (s) {
                    status.addProperty("audioId", s.songId);
                    status.addProperty("audioName", s.songName);
                    status.addProperty("audioAlbum", s.album);
                    status.addProperty("audioStatus", s.playing ? "play" : "pause");
                    song = s.songId == null ? null : songs.get(s.songId);
                }
                if (song != null) {
                    status.add("audioAnchor", song.get("singer_array"));
                    status.add("audioSource", song.get("source_flag"));
                }
                return status;
            case "likeAdd":
            case "likeDelete":
                mine.removeIf(like -> like.get("itemId").equals(req.get("itemId")) && like.get("type").equals(req.get("type")));
                if (api.equals("likeAdd")) {
                    JsonObject like = new JsonObject();
                    for (String name : new String[]{"itemId", "source", "type", "content"}) {
                        like.add(name, req.get(name));
                    }
                    mine.add(0, like);
                }
                return null;
            default: // likeList
                List<JsonObject> typed = new ArrayList<>(mine);
                typed.removeIf(like -> !like.get("type").equals(req.get("type")));
                return page(typed, req, "type", "");
        }
    }

    private Speaker speaker(JsonObject req) throws StandInServer.Fail {
        Speaker s = server.speakers.byUuid(text(req, "hwUuid"));
        if (s == null) {
            throw new StandInServer.Fail(404, "设备不存在", "no speaker " + text(req, "hwUuid"));
        }
        return s;
    }

    /** Page pageIndex (from 1) of pageSize items among those whose field contains key. */
    private static JsonArray page(List<JsonObject> all, JsonObject req, String field, String key) {
        JsonArray out = new JsonArray();
        int size = req.get("pageSize").getAsInt(), skip = Math.max(req.get("pageIndex").getAsInt() - 1, 0) * size;
        for (JsonObject item : all) {
            if (out.size() < size && item.get(field).getAsString().contains(key) && skip-- <= 0) {
                out.add(item);
            }
        }
        return out;
    }

    private static String text(JsonObject req, String name) {
        return req.has(name) && !req.get(name).isJsonNull() ? req.get(name).getAsString() : "";
    }
}
