package oracle.sysman.da.model.updates;

/**
 * UpdateFactory - makes the objects of the DA updates catalog.
 */
public class UpdateFactory {

    public Datools createDatools() {
        return new Datools();
    }

    public Datools.Tool createDatoolsTool() {
        return new Datools.Tool();
    }
}
