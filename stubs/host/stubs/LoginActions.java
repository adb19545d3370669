package stubs;

import com.google.gson.JsonObject;

import stubs.StubServer.Reply;

/**
 * The sign-in part of the server stand-in. It cannot read the RSA-encrypted username and
 * password, so it answers its one account ("account" in the seed), whose "rejected", "expira"
 * and "nuevo" fields set its state; a change of password clears the expired and reset flags.
 */
final class LoginActions {
    private LoginActions() {
    }

    static void register() {
        StubServer.on("contenido.php", "practicas", req -> Reply.json(StubServer.data().get("practices")));

        StubServer.on("contenido.php", "mdtext", req -> {
            JsonObject answer = new JsonObject();
            answer.add("categorias", practice(req.practice).get("categorias"));
            return Reply.json(answer);
        });

        StubServer.on("login.php", "loginApps_", req -> {
            req.param("usuario");
            req.param("password");
            JsonObject account = StubServer.data().getAsJsonObject("account");
            if (account.get("rejected").getAsBoolean()) {
                return Reply.ok();
            }
            JsonObject user = account.getAsJsonObject("user").deepCopy();
            user.addProperty("token", StubServer.issueToken(req.practice));
            user.addProperty("tokenText", StubServer.issueToken("text"));
            user.addProperty("publickey", StubServer.publicKeyPem());
            user.addProperty("clave", StubServer.publicKeyPem());
            return Reply.json(user);
        });

        StubServer.on("login.php", "cambiarPassword", req -> {
            StubServer.requirePracticeToken(req);
            req.param("password");
            JsonObject user = StubServer.data().getAsJsonObject("account").getAsJsonObject("user");
            user.addProperty("expira", "NO");
            user.addProperty("nuevo", "1");
            return Reply.ok();
        });
    }

    static JsonObject practice(String name) {
        return StubServer.data().getAsJsonObject("practiceServers").getAsJsonObject(name);
    }
}
