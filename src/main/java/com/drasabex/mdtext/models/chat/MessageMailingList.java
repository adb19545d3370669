package com.drasabex.mdtext.models.chat;

import java.util.ArrayList;

/**
 * A message of a mailing list as text.php mensajesListas sends it: the text encrypted with the
 * server's private key (as typed while it has no date yet), extencion set when the message is a
 * file, and who has read it.
 */
public class MessageMailingList {
    private int id_listmsj;
    private String usuario;
    private String mensaje;
    private String fecha;
    private String extencion;
    private ArrayList<Read> leidos;

    public int getId_listmsj() {
        return id_listmsj;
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

    public String getExtencion() {
        return extencion;
    }

    public ArrayList<Read> getLeidos() {
        return leidos;
    }
}
