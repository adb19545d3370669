package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.StubServer.Failure;
import stubs.StubServer.Reply;

/**
 * The whiteboard and documents part of the server stand-in: a practice's posts ("muro" in its
 * seed, each with its likes and comments) and documents ("documentos"). Likes and comments are
 * added as the signed-in user (the seed's account user); a post or comment is deleted only when
 * it is that user's own.
 */
final class WhiteboardActions {
    private WhiteboardActions() {
    }

    static void register() {
        StubServer.on("whiteboard.php", "traer", req -> {
            StubServer.requirePracticeToken(req);
            JsonArray rows = new JsonArray();
            for (JsonElement element : posts(req)) {
                JsonObject post = element.getAsJsonObject();
                JsonObject row = entry(post, post.get("id_muro").getAsInt(), "");
                row.addProperty("recur", post.get("recur").getAsString());
                row.add("likes", post.get("likes"));
                rows.add(row);
                for (JsonElement comment : post.getAsJsonArray("comentarios")) {
                    JsonObject commentRow = entry(comment.getAsJsonObject(), post.get("id_muro").getAsInt(),
                            comment.getAsJsonObject().get("id_comentario").getAsString());
                    commentRow.addProperty("recur", "");
                    rows.add(commentRow);
                }
            }
            return Reply.json(rows);
        });

        StubServer.on("whiteboard.php", "muroLike", req -> {
            StubServer.requirePracticeToken(req);
            JsonArray likes = post(req, req.param("id")).getAsJsonArray("likes");
            JsonObject user = user();
            for (JsonElement like : likes) {
                if (like.getAsJsonObject().get("id_usuario").equals(user.get("id_usuario"))) {
                    return Reply.ok();
                }
            }
            JsonObject like = new JsonObject();
            like.add("id_usuario", user.get("id_usuario"));
            like.addProperty("nombre", fullName(user));
            like.add("imagen", user.get("imagen"));
            likes.add(like);
            return Reply.ok();
        });

        StubServer.on("whiteboard.php", "comentar", req -> {
            StubServer.requirePracticeToken(req);
            JsonArray comments = post(req, req.param("id")).getAsJsonArray("comentarios");
            String text = req.param("comentario");
            int last = 0;
            for (JsonElement post : posts(req)) {
                for (JsonElement comment : post.getAsJsonObject().getAsJsonArray("comentarios")) {
                    last = Math.max(last, comment.getAsJsonObject().get("id_comentario").getAsInt());
                }
            }
            JsonObject user = user();
            JsonObject comment = new JsonObject();
            comment.addProperty("id_comentario", String.valueOf(last + 1));
            comment.add("id_usuario", user.get("id_usuario"));
            comment.addProperty("nombre", fullName(user));
            comment.add("imagen", user.get("imagen"));
            comment.addProperty("fecha", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            comment.addProperty("posted", text);
            comments.add(comment);
            return Reply.ok();
        });

        StubServer.on("whiteboard.php", "borrarMsg", req -> {
            StubServer.requirePracticeToken(req);
            JsonObject post = post(req, req.param("id"));
            if (!isOwn(post)) {
                return Reply.json("NO");
            }
            posts(req).remove(post);
            return Reply.json("OK");
        });

        StubServer.on("whiteboard.php", "borrarCom", req -> {
            StubServer.requirePracticeToken(req);
            String id = req.param("id");
            for (JsonElement post : posts(req)) {
                JsonArray comments = post.getAsJsonObject().getAsJsonArray("comentarios");
                for (JsonElement comment : comments) {
                    if (comment.getAsJsonObject().get("id_comentario").getAsString().equals(id)) {
                        if (!isOwn(comment.getAsJsonObject())) {
                            return Reply.json("NO");
                        }
                        comments.remove(comment);
                        return Reply.json("OK");
                    }
                }
            }
            throw new Failure(404);
        });

        StubServer.on("documents.php", "descargar", req -> {
            StubServer.requirePracticeToken(req);
            String id = req.param("id_documento");
            for (JsonElement element : LoginActions.practice(req.practice).getAsJsonArray("documentos")) {
                JsonObject document = element.getAsJsonObject();
                if (document.get("id_documento").getAsString().equals(id)) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("status", "OK");
                    answer.add("recursoTipo", document.get("tipo"));
                    answer.add("recurso", document.get("recurso"));
                    if (!document.get("tipo").getAsString().equals("url")) {
                        StubServer.prepare(req, document.get("contenido").getAsString().getBytes(StandardCharsets.UTF_8),
                                document.get("mime").getAsString());
                    }
                    return Reply.json(answer);
                }
            }
            throw new Failure(404);
        });
    }

    private static JsonArray posts(StubServer.Req req) {
        return LoginActions.practice(req.practice).getAsJsonArray("muro");
    }

    private static JsonObject post(StubServer.Req req, String id) {
        for (JsonElement post : posts(req)) {
            if (post.getAsJsonObject().get("id_muro").getAsString().equals(id)) {
                return post.getAsJsonObject();
            }
        }
        throw new Failure(404);
    }

    /** One row of the flat list that traer answers: a post (empty comment id) or a comment. */
    private static JsonObject entry(JsonObject source, int idMuro, String idComentario) {
        JsonObject row = new JsonObject();
        row.addProperty("id_muro", idMuro);
        row.addProperty("id_comentario", idComentario);
        row.add("nombre", source.get("nombre"));
        row.add("imagen", source.get("imagen"));
        row.add("fecha", source.get("fecha"));
        row.add("posted", source.get("posted"));
        return row;
    }

    private static JsonObject user() {
        return StubServer.data().getAsJsonObject("account").getAsJsonObject("user");
    }

    private static String fullName(JsonObject user) {
        return user.get("nombre").getAsString() + " " + user.get("apellido").getAsString();
    }

    private static boolean isOwn(JsonObject item) {
        return item.get("id_usuario").equals(user().get("id_usuario"));
    }
}
