/*
 * Holds one CUSTOMER row as four nullable fields and moves them between JDBC and the object
 * through each Attribute's accessor. getColumnName derives the column from the attribute name.
 * setAttribute reads a result column into a field, and setParameter binds a field to a statement
 * parameter. Age is the only column handled as an integer.
 */
package mellano.epi.datamanager.example;

import mellano.epi.datamanager.jdbc.JdbcIntermediate;
import mellano.epi.reflect.Attribute;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/** Example intermediate class: a row of table CUSTOMER (ID, NAME, AGE, PARENT_ID). */
public class CustomerRow implements JdbcIntermediate {

    private String id;
    private String name;
    private Integer age;
    private String parentId;
    private long loadTime;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getAge() { return age; }
    public void setAge(Integer age) { this.age = age; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }

    public long getLoadTime() { return loadTime; }
    /**
     * Takes any query time as the load time and always reports success.
     */
    public boolean setLoadTime(long queryTime) { loadTime = queryTime; return true; }
    public String getTableName() { return "CUSTOMER"; }
    public int getDependencyOrder() { return 0; }

    public String getColumnName(Attribute atr) {
        // For example, "Name" gives NAME. "ParentId" needs its own case, because upper-casing it
        // would give PARENTID rather than PARENT_ID.
        return "ParentId".equals(atr.getName()) ? "PARENT_ID" : atr.getName().toUpperCase();
    }

    public boolean isNull(Attribute atr) {
        return atr.getAccessor().get(this) == null;
    }

    public void setAttribute(ResultSet rs, int i, Attribute atr) throws SQLException {
        // getInt returns 0 for SQL NULL, so the wasNull check must follow the read to turn that
        // back into null. Columns other than Age are read as strings.
        Object value = "Age".equals(atr.getName()) ? (Object) Integer.valueOf(rs.getInt(i)) : rs.getString(i);
        atr.getAccessor().set(this, rs.wasNull() ? null : value);
    }

    public void setParameter(PreparedStatement pstmt, int i, Attribute atr) throws SQLException {
        Object value = atr.getAccessor().get(this);
        if (value == null) {
            // setNull needs an SQL type: INTEGER for Age and VARCHAR for the string columns.
            pstmt.setNull(i, "Age".equals(atr.getName()) ? Types.INTEGER : Types.VARCHAR);
        } else {
            pstmt.setObject(i, value);
        }
    }
}
