package com.drasabex.mdtext.models.setting;

/**
 * A notification tone, filled by Gson from text.php (accion tonos).
 */
public class Tone {
    private String titulo;
    private String descripcion;

    public String getTitulo() {
        return titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }
}
