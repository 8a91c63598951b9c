package arc.visit;

import java.util.Collection;

/**
 * La interface <code>ContainerOfValues</code> la implementarán aquellos objetos visitables que contengan
 * una colección de valores, tales que para algún objeto <code>obj</code> se pueda determinar
 * si <code>obj</code> pertenece o no a la colección.
 */
public interface ContainerOfValues<T> {

    /**
     * Dice si el objeto de visitación contiene o no el valor <code>value</code>.
     *
     * @param value es el valor a buscar en la colección
     * @return <code>true</code> sii el objeto de visitación contiene el valor <code>value</code>
     */
    boolean containsValue(T value) throws Throwable;


    /**
     * Debe devolver la colección de valores del objeto de visitación.
     *
      * @return la colección de valores del objeto de visitación.
     */
    Collection<T> containedValues() throws Throwable;

}
