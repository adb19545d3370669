/*
 * Groups a mailing list's category id, list id, title and date with the UserMailingList members it
 * contains, all set and read through plain accessors.
 */
package com.drasabex.mdtext.models.chat;

import java.util.ArrayList;

public class MailingList {

    private String id_categoria;
    private int id_lista;
    private String titulo;
    private String fecha;
    private ArrayList<UserMailingList> usuarios;

    public String getId_categoria() {
        return id_categoria;
    }

    public void setId_categoria(String id_categoria) {
        this.id_categoria = id_categoria;
    }

    public int getId_lista() {
        return id_lista;
    }

    public void setId_lista(int id_lista) {
        this.id_lista = id_lista;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    /**
     * Returns the stored list object itself, so changes the caller makes show up here; it is null
     * until setUsuarios runs.
     */
    public ArrayList<UserMailingList> getUsuarios() {
        return usuarios;
    }

    public void setUsuarios(ArrayList<UserMailingList> usuarios) {
        this.usuarios = usuarios;
    }
}
