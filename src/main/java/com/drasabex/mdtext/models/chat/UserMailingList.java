/*
 * Models one member of a mailing list and implements Parcelable so that it can be written into an
 * Android Parcel and rebuilt from one. writeToParcel and the protected Parcel constructor must
 * handle the six fields in the same order, and CREATOR relies on that constructor when rebuilding
 * objects.
 */
package com.drasabex.mdtext.models.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.drasabex.mdtext.utils.AppConstants;

public class UserMailingList implements Parcelable{
    private int id_usuario;
    private String nombre;
    private String cargo;
    private String imagen;
    private String dominio;
    private String iniciales;

    public UserMailingList() {

    }

    /**
     * The parameters take cargo before nombre, which is not the parcel order, so callers must
     * follow this signature exactly.
     */
    public UserMailingList(int id_usuario,String cargo, String nombre, String imagen, String dominio, String iniciales) {
        this.id_usuario = id_usuario;
        this.cargo = cargo;
        this.nombre = nombre;
        this.imagen = imagen;
        this.dominio = dominio;
        this.iniciales = iniciales;
    }

    /**
     * Reads id, nombre, cargo, imagen, dominio and iniciales in the same order that writeToParcel
     * writes them; changing the order of the string reads would silently put values into the wrong
     * fields.
     */
    protected UserMailingList(Parcel in) {
        id_usuario = in.readInt();
        nombre = in.readString();
        cargo = in.readString();
        imagen = in.readString();
        dominio = in.readString();
        iniciales = in.readString();
    }

    public static final Creator<UserMailingList> CREATOR = new Creator<UserMailingList>() {
        @Override
        public UserMailingList createFromParcel(Parcel in) {
            return new UserMailingList(in);
        }

        @Override
        public UserMailingList[] newArray(int size) {
            return new UserMailingList[size];
        }
    };

    /**
     * Returns the AppConstants-prefixed address, while writeToParcel stores the raw name, so a
     * parcel round trip keeps imagen unprefixed.
     */
    public String getImagen() {
        return AppConstants.getHttpsPrefix()+AppConstants.getDomainText()+AppConstants.getPathImagesUser() + imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public int getId_usuario() {
        return id_usuario;
    }

    public void setId_usuario(int id_usuario) {
        this.id_usuario = id_usuario;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getCargo() {
        return cargo;
    }

    public void setCargo(String cargo) {
        this.cargo = cargo;
    }

    public String getDominio() {
        return dominio;
    }

    public void setDominio(String dominio) {
        this.dominio = dominio;
    }

    public String getIniciales() {
        return iniciales;
    }

    public void setIniciales(String iniciales) {
        this.iniciales = iniciales;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel contents hold no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id_usuario);
        dest.writeString(nombre);
        dest.writeString(cargo);
        dest.writeString(imagen);
        dest.writeString(dominio);
        dest.writeString(iniciales);
    }
}
