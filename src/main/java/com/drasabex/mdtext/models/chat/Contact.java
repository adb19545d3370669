/*
 * Holds one chat contact's profile fields as a plain bean, with a two-argument constructor for
 * items that carry only an id and a title. The image has two readers: getImagen builds a full
 * address from AppConstants parts, while getPicture hands back the stored value untouched.
 */
package com.drasabex.mdtext.models.chat;

import com.drasabex.mdtext.utils.AppConstants;

public class Contact {

    private int id_item;
    private String titulo;
    private String usuario;
    private String nombre;
    private String apellido;
    private String cargo;
    private String imagen;
    private String dominio;
    private String conectado;
    private String iniciales;

    public Contact(){

    }

    /**
     * Fills only id_item and titulo, so every other field stays null until its setter runs.
     */
    public Contact(int id_item, String titulo) {
        this.id_item = id_item;
        this.titulo = titulo;
    }

    public String getIniciales() {
        return iniciales;
    }

    public void setIniciales(String iniciales) {
        this.iniciales = iniciales;
    }

    public int getId_item() {
        return id_item;
    }

    public void setId_item(int id_item) {
        this.id_item = id_item;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public void setApellido(String apellido) {
        this.apellido = apellido;
    }

    public String getCargo() {
        return cargo;
    }

    public void setCargo(String cargo) {
        this.cargo = cargo;
    }

    /**
     * Joins the HTTPS prefix, domain text and user image path from AppConstants, then appends the
     * stored name; if imagen was never set, Java string concatenation appends the text null
     * instead.
     */
    public String getImagen() {
        return AppConstants.getHttpsPrefix()+AppConstants.getDomainText()+AppConstants.getPathImagesUser() + imagen;
    }
    /**
     * Returns the raw stored name, for callers that need it without the prefix.
     */
    public String getPicture() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getDominio() {
        return dominio;
    }

    public void setDominio(String dominio) {
        this.dominio = dominio;
    }

    public String getConectado() {
        return conectado;
    }

    public void setConectado(String conectado) {
        this.conectado = conectado;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }
}
