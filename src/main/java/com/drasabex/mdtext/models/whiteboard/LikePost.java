package com.drasabex.mdtext.models.whiteboard;

import android.os.Parcel;
import android.os.Parcelable;

import com.drasabex.mdtext.utils.AppConstants;

/**
 * One person who liked a whiteboard post, filled by Gson from the post's "likes"; Parcelable so
 * the likes list can travel to VisualizeActivity.
 */
public class LikePost implements Parcelable {
    private int id_usuario;
    private String nombre;
    private String imagen;

    protected LikePost(Parcel in) {
        id_usuario = in.readInt();
        nombre = in.readString();
        imagen = in.readString();
    }

    public static final Creator<LikePost> CREATOR = new Creator<LikePost>() {
        @Override
        public LikePost createFromParcel(Parcel in) {
            return new LikePost(in);
        }

        @Override
        public LikePost[] newArray(int size) {
            return new LikePost[size];
        }
    };

    public int getId_usuario() {
        return id_usuario;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * The stored image name behind the same prefix as Contact.getImagen.
     */
    public String getImagen() {
        return AppConstants.getHttpsPrefix() + AppConstants.getDomainText() + AppConstants.getPathImagesUser() + imagen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id_usuario);
        dest.writeString(nombre);
        dest.writeString(imagen);
    }
}
