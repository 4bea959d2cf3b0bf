/*
 * Holds one web service parameter: a name, a type string and an untyped value, all set once by the
 * constructor and only read afterwards.
 */
package net.drarimex.comedec.comedeclink.apis.commons;

/**
 * Cette classe represente les parametres d'un web service.
 * 
 */
public class Parametre {

    /**
     * nom.
     */
    private String nom;

    /**
     * type.
     */
    private String type;

    /**
     * valeur.
     */
    private Object valeur;

    /**
     * Constructeur standard.
     * 
     * @param _nom
     *            Nom du parametre
     * @param _type
     *            Type du parametre
     * @param _valeur
     *            Valeur du parametre
     */
    public Parametre(final String _nom, final String _type, final Object _valeur) {
        // Nothing is checked: any of the three may be null, and the type string is never compared
        // with the value's actual class.
        this.nom = _nom;
        this.type = _type;
        this.valeur = _valeur;
    }

    /**
     * @return Nom du parametre
     */
    public String getNom() {
        return nom;
    }

    /**
     * @return Type du parametre
     */
    public String getType() {
        return type;
    }

    /**
     * @return Valeur du parametre (il faut donc caster l'Object qu'il represente vers la valeur que l'on souhaite
     * exploiter)
     */
    public Object getValeur() {
        // Callers cast the result themselves, and a wrong cast fails with ClassCastException at
        // the caller.
        return valeur;
    }
}
