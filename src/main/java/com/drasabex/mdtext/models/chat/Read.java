package com.drasabex.mdtext.models.chat;

/**
 * One read receipt of a message: who read it and when.
 */
public class Read {
    private String nombre;
    private String fecha;

    public String getNombre() {
        return nombre;
    }

    public String getFecha() {
        return fecha;
    }
}
