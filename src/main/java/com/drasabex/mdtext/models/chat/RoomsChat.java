package com.drasabex.mdtext.models.chat;

import java.util.ArrayList;

/**
 * A chat room as text.php salas lists it: an empty title marks a one-to-one room, whose one guest
 * is the other user; badges is the unread count as text.
 */
public class RoomsChat {
    private int id_sala;
    private String titulo;
    private String fecha;
    private String mensaje;
    private String badges;
    private ArrayList<GuestsChat> invitados;

    public int getId_sala() {
        return id_sala;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getFecha() {
        return fecha;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getBadges() {
        return badges;
    }

    public ArrayList<GuestsChat> getInvitados() {
        return invitados;
    }
}
