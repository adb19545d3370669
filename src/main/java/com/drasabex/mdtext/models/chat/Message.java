package com.drasabex.mdtext.models.chat;

import java.util.ArrayList;

/**
 * A message of a room as text.php mensajes sends it: the text encrypted with the server's private
 * key, solicita the id of the user who asked, extension set when the message is a file, id_listmsj
 * set when it came through a mailing list, and who has read it.
 */
public class Message {
    private int id_mensaje;
    private int id_usuario;
    private int solicita;
    private String usuario;
    private String mensaje;
    private String fecha;
    private String extension;
    private String id_listmsj;
    private ArrayList<Read> leidos;

    public int getId_mensaje() {
        return id_mensaje;
    }

    public int getId_usuario() {
        return id_usuario;
    }

    public int getSolicita() {
        return solicita;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getFecha() {
        return fecha;
    }

    public String getExtension() {
        return extension;
    }

    public String getId_listmsj() {
        return id_listmsj;
    }

    public ArrayList<Read> getLeidos() {
        return leidos;
    }
}
