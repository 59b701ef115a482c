package mellano.epi.datamanager.query;

import mellano.epi.reflect.Attribute;

/**
 * One token of a parsed query expression: its text, its kind (a QueryExpressionType value:
 * 0 operator, 1 method, 2 field, 3 pk_value, 4 constant, 5 string, 6 date), the id of the
 * operator, method or constant it names, and the attribute it was bound to.
 *
 * @see QueryNode
 */
public class ExpressionInfo {

	public ExpressionInfo(String expr, int type) {
		this(expr, type, -1);
	}

	public ExpressionInfo(String expr, int type, int id) {
		this.expr = expr;
		this.type = type;
		this.id = id;
	}

	/**
	 * Copy constructor; the attribute is shared, not copied.
	 */
	public ExpressionInfo(ExpressionInfo info) {
		this(info.expr, info.type, info.id);
		attribute = info.attribute;
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getId() { return id; }
	public String getExpression() { return expr; }
	public void setExpression(String expr) { this.expr = expr; }
	public Attribute getAttribute() { return attribute; }
	public void setAttribute(Attribute attribute) { this.attribute = attribute; }

	public String toString() {
		return expr;
	}

	private String expr;
	private int type;
	private final int id;
	private Attribute attribute = null;
}
