package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;

import stubs.StubServer.Reply;

/**
 * The directory and help part of the server stand-in: a practice's directory (directorio.php
 * traer, "directorio" in its data), the text server's notification tones (text.php tonos,
 * "tonos") and bug reports (help.php bug), which it keeps with their files, Base64, under the
 * practice's "bugs".
 */
final class HelpActions {
    private HelpActions() {
    }

    static void register() {
        StubServer.on("directorio.php", "traer", req -> {
            StubServer.requirePracticeToken(req);
            return Reply.json(LoginActions.practice(req.practice).get("directorio"));
        });

        StubServer.on("text.php", "tonos", req -> {
            StubServer.requireTextToken(req);
            return Reply.json(StubServer.data().get("tonos"));
        });

        StubServer.on("help.php", "bug", req -> {
            StubServer.requirePracticeToken(req);
            JsonObject report = new JsonObject();
            report.addProperty("titulo", req.param("titulo"));
            report.addProperty("descripcion", req.param("descripcion"));
            JsonObject files = new JsonObject();
            for (int i = 1; req.files.containsKey("recurso" + i); i++) {
                files.addProperty("recurso" + i, Base64.getEncoder().encodeToString(req.files.get("recurso" + i)));
            }
            report.add("recursos", files);
            JsonObject practice = LoginActions.practice(req.practice);
            if (!practice.has("bugs")) {
                practice.add("bugs", new JsonArray());
            }
            practice.getAsJsonArray("bugs").add(report);
            return Reply.ok();
        });
    }
}
