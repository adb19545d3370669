/*
 * Carries a user's login data: credentials, profile and schedule ids, tokens, a version and
 * several feature values, all held as strings except the id. The class declares no constructor or
 * setters, so each field stays null, or 0 for id_usuario, unless some code writes the fields
 * directly, and callers can only read them.
 */
package com.drasabex.mdtext.models.login;

public class User {
    private String clave;
    private int id_usuario;
    private String id_perfil;
    private String id_schedule;
    private String mandatoria;
    private String nuevo;
    private String nombre;
    private String apellido;
    private String correo;
    private String expira;
    private String imagen;
    private String publickey;
    private String perfilPermisos;
    private String secreto;
    private String id_medida;
    private String token;
    private String tokenText;
    private String version;
    private String ecapture;
    private String costcenter;
    private String prepay;
    private String diagnosis;
    private String shortcut;
    private String physician;

    /**
     * Reads the field publickey; the getter name differs from it only in capitalisation.
     */
    public String getPublicKey() {
        return publickey;
    }

    public String getClave() {
        return clave;
    }

    public int getId_usuario() {

        return id_usuario;
    }

    public String getId_perfil() {
        return id_perfil;
    }

    public String getId_schedule() {
        return id_schedule;
    }

    public String getCorreo() {
        return correo;
    }

    public String getEcapture() {
        return ecapture;
    }

    public String getCostcenter() {
        return costcenter;
    }

    public String getPrepay() {
        return prepay;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public String getShortcut() {
        return shortcut;
    }

    public String getPhysician() {
        return physician;
    }

    public String getExpira() {
        return expira;
    }

    public String getNuevo() {
        return nuevo;
    }

    public String getNombre() {
        return nombre;
    }

    public String getApellido() {
        return apellido;
    }

    /**
     * Unlike the chat and whiteboard models, this returns the stored image value with no
     * AppConstants prefix added.
     */
    public String getImagen() {
        return imagen;
    }

    public String getPerfilPermisos() {
        return perfilPermisos;
    }

    public String getSecreto() {
        return secreto;
    }

    public String getId_medida() {
        return id_medida;
    }

    public String getToken() {
        return token;
    }

    public String getTokenText() {
        return tokenText;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns mandatoria exactly as stored; no parsing into a boolean or a number happens here.
     */
    public String getMandatoria() {
        return mandatoria;
    }
}
