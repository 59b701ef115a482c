package mellano.epi.datamanager.jdbc;

import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeAccessor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class is an extension to {@link JdbcIntermediate}. The object it represents can be found using the 
 * {@link #getObj} method, while the attributes of the constraint are represented by a different object.
 *
 */

public class JdbcModifiableConstraintsIntermediate implements JdbcIntermediate, JdbcIntermediateExtension {

    private JdbcIntermediate obj;

    private JdbcIntermediate constraintsObj;

    private int intAtrSize;

    private int counter;

    /**
     * Only the length of intAtrs is kept; it decides where object parameters stop and constraint
     * parameters start.
     */
    public JdbcModifiableConstraintsIntermediate(JdbcIntermediate obj, JdbcIntermediate constraintsObj, Attribute[] intAtrs, Attribute[] cons) {
        super();
        this.obj = obj;
        this.constraintsObj = constraintsObj;
        this.intAtrSize = intAtrs.length;
    }

    
    public String getColumnName(Attribute atr) {
        return obj.getColumnName(atr);
    }

    
    public int getDependencyOrder() {
        return obj.getDependencyOrder();
    }

    
    public String getTableName() {
        return obj.getTableName();
    }

    
    public boolean isNull(Attribute atr) {
        return obj.isNull(atr);
    }

    
    public void setAttribute(ResultSet rs, int i, Attribute atr) throws SQLException {
        obj.setAttribute(rs, i, atr);
    }

    
    public boolean setLoadTime(long queryTime) {
        return obj.setLoadTime(queryTime);
    }

    
    /**
     * The first intAtrSize parameters are taken from the object, all following ones
     * from the constraints object.
     */
    public void setParameter(PreparedStatement pstmt, int i, Attribute atr) throws SQLException {

        // Which object binds depends only on the call count, not on i or atr. With intAtrSize 2,
        // calls one and two use obj and all later calls use constraintsObj, so parameters must be
        // bound in that order.
        JdbcIntermediate jdbc = (counter++ < intAtrSize) ? obj : constraintsObj;
        jdbc.setParameter(pstmt, i, atr);
    }
    
    public long getLoadTime() {
        return obj.getLoadTime();
    }
    
    public JdbcIntermediate getObj() {
        return obj;
    }

    public JdbcIntermediate getConstraintsObj() {
        return constraintsObj;
    }
    
    /**
     * if true - return constraints object else return obj.
     * @param isConstraint
     * @return
     */
    JdbcIntermediate getObj(boolean isConstraint) {
        return isConstraint ? constraintsObj : obj;
    }
    
    /**
     * The counter is never reset automatically; call this before binding another statement, or
     * every parameter goes to constraintsObj.
     */
    void reset () { 
        counter = 0;
    }

    
    /**
     * Returns the value of a jdbc intermediate field either from {@link JdbcIntermediate} object or from the 
     * constraints. 
     * @param atr the attribute to return
     * @param isConstraint - if true the value is read from the constraints object, else from the object.
     * @return the value of the field.
     */
    public Object getValue(Attribute atr, boolean isConstraint) {
        // The value is read through the attribute's accessor on whichever object was chosen.
        JdbcIntermediate jdbc = getObj(isConstraint);
        AttributeAccessor accessor = atr.getAccessor();
        return accessor.get(jdbc);
    }
}
