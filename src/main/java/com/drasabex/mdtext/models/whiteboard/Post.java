/*
 * Represents one whiteboard post: wall id, comment id, name, image, date, posted value, a resource
 * and its likes. Plain setters store each value, while getImagen builds a full address from the
 * stored image name.
 */
package com.drasabex.mdtext.models.whiteboard;

import com.drasabex.mdtext.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class Post {
    private int id_muro;
    private String id_comentario;
    private String nombre;
    private String imagen;
    private String fecha;
    private String posted;
    private String recur;
    private ArrayList<LikePost> likes;

    public int getId_muro() {
        return id_muro;
    }

    public void setId_muro(int id_muro) {
        this.id_muro = id_muro;
    }

    public String getId_comentario() {
        return id_comentario;
    }

    public void setId_comentario(String id_comentario) {
        this.id_comentario = id_comentario;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    /**
     * Concatenates the AppConstants prefix, domain and user image path with imagen, so the result
     * ends in the text null when no name was set.
     */
    public String getImagen() {
        return AppConstants.getHttpsPrefix()+AppConstants.getDomainText()+AppConstants.getPathImagesUser() + imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getPosted() {
        return posted;
    }

    public void setPosted(String posted) {
        this.posted = posted;
    }

    /**
     * This accessor pair is named getRecurso and setRecurso but reads and writes the field recur.
     */
    public String getRecurso() {
        return recur;
    }

    public void setRecurso(String recur) {
        this.recur = recur;
    }

    /**
     * Returns the list typed as List, while setLikes takes an ArrayList; the same stored object
     * comes back, or null before setLikes runs.
     */
    public List<LikePost> getLikes() {
        return likes;
    }

    public void setLikes(ArrayList<LikePost> likes) {
        this.likes = likes;
    }
}
