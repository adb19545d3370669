/*
 * Holds one chat guest's id, domain, connection state, initials and image name as a plain bean. It
 * has only the implicit no-argument constructor, so each field starts as null or 0 until its
 * setter runs.
 */
package com.drasabex.mdtext.models.chat;

import com.drasabex.mdtext.utils.AppConstants;

public class GuestsChat {
    private int id_usuario;
    private String dominio;
    private String imagen;
    private String conectado;
    private String iniciales;

    public String getConectado() {
        return conectado;
    }

    public String getIniciales() {
        return iniciales;
    }

    public void setIniciales(String iniciales) {
        this.iniciales = iniciales;
    }

    public void setConectado(String conectado) {
        this.conectado = conectado;
    }

    public int getId_usuario() {
        return id_usuario;
    }

    public void setId_usuario(int id_usuario) {
        this.id_usuario = id_usuario;
    }

    public String getDominio() {
        return dominio;
    }

    public void setDominio(String dominio) {
        this.dominio = dominio;
    }

    /**
     * Builds the image address from the AppConstants prefix, domain and path plus the stored name,
     * so it does not return the value that setImagen received.
     */
    public String getImagen() {
        return AppConstants.getHttpsPrefix()+AppConstants.getDomainText()+AppConstants.getPathImagesUser() + imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }
}
