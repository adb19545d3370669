package stubs;

import static stubs.StubServer.find;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubs.StubServer.Failure;
import stubs.StubServer.Reply;

/**
 * The mailing list part of the server stand-in (text.php): the signed-in user's lists ("listas" in
 * the seed, each with its members and messages; a message with a file has it under "archivo"),
 * deleting a list (only one without category), a member or a message, adding contacts as members,
 * and a message's file for protected.php. Dated message texts leave it encrypted with the
 * server's private key; the app shows an undated ("Sending") one as it is.
 */
final class ListActions {
    private ListActions() {
    }

    static void register() {
        StubServer.on("text.php", "listas", req -> {
            StubServer.requireTextToken(req);
            JsonArray answer = new JsonArray();
            for (JsonElement element : lists()) {
                JsonObject list = element.getAsJsonObject().deepCopy();
                list.remove("mensajes");
                answer.add(list);
            }
            return Reply.json(answer);
        });

        StubServer.on("text.php", "mensajesListas", req -> {
            StubServer.requireTextToken(req);
            JsonArray answer = new JsonArray();
            for (JsonElement element : list(req).getAsJsonArray("mensajes")) {
                JsonObject message = element.getAsJsonObject().deepCopy();
                message.remove("archivo");
                if (!message.get("fecha").getAsString().isEmpty()) {
                    message.addProperty("mensaje", StubServer.encrypt(message.get("mensaje").getAsString()));
                }
                answer.add(message);
            }
            return Reply.json(answer);
        });

        StubServer.on("text.php", "borrarListas", req -> {
            StubServer.requireTextToken(req);
            JsonObject list = list(req);
            if (!list.get("id_categoria").getAsString().isEmpty()) {
                throw new Failure(403);
            }
            lists().remove(list);
            return Reply.ok();
        });

        StubServer.on("text.php", "borrarListasUsuario", req -> {
            StubServer.requireTextToken(req);
            JsonArray members = list(req).getAsJsonArray("usuarios");
            JsonObject member = find(members, "id_usuario", Integer.parseInt(req.param("id_usuario")));
            if (member == null) {
                throw new Failure(404);
            }
            members.remove(member);
            return Reply.ok();
        });

        StubServer.on("text.php", "anadirListasUsuario", req -> {
            StubServer.requireTextToken(req);
            JsonArray members = list(req).getAsJsonArray("usuarios");
            // id_usuario: the contacts' ids, comma-separated.
            for (String id : req.param("id_usuario").split(",")) {
                JsonObject contact = find(StubServer.data().getAsJsonArray("contactos"), "id_item", Integer.parseInt(id));
                if (contact == null || contact.get("id_item").getAsInt() == 0) {
                    throw new Failure(404);
                }
                if (find(members, "id_usuario", contact.get("id_item").getAsInt()) == null) {
                    JsonObject member = new JsonObject();
                    member.add("id_usuario", contact.get("id_item"));
                    member.addProperty("nombre", contact.get("nombre").getAsString() + " "
                            + contact.get("apellido").getAsString());
                    for (String field : new String[]{"cargo", "imagen", "dominio", "iniciales"}) {
                        member.add(field, contact.get(field));
                    }
                    members.add(member);
                }
            }
            return Reply.ok();
        });

        StubServer.on("text.php", "borrarListasMensajes", req -> {
            StubServer.requireTextToken(req);
            list(req).getAsJsonArray("mensajes").remove(message(req));
            return Reply.ok();
        });

        StubServer.on("text.php", "descargarListas", req -> {
            StubServer.requireTextToken(req);
            JsonObject file = message(req).getAsJsonObject("archivo");
            if (file == null) {
                throw new Failure(404);
            }
            StubServer.prepare(req, file.get("contenido").getAsString().getBytes(StandardCharsets.UTF_8),
                    file.get("tipo").getAsString());
            return Reply.json(Collections.singletonMap("status", "OK"));
        });
    }

    private static JsonArray lists() {
        return StubServer.data().getAsJsonArray("listas");
    }

    /** The list id_lista names; 404 when there is none. */
    private static JsonObject list(StubServer.Req req) {
        JsonObject list = find(lists(), "id_lista", Integer.parseInt(req.param("id_lista")));
        if (list == null) {
            throw new Failure(404);
        }
        return list;
    }

    /** The message id_listmsj names in the list id_lista names; 404 when there is none. */
    private static JsonObject message(StubServer.Req req) {
        JsonObject message = find(list(req).getAsJsonArray("mensajes"), "id_listmsj",
                Integer.parseInt(req.param("id_listmsj")));
        if (message == null) {
            throw new Failure(404);
        }
        return message;
    }
}
