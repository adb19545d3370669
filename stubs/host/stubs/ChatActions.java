/*
 * Registers text.php actions that each check the text token, then read or change the room and
 * contact arrays in the server's shared in-memory data. Room and message lookups go by the id
 * parameters and answer 404 when nothing matches. Listings are deep copies, so removing a room's
 * messages or files from an answer leaves the data whole, while the deletes and anadir change the
 * data itself. Descargar keeps a message's file under the session for protected.php.
 */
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
 * The chat part of the server stand-in (text.php): the signed-in user's rooms ("salas" in the
 * seed, each with its messages; a message with a file has it under "archivo"), their deletes, a
 * message's file for protected.php, the contacts ("contactos") and opening a room with one.
 * Dated message texts leave it encrypted with the server's private key; the app shows an undated
 * ("Sending") one as it is.
 */
final class ChatActions {
    private ChatActions() {
    }

    static void register() {
        StubServer.on("text.php", "salas", req -> {
            StubServer.requireTextToken(req);
            JsonArray answer = new JsonArray();
            for (JsonElement element : rooms()) {
                // A room shows its last message and that message's date.
                JsonObject room = element.getAsJsonObject().deepCopy();
                JsonArray messages = (JsonArray) room.remove("mensajes");
                JsonObject last = messages.isEmpty() ? null : messages.get(messages.size() - 1).getAsJsonObject();
                room.addProperty("fecha", last == null ? "" : last.get("fecha").getAsString());
                room.addProperty("mensaje", last == null ? "" : last.get("mensaje").getAsString());
                answer.add(room);
            }
            return Reply.json(answer);
        });

        StubServer.on("text.php", "mensajes", req -> {
            StubServer.requireTextToken(req);
            int user = StubServer.data().getAsJsonObject("account").getAsJsonObject("user")
                    .get("id_usuario").getAsInt();
            JsonArray answer = new JsonArray();
            for (JsonElement element : room(req).getAsJsonArray("mensajes")) {
                JsonObject message = element.getAsJsonObject().deepCopy();
                message.remove("archivo");
                if (!message.get("fecha").getAsString().isEmpty()) {
                    message.addProperty("mensaje", StubServer.encrypt(message.get("mensaje").getAsString()));
                }
                message.addProperty("solicita", user);
                answer.add(message);
            }
            return Reply.json(answer);
        });

        StubServer.on("text.php", "borrar", req -> {
            StubServer.requireTextToken(req);
            rooms().remove(room(req));
            return Reply.ok();
        });

        StubServer.on("text.php", "borrarMensajes", req -> {
            StubServer.requireTextToken(req);
            room(req).getAsJsonArray("mensajes").remove(message(req));
            return Reply.ok();
        });

        StubServer.on("text.php", "descargar", req -> {
            StubServer.requireTextToken(req);
            JsonObject file = message(req).getAsJsonObject("archivo");
            if (file == null) {
                throw new Failure(404);
            }
            StubServer.prepare(req, file.get("contenido").getAsString().getBytes(StandardCharsets.UTF_8),
                    file.get("tipo").getAsString());
            return Reply.json(Collections.singletonMap("status", "OK"));
        });

        StubServer.on("text.php", "contactos", req -> {
            StubServer.requireTextToken(req);
            return Reply.json(StubServer.data().get("contactos"));
        });

        StubServer.on("text.php", "anadir", req -> {
            StubServer.requireTextToken(req);
            JsonObject contact = find(StubServer.data().getAsJsonArray("contactos"), "id_item",
                    Integer.parseInt(req.param("usuario")));
            if (contact == null || contact.get("id_item").getAsInt() == 0) {
                throw new Failure(404);
            }
            int id = 0;
            for (JsonElement element : rooms()) {
                JsonObject room = element.getAsJsonObject();
                id = Math.max(id, room.get("id_sala").getAsInt());
                JsonArray guests = room.getAsJsonArray("invitados");
                // The one-to-one room with that contact is already open.
                if (room.get("titulo").getAsString().isEmpty()
                        && guests.get(0).getAsJsonObject().get("id_usuario").equals(contact.get("id_item"))) {
                    return Reply.ok();
                }
            }
            JsonObject guest = new JsonObject();
            guest.add("id_usuario", contact.get("id_item"));
            for (String field : new String[]{"dominio", "imagen", "conectado", "iniciales"}) {
                guest.add(field, contact.get(field));
            }
            JsonObject room = new JsonObject();
            room.addProperty("id_sala", id + 1);
            room.addProperty("titulo", "");
            room.addProperty("badges", "0");
            room.add("invitados", new JsonArray());
            room.getAsJsonArray("invitados").add(guest);
            room.add("mensajes", new JsonArray());
            rooms().add(room);
            return Reply.ok();
        });
    }

    private static JsonArray rooms() {
        return StubServer.data().getAsJsonArray("salas");
    }

    /** The room id_sala names; 404 when there is none. */
    private static JsonObject room(StubServer.Req req) {
        JsonObject room = find(rooms(), "id_sala", Integer.parseInt(req.param("id_sala")));
        if (room == null) {
            throw new Failure(404);
        }
        return room;
    }

    /** The message id_mensaje names in the room id_sala names; 404 when there is none. */
    private static JsonObject message(StubServer.Req req) {
        JsonObject message = find(room(req).getAsJsonArray("mensajes"), "id_mensaje",
                Integer.parseInt(req.param("id_mensaje")));
        if (message == null) {
            throw new Failure(404);
        }
        return message;
    }
}
