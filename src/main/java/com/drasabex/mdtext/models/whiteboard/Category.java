package com.drasabex.mdtext.models.whiteboard;

/**
 * A content category of the practice, filled by Gson from contenido.php (accion mdtext).
 */
public class Category {
    private String id_categoria;
    private String titulo;
}
