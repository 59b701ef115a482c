package mellano.epi.management;

/**
 * Just a "box" for the internals of ConfReader.
 * ConfReader returns ComplexObj.
 */

public class ComplexObj {

    private Object[] objAr;

    // constructor
    public ComplexObj(Object[] _objAr) {

        // Keeps the caller's array itself, so later changes to it show through getObjAr.
        objAr = _objAr;
    }


    /**
     * Leaves the array null until setObjAr is called.
     */
    ComplexObj() {

    }


    public Object[] getObjAr() {

        return objAr;
    }


    void setObjAr(Object[] _objAr) {

        objAr = _objAr;
    }
}
