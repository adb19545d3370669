package com.drasabex.mdtext.models.directory;

import com.drasabex.mdtext.utils.AppConstants;

/**
 * One person of the practice's directory, filled by Gson from directorio.php (accion traer). An
 * empty string marks a value the person does not have.
 */
public class Person {
    private String nombre;
    private String apellido;
    private String cargo;
    private String correo;
    private String telefonoA;
    private String telefonoC;
    private String imagen;

    public String getNombre() {
        return nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public String getCargo() {
        return cargo;
    }

    public String getCorreo() {
        return correo;
    }

    /**
     * The office phone.
     */
    public String getTelefonoA() {
        return telefonoA;
    }

    /**
     * The cell phone.
     */
    public String getTelefonoC() {
        return telefonoC;
    }

    /**
     * The photo's full address: the image file name behind the server's user images path.
     */
    public String getImagen() {
        return AppConstants.getHttpsPrefix() + AppConstants.getDomainText() + AppConstants.getPathImagesUser() + imagen;
    }
}
