package com.drasabex.mdtext.models.login;

/**
 * A practice the user can sign in to, filled by Gson from contenido.php (accion practicas) or
 * from the cached rows of the content provider.
 */
public class Practice {
    private int id_item;
    private String titulo;
    private String dominio;

    public int getId_item() {
        return id_item;
    }

    public void setId_item(int id_item) {
        this.id_item = id_item;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDominio() {
        return dominio;
    }

    public void setDominio(String dominio) {
        this.dominio = dominio;
    }
}
